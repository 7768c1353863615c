package talveno.adventure.client;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/** A panel of labelled text fields, each looked up by its field name. */
public class ConfigPanel extends JPanel {
    /**
     * The map is keyed by label text. If a name is repeated, both rows are shown, but only the
     * last field can be read or set.
     */
    private Map<String, JTextField> fields;


    /**
     * Generates a new ConfigPanel with the given fields and a JLabel attached as a label.
     *
     * @param fieldNames The field names to add.
     */

    public ConfigPanel(String... fieldNames) {
        setLayout(new MigLayout());
        fields = new HashMap<>();
        for (String fieldName : fieldNames) {
            JTextField field = new JTextField(20);
            fields.put(fieldName, field);
            add(new JLabel(fieldName));
            // "wrap" ends the MigLayout row, giving one label and field pair per line.
            add(field, "wrap");
        }
    }


    /**
     * An unknown name throws IllegalArgumentException instead of returning null.
     */
    public String getFieldValue(String fieldName) {
        JTextField field = fields.get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Field does not exist: " + fieldName);
        }
        return field.getText();
    }

    public void setFieldValue(String fieldName, String fieldValue) {
        JTextField field = fields.get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Field does not exist: " + fieldName);
        }
        field.setText(fieldValue);
    }
}
