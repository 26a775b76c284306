/*
 * Runs one console command line on its own thread. It reads the first word and dispatches to
 * handlers that start, stop, restart or kill the server through DominoStarter, disconnect or
 * disable clients, refresh server, group and admin data, read files, report tasks and users,
 * change logging settings and start or stop add-on services. Replies are never written directly:
 * each is wrapped in a MsgInfo addressed to a client id and appended to the controller's shared
 * message list. The reply target is rdestination, taken from the ClientInfo at construction, and
 * sendLocalServerInfo may change it to 999. setCmdFromUser must be called before start() to affect
 * the extra confirmation replies.
 */
package lotus.domino.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each instance handles a single command; run makes one dispatch pass over it.
 */
class ControllerCmdParser extends Thread {

	private String cmd;
	/**
	 * Client id that replies go to; it stays -1 when no ClientInfo is given, and then the
	 * one-argument send methods drop every message.
	 */
	private int rdestination = -1;
	/**
	 * Thread group of the issuing client, torn down by quit, exit and disconnect through
	 * deleteThreadGroup.
	 */
	private ThreadGroup ptg;
	private DominoController dc;
	private ClientInfo ci;
	private DominoMsgList MsgList;
	/**
	 * When true, sendServersList and updateAdmins append a confirmation text to their replies.
	 */
	private boolean cmdFromUser = false;
	private ResourceBundle rb = DominoController.getRes();

	public ControllerCmdParser(DominoController dc, String cmd, ClientInfo ci, ThreadGroup tg) {
	  this.setName("ControllerCmdParser");
		// Trimmed so that broadcast can strip the first word by its length and keep only the
		// message text.
		this.cmd = cmd.trim();
		this.ci = ci;
		if(ci != null) rdestination = ci.getCId();
		this.ptg = tg;
		this.dc = dc;
		MsgList = dc.getMsgList();
	}

	public void setCmdFromUser(boolean cmdFromUser) {
	  this.cmdFromUser = cmdFromUser;
	}

	/**
	 * Builds one reply with a line per active client, formatted by msgUserPattern with the user
	 * name, the host name and the socket's local address; for clients bound to a service, the
	 * remote address is appended as a Binder tag.
	 */
	public void sendClientList() {
	  Object args[] = new Object [3];
    String pattern = rb.getString("msgUserPattern");
	  StringBuffer sb = new StringBuffer("\n");
    Enumeration e = ClientInfo.activeClients();
    while (e.hasMoreElements()) {
			ClientInfo tci = (ClientInfo)e.nextElement();
			if(! tci.isActive()) continue;
			InetAddress address = tci.getSocket().getLocalAddress();
			address.getHostName();
			args[0] = tci.getUName();
			args[1] = ConsoleConstants.getHostname(tci.getCHost());
			args[2] = address.toString();
			if(tci.getSvcName() != null) {
			  args[2] = ((String)args[2]).concat("[Binder=" + tci.getSocket().getInetAddress().toString() + "]");
			}
      sb = sb.append(MessageFormat.format(pattern, args) + "\n");
    }
	  sendThisMessage(new String(sb), 1);
	}

