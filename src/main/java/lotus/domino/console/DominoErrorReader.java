/*
 * Reads a stream line by line as UTF-8 on its own thread and appends each line to a shared
 * DominoMsgList as a MsgInfo with code 999. The loop ends at end of stream, after setstop, or on
 * an IOException it cannot recover from. On a character-decoding error it dumps the rest of the
 * bad line as hex and reopens a reader on the same stream. An abnormal exit prints a warning and
 * calls DominoInputReader.stopOtherDominoThreads.
 */
package lotus.domino.console;

import java.io.BufferedReader;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;

// Please see comment in DominoInputReader class.
class DominoErrorReader extends Thread {
    private BufferedReader eInput;
    private DominoMsgList MsgList;
    private String line_sep = "\n";
    private InputStream is = null;

    /**
     * volatile so that a stop request made by setstop on another thread is seen by the run loop.
     */
    private volatile boolean stopflag = false;

    public DominoErrorReader(DominoMsgList MsgList, InputStream is) {
        this.is = is;
        this.MsgList = MsgList;
    }

    /**
     * The interrupt is meant to end a blocked read with an InterruptedIOException, which the loop
     * treats as a normal stop.
     */
    public void setstop() {
        stopflag = true;
        interrupt();
    }

    /**
     * Wraps a new UTF-8 reader around the same stream; it is called again after a decoding error,
     * so reading resumes from the stream's current position.
     */
    private void setReader() {
        try {
            eInput = new BufferedReader(new InputStreamReader(is, "UTF8"));
        } catch (UnsupportedEncodingException e3) {
            System.out.println("DominoErrorReader::" + e3.getMessage());
        }
    }

    public void run() {
        String s = null;
        boolean abnormalExit = false;

        setReader();

        while (stopflag == false) {
            try {
                s = eInput.readLine();

                if (s == null) {
                    stopflag = true;
                } else {
                    // An empty line is replaced by the separator so the list still gets a message
                    // for the blank line.
                    if (s.length() == 0) {
                        s = s + line_sep;
                    }

                    MsgInfo MsgI = new MsgInfo(999, s);

                    MsgList.addElement(MsgI);

                    s = null;
                }
            } catch (IOException e) {
                if (e instanceof InterruptedIOException) {
                    // an interruption;
                    // do nothing this is actually how the thread
                    // will terminate normally
                    s = null;
                } else if (e instanceof CharConversionException) {
                    // Reads raw bytes up to the next CR, LF or end of stream to skip the
                    // undecodable line, printing them in 1024-byte chunks. For example, 2500 bytes
                    // before an LF print as 1024, 1024 and then 452 bytes; the CR or LF itself is
                    // not counted.
                    try {
                        eInput = null;
                        System.out.println("DominoErrorReader::CharConversionException: " + e.getMessage());
                        System.out.println(DominoController.getRes().getString("msgErrorCharConversion"));
                        int k = 0;
                        byte[] bytes = new byte[1024];

                        for (;;) {
                            int c = is.read();
                            if (c == -1)
                                break;
                            bytes[k] = (byte) c;
                            if ((bytes[k] == 0x0A) || (bytes[k] == 0x0D))
                                break;
                            k++;
                            if (k == bytes.length) {
                                DominoInputReader.printHexBytes(bytes, k);
                                k = 0;
                            }
                        }
                        DominoInputReader.printHexBytes(bytes, k);
                        setReader();
                        s = null;
                    } catch (IOException e1) {
                        // A read failure while skipping the bad line cannot be recovered from, so
                        // the thread exits and is flagged as abnormal.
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

        // eInput is null here if it was cleared after a decoding error and never replaced.
        try {
            if (eInput != null)
                eInput.close();
        } catch (IOException e) {
        };

        if (abnormalExit == true) {
            System.out.println("Domino exited abnormally, " + "please make sure you kill domino and restart");
            DominoInputReader.stopOtherDominoThreads(this);
        }
    }
}
