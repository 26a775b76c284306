/*
 * Message that carries raw bytes and a service name on top of MsgFormat, together with the class
 * filter applied when such messages are read from an object stream. The byte form and the string
 * form exclude each other: setData with bytes clears MsgFormat's string data, and setBData with a
 * string clears the bytes. Serialization writes and reads the default field-by-field form.
 */
package lotus.domino.console;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BinaryMsgFormat extends MsgFormat implements Serializable {

	// what an object stream between console and controller may hold: the messages (their strings and bytes)
	public static final ObjectInputFilter filter = ObjectInputFilter.Config.createFilter(
			"lotus.domino.console.BinaryMsgFormat;lotus.domino.console.MsgFormat;!*");

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
	}

	private void readObject(ObjectInputStream ois) throws IOException,
      ClassNotFoundException {
  	ois.defaultReadObject();
	}

	public BinaryMsgFormat(String cmd) {
		this (cmd, 0, null, 0, MsgFormats[0]);
	}

	public void setData (byte[] bdata) {
		setData(bdata, (bdata == null) ? 0 : bdata.length);
	}

	/**
	 * length is stored as given and not checked against the array; the one-argument form passes
	 * the array length, or 0 for null.
	 */
	public void setData (byte[] bdata, int length) {
		this.bdata = bdata;
		this.length = length;
		super.setData(null);
	}

  public void setBData(String data) {
		this.bdata = null;
		super.setData(data);
  }

	public String svcname() {
		return svcname;
	}

	public void svcname(String s) {
		svcname = s;
	}

	public byte[] bdata() {
		return bdata;
	}

	public BinaryMsgFormat(String cmd, int id, byte[] bdata) {
		this (cmd, id, bdata, 13, MsgFormats[0]);
	}

	public BinaryMsgFormat(String cmd, int id, byte[] bdata, int msgType) {
		this (cmd, id, bdata, msgType, MsgFormats[0]);
	}

	/**
	 * The string data is always null at first; the bytes, id and type come from the arguments, and
	 * the service name starts unset.
	 */
	public BinaryMsgFormat(String cmd, int id, byte[] bdata, int msgType, String dtypexpr) {
		super(cmd, id, null, msgType, dtypexpr);
		this.bdata = bdata;
		this.svcname = null;
	}
	public byte[] bdata;
	public String svcname;
}
