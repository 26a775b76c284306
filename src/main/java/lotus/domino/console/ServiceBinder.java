/*
 * Runs a TLS listener thread that accepts service connections and hands each socket to a
 * NewService thread, then pairs publishers with subscribers of the same service name. Publishers
 * and subscribers register in two tables keyed by service name. MatchService, synchronized on the
 * binder, makes a publisher wait until a subscriber with an acceptable user appears, and makes a
 * subscriber wait up to five seconds to be marked connected. Once a pair matches, two
 * BinderReadWriter threads are started on the two sockets, one with each side's socket first. main
 * parses -ip and -port, sets the cipher list and certificate info, then runs the accept loop on
 * the calling thread.
 */
package lotus.domino.console;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Hashtable;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/*

The Service Binder accepts connections from new services and waits for
the corresponding service publisher or subscriber to connect.
Once a service publisher and subscriber pair find match based on the
service name and user (who gets the service), the service binder
establishes the connection between the two endpoints of the pair and
initiates the tunnelling for data transfer.

Running the Service Binder from command line will display the host and
the port number used by the Service Binder.

*/

class ServiceBinder extends Thread
{
  /**
   * Used when no port is given to setServiceInfo or main; the constructor copies it into sport.
   */
  public static int defPort = 2055;        // Default port used by ServiceBinder

  private SSLServerSocket srvSock = null;  // Socket that new services connect to
  private InetAddress hInetAddress = null; // Host address where Service Binder listens
  private int sport = 0;                   // Effective port used by Service Binder
  /**
   * Set by setstop; the accept loop in run checks it before each accept.
   */
  private volatile boolean stopflag = false;
  /**
   * Becomes true in run only after Init succeeds, so initialized() stays false for good if binding
   * fails.
   */
  private volatile boolean doneInit = false;

  /**
   * Keyed by service name, so a second publisher of the same name replaces the first entry;
   * removeService and MatchService write it under this object's monitor.
   */
  private Hashtable publishList = new Hashtable(); // New published services
  private Hashtable subscribeList = new Hashtable(); // New subscribed services

  public Hashtable getPublishList() {
               return publishList;
  }
  public Hashtable getSubscribeList() {
               return subscribeList;
  }
  /**
   * The flag is set before the interrupt so that the loop in run ends at its next check.
   */
  public void setstop() {
               stopflag = true;
               interrupt();
  }
  public ServiceBinder()
  {
      super("ServiceBinder");
      hInetAddress = null;
      sport = defPort;
      stopflag = false;
      Print.debugCode(Print.DEBUG_NORMAL);
  }

  /**
   * A null address or a port of zero or less leaves the current value, so the constructor's
   * defaults survive partial input.
   */
  public void setServiceInfo(InetAddress ha, int pt)
  {
      if (ha != null) hInetAddress = ha;
      if (pt > 0) sport = pt;
  }

  /**
   * Returns 0 when a listening socket exists and 1 on any failure, with a backlog of 50. A
   * BindException, for example when the port is already in use, gets its own message naming port
   * and address; other errors print their message and stack trace.
   */
  public int Init()
  {
     SSL.setClassLoader(getClass());
     try {
           srvSock = SSL.createServerSocket(sport, 50, hInetAddress);
     } catch (Exception ex) {
       if (ex instanceof BindException) {
           Object[] args = new Object[2];
           args[0] = String.valueOf(sport);
           args[1] = hInetAddress;
           System.out.println(MessageFormat.format(DominoController.getRes().getString("msgBindProblem"), args));
           return 1;
       }
           Object[] args = new Object[1];
           args[0] = ex.getMessage();
           System.out.println(MessageFormat.format(DominoController.getRes().getString("msgListenerSocketFail"), args));
           ex.printStackTrace();
           return 1;
     }
     if (srvSock == null) {
        return 1;
     } else {
        return 0;
     }
  }

  public boolean initialized() {
        return doneInit;
  }

