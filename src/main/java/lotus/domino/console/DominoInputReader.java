package lotus.domino.console;

import java.io.BufferedReader;
import java.io.CharConversionException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

// This is a utility class.  It reads Domino server output from an
// input stream, filters out heartbeat messages, splits the <ct> elements
// and places the messages on a message list supplied by the main thread,
// which is eventually displayed in the output console window.
class DominoInputReader extends Thread {
    private BufferedReader iInput;
    private DominoMsgList MsgList;
    private DominoController dc;
    private InputStream is = null;

    // Native console log (noteslog/notes.log)
    private static File NativeConsoleOutput;
    private static FileOutputStream NativeConsoleOutput_os;
    static PrintWriter NativeConsoleOutput_pr;

    private boolean stopflag = false;

    public DominoInputReader(DominoController dc, DominoMsgList MsgList, InputStream is) {
        this.dc = dc;
        this.is = is;
        this.MsgList = MsgList;
    }

    public void setstop() {
        stopflag = true;
        interrupt();
    }

    /**
     * This method adds a timestamp on a previous existing notes.log file and
     * creates a new one. It is called from printToNativeConsole of this class.
     */
    public static void ResetNotesLogFile() {
        try {
            SimpleDateFormat formatter;

            formatter = new SimpleDateFormat("yyyyMMdd.HH:mm:ss");
            String dateTime = formatter.format(new Date());

            File new_notes_log = new File("noteslog/notes.log." + dateTime);
            if (NativeConsoleOutput.renameTo(new_notes_log)) {
                NativeConsoleOutput_os.close();
            } else {
                System.out.println("Failed to rename notes.log file");
            }

            File new_notes_log_create = new File("noteslog/notes.log");
            NativeConsoleOutput = new_notes_log_create;
            if (new_notes_log_create.createNewFile()) {
                // Get a FileOutputStream for notes.log
                NativeConsoleOutput_os = new FileOutputStream("noteslog/notes.log", true);
                NativeConsoleOutput_pr = new PrintWriter(new OutputStreamWriter(NativeConsoleOutput_os));

                File domcon_marker_file = new File("noteslog/domcon_restart_log");
                if (!domcon_marker_file.createNewFile()) {
                    System.out.println("error creating noteslog/domcon_restart_log file");
                }

            } else {
                System.out.println("Failed to create notes.log file");
            }

            DominoStarter.set_reset_noteslog(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }// ResetNotesLogFile

    public void sendMessage(String s) {
        boolean usePasswd = false;
        int ix1 = -1;
        int ix2 = -1;
        String sNew;
        if (s.startsWith("> ")) {
            if (s.length() == 2) {
                sNew = "\n";
            } else {
                sNew = s.substring(2);
            }
        } else {
            sNew = s;
        }

        // Handle the form <server ss="Ready"> and <server ss="Quit">
        // not being inside <ct> </ct> tags
        String ssString = "ss=\"";
        if ((ix1 = s.indexOf(ssString)) != -1) {
            ix1 += ssString.length();
            ix2 = s.indexOf("\"", ix1);
            String state;
            if (ix2 == -1) {
                state = s.substring(ix1);
            } else {
                state = s.substring(ix1, ix2);
            }

            if (state.equalsIgnoreCase("Ready")) {
                DominoStarter.setDominoIsServing(true);
            } else if (state.equalsIgnoreCase("Quit")) {
                DominoStarter.setDominoIsQuiting(true);
            }
            return;

            // Monitor server password prompt and respond
        } else if ((DominoStarter.isDominoServing() == false) && (dc.serverPassword().length() > 0) && (sNew.indexOf("pw=\"") != -1)) {
            // Send the server password in answer to the prompt
            dc.getDominoCmdList().addElement(dc.serverPassword());
            usePasswd = true;
        }

        if (DominoStarter.isDominoNativeConsoleRunning()) {
            printToNativeConsole(sNew);
        }

        MsgInfo MsgI = new MsgInfo(999, sNew);

        if (usePasswd)
            MsgI.type(15);

        MsgList.addElement(MsgI);
    }//sendMessage

    /**
     * This method prints the message on the MsgList to the notes.log file (native console)
     * 
     */
    private void printToNativeConsole(String sNew) {
        // check for reset noteslog flag
        if (DominoStarter.isResetNoteslog()) {
            ResetNotesLogFile();
        }

        int ix1 = sNew.indexOf("<ct ", 0);
        if (ix1 == -1) { // -1 means tag not found
            // if tag not found the whole string is output
            NativeConsoleOutput_pr.println(sNew);
        } else {
            int ix2 = sNew.indexOf("</ct>", ix1);
            if (ix2 == -1) // no closing tag: the rest of the string
                ix2 = sNew.length();
            int ix3 = sNew.indexOf(">", ix1);
            int ix4 = ix3 + 1;
            NativeConsoleOutput_pr.println(sNew.substring(ix4, ix2));
        }
        NativeConsoleOutput_pr.flush();

    }// printToNativeConsole

    private void setReader() {
        String osName = System.getProperty("os.name");

        if (osName.equals("OS/390") || osName.equals("z/OS")) {
            iInput = new BufferedReader(new InputStreamReader(is));
        } else {
            try {
                iInput = new BufferedReader(new InputStreamReader(is, "UTF8"));
            } catch (UnsupportedEncodingException e3) {
                System.out.println("DominoInputReader::" + e3.getMessage());
            }
        }

        if (DominoStarter.isDominoNativeConsoleRunning()) {
            try {
                NativeConsoleOutput = new File("noteslog/notes.log");
                if (!NativeConsoleOutput.exists()) {
                    NativeConsoleOutput.createNewFile();
                }

                // Get a FileOutputStream for notes.log
                NativeConsoleOutput_os = new FileOutputStream("noteslog/notes.log", true);
                NativeConsoleOutput_pr = new PrintWriter(new OutputStreamWriter(NativeConsoleOutput_os));

            } catch (Exception e3) {
                System.out.println("DominoInputReader::" + e3.getMessage());
            }
        }
    }// setReader

    public void run() {
        String s = null;
        boolean abnormalExit = false;
        setReader();

        while (stopflag == false) {
            try {
                s = iInput.readLine();

                if (s == null) {
                    stopflag = true;
                } else {

                    if (s.length() == 0) {
                        s = s + "\n";
                    }

                    // Filter out heartbeat messages.
                    if (!(s.startsWith("<serverheartbeat") || s.startsWith("show heartbeat"))) {
                        // Servers may return multiple <ct> elements in a
                        // single response.
                        // Example:
                        // <ct Error>Server not responding<ct>

                        // Go through the entire string and process all <ct>
                        // elements.
                        int ix1 = 0;
                        int ix2 = 0;

                        // Search for a <ct> element.
                        ix1 = s.indexOf("<ct ", 0);

                        if (ix1 == -1) {
                            // If it could not be found, just pass the entire
                            // string.
                            sendMessage(s);
                        } else {
                            if (ix1 != 0)
                                // <ct> was found, but is not at the beginning of
                                // the string
                                // we need to print the contents that preceded it.
                                sendMessage(s.substring(0, ix1));

                            // We found a <ct> element. Append everything up to
                            // the closing </ct>.
                            while (true) {
                                // Search for the closing </ct>.
                                ix2 = s.indexOf("</ct>", ix1);

                                if (ix2 == -1) {
                                    // If it couldn't be found, present whatever
                                    // follows it.
                                    sendMessage(s.substring(ix1));
                                    break;
                                } else {
                                    // Index just past the closing tag.
                                    int endIx = ix2 + ("</ct>").length();

                                    // Found the closing </ct>. Send the complete
                                    // CT element.
                                    sendMessage(s.substring(ix1, endIx));

                                    // If the end of the CT element is not the end
                                    // of the string, there may be another CT
                                    // element.

                                    if (endIx == s.length())
                                        // End of the string reached; no more CT
                                        // elements.
                                        break;

                                    ix1 = endIx;
                                }
                            }
                        }
                    }
                }

                s = null;
            } catch (IOException e) {
                if (e instanceof InterruptedIOException) {
                    // an interruption;
                    // do nothing this is actually how the thread
                    // will terminate normally
                    s = null;
                } else if (e instanceof CharConversionException) {
                    try {
                        iInput = null;
                        System.out.println("DominoInputReader::CharConversionException: " + e.getMessage());
                        System.out.println(DominoController.getRes().getString("msgErrorCharConversion"));
                        int k = 0;
                        int b = 1024;
                        byte[] bytes = new byte[b];

                        for (;;) {
                            int c = is.read();
                            if (c == -1)
                                break;
                            bytes[k++] = (byte) c;
                            if ((bytes[k - 1] == 0x0A) || (bytes[k - 1] == 0x0D)) {
                                break;
                            }

                            if (k == b) {
                                printHexBytes(bytes, k);
                                k = 0;
                            }
                        }
                        printHexBytes(bytes, k);
                        if (NativeConsoleOutput_pr != null) // setReader opens notes.log again
                            NativeConsoleOutput_pr.close();
                        setReader();
                        s = null;
                    } catch (IOException e1) {
                        System.out.println(DominoController.getRes().getString("msgUnrecoverableError"));
                        abnormalExit = true;
                        stopflag = true;
                    }
                } else {
                    abnormalExit = true;
                    stopflag = true;
                }
            }
        }

        try {
            if (iInput != null)
                iInput.close();
            if (DominoStarter.isDominoNativeConsoleRunning()) {
                NativeConsoleOutput_os.close();
            }
        } catch (IOException e1) {
        };

        if (abnormalExit == true) {
            System.out.println("Domino exited abnormally, " + "please make sure you kill domino and restart");
            stopOtherDominoThreads(this);
        }
    }// run

    public static void printHexBytes(byte[] b, int len) {
        for (int i = 0; i < len; i++) {
            Byte byt = new Byte(b[i]);
            String hex = Integer.toHexString(byt.intValue());
            System.out.print(hex);
        }
        System.out.println();
    }

    public static void stopOtherDominoThreads(Thread t) {
        ThreadGroup tg = t.getThreadGroup();

        try {
            tg.checkAccess();
            Thread gt[] = new Thread[tg.activeCount()];

            int objects = tg.enumerate(gt, false);
            for (int i = 0; i < objects; i++) {
                if (gt[i] != t) {
                    gt[i].checkAccess();
                    if (gt[i] instanceof DominoErrorReader) {
                        ((DominoErrorReader) gt[i]).setstop();
                    } else if (gt[i] instanceof DominoWriter) {
                        ((DominoWriter) gt[i]).setstop();
                    }
                }
            }
        } catch (SecurityException x) {
            System.out.println("No Permission to stop thread " + tg.getName());
        }
    }
}
