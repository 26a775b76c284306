package lotus.domino.console;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/*

The Domino services and add-on services of one controller.

The controller publishes each Domino service that is on at the Service
Binder (a DominoServiceStarter each), so that a console behind a firewall
reaches it by subscribing to the same service name. Add-on services are
TCP services reachable from the controller host that a console may
tunnel through its session (#AOSStart / #AOSStop).

The set is kept as records, written by toString(prefix, sep) and read by
parse(record) or parseObject(data, sep):

  Binder=<use>,<host>,<port>
  Socks=<use>,<host>,<port>
  Svc=<name>,<on>,<maxConTime>,<maxConWaitTime>,<maxConAllowed>,<maxInactiveTime>,<state>{,<allowed add-on>}
  AddOn=<AddOnService.toString()>
  AddOnObj=<AddOnSvcObj.toString()>         (running add-ons, sent to consoles only)

In dcontroller.ini each record is a DSVC_ line; between console and
controller (#svcinfo get|set) the records are joined by ':' into one
token, so names, hosts and ports hold no blank, ':' or ','.

*/

class DominoService {
	private static String	BINDER = "Binder=", SOCKS = "Socks=", SVC = "Svc=", ADDON = "AddOn=", ADDONOBJ = "AddOnObj=";

	private Hashtable	dominoServices	= new Hashtable();	// service name -> DominoSvcObj
	private Hashtable	addOnServices	= new Hashtable();	// add-on name -> AddOnService
	private Hashtable	addOnSvcObjs	= new Hashtable();	// add-on instance -> AddOnSvcObj
	private boolean		useServiceBinder	= false;
	private String		svcBinderHost		= "";
	private String		svcBinderPort		= String.valueOf(ServiceBinder.defPort);
	private boolean		useSocksProxy		= false;
	private String		socksProxyHost		= "";
	private String		socksProxyPort		= "1080";
	private DominoController	dc			= null;	// the controller, once it applied the services
	private String		appliedBinder		= null;	// binder and proxy the starters were started with

	public Hashtable dominoServices() { return dominoServices; }
	public Hashtable addOnServices() { return addOnServices; }
	public boolean useServiceBinder() { return useServiceBinder; }
	public void useServiceBinder(boolean b) { useServiceBinder = b; }
	public String svcBinderHost() { return svcBinderHost; }
	public void svcBinderHost(String s) { svcBinderHost = s; }
	public String svcBinderPort() { return svcBinderPort; }
	public void svcBinderPort(String s) { svcBinderPort = s; }
	public boolean useSocksProxy() { return useSocksProxy; }
	public void useSocksProxy(boolean b) { useSocksProxy = b; }
	public String socksProxyHost() { return socksProxyHost; }
	public void socksProxyHost(String s) { socksProxyHost = s; }
	public String socksProxyPort() { return socksProxyPort; }
	public void socksProxyPort(String s) { socksProxyPort = s; }

	public void addService(DominoSvcObj dso) {
		dominoServices.put(dso.name(), dso);
	}

	public DominoSvcObj getDominoSvcObj(String svcName) {
		if (svcName == null)
			return null;
		return (DominoSvcObj)dominoServices.get(svcName);
	}

	// the add-on a session may start: a console connected through a service
	// gets only the add-ons allowed for that service
	public AddOnService getAddOnService(String svcName, String addOnName) {
		AddOnService aos = (AddOnService)addOnServices.get(addOnName);
		if (aos == null || aos.state() == AddOnService.ASVC_DEL)
			return null;
		if (svcName == null)
			return aos;
		DominoSvcObj dso = getDominoSvcObj(svcName);
		if (dso == null || !dso.allowedAddOns().contains(addOnName))
			return null;
		return aos;
	}

	public void delAddOnServiceReference(String addOnName) {
		for (Enumeration e = dominoServices.elements(); e.hasMoreElements(); )
			((DominoSvcObj)e.nextElement()).allowedAddOns().remove(addOnName);
	}

	public Vector getAddOnsForService(String svcName) {
		Vector v = new Vector();
		for (Enumeration e = addOnSvcObjs.elements(); e.hasMoreElements(); ) {
			AddOnSvcObj obj = (AddOnSvcObj)e.nextElement();
			if (svcName != null && svcName.equals(obj.svcname()))
				v.add(obj);
		}
		return v;
	}

	public void addAddOnSvcObj(AddOnSvcObj obj) {
		addOnSvcObjs.put(obj.name(), obj);
	}

	public void stopAddOnSvcByName(String name) {
		AddOnSvcObj obj = (AddOnSvcObj)addOnSvcObjs.remove(name);
		if (obj != null)
			obj.stopAddOnSvc();
	}

