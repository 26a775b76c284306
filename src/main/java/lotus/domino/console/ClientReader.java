/*
 * Per-client thread that reads requests from the client socket and routes each one. Clients of
 * version "1.0" send UTF-8 text lines; all others send serialized BinaryMsgFormat objects read
 * through a class filter. Add-on data goes to the per-service queue in ClientInfo, lines starting
 * with "$" or a prefix of "shell" go to a single ShellCmdParser through shellCmdStack, lines
 * starting with "#" or a prefix of "controller" each start a ControllerCmdParser, and other lines,
 * after access and counter checks, are appended to the controller's Domino command list. Replies
 * travel as MsgInfo entries on the controller's message list.
 */
package lotus.domino.console;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

class ClientReader extends Thread {

    private DominoController dc;
    private UserInfo ui;
    private ClientInfo ci;
    private Vector DominoCmdList;
    private boolean srvTypeWin;
    private ShellCmdParser shellParser = null;
    /**
     * Queue between this reader and its shell parser thread; it outlives each parser so a
     * restarted parser uses the same queue.
     */
    private ObjectStack shellCmdStack = new ObjectStack();
    private boolean readObject = true;

    /**
     * Static, so the highest counter accepted is shared by every ClientReader; a value taken from
     * one client blocks the same value from another.
     */
    private static int passwdCntr = 0;
    private static int promptCntr = 0;
    private static String sShellCmd = "shell";
    private static String sControllerCmd = "controller";
    private static String sPromptCntr = "PromptCntr";
    private static String sPasswordCntr = "PasswordCntr";
    private static String sDisconnect = "disconnect";
    private boolean stopflag = false;

    public static String PromptCntr() {
        return String.valueOf(promptCntr);
    }

    /**
     * "PromptCntr7" gives 8; null or another prefix gives 0; a missing or non-numeric suffix makes
     * parseInt throw.
     */
    public static int PromptCntr(String s) {
        int i = 0;

        // parse "PromptCntr" <cntr-value>
        if (s != null && s.startsWith(sPromptCntr))
            i = Integer.parseInt(s.substring(sPromptCntr.length()))+1;

        return i;
    }

    public static String PasswdCntr() {
        return String.valueOf(passwdCntr);
    }

    /**
     * Same parsing as PromptCntr(String) with the password prefix, so "PasswordCntr3" gives 4.
     */
    public static int PasswdCntr(String s) {
        int i = 0;

        // parse "PasswordCntr" <cntr-value>
        if (s != null && s.startsWith(sPasswordCntr))
            i = Integer.parseInt(s.substring(sPasswordCntr.length()))+1;

        return i;
    }

    public ClientReader(
        DominoController dominocontroller,
        UserInfo userinfo,
        ClientInfo clientinfo
    ) 
    {
        super(clientinfo.getThreadGroup(), "ClientReader"+clientinfo.getCId());
        dc = dominocontroller;
        ui = userinfo;
        ci = clientinfo;
        DominoCmdList = dc.getDominoCmdList();
        // version must be set before construction, otherwise this call throws.
        if (ci.version().equalsIgnoreCase("1.0")) {
            readObject = false; // since we don 't use the object mechanism to read data of JDK 1.0 clients
        }
        shellParser = null;   // there is no single shell command thread
        String osName = System.getProperty("os.name");
        // Compares only the first seven characters of os.name, ignoring case.
        srvTypeWin = osName.regionMatches(true, 0, "Windows", 0, 7);
    }


    public void setstop() {
        stopflag = true;
        interrupt();
    }


    public void sendErrorMessage(String errorMessage) {

        StringBuffer buf = new StringBuffer(errorMessage);

        // API clients get the message wrapped between BeginData and EndData lines.
        if (ci.getApiConnection()) {
            buf.insert(0, "BeginData\n");
            buf.append("\nEndData\n");
        }

        // Error text is queued with message type 6.
        MsgInfo msginfo = new MsgInfo(ci.getCId(), buf.toString(), 6);
        dc.getMsgList().addElement(msginfo);
    }


    private void SendMessage(int msgtype, String s) {
        MsgInfo msginfo = new MsgInfo(ci.getCId(), s, msgtype);
        dc.getMsgList().addElement(msginfo);
    }


