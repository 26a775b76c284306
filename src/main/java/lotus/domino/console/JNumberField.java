package lotus.domino.console;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A text field for a number of seconds: it takes digits only, at most nine
 * so that the number is an int, and an empty field reads as "0".
 */
class JNumberField extends JTextField {

	private static final int MAXDIGITS = 9;

	public JNumberField(int columns) {
		super(columns);
	}

	protected Document createDefaultModel() {
		return new PlainDocument() {
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str == null)
					return;
				StringBuffer digits = new StringBuffer();
				for (int i = 0; i < str.length(); i++)
					if (Character.isDigit(str.charAt(i)) && str.charAt(i) < 128)
						digits.append(str.charAt(i));
				int room = MAXDIGITS - getLength();
				if (digits.length() > room)
					digits.setLength(Math.max(room, 0));
				if (digits.length() > 0)
					super.insertString(offs, digits.toString(), a);
			}
		};
	}

	public String getText() {
		String s = super.getText();
		return (s.length() == 0) ? "0" : s;
	}
}
