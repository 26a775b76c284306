package lotus.domino.console;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The console's message, input and password dialogs. They work with a null
 * parent too; a password is typed into a masked field.
 */
class PasswordDialog {

	// what showPasswordDialog returns when the user pressed Esc or Cancel
	public static char ESC_KEY = '\u001B';

	public static int showMessageDialog(Component parent, Object message, String title,
			int messageType, int optionType) {
		return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType);
	}

	public static String showPasswordDialog(Component parent, String msg, String title) {
		JPasswordField pf = new JPasswordField(20);
		JPanel p = new JPanel(new GridLayout(2, 1));
		p.add(new JLabel(msg));
		p.add(pf);
		if (!showDialog(parent, p, title, pf, new JTextField[] { pf }))
			return String.valueOf(ESC_KEY);
		return new String(pf.getPassword());
	}

	public static Object showInputDialog(Component parent, Object msg, String title,
			Object initial, Object[] selectionValues) {
		return JOptionPane.showInputDialog(parent, msg, title, JOptionPane.QUESTION_MESSAGE,
				null, selectionValues, initial);
	}

	/**
	 * Asks for a user name and password to log in to a controller.
	 * @return { user, password }, or null when the user cancelled
	 */
	public static String[] showLoginDialog(Component parent, String msg, String title, String user) {
		JTextField uf = new JTextField((user == null) ? "" : user, 20);
		JPasswordField pf = new JPasswordField(20);
		JPanel p = new JPanel(new GridLayout(5, 1));
		p.add(new JLabel(msg));
		p.add(new JLabel("User name:"));
		p.add(uf);
		p.add(new JLabel("Password:"));
		p.add(pf);
		if (!showDialog(parent, p, title, (uf.getText().length() == 0) ? uf : pf,
				new JTextField[] { uf, pf }))
			return null;
		return new String[] { uf.getText().trim(), new String(pf.getPassword()) };
	}

	// OK/Cancel dialog around the panel, focus on the given field, Enter in a field
	// means OK; true for OK
	private static boolean showDialog(Component parent, JPanel p, String title, final Component focus,
			JTextField[] fields) {
		final JOptionPane op = new JOptionPane(p, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
			public void selectInitialValue() {
				focus.requestFocusInWindow();
			}
		};
		JDialog d = op.createDialog(parent, title);
		for (int i = 0; i < fields.length; i++) {
			fields[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					op.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
				}
			});
		}
		d.setVisible(true);
		d.dispose();
		Object v = op.getValue();
		return (v instanceof Integer) && ((Integer)v).intValue() == JOptionPane.OK_OPTION;
	}
}
