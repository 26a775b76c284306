package lotus.domino.console;

import java.util.Vector;

/**
 * Writes the messages that LocalLogger queues into its log file, in order.
 * setstop() writes what is still queued before it returns, since the log
 * file is closed right after it.
 */
class LogWriter extends Thread {
	private Vector msgStack;
	private LogMessages lm;
	private boolean stopflag = false;

	public LogWriter(Vector msgStack, LogMessages lm) {
		super("LogWriter");
		this.msgStack = msgStack;
		this.lm = lm;
	}

	public void setstop() {
		stopflag = true;
		interrupt();
		writeQueued();
	}

	public void run() {
		while (!stopflag) {
			writeQueued();
			try {
				sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	private void writeQueued() {
		synchronized (msgStack) {
			while (!msgStack.isEmpty())
				lm.writeLine((String)msgStack.remove(0));
		}
	}
}
