/*
 * Stand-in for the Domino server process that the Domino Server Controller runs as "<prog>/server ... -j"
 * (the real server can't be had here). It speaks the server's console form on its standard streams:
 * reads one command a line from stdin (UTF-8) and answers on stdout, every line flushed:
 *   - start: "<ct ...>" lines, a password prompt (pw=") when notes.ini in the working directory has
 *     StandIn_Password=..., three wrong answers end it with exit status 1; then <server ss="Ready">
 *   - "!cmd" is a command from the controller; "cmd >FILE" writes the command's output to FILE
 *   - quit / exit: <server ss="Quit">, exit status 0;  show heartbeat: <serverheartbeat .../>
 *   - sh ta -xml / show tasks -xml: the task list as XML;  show tasks: the task list as text
 *   - set config N=V: updates notes.ini;  show config N: prints N's value from notes.ini
 *   - load T / tell T quit: adds / removes a task;  tell T ...: T acknowledges
 *   - lines of only ESC characters (the console's interrupt) and empty lines are ignored
 * Its pid is kept in server.pid for "<prog>/server -kn" and "<prog>/nsd.sh".
 * QoS: the events it writes into the controller's QoS pipe and the "qos" commands: see class Qos below.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class DominoServerStandIn
{
	static final File PIDFILE = new File("server.pid");
	static final File NOTESINI = new File("notes.ini");

	static PrintStream out;
	static BufferedReader in;
	static long pid = ProcessHandle.current().pid();
	static List<String> tasks = new ArrayList<String>();

	public static void main(String[] args) throws IOException
	{
		out = new PrintStream(System.out, true, "UTF-8");
		in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		Files.write(PIDFILE.toPath(), String.valueOf(pid).getBytes());
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				PIDFILE.delete();
			}
		});

		Qos.start();
		say("Domino server stand-in starting in " + new File("").getAbsolutePath() + " with " + String.join(" ", args));
		String password = config("StandIn_Password");
		if (password != null && password.length() > 0)
		{
			int tries = 0;
			for (;;)
			{
				out.println("<ct pw=\"1\">Enter password (press the Esc key to abort): </ct>");
				String answer = in.readLine();
				if (answer == null)
					System.exit(1);
				if (answer.equals(password))
					break;
				say("Wrong password");
				if (++tries == 3)
				{
					say("Server startup aborted");
					System.exit(1);
				}
			}
		}
		say("Server started, pid " + pid);
		out.println("<server ss=\"Ready\">");
		Qos.event("READY", "SERVER");

		String line;
		while ((line = in.readLine()) != null)
		{
			String cmd = line.trim();
			if (cmd.startsWith("!"))
				cmd = cmd.substring(1).trim();
			if (cmd.replace("\033", "").length() == 0)
				continue;
			String file = null;
			int ix = cmd.lastIndexOf(" >");
			if (ix != -1)
			{
				file = cmd.substring(ix + 2).trim();
				cmd = cmd.substring(0, ix).trim();
			}
			List<String> reply = new ArrayList<String>();
			boolean quit = command(cmd, reply);
			if (file != null)
			{
				File tmp = new File(file + ".tmp");
				Files.write(tmp.toPath(), reply, StandardCharsets.UTF_8);
				Files.move(tmp.toPath(), new File(file).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			else
			{
				for (String r : reply)
					out.println(r);
			}
			if (quit)
				break;
		}
		System.exit(0);
	}

	// carries out one command; its output goes to reply; true when the server is to end
	static boolean command(String cmd, List<String> reply) throws IOException
	{
		if (Qos.command(cmd, reply))
			return false;
		String[] w = cmd.split("\\s+");
		String verb = w[0].toLowerCase();
		if (verb.equals("quit") || verb.equals("exit"))
		{
			out.println("<server ss=\"Quit\">");
			reply.add(ct("Server shutdown complete"));
			return true;
		}
		if (cmd.equalsIgnoreCase("show heartbeat"))
		{
			reply.add("<serverheartbeat pid=\"" + pid + "\" time=\"" + System.currentTimeMillis() + "\"/>");
		}
		else if ((verb.equals("sh") || verb.equals("show")) && w.length > 1 && w[1].toLowerCase().startsWith("ta"))
		{
			boolean xml = w.length > 2 && w[2].equalsIgnoreCase("-xml");
			if (xml)
			{
				reply.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				reply.add("<tasks>");
				reply.add("<taskdata pid=\"" + pid + "\"><name>Server</name></taskdata>");
			}
			else
				reply.add(ct("Server            pid " + pid));
			for (String t : tasks)
				reply.add(xml ? "<taskdata pid=\"" + pid + "\" addin=\"" + t + "\"><name>" + t + "</name></taskdata>"
						: ct(t + "            pid " + pid));
			if (xml)
				reply.add("</tasks>");
		}
		else if (verb.equals("set") && w.length > 2 && w[1].equalsIgnoreCase("config") && cmd.indexOf('=') != -1)
		{
			String nv = cmd.substring(cmd.toLowerCase().indexOf("config") + 6).trim();
			String name = nv.substring(0, nv.indexOf('=')).trim();
			setConfig(name, nv.substring(nv.indexOf('=') + 1));
			reply.add(ct("Configuration updated: " + name));
		}
		else if ((verb.equals("sh") || verb.equals("show")) && w.length == 3 && w[1].equalsIgnoreCase("config"))
		{
			String v = config(w[2]);
			reply.add(ct(v == null ? w[2] + " is not set" : w[2] + "=" + v));
		}
		else if (verb.equals("load") && w.length > 1)
		{
			tasks.add(w[1].toLowerCase());
			reply.add(ct(w[1] + ": started"));
		}
		else if (verb.equals("tell") && w.length > 2)
		{
			String t = w[1].toLowerCase();
			if (!tasks.contains(t))
				reply.add(ct(w[1] + " is not running"));
			else if (w[2].equalsIgnoreCase("quit"))
			{
				tasks.remove(t);
				reply.add(ct(w[1] + ": shutdown"));
			}
			else
				reply.add(ct(w[1] + ": " + cmd.substring(cmd.indexOf(w[2]))));
		}
		else
			reply.add(ct("Unknown command: " + cmd));
		return false;
	}

	static String ct(String text)
	{
		return "<ct pi=\"" + pid + "\">" + text + "</ct>";
	}

	static void say(String text)
	{
		out.println(ct(text));
	}

	// the value of NAME= in notes.ini, or null
	static String config(String name) throws IOException
	{
		if (!NOTESINI.exists())
			return null;
		for (String l : Files.readAllLines(NOTESINI.toPath(), StandardCharsets.UTF_8))
			if (l.regionMatches(true, 0, name + "=", 0, name.length() + 1))
				return l.substring(name.length() + 1);
		return null;
	}

	static void setConfig(String name, String value) throws IOException
	{
		List<String> lines = NOTESINI.exists() ? Files.readAllLines(NOTESINI.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
		boolean found = false;
		for (int i = 0; i < lines.size(); i++)
			if (lines.get(i).regionMatches(true, 0, name + "=", 0, name.length() + 1))
			{
				lines.set(i, name + "=" + value);
				found = true;
			}
		if (!found)
			lines.add(name + "=" + value);
		Files.write(NOTESINI.toPath(), lines, StandardCharsets.UTF_8);
	}

	// ---- QoS ------------------------------------------------------------------------------------------
	// What a Domino server writes into the QoS pipe of the controller (QOS_ENABLE=1): one <OpMsg>
	// document a line into the FIFO named <ServerName of notes.ini up to '/'>pipe in the working
	// directory, which the controller's natives create (no FIFO there: no events).
	//   start: START QOS, START SERVER; ready: READY SERVER; quit: END SERVER, END QOS;
	//   ended by a signal (nsd.sh, server -kn) or "qos crash": CRASH QOS ServerName=<name>
	//   load qosprobe: the qosprobe add-in probes the server every StandIn_QOSProbe_Interval seconds
	//     (notes.ini, default 30): START PROBE, then SUCCESS PROBE ResponseTime=<ms>. While the server
	//     hangs it gets no answer: it stays silent, or, with StandIn_QOSProbe_Timeout=<seconds>, reports
	//     TIMEOUT PROBE after that long and then stays silent. tell qosprobe quit ends it.
	// Console commands: qos hang (the server stops answering, for good), qos crash, qos test (TEST
	// event), qos mail (MAIL event), qos event OPMSG TYPE [OBJECTTYPE[=VALUE] ...] (any event; '_' in
	// OPMSG stands for a space, e.g. qos event START COMPACT DB=mail/jdoe.nsf).
	static class Qos
	{
		static final java.util.concurrent.locks.ReentrantLock core = new java.util.concurrent.locks.ReentrantLock();
		static final java.util.concurrent.LinkedBlockingQueue<String> events = new java.util.concurrent.LinkedBlockingQueue<String>();
		static volatile boolean ended = false;
		static volatile int pending = 0;
		static String serverName;
		static File pipe;
		static Thread probe;

		static void start() throws IOException
		{
			serverName = config("ServerName");
			if (serverName == null || serverName.trim().length() == 0)
				return;
			serverName = serverName.trim();
			String cn = serverName.regionMatches(true, 0, "CN=", 0, 3) ? serverName.substring(3) : serverName;
			pipe = new File((cn.indexOf('/') > 0 ? cn.substring(0, cn.indexOf('/')) : cn) + "pipe");
			Thread writer = new Thread("QoS pipe writer")
			{
				public void run()
				{
					java.io.OutputStream os = null;
					for (;;)
					{
						String e;
						try
						{
							e = events.take();
						}
						catch (InterruptedException ie)
						{
							return;
						}
						try
						{
							// a FIFO is neither a file nor a folder
							if (pipe.exists() && !pipe.isFile() && !pipe.isDirectory())
							{
								if (os == null)
									os = new java.io.FileOutputStream(pipe);
								os.write((e + "\n").getBytes(StandardCharsets.UTF_8));
								os.flush();
							}
						}
						catch (IOException x)
						{
							// the controller is gone: open it again for the next event
							try
							{
								os.close();
							}
							catch (Exception y)
							{
							}
							os = null;
						}
						synchronized (events)
						{
							pending--;
							events.notifyAll();
						}
					}
				}
			};
			writer.setDaemon(true);
			writer.start();
			Runtime.getRuntime().addShutdownHook(new Thread()
			{
				public void run()
				{
					crash();
				}
			});
			event("START", "QOS");
			event("START", "SERVER");
		}

		static String attr(String v)
		{
			return v.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
		}

		// OpMsg, OperationType, then Object type[=value] ...
		static void event(String opMsg, String type, String... objects)
		{
			if (pipe == null)
				return;
			StringBuilder b = new StringBuilder("<OpMsg type=\"" + attr(opMsg) + "\"><OperationType type=\"" + attr(type) + "\"/>");
			for (String o : objects)
			{
				int eq = o.indexOf('=');
				b.append("<Object type=\"" + attr(eq == -1 ? o : o.substring(0, eq)) + "\"");
				if (eq != -1)
					b.append(" value=\"" + attr(o.substring(eq + 1)) + "\"");
				b.append("/>");
			}
			b.append("<DateTime value=\"" + new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new java.util.Date()) + "\"/></OpMsg>");
			synchronized (events)
			{
				pending++;
			}
			events.add(b.toString());
		}

		// waits (2 s at most) until the events are in the pipe
		static void flush()
		{
			long end = System.currentTimeMillis() + 2000;
			synchronized (events)
			{
				while (pending > 0 && System.currentTimeMillis() < end)
				{
					try
					{
						events.wait(100);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		}

		static synchronized void crash()
		{
			if (ended)
				return;
			ended = true;
			event("CRASH", "QOS", "ServerName=" + serverName);
			flush();
		}

		// the QoS part of a console command; true when it was a QoS command
		static boolean command(String cmd, List<String> reply) throws IOException
		{
			String[] w = cmd.split("\\s+");
			String verb = w[0].toLowerCase();
			if (verb.equals("quit") || verb.equals("exit"))
			{
				ended = true;
				event("END", "SERVER", "Detail");
				event("END", "QOS");
				flush();
				return false;
			}
			if (verb.equals("load") && w.length > 1 && w[1].equalsIgnoreCase("qosprobe"))
			{
				startProbe();
				return false;
			}
			if (verb.equals("tell") && w.length > 2 && w[1].equalsIgnoreCase("qosprobe") && w[2].equalsIgnoreCase("quit"))
			{
				if (probe != null)
					probe.interrupt();
				probe = null;
				return false;
			}
			if (!verb.equals("qos") || w.length < 2)
				return false;
			String what = w[1].toLowerCase();
			if (what.equals("hang"))
			{
				say("Server hangs");
				core.lock();
				for (;;)
				{
					try
					{
						Thread.sleep(60000);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
			if (what.equals("crash"))
			{
				say("Server crashed");
				crash();
				Runtime.getRuntime().halt(1);
			}
			if (what.equals("test") || what.equals("mail"))
				event(what.toUpperCase(), "QOS");
			else if (what.equals("event") && w.length > 3)
				event(w[2].replace('_', ' '), w[3], java.util.Arrays.copyOfRange(w, 4, w.length));
			else
			{
				reply.add(ct("Unknown command: " + cmd));
				return true;
			}
			reply.add(ct("QoS event " + cmd.substring(4).trim()));
			return true;
		}

		static void startProbe() throws IOException
		{
			if (probe != null)
				probe.interrupt();
			String iv = config("StandIn_QOSProbe_Interval");
			String to = config("StandIn_QOSProbe_Timeout");
			final long interval = 1000L * (iv == null ? 30 : Integer.parseInt(iv.trim()));
			final long timeout = to == null ? -1 : 1000L * Integer.parseInt(to.trim());
			probe = new Thread("qosprobe")
			{
				public void run()
				{
					try
					{
						for (;;)
						{
							event("START", "PROBE");
							long t0 = System.currentTimeMillis();
							// the probe needs an answer of the server
							if (timeout < 0)
								core.lockInterruptibly();
							else if (!core.tryLock(timeout, java.util.concurrent.TimeUnit.MILLISECONDS))
							{
								event("TIMEOUT", "PROBE");
								core.lockInterruptibly();
							}
							core.unlock();
							event("SUCCESS", "PROBE", "ResponseTime=" + (System.currentTimeMillis() - t0));
							Thread.sleep(interval);
						}
					}
					catch (InterruptedException e)
					{
					}
				}
			};
			probe.setDaemon(true);
			probe.start();
		}
	}
	// ---- end of QoS -----------------------------------------------------------------------------------
}
