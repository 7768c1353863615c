/*
 * Builds a column of map-layer checkboxes: Terrain View, Normal View, then one per source name.
 * Each box's initial state is read from user preferences under the key "MapChoice_" plus its
 * label, and a missing key counts as unticked. Every toggle saves the new state under that key and
 * then calls one shared listener with a null event. The checkboxes are exposed so callers can read
 * which layers are on.
 */
package talveno.adventure.client;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import talveno.adventure.UserPreferencesService;

class MapTickboxesPanel extends JPanel {
	private static final String KEY_PREFIX = "MapChoice_";
	/**
	 * Keyed by source name; a duplicate name replaces the earlier entry, but both boxes stay in
	 * the panel.
	 */
	private Map<String, JCheckBox> checkboxes = new HashMap<>();
	private UserPreferencesService userPreferencesService;
	private JCheckBox terrainCheckbox;
	private JCheckBox osmCheckbox;
	/**
	 * Optional single listener; toggles made before it is set are saved but not forwarded.
	 */
	private ItemListener itemListener;

	public MapTickboxesPanel(UserPreferencesService userPreferencesService, String... sourceNames) {
		this.userPreferencesService = userPreferencesService;
		setLayout(new MigLayout("hidemode 3"));
		setOpaque(false);
		add(createTerrainCheckbox(), "wrap");
		add(createOsmCheckbox(), "wrap");
		for (String sourceName : sourceNames) {
			JCheckBox checkbox = createMapCheckbox(sourceName);
			add(checkbox, "wrap");
			checkboxes.put(sourceName, checkbox);
		}
	}

	void setItemListener(ItemListener itemListener) {
		this.itemListener = itemListener;
	}

	/**
	 * Returns null for a name not passed to the constructor; the terrain and normal boxes are not
	 * in this map.
	 */
	public JCheckBox getCheckbox(String sourceName) {
		return checkboxes.get(sourceName);
	}

	JCheckBox getTerrainCheckbox() {
		return terrainCheckbox;
	}

	JCheckBox getOsmCheckbox() {
		return osmCheckbox;
	}

	/**
	 * The label also forms the preference key, so a source named "Terrain View" would share the
	 * terrain box's setting.
	 */
	private JCheckBox createMapCheckbox(String displayText) {
		JCheckBox result = getMapChoiceCheckbox(displayText);
		result.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				saveMapSelected(displayText, result.isSelected());
				notifyListener();
			}
		});
		return result;
	}

	private boolean getMapChosen(String mapKey) {
		return Boolean.parseBoolean(userPreferencesService.getPreferences().get(KEY_PREFIX + mapKey, Boolean.FALSE.toString()));
	}

	private void saveMapSelected(String mapKey, boolean selected) {
		userPreferencesService.getPreferences().put(KEY_PREFIX + mapKey, Boolean.toString(selected));
	}

	private JCheckBox createTerrainCheckbox() {
		String displayText = "Terrain View";
		terrainCheckbox = getMapChoiceCheckbox(displayText);
		terrainCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				saveMapSelected(displayText, terrainCheckbox.isSelected());
				notifyListener();
			}
		});
		return terrainCheckbox;
	}

	private JCheckBox createOsmCheckbox() {
		String displayText = "Normal View";
		osmCheckbox = getMapChoiceCheckbox(displayText);
		osmCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				saveMapSelected(displayText, osmCheckbox.isSelected());
				notifyListener();
			}
		});
		return osmCheckbox;
	}

	private JCheckBox getMapChoiceCheckbox(String displayText) {
		boolean selected = getMapChosen(displayText);
		JCheckBox result = new JCheckBox(displayText);
		result.setHorizontalAlignment(SwingConstants.CENTER);
		result.setBackground(Color.WHITE);
		result.setOpaque(true);
		// The box is ticked before any listener is attached, so loading the saved state neither
		// writes it back nor notifies the listener.
		result.setSelected(selected);
		return result;
	}

	private void notifyListener() {
		if (itemListener != null) {
			// The event is always null, so the listener must read the checkboxes itself rather
			// than the event.
			itemListener.itemStateChanged(null);
		}
	}
}
