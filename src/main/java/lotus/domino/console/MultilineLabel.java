package lotus.domino.console;

import java.awt.Font;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A label that shows its text on several lines, one for each line break;
 * a line longer than 80 characters wraps.
 */
class MultilineLabel extends JComponent {

	private static final int WRAP = 80;

	public MultilineLabel(String text) {
		this(text, null);
	}

	public MultilineLabel(String text, Font f) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		StringTokenizer tok = new StringTokenizer((text == null) ? "" : text, "\n", true);
		String prev = "\n";
		while (tok.hasMoreTokens()) {
			String s = tok.nextToken();
			// an empty line between two breaks keeps its height
			if (s.equals("\n")) {
				if (prev.equals("\n"))
					addLine(" ", f);
			} else {
				addLine(s, f);
			}
			prev = s;
		}
	}

	private void addLine(String s, Font f) {
		// a long line wraps at a blank
		int ix;
		while (s.length() > WRAP && (ix = s.lastIndexOf(' ', WRAP)) > 0) {
			addLine(s.substring(0, ix), f);
			s = s.substring(ix + 1);
		}
		JLabel l = new JLabel(s);
		if (f != null)
			l.setFont(f);
		l.setAlignmentX(LEFT_ALIGNMENT);
		add(l);
	}
}
