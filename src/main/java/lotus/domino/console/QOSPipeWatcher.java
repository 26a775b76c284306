package lotus.domino.console;

import java.io.ByteArrayInputStream;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

// The named pipe is the mechanism we utilize to communicate with
// the addin that monitors QOS Messages for us.
// Each message arrives as an XML ConsoleMessage document made of
// OpMsg, OperationType, Object and DateTime elements.
// Messages with OperationType "PROBE" go to the probe list, all
// others to the QOS message list.
//
// We don't have any way to communicate back to QOS so it's a one way
// communication detail.

class QOSPipeWatcher extends Thread
{
    private DominoController dc;
	/*
	 *-----------------------------------------------------------------
	 * Constant and Class Attributes
	 *-----------------------------------------------------------------
	*/
    // Debugging
	public static int DebugOn=0;
    private boolean stopflag = false;
    private ThreadGroup ptg;

	private String PipeDataRead;
	private QOSMsgList QOS_Msg_List;
	private QOSMsgList Probe_Msg_List;

	// message currently filled in by the XML reader
	public static QOSMsgInfo currentMsg;

	//
	//Return codes
	public static final int QOS_NOERROR  			    = 0;
	public static final int QOS_JAVA_ERROR  		    = 1;
	public static final int QOS_WRITE_NOT_SUPPORTED     = 2;
	public static final int QOS_ERR_ACCESS  		    = 3;
	public static final int QOS_ERR_UNKNOWN  		    = 4;
	public static final int QOS_NULL_HANDLE  		    = 5;

	public static final int QOS_ERR_OSPIPE_READ_WOULDBLOCK = 6;
	public static final int QOS_IO_ERROR = 7;

	public static final int QOS_ERR_PIPE_BROKEN = 8;

    public static final int QOS_ERR_UNEXPECTED_DATA= 9;
    public static final int QOS_ERR_DATA_MISSING 	    = 10;


	//
	//Operations
	public static final int QOS_OPEN_READ		            = 0;
  
	public QOSPipeWatcher(
			DominoController dc,
			ClientInfo	 cinfo,
			ThreadGroup	 ptg,
			QOSMsgList   QOSMsgList,
			QOSMsgList   ProbeMsgList)
	{
		setName("QOS_Pipe_Watcher");

		this.ptg=ptg;
		this.dc = dc;
		QOS_Msg_List=QOSMsgList;
		Probe_Msg_List=ProbeMsgList;

		//Debug
        String debugon = System.getenv("JAVA_CONTROLLER_DEBUG_NAMED_PIPE");
        if (debugon != null) {
        	DebugOn = Integer.parseInt(debugon);
        	DebugMsg("QOSPipeWatcher", "Debug Mode ="+DebugOn);
    	}

		currentMsg=new QOSMsgInfo(null,null);


	}

	public void setstop()
	{
		stopflag = true;
		interrupt();

	}
	public void run()
	{
		try{
		int readData=0, rc;

		XMLReader reader=QOSXMLReader.makeXMLReader();

		while(!stopflag){
			rc=dc.QOSNamedPipeCreate(dc.QOSNamedPipeHandle,dc.QOSPipeName,QOS_OPEN_READ);
			if (rc==QOS_NOERROR){
				break;
			}else{
			    DebugMsg("QOS_Pipe_Watcher", "QOSNamedPipeCreate failed error="+rc);
			    try {
				sleep(5000);
			    } catch(InterruptedException ie) {
			    }
			}
		}

		while(!stopflag){
		while (true){
			rc=dc.QOSNamedPipeConnect(dc.QOSNamedPipeHandle,dc.QOSPipeName,QOS_OPEN_READ);
			if(rc==QOS_NOERROR)
				break;
			// No-op
			else if(rc== QOSPipeWatcher.QOS_ERR_OSPIPE_READ_WOULDBLOCK){

			}
			else {
				DebugMsg("QOS_Pipe_Watcher", "QOSNamedPipeConnect failed error="+rc);
			}
	    	try {
				sleep(5000);
	    	} catch(InterruptedException ie) {
	    	}
			if(stopflag) break;
		}
		dc.QOSNamedPipeMoreData=0;

		if(stopflag) break;

		while (true){
			if(dc.QOSNamedPipeMoreData==0){
				// reset reading of the named pipe
				PipeDataRead="";
			}

			rc=dc.QOSNamedPipeRead(dc.QOSNamedPipeHandle);
			if(rc==QOS_JAVA_ERROR)
				break;

			if(dc.QOSNamedPipeBytesRead > 0){
				PipeDataRead += dc.QOSNamedPipeDataRead;
				if(dc.QOSNamedPipeMoreData !=0){
					continue;
				}
				// do xml parse
				DebugMsg("QOS_Pipe_Watcher", "QOS_NamedPipeRead local string PipeDataRead= "+PipeDataRead);

				// Set up for xml read
				currentMsg=new QOSMsgInfo(null, null);

				try{
				reader.parse(new InputSource(new ByteArrayInputStream(PipeDataRead.getBytes("UTF8"))));
				// put message data into queue
				if(currentMsg.OpMsg()==null || currentMsg.Type()==null){
					// Parsing failed
					String errMsg="Error: OpMsg or Type null. XML parse failed. XML==>"+
									PipeDataRead+"<==";
					ErrorMsg("QOS_Pipe_Watcher", errMsg);
					currentMsg=null;
				} else {
            	    if (currentMsg.Type.compareTo("PROBE") == 0) {
                    	// Checking qosprobe interface
						Probe_Msg_List.addElement(currentMsg);
					} else {
						QOS_Msg_List.addElement(currentMsg);
					}
				}

				}
				// If something is wrong parsing the message,
				// the message is thrown out.
				catch (SAXException se){
					String errMsg="XML parse failed. XML==>"+
									PipeDataRead+"<==";
					ErrorMsg("QOS_Pipe_Watcher", errMsg);
					currentMsg=null;
				}
			}
			else if(dc.QOSNamedPipeBytesRead != 0){
				if(rc!=QOS_ERR_PIPE_BROKEN)
					DebugMsg("QOS_Pipe_Watcher", "QOSNamedPipeRead failed error="+rc);
				break;
			}
			else {
				// no more bytes to be read
				// Idle. Need to sleep or the cpu will spin.
				try {
					sleep(5000);
				} catch(InterruptedException ie) {
				}
			}

			if(stopflag) break;
		}

		// the pipe is disconnected after every read session
		rc=dc.QOSNamedPipeDisconnect(dc.QOSNamedPipeHandle);
		if(rc!=QOS_NOERROR)
			DebugMsg("QOS_Pipe_Watcher", "QOS_NamedPipeDisconnect error = "+rc);
		}


		rc=dc.QOSNamedPipeClose(dc.QOSNamedPipeHandle);
		if(rc!=QOS_NOERROR) {
			DebugMsg("QOS_Pipe_Watcher", "QOS_NamedPipeClose error = "+rc);
		}

		while(!stopflag) {
		    // wait until the stop flag is set
			try {
				sleep(5000);
			    } catch(InterruptedException ie) {
		    }
			if(stopflag) break;
		}
		}catch(Exception e){
			    e.printStackTrace();
			}
		return;
	}

/*****************************************************************
*
*
*
******************************************************************/
	private void DebugMsg(String clname, String msg){
		if (DebugOn > 0)
			PrintMsg(clname, msg, true);
	}
	private void ErrorMsg(String clname, String msg){
			PrintMsg(clname, msg, true);
	}
	private void PrintMsg(String clname, String msg, boolean stackTrace){

		System.out.println(clname + ": " + msg);
	}

}
