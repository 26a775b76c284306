/*
 * Shows a yes/no question dialog through PasswordDialog and returns its result code.
 */
package lotus.domino.console;

import javax.swing.JOptionPane;

class QuickPopUp {

	public static int errorBox(String msg, String title) {
		return PasswordDialog.showMessageDialog(null, msg,
				title, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);
	}
}
