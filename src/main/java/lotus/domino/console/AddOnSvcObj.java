/*
 * Holds one add-on service entry (its name, add-on name, service name, running flag and the
 * sockets opened for it) and converts it to and from one comma-separated line. toString writes
 * name, add-on name, service name and running flag in that order, and an unset string comes out as
 * "null". parse reads the same order back and turns "null" into an unset field. stopAddOnSvc
 * closes the collected sockets and clears the running flag.
 */
package lotus.domino.console;

class AddOnSvcObj {
	private String svcname = null;
	private String addonname;
	private String name;
	/**
	 * Filled by addSocket and closed by stopAddOnSvc; the constructor starts it empty with
	 * capacity one.
	 */
	private java.util.Vector sockets;
	private boolean running;
	
	public String svcname() {
		return svcname;
	}

	public void svcname(String s) {
		svcname = s; 
	}

	public String addonname() {
		return addonname;
	}

	public void addonname(String s) {
		addonname = s;
	}

	public String name() {
		return name;
	}

	public void name(String s) {
		name = s; 
	}

	public boolean running() {
		return running;
	}

	public void running(boolean r) {
		running = r;
	}

	public void sockets(java.util.Vector v) {
		sockets = v;
	}

	public void addSocket(java.net.Socket s) {
		sockets.add(s);
	}

	public AddOnSvcObj(String nm) {
		name = nm;
		addonname = null;
		sockets = new java.util.Vector(1);
		running = false;
	}

	/**
	 * Synchronized, so closing the sockets and clearing the flag happen as one step for callers
	 * that lock this object. A socket that fails to close is ignored and the loop goes on.
	 */
	public synchronized void stopAddOnSvc () {
		for (int i=0; i < sockets.size(); i++) {
			java.net.Socket socket = (java.net.Socket)sockets.elementAt(i);
			try {
				socket.close();	
			} catch (java.io.IOException e) {}
		} 
		running = false;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append(name);
		buf.append("," + addonname);
		buf.append("," + svcname);
		buf.append("," + running);
		return buf.toString();
	}

	/**
	 * Example: "srv1, null, svc, true" gives name "srv1", no add-on name, service name "svc" and
	 * running true, because tokens are trimmed. A last token other than "true" (in any case) gives
	 * false. An empty or comma-only string has no tokens and yields null.
	 */
	public static AddOnSvcObj parse(String str) { 
		
		java.util.StringTokenizer st = new java.util.StringTokenizer
			(str, ",");
		String nm;
		AddOnSvcObj obj = null;

		if (st.hasMoreTokens()) {
			nm = st.nextToken().trim();
			if (nm != null)
				obj = new AddOnSvcObj(nm);

			if (st.hasMoreTokens()) {
				nm = st.nextToken().trim();
				if (!nm.equals("null"))
					obj.addonname(nm);
			}
			if (st.hasMoreTokens()) {
				nm = st.nextToken().trim();
				if (!nm.equals("null"))
					obj.svcname(nm);
			}
			if (st.hasMoreTokens()) {
				nm = st.nextToken().trim();
				if (nm != null) {
					Boolean b = new Boolean(nm);
					obj.running(b.booleanValue());
				}
			}
		}
		return obj;
	}
}