	public void sendProcessList(int msgType) {
    // The name combines the client id and the calling thread's hash, so concurrent requests use
    // separate output files; this relies on ci being set.
    String OutXmlFile = "ShowTasksXml"+ci.getCId()+Thread.currentThread().hashCode();
    File aFile = new File(OutXmlFile);
		// Any leftover file of that name is removed first, so ReadFileData waits for fresh output
		// rather than reading old content.
		aFile.delete();

		// Queues a task listing with XML output redirected to the file; ReadFileData then polls
		// until that file appears and stops growing.
		dc.getDominoCmdList().addElement("!sh ta -xml >" + OutXmlFile);

	  StringBuffer sb = new StringBuffer();
	  ReadFileData(aFile,sb);

	  // A case-insensitive check of the first seven characters of the OS name picks the default
	  // task name used below.
	  boolean aOsWindows = System.getProperty("os.name").regionMatches(true, 0, "Windows", 0, 7);
	  String InputStr = sb.toString();
	  sb.setLength(0);

	  int i = 0;
	  String taskdataStr = "<taskdata ";
	  String endtaskdataStr = "</taskdata>";
	  String pidStr = "pid=\"";
	  String addinStr = "addin=\"";
	  String endStr = "\"";
	  Vector pids = new Vector();

	  // Scans each taskdata element for its pid and optional addin attribute. For <taskdata
	  // pid="12" addin="amgr">...</taskdata> the line "12 amgr" is produced; without addin it
	  // becomes "12 nserver" on Windows or "12 server" elsewhere. A pid, or an addin value, that
	  // is unterminated or reaches past the element's end stops the whole scan and keeps the lines
	  // found so far.
	  while (true) {
	  	i = InputStr.indexOf(taskdataStr,i);
	  	if(i == -1) break;
	  	i += taskdataStr.length();
	  	int endtaskdataOfs = InputStr.indexOf(endtaskdataStr,i);
	  	if(endtaskdataOfs == -1) break;
	  	endtaskdataOfs += endtaskdataStr.length();
	  	// Offsets are compared with endtaskdataOfs so a pid from a later element is not credited
	  	// to this one.
	  	int pidOfs = InputStr.indexOf(pidStr,i);
	  	if(pidOfs == -1 || pidOfs > endtaskdataOfs) break;
	  	i = pidOfs + pidStr.length();
	  	int endpidOfs = InputStr.indexOf(endStr,i);
			if(endpidOfs == -1 || endpidOfs > endtaskdataOfs) break;
	  	String pid = InputStr.substring(i,endpidOfs);
	  	int addinOfs = InputStr.indexOf(addinStr,endpidOfs);
	  	String addin = null;
	  	if(addinOfs == -1 || addinOfs > endtaskdataOfs) {
	  		if (aOsWindows)
	  			addin = "nserver";
	  		else
	  			addin = "server";
	  	} else {
		  	i = addinOfs + addinStr.length();
		  	int endaddinOfs = InputStr.indexOf(endStr,i);
				if(endaddinOfs == -1 || endaddinOfs > endtaskdataOfs) break;
		  	addin = InputStr.substring(i,endaddinOfs);
	  	}
	  	// Only the first element with a given pid is reported; later duplicates are skipped.
	  	if(pids.contains(pid) == false) {
	  		pids.add(pid);
	  		sb.append(pid + " " + addin + "\n");
	  	}
	  	// Resumes after the closing tag so the next search starts at the following element.
	  	i = endtaskdataOfs;
	  }

	  sendThisMessage(new String(sb), msgType);
	}

	public void sendMessages(long from, long to) {
		// Not implemented yet
	}

	public void sendLocalServerInfo() {
		// When the controller flags changed server info, the reply goes to destination 999 and the
		// flag is cleared; rdestination then stays 999 for any later send from this object.
		// Otherwise nothing is sent when there is no client.
		if(dc.localSrvrInfoChanged()) {
			rdestination = 999;
			dc.localSrvrInfoChanged(false);
		} else if(rdestination == -1) {
			return;
		}
    sendThisMessage(dc.getAdminDataParser().getLocalServerInfo(), 3);
	}

	public void sendServersList() {
    // Servers are read first and groups are appended to the same vector, so each entry goes out as
    // its own message in that order.
    Vector v = new Vector(20, 10);
		dc.getAdminDataParser().readServers(v);
		dc.getAdminDataParser().readGroups(v);
    for (int i=0; i< v.size(); i++) {
      sendThisMessage((String)v.elementAt(i), 3);
    }
    if(cmdFromUser) sendThisMessage(rb.getString("msgRefreshSrvrs"), 6);
	}

	public void sendGroupsList() {
    Vector v = new Vector(20, 10);
		dc.getAdminDataParser().readGroups(v);
    for (int i=0; i< v.size(); i++) {
      sendThisMessage((String)v.elementAt(i), 4);
    }
	}

