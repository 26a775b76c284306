package lotus.domino.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * ShellCmdParser class takes the shell commands a client has queued
 * ($cmd or shell cmd) and runs each through the shell of the OS,
 * sending the command's output lines back to that client only.
 */
class ShellCmdParser extends Thread {
	private ObjectStack cmdStack;
	private DominoController dc;
	private ClientInfo ci;
	private boolean srvTypeWin;
	private boolean stopflag = false;

	public ShellCmdParser(ObjectStack cmdStack, DominoController dc, ClientInfo ci, boolean srvTypeWin) {
		super("ShellCmdParser" + ci.getCId());   // in the group of the ClientReader that creates it
		this.cmdStack = cmdStack;
		this.dc = dc;
		this.ci = ci;
		this.srvTypeWin = srvTypeWin;
	}

	public void setstop() {
		stopflag = true;
		interrupt();
	}

	public void run() {
		String cmd = null;

		while (stopflag == false) {
			try {
				cmd = (String)cmdStack.popObject();
			} catch (InterruptedException e) {
				continue;
			}
			runShellCmd(cmd);
		}
	}

	private void runShellCmd(String cmd) {
		String cmdarray[] = null;
		Process proc = null;

		if (srvTypeWin)
			cmdarray = new String[] { "cmd", "/c", cmd };
		else
			cmdarray = new String[] { "/bin/sh", "-c", cmd };

		try {
			ProcessBuilder pb = new ProcessBuilder(cmdarray);
			pb.redirectErrorStream(true);
			proc = pb.start();
			proc.getOutputStream().close();
			BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line = null;
			StringBuilder block = new StringBuilder();
			// the lines read so far go as one message of a few KB, so that the ring does not lap the console
			while (stopflag == false && (line = in.readLine()) != null) {
				block.append(line).append('\n');
				if (!in.ready() || block.length() >= 4096) {
					dc.getMsgList().addElement(new MsgInfo(ci.getCId(), block.substring(0, block.length() - 1), 1));
					block.setLength(0);
				}
			}
			in.close();
		} catch (IOException e) {
			dc.getMsgList().addElement(new MsgInfo(ci.getCId(), e.getMessage(), 1));
		}
		if (proc != null)
			proc.destroy();
	}
}
