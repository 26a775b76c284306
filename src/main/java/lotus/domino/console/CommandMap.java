package lotus.domino.console;

/**
 * A request the console queues on its command map (DominoConsole.getCmap()):
 * for type 13 the data of an add-on tunnel, cmd naming the add-on instance,
 * else a command; indx is the controller session it goes to.
 */
class CommandMap {
	private String cmd = null;
	private byte[] data = null;
	private int indx = 0;
	private int type = 0;

	public CommandMap() {
	}

	public String cmd() {
		return cmd;
	}

	public void cmd(String s) {
		cmd = s;
	}

	public byte[] data() {
		return data;
	}

	// the reader reuses its buffer: keep a copy of the len bytes
	public void data(byte[] b, int len) {
		data = new byte[len];
		System.arraycopy(b, 0, data, 0, len);
	}

	// AddOnClientReader sets these; nothing reads them
	public void group(boolean b) {
	}

	public void dest(String s) {
	}

	public int indx() {
		return indx;
	}

	public void indx(int i) {
		indx = i;
	}

	public int type() {
		return type;
	}

	public void type(int i) {
		type = i;
	}
}