	public void sendAdminList() {
	  // Update the Admin List
		if(AdminDataParser.AdminDataXmlChanged()) {
	    updateAdmins();
		}
	  StringBuffer sb = new StringBuffer();
	  Vector userTable = dc.getUserTable();
  	Enumeration e = userTable.elements();
  	// Entries equal to the super user under US collation are left out; each other user becomes a
  	// line "name,restrict".
  	Collator collator = Collator.getInstance(Locale.US);
  	while (e.hasMoreElements()) {
  	  UserInfo u = (UserInfo)e.nextElement();
  	  if(collator.equals(u.userName(), dc.getSuperUser())) continue;
  	  sb.append(u.userName() + "," + u.restrict() + "\n");
  	}
	  sendThisMessage(new String(sb), 9);
	}

	/**
	 * Reloads admin entries from AdminDataParser and replaces the shared user table with them,
	 * keeping element 0 as the super user. Nothing is replaced when the reload yields no entries.
	 * Local server info is then sent through sendLocalServerInfo.
	 */
	public void updateAdmins() {
    Vector v = new Vector(20, 10);
		dc.getAdminDataParser().readAdmins(v);
		if(v.size() > 0) {
	  	Vector userTable = dc.getUserTable();
	  	Collator collator = Collator.getInstance(Locale.US);
	  	Enumeration e = userTable.elements();
	  	while (e.hasMoreElements()) {
	  	  UserInfo u = (UserInfo)e.nextElement();
	  	  // Restricted flags from the current table are copied onto matching reloaded entries, so
	  	  // a disable made at run time survives a reload; unrestricted users keep whatever the
	  	  // reload gives.
	  	  if(! u.restrict()) continue;
	  	  for (int i=0; i< v.size(); i++) {
	  			UserInfo u2 = (UserInfo)v.elementAt(i);
	  			if(collator.equals(u2.userName(), u.userName())) {
	  				u2.restrict(u.restrict());
	  				break;
	  			}
	  		}
	    }
	  	// Now update the UserTable
	  	synchronized(userTable) {
	  	  Object superUser = userTable.elementAt(0);
	  	  userTable.clear();
	  	  userTable.addElement(superUser);
	  	  e = v.elements();
	  	  while (e.hasMoreElements()) {
					userTable.addElement(e.nextElement());
	  	  }
		  	userTable.trimToSize();
	  	}
	  }
	  v = null;
		sendLocalServerInfo();
	  if(cmdFromUser) sendThisMessage(rb.getString("msgRefreshAdmins"), 6);
	}

 	/**
 	 * Convenience form addressed to rdestination; a parser without a client sends nothing.
 	 */
 	public void sendThisMessage(String msg, int type) {
		if(rdestination == -1) return;
		sendThisMessage(rdestination, msg, type);
  }

 	public void sendThisMessage(int destination, String msg, int type) {
		if(destination == -1) return;
    String cmsg = null;
		// API connections get the text framed by BeginData and EndData lines; other clients and a
		// null ci get it unchanged.
		if(ci == null) {
			cmsg = msg;
		} else if(ci.getApiConnection()) {
		  cmsg = "BeginData\n" + msg + "\nEndData\n";
		} else {
		  cmsg = msg;
		}
    MsgInfo msgi = new MsgInfo(destination, cmsg, type);
    MsgList.addElement(msgi);
  }

 	public void sendBinaryMessage(String msg, int type, String binName) {
		if(rdestination == -1) return;
		sendBinaryMessage(rdestination, msg, type, binName);
  }

 	/**
 	 * Uses the same framing as sendThisMessage, but the reply is queued as bytes in the platform
 	 * default charset together with their length, and binName is stored on the MsgInfo through
 	 * message().
 	 */
 	public void sendBinaryMessage(int destination, String msg, int type, String binName) {
		if(destination == -1) return;

    String cmsg = null;
		if(ci == null) {
			cmsg = msg;
		} else if(ci.getApiConnection()) {
		  cmsg = "BeginData\n" + msg + "\nEndData\n";
		} else {
		  cmsg = msg;
		}
	  MsgInfo msgi = new MsgInfo(destination, cmsg.getBytes(), type, cmsg.getBytes().length);
	  msgi.message(binName);
    MsgList.addElement(msgi);
  }

