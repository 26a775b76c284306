package lotus.domino.console;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.MessageFormat;

/**
 * AddOnClientAcceptor class is a thread for every server port so that telnet
 * clients can connect. When this thread receives a request from the telnet
 * client the threads for reading and writing are spawned.
 */
class AddOnClientAcceptor extends Thread {
  int sport; // Port no. through which telnet clients connect to the host
  private ServerSocket srvSock = null; // Server socket
  private int sinst = 1;
  private boolean stopflag = false;

  DominoConsole dc;

  private int index;

  String host;

  String svcport; // Port no. to which the add-on service is connected

  String name; // Name which the user gives the add-on service

  String svcname; // Name of the add-on service

  public void setstop() {
    stopflag = true;
    interrupt();
  }

  public AddOnClientAcceptor(DominoConsole dc, String an, String ap, String n,
      String h, int sp, int ind, ThreadGroup group) {
    super(group, group.getName() + "-AddOnClientAcceptor");
    this.dc = dc;
    name = n; // Name for this instance of the add-on service
    host = h; // Remote host on which the server is running
    svcname = an; // Name of the add-on service
    svcport = ap; // The server port to which add-on service is listening
    sport = sp; // The port on which telnet client should connect
    index = ind;
  }

  public int Init() {
    try {
      srvSock = new ServerSocket(sport, 50, dc.getLocalInetAddress());
      return srvSock != null ? 0 : 1;
    } catch (BindException be) {
      Object[] args = { String.valueOf(sport), dc.getLocalHostName() };
      System.out.println(MessageFormat.format(DominoConsole.getRes().getString(
          "msgBindProblem"), args));
      return 1;
    } catch (IOException e) {
      Object[] args = { e.getMessage() };
      System.out.println(MessageFormat.format(DominoConsole.getRes().getString(
          "msgListenerSocketFail"), args));
      e.printStackTrace();
      return 1;
    }
  }

  public void run() {
    if (Init() > 0) {
      return;
    }

    while (!stopflag) {
      try {
        Socket tmpSock = srvSock.accept(); // accept the incomming client
        // connection
        // First, let us create the data map and command map
        String name = this.name + "_" + host + "_" + sport + "_" + sinst++;
        ObjectStack dmap = dc.getAddOnDataMap(name);
        ObjectStack cmap = dc.getAddOnCmdMap(name);
        String cmd = "#AOSStart " + svcname + " " + name + " " + svcport;
        dc.sendCommand(cmd, index, false);
        try {
          cmd = (String) cmap.popObject();
        } catch (InterruptedException e) {
          tmpSock.close();
          continue;
        }
        if (cmd.equalsIgnoreCase("AddOnSvcStarted")) {
          // Our cmd#channel has been initialized successfully so lets create
          // the reader
          // and writer threads
          ThreadGroup threadGroup = new ThreadGroup(this.getThreadGroup(), name);
          AddOnClientReader cr = new AddOnClientReader(dc, name, tmpSock,
              index, threadGroup);
          cr.start();
          AddOnClientWriter cw = new AddOnClientWriter(dc, dmap, tmpSock,
              index, threadGroup);
          cw.start();
          continue;
        }
        // Error occurred while starting the add-on service
        tmpSock.close();
        MultilineLabel msgFld = new MultilineLabel(cmd, FontDialog.getCurFont());
        PasswordDialog.showMessageDialog(dc, msgFld, DominoConsole.getRes()
            .getString("msgError"), javax.swing.JOptionPane.INFORMATION_MESSAGE,
            -1);
        dc.delAddOnDataMap(name);
      } catch (IOException e) {
        // in case of server closed, exit gracefully
        if (e instanceof SocketException) {
          break;
        }
        if (e instanceof InterruptedIOException) {
          continue;
        }
        e.printStackTrace();
      }
    }
    // AddOnClientWriter will get stopped on its own when reader errors out
    finalize();
  }

  public void finalize() {
    if (srvSock != null) {
      try {
        srvSock.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      srvSock = null;
    }
  }
}
