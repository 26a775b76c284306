/*
 * Runs a controller process that starts a server program and a console window, accepts client
 * consoles on a TCP port, and relays quit, start and stop commands sent by later launches of the
 * same program. The constructor parses the arguments and then takes an OS file lock on .jsc_lock.
 * An instance that gets no lock is a later launch: it writes one command line into .jsc_cmd and
 * exits. The lock holder polls that file on a remoteCmdReader thread. It then reads
 * dcontroller.ini, starts the logger, resolves its address, starts the ClientAcceptor listener,
 * the timers, the optional QOS thread and the first console, and starts the server once a console
 * has connected. Other classes share state through the getters, and setters raise
 * localSrvrInfoChanged when a value really changes. cleanup runs once, from shutdown or from the
 * JVM shutdown hook: it stops the threads, writes the config back after keeping a backup, and
 * releases the lock.
 */
package lotus.domino.console;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * The main Domino Controller class
 */

public class DominoController
{
	// Constants
	private final int MAXCLIENTS = 50;
	/**
	 * Starting capacity (MAXCLIENTS, 50) and growth step (10) of the DominoCmdList vector, which
	 * is built as new Vector(MAXCLIENTS, INCCLIENTS).
	 */
	private final int INCCLIENTS = 10;

	/**
	 * Passed as the only argument to the DominoMsgList constructor.
	 */
	private final int MAXMSGS = 500;

	/**
	 * Bit flags tested by StartConsole and StartServer: DOM_SERVER is bit value 2 and DOM_CONSOLE
	 * is 4. For example, -c clears the console bit, so 7 & ~4 = 3; then 3 & 4 = 0 disables the
	 * console and 3 & 2 = 2 keeps the server.
	 */
	private final int DOM_CONSOLE_AND_SERVER = 7;// show both console and
	// server
	private final int DOM_SERVER = 2;
	private final int DOM_CONSOLE = 4;

	/**
	 * Values of startMode; -svc selects NT_SERVICE, which changes the exit status in shutdown and
	 * adds -svc to the console's arguments.
	 */
	private final int NORMAL = 0;
	private final int NT_SERVICE = 1;
	/**
	 * Appended after all pass-through arguments in programArgs, so it is always their last entry.
	 */
	private final String SERV_CONTROLLER_ARG = "-j";

	/**
	 * Return codes of startClientListener, checked by the constructor and by setSrvrPort.
	 */
	private final int LISTENER_STARTED = 0;
	private final int LISTENER_FAILED = 1;
	/**
	 * Starts with a space so that concatenation gives a command line such as "nserver.exe -kn".
	 */
	private final String KILL_SERVER_ARG = " -kn";

	/**
	 * Cached resource bundle; getRes loads it on first use.
	 */
	private static ResourceBundle res = null;

	// Variables
	private DominoLogger DominoLoggerT;
	/**
	 * Set only when a console window can be opened; cleanup stops this thread and waits for it to
	 * end.
	 */
	private FirstClientStarter FirstConsoleT = null;
	/**
	 * The running listener; startClientListener replaces it, and setHostName and setSrvrPort
	 * ignore new values while it is alive.
	 */
	private ClientAcceptor clntAcptr;

	/**
	 * A relative path, so it resolves against the working directory; readConfigFile reads it at
	 * startup and saveConfigFile rewrites it during cleanup.
	 */
	private File cfgFile = new File("dcontroller.ini");
	/**
	 * Base name of the log; when ControllerLogLocation names an existing path, the logger gets
	 * that location, a separator and then this name.
	 */
	private String logFileName = new String("dcntrlr");
	/**
	 * Stays 0 until readConfigFile runs; a missing file or any version below 2 ends up as 2.
	 */
	private int cfgVersion = 0;
	private int logFileSize = -1;
	private int logFileType = 1;
	private int logFileExpiration = 7; // days to keep log files around
	/**
	 * Only returned through getMaxClientsAllowed in this class.
	 */
	private int maxClientsAllowed = 0x7FFF; // how many consoles are allowed to run

	/**
	 * Starts at 2050, Port_Number in the config replaces it, and a port given with -ip replaces
	 * both, because the constructor applies -ip after reading the config.
	 */
	private int srvrPort = 2050;
	private String srvrName = "";
	private String srvrOSName = "";
	private String srvrTitle = "";
	private String srvrVersion = "";
	private String srvrCluster = "";
	private String srvrDomain = "";

	/**
	 * Bit mask of DOM_SERVER and DOM_CONSOLE; -c, -u and -s clear bits, and a z/OS run with no
	 * DISPLAY clears the console bit.
	 */
	private int DominoStartType = DOM_CONSOLE_AND_SERVER; //default
	/**
	 * Milliseconds. The config holds seconds (AdminDataXmlReadFrequency=60 gives 60000), and
	 * saveConfigFile divides by 1000 again.
	 */
	private int adminRefreshFrequency = 300000; // 5 minutes
	private int startMode = NORMAL;

	private boolean isAQuitController = false; // is this instance quitting
	// controller
	private boolean isAStartDomino = false; // is this instance starting Domino
	private boolean isAQuitDomino = false; // is this instance quitting Domino
	/**
	 * Set when createJSCLockFile gets no lock; such an instance never releases or deletes the lock
	 * and command files in cleanup.
	 */
	private boolean secondController = false;
	/**
	 * Set by -q, -qy, -sd and -qd; these runs send their command and call shutdown before any
	 * controller setup happens.
	 */
	private boolean executeCommand = false;
	private boolean quitConfirmed = false;
	/**
	 * Set by -w: output goes to the logger's out file, promptUser returns 'n' without asking, and
	 * the window title is left alone.
	 */
	private boolean setStdoutToFile = false;
	private boolean isAFileTranslator = false;

	/**
	 * Makes cleanup run its body only once, although both shutdown and the shutdown hook call it.
	 */
	private boolean cleanupDone = false;
	/**
	 * Used as the process exit status only in service mode; see shutdown.
	 */
	private int dominoExitStatus = 0;

	/**
	 * The trailing newline is written to the command file as is. The reader compares length()-1
	 * characters, because readLine strips the newline.
	 */
	private String quitString = "quit\n";
	private String startString = "start domino\n";
	private String stopString = "stop domino\n";
	/**
	 * The only channel between instances: a later launch writes one line here, and an absent or
	 * empty file means there is nothing to do.
	 */
	private File cmdFile = new File(".jsc_cmd");
	/**
	 * Holding a lock on this file marks the first controller; the OS drops the lock if the process
	 * dies.
	 */
	private File lockFile = new File(".jsc_lock");
	/**
	 * The file stays open while the lock is held, because closing the channel releases the lock.
	 */
	RandomAccessFile lockFileRAF = null;
	FileLock lockFileFL = null;

	private String programName;
	private Vector programArgs;
	/**
	 * Static, so other classes can read them through getCleanupCmd and GetNSDProgramPath.
	 */
	private static String cleanupCmd;
	private static String NSDProgramPath;

	private DominoMsgList MsgList;
	/**
	 * The same vector is handed to the logger through setDominoCmdList.
	 */
	private Vector DominoCmdList;
	private Vector userTable;
	private AdminDataParser adminDataParser;
	private DominoService dominoService = new DominoService();

	/**
	 * Line separator used when writing both dconsole.ini and dcontroller.ini.
	 */
	private String line_sep;
	/**
	 * Keeps the Windows default until the constructor sets it from os.name through
	 * ConsoleConstants.getOSType.
	 */
	private int osType = ConsoleConstants.OS_WINDOWS; // os type Windows default
	/**
	 * Set in the constructor when os.name starts with "OS/400", compared case-insensitively.
	 */
	public static boolean osTypeOS400 = false;
	public String os400csid = null;

	private String java_home, display, osarch;
	private String java_cp, java_os;

	private String hostName = null;
	private String hostIPAddress = null;

	/**
	 * Set by the startQOSController constructor from the server name.
	 */
	public String QOSPipeName = null;

	//QOS variables
	public boolean QOSEnabled = false;
	public boolean QOSProbingDisabled = false;
	/**
	 * These timeouts are in milliseconds. The config gives minutes and readConfigFile applies
	 * floors of 5 minutes, or 10 for the apps timeout.
	 */
	public int QOSProbeTimeout = 300000; // 5 minutes
	public int QOSShutdownTimeout = 300000; // 5 minutes
	public int QOSRestartTimeout = 300000; // 5 minutes
	public int QOSAppsTimeout = 600000; // 10 minutes
	public int QOSLogExpiration = 7; // Log expiration in days

	public int QOSNamedPipeHandle = 0;
	public int QOSNamedPipeBytesRead = 0;
	public int QOSNamedPipeMoreData = 0;
	public int QOSNamedPipeOpen = 0;
	public int QOSNamedPipeConnected = 0;
	public String QOSNamedPipeDataRead = null;

	/**
	 * Read from Server_Password= and written back only when it is not empty.
	 */
	private String serverPassword = "";

	/**
	 * Address that ClientAcceptor is given to bind to; resolved from hostIPAddress near the end of
	 * the constructor.
	 */
	private InetAddress hostInetAddress = null;
	private String superUser = "localAdmin";

	/**
	 * Starts true, so the server starts without waiting when no console is launched. The
	 * constructor sets it to false just before it launches the first console, and the server start
	 * then waits until ConsoleConnected(true) is called.
	 */
	private boolean consoleConnected = true;
	/**
	 * Set to true at the start of readConfigFile and to false when the file can't be read or
	 * written. saveConfigFile writes only when it is true, so command-sending and translator runs,
	 * which never read the config, never rewrite it.
	 */
	private boolean readConfig = false;
	/**
	 * Set by the first User_Selected_Cipher line; it decides whether saveConfigFile writes ciphers
	 * as active lines or as commented defaults.
	 */
	private boolean userOveride = false;
	private boolean localSrvrInfoChanged = false; // if not false, need to Send
	// Server Info to consoles
	// and save conf file
	private boolean adminServer = false; // if not false, Admin Server is
	// running
	private boolean db2Server = false; // if not false, DB2 Server is running
	private boolean addonSupportEnabled = false;
	/**
	 * Records that EnableAddonSupport appeared in the config, so that saveConfigFile writes it
	 * back only in that case.
	 */
	private boolean addonAskedByUser = false;
	/**
	 * Filled in the finally block of readConfigFile and then passed to SSL.setCipherList.
	 */
	private String[] cipherArray = new String[0];
	/**
	 * One entry per Certificate_File line, in file order; saveConfigFile writes them back.
	 */
	private ArrayList<CertificateFileType> certificateFileList = new ArrayList<CertificateFileType>();

