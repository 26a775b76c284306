package lotus.domino.console;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

// DominoLogger class

/*
 * This class writes console messages to a normal log file, a meta log file
 * or both.  A daily timer switches to new date-stamped log files, and log
 * files older than the expiration period are deleted.
 */

class DominoLogger
		extends Thread
{

	private int osType;

	private DominoMsgList MsgList;
	private Vector        ProcList;

	private int     msgIndex;
	private boolean stopflag     = false;
	private boolean reInitFile   = true;

	private String lFileName;   // current log file name
	private String logFileName; // log file name
	private String srvrName;

	private Date  currentDate;
	private Timer logTimer;

	private static int logExpiration = 7;
	private MetaString ms            = new MetaString ();
	private FileInfo   fi            = new FileInfo (0L);

	private int logFileType = 1;     // None == 0 , Normal == 1 , Meta == 2 , 3 both

	private LogMessages nlog = null;  // normal log
	private LogMessages mlog = null;  // meta log

	private java.util.Vector dominoCmdList; // DominoCmdList to write values into notes.ini

    private String curIniLogFileName = null; // Contains the current log file name current to Domino with to set the notes.ini
    private String prevIniLogFileName = null;// contains the name of the log file used by Domino for setting the notes.ini
    private boolean logfileIniSetThreadRunning = false; // boolean to prevent multiple threads trying to set notes.ini Log entries

	/*
	 * ServerName
	 */

	public void setServerName (String ServerName)
	{
		srvrName = new String (ServerName);
	}

	/*
	 * Log file naming.
	 */

	public void setLogFileName (String LogFileName)
	{
		logFileName = new String (LogFileName);
	}

	public String getLogFileName ()
	{
		return logFileName;
	}

	/*
	 * Set the number of days log files are kept.
	 */

	public static void logExpiration (String last)
	{

		if (last != null)
		{
			logExpiration = Integer.parseInt (last);
		}
	}

	public void logExpiration (int last)
	{
		logExpiration = last;
	}

	public int logExpiration ()
	{
		return logExpiration;
	}

	/*
	 * Log type determines if Meta Log, Normal LOG or both are written.
	 */

	public int logFileType ()
	{
		return logFileType;
	}

	public void logFileType (String type)
	{
		logFileType (Integer.parseInt (type));
	}

	public void logFileType (int type)
	{
		int oldType = logFileType;

		if ((type >= 0) && (type <= 3))
		{
			logFileType = type;
		}

		// only do this if the thread has not been terminated
		if (isAlive () && oldType != logFileType)
		{
			setCurrentDate ();
			closeLogFiles ();
			openLogFiles ();
            setLogFileNamesInNotesINI(false); // make sure the new logfilenames are in notes.ini
		}
	}

	/*
	 * set the Vector holding Domino commands (to write in notes.ini)
	 */
	public void setDominoCmdList (Vector dominoCmdList)
	{
		this.dominoCmdList = dominoCmdList;
	}

	/**
	 * write the current logfile names into notes.ini
	 */

    public synchronized void setLogFileNamesInNotesINI(boolean logfileIniSetThreadRunning) {
        if (!DominoStarter.isDominoServing()) {
            Thread logIniThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        DominoLogger.this.logfileIniSetThreadRunning = true; // signal that we started this thread
                        while (!DominoStarter.isDominoServing()) { // if server not running yet, give it a little break
                            Thread.sleep(20);
                        }
                        setLogFileNamesInNotesINI(true);

                    } catch (InterruptedException e) {
                        // NOOP
                    }
                }
            });
            logIniThread.start();
            return;
        }
        if (logfileIniSetThreadRunning) { // this method was called after the logIniThread was started
            this.logfileIniSetThreadRunning = false; // reset the value to be able to call the sending commands again
        } else if (this.logfileIniSetThreadRunning) {
            return; // we need to exit the method, because the thread is running
        }

        sendDominoCmd("!set config DominoControllerCurrentLog=" +
                        (curIniLogFileName != null && this.logFileType != 0 ?
                            curIniLogFileName : ""));
        sendDominoCmd("!set config DominoControllerPreviousLog=" +
                        (prevIniLogFileName != null && this.logFileType != 0 ?
                            prevIniLogFileName : ""));
    }

    /**
     * adds a domino-command to the dominoCmdList, only when Domino is running
     * @param cmd String: Command to add to the list
     */
    private void sendDominoCmd(String cmd) {
        if (DominoStarter.isDominoServing()) {
            this.dominoCmdList.addElement(cmd);
        }
    }

	/*
	 * constructor
	 */

	public DominoLogger (DominoMsgList Msgs, String logFName, int OStype)
	{
		super ();
		setLogFileName (logFName);
		setCurrentLogFile (logFName);
		MsgList = Msgs;
		msgIndex = MsgList.curIndex ();
		osType = OStype;

		setCurrentDate ();
		startTimer ();
	}

	/*
	 * Types of logs maintained
	 */

	public boolean isLogTypeNormal ()
	{
		boolean bResult = false;

		// Normal Log is type 1 or 3

		switch (logFileType)
		{
			case 1:

				/* fall through */
			case 3:

				bResult = true;
		}

		return bResult;
	}

	public boolean isLogTypeMeta ()
	{
		boolean bResult = false;

		// Meta Log is type 2 or 3

		switch (logFileType)
		{
			case 2:

				/* fall through */
			case 3:

				bResult = true;
		}

		return bResult;
	}

	/*
	 * routines dealing with file naming
	 */

	private void setCurrentLogFile (String LogFileName)
	{
		lFileName = new String (LogFileName);
	}

	public String getCurrentLogFile ()
	{
		return lFileName;
	}

	public String getMetaLogFile ()
	{
		return getFilename () + ".meta";
	}

	public String getNormLogFile ()
	{
		return getFilename () + ".log";
	}

	public String getOutFileName ()
	{
		return getFilename () + ".out";
	}

	/*
	 * Protected routines for dealing with Timers and file naming
	 */

	private void setCurrentDate ()
	{
		currentDate = new Date ();
	}

	private Calendar getCurrentTime ()
	{
		Calendar cal = Calendar.getInstance ();

		cal.setTime (currentDate);

		return cal;
	}

	private long getTimeInMillis (Calendar cal)
	{
		return cal.getTime ().getTime ();
	}

	private void startTimer ()
	{
		Calendar cal = Calendar.getInstance ();

		cal.setTime (currentDate);
		cal.set (Calendar.HOUR_OF_DAY, 0);
		cal.set (Calendar.MINUTE, 0);
		cal.set (Calendar.SECOND, 1);
		cal.add (Calendar.DATE, 1);  // Tomorrow

		logTimer = new Timer (true); // run as a daemon

		logTimer.scheduleAtFixedRate (new LogTimerTask (this), cal.getTime (),
									  (1000 * 60 * 60 * 24));
	}

	class LogTimerTask
			extends TimerTask
	{
		DominoLogger logger;

		public LogTimerTask (DominoLogger caller)
		{
			logger = caller;
		}

		public void run ()
		{
			logger.reInit ();
		}

	}

	/* routine to delete old log files */

	private void deleteOldFiles ()
	{
		String FilterString = getFilterString (logExpiration);
		String sep          = System.getProperty ("file.separator");
		int    i            = lFileName.lastIndexOf (sep);
		String Dir = (i == -1) ? "."
							   : lFileName.substring (0, i);
		String Prefix =
			(i == -1) ? lFileName
					  : lFileName.substring (i + 1);

		i = FilterString.lastIndexOf (sep);

		FilterString = (i == -1) ? FilterString
								 : FilterString.substring (i + 1);

		File   dir    = new File (Dir);
		File[] flist  = dir.listFiles (new DeleteFilter (FilterString + ".meta",
							  Prefix));
		int    x      = 0;

		 // Clean up the Meta log files

		for (x = 0; (flist != null) && (x < flist.length); x++)
		{
			flist[ x ].delete ();
		}

		 // Clean up the Log files

		flist = dir.listFiles (new DeleteFilter (FilterString + ".log", Prefix));

		for (x = 0; (flist != null) && (x < flist.length); x++)
		{
			flist[ x ].delete ();
		}

		 // Clean up the Out files

		flist = dir.listFiles (new DeleteFilter (FilterString + ".out", Prefix));

		for (x = 0; (flist != null) && (x < flist.length); x++)
		{
			flist[ x ].delete ();
		}
	}

	private String getFilterString (int numDaysAgo)
	{
		Calendar cal = getCurrentTime ();

		cal.add (Calendar.DATE, -numDaysAgo);

		return getLogFilename (cal);
	}

	private String getFilename ()
	{
		return getLogFilename (getCurrentTime ());
	}

	private String getLogFilename (Calendar cal)
	{
		int          Year   = cal.get (Calendar.YEAR);
		int          Month  = cal.get (Calendar.MONTH) + 1;
		int          Day    = cal.get (Calendar.DATE);
		int          Hour   = cal.get (Calendar.HOUR_OF_DAY);
		int          Minute = cal.get (Calendar.MINUTE);
		cal.get (Calendar.SECOND);
		StringBuffer buf    = new StringBuffer (lFileName);

		buf.append (Year);

		if (Month < 10)
		{
			buf.append ("0");
		}

		buf.append (Month);

		if (Day < 10)
		{
			buf.append ("0");
		}

		buf.append (Day);

		if (Hour < 10)
		{
			buf.append ("0");
		}

		buf.append (Hour);

		if (Minute < 10)
		{
			buf.append ("0");
		}

		buf.append (Minute);

		return buf.toString ();
	}

	public FileInfo getFileInfo ()
	{
		return fi;
	}

	public Vector getProcList ()
	{
		return ProcList;
	}

	public synchronized void InitFile ()
	{
		FileInfo oldFi = null;

		closeLogFiles ();
		deleteOldFiles ();

		if (! logFileName.equalsIgnoreCase (lFileName))
		{
			setCurrentLogFile (logFileName);
		}

		openLogFiles ();

		prevIniLogFileName = null;
        setLogFileNamesInNotesINI(false);

		fi.startno (0);

		if (ProcList == null)
		{
			ProcList = new Vector (20, 5);
		}
		else
		{
			synchronized (ProcList)
			{
				ProcList.clear ();
			}
		}

		reInitFile = false;
	}

	public void reInit ()
	{
		setCurrentDate ();
		reInitFile = true;
		interrupt ();
	}

	public void setstop ()
	{
		stopflag = true;
		interrupt ();
	}

	private synchronized void openLogFiles ()
	{
		if (isLogTypeNormal () && (nlog == null))
		{
			nlog = new LogMessages (getNormLogFile ());

			nlog.setParentInfo (DominoController.getRes (), srvrName, MsgList);

			if (nlog.OpenFile ("rw") == false)
			{
				nlog = null;
			}
		}

		if (isLogTypeMeta () && (mlog == null))
		{
			mlog = new LogMessages (getMetaLogFile ());

			mlog.setParentInfo (DominoController.getRes (), srvrName, MsgList);

			if (mlog.OpenFile ("rw") == false)
			{
				mlog = null;   // failed, don't use.
			}

			if (mlog != null)
			{
				mlog.writeServerType (System.getProperty ("os.name"));
			}
		}

        if (nlog != null) {
            curIniLogFileName = getNormLogFile();
        } else if (mlog != null) {
            curIniLogFileName = getMetaLogFile();
        } else {
            curIniLogFileName = null;
        }
	}

	private synchronized void closeLogFiles ()
	{
		if (nlog != null)
		{
			nlog.CloseFile ();
			nlog = null;
		}

		if (mlog != null)
		{
			mlog.CloseFile ();
			mlog = null;
		}

        prevIniLogFileName = curIniLogFileName;
        curIniLogFileName = null;
	}

	public void run ()
	{
		MsgInfo curMsg = null;

		while ((stopflag == false))
		{

			if (reInitFile == true)
			{
				InitFile ();
			}

			if (MsgList.hasNewElements (msgIndex) == false)
			{
				try
				{
					Thread.sleep (100);
				}
				catch (InterruptedException ee)
				{}

				continue;   // messages not ready yet.
			}

			msgIndex = MsgList.nextIndex (msgIndex);
			curMsg   = MsgList.readElement (msgIndex);

			if ((curMsg == null) || (curMsg.logMe () == false))
			{
				continue;
			}

			writeToFile (curMsg.message ());
		}

		logTimer.cancel ();
		closeLogFiles ();
	}

	/* write messages to file */

	private synchronized void writeToFile (String message)
	{

		if ((mlog == null) && (nlog == null))
		{

			// an error opening the files.  something is wrong.

			return;
		}

		if (mlog != null)
		{
			mlog.writeLine (message);
		}

		ms.parseMetaString (message, osType);

		if (ms.passwdStr || ms.promptStr)
		{
			DominoStarter.setDominoIsWaiting (true);
		}
		else if (DominoStarter.isDominoWaiting ())
		{
			DominoStarter.setDominoIsWaiting (false);
		}

		if (nlog != null)
		{
			nlog.writeLine (ms.msgData);
		}
	}
}   // DominoLogger
