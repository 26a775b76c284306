/*
 * Thread that reads raw bytes from one connected client socket and pushes each chunk onto the
 * console's command stack as a CommandMap tagged with the service name and connection index. When
 * the stream ends, a read fails or setstop is called, it sends an #AOSStop command for the service
 * and stops the AddOnClientWriter threads in its group.
 */
package lotus.domino.console;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * AddOnClientReader class is responsible for reading from the telnet
 * client connected through the ServerSocket & putting the command or data into
 * a particular queue
 */
class AddOnClientReader extends Thread {
  private DominoConsole dc;

  private int index = 0;

  private Socket sock = null;

  private String svcname;

  /**
   * Checked only between reads; setstop also interrupts the thread so a blocked push returns.
   */
  private boolean stopflag = false;

  public AddOnClientReader(DominoConsole dc, String an, Socket ts, int ind,
      ThreadGroup tg) {
    super(tg, an + "-" + tg.getName() + "-AddOnClientReader");
    this.dc = dc;
    sock = ts;
    svcname = an;
    index = ind;
  }

  public void setstop() {
    stopflag = true;
    interrupt();
  }

  public void run() {
    String line = null;
    ObjectStack cmap = dc.getCmap();
    BufferedInputStream in = null;

    try {
      in = new BufferedInputStream(sock.getInputStream());
    } catch (IOException e) {
      System.out.println(getName()
          + ": BufferReader creation failed with error - " + e.getMessage());
      e.printStackTrace();
      return;
    }

    final int BUFLEN = 2048;
    byte[] data = new byte[BUFLEN];
    int count = 0;

    while (!stopflag) {
      try {
        // Returns up to 2048 bytes as they arrive, so a chunk need not match a command boundary;
        // -1 means the client closed.
        count = in.read(data, 0, BUFLEN);
        if (count == -1)
          break;
      } catch (IOException e) {
        System.out.println(getName() + ": readLine failed with error - "
            + e.getMessage());
        stopflag = true;
        continue;
      }
      CommandMap cmdMap = new CommandMap();
      cmdMap.cmd(svcname);
      cmdMap.data(data, count);
      cmdMap.group(false);
      cmdMap.dest("");
      cmdMap.indx(index);
      cmdMap.type(13);
      // If the push is interrupted the chunk is dropped and the loop re-checks stopflag.
      try {
        cmap.pushObject(cmdMap);
      } catch (java.lang.InterruptedException e) {
      }
    }
    stopAddOnService();
  }

  public void finalize() {
    System.out.println(getName() + ": thread exiting");
  }

  private void stopAddOnService() {
    String cmd = "#AOSStop " + svcname;
    dc.sendCommand(cmd, index, false);

    ThreadGroup tg = getThreadGroup();

    // Close the writer threads
    Thread[] t = new Thread[tg.activeCount()];
    // Lists only threads directly in this group, into an array sized from an estimate, so threads
    // started later may be missed.
    tg.enumerate(t, false);
    for (int i = 0; i < t.length; i++) {
      if (t[i] instanceof AddOnClientWriter) {
        ((AddOnClientWriter) t[i]).setstop();
      }
    }
  }
}