	private void sendFileData(File aFile) {
	  StringBuffer sb = new StringBuffer("BeginData\n");
	  // ReadFileData deletes the file after reading it, so a file sent this way is removed.
	  ReadFileData(aFile,sb);
	  sb.append("EndData\n");
	  sendThisMessage(new String(sb), 1);
	}

	/**
	 * Appends every line of the file, decoded as UTF-8, to sb with a newline each, then deletes
	 * the file. If the file cannot be opened, it returns without reading or deleting; a read error
	 * ends the loop and keeps the lines already appended.
	 */
	private void ReadFileData(File aFile, StringBuffer sb) {
		String line;

	  boolean blocked = true;
	  long size = -1;
	  // Samples the length every 250 ms and goes on once two samples in a row see the file
	  // existing with the same length, or after 120 samples, about 30 seconds in all.
	  for(int wait = 0; blocked && wait < 120; wait++) {	// 30 s for the file, then until it is written
			if(aFile.exists() && aFile.length() == size) blocked = false;
			size = aFile.exists() ? aFile.length() : -1;
	    try {Thread.sleep(250);} catch(InterruptedException exc) {}
	  }

		RandomAccessFile inputFile = null;
		try{
			inputFile = new RandomAccessFile(aFile, "r");
		}catch (IOException exc){
			return;
		}
		try{
	    FileInputStream fis = new FileInputStream(inputFile.getFD());
			BufferedReader dis = new BufferedReader(new InputStreamReader(fis, "UTF8"));
			try {
			  while (true) {
			  	line = dis.readLine();

			  	if (line == null)
			  		break;

			  	sb= sb.append(line + "\n");
			  }
			} catch (IOException exc2){
			}
			dis.close();
			inputFile.close();
	  }catch (IOException exc) {
		}
		aFile.delete();
	}

	/**
	 * Acts only while the server is running: fault recovery is stopped and the quitting flag is
	 * set before quit is queued on the command list.
	 */
	public void quitDomino() {
		if (DominoStarter.isDominoRunning()) {
		  DominoStarter.stopFaultRecovery();		  
		  DominoStarter.setDominoIsQuiting(true);
			dc.getDominoCmdList().addElement("quit");
		}
	}

	/**
	 * Waits for the server to stop by polling once a second; after 180 polls, about three minutes,
	 * killServer is called and the count restarts. Interrupts are printed and polling continues,
	 * then startDomino runs.
	 */
	public void restartDomino() {
		int timecount = 0;

		if (DominoStarter.isDominoRunning())
			quitDomino();

		while (DominoStarter.isDominoRunning()){
      try {
				timecount++;
				Thread.sleep(1000);
				if ( timecount == 180 ) {
					DominoStarter.killServer();
					timecount = 0;
				}
      } catch(InterruptedException exc) {
				exc.printStackTrace();
      }
		}

		startDomino();
	}

	/**
	 * Returns without action if the server is running; otherwise it starts an OS400DominoStarter
	 * or a DominoStarter thread, chosen by the controller's OS flag.
	 */
	public void startDomino() {

		if (DominoStarter.isDominoRunning()) {
			return;
		}

		if (DominoController.osTypeOS400) {
			new OS400DominoStarter(dc, false).start();
		}
		else {
			new DominoStarter(dc, false).start();
		}

	}