	private void stopAddOnsOfService(String svcName) {
		Vector v = getAddOnsForService(svcName);
		for (int i = 0; i < v.size(); i++)
			stopAddOnSvcByName(((AddOnSvcObj)v.elementAt(i)).name());
	}

	/*
	 * Writes every record as prefix + record + sep. The ini form (prefix given)
	 * leaves out deleted services and running add-ons, and the binder and
	 * proxy while they are unset.
	 */
	public synchronized String toString(String prefix, String sep) {
		boolean ini = (prefix != null);
		String pre = ini ? prefix : "";
		StringBuffer buf = new StringBuffer();

		if (!ini || useServiceBinder || svcBinderHost.length() > 0)
			buf.append(pre + BINDER + useServiceBinder + "," + svcBinderHost + "," + svcBinderPort + sep);
		if (!ini || useSocksProxy || socksProxyHost.length() > 0)
			buf.append(pre + SOCKS + useSocksProxy + "," + socksProxyHost + "," + socksProxyPort + sep);
		for (Enumeration e = dominoServices.elements(); e.hasMoreElements(); ) {
			DominoSvcObj dso = (DominoSvcObj)e.nextElement();
			if (ini && dso.state() == DominoSvcObj.SVC_DEL)
				continue;
			buf.append(pre + SVC + dso.name() + "," + dso.on() + "," + dso.maxConTime() + ","
				+ dso.maxConWaitTime() + "," + dso.maxConAllowed() + "," + dso.maxInactiveTime() + "," + dso.state());
			for (int i = 0; i < dso.allowedAddOns().size(); i++)
				buf.append("," + dso.allowedAddOns().elementAt(i));
			buf.append(sep);
		}
		for (Enumeration e = addOnServices.elements(); e.hasMoreElements(); ) {
			String s = e.nextElement().toString();	// "" when deleted
			if (s.length() > 0)
				buf.append(pre + ADDON + s + sep);
		}
		if (!ini)
			for (Enumeration e = addOnSvcObjs.elements(); e.hasMoreElements(); )
				buf.append(ADDONOBJ + e.nextElement() + sep);
		return buf.toString();
	}

	// one record, a DSVC_ line of dcontroller.ini
	public synchronized void parse(String record) {
		parseRecord(record, dominoServices, addOnServices, addOnSvcObjs);
	}

	/*
	 * Reads the records of #svcinfo. Text without any record is ignored.
	 * The services take the settings read, so the running ones keep their
	 * starter, timers and session; services missing from the data are marked
	 * deleted; the add-on services are replaced. Running add-ons are taken
	 * from the data only where the controller does not keep them itself.
	 */
	public synchronized void parseObject(String data, String sep) {
		Hashtable svcs = new Hashtable(), addOns = new Hashtable(), objs = new Hashtable();
		boolean known = false;
		StringTokenizer st = new StringTokenizer(data, sep);
		while (st.hasMoreTokens())
			if (parseRecord(st.nextToken(), svcs, addOns, objs))
				known = true;
		if (!known)
			return;

		for (Enumeration e = dominoServices.elements(); e.hasMoreElements(); ) {
			DominoSvcObj dso = (DominoSvcObj)e.nextElement();
			if (!svcs.containsKey(dso.name()))
				dso.state(DominoSvcObj.SVC_DEL);
		}
		for (Enumeration e = svcs.elements(); e.hasMoreElements(); ) {
			DominoSvcObj n = (DominoSvcObj)e.nextElement();
			DominoSvcObj dso = getDominoSvcObj(n.name());
			if (dso == null) {
				addService(n);
				continue;
			}
			dso.on(n.on());
			dso.maxConTime(n.maxConTime());
			dso.maxConWaitTime(n.maxConWaitTime());
			dso.maxConAllowed(n.maxConAllowed());
			dso.maxInactiveTime(n.maxInactiveTime());
			dso.state(n.state());
			dso.allowedAddOns().removeAllElements();
			dso.allowedAddOns().addAll(n.allowedAddOns());
		}
		addOnServices.clear();
		addOnServices.putAll(addOns);
		if (dc == null) {
			addOnSvcObjs.clear();
			addOnSvcObjs.putAll(objs);
		}
	}

