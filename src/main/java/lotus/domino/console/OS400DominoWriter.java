package lotus.domino.console;

import java.util.Vector;

// Writes the commands queued on the Domino command list to the OS/400 Domino server console,
// one each, in the order they were queued.
class OS400DominoWriter extends Thread
{
	private Vector DominoCmdList;

	private boolean stopflag = false;

	public OS400DominoWriter(DominoController dc)
	{
		this.DominoCmdList = dc.getDominoCmdList();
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
				if (DominoCmdList.isEmpty())
				{
					Thread.sleep(100);
					continue;
				}
				putInputString(DominoCmdList.remove(0).toString());
			}
			catch (InterruptedException e)
			{
			}
			catch (Exception e)
			{
				System.out.println("OS400DominoWriter: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public native void putInputString(String cmd);
}
