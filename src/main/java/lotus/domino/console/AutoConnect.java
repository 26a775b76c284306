/*
 * Offers, in a background thread, to reconnect the most recently connected servers, then connects
 * the ones the user keeps. run waits for an optional earlier connect thread and for the console's
 * frame to show, copies the recent-server list, drops servers already active and shows
 * AutoConnectDialog. If the user confirms, ConnectAll starts one ConnectController per server and
 * waits for each in turn. Passwords are read from and written back to the console's shared
 * user-password table.
 */
package lotus.domino.console;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;

class AutoConnect extends Thread {

  private Vector mrcs = null;
  private DominoConsole dc;
	private ResourceBundle res;
  /**
   * Set through SetFirstConnectThread before start; run joins it first, so the prompt only appears
   * after that connection has finished.
   */
  private Thread firstConnectThread = null;
  private Hashtable passwords = null;
  private Hashtable srvrList = null;

  public AutoConnect(DominoConsole c) {
    dc = c;
    res = dc.getRes();
    passwords = dc.getUsrPasswords();
    srvrList = dc.getSrvrList();
  }

  public void SetFirstConnectThread(Thread t) {
    firstConnectThread = t;
  }

  public void run() {
    if ((firstConnectThread != null) && firstConnectThread.isAlive()) {
      try {
        firstConnectThread.join();
      } catch (InterruptedException e1) {
      }
    }

    // Polls every half second until the frame holding the console is on screen, so the modal
    // dialog has a visible owner.
    while (!JOptionPane.getFrameForComponent(dc).isShowing()) {
      try {
        sleep(500);
      } catch (InterruptedException e) {}
    }

    // Cloned so that removals here, and deletions made in the dialog, leave the console's own list
    // untouched.
    mrcs = (Vector)dc.getMostRecentConnectedServers().clone();
    for (int i=0; i < mrcs.size(); i++) {
      String s = (String)mrcs.elementAt(i);
      ServerMap srvr = (ServerMap)srvrList.get(s);

      if (srvr != null && srvr.active()) {
         mrcs.remove(s);
         // stay on this index, the next entry has moved into it
         i--;
      }
    }

    if (mrcs.size() == 0)
      return;

    // showDialog sorts this same vector and removes the entries the user deletes, so ConnectAll
    // works only on what the user left in the dialog.
    if (AutoConnectDialog.showDialog(dc, mrcs)) {
      ConnectAll();
    }
  }

  // connects every listed server that is still known and not active yet, asking for missing passwords
  private void ConnectAll() {
    ServerMap srvr = null;
    for (int i=0; i < mrcs.size(); i++) {
      String s = (String)mrcs.elementAt(i);
      srvr  =  (ServerMap)srvrList.get(s);
      // a server removed from the server list meanwhile is left out
      if (srvr != null && !srvr.active()) {
        String hostname = srvr.hostname();
        int sport = srvr.sport();
        String uname = srvr.uname();
        String passwd = srvr.passwd();
        // A user name of "localAdmin" (in any case) uses that same word as its password. Any other
        // name takes the password stored in the shared table, replacing the one read from the
        // server entry.
        if (uname != null && uname.length() > 0) {
					if (uname.equalsIgnoreCase("localAdmin")) {
					  passwd = "localAdmin";
					}
					else {
					  passwd = (String)passwords.get(uname);
					}

          if ((passwd == null) || (passwd.length() == 0)) {
						Object[] o = { uname };
            String msg = MessageFormat.format(res.getString("msgEnterPassword"), o);
            String title = res.getString("msgPasswdUser");

						passwd = PasswordDialog.showPasswordDialog(dc, msg, title);
            // ESC skips this server
            if (passwd.length() == 1 && passwd.charAt(0) == PasswordDialog.ESC_KEY) {
              continue;
            }
            passwords.put(uname, passwd);
			    }
        }

        ConnectController cc = new ConnectController(dc, s,
                                  hostname, sport, uname, passwd);
      
        cc.start();
        try {
          // connect one server at a time
          cc.join();
        } catch (InterruptedException e) {
          // If interrupted while waiting, the password write-back below is skipped for this
          // server.
          continue;
        }

        // store the password now held by the server entry
        String srvrPasswd = srvr.passwd();
        if ((srvrPasswd != null) && (srvrPasswd.length() != 0) && 
            (uname != null) && (uname.length() != 0)) {
          passwords.put(uname, srvrPasswd);
        }
      }
    }
  }
}
