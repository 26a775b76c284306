package lotus.domino.console;

class QuickPopUp {

	public static int errorBox(String msg, String title) {
		return PasswordDialog.showMessageDialog(null, msg,
				title, 3, 0);
	}
}