  /**
   * Entries are removed by name only, so if a newer object under the same name replaced svcObj,
   * that newer entry is the one removed.
   */
  public synchronized void removeService(ServiceObject svcObj)
  {
     if (svcObj.svcType.equalsIgnoreCase(NewService.SB_PUBLISHER)) {
        publishList.remove(svcObj.svcName);
     } else {
        subscribeList.remove(svcObj.svcName);
     }
  }

  /**
   * Publisher path: register, wait on this monitor until the subscriber table holds the same name
   * and either the publisher's user is NS_ALLUSERS or the users match ignoring case, then connect
   * the pair. Subscriber path: register, wake waiting publishers, and wait up to 5000 ms in total
   * for svcConn, returning NS_TIMEDOUT if it stays false. An interrupt during either wait returns
   * NS_INTERRUPTED.
   */
  public synchronized int MatchService(ServiceObject svcObj)
  {
     ServiceObject theService = null;

        // This service is publishing ...
        if (svcObj.svcType.equalsIgnoreCase(NewService.SB_PUBLISHER))
        {
                Print.printMsg("Service " + svcObj.svcName + " is published by " + svcObj.svcHost + " for user " + svcObj.svcUser + "\n\n");
                // Registered before waiting, so a later subscriber finds a publisher to wake with
                // notifyAll.
                publishList.put(svcObj.svcName, svcObj);

                // See if there is a matched subscribing service ...
                while  (subscribeList == null || subscribeList.size() == 0 || ((theService = (ServiceObject) subscribeList.get(svcObj.svcName)) == null) ||
                           (!(svcObj.svcUser.equals(NewService.NS_ALLUSERS)) && !(theService.svcUser.equalsIgnoreCase(svcObj.svcUser))))
                {
                        try
                        {
                           Print.debugMsg("Match not found. Publisher waiting for subscribers ...\n");
                           // wait releases the monitor, letting subscribers register meanwhile;
                           // each wake rechecks the whole loop condition.
                           wait();
                        }
                        catch (InterruptedException ex)
                        {
                           return NewService.NS_INTERRUPTED;
                        }
                }

                Print.debugMsg("Match found. \n");

                // Each side's mwt thread is asked to stop, and the two loops below poll every 100
                // ms until both have ended, ignoring interrupts, while this monitor is still held.
                if ((svcObj.mwt != null) && svcObj.mwt.isAlive())
                svcObj.mwt.setstop();
        if ((theService.mwt != null) && theService.mwt.isAlive())
                theService.mwt.setstop();

                // Wait until the matchwait threads have stopped ...
        while ((svcObj.mwt != null) && svcObj.mwt.isAlive())
        {
                try
                {
                   Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                }
        }

        while ((theService.mwt != null) && theService.mwt.isAlive())
        {
                try
                {
                   Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                }
        }

                // svcConn is set before notifyAll so the subscriber's timed wait loop ends and
                // returns NS_CONNECTED.
                theService.svcConn = true;
                svcObj.svcConn = true;
                notifyAll();

                subscribeList.remove(theService.svcName);
                publishList.remove(svcObj.svcName);

                // Both copy threads share one thread group named after the service; P2S gets the
                // publisher socket first and S2P the subscriber socket first.
                ThreadGroup svcConnTG = new ThreadGroup(svcObj.svcName);
                BinderReadWriter brwout =
          new BinderReadWriter(svcConnTG, "P2S", svcObj.svcSokt, theService.svcSokt, svcObj.svcHost, theService.svcHost);
                brwout.start();

                BinderReadWriter brwin =
          new BinderReadWriter(svcConnTG, "S2P", theService.svcSokt, svcObj.svcSokt, theService.svcHost, svcObj.svcHost);
                brwin.start();

                return NewService.NS_CONNECTED;
        }
        else // This service is subscribing ...
        {
                Print.printMsg("Service " + svcObj.svcName + " is requested by " + svcObj.svcHost + " with user " + svcObj.svcUser + "\n\n");

                subscribeList.put(svcObj.svcName, svcObj);

                // Publishers wait with no timeout, so they are woken here to recheck the
                // subscriber table.
                if (publishList != null && publishList.size() > 0) notifyAll();

                long end = System.currentTimeMillis() + 5000;
                try
                {
                   // The time left is recomputed after each wake, so wakes meant for other pairs
                   // do not extend the total; e.g. a wake at 1200 ms leaves a wait of about 3800
                   // ms.
                   for (long left = 5000; !svcObj.svcConn && left > 0; left = end - System.currentTimeMillis()) wait(left);
                }
                catch (InterruptedException ex)
                {
                   return NewService.NS_INTERRUPTED;
                }

                if (!svcObj.svcConn) return NewService.NS_TIMEDOUT;
                else return NewService.NS_CONNECTED;
        }
  }

