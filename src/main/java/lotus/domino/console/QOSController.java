/*
 * Runs a monitoring thread that reads event messages from a shared message list, tracks the
 * server's lifecycle (ready, shutting down, restarting, crashed) and starts a QOSKillerThread when
 * an event or an overdue timer calls for it. The constructor tidies the log directory and fixes
 * this session's output file, which every DebugMsg call appends to. run() starts the pipe watcher,
 * the probe thread (unless probing is disabled) and the apps thread, then every two seconds drains
 * new messages, forwards database job events to the apps list and checks shutdown, restart and
 * crash timers. Static atomic flags carry probe and readiness state shared with other threads, and
 * checkLimitation and resetLimitation share a queue of restart intervals under the class lock.
 */
package lotus.domino.console;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

// QOS controller sets up the log file name "qoscntrlr<timestamp>.out".

class QOSController extends Thread
{
	private  int rdestination=-1;
	private ThreadGroup ptg;
	private DominoController dc;
	private ClientInfo ci;
	private ResourceBundle rb;
	private boolean stopflag;
	private boolean holdprobes = false;
	/**
	 * Set to true at every point that starts a killer thread or a direct kill, and checked first
	 * so at most one kill is started; only reset_Server clears it again. Volatile because the
	 * instance is handed to QOSKillerThread.
	 */
	volatile boolean killing = false;
	private boolean crashed = false;
	private boolean restart = false;
	/**
	 * Set whenever this controller starts a kill. While set, CRASH messages are not logged; only a
	 * CRASH with Type QOS and ObjectType ServerName clears it.
	 */
	private boolean triggeredFailover = false;
	/**
	 * Start of the restart window, set when END SERVER carries Detail=Restart or when a shutdown
	 * ends during a restart; the loop compares it with GetQOSRestartTimeout().
	 */
	Date restartTime = null;
	/**
	 * Shutdown tracking: the loop checks shutdownTime against GetQOSShutdownTimeout() while this
	 * flag is set, so both are set together and cleared together.
	 */
	boolean shutdownInitiated = false;
	Date shutdownTime = null;
	/**
	 * Set by each CRASH message; the loop acts once this is more than 300000 ms (five minutes)
	 * old.
	 */
	Date crashTime = null;
    /**
     * Capacity passed to each of the three QOSMsgList instances created in run().
     */
    private final int MAXQOSMSGS = 100;
	/**
	 * Inbound list, also handed to the pipe watcher, probe and apps threads. run() reads it
	 * through the QOSmsgIndex cursor.
	 */
	private QOSMsgList QOS_Msg_List;
	/**
	 * Handed only to the pipe watcher and probe thread; this class never reads or writes it.
	 */
	private QOSMsgList Probe_Msg_List;
	/**
	 * Outbound list for the apps thread: run() posts ADD, UPDATE, REMOVE and CLEAR messages here.
	 */
	private QOSMsgList Apps_Msg_List;
	/**
	 * Read cursor into QOS_Msg_List, advanced one slot before each read.
	 */
	private int QOSmsgIndex;
	private QOSProbeThread qosProbe;
	private QOSAppsThread qosAppsThread;
	private QOSKillerThread KillerThread;


	/**
	 * Static so the static probe helpers and other threads share one value; cleared by reset_QoS
	 * and each CRASH or END SERVER, set by READY SERVER.
	 */
	private static AtomicBoolean SERVER_Ready;
	
	private static AtomicBoolean QOS_PROBE_Active;
	
	private static AtomicBoolean QOS_PROBE_Timeout;

	private static AtomicBoolean QOS_PROBE_Restart;	
	
	/**
	 * Count of long-running applications; any value above zero makes probe timeouts hold probing
	 * instead of killing.
	 */
	private static AtomicInteger LongRunningApplications;
	
	/**
	 * While true, set_QOS_PROBE_Active and activate_Probing return without acting, so probing
	 * can't be switched on.
	 */
	private static AtomicBoolean QOS_Probing_Disabled; // accessed by multi-thread

	/**
	 * Time of the previous checkLimitation call; null until the first kill or after
	 * resetLimitation.
	 */
	private Date lastKilledTime = null;
	/**
	 * Queue of Long millisecond intervals between successive kills, at most getQOSRstMaximum()
	 * entries.
	 */
	private java.util.Queue timepoint;
	/**
	 * Path of this session's output file, fixed in the constructor; static so the static DebugMsg
	 * can append to it.
	 */
	private static String QoSOutFile;
	/**
	 * Parsed from JAVA_CONTROLLER_DEBUG_QOS; any value above zero also echoes debug messages to
	 * the console.
	 */
	public static int DebugOn = 0;

    /**
     * All shared flags start false and the application count starts at zero.
     */
    static
    {
    	SERVER_Ready = new AtomicBoolean();
    	
    	QOS_PROBE_Active = new AtomicBoolean();
    	
    	QOS_PROBE_Timeout = new AtomicBoolean();

    	QOS_PROBE_Restart = new AtomicBoolean();
   	
    	LongRunningApplications = new AtomicInteger();
    	
    	QOS_Probing_Disabled = new AtomicBoolean();

    }	
    