    public void run() {

        boolean discFlag = false;
        DateFormat dateformat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        BufferedReader bufferedrreader = null;
        ObjectInputStream objectInputStream = null;
        ResourceBundle r = DominoController.getRes();
        String binderInfo = "";
        DominoSvcObj dominoSvcObj = null;

        // Only service connections carry a binder tag and a service object whose activity
        // timestamp is refreshed on input.
        if (ci.getSvcName() != null) {
            binderInfo = "[Binder="+ci.getSocket().getInetAddress().toString()+"]";
            dominoSvcObj = dc.dominoService().getDominoSvcObj(ci.getSvcName());
        }

        // On OS/400 the connect and disconnect notices are not printed.
        if (!DominoController.osTypeOS400) {
            Object args[] = { ui.userName(),
                              ConsoleConstants.getHostname(ci.getCHost())+binderInfo,
                              dateformat.format(new Date())
                            };
            System.out.println(MessageFormat.format(r.getString("msgUserConnected"), args));
        }

        try {
            if (readObject) {
                objectInputStream = new ObjectInputStream(ci.getSocket().getInputStream());
                objectInputStream.setObjectInputFilter(BinaryMsgFormat.filter);
            } else {
                bufferedrreader = new BufferedReader(new InputStreamReader(ci.getSocket().getInputStream(), "UTF8"));
            }
        } catch (IOException ioexception) {
            // End of stream while opening the stream is a quiet disconnect; either way the loop is
            // skipped and a disconnect is issued.
            if (ioexception instanceof EOFException == false)
                System.out.println("IOException=" + ioexception.toString());
            discFlag = true;
            stopflag = true;
        }

        String line = null;
        int i       = 0;
        BinaryMsgFormat binarymsgformat = null;
        while (stopflag == false) {
            try {
                if (readObject) {
                    binarymsgformat = null;
                    line = null;
                    try {
                        // A ClassNotFoundException leaves the object null, which is handled below
                        // like end of stream.
                        binarymsgformat = (BinaryMsgFormat)objectInputStream.readObject();
                    } catch (ClassNotFoundException e) {
                        System.out.println("ClientReader: " + this.getName() + ", ClassNotFoundException - " + e.toString());
                    }
                    if (binarymsgformat == null) {
                        line = null;
                    } else if (binarymsgformat.msgType == 13) { // add-on data goes to the data map of its service
                        // Type 13 messages go to the queue named by their service and skip command
                        // parsing.
                        ObjectStack objectStack = ci.getAddOnDataMap(binarymsgformat.svcname());
                        try {
                            objectStack.pushObject(binarymsgformat);
                        } catch(InterruptedException e) {
                        }
                        if (dominoSvcObj != null) // add-on use is activity too
                            dominoSvcObj.setActiveTimestamp();
                        continue;
                    } else {
                        line = binarymsgformat.data;
                    }
                    if (line != null) {
                        // in the case that we have received data from the client
                        // then tell the user activity timestamp. The user could be
                        // a use of an add-on or a normal console user.
                        if (dominoSvcObj != null)
                            dominoSvcObj.setActiveTimestamp();
                    }
                } else { // read and check for JDK version 1.0
                    line = bufferedrreader.readLine();
                }
            } catch (IOException ioexception) {
                // An I/O error after setstop's interrupt ends the loop without counting as a lost
                // connection, so no disconnect command is sent.
                if (!this.isInterrupted())
                    discFlag = true;
                break;
            }
            // A null line from an uninterrupted thread means the client went away; an interrupted
            // thread instead rechecks stopflag.
            if (line == null) {
                if (!this.isInterrupted()) {
                    discFlag = true;
                    stopflag = true;
                }
                continue;
            }
            line = line.trim();
            if (line == null)
                continue;
            // find out whether it is a shell request, $<shell-command>
            // or shell <shell-command>
            i = line.indexOf(' ');
            // The word before the first space must be three to five characters and a
            // case-insensitive prefix of "shell", so "she dir" and "shell dir" both qualify while
            // "sh dir" does not.
            if ((line.length() > 0 && line.charAt(0) == '$') ||
                    (i > 2 && i <= sShellCmd.length() &&
                     line.regionMatches(true, 0, sShellCmd, 0, i)))
            {
                if (line.charAt(0) == '$')
                    i = 0;
                // For "$" lines i is 0, so "$ls" and "$ ls" both give "ls".
                String cmd = line.substring(i + 1).trim();
                if (!ui.checkShellAccess(cmd)) {
                    Object[] args = { cmd };
                    sendErrorMessage(MessageFormat.format(r.getString("msgNoAccess"), args));
                    continue;
                }
                // Windows we don 't allow for complete NSD to be started
                if (srvTypeWin == true) {
                    String NSD        = "nsd";
                    String NSDexe     = "nsd.exe\n";
                    String NSDspace   = "nsd ";
                    String NSDexspace = "nsd.exe ";
                    // send empty lines to the client first
                    SendMessage(1, "\n\n\n");
                    // With separator "\", "C:\tools\nsd.exe -kill" gives "nsd.exe -kill", which is
                    // rejected; any program name starting with "nsd" in any case is refused.
                    String fileSep = System.getProperty("file.separator");
                    int j     = 0;
                    String progName = null;
                    if ((j = cmd.lastIndexOf(fileSep)) >= 0)
                        progName = cmd.substring(j + 1, cmd.length());
                    else
                        progName = cmd;
                    if (progName.regionMatches(true, 0, NSD,        0, NSD.length())        ||
                            progName.regionMatches(true, 0, NSDexe,     0, NSDexe.length())     ||
                            progName.regionMatches(true, 0, NSDspace,   0, NSDspace.length())   ||
                            progName.regionMatches(true, 0, NSDexspace, 0, NSDexspace.length()))
                    {
                        SendMessage(1, cmd);
                        // The refusal is queued with type 6, the same type sendErrorMessage uses.
                        SendMessage(6, r.getString("msgNsdShell"));
                        continue;
                    }
                } else {
                    SendMessage(1, "\n\n\n" + cmd);
                }
                // Only one shell parser runs per reader; a new one starts when none exists or the
                // previous thread has ended, and on Windows the command is echoed again at that
                // point.
                if ((shellParser == null) || !shellParser.isAlive()) {
                    if (srvTypeWin == true)
                        SendMessage(1, cmd);
                    shellParser = new ShellCmdParser(shellCmdStack, dc, ci, srvTypeWin);
                    shellParser.start();
                }
                try {
                    shellCmdStack.pushObject(cmd);
                } catch(InterruptedException e) {
                }
                continue;
            }
            // handle remote commands of the operation controller
            // find out whether it is a controller request, #<controller-command>
            // or controller <controller-command>
            i = line.indexOf(' ');
            // Same rule as the shell test, so "cont status" and "controller status" qualify.
            if ((line.length() > 0 && line.charAt(0) == '#') ||
                    (i > 2 && i <= sControllerCmd.length() &&
                     line.regionMatches(true, 0, sControllerCmd, 0, i)))
            {
                if (line.charAt(0) == '#')
                    i = 0;
                String cmd = line.substring(i + 1).trim();
                if (!ui.checkControllerAccess(cmd)) {
                    Object[] args = { cmd };
                    sendErrorMessage(MessageFormat.format(r.getString("msgNoAccess"), args));
                    continue;
                }
                // Each controller command runs on its own thread in this reader's group.
                ControllerCmdParser c = new ControllerCmdParser(dc,
                        cmd,
                        ci,
                        this.getThreadGroup());
                c.setCmdFromUser(true);
                c.start();
                continue;
            }
            // a prompt or a password counter variable may be received
            // as trigger point for the asynchronous remote console.
            if (line != null) {
                if (!line.startsWith(sPromptCntr) && !line.startsWith(sPasswordCntr)) {
                    // check for user authorization to send this command
                    if (!ui.checkDominoAccess(line)) {
                        Object args[] = { line };
                        sendErrorMessage(MessageFormat.format(r.getString("msgNoAccess"), args));
                        continue;
                    }
                    // if the client is using the Java API then redirect the
                    // output to a temporary file
                    if (ci.getApiConnection()) {
                        // For client 4, "show server" becomes "!show server >tmpFile4", and a
                        // filedata command for tmpFile4 is started alongside it.
                        String tmpFileName = "tmpFile"+ci.getCId();
                        line = "!"+line+" >"+tmpFileName;
                        ControllerCmdParser c = new ControllerCmdParser(dc,"filedata "+tmpFileName,ci,this.getThreadGroup());
                        c.setCmdFromUser(true);
                        c.start();
                    }
                } else {
                    int j = 0;
                    String cntrName = null;
                    // A counter line has the form name=text, for example "PromptCntr7=yes"; the
                    // text after '=' becomes the line to send.
                    j = line.indexOf('=');
                    if (j == -1)
                        continue;   // a counter without its value
                    cntrName = line.substring(0, j);
                    line = line.substring(j + 1);
                    // Counter values not above the stored one are dropped, so a resent
                    // "PromptCntr7" after 8 is stored is ignored.
                    if (cntrName.startsWith(sPromptCntr)) {
                        int k = PromptCntr(cntrName);
                        // ignore counters that have already been processed
                        if (k > promptCntr)
                            promptCntr = k;
                        else
                            continue;
                    } else {
                        int k = PasswdCntr(cntrName);
                        if (k > passwdCntr)
                            passwdCntr = k;
                        else
                            continue;
                    }
                }
                // in the special case only <ESC> is sent from the remote
                // console it is interrupt of the current running DominoCommand
                if (line.length() == 3 && line.startsWith(">") &&
                        line.endsWith("<") && line.charAt(1) == '\033')
                {
                    line = line.substring(1, 2);
                    if (srvTypeWin == false)
                        line=line.concat(line);
                }
                // Lines are queued only while the server runs; otherwise the client gets an error.
                if (DominoStarter.isDominoRunning() == true)
                    DominoCmdList.addElement(line);
                else
                    sendErrorMessage(r.getString("msgDominoNotRunning"));
            }
        }
        // Issued only when the connection was lost, not after setstop.
        if (discFlag)
            // the client connection got lost, so disconnect it
            new ControllerCmdParser(dc, sDisconnect, ci, this.getThreadGroup()).start();
        if (!DominoController.osTypeOS400) {
            Object args[] = { ui.userName(),
                               ConsoleConstants.getHostname(ci.getCHost())+binderInfo,
                               dateformat.format(new Date())
                             };
            System.out.println(MessageFormat.format(r.getString("msgUserDisconnected"), args));
        }
    }


    public void finalize() {
    }

}