	private boolean QOSNokill = false;
	private String QOSMailTo = null;
	private String QOSMailSmtpServer = null;
	private String QOSCntrlrLogLocation = null;
	private boolean QOSCntrlrLogLocationValid = false;
	private boolean QOSMailTakeAttachment = false;
	private boolean QOSRstLimitEnable = false;
	/**
	 * Restart-limit defaults: at most 3 restarts, over a period of 1800000 ms (30 minutes), both
	 * replaceable from the config.
	 */
	private int QOSRstMaximum = 3;
	private long QOSRstPeriod = 1800000; // 30 minutes

	// This will be running in a different thread
	class remoteCmdReader extends Thread
	{
		/**
		 * Passed to each ControllerCmdParser that this reader starts.
		 */
		private DominoController parent;

		/**
		 * Checked at the top of each poll; set by setstop, by a quit command, and by an interrupt
		 * during the sleep.
		 */
		private boolean stopflag = false;

		public remoteCmdReader(DominoController p)
		{
			this.parent = p;
		}

		// This interrupts the thread so that it can be stopped
		public void setstop()
		{
			// The interrupt wakes a sleeping poll, and its catch also sets stopflag, so the loop
			// ends on its next check.
			stopflag = true;
			this.interrupt();
		}

		// Starts the reader thread
		public void run()
		{
			try
			{
				while (!stopflag)
				{
					// Polls every 500 ms while the command file is absent or empty.
					if (!cmdFile.exists() || cmdFile.length() == 0)
					{
						try { Thread.sleep(500); }
						catch (InterruptedException e) { stopflag = true; }
						continue;
					}

					BufferedReader in = null;
					try
					{
						in = new BufferedReader(new FileReader(cmdFile));
					}
					catch (FileNotFoundException e)
					{
						// If the file disappears between the exists check and the open, the trace
						// is printed and the loop ends, so no further commands are picked up.
						e.printStackTrace();
						break;
					}

					// Only the first line is read; any later lines are lost when the file is
					// emptied.
					String command = in.readLine();

					// Null only if the file was emptied after the length check; the loop then
					// polls again.
					if (command == null)
					{
						in.close();
						continue;
					}

					// Compares the first 4 characters without regard to case, so "QUIT" or "Quit
					// now" both match; "quit" is length 5 minus the newline.
					if (command.regionMatches(true, 0, quitString, 0,
							quitString.length() - 1))
					{
						// The file is left in place on quit. A sender waiting in
						// cmdARunningController sees it vanish only when this controller's cleanup
						// deletes it. The reader then stops, because quit ends the process.
						in.close();
						try { Thread.sleep(500); } catch (InterruptedException e1) {}
						new ControllerCmdParser(parent, command, null, this.getThreadGroup()).start();
						stopflag = true;
					}
					else
						if (command.regionMatches(true, 0, startString, 0,
								startString.length() - 1) ||
								command.regionMatches(true, 0, stopString, 0,
										stopString.length() - 1))
						{
							in.close();
							// The file is emptied by deleting it and creating it again, so the
							// next poll finds length 0 and does not run the command twice.
							cmdFile.delete();
							cmdFile.createNewFile();
							cmdFile.deleteOnExit();
							try { Thread.sleep(500); } catch (InterruptedException e1) {}
							new ControllerCmdParser(parent, command, null, this.getThreadGroup()).start();
						}
						else
						{
							in.close();	// no command of ours: cleared, not read again
							cmdFile.delete();
							cmdFile.createNewFile();
						}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Thread whose run starts a single QOSController in its own thread group and then returns, so
	 * this thread ends almost at once. The real work happens in QOSController, which receives the
	 * controller as its parent.
	 */
	class startQOSController extends Thread
	{
		private DominoController parent;

		private boolean stopflag = false;

		public startQOSController(DominoController p)
		{
			this.parent = p;
			// The pipe name is the part of the server name before the first '/' plus "pipe":
			// "Srv1/Org1" gives "Srv1pipe". A name with no '/', or one starting with '/', is used
			// whole, so "Srv1" also gives "Srv1pipe".
			if(parent.getSrvrName().indexOf('/') > 0)
				parent.QOSPipeName = parent.getSrvrName().substring(0, parent.getSrvrName().indexOf('/')) + "pipe";
			else
				parent.QOSPipeName = parent.getSrvrName() + "pipe";
		}

		// This interrupts the thread so that it can be stopped
		public void setstop()
		{
			stopflag = true;
			this.interrupt();
		}

		// Starts the QOS controller thread
		public void run()
		{
			try
			{
					new QOSController(parent, null, this.getThreadGroup()).start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Native methods, whose bodies come from a native library at run time; their parameter names
	 * match the public QOSNamedPipe fields.
	 */
	native public int QOSNamedPipeCreate(int qosNamedPipeOpen, String pName, int secDesc);
	native public int QOSNamedPipeConnect(int qosNamedPipeHandle, String pName, int qosNamedPipeConnected);
	native public int QOSNamedPipeRead(int qosNamedPipeHandle);
	native public int QOSNamedPipeDisconnect(int qosNamedPipeHandle);
	native public int QOSNamedPipeClose(int qosNamedPipeHandle);
	/**
	 * Called only from the thread started in setSrvrWindowHeader.
	 */
	native private void SetConsoleWindowTitle(String title);

	// Method to determine the OS type
	public boolean osTypeWindows()
	{
		return (osType == ConsoleConstants.OS_WINDOWS);
	}

	// Method to keep track of messages
	public DominoMsgList getMsgList()
	{
		return MsgList;
	}

	// Get the logged commands vector
	public Vector getDominoCmdList()
	{
		return DominoCmdList;
	}

	// Methods to get & set controller info:
	public String getSrvrName()
	{
		return srvrName;
	}

	public String getSrvrOSName()
	{
		return srvrOSName;
	}

	public String getSrvrTitle()
	{
		return srvrTitle;
	}

	public String getSrvrVersion()
	{
		return srvrVersion;
	}

	public String getSrvrCluster()
	{
		return srvrCluster;
	}

	public String getSrvrDomain()
	{
		return srvrDomain;
	}

	public String getHostName()
	{
		return hostName;
	}

	public String getHostAddress()
	{
		return hostIPAddress;
	}

	public boolean IsQOSProbingDisabled()
	{
		return QOSProbingDisabled;
	}
	public void SetQOSProbingDisabled()
	{
		QOSProbingDisabled = true;
	}
	
	public boolean IsQOSEnabled()
	{
		return QOSEnabled;
	}
	
	public void SetQOSEnabled()
	{
		QOSEnabled = true;
	}
	
	public int GetQOSProbeTimeout()
	{
		return QOSProbeTimeout;
	}
	
	public void SetQOSProbeTimeout(int time)
	{
		QOSProbeTimeout = time;
	}
	
	public int GetQOSShutdownTimeout()
	{
		return QOSShutdownTimeout;
	}
	
	public void SetQOSShutdownTimeout(int time)
	{
		QOSShutdownTimeout = time;
	}
	
	public int GetQOSRestartTimeout()
	{
		return QOSRestartTimeout;
	}
	
	public void SetQOSRestartTimeout(int time)
	{
		QOSRestartTimeout = time;
	}
	
	public int GetQOSAppsTimeout()
	{
		return QOSAppsTimeout;
	}
	
	public void SetQOSAppsTimeout(int time)
	{
		QOSAppsTimeout = time;
	}

	public int GetQOSLogExpiration() {
		return QOSLogExpiration;
	}

	public void SetQOSLogExpiration(int days) {
		QOSLogExpiration = days;
	}

	public boolean getQOSNoKill()
	{
		return QOSNokill;
	}

	public String getQOSMailTo()
	{
		return QOSMailTo;
	}

	public String getQOSMailSmtpServer()
	{
		return QOSMailSmtpServer;
	}

	public String getQOSCntrlrLogLocation()
	{
		return QOSCntrlrLogLocation;
	}

	public boolean getQOSCntrlrLogLocationValid()
	{
		return QOSCntrlrLogLocationValid;
	}

	public boolean getQOSRstLimitEnable()
	{
		return QOSRstLimitEnable;
	}

	public int getQOSRstMaximum()
	{
		return QOSRstMaximum;
	}

	public long getQOSRstPeriod()
	{
		return QOSRstPeriod;
	}
	
	public boolean getQOSMailTakeAttachment()
	{
		return QOSMailTakeAttachment;
	}

	public int getSrvrPort()
	{
		return srvrPort;
	}

	public InetAddress getHostInetAddress()
	{
		return hostInetAddress;
	}

	// Method to get the local client user table
	public Vector getUserTable()
	{
		return userTable;
	}

	// Log file methods
	public String getLogFileName()
	{
		return logFileName;
	}

	public void setLogFileName(String filename)
	{
		logFileName = new String(filename);
	}

	public DominoLogger getDominoLogger()
	{
		return DominoLoggerT;
	}

	public int getMaxClientsAllowed()
	{
		return maxClientsAllowed;
	}

	public String getSuperUser()
	{
		return superUser;
	}

	public boolean StartConsole()
	{
		// True while bit value 4 is set; the default 7 gives 7 & 4 = 4.
		return ((DominoStartType & DOM_CONSOLE) > 0);
	}

	public boolean StartServer()
	{
		// True while bit value 2 is set; after -s, 5 & 2 = 0.
		return ((DominoStartType & DOM_SERVER) > 0);
	}

	public String getProgramName()
	{
		return programName;
	}

	public Vector getProgramArgs()
	{
		return programArgs;
	}

	public static String getCleanupCmd()
	{
		return cleanupCmd;
	}

	public static String GetNSDProgramPath()
	{
		return NSDProgramPath;
	}

	public void SetNSDProgramPath(String nsdPath)
	{
		NSDProgramPath = nsdPath;
	}

	public AdminDataParser getAdminDataParser()
	{
		return adminDataParser;
	}

	public boolean NTServiceMode()
	{
		// True only after -svc was given.
		return (startMode == NT_SERVICE);
	}

	public boolean ConsoleConnected()
	{
		return consoleConnected;
	}
	public void ConsoleConnected(boolean connected)
	{
		consoleConnected = connected;
	}

	public void adminServer(boolean runningState)
	{
		adminServer = runningState;
	}

	public boolean adminServer()
	{
		return adminServer;
	}

	public void db2Server(boolean runningState)
	{
		db2Server = runningState;
	}

	public boolean db2Server()
	{
		return db2Server;
	}

	public DominoService dominoService()
	{
		return dominoService;
	}

	public boolean addonSupportEnabled()
	{
		return addonSupportEnabled;
	}

	public String serverPassword()
	{
		return serverPassword;
	}

	public void setDominoExitStatus(int status) {
		this.dominoExitStatus = status;
	}

	public int getDominoExitStatus() {
		return dominoExitStatus;
	}

	public DominoStarter dominoStarter = null;

	public boolean localSrvrInfoChanged()
	{
		return localSrvrInfoChanged;
	}

	public void localSrvrInfoChanged(boolean localSrvrInfoChanged)
	{
		this.localSrvrInfoChanged = localSrvrInfoChanged;
	}

	/**
	 * Null or empty names are ignored, as are all changes while the listener thread is alive. Only
	 * a different name raises localSrvrInfoChanged.
	 */
	public void setHostName(String hostName)
	{
		if (hostName != null && hostName.length() != 0)
		{
			if (clntAcptr != null && clntAcptr.isAlive())
				return;
			if (this.hostName == null || !this.hostName.equals(hostName))
			{
				this.hostName = new String(hostName);
				localSrvrInfoChanged = true;
			}
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException for text that isn't a number. Zero, negative
	 * ports and the current port are ignored, and so is any change while the listener is alive.
	 */
	public void setSrvrPort(String port)
	{
		if (port != null && (port.length() != 0))
		{
			if (clntAcptr != null && clntAcptr.isAlive())
				return;
			int configPort = Integer.parseInt(port);
			if (configPort > 0)
			{
				if (configPort == srvrPort)
					return;
				if (clntAcptr == null || (clntAcptr != null && !clntAcptr.isAlive()))
				{
					// no ClientAcceptor thread is running yet. Just set our
					// server port.
					srvrPort = configPort;
				}
				else
				{
					// restart the client listener on the new port
					int result = startClientListener(configPort);
					if (result == LISTENER_FAILED)
						return;
					else
						srvrPort = configPort;
				}
				localSrvrInfoChanged = true;
			}
		}
	}

	/**
	 * Besides raising localSrvrInfoChanged, a new name also retitles the console window.
	 */
	public void setSrvrName(String srvrName)
	{
		if (srvrName != null && srvrName.length() != 0)
		{
			if (!this.srvrName.equals(srvrName))
			{
				this.srvrName = new String(srvrName);
				localSrvrInfoChanged = true;
				setSrvrWindowHeader(this.srvrName);
			}
		}
	}

	public void setSrvrOSName(String srvrOSName)
	{
		if (srvrOSName != null && srvrOSName.length() != 0)
		{
			if (!this.srvrOSName.equals(srvrOSName))
			{
				this.srvrOSName = new String(srvrOSName);
				localSrvrInfoChanged = true;
			}
		}
	}

	public void setSrvrTitle(String srvrTitle)
	{
		if (srvrTitle != null && srvrTitle.length() != 0)
		{
			if (!this.srvrTitle.equals(srvrTitle))
			{
				this.srvrTitle = new String(srvrTitle);
				localSrvrInfoChanged = true;
			}
		}
	}

	/*
	 * Set the console window title to the server name
	 */
	public void setSrvrWindowHeader(String srvrName)
	{
		// No title is set when output goes to a file (-w) or on OS/400.
		if (setStdoutToFile || osTypeOS400)
			return;
		// "Srv1" gives "Srv1: " followed by the bundle's msgControllerHeader text. An empty name
		// gives a single space, which cleanup uses to clear the title.
		final String wheader = new String(srvrName + (srvrName.length() > 0?": "+ DominoController.getRes().getString("msgControllerHeader"):" "));
		// The native call runs on a short-lived thread of its own, so this method returns without
		// waiting for it.
		new Thread(new Runnable()
		{
			public void run()
			{
				SetConsoleWindowTitle(wheader);
			}
		}).start();
	}

	public void setSrvrVersion(String srvrVersion)
	{
		if (srvrVersion != null && srvrVersion.length() != 0)
		{
			if (!this.srvrVersion.equals(srvrVersion))
			{
				this.srvrVersion = new String(srvrVersion);
				localSrvrInfoChanged = true;
			}
		}
	}

	public void setSrvrCluster(String srvrCluster)
	{
		if (srvrCluster != null && srvrCluster.length() != 0)
		{
			if (!this.srvrCluster.equals(srvrCluster))
			{
				this.srvrCluster = new String(srvrCluster);
				localSrvrInfoChanged = true;
			}
		}
	}

	public void setSrvrDomain(String domain)
	{
		if (domain != null && domain.length() != 0)
		{
			if (!this.srvrDomain.equals(domain))
			{
				this.srvrDomain = new String(domain);
				localSrvrInfoChanged = true;
			}
		}
	}

	// Initialize constants
	public static ResourceBundle getRes()
	{
		Locale locale;

		// The bundle is loaded once for the default locale; if it is missing, the process exits
		// with status 1.
		if (res == null)
		{
			try
			{
				locale = Locale.getDefault();
				res = ResourceBundle.getBundle("lotus.domino.console.DomConsole", locale);
			}
			catch (MissingResourceException e)
			{
				e.printStackTrace();
				System.exit(1);
			}

		}
		return res;
	}

	/**
	 * Creates .jsc_lock if it is missing and tries to lock all of it exclusively. A null lock,
	 * from another process holding it, or any exception marks this instance as secondController.
	 * Only the holder resets .jsc_cmd and registers both files for deletion at JVM exit.
	 */
	private void createJSCLockFile()
	{

		/* The .jsc_lock file is locked through java.nio and deleted on exit.
		 * If the Controller process terminates abruptly the OS releases the lock. */

		if( ! lockFile.exists() )
		{
			try
			{
				lockFile.createNewFile();
			}
			catch (Exception exCreate) {
				// ignore other exceptions
				if (exCreate instanceof SecurityException)
					System.out.println("Does not have permission to open the lock file: " + lockFile.getName());
				else if (exCreate instanceof IOException)
					System.out.println("Error creating lock file: " + lockFile.getName() + ", error message=" + exCreate.getMessage());
			}
		}

		if (lockFile.exists()) try
		{
			lockFileRAF = new RandomAccessFile(lockFile, "rw");
			// tryLock does not block: it returns null at once when another process already holds
			// an overlapping lock.
			lockFileFL = lockFileRAF.getChannel().tryLock(0L, Long.MAX_VALUE,	false);
		}
		catch (Exception ex)
		{
			if (ex instanceof FileNotFoundException)
				System.out.println("Lock file " + lockFile.getName() + " got deleted somehow");
			else if (ex instanceof OverlappingFileLockException)
				System.out.println("File is already locked by another thread in this JVM, which will never be the case");
			else if (ex instanceof IOException)
			{
				IOException ioe = (IOException)ex;
				System.out.println("IOException locking lock file =" + ioe.getMessage());
			}
			else
			{
				System.out.println("Exception locking lock file =" + ex.getMessage());
				ex.printStackTrace();
			}

			// Any failure counts as not holding the lock.
			lockFileFL = null;
		}

		if (lockFileFL == null)
		{
			// set flag to signal this is a second Controller instance
			secondController = true;
			try {
				// Closing the file drops this instance's handle; the other process keeps its lock.
				if (lockFileRAF != null) lockFileRAF.close();
				lockFileRAF = null;
			} catch (Exception iox) {
			}
		}

		if (lockFileFL != null && lockFileFL.isValid())
		{
			try
			{
				if (!secondController)
				{
					cmdFile.delete(); // in case left behind from a crash
					cmdFile.createNewFile();
					// Registered for deletion at exit, as a second line of defence next to the
					// deletes in cleanup.
					cmdFile.deleteOnExit();
					lockFile.deleteOnExit();
				}
			}
			catch (Exception exCreate) {
				// ignore other exceptions
				if (exCreate instanceof SecurityException)
					System.out.println("Does not have permission to open the lock file: " + lockFile.getName());
				else if (exCreate instanceof IOException)
					System.out.println("Error creating lock file: " + lockFile.getName() + ", error message=" + exCreate.getMessage());
			}
		}
	}

	/**
	 * Runs the whole controller from its command line: it parses the arguments, takes the lock,
	 * either sends a command and exits or becomes the running controller, and then sets up, in
	 * order, the config, logger, command reader, shutdown hook, admin data, address, listener,
	 * timers, QOS, first console and server.
	 */
	public DominoController(String[] argv)
	{
		String CmdLnValue = null;

		String sHostName = null;
		String inFileName = null;
		String outFileName = null;
		int iPort = 0;

		programArgs = new Vector();

		// Flags are matched without regard to case; -wh, -t and -ip also consume the arguments
		// that follow them, and unknown arguments pass through to programArgs.
		for (int i = 0; i < argv.length; i++)
		{
			if (argv[i].equalsIgnoreCase("-c") || argv[i].equalsIgnoreCase("-u"))
			{
				DominoStartType &= ~(DOM_CONSOLE);
			}
			else if (argv[i].equalsIgnoreCase("-s"))
			{
				DominoStartType &= ~(DOM_SERVER);
			}
			else if (argv[i].equalsIgnoreCase("-svc"))
			{
				startMode = NT_SERVICE;
			}
			else if (argv[i].equalsIgnoreCase("-wh"))
			{
				// The value is applied through setSrvrName after the loop, so it also titles the
				// window.
				CmdLnValue = new String(argv[++i]);
			}
			else if (argv[i].equalsIgnoreCase("-w"))
			{
				setStdoutToFile = true;
			}
			else if (argv[i].equalsIgnoreCase("-q"))
			{
				// -q asks the user for confirmation before sending quit; -qy skips the question;
				// -y alone only sets quitConfirmed.
				executeCommand = true;
				isAQuitController = true;
			}
			else if (argv[i].equalsIgnoreCase("-qy"))
			{
				isAQuitController = true;
				quitConfirmed = true;
				executeCommand = true;
			}
			else if (argv[i].equalsIgnoreCase("-sd"))
			{
				isAStartDomino = true;
				executeCommand = true;
			}
			else if (argv[i].equalsIgnoreCase("-qd"))
			{
				isAQuitDomino = true;
				executeCommand = true;
			}
			else if (argv[i].equalsIgnoreCase("-y"))
			{
				quitConfirmed = true;
			}
			else if (argv[i].equalsIgnoreCase("-t"))
			{
				// -t <in file> <out file>
				isAFileTranslator = true;
				// Up to two following arguments become the input and output names; any that are
				// missing stay null.
				i++;
				if (i < argv.length)
				{
					inFileName = argv[i];
				}
				i++;
				if (i < argv.length)
				{
					outFileName = argv[i];
				}
			}
			else if (argv[i].equalsIgnoreCase("-ip"))
			{
				int index;
				try
				{
					i++;
					if (i < argv.length)
					{
						StringTokenizer addrTok = new StringTokenizer(argv[i], ",");
						Vector addrVector = new Vector();
						while (addrTok.hasMoreTokens())
						{
							addrVector.add(addrTok.nextToken());
						}
						String[] addrArray = new String[addrVector.size()];
						addrVector.copyInto(addrArray);
						// Only the first comma-separated entry is used: "host1:2051,host2" gives
						// sHostName "host1" and iPort 2051.
						String item = addrArray[0];
						index = addrArray[0].indexOf(':');
						if (index != -1)
						{
							sHostName = addrArray[0].substring(0, index);
							item = addrArray[0].substring(index + 1);
							iPort = Integer.parseInt(item);
						}
						else
						{
							sHostName = new String(addrArray[0]);
						}
						// The lookup result is discarded; an UnknownHostException is swallowed,
						// but sHostName stays set.
						InetAddress.getByName(sHostName);

					}
				}
				catch (UnknownHostException e1)
				{
				}
			}
			else if (argv[i].equalsIgnoreCase("-jc"))
			{
				// ignored here
			}
			else
			{
				//keep these params in the order we found them.
				programArgs.add(argv[i]);
			}
		}

		SSL.setClassLoader(this.getClass());
		// For example, arguments "-c foo" give programArgs ["foo", "-j"].
		programArgs.add(SERV_CONTROLLER_ARG);

		if (CmdLnValue != null)
		{
			setSrvrName(CmdLnValue);
		}

		// Must run before the command branch, because cmdARunningController sends only when
		// lockFileFL is null.
		createJSCLockFile();

		// Every branch ends in shutdown, which exits the JVM, so nothing after this point runs for
		// -q, -qy, -sd or -qd.
		if (executeCommand)
		{
			char response;

			if (isAStartDomino)
			{
				cmdARunningController(startString);

			} else

			if (isAQuitDomino)
			{
				cmdARunningController(stopString);

			} else

			if (isAQuitController)
			{
				if (quitConfirmed)
				{
					response = 'y';
				} else
				{
					// The answer counts only if it starts with y or Y; anything else leaves the
					// running controller alone.
					response = promptUser(getRes().getString("msgControllerQuit"), getRes().getString("msgConfirmYorN"));
				}

				if (response == 'y' || response == 'Y')
				{
					cmdARunningController(quitString);
				}
			}
			// quitting this instance
			shutdown();
		}

		// Run the file translator here.
		if (isAFileTranslator)
		{
			// Translator runs also end here through shutdown, so they never start a controller.
			LogTranslator tr = new LogTranslator(inFileName, outFileName);
			tr.translate();
			promptUser(getRes().getString("msgTranslationComplete"), getRes().getString("msgPressEnter"));
			shutdown();
		}
		// Set only now, after the command and translator branches have already finished.
		osTypeOS400 = System.getProperty("os.name").regionMatches(true, 0, "OS/400", 0, 6);

		// Exit down here if another controller is already running
		if (lockFileFL == null)
		{
			// Must have another controller running, or some other problem
			if (osTypeOS400)
			{
				// On OS/400, if no server is running, this second launch writes "start domino"
				// into the command file for the first controller's reader instead of only
				// reporting failure.
				if (OS400DominoStarter.isDominoRunning())
				{
					// couldn't start controller
					System.out.println(getRes().getString("msgStartFailed"));
				}
				else // we can write the command to the file
				{
					FileOutputStream fStream = null;
					try
					{
						fStream = new FileOutputStream(cmdFile);
						fStream.write(this.startString.getBytes());
						fStream.flush();
						fStream.close();
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
						System.out.println(getRes().getString("msgOS400StartCmdFail"));
					}
				}

				// do a hard clean up of the JVM
				shutdown();
			}

			// On the other platforms the failure message waits for Enter before the exit.
			promptUser(getRes().getString("msgStartFailed"), getRes().getString("msgPressEnter"));
			shutdown();
		}

		// Determine some OS specifics
		osarch = System.getProperty("os.arch");

		// Warns when the server is started without a console.
		if (!this.StartConsole() && this.StartServer())
		{
			System.out.println(getRes().getString("msgNoConsoleWarning"));
			if (osarch.equals("390") || osarch.equals("s390"))
			{
				String zosConsole = System.getProperty("zOSNativeConsoleActive");
				if (zosConsole != null)
					System.out.println(getRes().getString("msgOS390NoConsoleWarning"));
			}
		}

		if ((osarch.equals("390") || osarch.equals("s390")) && this.StartConsole())
		{
			// On z/OS a console needs the DISPLAY property; an empty value turns the console bit
			// off.
			display = System.getProperty("DISPLAY");
			if (display.equals(""))
			{
				// A display for the console was not defined:
				System.out.println(getRes().getString("msgOS390ConsoleWarning"));
				DominoStartType &= ~(DOM_CONSOLE);
			}
		}

		//Need line separator later...
		line_sep = System.getProperty("line.separator");

		//Need the java runtime.
		java_home = fixJavaPath(System.getProperty("java.home"));
		// Runs of spaces in the JVM paths are reduced to single spaces before the paths are used
		// to build program locations.
		java_cp = fixJavaPath(System.getProperty("java.class.path"));
		java_os = System.getProperty("os.name");

		osType = ConsoleConstants.getOSType(java_os);
		String NSDProgramName = null;

		// The server program name depends on the platform; on OS/400 it is a full path built from
		// domino.product.directory.
		if (osTypeWindows())
		{
			NSDProgramName = "nserver.exe";
		}
		else if (osTypeOS400)
		{
			NSDProgramName = System.getProperty("domino.product.directory") + "/SERVER.PGM";
		}
		else
		{
			NSDProgramName = "server";
		}

		// The default cleanup command, for example "server -kn"; a CleanupScript line read next
		// can replace it.
		cleanupCmd = NSDProgramName + KILL_SERVER_ARG;

		// Must run after cleanupCmd is set, so that CleanupScript can replace it, and before the
		// SSL, logger and address setup below, which use the values it reads.
		readConfigFile(); // this may also set our cleanup method and admin
		// polling time

		SSL.setCipherList(cipherArray); //Keep this here!
		SSL.setCertificateInfo(certificateFileList);

		// The message list, command list and logger are built only after the config, because the
		// log name, type and expiration come from it.
		MsgList = new DominoMsgList(MAXMSGS);
		DominoCmdList = new Vector(MAXCLIENTS, INCCLIENTS);

		// With a valid ControllerLogLocation of "/logs", the logger gets "/logs" + separator +
		// "dcntrlr"; otherwise it gets just "dcntrlr".
		DominoLoggerT = new DominoLogger(
				MsgList,
				(((QOSCntrlrLogLocation != null)&&(QOSCntrlrLogLocationValid)?QOSCntrlrLogLocation + File.separatorChar:"") + logFileName),
				osType);
		DominoLoggerT.logFileType(logFileType);
		DominoLoggerT.logExpiration(logFileExpiration);
		DominoLoggerT.setDominoCmdList(DominoCmdList);
		DominoLoggerT.setServerName(srvrName);
		// The logger has to exist first, because setStdInOut asks it for the name of its out file.
		DominoLoggerT.start();

		if (setStdoutToFile)
		{
			setStdInOut();
		}

		// Pick up commands from the command file
		new remoteCmdReader(this).start();

		// install shutdown hook for cleanup
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			// Runs cleanup when the JVM exits by any route; after shutdown has already run it,
			// cleanupDone makes this call return at once.
			public void run()
			{
				cleanup();
			}
		});

		adminDataParser = new AdminDataParser(this);
		// Starts with room for 20 users and grows by 2.
		userTable = new Vector(20,2); //we can add new ones, if they exist.

		// Tell the admin server about the number of milliseconds to wait
		// before polling for name changes.
		UserManager.startAdminRefreshTimer(this, adminRefreshFrequency);

		// initialize the control commands, for security checking after we
		// parse the AdminData.xml
		UserInfo.resControllerCommands("quit,exit,enable,disable,kill");
		// Read and process the ACF from the server if AdminDataXml exists
		if (AdminDataParser.AdminDataXmlExists())
		{
			// Try for name resolution, if it takes longer than 60 seconds,
			// continue.
			int iwait = 0;
			// 1200 polls of 50 ms cap the wait for the admin data at about 60 seconds; after that,
			// startup continues without it.
			int icutoff = 1200;
			do
			{
				if (adminDataParser.AdminDataRead())
					break;
				else
				{
					try
					{
						Thread.sleep(50);
						iwait++;
					}
					catch (InterruptedException e)
					{
					}
				}
			} while(iwait != icutoff);
		}


		///////////////////////////////////////////////////////////////////////////////////
		// get our local address information
		///////////////////////////////////////////////////////////////////////////////////

		// if we're on OS400, get our local address from notes.ini, it will have the ip address plus
		//	possibly the port.
		if (osTypeOS400)
		{
			// Stays true unless an address can be taken from the TCPIP_TCPIPADDRESS line in
			// notes.ini.
			boolean useDefaultSettings = true;
			// if we can find an IP address in notes.ini, then use it instead of what
			//	was found in the configuration file
			try {
				String iniFileName = "notes.ini";
				// Each line is upper-cased before the prefix test, so the key matches in any case.
				String searchFor = "TCPIP_TCPIPADDRESS=";
				FileInputStream fis = new FileInputStream(iniFileName);
				BufferedReader notesIniFile = new BufferedReader(new InputStreamReader(fis, "UTF8"));

				String line;
				while ((line = notesIniFile.readLine()) != null)
					if (line.toUpperCase().startsWith(searchFor))
						break;
				notesIniFile.close();

				if (line != null)
				{
					// slice and dice ...
					int ipAddrEnd = line.lastIndexOf(",");
					int ipAddrStart = line.lastIndexOf(":");

					if (ipAddrStart > ipAddrEnd)
					{
						// we have both an ip address and port
						useDefaultSettings = false;
						hostIPAddress = line.substring(ipAddrEnd + 1, ipAddrStart);
					}
					else if (ipAddrEnd != -1 & ipAddrStart == -1)
					{
						// we have only the ip address
						useDefaultSettings = false;
						hostIPAddress = line.substring(ipAddrEnd + 1);
					}
				}
			}
			catch (Exception e) {
				// Any read or parse error falls back to resolving the address as on the other
				// platforms.
				useDefaultSettings = true;
				e.printStackTrace();
			}

			if (useDefaultSettings)
			{
				// get our local address
				InetAddress IpAddress = null;
				if ((hostName != null) && (hostName.length() > 0))
				{
					try
					{
						IpAddress = InetAddress.getByName(hostName.toString());
					}
					catch (UnknownHostException e1)
					{
						Object[] args = {hostName};
						System.out.println(MessageFormat.format(getRes().getString("msgUsingLocalHost"), args));
						IpAddress = null;
					}
				}

				if (IpAddress == null)
				{
					try
					{
						IpAddress = InetAddress.getLocalHost();
					}
					catch (UnknownHostException e1)
					{
						System.out.println(getRes().getString("msgLocalHostError"));
						shutdown();
					}
					// The host name is replaced with the local host's name, so it matches the
					// address actually used.
					hostName = IpAddress.getHostName();
				}
				hostIPAddress = IpAddress.getHostAddress();
				if ((srvrName == null) || (srvrName.length() == 0))
					setSrvrName(hostName);
			}
			else
			{
				// use the host name that belongs to the address found in notes.ini
				try {
					// Reverse lookup of the address from notes.ini; on failure hostName keeps its
					// previous value.
					hostName = InetAddress.getByName(hostIPAddress).getHostName();
				}
				catch (UnknownHostException e) {
					Object[] args = {hostIPAddress};
					System.out.println(MessageFormat.format(getRes().getString("msgUnknownHost"), args));
				}
			}

			// Last fallback for the server name: the domino.server.name system property,
			// upper-cased.
			if ((srvrName == null) || (srvrName.length() == 0))
				setSrvrName(System.getProperty("domino.server.name").toUpperCase());
		}
		else
		{
			//	!osTypeOS400
			// get our local address information
			InetAddress IpAddress = null;

			//Command line args always take priority
			if (sHostName != null) hostName = sHostName;
			// Values from -ip override Host_Name and Port_Number, which were read from the config
			// earlier.
			if (iPort > 0) srvrPort = iPort;

			// get our local address
			if ((hostName != null) && (hostName.length() > 0))
			{
				try
				{
					// A name that can't be resolved is reported, and the local host is used
					// instead.
					IpAddress = InetAddress.getByName(hostName.toString());
				}
				catch (UnknownHostException e1)
				{
					Object[] args = {hostName};
					System.out.println(MessageFormat.format(getRes().getString("msgUsingLocalHost"), args));
					IpAddress = null;
				}
			}

			if (IpAddress == null)
			{
				try
				{
					IpAddress = InetAddress.getLocalHost();
				}
				catch (UnknownHostException e1)
				{
					System.out.println(getRes().getString("msgLocalHostError"));
					shutdown();
				}
				// shutdown exits the JVM when the local host can't be resolved, so IpAddress is
				// set by this point.
				hostName = IpAddress.getHostName();
			}
			hostIPAddress = IpAddress.getHostAddress();
			// With no name from the config or -wh, the server is named after the host.
			if ((srvrName == null) || (srvrName.length() == 0))
				setSrvrName(hostName);
		}


		// Resolve the address the client listener will bind to
		try
		{
			hostInetAddress = InetAddress.getByName(hostIPAddress);
			// The reverse lookup caches the name inside the object, so the InetAddress toString in
			// startClientListener's start message shows name and address.
			hostInetAddress.getHostName();
		}
		catch(UnknownHostException e)
		{
			Object[] args = {hostIPAddress};
			System.out.println(MessageFormat.format(getRes().getString("msgUnknownHost"), args));
		}


		// On Windows the OS version is appended, for example "Windows Server 2019 10.0"; on other
		// systems os.name is used alone.
		if (srvrOSName == null || srvrOSName.length() == 0)
		{
			if (java_os.regionMatches(true, 0, "Windows", 0, 7))
				srvrOSName = java_os + " " + System.getProperty("os.version");
			else
				srvrOSName = java_os;
		}
		if (srvrTitle == null)
			srvrTitle = "";
		if (srvrDomain == null)
			srvrDomain = "";

		// start the client listener
		int result = startClientListener(srvrPort);
		if (result == LISTENER_FAILED)
		{
			if (osTypeOS400)
			{
				System.out.println(getRes().getString("msgListenerFailed"));
			}
			else
			{
				promptUser(getRes().getString("msgListenerFailed"), getRes().getString("msgPressEnter"));
			}
			shutdown();
		}

		// set super user password now we know the host name
		UserManager.setSuperUserPWD();

		// schedule the controller GC task
		new Timer().schedule(new DominoGC("controller.gc"), 120000, 15 * 60000);

		// do heartbeat timer periodic housekeeping
		new Timer().schedule(new HeartbeatTimer(this), 300000, 300000);

		// QOS : Initialize the QOSController
		if(IsQOSEnabled())
			new startQOSController(this).start();

		//If no console config exists, write one for this machine.
		File configFile = new File("dconsole.ini");
		// dconsole.ini is written only when it is absent, with a single entry such as
		// "LocalHost=host1:2050" for the console to connect to.
		if (!configFile.exists())
		{
			try
			{
				FileOutputStream fStream = new FileOutputStream(configFile);
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fStream, "UTF8"));
				StringBuffer iniInfo = new StringBuffer("[DominoConsole]" + line_sep + line_sep);
				iniInfo.append("LocalHost=" + hostName + ":" + srvrPort + line_sep);
				out.write(iniInfo.toString());
				out.close();
			}
			catch (IOException e3)
			{
				System.out.println(e3.getMessage());
			}
		}

		// Start up the first console
		if (StartConsole())
		{
			// Creating a JFrame and reading the pixel depth fail early on a JVM without a usable
			// display; the console is then skipped.
			boolean isConsoleOK = true;
			try
			{
				// check that the JVM can open a window
				new JFrame();
				Toolkit.getDefaultToolkit().getColorModel().getPixelSize();
			}
			catch (Throwable e)
			{
				Object[] args = {e.getMessage()};
				System.out.println(MessageFormat.format(getRes().getString("msgJVMProblem"), args));
				isConsoleOK = false;
			}

			if (isConsoleOK)
			{
				// Cleared before the console is launched; the server start further down waits
				// until the console sets it back.
				consoleConnected = false;
				//only create a single console

				Vector<String> args = new Vector<String>(10);
				// java runtime.
				args.add(java_home.substring(0, java_home.indexOf("jvm")) + "jconsole");

				if (NTServiceMode())
					args.add("-svc");
				// server name to connect to
				args.add("hostname=" + hostName);
				args.add("port=" + srvrPort);

				// For a JVM path of "/opt/x/jvm", the first argument becomes "/opt/x/jconsole",
				// followed by any -svc, hostname= and port=.
				String[] consoleArgs = args.toArray(new String[args.size()]);
				FirstConsoleT = new FirstClientStarter(consoleArgs);

				// start up the console
				FirstConsoleT.start();
				try { Thread.sleep(50); } catch (InterruptedException e) {}

			}
		}

		// A local variable used only on OS/400; the public dominoStarter field is not assigned in
		// this constructor.
		OS400DominoStarter dominoStarter = null;
		dominoService.startOrStopServices(this);

		if (osTypeOS400)
		{
			programName = NSDProgramName;
			NSDProgramPath = System.getProperty("domino.product.directory") + "/NSD.PGM";
			dominoStarter = new OS400DominoStarter(this, false);
		}
		else
		{
			// The server program sits beside the JVM directory: "/opt/x/jvm" gives
			// "/opt/x/server".
			programName = java_home.substring(0, java_home.indexOf("jvm")) + NSDProgramName;
			// On platforms other than OS/400 this replaces any CleanupScript value read from the
			// config with the full program path plus -kn.
			cleanupCmd = programName + KILL_SERVER_ARG;
			// An nsdProgramPath from the config is kept only if that file exists; otherwise a
			// default next to the JVM directory is used.
			if (NSDProgramPath == null || !(new File(NSDProgramPath)).exists())
			{
				if (osTypeWindows())
					NSDProgramPath = java_home.substring(0, java_home.indexOf("jvm")) + "nsd";
				else
					NSDProgramPath = java_home.substring(0, java_home.indexOf("jvm")) + "nsd.sh";
			}
		}

		// start the Domino server process
		if (StartServer())
		{
			// Waits, with no time limit, until ConsoleConnected(true) is called; when no console
			// was launched, the flag is still true and there is no wait.
			while (!consoleConnected)
			{
				try { Thread.sleep(50); } catch (InterruptedException e) {}
			}
			if (osTypeOS400)
				dominoStarter.start();
			else
				new DominoStarter(this, false).start();

		}
	}

	/**
	 * Starts a ClientAcceptor on the port and waits until it reports initialized() or dies. On
	 * success the new listener becomes clntAcptr, any old one is stopped, and LISTENER_STARTED is
	 * returned; otherwise LISTENER_FAILED is returned and clntAcptr is left unchanged.
	 */
	private int startClientListener(int clientPort)
	{
		ClientAcceptor newClntAcptr = new ClientAcceptor(this, this.getHostInetAddress(), clientPort);
		if (newClntAcptr != null)
		{
			newClntAcptr.start();
		}
		int iwait = 0;
		int icutoff = 1200;
		// At most 1200 polls of 50 ms, about 60 seconds; the wait ends early if the thread dies
		// during setup.
		while (newClntAcptr.isAlive() && !newClntAcptr.initialized())
		{
			try
			{
				Thread.sleep(50);
				iwait++;
			}
			catch (InterruptedException e)
			{
			}
			if (iwait == icutoff)
				break;
		}
		if (newClntAcptr != null && newClntAcptr.isAlive() && newClntAcptr.initialized())
		{
			// The new listener is recorded before the old one is stopped, so clntAcptr never
			// points at a stopped listener.
			ClientAcceptor oldClntAcptr = clntAcptr;
			clntAcptr = newClntAcptr;
			stopClientListener(oldClntAcptr);

			if (!osTypeOS400)
			{
				DateFormat mf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
				// The message shows the date and time, the bound address and the port.
				Object[] args = {mf.format(new Date()), hostInetAddress.toString(), String.valueOf(clientPort)};
				System.out.println(MessageFormat.format(getRes().getString("msgControllerStarted"), args));
			}
			return LISTENER_STARTED;
		}
		return LISTENER_FAILED;
	}

	private void stopClientListener(ClientAcceptor tempClntAcptr)
	{
		// A listener that is null or already dead needs no stop signal.
		if (tempClntAcptr == null || !tempClntAcptr.isAlive())
		{
			return;
		}
		tempClntAcptr.setstop();
	}

	// Quick and dirty method to do prompting
	private char promptUser(String msg, String question)
	{
		// Returns 'n' when output is redirected (-w), on OS/400 where stdin isn't read, after a
		// read error and on empty input. Otherwise it returns the first byte typed, so "Yes" gives
		// 'Y'.
		char selection = 'n';
		byte data[] = new byte[10];
		System.out.println(msg);
		if (setStdoutToFile)
		{
			return selection;
		}
		else
		{
			System.out.println(question);
		}
		try
		{
			if (!osTypeOS400)
			{
				// Reads at most 10 bytes; only the first is used.
				int data_size = System.in.read(data);
				if (data_size > 0)
				{
					selection = (char) data[0];
				}
			}
		}
		catch (IOException ioe)
		{
		}
		return selection;
	}

	// Collapses each run of spaces in a path into a single space
	private String fixJavaPath(String path)
	{
		char delim[] = new char[2];
		delim[0] = ' ';
		delim[1] = ' ';
		StringBuffer sbuf = new StringBuffer();

		int spindx, eqindx, ssindx;

		ssindx = 0;
		eqindx = 0;
		// "C:\Program  Files\x" finds a space at index 10 and appends "C:\Program ". It then skips
		// to index 12 and appends "Files\x", giving one space.
		while ((spindx = path.indexOf(delim[1], ssindx)) > 0)
		{
			// Now replace the run of spaces with a single delim[0]
			sbuf.append(path.substring(ssindx, spindx) + delim[0]);
			// now skip to the next char that isn't a delim[1]
			while (path.charAt(spindx) == delim[1])
			{
				spindx++;
			}
			ssindx = spindx;
		}
		if (ssindx < path.length())
		{
			sbuf.append(path.substring(ssindx));
		}

		return new String(sbuf.toString());
	}

	public static void main(String[] args)
	{
		new DominoController(args);
	}

	// Used by the JNI w/ startup arguments
	public static void mainJNI(String sStartArgs)
	{
		// Splits on spaces, and runs of spaces give no empty tokens; "-c  -svc" becomes ["-c",
		// "-svc"], so no argument can contain a space.
		StringTokenizer sTokens = new StringTokenizer(sStartArgs, " ");

		Vector tokenVector = new Vector();
		while (sTokens.hasMoreTokens())
			tokenVector.add(sTokens.nextToken());

		String[] argv = new String[tokenVector.size()];
		tokenVector.copyInto(argv);

		main(argv);
	}

	protected void finalize()
	{
	}

	// Shutdown method made a bit smarter
	public void shutdown()
	{
		// The process exits with 0 unless it is in service mode and the server reported a non-zero
		// status, which is then passed on.
		int exitStatus = 0;
		// cleanup all of the threads
		cleanup();
		// Only pass non-zero if in NT Service mode
		if (startMode == NT_SERVICE && dominoExitStatus != 0)
			exitStatus = dominoExitStatus;

		// System.exit also starts the shutdown hook, whose cleanup call returns at once because
		// cleanupDone is already set.
		System.exit(exitStatus);
	}

	// clean up threads, write out the configuration file etc...
	public void cleanup()
	{
		if (cleanupDone)
			return;

		// An empty name resets the window title to a single space.
		setSrvrWindowHeader("");
		stopClientListener(clntAcptr);

		if (FirstConsoleT != null && FirstConsoleT.isAlive())
			FirstConsoleT.setstop();

		// An instance launched only to send quit does not rewrite the config.
		if (!isAQuitController)
			saveConfigFile();

		// Only the lock owner releases the lock and deletes both files; deleting the command file
		// is what a sender waiting on quit is watching for.
		if(!secondController)
		{
			try
			{
				if(lockFileFL != null) lockFileFL.release();
				lockFileFL = null;
				if(lockFileRAF != null) lockFileRAF.close();
				lockFileRAF = null;
				if (lockFile.exists())
					lockFile.delete();
				if (cmdFile.exists())
					cmdFile.delete();
			}
			catch(IOException ioe) {}

			try
			{
				// Wait loop for the FirstConsole to shutdown
				while (FirstConsoleT != null && FirstConsoleT.isAlive())
				{
					// Polls every 50 ms until the first console's thread has ended.
					Thread.sleep(50);
				}
			}
			catch (InterruptedException e)
			{
			}
		}

		cleanupDone = true;
	}

	/*
	 * Reads the controller configuration file
	 */
	public void readConfigFile()
	{
		// Set before any checks, so a missing file still lets saveConfigFile create a new one.
		readConfig = true;
		ArrayList<String> cList = new ArrayList<String>();
		// Default ciphers, which stay in effect unless a User_Selected_Cipher line replaces them.
		cList.add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
		cList.add("TLS_RSA_WITH_AES_256_GCM_SHA384");

		String sLine = null;
		try
		{
			if (!cfgFile.exists())
			{
				// The finally block still runs on this return and on the next one, so cipherArray
				// always receives the defaults.
				cfgVersion = 2;
				return;
			}
			// A file that can't be both read and written turns readConfig off, which protects it
			// from being overwritten at exit.
			if (!cfgFile.canRead() || !cfgFile.canWrite())
			{
				Object args[] = {cfgFile.getPath()};
				System.out.println(MessageFormat.format(getRes().getString("msgNoFilePermission"), args));
				readConfig = false;
				return;
			}
			FileInputStream fInStream = new FileInputStream(cfgFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(fInStream, "UTF8"));
			while ((sLine = br.readLine()) != null)
			{
				sLine = sLine.trim();
				if (sLine.length() == 0)
					continue;
				// Lines starting with ';' or '#' are skipped, so the ";Default_Cipher=" lines that
				// saveConfigFile writes are never read back.
				if (sLine.charAt(0) == ';' || sLine.charAt(0) == '#')
					continue;

				// Each key is a prefix matched without regard to case, and the first matching
				// branch wins. "SERVER_NAME=Srv1" matches, but "Server_Name =Srv1" does not,
				// because of the space before '='. Values are trimmed.
				if (sLine.regionMatches(true, 0, "Server_Name=", 0,
						"Server_Name=".length()))
				{
					String tempVar = sLine.substring("Server_Name=".length()).trim();
					if (tempVar != null && tempVar.length() > 0)
						setSrvrName(tempVar);
				}
				else
					if (sLine.regionMatches(true, 0, "Server_OSName=", 0,
							"Server_OSName=".length()))
					{
						// Assigned directly, so unlike Server_Name and Server_Title it does not
						// raise localSrvrInfoChanged; Server_Domain and Host_Name work the same
						// way.
						String tempVar = sLine.substring("Server_OSName=".length()).trim();
						if (tempVar != null && tempVar.length() > 0)
							srvrOSName = tempVar; // set this one directly
					}
					else
						if (sLine.regionMatches(true, 0, "Server_Title=", 0,
								"Server_Title=".length()))
						{
							String tempVar = sLine.substring("Server_Title=".length()).trim();
							if (tempVar != null && tempVar.length() > 0)
								setSrvrTitle(tempVar);
						}
						else
							if (sLine.regionMatches(true, 0, "Server_Domain=", 0,
									"Server_Domain=".length()))
							{
								String tempVar = sLine.substring("Server_Domain=".length()).trim();
								if (tempVar != null && tempVar.length() > 0)
									srvrDomain = tempVar;  // set this one directly
							}
							else
								if (sLine.regionMatches(true, 0, "Host_Name=", 0,
										"Host_Name=".length()))
								{
									// A direct assignment, which also bypasses setHostName's check
									// on the listener.
									String tempVar = sLine.substring("Host_Name=".length()).trim();
									if (tempVar != null && tempVar.length() > 0)
										hostName = tempVar; // set this one directly
								}
								else
									if (sLine.regionMatches(true, 0, "Port_Number=", 0,
											"Port_Number=".length()))
									{
										String tempVar = sLine.substring("Port_Number=".length()).trim();
										if (tempVar != null && tempVar.length() > 0)
										{
											// A non-numeric value makes parseInt throw
											// NumberFormatException. The catch below handles only
											// IOException, so that exception leaves this method,
											// though the finally block still sets the ciphers.
											int temp = Integer.parseInt(tempVar);
											if (temp > 0)
												srvrPort = temp;
										}
									}
									else
										if (sLine.regionMatches(true, 0, "ControllerLogFileName=", 0,
												"ControllerLogFileName=".length()))
										{
											String tempVar = sLine.substring("ControllerLogFileName=".length()).trim();
											if ((tempVar != null) && (tempVar.length() > 0))
												logFileName = tempVar;
										}
										else
											if (sLine.regionMatches(true, 0, "ControllerLogFileSize=", 0,
													"ControllerLogFileSize=".length()))
											{
												String tempVar = sLine.substring("ControllerLogFileSize=".length()).trim();
												if ((tempVar != null) && (tempVar.length() > 0))
												{
													int temp = Integer.parseInt(tempVar);
													if (temp > 0)
													{
														logFileSize = temp;
													}
												}
											}
											else
												if (sLine.regionMatches(true, 0, "ControllerLogType=", 0,
														"ControllerLogType=".length()))
												{
													String tempVar = sLine.substring("ControllerLogType=".length()).trim();
													if ((tempVar != null) && (tempVar.length() > 0))
													{
														int temp = Integer.parseInt(tempVar);
														// Log types 0 to 3 are accepted; other values are
														// ignored.
														if (temp >= 0 && temp <= 3)
														{
															logFileType = temp;
														}
													}
												}
												else
													if (sLine.regionMatches(true, 0, "ControllerLogExpiration=", 0,
															"ControllerLogExpiration=".length()))
													{
														String tempVar = sLine.substring("ControllerLogExpiration=".length()).trim();
														if ((tempVar != null) && (tempVar.length() > 0))
														{
															int temp = Integer.parseInt(tempVar);
															if (temp > 0)
															{
																// The same value also sets the QOS log expiration.
																logFileExpiration = temp;
																SetQOSLogExpiration(temp);
															}
														}
													}
													else
														if (sLine.regionMatches(true, 0, "CleanupScript=", 0,
																"CleanupScript=".length()))
														{
															String tempVar = sLine.substring("CleanupScript=".length()).trim();
															if (tempVar != null && tempVar.length() > 0)
																cleanupCmd = tempVar;
														} else
															if (sLine.regionMatches(true, 0, "nsdProgramPath=", 0,
																	"nsdProgramPath=".length()))
															{
																String tempVar = sLine.substring("nsdProgramPath=".length()).trim();
																if (tempVar != null && tempVar.length() > 0)
																	SetNSDProgramPath(tempVar);
															} else
																if (sLine.regionMatches(true, 0, "AdminDataXmlReadFrequency=", 0,
																		"AdminDataXmlReadFrequency=".length()))
																{
																	String tempVar = sLine.substring("AdminDataXmlReadFrequency=".length()).trim();
																	if ((tempVar != null) && (tempVar.length() > 0)) {
																		int temp = Integer.parseInt(tempVar);
																		// Seconds become milliseconds: 60 gives 60000.
																		if (temp > 0)
																			adminRefreshFrequency = temp * 1000;
																	}
																} else
																	if (sLine.regionMatches(true, 0, "EnableAddonSupport=", 0,
																			"EnableAddonSupport=".length()))
																	{
																		String tempVar = sLine.substring("EnableAddonSupport=".length()).trim();
																		if(tempVar != null && tempVar.length() > 0) {
																			addonAskedByUser = true;
																			// Boolean(String) gives true only for "true" in any
																			// case; "yes" or "1" give false.
																			addonSupportEnabled = (new Boolean(tempVar)).booleanValue();
																		}
																	} else
																		if (sLine.regionMatches(true, 0, "DSVC_", 0,
																				"DSVC_".length()))
																		{
																			// The text after the prefix, for example "xyz" from
																			// "DSVC_xyz", goes to dominoService.parse;
																			// saveConfigFile writes these entries back with the
																			// same prefix.
																			String tempVar = sLine.substring("DSVC_".length()).trim();
																			if (tempVar != null && tempVar.length() > 0)
																				dominoService.parse(tempVar);
																		} else
																			if (sLine.regionMatches(true, 0, "Server_Password=", 0,
																					"Server_Password=".length()))
																			{
																				String tempVar = sLine.substring("Server_Password=".length()).trim();
																				if(tempVar != null && tempVar.length() > 0)
																					serverPassword = tempVar;
																			} else
																				if (sLine.regionMatches(true, 0, "QOS_ENABLE=", 0,
																						"QOS_ENABLE=".length()))
																				{
																					String tempVar = sLine.substring("QOS_ENABLE=".length()).trim();
																					// Only 1 enables QOS; any other number leaves it at
																					// its default of false, and nothing read from the
																					// file disables it.
																					if(tempVar != null && tempVar.length() > 0)
																						if(Integer.parseInt(tempVar) == 1)
																							SetQOSEnabled();
																					
																				} else
																				if (sLine.regionMatches(true, 0, "QOS_DISABLE_PROBING=", 0,
																						"QOS_DISABLE_PROBING=".length()))
																				{
																					String tempVar = sLine.substring("QOS_DISABLE_PROBING=".length()).trim();
																					if(tempVar != null && tempVar.length() > 0)
																						if(Integer.parseInt(tempVar) == 1)
																							SetQOSProbingDisabled();
																				} else 
																				if (sLine.regionMatches(true, 0, "QOS_PROBE_TIMEOUT=", 0,
																						"QOS_PROBE_TIMEOUT=".length()))
																				{
																					String tempVar = sLine.substring("QOS_PROBE_TIMEOUT=".length()).trim();
																					if(tempVar != null && tempVar.length() > 0)
																						SetQOSProbeTimeout(Math.max(300000, Integer.parseInt(tempVar) * 60000));
																				} else 
																					if(sLine.regionMatches(true, 0, "QOS_SHUTDOWN_TIMEOUT=", 0, "QOS_SHUTDOWN_TIMEOUT=".length()))
																					{
																						String tempVar = sLine.substring("QOS_SHUTDOWN_TIMEOUT=".length()).trim();
																						if(tempVar != null && tempVar.length() > 0)
																							SetQOSShutdownTimeout(Math.max(300000, Integer.parseInt(tempVar) * 60000));
																					} else 
																						if (sLine.regionMatches(true, 0, "QOS_RESTART_TIMEOUT=", 0,
																								"QOS_RESTART_TIMEOUT=".length()))
																						{
																							String tempVar = sLine.substring("QOS_RESTART_TIMEOUT=".length()).trim();
																							if(tempVar != null && tempVar.length() > 0)
																								SetQOSRestartTimeout(Math.max(300000, Integer.parseInt(tempVar) * 60000));
																						} else 
																							if (sLine.regionMatches(true, 0, "QOS_APPS_TIMEOUT=", 0,
																									"QOS_APPS_TIMEOUT=".length()))
																							{
																								String tempVar = sLine.substring("QOS_APPS_TIMEOUT=".length()).trim();
																								if(tempVar != null && tempVar.length() > 0)
																									SetQOSAppsTimeout(Math.max(600000, Integer.parseInt(tempVar) * 60000));
																							} else
																								if (sLine.regionMatches(true, 0, "ConfigVersion=", 0,
																										"ConfigVersion=".length()))
																								{
																									String tempVar = sLine.substring("ConfigVersion=".length()).trim();
																									if ((tempVar != null) && (tempVar.length() > 0)) {
																										// May be any number here; the check after the loop
																										// raises values below 2.
																										cfgVersion = Integer.parseInt(tempVar);
																									}																									
																								} else
																									if (sLine.regionMatches(true, 0, "QOS_NOKILL=", 0,
																											"QOS_NOKILL=".length()))
																									{
																										String tempVar = sLine.substring("QOS_NOKILL=".length()).trim();
																										if(tempVar != null && tempVar.length() > 0)
																											QOSNokill  = Integer.parseInt(tempVar) == 1 ? true : false;
																									} else
																									if (sLine.regionMatches(true, 0, "QOS_MAIL_TO=", 0,
																											"QOS_MAIL_TO=".length()))
																									{
																										String tempVar = sLine.substring("QOS_MAIL_TO=".length()).trim();
																										if(tempVar != null && tempVar.length() > 0)
																											QOSMailTo = tempVar;
																									} else
																									if (sLine.regionMatches(true, 0, "QOS_MAIL_SMTP_SERVER=", 0,
																											"QOS_MAIL_SMTP_SERVER=".length()))
																									{
																										String tempVar = sLine.substring("QOS_MAIL_SMTP_SERVER=".length()).trim();
																										if(tempVar != null && tempVar.length() > 0)
																											QOSMailSmtpServer = tempVar;
																									} else
																									if (sLine.regionMatches(true, 0, "QOS_MAIL_ATTACH_LOGS=", 0,
																											"QOS_MAIL_ATTACH_LOGS=".length()))
																									{
																										String tempVar = sLine.substring("QOS_MAIL_ATTACH_LOGS=".length()).trim();
																										if(tempVar != null && tempVar.length() > 0)
																											QOSMailTakeAttachment = Integer.parseInt(tempVar) == 1 ? true : false;
																									} else
																									if (sLine.regionMatches(true, 0, "QOS_RESTART_LIMIT_ENABLE=", 0,
																											"QOS_RESTART_LIMIT_ENABLE=".length()))
																									{
																										String tempVar = sLine.substring("QOS_RESTART_LIMIT_ENABLE=".length()).trim();
																										if(tempVar != null && tempVar.length() > 0)
																											QOSRstLimitEnable = Integer.parseInt(tempVar) == 1 ? true : false;
																									} else
																									if (sLine.regionMatches(true, 0, "QOS_RESTART_LIMIT_MAXIMUM=", 0,
																											"QOS_RESTART_LIMIT_MAXIMUM=".length()))
																									{
																										String tempVar = sLine.substring("QOS_RESTART_LIMIT_MAXIMUM=".length()).trim();
																										if(tempVar != null && tempVar.length() > 0)
																											QOSRstMaximum = Math.max(1, Integer.parseInt(tempVar));
																									} else
																									if (sLine.regionMatches(true, 0, "QOS_RESTART_LIMIT_PERIOD=", 0,
																											"QOS_RESTART_LIMIT_PERIOD=".length()))
																									{
																										String tempVar = sLine.substring("QOS_RESTART_LIMIT_PERIOD=".length()).trim();
																										if(tempVar != null && tempVar.length() > 0)
																											QOSRstPeriod = Math.max(1800000, Long.parseLong(tempVar) * 60000);
																									} else
																									if (sLine.regionMatches(true, 0, "ControllerLogLocation=", 0,
																											"ControllerLogLocation=".length()))
																									{
																										String tempVar = sLine.substring("ControllerLogLocation=".length()).trim();
																										if(tempVar != null && tempVar.length() > 0) {
																											QOSCntrlrLogLocation = tempVar;
																											// The location counts as valid only if the path
																											// exists when the file is read.
																											if ((new File(QOSCntrlrLogLocation)).exists())
																												QOSCntrlrLogLocationValid = true;
																										}
																									} else
																										if (sLine.regionMatches(true, 0, "User_Selected_Cipher=", 0,
																												"User_Selected_Cipher=".length()))
																										{
																											// The first User_Selected_Cipher line drops both
																											// defaults, and every such line then adds its
																											// trimmed value, even an empty one.
																											if (!userOveride)
																											{
																												cList.clear();
																												userOveride = true;
																											}
																											String tempVar = sLine.substring("User_Selected_Cipher=".length()).trim();
																											cList.add(tempVar);
																										}
																										else
																											if (sLine.regionMatches(true, 0, "Certificate_File=", 0, "Certificate_File=".length()))
																											{
																												CertificateFileType cert = new CertificateFileType();
																												String delim = ",";
																												String token = null;
																												// Because the tokenizer returns its delimiters,
																												// "Certificate_File=a.jks,pw,keystore" yields
																												// "a.jks", ",", "pw", ",", "keystore". That gives
																												// the file name a.jks, the password pw and the type
																												// keystore. For "a.jks,," the password is "" and the
																												// type is "unspecified".
																												StringTokenizer tok = new StringTokenizer(sLine.substring("Certificate_File=".length()), delim, true);

																												if (tok.hasMoreTokens())
																												{
																													token = tok.nextToken(delim).trim();
																													if (!token.equals(delim))
																													{
																														//filename is here
																														certificateFileList.add(cert);
																														cert.fileName(token);
																														cert.imported(false);
																														if (tok.hasMoreTokens())
																														{
																															// Skips the comma that follows the file name.
																															token = tok.nextToken();
																														}
																													}
																												}
																												if (tok.hasMoreTokens())
																												{
																													token = tok.nextToken(delim).trim();
																													// A comma right away means the password field is
																													// empty.
																													if (token.equals(delim))
																													{
																														cert.filePassword("");
																													}
																													else
																													{
																														cert.filePassword(token);
																														if (tok.hasMoreTokens())
																														{
																															token = tok.nextToken();	// the comma after the password
																														}
																													}
																												} else
																												{
																													cert.filePassword("");
																												}
																												if (tok.hasMoreTokens())
																												{
																													token = tok.nextToken(delim).trim();
																													if (!token.equals(delim))
																													{
																														// Any text is taken as the type; a missing or empty
																														// type becomes "unspecified".
																														cert.fileType(token);
																														if (tok.hasMoreTokens())
																														{
																															token = tok.nextToken();
																														}
																													}
																													else
																													{
																														cert.fileType("unspecified");
																													}

																												} else
																												{
																													cert.fileType("unspecified");
																												}
																											}
				}
				br.close();

				// older config versions get the default log expiration
				if (cfgVersion < 2)
				{
					if (cfgVersion < 2) {
						logFileExpiration = 7;
						QOSLogExpiration = 7;
					}
					//update the version
					cfgVersion = 2;
				}

			}
			catch (IOException e)
			{
				// Prints the line being read when the IOException happened.
				System.out.println("Line=" + sLine);
				System.out.println(e.getMessage());
				e.printStackTrace();
			} finally {
				// The list is copied in every case, so SSL always receives either the defaults or
				// the user's choices.
				cipherArray = cList.toArray(new String[cList.size()]);
			}
		}

	/**
	 * Writes every setting back to dcontroller.ini after renaming the old file to a backup. It
	 * returns without writing when the config was never read, or when neither a backup can be made
	 * nor the file written. Defaults, active ciphers and supported ciphers follow a do-not-edit
	 * notice, and most of them are written as comment lines.
	 */
	public synchronized void saveConfigFile()
	{
		File rename = null;

		if (!readConfig)
			return; //don't write over some problem file if we could not read the old one!

		// keep a backup copy of the previous file
		if(cfgFile.exists())
		{
			// The backup name has '1' inserted before the last '.': "dcontroller.ini" becomes
			// "dcontroller1.ini". Any older backup is deleted first.
			StringBuffer oldConfig = new StringBuffer(cfgFile.getPath());
			oldConfig.insert(cfgFile.getPath().lastIndexOf('.'), '1');
			rename = new File(oldConfig.toString());
			if(rename.exists())
				rename.delete();
			// If the rename fails but the file is still writable, it is overwritten without a
			// backup.
			if (!cfgFile.renameTo(rename))
			{
				Object args[] = {rename.getPath()};
				System.out.println(MessageFormat.format(getRes().getString("msgNoFileCreate"), args));
				if (!cfgFile.canWrite())
				{
					Object arg[] = {cfgFile.getPath()};
					System.out.println(MessageFormat.format(getRes().getString("msgNoFileWrite"), arg));
					return;
				}
			}
		}

		try
		{
			FileOutputStream fStream = new FileOutputStream(cfgFile);
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fStream, "UTF8"));
			StringBuffer newCfgFile = new StringBuffer("[DController]" + line_sep + line_sep);
			newCfgFile.append(getRes().getString("msgGenericInfo") + line_sep);
			newCfgFile.append("Server_Name=" + srvrName + line_sep);
			newCfgFile.append("Server_Title=" + srvrTitle + line_sep);
			newCfgFile.append("Server_Domain=" + srvrDomain + line_sep);
			newCfgFile.append("Server_OSName=" + srvrOSName + line_sep);
			newCfgFile.append("Host_Name=" + hostName + line_sep);

			// The password is written as held in memory, and only when it is set.
			if (serverPassword.length() > 0)
				newCfgFile.append("Server_Password=" + serverPassword + line_sep);

			// QOS settings
			if (IsQOSEnabled())
			{
				newCfgFile.append("QOS_ENABLE=1" + line_sep);

				if (IsQOSProbingDisabled())
				{
					newCfgFile.append("QOS_DISABLE_PROBING=1" + line_sep);
				}
				// Written only when it is true, so the value is always 1.
				if(QOSNokill)
					newCfgFile.append("QOS_NOKILL=" + (QOSNokill ? "1" : "0") + line_sep);
				if(QOSMailTo != null)
					newCfgFile.append("QOS_MAIL_TO=" + QOSMailTo + line_sep);
				if (QOSMailSmtpServer != null)
					newCfgFile.append("QOS_MAIL_SMTP_SERVER=" + QOSMailSmtpServer + line_sep);
				if (QOSMailTakeAttachment)
					newCfgFile.append("QOS_MAIL_ATTACH_LOGS=" + (QOSMailTakeAttachment ? "1" : "0" ) + line_sep);
				if (getQOSRstLimitEnable())
					newCfgFile.append("QOS_RESTART_LIMIT_ENABLE=1" + line_sep);
				// Integer division turns milliseconds back into minutes: 300000 gives 5.
				newCfgFile.append("QOS_PROBE_TIMEOUT=" + String.valueOf((GetQOSProbeTimeout()/60000))+line_sep);
				newCfgFile.append("QOS_SHUTDOWN_TIMEOUT=" + String.valueOf(GetQOSShutdownTimeout()/60000)+line_sep);
				newCfgFile.append("QOS_RESTART_TIMEOUT=" + String.valueOf(GetQOSRestartTimeout()/60000) + line_sep);
				newCfgFile.append("QOS_APPS_TIMEOUT=" + String.valueOf(GetQOSAppsTimeout()/60000) + line_sep);
				newCfgFile.append("QOS_RESTART_LIMIT_MAXIMUM=" + QOSRstMaximum + line_sep);
				newCfgFile.append("QOS_RESTART_LIMIT_PERIOD=" + QOSRstPeriod/60000 + line_sep);
			}

			newCfgFile.append("Port_Number=" + srvrPort + line_sep);
			// The line is always written; without a valid location it holds the working directory.
			if ((QOSCntrlrLogLocation != null)&&(QOSCntrlrLogLocationValid))
				newCfgFile.append("ControllerLogLocation=" + QOSCntrlrLogLocation + line_sep);
			else
				newCfgFile.append("ControllerLogLocation=" + System.getProperty("user.dir")+ line_sep);
			// The location prefix is stripped so that reading the file rebuilds the same path:
			// "/logs/dcntrlr" is saved as "dcntrlr".
			if ((QOSCntrlrLogLocation != null)&&(QOSCntrlrLogLocationValid))
				if (DominoLoggerT.getLogFileName() != null)
					if (DominoLoggerT.getLogFileName().startsWith(QOSCntrlrLogLocation + File.separatorChar))
						newCfgFile.append("ControllerLogFileName=" + DominoLoggerT.getLogFileName().substring((QOSCntrlrLogLocation + File.separatorChar).length()) + line_sep);
					else
						newCfgFile.append("ControllerLogFileName=" + DominoLoggerT.getLogFileName() + line_sep);
				else
					newCfgFile.append("ControllerLogFileName=" + DominoLoggerT.getLogFileName() + line_sep);
			else
				newCfgFile.append("ControllerLogFileName=" + DominoLoggerT.getLogFileName() + line_sep);
			newCfgFile.append("ControllerLogType=" + DominoLoggerT.logFileType() + line_sep);
			newCfgFile.append("ControllerLogExpiration=" + DominoLoggerT.logExpiration() + line_sep);
			// Written in full, so the value this run built becomes CleanupScript in the file.
			newCfgFile.append("CleanupScript=" + cleanupCmd + line_sep);
			newCfgFile.append("nsdProgramPath=" + GetNSDProgramPath() + line_sep);
			// After readConfigFile this is at least 2 whenever it read a file.
			newCfgFile.append("ConfigVersion=" + cfgVersion + line_sep);
			newCfgFile.append("AdminDataXmlReadFrequency=" + (adminRefreshFrequency / 1000) + line_sep);
			// Written only if the original file had the key.
			if (addonAskedByUser)
				newCfgFile.append("EnableAddonSupport=" + (new Boolean(addonSupportEnabled)).toString() + line_sep);

			for(CertificateFileType tempCert : certificateFileList)
			{
				newCfgFile.append("Certificate_File=" + tempCert.fileName() );
				// Imported certificates get "****" as their password; the others get whatever
				// maskedFilePassword returns.
				newCfgFile.append("," + (tempCert.imported() ? "****": tempCert.maskedFilePassword()));
				// "unspecified" is written as an empty field, which reads back as "unspecified".
				newCfgFile.append("," + (tempCert.fileType().equals("unspecified") ? "": tempCert.fileType()) + line_sep);
			}

			newCfgFile.append(line_sep + getRes().getString("msgDoNotEditConfig") + line_sep);

			newCfgFile.append(dominoService.toString("DSVC_", line_sep));


			// Without a user override the active ciphers are written as ';' comments, so they stay
			// defaults on the next read; with one they are written as User_Selected_Cipher lines.
			if(cipherArray.length > 0)
				for (int i = 0; i < cipherArray.length; i++)
				{
					if (!userOveride)
						newCfgFile.append(";Default_Cipher=" + cipherArray[i] + line_sep);
					else
						newCfgFile.append("User_Selected_Cipher=" + cipherArray[i] + line_sep);
				}
			newCfgFile.append(line_sep + "; To Select a Cipher add a line \"User_Selected_Cipher=<Selected Cipher here>\" " + line_sep);

			// The supported ciphers are listed only as comments, for reference.
			String[] tempCiphers = SSL.getSupportedCipherList();
			if(tempCiphers.length > 0)
			{
				newCfgFile.append(line_sep + ";" + "****Supported Ciphers****" + line_sep);
				for (int i = 0; i < tempCiphers.length; i++)
					newCfgFile.append(";" + tempCiphers[i] + line_sep);
			}
			newCfgFile.append(line_sep + "; To add a certificate add a line \"Certificate_File=filename,password,<type unspecified, keystore, truststore>\" " + line_sep);

			// Nothing is written until the whole text is built; an IOException is printed and the
			// file may be left partly written.
			out.write(newCfgFile.toString());
			out.close();
		}
		catch (IOException e3)
		{
			System.out.println(e3.getMessage());
		}
	}

	// Try to send commands using a file in the same directory
	private void cmdARunningController(String command)
	{

		// Sends only when the lock file exists but this instance holds no lock on it, meaning
		// another process owns it. Otherwise it reports that no controller is running.
		if (lockFile.exists() && lockFileFL == null)
		{
			FileOutputStream fStream = null;
			try
			{
				fStream = new FileOutputStream(cmdFile);

				// Written in the platform's default charset, with the command's trailing newline.
				fStream.write(command.getBytes());
				fStream.flush();
				fStream.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				System.out.println(getRes().getString("msgCmdFail"));

				return;
			}

			try
			{
				// For quit, it polls every 5 seconds, with no limit, until the running
				// controller's cleanup deletes the command file.
				if (isAQuitController)
				{
					while (cmdFile.exists())
					{
						System.out.println(getRes().getString("msgWaitForControllerQuit"));
						Thread.sleep(5000);
					}
				}
				// Start and stop don't wait for a result; a fixed 2-second pause follows.
				System.out.println(getRes().getString("msgControllerExited"));
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
				System.out.println(getRes().getString("msgControllerInterrupted"));
			}
		}
		else
		{
			//this would mean the controller does not exist
			System.out.println(getRes().getString("msgControllerNotRunning"));
		}
	}

	// Method to redirect stdout and stderr to the output file
	private void setStdInOut()
	{
		// Output goes to the file the logger names; the logger must already exist.
		File outfile = new File(DominoLoggerT.getOutFileName());
		try
		{
			outfile.createNewFile();
			System.setOut(new PrintStream(new FileOutputStream(outfile)));
			// Errors share the same stream as normal output.
			System.setErr(System.out);
			// Standard input is unset; promptUser does not read it in this mode, because
			// setStdoutToFile is true.
			System.setIn(null);
		}
		catch (IOException e6)
		{
			e6.printStackTrace();
		}
	}

	/**
	 * Forwards to PrintMsg; DebugMsg and ErrorMsg print the same way.
	 */
	private void DebugMsg(String key, String msg)
	{
		PrintMsg(key, msg, true);
	}

	private void ErrorMsg(String key, String msg)
	{
		PrintMsg(key, msg, true);
	}

	// General message dumping method
	private void PrintMsg(String key, String msg, boolean noAddEndl)
	{
		// Printed as "key: msg" to stdout, which with -w is the redirected file.
		System.out.println(key + ": " + msg);
		return;
	}
}
