package lotus.domino.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The colours of the console output: the background, one colour per message
 * severity, or the colours the server set (see MapMetaInfo). The settings are
 * static; showDialog lets the user change them.
 * It builds its dialog inside, as a Component's own getBackground/getForeground
 * could not be static.
 */
class MsgColorDialog {

	private static Color background = Color.black;
	private static Color foreground = Color.lightGray;	// messages of unknown severity
	private static Color fatalColor = Color.red;
	private static Color failColor = Color.orange;
	private static Color warnHColor = Color.yellow;
	private static Color warnLColor = Color.cyan;
	private static Color normalColor = Color.white;
	private static boolean serverSetColors = false;

	private static final String[] labels = { "Background", "Fatal", "Failure", "Warning (high)",
			"Warning (low)", "Normal", "Other" };

	public static Color getBackground() {
		return background;
	}

	public static Color getForeground() {
		return foreground;
	}

	public static Color getFatalColor() {
		return fatalColor;
	}

	public static Color getFailColor() {
		return failColor;
	}

	public static Color getWarnHColor() {
		return warnHColor;
	}

	public static Color getWarnLColor() {
		return warnLColor;
	}

	public static Color getNormalColor() {
		return normalColor;
	}

	public static boolean useServerSetColors() {
		return serverSetColors;
	}

	public static void setBackground(Color c) {
		if (c != null)
			background = c;
	}

	/**
	 * Shows the colour settings; OK keeps the changes.
	 * @return true when the user clicked OK
	 */
	public static boolean showDialog(Component parent) {
		final Color[] colors = { background, fatalColor, failColor, warnHColor, warnLColor,
				normalColor, foreground };
		JPanel grid = new JPanel(new GridLayout(colors.length + 1, 2, 5, 2));
		for (int i = 0; i < colors.length; i++) {
			final int n = i;
			final JButton b = new JButton("    ");
			b.setBackground(colors[i]);
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Color c = JColorChooser.showDialog(b, labels[n], colors[n]);
					if (c != null) {
						colors[n] = c;
						b.setBackground(c);
					}
				}
			});
			grid.add(new JLabel(labels[i]));
			grid.add(b);
		}
		JCheckBox cbServer = new JCheckBox("Use the colours the server sets", serverSetColors);
		grid.add(cbServer);
		JPanel p = new JPanel(new BorderLayout());
		p.add(grid, BorderLayout.CENTER);

		int rc = JOptionPane.showConfirmDialog(parent, p, "Colours", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		if (rc != JOptionPane.OK_OPTION)
			return false;
		background = colors[0];
		fatalColor = colors[1];
		failColor = colors[2];
		warnHColor = colors[3];
		warnLColor = colors[4];
		normalColor = colors[5];
		foreground = colors[6];
		serverSetColors = cbServer.isSelected();
		return true;
	}
}
