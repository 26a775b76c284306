/*
 * Records one client connection and keeps class-wide tables of all clients. getInstance hands out
 * increasing ids under the class lock and registers each new record under its id as a string key.
 * setActive writes the record's history line, stored at the index equal to its id, and a false
 * value also closes the socket, removes the record from the table and stamps the end time.
 * setSvcName must be called before the add-on data map methods, since it creates the map they use.
 */
package lotus.domino.console;

import java.io.IOException;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ClientInfo {

    private int cid;
    private String chost;
    private String uname;
    private Socket cs;
    private boolean active;
    private ThreadGroup tg;
    private boolean apiConnection;
    private String svcname;
    private String version;
    private Hashtable addOnSvcMap = null;

    private DateFormat dateformat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private String sdatetime;
    private String edatetime;

    private static int clientId = 0;
    private static Vector clientHistory = new Vector();
    /**
     * Load factor 3 lets the table hold 30 entries before it rehashes at capacity 10.
     */
    private static Hashtable clients = new Hashtable(10, 3.0f);

    private ClientInfo(int clientId) {
        cid = clientId;
        sdatetime = dateformat.format(new Date());
    }

    public boolean isActive() {
        return active;
    }

    public Socket getSocket() {
        return cs;
    }

    public int getCId() {
        return cid;
    }

    public String getCHost() {
        return chost;
    }

    public String getSvcName() {
        return svcname;
    }

    public String version() {
        return version;
    }

    public void version(String version) {
        this.version=version;
    }

    public void setCId(int cid) {
        this.cid=cid;
    }

    public void setSocket(Socket socket) {
        cs=socket;
    }

    public void setActive(boolean active) {
        this.active=active;
        // Deactivation closes the socket, unregisters the id and sets the end time before the
        // history line is built, so the line includes the disconnect time.
        if (!active) {
            if (cs!=null) try {
                    cs.close();
                } catch(IOException e) {
                    System.out.println("ClientInfo::setActive: "+active+" with Exception: "+e.getMessage());
                }
            deleteClient(cid);
            this.edatetime=this.dateformat.format(new Date());
        }
        addClientHistory(cid,historyString());
    }

    public void setCHost(String chost) {
        this.chost=chost;
    }

    public void setSvcName(String svcname) {
        this.svcname=svcname;
        // Each call starts a fresh map, dropping queues kept for any earlier service.
        addOnSvcMap = new Hashtable(3, 1.0f);
    }

    public void setUName(String uname) {
        this.uname=uname;
    }

    public String getUName() {
        return uname;
    }

    public ThreadGroup getThreadGroup() {
        return tg;
    }

    public void setThreadGroup(ThreadGroup tgroup) {
        tg=tgroup;
    }

    public void setApiConnection(boolean apiconnection) {
        apiConnection=apiconnection;
    }

    public boolean getApiConnection() {
        return apiConnection;
    }

    public String toString() {
        return new String("cid="+cid+":chost="+chost+":uname="+uname+":cs="+cs+":active="+active);
    }

    public String historyString() {
        return new String(cid+": "+uname+" connected from "+chost+" at "+sdatetime+
                          (active ? "": " and disconnected at "+edatetime));
    }


    /*
     * get a data map for a specific service <svcName>
     * if it does not exist create a new data map representing
     * a data queue with a store capacity of 50 items
     *
     * @param svcName   the registered name of the add on service
     */
    public ObjectStack getAddOnDataMap(String svcName) {
        // Throws NullPointerException if setSvcName was never called, since the map is created
        // there.
        ObjectStack objectstack = (ObjectStack)addOnSvcMap.get(svcName);
        if (objectstack == null) {
            objectstack = new ObjectStack(50);
            addOnSvcMap.put(svcName, objectstack);
        }
        return objectstack;
    }


    public void delAddOnDataMap(String svcName) {
        addOnSvcMap.remove(svcName);
    }


    /**
     * Synchronized so two callers never receive the same id; the record is registered before
     * setActive is ever called.
     */
    public static synchronized ClientInfo getInstance() {
        ClientInfo clientinfo = new ClientInfo(clientId++);
        clients.put(String.valueOf(clientinfo.getCId()), clientinfo);
        return clientinfo;
    }

    public static ClientInfo clientInfoById(int i) {
        return (ClientInfo)clients.get(String.valueOf(i));
    }

    public static int activeClientCount() {
        // Counts every registered record, including ones not yet marked active, until
        // setActive(false) removes them.
        return clients.size();
    }

    public static Enumeration activeClients() {
        return clients.elements();
    }

    private static void deleteClient(int i) {
        clients.remove(String.valueOf(i));
    }

    private static synchronized void addClientHistory(int i, String historystring) {
        // With size 2 and id 5, setSize(5) pads indices 2 to 4 with null and the insert puts the
        // line at index 5, giving size 6; an existing slot is overwritten instead.
        if (clientHistory.size() <= i) {
            clientHistory.setSize(i); // ids that are not active yet keep their places
            clientHistory.insertElementAt(historystring, i);
        } else {
            clientHistory.setElementAt(historystring, i);
        }
    }

    public static void dumpClientHistory() {
        System.out.println("Dump of Client History:");
        System.out.println("active clients: "+clients.size());
        System.out.println("total clients: "+clientHistory.size());
        for (int i=0; i<clientHistory.size(); i++) {
            // Padding slots print as "null".
            System.out.println((String)clientHistory.elementAt(i));
        }
    }
}
