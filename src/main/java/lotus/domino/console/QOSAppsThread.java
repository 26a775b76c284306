/*
 * Every two seconds the thread reads the Apps list entries added since its last index and applies
 * each one to the apps map. The same steps keep the long-running-applications count on
 * QOSController in step with the map, and a timeout sweep follows. A TIMEOUT goes out once per
 * application, until an UPDATE clears timedOut. The unsynchronized HashMap is used only from
 * run(), through processMsg and checkTimeouts.
 */
package lotus.domino.console;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Keeps track of the long running applications (fixup, compact, dbpurge,
// backup, dbcopy) that the server reports. QOSController hands them over
// in the Apps list as ADD/UPDATE/REMOVE (task in Type, database in
// ObjectType) and CLEAR. An application that has not made progress for
// QOS_APPS_TIMEOUT is reported to the QOS controller as a TIMEOUT event.

class QOSAppsThread extends Thread
{
	private DominoController dc;
	private QOSMsgList QOS_Msg_List;
	private QOSMsgList Apps_Msg_List;
	private int AppsMsgIndex;
	private String QoSOutFile;
	private boolean stopflag = false;

	// key "<task> <database>" -> App
	private HashMap apps = new HashMap();

	private static class App
	{
		String type;
		String db;
		Date lastProgress;
		boolean timedOut;

		App(String type, String db)
		{
			this.type = type;
			this.db = db;
			lastProgress = new Date();
		}
	}

	public QOSAppsThread(DominoController dc, ThreadGroup tg, QOSMsgList qosMsgList, QOSMsgList appsMsgList, String qosOutFile)
	{
		super(tg, "QOSAppsThread");

		this.dc = dc;
		QOS_Msg_List = qosMsgList;
		Apps_Msg_List = appsMsgList;
		QoSOutFile = qosOutFile;
		// Reading starts from the list's current index, and only entries after it are handled.
		AppsMsgIndex = Apps_Msg_List.curIndex();
	}

	public void setstop()
	{
		stopflag = true;
		interrupt();
	}

	public void run()
	{
		while (!stopflag)
		{
			try
			{
				sleep(2000);
			}
			catch (InterruptedException ie)
			{
			}

			// Checked again after the sleep, so a setstop() during the sleep processes no further
			// messages.
			if (stopflag)
				break;

			while (Apps_Msg_List.hasNewElements(AppsMsgIndex))
			{
				AppsMsgIndex = Apps_Msg_List.nextIndex(AppsMsgIndex);

				QOSMsgInfo amsg = Apps_Msg_List.readElement(AppsMsgIndex);

				if (amsg == null)
					continue;

				processMsg(amsg);
			}

			checkTimeouts();
		}
	}

	private void processMsg(QOSMsgInfo amsg)
	{
		String op = amsg.OpMsg();
		// The task and the database together name one application, for example "compact mail.nsf".
		String key = amsg.Type() + " " + amsg.ObjectType();

		if (op.compareTo("CLEAR") == 0)
		{
			apps.clear();
			// CLEAR sets the count straight to zero instead of decrementing once per entry.
			QOSController.set_LongRunningApplications(0);
		}
		else if (op.compareTo("ADD") == 0)
		{
			// A repeated ADD for a known key only refreshes its progress time, so the count is
			// raised once per map entry.
			if (!apps.containsKey(key))
			{
				apps.put(key, new App(amsg.Type(), amsg.ObjectType()));
				QOSController.increment_LongRunningApplications();
			}
			else
			{
				((App) apps.get(key)).lastProgress = new Date();
			}
			DebugMsg(amsg.Type() + " started on " + amsg.ObjectType() + ".");
		}
		else if (op.compareTo("UPDATE") == 0)
		{
			App app = (App) apps.get(key);
			// An UPDATE for an application that was never added is ignored.
			if (app != null)
			{
				app.lastProgress = new Date();
				app.timedOut = false;
			}
		}
		else if (op.compareTo("REMOVE") == 0)
		{
			// The count is lowered only when an entry was really removed, so a REMOVE for an
			// unknown key leaves it unchanged.
			if (apps.remove(key) != null)
			{
				QOSController.decrement_LongRunningApplications();
				DebugMsg(amsg.Type() + " ended on " + amsg.ObjectType() + ".");
			}
		}
	}

	private void checkTimeouts()
	{
		long now = new Date().getTime();

		Iterator it = apps.entrySet().iterator();
		while (it.hasNext())
		{
			App app = (App) ((Map.Entry) it.next()).getValue();

			if (app.timedOut)
				continue;

			// The timeout is in milliseconds; with 1800000 the message says 30 minutes, and the
			// division drops any remainder.
			if (now - app.lastProgress.getTime() > dc.GetQOSAppsTimeout())
			{
				app.timedOut = true;

				DebugMsg(app.type + " on " + app.db + " has made no progress for " +
						dc.GetQOSAppsTimeout() / (1000 * 60) + " minutes.");

				QOSMsgInfo tmsg = new QOSMsgInfo("TIMEOUT", app.type);
				// The TIMEOUT event carries the task name, with ObjectType "DB" and the database
				// as the value.
				tmsg.ObjectType = "DB";
				tmsg.ObjectValue = app.db;

				QOS_Msg_List.addElement(tmsg);
			}
		}
	}

	private void DebugMsg(String msg)
	{
		try
		{
			String mytime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());

			// The QoS output file is opened in append mode for each message and closed again;
			// write errors are dropped.
			BufferedWriter writer = new BufferedWriter(new FileWriter(QoSOutFile, true));

			writer.write(mytime + " QoS Apps: " + msg);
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