  public void run()
  {
     SSLSocket sokt = null;

     // On failure the thread ends before doneInit is set.
     if (Init() > 0) return; // Failed to initialize service binder
     doneInit = true;

     Print.printMsg("\nServiceBinder is started on Host " + hInetAddress + ".\nListening for service connect requests on TCP port " + sport +".\n");

     // Parent group for all NewService threads started by this loop.
     ThreadGroup bindersockThreads = new ThreadGroup("BinderGroup");

     while (!stopflag)
     {
        try
        {
                // accept the next service connection
                sokt = SSL.getServerSocket(srvSock);
        }
        catch (Exception ex)
        {
                // A SocketException ends the loop; timeouts and TLS errors are ignored and accept
                // is retried, and any other exception is printed before retrying.
                if (ex instanceof SocketException)
                {
                        break;
                }
                else if (ex instanceof InterruptedIOException ||
                         ex instanceof SSLException) {
                   // Ignore this
                } else {
                        System.out.println("ServiceBinder::run warning: report this to customer support ...");
                        ex.printStackTrace();
                }
                sokt = null;
        }

        if (sokt == null) continue;

        NewService ns = new NewService(this, sokt, bindersockThreads);
        ns.start();
     } // while ()
     // Closes the listening socket once the loop has ended.
     finalize();
  } // run ()

  public void finalize() 
  {
     // The field is nulled after closing, so a later call, such as by the garbage collector, does
     // nothing.
     if (srvSock != null) {
        try {
             srvSock.close();
        } catch (IOException e) { e.printStackTrace(); }
        srvSock = null;
     }
     return;
  }

  public static void main(String[] args) 
  {
     InetAddress hInetAddress = null;
     int bindport = 0;
     String argip = null;
     String argport = null;
     ServiceBinder sb = new ServiceBinder();

     // An option with no following value falls through to the invalid-argument message; invalid
     // arguments are reported but do not stop startup.
     for(int i = 0; i < args.length; i++) {
         if(args[i].equalsIgnoreCase("-ip") && i + 1 < args.length) { // ip address of host where ServiceBinder is to be started
                 argip = args[++i];
         } else if(args[i].equalsIgnoreCase("-port") && i + 1 < args.length) { // port number used by ServiceBinder
                 argport = args[++i];
         } else if(args[i].equalsIgnoreCase("-help") || args[i].equalsIgnoreCase("?help") ||
                         args[i].equalsIgnoreCase("/help")) {
                 Print.printMsg("\n\nUsage: sbinder -ip <IpAddress> -port <portnum>\n\n");
                 return;
         } else {
                 Print.printMsg("Invalid argument: " + args[i]);
         }
     }
     try {
        // Without -ip the local host address is used; without -port, defPort.
        if ( (argip == null) || (argip.length() == 0) ) {
           hInetAddress = InetAddress.getLocalHost();
        } else {
           hInetAddress = InetAddress.getByName(argip);
        }
        if ( (argport == null) || (argport.length() == 0) ) {
           bindport = defPort;
        } else {
                bindport = Integer.parseInt(argport);
        }
     } catch (UnknownHostException uhe) {
         Print.errorMsg("ServiceBinder", "main", "UnknownHostException - " + uhe.toString());
         return;
     }
     sb.setServiceInfo(hInetAddress, bindport);
     SSL.setCipherList(new String[] {"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_RSA_WITH_AES_256_GCM_SHA384"});
     SSL.setCertificateInfo(new java.util.ArrayList<CertificateFileType>());
     // run is called directly, so the accept loop occupies the main thread instead of a new one.
     sb.run();
  }
}
