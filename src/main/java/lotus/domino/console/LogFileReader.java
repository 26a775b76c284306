/*
 * Background thread: reads line info from the log file, then sizes the table model and refreshes
 * it from row 0.
 */
package lotus.domino.console;

class LogFileReader extends Thread {
	LogTableModel lm;
	LogMessages lmess;
	public LogFileReader(LogTableModel lm, LogMessages lmess) {
		this.lm = lm;
		this.lmess = lmess;
	}
	public void run() {
		lmess.readLineInfo();
		lm.setSize(lmess.getVectorInfoSize());
		lm.recalcTblSize();
		lm.notifyNewRow(0);
	}
}
