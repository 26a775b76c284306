/*
 * Relays bytes in one direction between two sockets on its own thread. run first sends an identify
 * line naming the read-side host to the write socket, then copies each chunk read from the read
 * socket to the write socket until end of stream or a stop request. An I/O error in one instance
 * closes its write socket and calls setstop on every BinderReadWriter in the same thread group.
 */
package lotus.domino.console;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

//
// this class reads data from the 'read from' socket and writes it to the
// destination which is the 'write to' socket.


class BinderReadWriter extends Thread {

    private Socket rSocket;
    private Socket wSocket;
    private byte[] dataBuf;
    /**
     * Used both to size the buffer and as the maximum length of each read, so each write forwards
     * at most 2048 bytes.
     */
    private int dataBufSize = 2048;
    /**
     * Set only by setstop; the copy loop tests it before each read.
     */
    private boolean stopflag = false;
    private String rHostName;
    private String wHostName;

    public BinderReadWriter(ThreadGroup tg, String threadName,
                            Socket rs, Socket ws,
                            String readName, String writeName) {
        // The thread name is the group name, a dash and threadName, for example group "svc1" and
        // name "in" give "svc1-in"; debug messages show it.
        super(tg, tg.getName()+"-"+threadName);
        rSocket = rs;
        wSocket = ws;
        dataBuf = new byte[dataBufSize];
        // Keeps the text before the first colon, so "hostA:2050" gives "hostA"; a name without a
        // colon makes indexOf return -1 and substring throw.
        rHostName = readName.substring(0, readName.indexOf(':'));
        wHostName = writeName.substring(0, writeName.indexOf(':'));
    }


    /**
     * The flag is set before the interrupt, so when the interrupted loop next tests its condition
     * it sees the stop request.
     */
    public void setstop() {
        stopflag = true;
        interrupt();
    }


    public void run() {

        InputStream  istream  = null;
        OutputStream ostream  = null;
        int readBytes = 0;
        long written = 0;
        // The identify line is the found marker, a colon, the read-side host name and a newline.
        String str = NewService.SB_IDENTIFY_FOUND+":"+rHostName+"\n";
        byte[] bs = null;
        
        // print debug message to indicate thread is defined and started
        Print.debugMsg(Print.DEBUG_CONNECT,"BinderReadWriter","run",
                       "Channel for the service "+this.getName()+" from "
                       +rHostName+" to "+wHostName+" started");
        
        try {
            bs = str.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            Print.errorMsg("BinderReadWriter","run","UnsupportedEncodingException "+e.toString());
            // Falls back to the platform default charset so the identify line is still sent.
            bs = str.getBytes();
        }
        
        try {
            istream = rSocket.getInputStream();
            ostream = wSocket.getOutputStream();
            // The identify line goes out before any relayed data, so the receiver reads it first.
            ostream.write(bs, 0, bs.length);
            ostream.flush();
            
            while (stopflag == false) {
                readBytes = istream.read(dataBuf, 0, dataBufSize);
                if (readBytes == -1) {
                    // end of stream
                    Print.debugMsg(Print.DEBUG_DATA_FLOW,"BinderReadWriter","run",this.getName()+"Socket got closed");
                    break;
                }
                // When the thread is interrupted the chunk just read is dropped and the loop
                // condition is checked again; after setstop that ends the loop.
                if (isInterrupted()) {
                    Print.debugMsg(Print.DEBUG_DATA_FLOW,"BinderReadWriter","run",this.getName()+"Socket got interrupted");
                    continue;
                }
                ostream.write(dataBuf, 0, readBytes);
                ostream.flush();
                written += readBytes;
                Print.debugMsg(Print.DEBUG_DATA_FLOW,"BinderReadWriter","run",
                               this.getName()+" wrote "+readBytes+" bytes/"+written+" total bytes");
            }
            // Streams are closed here only on a normal exit; the error path below closes just the
            // write socket.
            if (istream != null) istream.close();
            if (ostream != null) ostream.close();
            
        } catch (IOException ioexception) {
            Print.errorMsg("BinderReadWriter","run",this.getName() + "Exception="
                            + ioexception.toString());

            try {
                wSocket.close();
            } catch (IOException e) {
            }
            // enumerate fills at most activeCount slots and skips subgroups; unused slots stay
            // null and fail the instanceof test, and this thread is among those stopped.
            ThreadGroup tgroup = getThreadGroup();
            Thread[] thread = new Thread[tgroup.activeCount()];
            tgroup.enumerate(thread, false);
            for (int i = 0; i < thread.length; i++) {
                if (!(thread[i] instanceof BinderReadWriter)) {
                    continue;
                }
                ((BinderReadWriter)thread[i]).setstop();
            }
        }   

        istream = null;
        ostream = null;
        // print debug message to indicate thread is stopped
        Print.debugMsg(Print.DEBUG_CONNECT,"BinderReadWriter","run",
                       "Channel for the service "+this.getName()+" from "
                       +rHostName+" to "+wHostName+" stopped");
    }
}