  /**
   * Signals stop to each ClientReader, ClientWriter and ShellCmdParser directly in tg, except the
   * calling thread. It then marks client cid inactive and stops its bound service if it has one. A
   * SecurityException ends the call before the client is touched; cid 999 or -1, or an unknown id,
   * skips the client step.
   */
  public void deleteThreadGroup(ThreadGroup tg, int cid) {
  	try {
      tg.checkAccess();

			if (! tg.isDestroyed()) {
				Thread tlist[] = new Thread[tg.activeCount()];
				// With false, enumerate lists only threads directly in this group, not in its
				// subgroups; n may be below the array size if threads ended in between.
				int n = tg.enumerate(tlist, false);
        for (int i = 0 ; i < n ; i++) {
          if(tlist[i] != this) {
            tlist[i].checkAccess();
	          if(tlist[i] instanceof ClientReader) {
	            ((ClientReader)tlist[i]).setstop();;
	          } else if(tlist[i] instanceof ClientWriter) {
	            ((ClientWriter)tlist[i]).setstop();;
	          } else if(tlist[i] instanceof ShellCmdParser) {
	            ((ShellCmdParser)tlist[i]).setstop();;
	          }
          }
        }
      }
		} catch (SecurityException exc) {
			return;
		}
		if(cid == 999 || cid == -1) return;
		ClientInfo tinfo = ClientInfo.clientInfoById(cid);
		if(tinfo == null) return;
		if(tinfo.isActive()) tinfo.setActive(false);
		if(tinfo.getSvcName() != null) dc.dominoService().setStopService(tinfo.getSvcName());
	}

/**
 * The for loop only gives the branches a break target, and the final break leaves it after the
 * first word. A branch sets no_valid_operation to false when it accepts its arguments; otherwise
 * the bad-command message is sent. An empty command, or an early return in AOSStart, AOSStop or
 * SvcInfo, exits without that message.
 */
public void run() {
  Object args[] = new Object [1];
  args[0] = cmd;
  StringTokenizer st = new StringTokenizer(cmd);
  boolean no_valid_operation = true;

	try {
	  for(;;) {
	    if (! st.hasMoreTokens()) {
	      no_valid_operation = true;
	      return;
	    }
			String token = st.nextToken();
			// Quit and exit stop the server, wait until it is no longer running, tear down this
			// client's threads and then shut the controller down.
			if(token.equalsIgnoreCase("quit") || token.equalsIgnoreCase("exit")) {
				no_valid_operation = false;
				if(ci != null && ci.getApiConnection()) {
					sendThisMessage(ci.getCId(), MessageFormat.format(rb.getString("msgCmdInitiated"), args), 1);
				}
				quitDomino();
				try {
						  while (DominoStarter.isDominoRunning())
						  {
							Thread.sleep(1000);
						  }
				}catch(InterruptedException exc) {
				exc.printStackTrace();
				}
				deleteThreadGroup(ptg, rdestination);
	      dc.shutdown();
	    } else if(token.equalsIgnoreCase("start")) {
	      if (st.hasMoreTokens()) {
					if(st.nextToken().equalsIgnoreCase("domino")) {
					  no_valid_operation = false;
						startDomino();
						if(ci != null && ci.getApiConnection()) {
						  sendThisMessage(ci.getCId(), MessageFormat.format(rb.getString("msgCmdInitiated"), args), 1);
						}
					}
	      }
	    } else if(token.equalsIgnoreCase("stop")) {
	      if (st.hasMoreTokens()) {
					if(st.nextToken().equalsIgnoreCase("domino")) {
				    no_valid_operation = false;
						quitDomino();
						if(ci != null && ci.getApiConnection()) {
							sendThisMessage(ci.getCId(), MessageFormat.format(rb.getString("msgCmdInitiated"), args), 1);
						}
					}
				}
	    } else if(token.equalsIgnoreCase("restart")) {
	      if (st.hasMoreTokens()) {
					if(st.nextToken().equalsIgnoreCase("domino")) {
						no_valid_operation = false;
						restartDomino();
						if(ci != null && ci.getApiConnection()) {
							sendThisMessage(ci.getCId(), MessageFormat.format(rb.getString("msgCmdInitiated"), args), 1);
						}
					}
	      }
	    } else if(token.equalsIgnoreCase("kill")) {
	      if (st.hasMoreTokens()) {
					if(st.nextToken().equalsIgnoreCase("domino")) {
						no_valid_operation = false;
						DominoStarter.killServer();
						if(ci != null && ci.getApiConnection()) {
							sendThisMessage(ci.getCId(), MessageFormat.format(rb.getString("msgCmdInitiated"), args), 1);
						}
					}
	      }
	    } else if(token.equalsIgnoreCase("disconnect")) {
				deleteThreadGroup(ptg, rdestination);
				no_valid_operation = false;
		    break;
	    } else if(token.equalsIgnoreCase("broadcast")) {
	      // The text after the first word of the trimmed command becomes the message, so
	      // "broadcast hi all" gives "hi all". It is stamped with the current time in milliseconds
	      // and queued for destination 999 with the sender's name and host taken from ci.
	      int length = token.length();
	      String bmsg = cmd.substring(length).trim();
	      Object bargs[] = new Object [3];
				bargs[0] = ci.getUName();
				bargs[1] = ConsoleConstants.getHostname(ci.getCHost());
				bargs[2] = bmsg;
	      String msg = "[" + (new Date()).getTime() + "]\n" + MessageFormat.format(rb.getString("msgBroadcastPattern"), bargs);
	      MsgInfo msgi = new MsgInfo(999, msg, 6);
	      MsgList.addElement(msgi);
	      no_valid_operation = false;
	    } else if(token.equalsIgnoreCase("disable") || token.equalsIgnoreCase("enable")) {
	      boolean enable = false;
	      if(token.equalsIgnoreCase("enable")) enable = true;
				while (st.hasMoreTokens()) {
			  	// Switching the tokenizer delimiter to a comma splits the rest as a list: "disable
			  	// joe, ann" yields "joe" and "ann" after trimming. Disabling also disconnects the
			  	// first active client whose name matches; each unknown name gets its own error
			  	// reply.
			  	String name = st.nextToken(",").trim();
			  	if(name == null) continue;
					UserInfo tui = UserManager.findUser(name);
					if(tui != null) {
						if(enable) {
							tui.restrict(false);
						} else {
							tui.restrict(true);
	  				  Collator collator = Collator.getInstance(Locale.US);
	  				  Enumeration e = ClientInfo.activeClients();
	  				  while (e.hasMoreElements()) {
	 							ClientInfo tci = (ClientInfo)e.nextElement();
	  				    if((tci.isActive()) && (collator.equals(name, tci.getUName()))) {
									deleteThreadGroup(tci.getThreadGroup(), tci.getCId());
		              break;
	  					  }
	  					}
						}
					} else {
						Object argsv[] = new Object [1];
						argsv[0] = name;
	  				sendThisMessage(MessageFormat.format(rb.getString("msgUnknownAdmin"), argsv), 6);
					}
			 	}
				no_valid_operation = false;
	    } else if(token.equalsIgnoreCase("refresh")) {
				if (st.hasMoreTokens()) {
	  	    String param = st.nextToken();
		  	  if(param.equalsIgnoreCase("servers")) {
		  	    sendServersList();
	            no_valid_operation = false;
	  	    } else if(param.equalsIgnoreCase("admins")) {
	  	      updateAdmins();
	            no_valid_operation = false;
		  	  } else if(param.equalsIgnoreCase("self")) {
	    			sendLocalServerInfo();
	            no_valid_operation = false;
	  	    }
	    	}
	    } else if(token.equalsIgnoreCase("filedata")) {
				if (st.hasMoreTokens()) {
	  	    String param = st.nextToken();
	  	    if(param != null && new File(param).getName().equals(param)) {	// a file of the controller's folder only
	  				no_valid_operation = false;
			  	  sendFileData(new File(param));
	  	    }
	    	}
	    } else if(token.equalsIgnoreCase("show")) {
				if (st.hasMoreTokens()) {
	  	    String param = st.nextToken();
		  	  if(param.equalsIgnoreCase("users")) {
				    no_valid_operation = false;
		  	    sendClientList();
		  	  } else if(param.equalsIgnoreCase("processes")) {
				    no_valid_operation = false;
		  	    // Show processes and update processes build the same list; only the message type
		  	    // differs, 1 or 8.
		  	    sendProcessList(1);
		  	  }
	    	}
	    } else if(token.equalsIgnoreCase("dump")) {
				if (st.hasMoreTokens()) {
	  	    String param = st.nextToken();
		  	  if(param.equalsIgnoreCase("users")) {
				    no_valid_operation = false;
		  	    ClientInfo.dumpClientHistory();
		  	  }
	    	}
	    } else if(token.equalsIgnoreCase("update")) {
				if (st.hasMoreTokens()) {
	  	    String param = st.nextToken();
		  	  if(param.equalsIgnoreCase("admins")) {
				    no_valid_operation = false;
		  	    sendAdminList();
		  	  } else if(param.equalsIgnoreCase("processes")) {
				    no_valid_operation = false;
		  	    sendProcessList(8);
		  	  }
	    	}
	    } else if(token.equalsIgnoreCase("set")) {
				if (st.hasMoreTokens()) {
	  	    String param = st.nextToken();
	  	    // Splits at the first '=': "ControllerLogType=text" gives property ControllerLogType
	  	    // and value text; without '=' the property is null and no setting is changed. The
	  	    // configuration is saved whenever any word follows set, even for an unknown property.
	  	    int eq = param.indexOf("=");
	  	    String property = (eq == -1) ? null : param.substring(0, eq);
	  	    String value = param.substring(eq+1);
	  	    if(property != null && value != null) {
		        no_valid_operation = false;
		            if(property.equalsIgnoreCase("ControllerLogType")) {
	      	    	dc.getDominoLogger().logFileType(value);
	      	  	} else if(property.equalsIgnoreCase("ControllerLogFileName")) {
	      	    	dc.getDominoLogger().setLogFileName(value);
	      	  	} else if(property.equalsIgnoreCase("ControllerLogExpiration")) {
	      	    	dc.getDominoLogger().logExpiration(value);
	            }
	    	  }
		    dc.saveConfigFile();
	   	}
	    } else if(token.equalsIgnoreCase("get")) {
	  	  // Reads a message range: "get from 10 count 5" gives from 10 and to 15, "get from 10 to
	  	  // 20" gives to 20, and "get last 20" gives from 20 and to -1. The range reaches
	  	  // sendMessages only when to ends up non-zero; a non-numeric value raises
	  	  // NumberFormatException, which is answered below with the bad-command message.
	  	  long from = 0, to = 0;
				if (st.hasMoreTokens()) token = st.nextToken();
	  	  if(token.equalsIgnoreCase("from")) {
					if (st.hasMoreTokens()) {
		  	  	token = st.nextToken();
		  	  	from = Integer.parseInt(token);
				  }
					if (st.hasMoreTokens()) token = st.nextToken();
		  	  if(token.equalsIgnoreCase("to")) {
						if (st.hasMoreTokens()) {
		  	  		token = st.nextToken();
		  	  		to = Integer.parseInt(token);
		  	  	}
		  	  } else if(token.equalsIgnoreCase("count")) {
						if (st.hasMoreTokens()) {
							token = st.nextToken();
							int count = Integer.parseInt(token);
							to = from + count;
		  	  	}
		  	  }
		  	} else if(token.equalsIgnoreCase("last")) {
					if (st.hasMoreTokens()) {
						token = st.nextToken();
						to = -1;
						from = Integer.parseInt(token);
		  		}
		  	}
		  	if(to != 0) {
		  	  no_valid_operation = false;
					sendMessages(from, to);
		  	}
	    } else if(token.equalsIgnoreCase("AOSStart")) {
				String AOSName= null;
				String AOSCmd= null;
				String PortStr= null;

				// All three words are required; if one is missing, the failure reply shows each
				// missing word as null, and run returns without the bad-command message.
				if (st.hasMoreTokens()) AOSName= st.nextToken();
				if (st.hasMoreTokens()) AOSCmd= st.nextToken();
				if (st.hasMoreTokens()) PortStr= st.nextToken();
				if ((AOSName == null)|| (AOSCmd == null)|| (PortStr == null)) {
					sendBinaryMessage("AOSStart "+AOSName+" "+AOSCmd+" "+PortStr+" Failed." , 11, AOSCmd);
					return;
				}

				StartAddOnService(AOSName, AOSCmd, PortStr);
				no_valid_operation = false;
	    } else if(token.equalsIgnoreCase("AOSStop")) {
				String AOSName= null;

				if (st.hasMoreTokens()) AOSName= st.nextToken();
				if (AOSName == null) {
					sendBinaryMessage("AOSStop "+AOSName+" Failed." , 11, AOSName);
					return;
				}

				StopAddOnService(AOSName);
				no_valid_operation = false;
	    } else if(token.equalsIgnoreCase("SvcInfo")) {
				// Requires the sender to be a known user with full access; this relies on ci being
				// set.
				UserInfo user = UserManager.findUser(ci.getUName());
				if ((user == null) || (!user.checkFullAccess())){
					sendThisMessage("NOT_A_FULLACCESS_ADMIN" , 10);
					return;
				}
				DominoService domSvcObj = dc.dominoService();
				// get replies with the service settings joined by ':'. set parses the next word
				// with ':' as separator, then starts or stops services to match, even when no word
				// followed.
				if (st.hasMoreTokens()) token = st.nextToken();
				no_valid_operation = false;
				//send service info
		  	if(token.equalsIgnoreCase("get")) {
					sendThisMessage(domSvcObj.toString(null, ":") , 10);
				//set service info
		  	} else if(token.equalsIgnoreCase("set")) {
					if (st.hasMoreTokens()) {
		  	  	token = st.nextToken();
		  	  	domSvcObj.parseObject(token.trim(), ":");
				  }
					domSvcObj.startOrStopServices(dc);
				} else {
					no_valid_operation = true;
				}
	    }
	    break;
	  }
	  if(no_valid_operation) {
	    sendThisMessage(MessageFormat.format(rb.getString("msgBadControllerCommand"), args), 1);
	  }
  } catch(NumberFormatException e) {	// a number that is none
    sendThisMessage(MessageFormat.format(rb.getString("msgBadControllerCommand"), args), 1);
  } catch(NoSuchElementException e) {
    e.printStackTrace();
  }
}
/**
 * Looks up the add-on named AOSName for the client's bound service and connects to its host on
 * PortStr. On success it registers an AddOnSvcObj holding the socket and starts a reader and a
 * writer on it in a new thread group under the client's group. An unknown add-on, a bad port
 * number or a failed connection each produce a failure reply tagged with AOSCmd.
 */
public void StartAddOnService(String AOSName, String AOSCmd, String PortStr) {

		DominoService domSrvc = dc.dominoService();
		AddOnService aos = domSrvc.getAddOnService(ci.getSvcName(),AOSName);
    Socket socket = null;

		if (aos == null) {
			sendBinaryMessage("AOSStart "+AOSName+" "+AOSCmd+" "+PortStr+" Failed." , 11, AOSCmd);
	     return;
		}

    try {
     socket = new Socket(aos.host(), (Integer.parseInt(PortStr)));
    } catch (Exception  e) {
      if (e instanceof BindException) {
      	System.out.println(getName()+": BindException - " + e.getMessage());
  		} else if (e instanceof NoRouteToHostException) {
      	System.out.println(getName()+": NoRouteToHostException - " + e.getMessage());
  		} else if (e instanceof UnknownHostException) {
      	System.out.println(getName()+": UnknownHostException - " + e.getMessage());
   		} else {
      	System.out.println(getName()+": Exception - " + e.getMessage());
   		}

			sendBinaryMessage("AddOnSvcNotStarted" , 11, AOSCmd);
   		return;
    }
		AddOnSvcObj addOnSvcObj = new AddOnSvcObj(AOSCmd);
		addOnSvcObj.addonname(AOSName);
		addOnSvcObj.svcname(ci.getSvcName());
   	addOnSvcObj.addSocket(socket);
		addOnSvcObj.running(true);
		domSrvc.addAddOnSvcObj(addOnSvcObj);

		ThreadGroup childTG = new ThreadGroup(ci.getThreadGroup(), AOSCmd);
		// The started reply is queued before the reader and writer threads start.
		sendBinaryMessage("AddOnSvcStarted" , 11, AOSCmd);
    new AddOnServerReader(dc, ci, AOSCmd, socket, childTG).start();
    new AddOnServerWriter(dc, ci, AOSCmd, socket, childTG).start();
  }

 /**
  * Delegates to the service object by add-on name; no reply is sent here.
  */
 public void StopAddOnService(String addOnServiceName) {

   dc.dominoService().stopAddOnSvcByName(addOnServiceName);

 }

}
