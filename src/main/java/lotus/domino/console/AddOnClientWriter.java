package lotus.domino.console;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * AddOnClientWriter class is responsible for taking input from the server
 * queues and writing it to the telnet client. There could be more than one
 * telnet client connected through the ServerSocket.
 */
class AddOnClientWriter extends Thread {
  private DominoConsole dc; // Object to DominoConsole

  private ObjectStack dmap; // Queue from where data can be read

  private Socket sock;

  private boolean stopflag = false;

  private int index;

  public AddOnClientWriter(DominoConsole dc, ObjectStack m, Socket sock, int ind, ThreadGroup tg) {
    super(tg, tg.getName() + "-AddOnClientWriter");
    this.dc = dc;
    this.sock = sock;
    dmap = m;
    index = ind;
  }

  public void setstop() {
    stopflag = true;
    interrupt();
  }

  public void run() {
    BufferedOutputStream out = null;

    try {
      out = new BufferedOutputStream(sock.getOutputStream());
    } catch (IOException e) {
    }
    if (out == null) {
      return;
    }
 
    while (!stopflag) {
      BinaryMsgFormat msg = null;
      try {
        msg = (BinaryMsgFormat) dmap.popObject();
      } catch (java.lang.InterruptedException e) {
        continue;
      }
      byte[] userData = msg.bdata();
      // Writes the data to the telnet client connected through this
      // ServerSocket
      try {
        out.write(userData, 0, userData.length);
        out.flush();
      } catch (IOException e) {
        System.out.println(getName() + ": writing failed with error - "
            + e.getMessage());
        stopflag = true;
      }
    }
    try { sock.close(); } catch (IOException e) {}
    StopAddOnService();
  }

  public void finalize() {
    System.out.println("Thread " + getName() + " exiting");
  }

  private void StopAddOnService() {
    ThreadGroup tg = getThreadGroup();
    // Close the reader threads
    Thread[] t = new Thread[tg.activeCount()];
    tg.enumerate(t, false);
    for (int i = 0; i < t.length; i++) {
      if (t[i] instanceof AddOnClientReader) {
        ((AddOnClientReader) t[i]).setstop();
      }
    }
  }
}
