/*
 * Holds an executable name and a process id, each with a same-named getter and setter.
 */
package lotus.domino.console;

public class ProcessInfo {
	String execname;
	long pid;

	public long pid() {
		return pid;
	}

	public void pid(long pid) {
		this.pid = pid;
	}

	public String execname() {
		return execname;
	}

	public void execname(String execname) {
		this.execname = execname;
	}
}
