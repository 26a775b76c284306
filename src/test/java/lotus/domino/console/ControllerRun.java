package lotus.domino.console;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A controller process for tests: "<prog>/server -jc args..." started in a data directory, the way
 * Domino users start the controller (<prog> is the system property domino.prog, see stubs/layout.sh).
 */
public class ControllerRun
{
	public static final File PROG = new File(System.getProperty("domino.prog", "target/prog")).getAbsoluteFile();

	private final File dataDir;
	private final Process process;
	private final StringBuffer out = new StringBuffer();

	public ControllerRun(File dataDir, String... args) throws IOException
	{
		this.dataDir = dataDir;
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(PROG, "server").getPath());
		cmd.add("-jc");
		cmd.addAll(Arrays.asList(args));
		process = new ProcessBuilder(cmd).directory(dataDir).redirectErrorStream(true).start();
		Thread reader = new Thread("ControllerRun output")
		{
			public void run()
			{
				byte[] b = new byte[4096];
				try
				{
					InputStream in = process.getInputStream();
					int n;
					while ((n = in.read(b)) != -1)
						out.append(new String(b, 0, n, StandardCharsets.UTF_8));
				}
				catch (IOException e)
				{
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/** Waits until the combined stdout/stderr contains text; false when millis passed first. */
	public boolean waitFor(String text, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (out.indexOf(text) == -1)
		{
			if (System.currentTimeMillis() >= end)
				return false;
			Thread.sleep(50);
		}
		return true;
	}

	public String output()
	{
		return out.toString();
	}

	/** Writes a line to the controller's stdin. */
	public void send(String line) throws IOException
	{
		OutputStream os = process.getOutputStream();
		os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		os.flush();
	}

	public boolean isAlive()
	{
		return process.isAlive();
	}

	/** Waits up to millis for the controller to end by itself; its exit code, or -1 when still running. */
	public int waitForExit(long millis) throws InterruptedException
	{
		return process.waitFor(millis, TimeUnit.MILLISECONDS) ? process.exitValue() : -1;
	}

	/** Ends the controller: quit through .jsc_cmd, then kill; also ends a stand-in server left behind. */
	public int stop() throws IOException, InterruptedException
	{
		if (process.isAlive())
		{
			Files.write(new File(dataDir, ".jsc_cmd").toPath(), "quit\n".getBytes());
			if (!process.waitFor(20, TimeUnit.SECONDS))
			{
				process.destroy();
				if (!process.waitFor(5, TimeUnit.SECONDS))
					process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
			}
		}
		new ProcessBuilder(new File(PROG, "server").getPath(), "-kn").directory(dataDir).start().waitFor(5, TimeUnit.SECONDS);
		return process.exitValue();
	}
}
