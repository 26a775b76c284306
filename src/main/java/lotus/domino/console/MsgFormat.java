package lotus.domino.console;

import java.io.Serializable;

// what crosses the socket between console and controller

public class MsgFormat implements Serializable {

	public static final String[] MsgFormats = { "text" };

	public String cmd;
	public int id;
	public int msgType;
	public String data;
	public int length;
	public String dtypexpr;

	// data defaults to the command text
	public MsgFormat(String cmd, int id, String data, int msgType, String dtypexpr) {
		this.cmd = cmd;
		this.id = id;
		this.msgType = msgType;
		this.data = (data == null) ? cmd : data;
		this.length = (this.data == null) ? 0 : this.data.length();
		this.dtypexpr = dtypexpr;
	}

	public void setData(String data) {
		this.data = data;
		if (data != null)
			length = data.length();
	}
}
