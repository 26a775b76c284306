/*
 * Mutable record of one server and its controller, with a getter and a setter that share each
 * field's name. Identity is the server name without regard to case: equals and hashCode both use
 * sname, so "Srv1" and "SRV1" are one key in a hash map or set. The port is 2050 until it is set.
 */
package lotus.domino.console;

// what the console knows of one server and its controller

public class ServerMap {

	public static final int DEFAULT_PORT = 2050;

	private String sname;
	private String hostname;
	private int sport = DEFAULT_PORT;
	private String stype;
	private String title;
	private String version;
	private String domain;
	private boolean adminserver;
	private boolean db2server;
	private boolean local;
	private boolean active;
	private boolean dominoRunning;
	private String uname;
	private String passwd;
	private boolean firewall;
	private String serviceName;
	private String binderName;
	private String binderPort;
	private String proxyName;
	private String proxyPort;

	public String sname() { return sname; }
	public void sname(String s) { sname = s; }
	public String hostname() { return hostname; }
	/**
	 * The second argument is not used; the host name is stored either way.
	 */
	public void hostname(String h, boolean fromAdminData) { hostname = h; }
	public int sport() { return sport; }
	public void sport(int p) { sport = p; }
	public String stype() { return stype; }
	public void stype(String s) { stype = s; }
	public String title() { return title; }
	public void title(String s) { title = s; }
	public String version() { return version; }
	public void version(String s) { version = s; }
	public void cluster(String s) { }	// AdminDataParser sets it; the console does not show the cluster
	public String domain() { return domain; }
	public void domain(String s) { domain = s; }
	public boolean adminserver() { return adminserver; }
	public void adminserver(boolean b) { adminserver = b; }
	public boolean db2server() { return db2server; }
	public void db2server(boolean b) { db2server = b; }
	public boolean local() { return local; }
	public void local(boolean b) { local = b; }
	public boolean active() { return active; }
	public void active(boolean b) { active = b; }
	public boolean isDominoRunning() { return dominoRunning; }
	public String uname() { return uname; }
	public void uname(String s) { uname = s; }
	public String passwd() { return passwd; }
	public void passwd(String s) { passwd = s; }
	public boolean firewall() { return firewall; }
	public void firewall(boolean b) { firewall = b; }
	public String serviceName() { return serviceName; }
	public void serviceName(String s) { serviceName = s; }
	public String binderName() { return binderName; }
	public void binderName(String s) { binderName = s; }
	public String binderPort() { return binderPort; }
	public void binderPort(String s) { binderPort = s; }
	public String proxyName() { return proxyName; }
	public void proxyName(String s) { proxyName = s; }
	public String proxyPort() { return proxyPort; }
	public void proxyPort(String s) { proxyPort = s; }

	public boolean equals(Object o) {
		// Names are compared with equalsIgnoreCase, so "srv1" equals "SRV1"; an object that is not
		// a ServerMap is never equal.
		return (o instanceof ServerMap) && sname != null && sname.equalsIgnoreCase(((ServerMap)o).sname);
	}

	public int hashCode() {
		// Lower-casing before hashing keeps the hash codes of case-insensitively equal maps the
		// same; a map without a name hashes to 0.
		return (sname == null) ? 0 : sname.toLowerCase().hashCode();
	}

	public String toString() {
		// Gives the bare server name, or null when none has been set.
		return sname;
	}
}