	private boolean parseRecord(String record, Hashtable svcs, Hashtable addOns, Hashtable objs) {
		String rec = record.trim();
		int i = rec.indexOf('=');
		if (i < 0)
			return false;
		String tag = rec.substring(0, i + 1);
		String body = rec.substring(i + 1);
		String[] f = body.split(",", -1);
		try {
			if (tag.equalsIgnoreCase(BINDER) && f.length >= 3) {
				useServiceBinder = Boolean.valueOf(f[0]).booleanValue();
				svcBinderHost = f[1];
				svcBinderPort = f[2];
			} else if (tag.equalsIgnoreCase(SOCKS) && f.length >= 3) {
				useSocksProxy = Boolean.valueOf(f[0]).booleanValue();
				socksProxyHost = f[1];
				socksProxyPort = f[2];
			} else if (tag.equalsIgnoreCase(SVC) && f.length >= 7 && f[0].length() > 0) {
				DominoSvcObj dso = new DominoSvcObj(f[0], Boolean.valueOf(f[1]).booleanValue());
				dso.maxConTime(Integer.parseInt(f[2]));
				dso.maxConWaitTime(Integer.parseInt(f[3]));
				dso.maxConAllowed(Integer.parseInt(f[4]));
				dso.maxInactiveTime(Integer.parseInt(f[5]));
				dso.state(Integer.parseInt(f[6]));
				for (int j = 7; j < f.length; j++)
					if (f[j].length() > 0)
						dso.allowedAddOns().add(f[j]);
				svcs.put(dso.name(), dso);
			} else if (tag.equalsIgnoreCase(ADDON) && f.length >= 3) {
				AddOnService aos = AddOnService.parse(body);
				addOns.put(aos.name(), aos);
			} else if (tag.equalsIgnoreCase(ADDONOBJ) && f.length >= 4) {
				AddOnSvcObj obj = AddOnSvcObj.parse(body);
				objs.put(obj.name(), obj);
			} else {
				return false;
			}
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	/*
	 * Applies the services: publishes those that are on (while the binder is
	 * used), stops those that are off, drops the deleted ones. A changed
	 * service, or a changed binder or proxy, is published anew.
	 */
	public synchronized void startOrStopServices(DominoController dc) {
		this.dc = dc;
		String binder = useServiceBinder + "," + svcBinderHost + "," + svcBinderPort + ","
			+ useSocksProxy + "," + socksProxyHost + "," + socksProxyPort;
		boolean binderChanged = !binder.equals(appliedBinder);
		appliedBinder = binder;

		Vector v = new Vector(dominoServices.values());
		for (int i = 0; i < v.size(); i++) {
			DominoSvcObj dso = (DominoSvcObj)v.elementAt(i);
			if (dso.state() == DominoSvcObj.SVC_DEL) {
				dominoServices.remove(dso.name());
				stopService(dc, dso);
				continue;
			}
			if (!dso.on() || !useServiceBinder) {
				stopService(dc, dso);
			} else {
				if (dso.state() == DominoSvcObj.SVC_CHG) {
					dso.connections(0);
					stopStarter(dso);
				} else if (binderChanged) {
					stopStarter(dso);
				}
				if (!dso.running())
					startStarter(dso);
			}
			dso.state(DominoSvcObj.SVC_NOCHG);
		}
	}

	private void startStarter(DominoSvcObj dso) {
		if (dc == null || (dso.starter() != null && dso.starter().isAlive()))
			return;
		DominoServiceStarter dss = new DominoServiceStarter(dc, this, dso);
		dso.starter(dss);
		dso.scheduleWaitTimer(dc);
		dss.start();
	}

	private void stopStarter(DominoSvcObj dso) {
		if (dso.starter() != null)
			((DominoServiceStarter)dso.starter()).setstop();
		dso.starter(null);
	}

	// a console logged in through the service: its session limits begin
	public synchronized void startTimersForThisServie(DominoController dc, String svcName) {
		DominoSvcObj dso = getDominoSvcObj(svcName);
		if (dso == null)
			return;
		dso.running(true);
		dso.setActiveTimestamp();
		dso.scheduleSessionTimers(dc);
	}

	/*
	 * The session through the service ended (or its login failed): the
	 * service is published again while it is on and has connections left.
	 */
	public synchronized void setStopService(String svcName) {
		DominoSvcObj dso = getDominoSvcObj(svcName);
		if (dso == null)
			return;
		dso.running(false);
		dso.cancelTimers();
		stopAddOnsOfService(svcName);
		if (dso.on() && useServiceBinder && (dso.maxConAllowed() <= 0 || dso.connections() < dso.maxConAllowed()))
			startStarter(dso);
	}

	// ends the service's publishing and its session (a limit was reached, or it was switched off)
	public synchronized void stopService(DominoController dc, DominoSvcObj dso) {
		stopStarter(dso);
		dso.cancelTimers();
		stopAddOnsOfService(dso.name());
		for (Enumeration e = ClientInfo.activeClients(); e.hasMoreElements(); ) {
			ClientInfo ci = (ClientInfo)e.nextElement();
			if (dso.name().equals(ci.getSvcName()))
				new ControllerCmdParser(dc, "disconnect", ci, ci.getThreadGroup()).start();
		}
	}
}
