package lotus.domino.console;

// one message of the controller's message ring (DominoMsgList)

public class MsgInfo {

	public static final int SERVER_MSG = 0;

	int destination;
	int type;
	String message;
	byte[] data;
	boolean logMe;

	// a line of the Domino server, sent to every console and logged
	public MsgInfo(int dest, String msg) {
		destination = dest;
		message = msg;
		type = SERVER_MSG;
		logMe = true;
	}

	// a reply or notice for one client (or 999 for all)
	public MsgInfo(int dest, String msg, int type) {
		destination = dest;
		message = msg;
		this.type = type;
		logMe = false;
	}

	// binary data; the buffer is copied since the callers reuse theirs
	public MsgInfo(int dest, byte[] data, int type, int length) {
		destination = dest;
		this.data = new byte[length];
		System.arraycopy(data, 0, this.data, 0, length);
		this.type = type;
		logMe = false;
	}

	public int destination() {
		return destination;
	}

	public int type() {
		return type;
	}

	public void type(int type) {
		this.type = type;
	}

	public String message() {
		return message;
	}

	public void message(String msg) {
		message = msg;
	}

	public byte[] data() {
		return data;
	}

	public boolean logMe() {
		return logMe;
	}
}
