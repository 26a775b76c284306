package lotus.domino.console;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

// Started by the QOS controller when the server has to be ended:
// ends it through NSD (which also collects the diagnostics) or through the
// cleanup command, starts it again unless the restart limit has been
// reached (then the file QOS_NO_RESTART is written), and sends the
// notification mail with the reason.
// A failover is a kill that QoS itself triggered on a running server;
// only these count against QOS_RESTART_LIMIT_MAXIMUM.
// With QOS_NOKILL=1 the server is left alone and only the mail is sent.

class QOSKillerThread extends Thread
{
	private static AtomicBoolean Kill_Complete;

	private DominoController dc;
	private QOSController qc;
	private String QoSOutFile;
	private boolean useNSD;
	private boolean failover;
	private String reason;

	static
	{
		Kill_Complete = new AtomicBoolean();
	}

	public QOSKillerThread(DominoController dc, QOSController qc, String qosOutFile, boolean useNSD, boolean failover, String reason)
	{
		setName("QOSKillerThread");

		this.dc = dc;
		this.qc = qc;
		QoSOutFile = qosOutFile;
		this.useNSD = useNSD;
		this.failover = failover;
		this.reason = reason;
	}

	public static void set_Kill_Complete(boolean b)
	{
		Kill_Complete.set(b);
	}

	public void run()
	{
		DebugMsg("Reason: " + reason);

		if (dc.getQOSNoKill())
		{
			DebugMsg("QOS_NOKILL=1: the server is not ended.");

			qc.sendMailNotifyWithOrigin(reason);
			qc.killing = false; // the server runs on: the next fault sends its mail too
			set_Kill_Complete(true);
			return;
		}

		// checkLimitation() records this kill, so ask it once only
		boolean noRestart = failover && qc.checkLimitation();

		if (useNSD)
		{
			DebugMsg("Ending the server with " + DominoController.GetNSDProgramPath());
			DominoStarter.killServerWithNSDCmd();
		}
		else
		{
			DebugMsg("Ending the server with " + DominoController.getCleanupCmd());
			DominoStarter.killServer();
		}

		if (!waitForServerEnd() && useNSD)
		{
			DebugMsg("The server is still running. Ending it with " + DominoController.getCleanupCmd());
			DominoStarter.killServer();
			waitForServerEnd();
		}

		if (DominoStarter.isDominoRunning())
		{
			DebugMsg("The server could not be ended.");
		}
		else if (noRestart)
		{
			DebugMsg("The server has been restarted " + dc.getQOSRstMaximum() + " times within " +
					dc.getQOSRstPeriod() / (1000 * 60) + " minutes. It is not restarted.");

			try
			{
				BufferedWriter writer = new BufferedWriter(new FileWriter("QOS_NO_RESTART"));
				writer.write(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + reason);
				writer.newLine();
				writer.close();
			}
			catch (IOException e)
			{
				DebugMsg("Can't write QOS_NO_RESTART: " + e.getMessage());
			}
		}
		else
		{
			DebugMsg("Restarting the server.");

			if (DominoController.osTypeOS400)
				new OS400DominoStarter(dc, true).start();
			else
				new DominoStarter(dc, true).start();
		}

		qc.sendMailNotifyWithOrigin(reason);

		set_Kill_Complete(true);
	}

	// wait up to QOS_SHUTDOWN_TIMEOUT for the server process to end
	private boolean waitForServerEnd()
	{
		long end = new Date().getTime() + dc.GetQOSShutdownTimeout();

		while (DominoStarter.isDominoRunning() && new Date().getTime() < end)
		{
			try
			{
				sleep(1000);
			}
			catch (InterruptedException ie)
			{
				break;
			}
		}

		return !DominoStarter.isDominoRunning();
	}

	private void DebugMsg(String msg)
	{
		try
		{
			String mytime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());

			BufferedWriter writer = new BufferedWriter(new FileWriter(QoSOutFile, true));

			writer.write(mytime + " QoS Kill: " + msg);
			writer.newLine();
			writer.flush();
			writer.close();
		}
		catch (IOException e)
		{
			// eat up the exception
		}
	}
}
