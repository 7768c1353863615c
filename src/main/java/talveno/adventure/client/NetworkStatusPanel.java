/*
 * Shows network status as a label coloured green or red, switched by tile download successes and
 * failures.
 */
package talveno.adventure.client;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;

import talveno.osm.mappanel.TileDownloadListener;
import talveno.osm.slippymaps.SlippyTileNumber;

public class NetworkStatusPanel extends JLabel implements TileDownloadListener {
	public NetworkStatusPanel() {
		super();
		setNetworkWorking(true);
		setMinimumSize(new Dimension(20, 20));
		setText("HELLO");
		setOpaque(true);
	}

	public void setNetworkWorking(boolean working) {
		// Text and background get the same colour, so the label appears as a solid block.
		setForeground(working ? Color.GREEN : Color.RED);
		setBackground(working ? Color.GREEN : Color.RED);
		repaint();
	}

	@Override
	public void tileDownloaded(SlippyTileNumber tile) {
		this.setNetworkWorking(true);
	}

	@Override
	public void downloadFailed(SlippyTileNumber tile) {
		this.setNetworkWorking(false);
	}

}
