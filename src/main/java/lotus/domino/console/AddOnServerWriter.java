/*
 * Thread that takes messages from the client's data stack for one add-on service and writes their
 * bytes to the service socket, flushing after each. A write failure or setstop ends the loop,
 * after which it asks the Domino service to stop the add-on by name and stops the
 * AddOnServerReader threads in its group.
 */
package lotus.domino.console;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * AddOnServerWriter class is responsible for reading from the data
 * queue and writing it to the server
 */
class AddOnServerWriter extends Thread {
  private ObjectStack dmap;

  private boolean stopflag = false;

  Socket sock;

  DominoController dc; // Object to DominoController

  ClientInfo ci;

  String svcname;

  public AddOnServerWriter(DominoController dc, ClientInfo ci, String an,
      Socket ts, ThreadGroup tg) {
    super(tg, tg.getName() + "-AddOnServerWriter");
    this.dc = dc;
    sock = ts;
    this.ci = ci;
    svcname = an;
    
    // Looked up once by service name when the thread is built.
    dmap = ci.getAddOnDataMap(svcname);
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
      System.out.println(getName() + ": BufferedOutputStream creation failed - "
          + e.getMessage());
      e.printStackTrace();
    }
    // Without an output stream the thread returns without the shutdown steps.
    if (out == null)
      return;

    System.out.println("AddOnServiceWriter started - " + this.getName());
    while (!stopflag) {
      BinaryMsgFormat msg = null;
      try {
        msg = (BinaryMsgFormat) dmap.popObject();
      } catch (java.lang.InterruptedException e) {
        // setstop interrupts a blocked pop; continue then re-checks stopflag and leaves the loop.
        continue;
      }
      byte[] userData = msg.bdata();
      // Writes the data to the server connected through sock
      try {
              out.write(userData, 0, userData.length);
              // Flushing each message sends it at once instead of waiting for the buffer to fill.
              out.flush ();
      } catch (IOException e) {
        System.out.println(getName() + ": writing failed - " + e.getMessage());
        e.printStackTrace();
        stopflag = true;
      }
    }
    StopAddOnService();
  }

  public void finalize() {
    System.out.println(getName() + ": thread exiting");
  }

  private void StopAddOnService() {
    dc.dominoService().stopAddOnSvcByName(svcname);
    // Close the reader threads
    ThreadGroup tg = getThreadGroup();
    Thread[] t = new Thread[tg.activeCount()];
    tg.enumerate(t, false);
    for (int i = 0; i < t.length; i++) {
      if (t[i] instanceof AddOnServerReader) {
        ((AddOnServerReader) t[i]).setstop();
      }
    }
  }
}
