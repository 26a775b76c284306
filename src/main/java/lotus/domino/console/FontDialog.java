/*
 * Keeps one shared console font and offers a modal chooser of family, style and size with a live
 * sample; the chosen font replaces the shared one only on OK, and only when it is valid and
 * differs from the current font.
 */
package lotus.domino.console;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Holds the console's current font and lets the user choose another one.
 */
class FontDialog {

	private static Font curFont = new Font("Monospaced", Font.PLAIN, 12);
	private static final String[] sizes = { "8", "9", "10", "11", "12", "13", "14", "16", "18", "20", "24" };
	/**
	 * Index order matches the Font style constants (Plain 0, Bold 1, Italic 2, Bold Italic 3), so
	 * the selected index is used directly as the style.
	 */
	private static final String[] styles = { "Plain", "Bold", "Italic", "Bold Italic" };

	// the current font, never null
	public static Font getCurFont() {
		return curFont;
	}

	public static void setCurFont(Font f) {
		if (f != null)
			curFont = f;
	}

	/**
	 * Shows the font chooser; OK makes the chosen font the current one.
	 * @return true when the font was changed
	 */
	public static boolean showDialog(Component parent) {
		final JComboBox cbName = new JComboBox(
				GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		final JComboBox cbSize = new JComboBox(sizes);
		final JComboBox cbStyle = new JComboBox(styles);
		final JLabel sample = new JLabel("Domino Console 0123456789");
		cbName.setSelectedItem(curFont.getFamily());
		// Editable, so a size not in the list may be typed; chosenFont rejects text that is not a
		// number and sizes of 0 or below.
		cbSize.setEditable(true);
		cbSize.setSelectedItem(String.valueOf(curFont.getSize()));
		cbStyle.setSelectedIndex(curFont.getStyle());
		sample.setFont(curFont);

		// Each change in any box rebuilds the sample font; an invalid size leaves the previous
		// sample shown.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Font f = chosenFont(cbName, cbSize, cbStyle);
				if (f != null)
					sample.setFont(f);
			}
		};
		cbName.addActionListener(al);
		cbSize.addActionListener(al);
		cbStyle.addActionListener(al);

		JPanel choice = new JPanel();
		choice.add(cbName);
		choice.add(cbStyle);
		choice.add(cbSize);
		JPanel p = new JPanel(new BorderLayout(5, 5));
		p.add(choice, BorderLayout.NORTH);
		p.add(sample, BorderLayout.CENTER);

		int rc = JOptionPane.showConfirmDialog(parent, p, "Font", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		// Computed even on Cancel, but used only when OK was pressed and the font is valid and not
		// equal to the current one.
		Font f = chosenFont(cbName, cbSize, cbStyle);
		if (rc != JOptionPane.OK_OPTION || f == null || f.equals(curFont))
			return false;
		curFont = f;
		return true;
	}

	// the font the boxes show; null for a size that is not a number
	private static Font chosenFont(JComboBox cbName, JComboBox cbSize, JComboBox cbStyle) {
		try {
			// The trim lets " 14 " parse as 14; "abc" throws and yields null.
			int size = Integer.parseInt(((String)cbSize.getSelectedItem()).trim());
			if (size <= 0)
				return null;
			return new Font((String)cbName.getSelectedItem(), cbStyle.getSelectedIndex(), size);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
