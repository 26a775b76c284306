package lotus.domino.console;

/**
 * A command of the periodic-command table: sent to the session of its server
 * first after the initial delay, then at every interval (both in seconds),
 * while it is enabled and until it is stopped. A stopped command can be
 * started again (PeriodicCmdDialog restarts it after each edit); each start
 * runs a new thread. Only a server that is connected gets the command; the
 * command waits for the next interval otherwise. An interval of 0 sends it once.
 */
class PeriodicCmd {

	private DominoConsole dc;
	private String name;		// the key in the table; null once the command is deleted
	private String srvr = "";
	private String cmd = "";
	private int idelay = 1;
	private int delay = 2;
	private boolean state = false;
	private Runner runner = null;

	public PeriodicCmd(DominoConsole dc, String name) {
		this.dc = dc;
		this.name = name;
	}

	public String name() {
		return name;
	}

	public void name(String s) {
		name = s;
	}

	public String srvr() {
		return srvr;
	}

	public void srvr(String s) {
		srvr = s;
	}

	public String cmd() {
		return cmd;
	}

	public void cmd(String s) {
		cmd = s;
	}

	public int idelay() {
		return idelay;
	}

	public void idelay(int i) {
		idelay = i;
	}

	public int delay() {
		return delay;
	}

	public void delay(int i) {
		delay = i;
	}

	public boolean state() {
		return state;
	}

	public void state(boolean b) {
		state = b;
	}

	public synchronized boolean isRunning() {
		return runner != null && runner.isAlive();
	}

	public synchronized void start() {
		if (isRunning())
			return;
		runner = new Runner();
		runner.start();
	}

	public synchronized void stop() {
		if (runner != null)
			runner.setstop();
		runner = null;
	}

	// one run of the command, from start() to stop()
	class Runner extends Thread {
		private boolean stopflag = false;

		Runner() {
			super("PeriodicCmd " + name);
			setDaemon(true);
		}

		public void setstop() {
			stopflag = true;
			interrupt();
		}

		public void run() {
			try {
				sleep(idelay * 1000L);
				while (!stopflag) {
					dc.sendToServer(srvr, cmd);
					if (delay <= 0)
						break;
					sleep(delay * 1000L);
				}
			} catch (InterruptedException e) {
			}
		}
	}
}
