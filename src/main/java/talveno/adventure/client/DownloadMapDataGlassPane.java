/*
 * A non-opaque overlay that centres a box holding a label, a progress bar and a message line. It
 * uses two nested three-column grids of blank labels, so the real content lands in the middle
 * cells. Progress uses a 0–10000 scale. When a cancel listener is given, clicking the bar calls
 * it. Mouse presses and clicks on the overlay itself are consumed.
 */
package talveno.adventure.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class DownloadMapDataGlassPane extends JComponent {

    /**
     * setProgress multiplies its argument by 100, so 100 fills the bar and 37.5 becomes 3750,
     * keeping two decimal places of precision.
     */
    private static final int PROGRESS_BAR_MAX_VALUE = 10000;
    private final JLabel messageLabel;
    private final JProgressBar progressBar;

    public DownloadMapDataGlassPane(String textToDisplay, final ActionListener cancelAction) {
        progressBar = new JProgressBar(0, PROGRESS_BAR_MAX_VALUE);

        // With a null cancelAction the bar gets no click handler and no "Cancel" text.
        if (cancelAction != null) {
            progressBar.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Passes a null event, so the listener must not rely on its argument.
                    cancelAction.actionPerformed(null);
                }
            });
            progressBar.setString("Cancel");
            progressBar.setStringPainted(true);
        }

        messageLabel = new JLabel();
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // Nine cells in a 3×3 grid; the content panel is the fifth, the centre cell.
        setLayout(new GridLayout(0, 3));
        setOpaque(false);
        add(new JLabel());
        add(new JLabel());
        add(new JLabel());
        add(new JLabel());
        add(getPanel(textToDisplay));
        add(new JLabel());
        add(new JLabel());
        add(new JLabel());
        add(new JLabel());

        // Giving the glass pane a mouse listener makes it the target of mouse events, so
        // components underneath get no presses or clicks while it is shown.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                e.consume();
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                e.consume();
            }
        });
    }

    private Component getPanel(String labelText) {
        JPanel result = new JPanel(new GridLayout(0, 3));
        result.add(new JLabel());
        result.add(new JLabel());
        result.add(new JLabel());
        result.add(new JLabel());
        JLabel label = new JLabel(labelText);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        result.add(label);
        result.add(new JLabel());
        result.add(new JLabel());
        result.add(progressBar);
        result.add(new JLabel());
        result.add(new JLabel());
        result.add(messageLabel);
        result.add(new JLabel());
        return result;
    }

    public void setProgress(final double percentage) {
        // Posted with invokeLater so a worker thread can report progress; the cast truncates, so
        // 12.345 becomes 1234.
        SwingUtilities.invokeLater(() -> progressBar.setValue((int)(percentage * 100)));
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
        repaint();
    }

    public void setMessageColour(Color messageColour) {
        messageLabel.setForeground(messageColour);
    }
}
