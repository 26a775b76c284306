package lotus.domino.console;

import java.util.Timer;
import java.util.Vector;

/*

One Domino service of the controller: a name under which the controller
publishes itself at the Service Binder, so that a console behind a
firewall reaches it by subscribing to the same name.

The limits are in seconds (times) and sessions (maxConAllowed); 0 means
no limit. The state tells what an administrator did with the service
since it was last applied: SVC_CHG (changed or new) or SVC_DEL (deleted).

*/

class DominoSvcObj {
	public static int	SVC_NOCHG	= 0,
				SVC_CHG		= 1,
				SVC_DEL		= 2;

	private String		name;
	private boolean		on;
	private int		maxConTime		= 0;	// seconds a session may stay connected
	private int		maxConWaitTime	= 0;	// seconds the published service waits for a subscriber
	private int		maxConAllowed	= 0;	// sessions the service accepts
	private int		maxInactiveTime	= 0;	// seconds a session may stay idle
	private int		state			= SVC_NOCHG;
	private Vector		allowedAddOns	= new Vector();

	private boolean		running			= false;	// a session runs through the binder
	private long		activeTimestamp	= 0;
	private Thread		starter			= null;		// the DominoServiceStarter publishing the service
	private int		connections		= 0;		// sessions handed over since the service was applied
	private Timer		timer			= null;
	private TimeTrackerTask	waitTask = null, conTask = null, inactiveTask = null;

	public DominoSvcObj(String name, boolean on) {
		this.name = name;
		this.on = on;
	}

	public String name() { return name; }
	public void name(String s) { name = s; }
	public boolean on() { return on; }
	public void on(boolean b) { on = b; }
	public int maxConTime() { return maxConTime; }
	public void maxConTime(int i) { maxConTime = i; }
	public int maxConWaitTime() { return maxConWaitTime; }
	public void maxConWaitTime(int i) { maxConWaitTime = i; }
	public int maxConAllowed() { return maxConAllowed; }
	public void maxConAllowed(int i) { maxConAllowed = i; }
	public int maxInactiveTime() { return maxInactiveTime; }
	public void maxInactiveTime(int i) { maxInactiveTime = i; }
	public long maxInactiveTimeInMils() { return maxInactiveTime * 1000L; }
	public int state() { return state; }
	public void state(int i) { state = i; }
	public Vector allowedAddOns() { return allowedAddOns; }
	public boolean running() { return running; }
	public void running(boolean b) { running = b; }
	public Thread starter() { return starter; }
	public void starter(Thread t) { starter = t; }
	public int connections() { return connections; }
	public void connections(int i) { connections = i; }

	public long getCurTimeInMils() {
		return System.currentTimeMillis();
	}

	public long lastActiveTimestamp() {
		return activeTimestamp;
	}

	public void setActiveTimestamp() {
		activeTimestamp = getCurTimeInMils();
	}

	// the list of services shows their names
	public String toString() {
		return name;
	}

	private synchronized Timer timer() {
		if (timer == null)
			timer = new Timer("DominoSvcObj-" + name, true);
		return timer;
	}

	// watches the published service: the starter ends when nobody subscribed in time
	public synchronized void scheduleWaitTimer(DominoController dc) {
		if (waitTask != null)
			waitTask.cancel();
		waitTask = null;
		if (maxConWaitTime <= 0)
			return;
		waitTask = new TimeTrackerTask(dc, TimeTrackerTask.MAX_CONNECT_WAIT_TIME, this);
		timer().schedule(waitTask, maxConWaitTime * 1000L);
	}

	// a session has begun: it may last maxConTime and idle maxInactiveTime
	public synchronized void scheduleSessionTimers(DominoController dc) {
		cancelTimers();
		if (maxConTime > 0) {
			conTask = new TimeTrackerTask(dc, TimeTrackerTask.MAX_CONNECTED_TIME, this);
			timer().schedule(conTask, maxConTime * 1000L);
		}
		if (maxInactiveTime > 0)
			scheduleInactiveTimer(dc, maxInactiveTimeInMils());
	}

	public synchronized void scheduleInactiveTimer(DominoController dc, long delay) {
		if (inactiveTask != null)
			inactiveTask.cancel();
		inactiveTask = new TimeTrackerTask(dc, TimeTrackerTask.MAX_INACTIVE_TIME, this);
		timer().schedule(inactiveTask, delay);
	}

	public synchronized void cancelTimers() {
		if (waitTask != null) waitTask.cancel();
		if (conTask != null) conTask.cancel();
		if (inactiveTask != null) inactiveTask.cancel();
		waitTask = conTask = inactiveTask = null;
	}
}
