/*
 * Creates non-opaque JPanels with the given layout, so the parent's background shows through.
 */
package talveno.adventure.client;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class JPanelFactory {

	public static JPanel createJPanel(LayoutManager layoutManager) {
		final JPanel result = new JPanel(layoutManager);
		result.setOpaque(false);
		return result;
	}
}
