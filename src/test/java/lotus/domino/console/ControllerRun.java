package lotus.domino.console;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * A controller process for tests: "<prog>/server -jc args..." started in a data directory, the way
 * Domino users start the controller (<prog> is the system property domino.prog, see stubs/layout.sh);
 * and what tests set up around one: its files, a Service Binder, an add-on service.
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
		collect(process, out);
	}

	// a daemon thread appends the process's output to out
	private static void collect(Process p, StringBuffer out)
	{
		Thread reader = new Thread("ControllerRun output")
		{
			public void run()
			{
				byte[] b = new byte[4096];
				try
				{
					InputStream in = p.getInputStream();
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

	/** Writes a file of a data directory. */
	public static void write(File dir, String name, String text) throws IOException
	{
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** An administrator's password hash as admindata.xml holds it: "(" + the hex of VerifyPassword's digest + ")". */
	public static String hash(String password)
	{
		byte[] pw = password.getBytes(StandardCharsets.UTF_8);
		byte[] digest = new byte[16];
		new MessageDigest().PasswordDigest(pw.length, pw, digest);
		StringBuilder h = new StringBuilder("(");
		for (byte b : digest)
			h.append(String.format("%02X", b));
		return h.append(')').toString();
	}

	/** Starts a Service Binder ("<prog>/sbinder") on 127.0.0.1:port in dir; its output goes to out. */
	public static Process startBinder(File dir, int port, StringBuffer out) throws IOException
	{
		Process p = new ProcessBuilder(new File(PROG, "sbinder").getPath(), "-ip", "127.0.0.1", "-port",
				String.valueOf(port)).directory(dir).redirectErrorStream(true).start();
		collect(p, out);
		return p;
	}

	/** Starts an add-on service on 127.0.0.1:port: it echoes what it gets, closes on "bye", reports the other end closing as "eof". */
	public static ServerSocket startEcho(int port, Queue<String> events) throws IOException
	{
		ServerSocket echo = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() ->
		{
			try
			{
				for (;;)
				{
					Socket s = echo.accept();
					new Thread(() ->
					{
						byte[] b = new byte[1024];
						try (Socket k = s; InputStream in = k.getInputStream(); OutputStream out = k.getOutputStream())
						{
							for (int n; (n = in.read(b)) != -1;)
							{
								if (new String(b, 0, n, StandardCharsets.UTF_8).equals("bye"))
									return;
								out.write(b, 0, n);
							}
							events.add("eof");
						}
						catch (IOException e)
						{
						}
					}).start();
				}
			}
			catch (IOException e)
			{
			}
		});
		t.setDaemon(true);
		t.start();
		return echo;
	}
}
