package lotus.domino.console;

import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class to hold information about each instance of an add-on service.
 */
class AddOnService {
  public static int BOTH = 0;

  public static int IN = 1;

  public static int OUT = 2;

  public static int ASVC_ADD = 1;

  public static int ASVC_DEL = 2;

  private String name; // Name of the add-on service

  private String host; // Host where the service is running

  private InetAddress ipAddress; // IP Address object for the host

  private Vector ports; // Vector of port no. the service is listening to

  private int[] direction; // IN, OUT or IN/OUT connection

  private int state; // ASVC_ADD or ASVC_DEL

  public AddOnService(String AddOnName) {
    name = AddOnName;
    host = null;
    ports = new Vector(2);
    state = ASVC_ADD;
  }

  public String name() {
    return name;
  }

  public void name(String s) {
    name = s;
  }

  public String host() {
    return host;
  }

  public void host(String s) {
    host = s;
  }

  public Vector ports() {
    return ports;
  }

  public void ports(Vector v) {
    ports = v;
  }

  public int state() {
    return state;
  }

  public void state(int s) {
    state = s;
  }
  
  public int numOfPorts() {
    return ports.size();
  }
  
  public String toString() {
    if( state == ASVC_DEL) return "";
    StringBuffer res = new StringBuffer();
    res.append(name);
    res.append("," + host);
    res.append("," + state);
    for( int i=0; i < ports.size(); i++) {
      res.append("," + (String) ports.elementAt(i));
    }
    return res.toString();
  }
   
  public static AddOnService parse(String inData) {
    StringTokenizer st = new StringTokenizer(inData, ",");
    String tmpStr = null;
    AddOnService service = null;
    
    if (st.hasMoreTokens()) {
      tmpStr = st.nextToken().trim();
      if (tmpStr != null) {
        service = new AddOnService(tmpStr);
      }
      if (st.hasMoreTokens()) {
        tmpStr = st.nextToken().trim();
        if (tmpStr != null) 
          service.host(tmpStr);
      }
      if (st.hasMoreTokens()) {
        tmpStr = st.nextToken().trim();
        if (tmpStr != null)
          service.state(Integer.parseInt(tmpStr));
      }
      while (st.hasMoreTokens()) {
        tmpStr = st.nextToken().trim();
        if (tmpStr != null)
          try {
            // Only numeric tokens are kept as ports
            Integer.parseInt(tmpStr);
            
            service.ports().add(tmpStr);
          } catch(NumberFormatException nfe) { }
      }
    }
    
    return service;   
  }
}
