/*
 * Background thread that waits for QOSController to activate probing, then queues "load qosprobe"
 * on the controller's Domino command list. It then polls ProbeMessageList every two seconds, logs
 * each new message and tracks when the last one arrived. It declares a timeout in two cases, but
 * only while the START-armed wait flag is set: no message arrives within GetQOSProbeTimeout()
 * milliseconds, or a TIMEOUT message arrives. It then flags the timeout, deactivates probing and
 * posts a TIMEOUT/PROBE message to QOSMessageList. Every log line goes to QoSOutFile; the debug
 * level only controls the console and debug-file copies.
 */
package lotus.domino.console;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QOSProbeThread extends Thread {
    private DominoController Controller; // DominoController object
    private String Protocol; // Protocol in use
    private QOSMsgList QOSMessageList; // QOS Message list from NamedPipe
    private QOSMsgList ProbeMessageList; // QOS Message list from Probe
    private int ProbeMsgIndex; // QOS message list index from probe
    private String QoSOutFile; // QoS output file
    private int DebugLevel; // Debug level
    private String debugMsg;

    // Constructor
    public QOSProbeThread(DominoController controller,
                          ClientInfo cinfo,
                          ThreadGroup group,
                          String protocol,
                          QOSMsgList QOSMsgList,
                          QOSMsgList ProbeMsgList,
                          String qosOutFile) {
	setName("QOSProbeThread");

	Controller = controller;
	Protocol = protocol;
	QOSMessageList = QOSMsgList;
	ProbeMessageList = ProbeMsgList;
	QoSOutFile = qosOutFile;

	// Debug
	File file = new File("qosprobe_debug.out");
	// Each new thread starts a fresh debug file, since PrintMsg only appends to it.
	if (file.exists()) file.delete();
	String debugon = System.getenv("DEBUG_QOS_PROBE");
	if (debugon != null) {
	    // A value that is not an integer makes parseInt throw NumberFormatException out of the
	    // constructor; without the variable DebugLevel stays 0.
	    DebugLevel = (Integer.parseInt(debugon)) ;

	    // Debug level 2 also writes to the debug file
	    if (DebugLevel == 2) {
	        try {
        	    FileWriter fw = new FileWriter("qosprobe_debug.out", true);
        	    BufferedWriter bw = new BufferedWriter(fw);
        	    bw.write("DEBUG_QOS_PROBE file begin - settings:");
        	    bw.newLine();
        	    bw.newLine();
        	    bw.write("QOS_PROBE_TIMEOUT= " + Controller.GetQOSProbeTimeout());
        	    bw.newLine();
        	    bw.flush();
        	    bw.close();
        	} catch (IOException e) {
        	    // Dropping to level 1 keeps console output but stops PrintMsg from retrying the
        	    // debug file.
        	    DebugLevel = 1;
        	    System.out.println("Problem creating probe debug file.  Using DEBUG_QOS_PROBE=1.");
	        }
	    }
	} // if debug

    } // end constructor

    /*****************************************************************
     *
     *
     *
     ******************************************************************/

    // Print message
    private void PrintMsg(int debugLevel, String mesg){
        String timeStamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        // A message prints when its level is at or below DebugLevel; with DebugLevel 1, levels 0
        // and 1 print and level 2 does not.
        if (debugLevel <= DebugLevel) {
            System.out.println(timeStamp + " " + mesg);
            if (DebugLevel == 2) { // Write the file in debug level 2
                try {
                    FileWriter fw = new FileWriter("qosprobe_debug.out", true);
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write(timeStamp + " " + mesg);
                    bw.newLine();
                    bw.flush();
                    bw.close();
                } catch (IOException e) {
                }
            }
        } // write to output console

        // Write to output file
        try {
            // Runs whatever the level, so QoSOutFile gets every message; write failures are
            // ignored.
            FileWriter fw = new FileWriter(QoSOutFile, true);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(timeStamp + " " + mesg);
            bw.newLine();
            bw.flush();
            bw.close();
        } catch (IOException e) {
        }

    }

    // Start the Quality-of-Service probe
    private void StartQoSProbe(){
        debugMsg = ("QoS Probe: Starting qosprobe...");
        PrintMsg(2, debugMsg);

        Controller.getDominoCmdList().addElement("load qosprobe");
        // Clearing the restart flag stops the loop in run from queuing the load command again on
        // its next pass.
        QOSController.set_QOS_PROBE_Restart(false);
    }

    // Stop the Quality-of-Service probe
    private void QuitQoSProbe(){
        debugMsg = ("QoS Probe: Quitting qosprobe...");
        PrintMsg(2, debugMsg);

        Controller.getDominoCmdList().addElement("tell qosprobe quit");
    }


    /*****************************************************************
     * Run method
    ******************************************************************/
    public void run() {
	// Wait for the probe request
	try {
	    // Polls every two seconds until probing is active; an interrupt ends the thread before
	    // anything starts.
	    do {
		if (QOSController.is_QOS_PROBE_Active()) {
		    StartQoSProbe();
		    break;
		}
		sleep(2000);
	    } while (true);
	} catch (InterruptedException ie) {
	    return;
	}

	// Starting from the list's current index means only messages added after the probe start are
	// read.
	ProbeMsgIndex = ProbeMessageList.curIndex();

	// Wait for message from qosprobe interface
	Date waitStartTime = new Date();
	boolean alreadyLogged = false;
	boolean asTimedOut = false;
	boolean firstProbing = true;
	boolean waitFlag = false;
	while (true) {
	try {
	    do {
		/* Sleep 2 seconds to free CPU */
		sleep(2000);

		// Drains every message added since the last pass before the timeout check, advancing the
		// index first.
		while (ProbeMessageList.hasNewElements(ProbeMsgIndex)) {
		    ProbeMsgIndex = ProbeMessageList.nextIndex(ProbeMsgIndex);
		    QOSMsgInfo sMsg = ProbeMessageList.readElement(ProbeMsgIndex);
		    if (sMsg != null) {
			String opMsg = sMsg.OpMsg();
			String type = sMsg.Type();
			String objectType = sMsg.ObjectType();
			String objectValue = sMsg.ObjectValue();
			String outLine = "QoS Probe: OpMsg=" + opMsg;
			if (type != null) outLine = outLine.concat(", Type=" + type);
			if (objectType != null) outLine = outLine.concat(", ObjectType=" + objectType);
			if (objectValue != null) outLine = outLine.concat(", ObjectValue=" + objectValue);
			// SUCCESS is left out of the generic line because its own branch logs it with the
			// latency.
			if (opMsg.compareTo("SUCCESS") != 0) {
			    PrintMsg(1, outLine);
			}

			// Execute message processing...
			if (opMsg.compareTo("START") == 0) { // Probe starting
			    waitStartTime = new Date();
			    // Only a START message arms the timeout check; before that, silence from the probe
			    // is never treated as a timeout.
			    waitFlag = true;
			} else if (opMsg.compareTo("SUCCESS") == 0) {
			    // Consecutive ERROR messages are logged once; a SUCCESS in between lets the next
			    // ERROR be logged again.
			    alreadyLogged = false; // first error after sucess gets logged
			    if (firstProbing) {
				PrintMsg(0, "QoS Probe: The QoS Probe is probing.");
				firstProbing = false;
			    }
			    // For a SUCCESS, ObjectValue is shown as a millisecond count, for example
			    // "(42ms)".
			    String successMsg = "(" + objectValue + "ms)";
			    debugMsg = "QoS Probe: " + opMsg + " " + successMsg;
			    PrintMsg(1, debugMsg);
			} else if  (opMsg.compareTo("ERROR") == 0) {
			    if (!alreadyLogged) {
				String errMsg = ": " + objectType + "=" + objectValue;
				debugMsg = "QoS Probe: " + opMsg + errMsg;
				PrintMsg(0, debugMsg);
			    }
			    alreadyLogged = true;
			} else if  (opMsg.compareTo("TIMEOUT") == 0) {
			    debugMsg = "QoS Probe: The qosprobe addin has timed out.";
			    PrintMsg(0, debugMsg);
			    // This only takes effect at the timeout check below, which needs probing active
			    // and the wait flag set.
			    asTimedOut = true;
			} else {
			    debugMsg = "QoS Probe: Unknown QoS Probe event.";
			    PrintMsg(1, debugMsg);
			}
			// Any message, known or not, restarts the wait timer.
			waitStartTime = new Date();
		    }
		} // while

		if (QOSController.is_QOS_PROBE_Active()) {
		    if (QOSController.does_QOS_PROBE_Need_Restart()) {
			// Disarming the wait flag on restart means the timer is not checked again until a new
			// START arrives.
			waitFlag = false;
			StartQoSProbe();
		    }
		    if (waitFlag) {
			Date waitCurrTime = new Date();
			long diffTime = waitCurrTime.getTime() - waitStartTime.getTime();
			// Both sides are milliseconds: with a timeout of 30000, a last message at t and a
			// check at t+32000, the difference 32000 exceeds 30000 and a timeout is declared.
			if (diffTime > Controller.GetQOSProbeTimeout()) {
			    debugMsg = "QoS Probe: The probe thread has not received a message from qosprobe within the timeout period.";
			    PrintMsg(0, debugMsg);
			    asTimedOut = true;
			}
			if (asTimedOut) {
			    debugMsg = "QoS Probe: The qosprobe addin has timed out, is not responding, or is not running.";
			    PrintMsg(0, debugMsg);
			    // Mark the probe as timed out and stop probing
			    QOSController.set_QOS_PROBE_Timeout(true);

			    QOSController.deactivate_Probing();

			    QOSMsgInfo tMsg = new QOSMsgInfo("TIMEOUT", "PROBE");
			    QOSMessageList.addElement(tMsg);
			    // Resetting the flag stops the same timeout from being reported again on the next
			    // pass.
			    asTimedOut = false;
			}
		    }
		    // Skips the timer refresh below, so the wait keeps running while probing is active.
		    continue;
		}
		// not probing: keep the wait timer current
		waitStartTime = new Date();
	    }
	    while (true);
	} catch (InterruptedException ie) {
	    return;
	}
	}

    }
}
