package lotus.domino.console;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Starts the Domino server process, connects its streams to the controller and keeps the state
 * of the one Domino server that the other classes query and set.
 */
public class DominoStarter extends Thread
{
	// state of the Domino server process
	private static volatile boolean dominoRunning = false;
	private static volatile boolean dominoServing = false;
	private static volatile boolean dominoQuiting = false;
	private static volatile boolean dominoWaiting = false;
	private static volatile boolean dominoAutoStarted = false;
	private static volatile boolean faultRecovery = false;
	private static volatile boolean reset_noteslog = false;
	private static int startCount = 0;

	// the server output is also kept in noteslog/notes.log while the z/OS native console is in use
	private static final boolean nativeConsoleRunning = (System.getProperty("zOSNativeConsoleActive") != null);

	protected DominoController dc;
	private boolean autoStarted;

	private DominoInputReader inputReader;
	private DominoErrorReader errorReader;
	private DominoWriter writer;

	public DominoStarter(DominoController dc, boolean autoStarted)
	{
		super(new ThreadGroup("DominoServer"), "DominoStarter");
		this.dc = dc;
		this.autoStarted = autoStarted;
	}

	public static boolean isDominoRunning()
	{
		return dominoRunning;
	}

	public static boolean isDominoServing()
	{
		return dominoServing;
	}

	public static void setDominoIsServing(boolean serving)
	{
		dominoServing = serving;
	}

	public static void setDominoIsQuiting(boolean quiting)
	{
		dominoQuiting = quiting;
	}

	public static boolean isDominoWaiting()
	{
		return dominoWaiting;
	}

	public static void setDominoIsWaiting(boolean waiting)
	{
		dominoWaiting = waiting;
	}

	public static boolean isDominoAutoStarted()
	{
		return dominoAutoStarted;
	}

	public static boolean isDominoNativeConsoleRunning()
	{
		return nativeConsoleRunning;
	}

	public static boolean isResetNoteslog()
	{
		return reset_noteslog;
	}

	public static void set_reset_noteslog(boolean reset)
	{
		reset_noteslog = reset;
	}

	// the next end of the server is not to be recovered (it is asked for)
	public static void stopFaultRecovery()
	{
		faultRecovery = false;
	}

	// Kill the Domino server with the cleanup command
	public static void killServer()
	{
		stopFaultRecovery();
		runCommand(DominoController.getCleanupCmd());
	}

	// Kill the Domino server with NSD, which also collects the diagnostics
	public static void killServerWithNSDCmd()
	{
		stopFaultRecovery();
		runCommand(DominoController.GetNSDProgramPath() + " -kill");
	}

	private static void runCommand(String command)
	{
		StringTokenizer st = new StringTokenizer(command);
		Vector<String> cmd = new Vector<String>();
		while (st.hasMoreTokens())
			cmd.add(st.nextToken());
		try
		{
			new ProcessBuilder(cmd).inheritIO().start().waitFor();
		}
		catch (IOException e)
		{
			System.out.println(command + ": " + e.getMessage());
		}
		catch (InterruptedException e)
		{
		}
	}

	// Only one Domino server runs at a time: a starter finding one running does nothing
	public void start()
	{
		synchronized (DominoStarter.class)
		{
			if (dominoRunning)
				return;
			dominoRunning = true;
		}
		super.start();
	}

	public void run()
	{
		Vector args = dc.getProgramArgs();
		String[] cmdarray = new String[args.size() + 1];
		cmdarray[0] = dc.getProgramName();
		for (int i = 0; i < args.size(); i++)
			cmdarray[i + 1] = (String) args.elementAt(i);

		// commands left from a previous server are not for this one
		dc.getDominoCmdList().clear();
		dominoServing = false;
		dominoQuiting = false;
		dominoWaiting = false;
		dominoAutoStarted = autoStarted;
		faultRecovery = true;
		if (startCount++ > 0)
			reset_noteslog = nativeConsoleRunning;

		Process p;
		try
		{
			p = Runtime.getRuntime().exec(cmdarray);
		}
		catch (IOException e)
		{
			System.out.println(cmdarray[0] + ": " + e.getMessage());
			dc.setDominoExitStatus(-1);
			dominoRunning = false;
			return;
		}

		connect(p);

		int status;
		for (;;)
		{
			try
			{
				status = p.waitFor();
				break;
			}
			catch (InterruptedException e)
			{
			}
		}

		disconnect();

		boolean served = dominoServing;
		boolean askedFor = dominoQuiting || !faultRecovery;
		// QoS reads the server's END events late: tell it now that this end is no fault
		if (askedFor)
			QOSController.set_SERVER_Ready(false);
		dominoServing = false;
		dominoQuiting = false;
		dominoWaiting = false;
		dc.setDominoExitStatus(status);
		dominoRunning = false;

		// a server that ended by itself: restart it (fault recovery) when it had come up,
		// otherwise a controller running as a service ends with it
		if (!askedFor)
		{
			if (served)
			{
				if (DominoController.osTypeOS400)
					new OS400DominoStarter(dc, true).start();
				else
					new DominoStarter(dc, true).start();
			}
			else if (dc.NTServiceMode())
			{
				// the logger and the consoles poll the message list: let them take the last lines
				try
				{
					sleep(500);
				}
				catch (InterruptedException e)
				{
				}
				dc.shutdown();
			}
		}
	}

	// the readers and the writer of the server's streams, all in this starter's thread group
	protected void connect(Process p)
	{
		inputReader = new DominoInputReader(dc, dc.getMsgList(), p.getInputStream());
		errorReader = new DominoErrorReader(dc.getMsgList(), p.getErrorStream());
		writer = new DominoWriter(dc, p.getOutputStream());
		inputReader.start();
		errorReader.start();
		writer.start();
	}

	// the server has ended: let the readers take its last lines, stop the writer
	protected void disconnect()
	{
		try
		{
			inputReader.join(5000);
			errorReader.join(5000);
		}
		catch (InterruptedException e)
		{
		}
		writer.setstop();
	}
}
