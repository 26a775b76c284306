/*
 * Launches one console process that shares this JVM's standard streams and waits for it on its own
 * thread; setstop ends both the wait and the process.
 */
package lotus.domino.console;

import java.io.IOException;

// Runs the first Domino Console on the controller's machine and ends it when the controller ends.
class FirstClientStarter extends Thread
{
	private String[] cmdarray;
	private volatile Process console = null;

	private volatile boolean stopflag = false;

	public FirstClientStarter(String[] cmdarray)
	{
		super("FirstClientStarter");
		this.cmdarray = cmdarray;
	}

	public void setstop()
	{
		stopflag = true;
		if (console != null)
			console.destroy();
		interrupt();
	}

	public void run()
	{
		try
		{
			console = new ProcessBuilder(cmdarray).inheritIO().start();
		}
		catch (IOException e)
		{
			System.out.println(cmdarray[0] + ": " + e.getMessage());
			return;
		}

		while (!stopflag)
		{
			try
			{
				console.waitFor();
				break;
			}
			catch (InterruptedException e)
			{
			}
		}
		// If setstop ran before the process existed it could not destroy it, so the process is
		// destroyed here.
		if (stopflag)
			console.destroy();
	}
}
