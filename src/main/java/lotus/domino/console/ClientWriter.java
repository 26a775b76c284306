package lotus.domino.console;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;

/**
 * ClientWriter class reads the controller's message list the way the
 * DominoLogger does and sends every message meant for its client
 * (its client id, or 999 for all clients) to the console.
 * Clients of version 1.0 and API clients get UTF-8 lines, all others
 * BinaryMsgFormat objects (as the ClientReader reads them).
 */
class ClientWriter extends Thread {
	private ClientInfo ci;
	private DominoMsgList MsgList;
	private int msgIndex;
	private boolean writeObject = true;
	private boolean stopflag = false;

	public ClientWriter(DominoController dc, ClientInfo ci) {
		super(ci.getThreadGroup(), "ClientWriter" + ci.getCId());
		this.ci = ci;
		MsgList = dc.getMsgList();
		msgIndex = MsgList.curIndex();
		if (ci.version().equalsIgnoreCase("1.0") || ci.getApiConnection()) {
			writeObject = false;
		}
	}

	public void setstop() {
		stopflag = true;
		interrupt();
	}

	public void run() {
		ObjectOutputStream objectOutputStream = null;
		OutputStreamWriter out = null;
		MsgInfo curMsg = null;
		int count = 0;

		try {
			if (writeObject) {
				// the console waits for the stream header before it writes its own
				objectOutputStream = new ObjectOutputStream(ci.getSocket().getOutputStream());
				objectOutputStream.flush();
			} else {
				out = new OutputStreamWriter(ci.getSocket().getOutputStream(), "UTF8");
			}
		} catch (IOException e) {
			stopflag = true;
		}

		while (stopflag == false) {
			if (MsgList.hasNewElements(msgIndex) == false) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				continue;   // messages not ready yet.
			}

			msgIndex = MsgList.nextIndex(msgIndex);
			curMsg = MsgList.readElement(msgIndex);

			if ((curMsg == null) || (curMsg.destination() != 999 && curMsg.destination() != ci.getCId())) {
				continue;
			}

			try {
				if (writeObject) {
					BinaryMsgFormat msg = null;
					if (curMsg.data() != null) {
						// binary data of an add-on service, message() names the service
						msg = new BinaryMsgFormat(curMsg.message(), ci.getCId(), curMsg.data());
						msg.svcname(curMsg.message());
					} else {
						msg = new BinaryMsgFormat(curMsg.message());
					}
					msg.msgType = curMsg.type();
					objectOutputStream.writeObject(msg);
					objectOutputStream.flush();
					if (++count % 100 == 0)
						objectOutputStream.reset();
				} else {
					if (curMsg.data() != null)
						out.write(new String(curMsg.data()) + "\n");
					else
						out.write(curMsg.message() + "\n");
					out.flush();
				}
			} catch (IOException e) {
				// the client is gone, the ClientReader disconnects it
				stopflag = true;
			}
		}
	}
}
