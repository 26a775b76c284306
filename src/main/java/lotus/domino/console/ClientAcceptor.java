/*
 * Listening thread for SSL client connections. run calls Init to open the server socket, then
 * repeatedly accepts and starts a NewClient thread for each connection until setstop, and finally
 * closes the server socket through finalize. doneInit becomes true only after Init succeeds, so
 * initialized reports whether accepting began.
 */
package lotus.domino.console;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.MessageFormat;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

class ClientAcceptor extends Thread {


    private SSLServerSocket srvSock = null;
    DominoController dc;
    int sport;
    private InetAddress hInetAddress = null;
    /**
     * Checked once per accept iteration, so a stop request is seen only after the current accept
     * call returns or throws.
     */
    private boolean stopflag = false;
    private boolean doneInit = false;


    public void setstop() {
        stopflag = true;
        interrupt();
    }


    public ClientAcceptor(DominoController dominocontroller,
                          InetAddress hInetAddress,
                          int port
                         ) {

        dc = dominocontroller;
        sport = port;

        // this is the address to bind to, if it is not specified we
        // will bind to wildcard address "*"
        this.hInetAddress = hInetAddress;
    }


    //-------------------------------------------------------------------------
    //
    // setup the listening socket which will accept clients from network
    //
    // return: 0 = ok
    //         1 = error
    //-------------------------------------------------------------------------


    public int Init() {
        // Without strong ciphers Init fails with no message printed.
        if (!SSL.strongCiphersAvailable()) {
            return 1;
        }
        try {
            // Backlog of 50; a null address binds to the wildcard address.
            srvSock = SSL.createServerSocket(sport, 50, hInetAddress);
        } catch (Exception exception) {
            // A bind failure prints the port and the controller's host address; other failures
            // print the message and a stack trace.
            if (exception instanceof BindException) {
                Object[] args = { String.valueOf(sport),
                                  dc.getHostInetAddress()
                                };
                System.out.println(MessageFormat.format(
                                       DominoController.getRes().getString("msgBindProblem"), args));
                return 1;
            } else {
                Object[] args = { exception.getMessage() };
                System.out.println(MessageFormat.format(
                                       DominoController.getRes().getString(
                                           "msgListenerSocketFail"),
                                       args));
                exception.printStackTrace();
                return 1;
            }
        }
        // Any path that leaves srvSock unset reports 1, so run exits without setting doneInit.
        if (srvSock == null) {
            return 1;
        } else {
            return 0;
        }
    }


    public boolean initialized() {
        return doneInit;
    }


    public void run() {
        SSLSocket socket = null;
        Class serverSocketClass = null;

        // Init runs on this thread, so callers poll initialized rather than calling Init
        // themselves.
        if (Init() > 0) return;
        doneInit = true;
        while (stopflag == false) {
            try {
                socket = SSL.getServerSocket(srvSock);
            } catch (Exception e) {
                // Interrupted, socket and SSL failures are dropped quietly; anything else prints a
                // stack trace; either way the loop goes on to the next accept.
                if (!(e instanceof InterruptedIOException
                        || e instanceof SocketException
                        || e instanceof SSLException)) {
                    System.out.println("ClientAcceptor::run warning: report this to customer support ...");
                    e.printStackTrace();
                    socket = null;
                } else
                    socket = null;
            }
            if (socket != null) {
                (new NewClient(dc, socket)).start();
            }
        }
        // Called directly so the listening socket is released as soon as the loop ends.
        finalize();
    }



    /**
     * Nulls srvSock after closing, so a second call, including one from the garbage collector,
     * does nothing.
     */
    public void finalize() {
        if (srvSock != null) {
            try {
                srvSock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            srvSock = null;
        }
    }

}
