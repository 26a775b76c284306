package lotus.domino.console;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

// This is a utility class. It writes the commands queued on the Domino command list
// to the Domino server's input, one line each, in the order they were queued.
class DominoWriter extends Thread
{
	private Vector DominoCmdList;
	private BufferedWriter oOutput;

	private boolean stopflag = false;

	protected DominoWriter(DominoController dc)
	{
		this.DominoCmdList = dc.getDominoCmdList();
	}

	public DominoWriter(DominoController dc, OutputStream os)
	{
		this(dc);
		String osName = System.getProperty("os.name");

		if (osName.equals("OS/390") || osName.equals("z/OS"))
		{
			oOutput = new BufferedWriter(new OutputStreamWriter(os));
		}
		else
		{
			try
			{
				oOutput = new BufferedWriter(new OutputStreamWriter(os, "UTF8"));
			}
			catch (UnsupportedEncodingException e)
			{
				System.out.println("DominoWriter::" + e.getMessage());
			}
		}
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
				put(DominoCmdList.remove(0).toString());
			}
			catch (InterruptedException e)
			{
			}
			catch (IOException e)
			{
				// the server is gone
				stopflag = true;
			}
		}

		close();
	}

	// one command to the server, a line
	protected void put(String cmd) throws IOException
	{
		oOutput.write(cmd);
		oOutput.newLine();
		oOutput.flush();
	}

	protected void close()
	{
		try
		{
			oOutput.close();
		}
		catch (IOException e)
		{
		}
	}
}
