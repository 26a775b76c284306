/*
 * Thread that reads raw bytes from an add-on service socket and appends each chunk to the
 * controller's message list as a MsgInfo of type 13 carrying the client's id and the service name.
 * When the stream ends or an IOException occurs, it closes the stream, queues an AOSStop message
 * of type 11, asks the Domino service to stop the add-on by name, and stops the AddOnServerWriter
 * threads in its group.
 */
package lotus.domino.console;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * AddOnServerReader class is responsible for reading data from the server
 * connected through the Socket & queuing it in the message list.
 */
class AddOnServerReader extends Thread {
  private DominoController dc;

  private Socket sock = null;

  private String svcname;

  private boolean stopflag = false;

  private DominoMsgList MsgList;

  private ClientInfo ci;

  public void setstop() {
    stopflag = true;
    interrupt();
  }

  public AddOnServerReader(DominoController dc, ClientInfo ci, String an,
      Socket ts, ThreadGroup tg) {
    super(tg, tg.getName() + "-AddOnServerReader");
    this.dc = dc;
    MsgList = dc.getMsgList();
    this.ci = ci;
    svcname = an;
    sock = ts;
  }

  public void run() {
    BufferedInputStream in = null;
    
    try {
      InputStream tmpStream = sock.getInputStream();       
      // A null stream ends the thread at once, skipping the shutdown steps below.
      if (tmpStream == null)
        return;
      in = new BufferedInputStream(tmpStream);

      final int BUFLEN = 2048;
      byte[] data = new byte[BUFLEN];
      int count = 0;
      System.out.println("AddOnServiceReader started - " + this.getName());
      while (!stopflag) {
        // A chunk can be shorter than 2048 bytes; count tells MsgInfo how many bytes are valid.
        count = in.read(data, 0, BUFLEN);
        if (count == -1)
          break;

        MsgInfo msg = new MsgInfo(ci.getCId(), data, 13, count);
        msg.message(svcname);
        MsgList.addElement(msg);
      }
    } catch (IOException e) {
      System.out.println(getName() + ": IOException=" + e.toString());
      // Both kinds of error lead to the same shutdown; only the logged text differs.
      if (e instanceof SocketException || e instanceof EOFException)
        System.out.println("Socket is closed");
      else
        System.out.println("SocketStream is corrupted");
    }
    try {
      if (in != null)
        in.close();
    } catch (IOException e) {
    }
    StopAddOnService();
  }

  public void finalize() {
    System.out.println(getName() + ": thread exiting");
  }

  private void StopAddOnService() {
    String msg = "AOSStop " + svcname;
    MsgInfo info = null;
    // Both getBytes calls use the default charset, so the length passed matches the array.
    info = new MsgInfo(ci.getCId(), msg.getBytes(), 11, msg.getBytes().length);
    info.message(svcname);
    MsgList.addElement(info);
    dc.dominoService().stopAddOnSvcByName(svcname);
    // Close the writer threads
    ThreadGroup tg = getThreadGroup();
    Thread[] t = new Thread[tg.activeCount()];
    tg.enumerate(t, false);
    for (int i = 0; i < t.length; i++) {
      if (t[i] instanceof AddOnServerWriter) {
        ((AddOnServerWriter) t[i]).setstop();
      }
    }
  }
}