	/**
	 * Each new instance rotates the log files and resets the static probing-disabled and
	 * kill-complete flags.
	 */
	public QOSController(DominoController d, ClientInfo cinfo, ThreadGroup tg)
	{		
		int i;
		
		// Holds the intervals that checkLimitation sums.
		timepoint = new LinkedList();
		
		rb = DominoController.getRes();
		
		stopflag = false;
		
		// Names the thread so it shows in thread dumps.
		setName("QOSController");
		
        ptg = tg;
		
		dc = d;

		// Generate time/date stamp for log files names. All files created/used during this 
		// session will have this time/date stamp embedded in it.
		Calendar cal = Calendar.getInstance();
		// Fixed-width, most-significant-first digits, so two stamps compare as strings in the same
		// order as the times they stand for; the cleanup below depends on that.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmm");
		String tsStr = formatter.format(cal.getTime());
		
		File nf = null;
		File uf = null;
		// directory prefix for the qoscntrlr log files
		String sLogDir;
		
		// Verify the log file location for the qoscntrlr log files
		if (dc.getQOSCntrlrLogLocationValid()) {
			// With a valid configured location, nf is that directory, uf is the working directory
			// searched for stray files, and sLogDir ends with a separator so it can be put in
			// front of file names.
			nf = new File(dc.getQOSCntrlrLogLocation());
			// Default to user directory
			uf = new File(System.getProperty("user.dir"));
			sLogDir = dc.getQOSCntrlrLogLocation() + File.separatorChar;
		} else {
			// Then do everything in user dir
			nf = new File(System.getProperty("user.dir"));
			sLogDir = "";
		}
		
		// prepare to rename and clean up old runs
		// out files to .log side files
		FilenameFilter nscrfilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.startsWith("qoscntrlr") && name.endsWith(".out")) return true;
				return false;
			}
		};
		
		// delete older log files
		
		// Compute date string to delete log files prior to
		cal.add(Calendar.DAY_OF_MONTH, - dc.GetQOSLogExpiration());
		// Moves the calendar back by the expiration in days; with an expiration of 7, this is the
		// stamp of the same minute seven days ago.
		String sCleanDate = formatter.format(cal.getTime());
		
		// Reference name for the cutoff: any .log file whose name sorts below it is older than the
		// expiration.
		String cleanfile = "qoscntrlr" + sCleanDate + ".log";
		
		FilenameFilter logsfilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.startsWith("qoscntrlr") && name.endsWith(".log")) return true;
				return false;
			}
		};
		
		// Old .log files are deleted before any .out is renamed, so a file renamed in this run
		// survives at least until the next run.
		File allfiles[] = nf.listFiles(logsfilter);
		
		for (i = 0; i < allfiles.length; ++i) {			
           // Names share the "qoscntrlr" prefix and have fixed-width stamps, so the string
           // comparison decides by stamp: a file one minute older than the cutoff compares below
           // it and is deleted, and one stamped at the cutoff minute compares equal and is kept.
           if (allfiles[i].getName().compareTo(cleanfile) < 0) {
        	   allfiles[i].delete();
           }
		}
		
		// rename old .out log files to .log side files
		
		allfiles = nf.listFiles(nscrfilter);
		for (i = 0; i < allfiles.length; ++i) {
			// Cuts the four-character ".out" and appends ".log", so qoscntrlr<stamp>.out becomes
			// qoscntrlr<stamp>.log inside sLogDir.
			File newfile = new File(sLogDir + allfiles[i].getName().substring(0,(allfiles[i].getName().length() - 4)) + ".log");
			allfiles[i].renameTo(newfile);
		}

		// Only when a separate log directory is in use: moves qoscntrlr files left in the working
		// directory into it.
		if (dc.getQOSCntrlrLogLocationValid()) {		
			// Make sure old .out, .log files do not exist in local dir
			FilenameFilter outform = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name.startsWith("qoscntrlr") && (name.endsWith(".log") || name.endsWith(".out"))) return true;
					return false;
				}
			};		
			
			// If there are any old controller logs, just rename them and move them
			
			allfiles = uf.listFiles(outform);
			for (i = 0; i < allfiles.length; ++i) {
				// A .out name gets the .log ending; a .log name keeps the same name and is only
				// moved.
				File newfile = new File(sLogDir + allfiles[i].getName().substring(0,(allfiles[i].getName().length() - 4)) + ".log");
				allfiles[i].renameTo(newfile);
			}
		}
		
		// Moves dcntrlr .out and .log files from the working directory into the log directory
		// under their own names.
		if (dc.getQOSCntrlrLogLocationValid()) {		
			// Make sure old dcntrlr out files are moved
			FilenameFilter nscrform = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name.startsWith("dcntrlr") && (name.endsWith(".log") || name.endsWith(".out"))) return true;
					return false;
				}
			};		
			
			// If there are any old controller nscr logs, just move them
			allfiles = uf.listFiles(nscrform);
			for (i = 0; i < allfiles.length; ++i) {
				File newfile = new File(sLogDir + allfiles[i].getName());
				allfiles[i].renameTo(newfile);
			}
		}

        //qoscntrlr timestamp.out
        QoSOutFile = sLogDir + "qoscntrlr" + tsStr + ".out";
        
		//check DebugOn value from environment variable
		String strDebugOn = System.getenv("JAVA_CONTROLLER_DEBUG_QOS");
		// With the variable unset nothing is logged here; if it is set but not numeric, DebugOn
		// keeps its current value, yet the two lines below are still written to the output file.
		if(strDebugOn != null){
			try {
				DebugOn = Integer.parseInt(strDebugOn);
			} catch (NumberFormatException e) {
				// not a number: no debug output
			}
			DebugMsg("QoS Controller", "Debug Mode =" + DebugOn);
			DebugMsg("QoS Controller", "QoS pipe name = " + dc.QOSPipeName);
		}
		
		// Read once per constructor. The probe thread is only started in run() if this is false.
		if(dc.IsQOSProbingDisabled()){
			System.out.println("\nQoS probing is DISABLED.\n");
			set_QOS_Probing_Disabled(true);
		}else{
			set_QOS_Probing_Disabled(false); 
		}
		
		// Clears QOSKillerThread's static completion flag before any kill can be started from this
		// instance.
		QOSKillerThread.set_Kill_Complete(false);
	}		

	/**
	 * Interrupting ends the two-second sleep early; the loop tests stopflag right after the sleep,
	 * so it exits without reading more messages.
	 */
	public void setstop()
	{		
		stopflag = true;		
		this.interrupt(); 			
	}
	
	public void deleteThreadGroup(ThreadGroup tg, int rsleep)
	{		
	}
	
	// return true if QoS probing is disabled
	public static boolean is_QOS_Probing_Disabled()
	{
	  return QOS_Probing_Disabled.get();
	}
	
	public static void set_QOS_Probing_Disabled(boolean b)
	{
		QOS_Probing_Disabled.set(b);
	}
	
	public static boolean is_QOS_PROBE_Active()
	{
	  return QOS_PROBE_Active.get();
	}
	
	/**
	 * Chooses the log text from the value before the change, so only real transitions are logged;
	 * repeated calls with the same value log nothing.
	 */
	public static void set_QOS_PROBE_Active(boolean b)
	{
		if (is_QOS_Probing_Disabled()) return;
		
		String msg = "";
		
		if(b == true && is_QOS_PROBE_Active() == false){
			msg = "QoS Probe activated."; 
		}
		
		if(b == false && is_QOS_PROBE_Active() == true){
			msg = "QoS Probe deactivated."; 
		}
		
		QOS_PROBE_Active.set(b);
		
		if(msg.length() > 0){
			DebugMsg("QoS Controller", msg);		
		}
	}
	
	public static boolean is_QOS_PROBE_Timeout()
	{
	  return QOS_PROBE_Timeout.get();
	}
	
	public static void set_QOS_PROBE_Timeout(boolean b)
	{
		QOS_PROBE_Timeout.set(b);
	}

	public static boolean does_QOS_PROBE_Need_Restart()
	{
	  return QOS_PROBE_Restart.get();
	}
	
	public static void set_QOS_PROBE_Restart(boolean b)
	{
		QOS_PROBE_Restart.set(b);
	}
	
	/**
	 * Clears the shared probe and readiness state. Because set_QOS_PROBE_Active returns early
	 * while probing is disabled, the active flag is left as it is in that case.
	 */
	public static void reset_QoS()
	{
		set_LongRunningApplications(0);
		set_SERVER_Ready(false);
		set_QOS_PROBE_Active(false);
		set_QOS_PROBE_Timeout(false);
		
		return;
	}
	
	/**
	 * Clears this instance's lifecycle flags, including killing, so a new kill can be started
	 * again, and raises the shared probe-restart flag. restartTime and crashTime keep their old
	 * values.
	 */
	public void reset_Server()
	{
		killing = false;
		crashed = false;
		restart = false;
		shutdownInitiated = false;
		shutdownTime = null;
		set_QOS_PROBE_Restart(true);
		
		return;
	}
	
	public static void activate_Probing()
	{
	    activate_Probing(false);
	    
	    return;
	}


	/**
	 * Only marks the probe active when the server is ready; before that only the log line is
	 * written. The trace flag only chooses which log text is used.
	 */
	public static void activate_Probing(boolean trace)
	{
		if (is_QOS_Probing_Disabled()) return;
		
		if(trace) {
			DebugMsg("QOS Controller", "Resuming all probes.");
		}else{
			DebugMsg("QoS Controller", "Activating probe...");
		}

		if(is_SERVER_Ready() == true) {
		    set_QOS_PROBE_Active(true);
		    set_QOS_PROBE_Timeout(false);		
		}

	}
	
	public static void deactivate_Probing()
	{
		deactivate_Probing(false);
	}
	
	/**
	 * Does nothing, not even logging, when the probe is already inactive; it doesn't check the
	 * disabled flag because the setter already does.
	 */
	public static void deactivate_Probing(boolean trace)
	{
		if (is_QOS_PROBE_Active()) {
			
			if (trace) {
				DebugMsg("QOS Controller", "Pausing all probes.");
			} else{
				DebugMsg("QoS Controller", "Deactivating probe...");
			}
			
			set_QOS_PROBE_Active(false);
		}
		
		return;
	}

	public static boolean is_SERVER_Ready()
	{
	  return SERVER_Ready.get();
	}
	
	public static void set_SERVER_Ready(boolean b)
	{
		SERVER_Ready.set(b);
	
		return;
	}
	
	/**
	 * Any count above zero counts as long-running; zero or a count driven negative by extra
	 * decrements reads as none.
	 */
	public static boolean is_LongRunningApplications()
	{
		if (LongRunningApplications.get() > 0)
			return true;
		else
			return false;
	}
	
	public static void set_LongRunningApplications(int i)
	{
		LongRunningApplications.set(i);
	  
		return;
	}

	public static int get_LongRunningApplications()
	{
		return LongRunningApplications.get();
	}
	
	public static void increment_LongRunningApplications()
	{
		LongRunningApplications.incrementAndGet();
		
		return;
	}
	
	public static void decrement_LongRunningApplications()
	{
		LongRunningApplications.decrementAndGet();
		
		return;
	}
	
	
	/**
	 * Thread body. An unexpected NoSuchElementException ends it; otherwise it loops until
	 * setstop() is called.
	 */
	public void run()
	{
		QOSMsgInfo qmsg;
		
		try
		{		    
		    // Start the Pipe Watcher thread.
		    DebugMsg("QoS Controller", "Starting QOSPipeWatcher");		      
            
            // The lists are created before any worker thread so each thread gets the same
            // instances.
            QOS_Msg_List = new QOSMsgList(MAXQOSMSGS);
            
            Probe_Msg_List = new QOSMsgList(MAXQOSMSGS);
            
            Apps_Msg_List = new QOSMsgList(MAXQOSMSGS);
            
            // A failure starting any worker is only printed; the loop below still runs on
            // QOS_Msg_List.
            try
		    {  
		       QOSPipeWatcher pw = new QOSPipeWatcher(dc, null, getThreadGroup(), QOS_Msg_List, Probe_Msg_List);

		       pw.start();
		    	
	    	   // Timeouts are in milliseconds and are logged in whole minutes by integer division,
	    	   // so 90000 ms shows as 1 minute.
	    	   DebugMsg("QoS Controller", "QOS_PROBE_TIMEOUT=" + dc.GetQOSProbeTimeout()/(1000 * 60) + " minutes");
           	   DebugMsg("QoS Controller", "QOS_SHUTDOWN_TIMEOUT=" + dc.GetQOSShutdownTimeout()/(1000 * 60) + " minutes");
           	   DebugMsg("QoS Controller", "QOS_RESTART_TIMEOUT=" + dc.GetQOSRestartTimeout()/(1000 * 60) + " minutes");
		       DebugMsg("QoS Controller", "QOS_APPS_TIMEOUT=" + dc.GetQOSAppsTimeout()/(1000 * 60) + " minutes");
			   DebugMsg("QoS Controller", "nsd Program Path=" + DominoController.GetNSDProgramPath());	
			   DebugMsg("QoS Controller", "QOS_RESTART_LIMIT_MAXIMUM=" + dc.getQOSRstMaximum());
			   DebugMsg("QoS Controller", "QOS_RESTART_LIMIT_PERIOD=" + dc.getQOSRstPeriod()/(1000 * 60) + " minutes");
			   DebugMsg("QoS Controller", "QOS_NOKILL=" + dc.getQOSNoKill());
			   DebugMsg("QoS Controller", "QOS_MAIL_TO=" + dc.getQOSMailTo());
			   DebugMsg("QoS Controller", "QOS_MAIL_SMTP_SERVER=" + dc.getQOSMailSmtpServer());

		       // Start the QOS controller Probe thread
		       if (!is_QOS_Probing_Disabled()) {
		    	   qosProbe = new QOSProbeThread(dc, null, getThreadGroup(), "qos", QOS_Msg_List, Probe_Msg_List, QoSOutFile);
		       
		    	   qosProbe.start();
		       }
		       
		       // Start the QOS controller Apps thread
		       qosAppsThread = new QOSAppsThread(dc, getThreadGroup(), QOS_Msg_List, Apps_Msg_List, QoSOutFile);

		       qosAppsThread.start();
		    } 
            catch (Exception exc)
            {
			   exc.printStackTrace();
		    }
		    
			// Reading starts from the list's current index; hasNewElements and nextIndex move the
			// cursor forward from there.
			QOSmsgIndex = QOS_Msg_List.curIndex();
		    
		    // Each pass sleeps, drains every new message, then runs the hold, timer and
		    // process-alive checks in that order.
		    while(true)
		    {
		        try 
		        {
		            // Wait 2 sec
		            Thread.sleep(2000);
		        }
		        catch (InterruptedException ex) 
		        {
		        	//main thread has been interrupted
		        }

		        if(stopflag)
		        {
		            break;
		        }
		        		        
		        //process any new qos message
		        
		        while (QOS_Msg_List.hasNewElements(QOSmsgIndex) == true) {
                
		        	// The cursor moves before the read, so a null slot is skipped by the continue
		        	// without being read again.
		        	QOSmsgIndex = QOS_Msg_List.nextIndex(QOSmsgIndex);
		
		        	qmsg = QOS_Msg_List.readElement(QOSmsgIndex) ;
		        	
		        	if (qmsg == null) {
		        		continue;
		        	}
		        	
	                String OpMsg =  qmsg.OpMsg();
	                String Type = qmsg.Type();

	                // ObjectType and ObjectValue are left out when null or empty, but ObjectType2
	                // and ObjectValue2 only when null; a START/QOS message with no objects logs as
	                // "OpMsg=START Type=QOS TimeDate=…".
	                String qos_msg = "OpMsg=" + OpMsg + " Type=" + Type;
	                
	                if (qmsg.ObjectType() != null && !qmsg.ObjectType().equals("")) {
	                	qos_msg = qos_msg.concat(" ObjectType=" + qmsg.ObjectType());
	                }
	                
                    if (qmsg.ObjectValue() != null && !qmsg.ObjectValue().equals("")) {
            	    	qos_msg = qos_msg.concat(" ObjectValue=" + qmsg.ObjectValue());
                    } 
	                
                    if (qmsg.ObjectType2() != null) {
			        	qos_msg = qos_msg.concat(" ObjectType2=" + qmsg.ObjectType2());
                    } 
	                    
                    if (qmsg.ObjectValue2() != null) {
		    	    	qos_msg = qos_msg.concat(" ObjectValue2=" + qmsg.ObjectValue2());
                    } 
                    
                    qos_msg = qos_msg.concat(" TimeDate=" + qmsg.TimeDate());
                    
                    //check triggeredFailover flag if CRASH message
                    
                    if(OpMsg.compareTo("CRASH") != 0 || !triggeredFailover){
	    	                    DebugMsg("QoS Controller", qos_msg);
                    }
		        		
                    //Process start requests.
                    if (OpMsg.compareTo("START") == 0 )
                    {
                    	// A full QoS start resets shared and server state and tells the apps
                    	// thread to CLEAR. The restart limit and the disabled flag are only reset
                    	// when DominoStarter reports no auto start.
                    	if (Type.compareTo("QOS") == 0) {
                    		reset_QoS();
                    		reset_Server();
                    		
                    		if (!DominoStarter.isDominoAutoStarted()) { //domino process is managed by domino console
                    			resetLimitation();
                    			set_QOS_Probing_Disabled(false);
                    		}
                    		

                    		// reset_Server already cleared restart; restartTime is also dropped so
                    		// no stale restart window remains.
                    		restart = false;
                    		restartTime = null;
                    		
                    		qmsg = new QOSMsgInfo("CLEAR", null);
                    		
                    		Apps_Msg_List.addElement(qmsg);
                    		
                    		continue;
                    	}
                    	
                    	// A server start only resets lifecycle tracking and raises the
                    	// probe-restart flag.
                    	if (Type.compareTo("SERVER") == 0) {
                    		reset_Server();
                    		
                    		continue;
                    	}
                    	
                    	// A database job start becomes an ADD for the apps thread whose ObjectType
                    	// holds the database name, e.g. START/COMPACT with ObjectType=DB and
                    	// ObjectValue=mail.nsf becomes ADD/COMPACT with ObjectType=mail.nsf. Any
                    	// other ObjectType is ignored without a log line.
                    	if (Type.compareTo("FIXUP") == 0 || Type.compareTo("COMPACT") == 0 ||
                    			Type.compareTo("DBPURGE") == 0 || Type.compareTo("BACKUP") == 0 || Type.compareTo("DBCOPY") == 0) {
                    		
                    		if (qmsg.ObjectType() != null) {                    			
                    			
                    			if (qmsg.ObjectType().compareTo("DB") == 0) {
                			
		                    		if (qmsg.ObjectValue() != null) {
		                    			QOSMsgInfo dmsg = new QOSMsgInfo("ADD", Type);
		                    			dmsg.ObjectType = qmsg.ObjectValue();
	                    		
		                    			Apps_Msg_List.addElement(dmsg);
		                    		} else {
		                    			DebugMsg("QoS Controller", "No database name set for\nOpMsg =" +
		                                		OpMsg + " Type =" + Type + "\nObjectType =" + qmsg.ObjectType());
		                    		}
                    			}
                    		}
                    		
                    		continue;
                    	}

                        DebugMsg("QoS Controller", "Unknown START event: OpMsg =" +
                            		OpMsg + " Type =" + Type);
                    	
                    	continue;
                    }
                    
                    //Process update requests. Note: These are only for databases.
                    
                    if (OpMsg.compareTo("PROGRESS") == 0 )
                    {
                    	// Any Type is forwarded as an UPDATE; ObjectValue is copied even when
                    	// null.
                    	QOSMsgInfo dmsg = new QOSMsgInfo("UPDATE", Type);
                		dmsg.ObjectType = qmsg.ObjectValue();
                		
                		Apps_Msg_List.addElement(dmsg);

                    	continue;
                    }

                    //Process crash requests.
                    
                    if (OpMsg.compareTo("CRASH") == 0) {
                    	// Only a QoS crash naming a ServerName clears triggeredFailover or logs
                    	// the server name. Every CRASH, whatever its Type, then stops probing,
                    	// clears readiness and starts the five-minute crash timer.
                    	if (Type.compareTo("QOS") == 0) {
                    		if(qmsg.ObjectType() != null){
                    			if(qmsg.ObjectType().compareTo("ServerName") == 0){
                    				if(triggeredFailover){
                    					triggeredFailover = false;
                    				}
                    				else{
                    					if(qmsg.ObjectValue() != null)
                    						DebugMsg("QoS Controller", "Server " + qmsg.ObjectValue() + " has crashed.");
                        			}
                    			}
                    		}
                    	}
                    	deactivate_Probing();
                    	
                    	set_SERVER_Ready(false); 
                    	crashed = true;
                    	crashTime = new Date();

                    	continue;
                    }

                    //Process end requests.
                    
                    if (OpMsg.compareTo("END") == 0) {
                    	// Unlike START QOS, END QOS always resets the restart limit and re-enables
                    	// probing.
                    	if (Type.compareTo("QOS") == 0) {
                    		reset_QoS();
                    		
                    		resetLimitation();
                    		set_QOS_Probing_Disabled(false);

                    		// reset_Server clears restart, so a pending restart is set again and
                    		// shutdown tracking starts fresh; the shutdown timeout path then
                    		// applies to it.
                    		if (restart) {
	                    		reset_Server();

	                    		restart = true;
	                    		shutdownInitiated = true;
	                    		shutdownTime = new Date();
                    		} else {
                    			reset_Server();
                    		}
                    		
                    		qmsg = new QOSMsgInfo("CLEAR", null);
                    		
                    		Apps_Msg_List.addElement(qmsg);
                    		
                    		continue;
                    	}
                    	
                    	// Probing stops and readiness clears before the detail is examined, for
                    	// both a plain shutdown and a restart.
                    	if (Type.compareTo("SERVER") == 0) {
                    		deactivate_Probing();
                    		set_SERVER_Ready(false);
                    		if (qmsg.ObjectType() != null) {
	                    		if (qmsg.ObjectType().compareTo("Detail") == 0) {
	                    			if (qmsg.ObjectValue() != null) {
	                    				// A restart opens the restart window instead of shutdown
	                    				// tracking; the continue skips the shutdown flags below.
	                    				if (qmsg.ObjectValue().compareTo("Restart") == 0) {
			                    			restart = true;
			                    			restartTime = new Date();
	
			                    			continue;
	                    				}
	                    			}
	                    		}
                    		}
                    		
                       		shutdownInitiated = true;
                    		shutdownTime = new Date();

                    		continue;
                    	}
                    	
                    	// The end of a database job is the REMOVE counterpart of the ADD sent at
                    	// START, keyed by the same database name.
                    	if (Type.compareTo("FIXUP") == 0 || Type.compareTo("COMPACT") == 0 ||
                    			Type.compareTo("DBPURGE") == 0 || Type.compareTo("BACKUP") == 0 || Type.compareTo("DBCOPY") == 0) {
                    		
                    		if (qmsg.ObjectType() != null) {
                       			if (qmsg.ObjectType().compareTo("DB") == 0) {
                  		
                       				if (qmsg.ObjectValue() != null) {
                       					QOSMsgInfo dmsg = new QOSMsgInfo("REMOVE", Type);
                       					dmsg.ObjectType = qmsg.ObjectValue();

                       					Apps_Msg_List.addElement(dmsg);
                       				} else {
                       					DebugMsg("QoS Controller", "No database name set for\nOpMsg =" +
                   	                    		OpMsg + " Type =" + Type + "\nObjectType =" + qmsg.ObjectType());
                       				}
                    			}
                    		}
                    		
                    		continue;
                    	}

                    	DebugMsg("QoS Controller", "Unknown END event: OpMsg =" +
                    		OpMsg + " Type =" + Type);
                    	
                    	continue;
                    }
                    
                    //Process warning requests.
                    if (OpMsg.compareTo("WARNING") == 0) // No kill action at present
                    {
                    	// Only logged; the nested checks require ObjectType OpenRefcnt and
                    	// ObjectType2 Detail before the count in ObjectValue2 is printed.
                    	if (Type.compareTo("DBOPEN") == 0 ) {
                    		if (qmsg.ObjectType() != null) {  // "OpenRefcnt"
                    			if (qmsg.ObjectType().compareTo("OpenRefcnt") == 0) {
                    				
                           	    	if (qmsg.ObjectType2() != null) { // "Detail"
                           	    		if (qmsg.ObjectType2().compareTo("Detail") == 0) {
                           	    			if (qmsg.ObjectValue2() != null) {
                           	    			    
	                                   	    	DebugMsg("QoS Controller", "WARNING: Database open reference count for " +
                    	                    		qmsg.ObjectValue() + " is at " + qmsg.ObjectValue2());
                           	    			}
                    	    		    }
                    	    	    }
                    		    }
                    	    }
                   	    }
                    	  
                    	continue;
                    }

                    //Process alert requests.
                    if (OpMsg.compareTo("ALERT") == 0)
                    {
                    	// Logged only, and only for Type TRANSACTIONS.
                    	if (Type.compareTo("TRANSACTIONS") == 0 ) {
                    		DebugMsg("QoS Controller", "QoS has detected a dangerous transactions/minute trend.");
                    		
                    		// No kill action at present 
                    	}
                    	  
                      	continue;
                    }

                    //Process error requests.
                    if (OpMsg.compareTo("ERROR") == 0)
                    {
                    	// Logs the error code only for Type DISK with ObjectType ErrorCode.
                    	if (Type.compareTo("DISK") == 0 ) /* Only one disk error message */ {
                    		
                    		if (qmsg.ObjectType() != null) { // "ErrorCode"
                    			if (qmsg.ObjectType().compareTo("ErrorCode") == 0) {
                    				if (qmsg.ObjectValue() != null) {
                    				   	DebugMsg("QoS Controller", "DISK ERROR: " + qmsg.ObjectValue());

                    				   	// No kill action at present     
                    		    	}
                    			}
                    	    }	                 	    
                   	    }
                    	
                    	continue;
                    }
                    	
                    if (OpMsg.compareTo("DISK HIGH RUNQUEUE") == 0)
                    {
                    	// Logs the overloaded device only for Type DISK with ObjectType DiskName.
                    	if (Type.compareTo("DISK") == 0 ) {
                    		
                    		if (qmsg.ObjectType() != null) { // "DiskName"
                    			if (qmsg.ObjectType().compareTo("DiskName") == 0) {
                    				if (qmsg.ObjectValue() != null) {
                    				   	DebugMsg("QoS Controller", "DISK ERROR: Overload on device " + qmsg.ObjectValue());

                    				   	// No kill action at present     
                    		    	}
                    			}
                    	    }	                 	    
                   	    }
                    	
                    	continue;
                    }

                    if (OpMsg.compareTo("LOW HANDLES") == 0)
                    {
                    	// This and the next two memory blocks only log, and each needs Type MEMORY
                    	// plus the matching ObjectType with a non-null ObjectValue.
                    	if (Type.compareTo("MEMORY") == 0 ) // Low Handles
                    	{
                    		if (qmsg.ObjectType() != null) { // "HandleType"
                    			if (qmsg.ObjectType().compareTo("HandleType") == 0) {
                    				if (qmsg.ObjectValue() != null) {
                       				   	DebugMsg("QoS Controller", "MEMORY: Low handles (" + qmsg.ObjectValue() + ")");

                    				   	// No kill action at present   
                    		    	}
                    			}
                    	    }
                      	}
                    	
                    	continue;
                    }
                    	
                    if (OpMsg.compareTo("LOW MEMHANDLES") == 0)
                    {
                    	if (Type.compareTo("MEMORY") == 0 ) // Low Memory Handles
                    	{
                    		if (qmsg.ObjectType() != null) { // "HandleType"
                    			if (qmsg.ObjectType().compareTo("HandleType") == 0) {
                    				if (qmsg.ObjectValue() != null) {
                    			    	DebugMsg("QoS Controller", "MEMORY: Low memory handles (" + qmsg.ObjectValue() + ")");

                    			    	// No kill action at present   
                    				}                       
                    			}                    	  
                    	    }
                      	}
                    	
                    	continue;
                    }
                    	
                    if (OpMsg.compareTo("LOW MEMORY") == 0)
                    {
                    	if (Type.compareTo("MEMORY") == 0 ) // Low Memory
                    	{
                    		if (qmsg.ObjectType() != null) { // "MemoryType"
                    			if (qmsg.ObjectType().compareTo("MemoryType") == 0) {
                    				if (qmsg.ObjectValue() != null) {
                    			    	DebugMsg("QoS Controller", "MEMORY: Low memory (" + qmsg.ObjectValue() + ")");
                    			    	
                    			    	// No kill action at present   
                    			    }                       
                    			}                    	  
                    	    }
                      	}
                    	
                    	continue;
                    }
                    	
                    if (OpMsg.compareTo("OUT OF HANDLES") == 0)
                    {
                    	// Only ObjectValue "Shared" starts a kill; the inner continue skips the
                    	// generic log line, which any other value gets instead.
                    	if (Type.compareTo("MEMORY") == 0 ) // Handles
                    	{
                    		if (qmsg.ObjectType() != null) { // "HandleType"
                    			if (qmsg.ObjectType().compareTo("HandleType") == 0) {
                           			if (qmsg.ObjectValue() != null) {
                   		        	    if (qmsg.ObjectValue().compareTo("Shared") == 0) {
		    		                       	DebugMsg("QoS Controller", "MEMORY - Out of shared dhandles.");
		    		                       	
		    		                       	// The boolean arguments passed to QOSKillerThread
		    		                       	// differ between call sites; this one and the shared
		    		                       	// memory handles case pass false then true.
		    		                       	if (!killing) {// initiate a kill
		    		                       	    killing = true;
		    		                       	    new QOSKillerThread(dc, this, QoSOutFile, false, true, "MEMORY - Out of shared dhandles.").start();
		    		                       	    triggeredFailover = true;
		    		                       	}
		    		                       	
		    		                       	continue;
		    		                    } 
                    				
                    			    	DebugMsg("QoS Controller", "MEMORY: Out of handles (" + qmsg.ObjectValue() + ")");
                        			
                                        // No kill action at present
                       		        }
                    			}
                    		}
                   	    }
                    	
                    	continue;
                    }
                        
                    if (OpMsg.compareTo("OUT OF MEMHANDLES") == 0)
                    {
                    	// Same shape as OUT OF HANDLES: shared memory handles start a kill, any
                    	// other value is only logged.
                    	if (Type.compareTo("MEMORY") == 0 ) // Memory Handles
                    	{
                    		if (qmsg.ObjectType() != null) { // "HandleType"
                    			if (qmsg.ObjectType().compareTo("HandleType") == 0) {
                    				if (qmsg.ObjectValue() != null) {
                    			    	if (qmsg.ObjectValue().compareTo("Shared") == 0) {
                	                       	DebugMsg("QoS Controller", "MEMORY - Out of shared memory handles.");
                	                       	
                	                       	if (!killing) {// initiate a kill
                	                        	killing = true;
                	                    	    new QOSKillerThread(dc, this, QoSOutFile, false, true, "MEMORY - Out of shared memory handles.").start();
                	                    	    triggeredFailover = true;
                	                    	}
                	                       	
                	                       	continue;
                	                    }

                    			    	DebugMsg("QoS Controller", "MEMORY: Out of memory handles (" + qmsg.ObjectValue() + ")");
                    			    	
                    			    	// No kill action at present   
                    			    }
                    			}
                    		}
                      	}
                    	
                    	continue;
                    }
                    	
                    if (OpMsg.compareTo("SESSION TABLE FULL") == 0)
                    {
                    	// Any NET session-table-full message starts a kill unless one is already
                    	// running.
                    	if (Type.compareTo("NET") == 0 ) // Sessions
                    	{ 	    
            		       	DebugMsg("QoS Controller", "The session table is full.");
            		       	
            		       	if (!killing) {// initiate a kill
            		       	    killing = true;
            		       	    new QOSKillerThread(dc, this, QoSOutFile, true, true, "The session table is full.").start();
            		       	    triggeredFailover = true;
            		       	}
                      	}
                    	
                    	continue;
                    }
                    	
                    if (OpMsg.compareTo("OUT OF MEMORY") == 0)
                    {
                    	// Out of MEMORY memory is only logged; out of NET memory starts a kill.
                    	if (Type.compareTo("MEMORY") == 0 ) // Memory
                    	{
                    		if (qmsg.ObjectType() != null) { // "MemoryType"
                    			if (qmsg.ObjectType().compareTo("MemoryType") == 0) {
                    			   	if (qmsg.ObjectValue() != null) {
                    		
                    			    	DebugMsg("QoS Controller", "MEMORY: Out of memory (" + qmsg.ObjectValue() + ")");
                    			    	
                    			    	// No kill action at present   
                                    }                    			
                    			}                   	  
                    	    }
                    		
                      	    continue;
                  	    }
                    	
                    	if (Type.compareTo("NET") == 0 ) // Net pool
                    	{ 	    
               		       	DebugMsg("QoS Controller", "The net pool is out of memory.");
               		       	
               		       	if (!killing) {// initiate a kill
               		       	    killing = true;
               		       	    new QOSKillerThread(dc, this, QoSOutFile, true, true, "The net pool is out of memory.").start();
               		       	    triggeredFailover = true;
               		       	}
                    	}
                    	
                    	continue;
                    }
                       
                  
                    // A probe timeout holds probing while long-running applications exist; with
                    // none, it starts a kill. Every other Type is treated as applications not
                    // making progress and always leads to a kill attempt.
                    if (OpMsg.compareTo("TIMEOUT") == 0 )
                    {
                    	if (Type.compareTo("PROBE") == 0) {
                    		DebugMsg("QoS Controller", "The controller has received a probe timeout.");
                    		
                    		if(is_LongRunningApplications()){
                    			DebugMsg("QoS Controller", "There are long running applications - probing will pause until they have completed.");
                    			// The end of each pass checks holdprobes and re-activates probing
                    			// once the count drops to zero.
                    			holdprobes = true;
                    		}else{
                        		if (!killing) {// initiate a kill
                           		    killing = true;
                       		    	new QOSKillerThread(dc, this, QoSOutFile, true, true, "The controller has received a probe timeout.").start();
                       		    	triggeredFailover = true;
                       		    }
                    		}
                    		
                    		continue;                    		
                    	} else {
                    	    DebugMsg("QoS Controller", "Applications are not making progress.");
                    	
                    	    if (!killing) {// initiate a kill
                    	    	killing = true;
                    	    	new QOSKillerThread(dc, this, QoSOutFile, true, true, "Applications are not making progress.").start();
                    	    	triggeredFailover = true;
                    	    }
                 
                    	    continue;
                    	}
                    }
                    
                    // Readiness comes first because activate_Probing only acts once the server is
                    // ready.
                    if (OpMsg.compareTo("READY") == 0 ) {
                    	if (Type.compareTo("SERVER") == 0) {
                    	    DebugMsg("QoS Controller", "Server is ready to process requests.");
               		        
                    		set_SERVER_Ready(true);
               		        
                    		activate_Probing();
                    		
                    		//remove existing QOS_NO_RESTART file
                    		File fileQOS_NO_RESTART = new File("QOS_NO_RESTART");
                    		if(fileQOS_NO_RESTART.exists()){
                    			fileQOS_NO_RESTART.delete();
                    		}
                    	}
                    	
                        continue;
                   	}
                    
                    // PAUSE and RESUME act whatever the Type.
                    if (OpMsg.compareTo("PAUSE") == 0 ) {
                    	DebugMsg("QOS Controller", "Probing has been paused. It will not start until it resumes.");
                    	
                    	deactivate_Probing(true);
                    	
                        continue;
                   	}
                    
                    if (OpMsg.compareTo("RESUME") == 0 ) {
                    	DebugMsg("QOS Controller", "Probing has been resumed. ");
                    	
                    	activate_Probing(true);
                    	
                    	continue;
                    }
                    
                    // Sends a test message through sendMailNotifyWithOrigin, which recognises this
                    // exact text as a test.
                    if (OpMsg.compareTo("MAIL") == 0) {
                    	
                    	DebugMsg("QoS Test", "Test mail about SMTP mail configurations of QoS.");
                    	
                    	sendMailNotifyWithOrigin("Test mail about SMTP mail configurations of QoS.");
                    	continue;
                    }
                    
                    // A test restarts the server through the killer thread unless long-running
                    // applications exist, in which case only the mail is sent.
                    if (OpMsg.compareTo("TEST") == 0 ) {
                    	
                    	DebugMsg("QoS Test", "Test the functionality of QoS.");
                    	
                        if(is_LongRunningApplications() == false){
                    		if (!killing) {// initiate a kill
                       		    killing = true;
                   		    	new QOSKillerThread(dc, this, QoSOutFile, true, true, "Test the functionality of QoS.").start(); 
                   		    	triggeredFailover = true;
                   		    }
                		}else{
                			sendMailNotifyWithOrigin("Test the functionality of QoS.");
                			
                			DebugMsg("QoS Test", "QoS test: There are long running applications, don't restart the server.");
                		}
                	
                    	continue;                    	
                    }

                    // Goes to the console only, not to the output file.
                    ErrorMsg("QoS Controller", "Unknown QoS event: " + OpMsg);
		        }
		        
		        // Clears the hold once no long-running applications remain; activate_Probing still
		        // needs the server to be ready.
		        if(holdprobes){
		        	if(is_LongRunningApplications() == false){
		        		holdprobes = false;
		        		activate_Probing();
		        	}
		        }

		        // Look for crashes and hangs

		    	if (shutdownInitiated) {
		    		if (DominoStarter.isDominoRunning()) {
			    		// Past the shutdown timeout with the process still up: a restart uses a
			    		// killer thread, a plain shutdown kills the server directly through the
			    		// NSD command.
			    		if (new Date().getTime() - shutdownTime.getTime() > dc.GetQOSShutdownTimeout()) { // Shutdown timeout
			    			if (!killing) { // Start killer if not already started
			    	    		DebugMsg("QoS Controller", "Server shutdown is taking too long.");
			    
			    	    		killing = true;
			                    if (restart) {
			                        new QOSKillerThread(dc, this, QoSOutFile, true, false, "Server shutdown is taking too long.").start();
			                    }
                            else{
                            	DominoStarter.killServerWithNSDCmd();
                            }
			    	    	}
			    			// Reset shutdownInitiated and shutdownTime
			    			shutdownInitiated = false;
			    			shutdownTime = null;
			    			// For a restart, the restart window starts now, so the restart timeout
			    			// counts from the end of the shutdown phase.
			    			if(restart){
			    				restartTime = new Date();
			    			}
			    		}
		    		} else {
		    			// Reset shutdownInitiated and shutdownTime
		    			shutdownInitiated = false;
		    			shutdownTime = null;

		    			DebugMsg("QoS Controller", "Server shutdown is complete. QoS is clearing all shutdown tracking.");
		    			
		    			if(restart){
		                	restartTime = new Date();
		                }
		    		}
		    	} else {
		    		if (restart) { // Enter the restart logic

		    			// Past the restart timeout, a killer is started and restartTime moves to
		    			// now, so the timeout has to pass again before anything else happens here;
		    			// killing stays true until a reset.
		    			if (new Date().getTime() - restartTime.getTime() > dc.GetQOSRestartTimeout()) { // Restart timeout
		    				if (!killing) {
		    					DebugMsg("QoS Controller", "Server restart is taking too long.");
		    					
		    	        		killing = true;
		    	        		new QOSKillerThread(dc, this, QoSOutFile, true, false, "Server restart is taking too long.").start();
		    	        		restartTime = new Date();
		    				}
		    			}
		    		}  else {
		    			// Only reached with no shutdown tracked and no restart pending. Five
		    			// minutes after a CRASH a killer is started, and the crash flags are
		    			// cleared even if a kill was already running.
		    			if (crashed)
		    				if (new Date().getTime() - crashTime.getTime() > 300000) {
		    				    if (!killing) {
		    					   DebugMsg("QoS Controller", "Server has crashed.");
		    					
		    	        		   killing = true;
		    	        		   new QOSKillerThread(dc, this, QoSOutFile, false, false, "Server has crashed.").start();
		    				    }
		    				    crashTime = null;
		    				    crashed = false;
		    				}
		    		}
		    	}
		        
		        // Check whether the server process is still running
		        
		        if(is_SERVER_Ready() && !DominoStarter.isDominoRunning() && !killing){
		        	DebugMsg("QoS Controller", "The server process has terminated abnormally.");
		    		
		        	killing = true;
		        	new QOSKillerThread(dc, this, QoSOutFile, true, true, "The server process has terminated abnormally.").start();
		        	triggeredFailover = true;
		        }

		    } // end while
		    
		} 
		catch(NoSuchElementException e)
		{			
			e.printStackTrace();
		}			
	    
	} // end run

    //errMsg is either one of the QoS test messages
    //"Test the functionality of QoS."
    //or
	//"Test mail about SMTP mail configurations of QoS."
    //or the reason of a kill
    public void sendMailNotifyWithOrigin(String errMsg){
   	 
   	// Only the two exact test texts count as tests; any other text is treated as a kill reason and
   	// gets the "critical exception" subject.
   	boolean isTest = "Test the functionality of QoS.".equals(errMsg) 
        	|| "Test mail about SMTP mail configurations of QoS.".equals(errMsg) ? true : false;
   	String origin = isTest? "QoS Test": "QoS Kill";
   	
   	// Without a recipient or SMTP server the mail is skipped, and only a log line records that.
   	if(dc.getQOSMailTo() == null || dc.getQOSMailSmtpServer() == null){
   		DebugMsg(origin, "Can't send notification mail with null value");   
   		
   		return;
   	}
   	
   	String subj = "";
   	if(isTest){
   		subj = "Domino [" + dc.getSrvrName() + "] " + errMsg;
   	}else{   	
   		subj = "Domino [" + dc.getSrvrName() + "] " + "critical exception: " + errMsg;
   	}
   	
   	StringBuffer content = new StringBuffer();
   	content.append("Server information:").append("\n");
   	content.append("HostName=").append(dc.getHostName()).append("\n");			
   	content.append("Address=").append(dc.getHostAddress()).append("\n");    	
   	content.append("Domain=").append(dc.getSrvrDomain()).append("\n");
   	content.append("Title=").append(dc.getSrvrTitle()).append("\n");

   	// The sender is a fixed local part at the server's domain.
   	String from = "QoSMailNotifier" + "@" + dc.getSrvrDomain();
   	
   	DebugMsg(origin, "Send notification mail from " + from + " to " + dc.getQOSMailTo());

   	try {   		
   		// specify the out file to deliver as attachment:
   		Vector fileList = new Vector();

   		// With attachments enabled, the session output file always goes first, then the normal and
   		// meta logs if those log types are on.
   		if(dc.getQOSMailTakeAttachment()) { // take attachments only if configured
   			fileList.add(QoSOutFile);
   		
   			if (dc.getDominoLogger().isLogTypeNormal()) {
   				fileList.add(dc.getDominoLogger().getNormLogFile());
   			}
   			if (dc.getDominoLogger().isLogTypeMeta()) {
   				fileList.add(dc.getDominoLogger().getMetaLogFile());
   			}
   		}
   		
   		MailNotify.sendMail(
   				from, 
   				dc.getQOSMailTo(), 
   				subj, 
   				content.toString(), 
   				fileList.toArray(), 
   				dc.getQOSMailSmtpServer()
   		);
   			
   		DebugMsg(origin, "Successfully sent notification mail to [" + dc.getQOSMailTo() + "]");	
   	} catch (Throwable e) {
   		DebugMsg(origin, "Failed sent notification mail to [" + dc.getQOSMailTo() + "] with errors: " + e.getMessage());   		
   	}    	            
    } // end sendMailNotifyWithOrigin
   
    // checkLimitation checks against the limitation of server restarts
    public boolean checkLimitation(){
	    	long totalInterval = 0;
	    	long currentPoint = 0;
	    	// With the limit turned off, nothing is recorded and lastKilledTime does not move.
	    	if(!dc.getQOSRstLimitEnable()){
	    		return false;
	    	}
		    
	    	// time interval = current killedTime -  last killedTime
	    	synchronized(QOSController.class){
	    		if (lastKilledTime != null) { // from the second killed time
	    			currentPoint = new Date().getTime() - lastKilledTime.getTime();
	    			
	    			// When full, the newest interval is added and the oldest dropped, keeping the
	    			// size at the maximum.
	    			if (timepoint.size() >= dc.getQOSRstMaximum()) {
	    				timepoint.offer(new Long(currentPoint));
	    				timepoint.poll();
	    			} else {
	    				timepoint.offer(new Long(currentPoint));
	    			}
	    	        
	    			// The sum only runs once the queue is full; until then totalInterval stays 0
	    			// and the result is false.
	    			if (timepoint.size() == dc.getQOSRstMaximum()) {
		    			Iterator it = timepoint.iterator();
		    			while(it.hasNext()){
		    				Long tp = (Long)it.next();
		    				totalInterval += tp.longValue();
		    			}
		    		}
	    		}
	    		
	            // Taken for every recorded call, including the first, which only stores this time.
	            lastKilledTime = new Date();
	    	}
    	
    	// A zero sum means fewer intervals than the maximum, or none at all; that is not treated
    	// as reaching the limit.
    	if(totalInterval == 0){
    		return false;
    	}
		    
	    if(totalInterval <= dc.getQOSRstPeriod()){ // reach the maximum count
	    	return true;
	    }else{
	    	return false;
	    }	      
    } // end checkLimitation
 
    /**
     * Forgets every recorded kill, so counting starts again from the next checkLimitation call;
     * run() calls this on END QOS and on some START QOS messages.
     */
    public void resetLimitation(){
    	synchronized(QOSController.class){
			lastKilledTime = null;
			timepoint.clear();
		}	
    }
    
	/**
	 * Each call opens the output file in append mode, writes one timestamped line and closes it,
	 * so lines from different calls are not held in a shared buffer.
	 */
	private static void DebugMsg(String module, String msg)
    {
  	  try{
    	    String mytime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());

    	    final FileWriter fw = new FileWriter(QoSOutFile, true);

    	    final BufferedWriter writer = new BufferedWriter(fw);

    	    writer.write(mytime + " " + module + ": " + msg);

    	    writer.newLine();   /*Add new line*/

    	    writer.flush();

    	    writer.close();
    	}catch(IOException e){
    		// eat up the exception
    	}
	       
        if (DebugOn > 0) {
          PrintMsg (module, msg, true);
	    }
    }
    
	/**
	 * Error messages go to the console only, whatever DebugOn is.
	 */
	private static void ErrorMsg(String module, String msg)
    {
        PrintMsg (module, msg, true);
    }
    
    //Print to screen
	private static void PrintMsg(String module, String msg, boolean print2screen)
    {
        // Same timestamp format as the lines DebugMsg writes to the file.
        String mytime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
           
        System.out.println(mytime + " " + module + ": " + msg);
    }	
}
