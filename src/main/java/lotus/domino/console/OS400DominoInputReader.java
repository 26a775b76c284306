/*
 * Polls the native getOutputString for server console output on its own thread and queues each
 * non-empty line as a MsgInfo on the shared DominoMsgList. sendMessage strips a leading "> " and
 * consumes ss="..." state lines by setting DominoStarter's serving or quitting flag. It rewrites
 * the hex values after tr=" and pi=" in decimal before queueing. The loop sleeps 75 ms whenever
 * nothing, or only one character, comes back, and ends once setstop sets the volatile flag.
 * stopOtherDominoThreads separately stops each OS400DominoWriter in a given thread's group.
 */
package lotus.domino.console;

class OS400DominoInputReader extends Thread {
    
    private DominoMsgList   MsgList;
    private String           line_sep  ="\n";
    private volatile boolean stopflag = false;
    /**
     * Attribute prefixes whose hex values convertTID and convertPID rewrite in decimal.
     */
    private static final String sToken = "tr=\"";
    private static final String sPIDToken = "pi=\"";
   
          
    public OS400DominoInputReader(DominoMsgList msgList) {
        MsgList = msgList;
    }   

    public void setstop(){
	 stopflag = true;
	 interrupt();
    }
   
    public void sendMessage(String msgIn) {
        String msg=msgIn;
        
        // "> " alone becomes a bare newline; otherwise the prefix is cut off.
        if (msg.startsWith("> ")) {
            if (msg.length() == 2)
               msg = "\n";
            else 
               msg = msg.substring(2);
        } 
            
        // ss="..." state messages are filtered out and not passed to the console.
        // Ready and Quit set the corresponding DominoStarter flags.
        int indexOfReadyStr = -1;
        // The state is the text between ss=" and the next quote, or to the end if unterminated;
        // Ready and Quit match ignoring case, and every state line is dropped whether or not it
        // matches.
        if( ( indexOfReadyStr = msg.indexOf("ss=\"")) != -1)
        {
            int startQuoteIndex = indexOfReadyStr + "ss=\"".length();
            int endQuoteIndex = msg.indexOf("\"", startQuoteIndex); // last double quote.
            String dominoStateString = null;
            
            if( endQuoteIndex == -1) // just in case the message gets cut off.
                dominoStateString = msg.substring(startQuoteIndex);
            else
                dominoStateString = msg.substring(startQuoteIndex, endQuoteIndex);

            if( dominoStateString.equalsIgnoreCase("Ready"))
            {
                DominoStarter.setDominoIsServing(true);
            }
            else if( dominoStateString.equalsIgnoreCase("Quit"))
            {
                // set the Quit string flag.
                DominoStarter.setDominoIsQuiting(true);
            }
            return; // not required to pass the message to the console.
        }
        
        // Convert the TIDS to Integer-Integer form    
        msg = convertTID(msg);
        // Convert the pids
        msg = convertPID(msg);
        // Every message is queued with the same number, 999.
        MsgInfo msgInfo = new MsgInfo(999, msg);
        MsgList.addElement(msgInfo);    
    }
    
    /**
     * Rewrites tr="X-Y" with both hex parts in decimal, so tr="1a-ff" becomes tr="26-255"; only
     * the first occurrence changes, a prefix at index 0 or absent leaves msg as is, and any parse
     * or index error is printed and msg returned unchanged.
     */
    public  String convertTID(String msg)
    // Convert the hex threadIDs to Integer-Integer form
    { 
	int    iStart=-1;
	int    iTid=0;
	int    iUid=0;
	
	if(msg == null)
	    return msg;
	    
    	try {
    	    if( (iStart = msg.indexOf(sToken)) <= 0)
        	return msg;
        	
            iStart += sToken.length(); // search string found for TID's
            int iCn = msg.indexOf("-", iStart);
	    iTid = Integer.parseInt(msg.substring(iStart, iCn), 16);
	    int iUidStart = iCn + 1;
	    iCn = msg.indexOf("\"", iUidStart);
	    iUid = Integer.parseInt(msg.substring(iUidStart, iCn), 16);
            StringBuffer sbBuf = new StringBuffer(msg.substring(0, iStart));
            sbBuf.append(iTid +  "-" + iUid);
            sbBuf.append(msg.substring(iCn, msg.length()));
        	return sbBuf.toString();
        }
    	catch (Exception e) {
    	    System.out.println("Exception in ConvertTID : " + msg);
    	    e.printStackTrace();
        	return msg;
        }
    }
    
    
    /**
     * Only the first pi=" value is converted; as in convertTID, a match at index 0, no match or
     * bad hex leaves msg unchanged.
     */
    private  String convertPID(String msg)
    //msg contains the pid in hex form. Convert to integer form
    // for all the lines as follows
    // <writeln tid="22ffee" pi="3C30" th="3580" >
    // will be changed to
    // <writeln tid="22ffee" pi="15408" th="3580" >
    {
	int    iStart=-1;

	if(msg == null)
	    return msg;
	    
        //pid
        StringBuffer sbBuf = null;
    	try {
            if( (iStart = msg.indexOf(sPIDToken)) <= 0)
        	return msg;
        	
            iStart += sPIDToken.length(); // search string found for PID's
            int iCn = msg.indexOf("\"", iStart);
            int iPid = Integer.parseInt(msg.substring(iStart, iCn), 16);
            sbBuf = new StringBuffer(msg.substring(0, iStart));
            sbBuf.append(iPid);
            sbBuf.append(msg.substring(iCn, msg.length()));
	    return sbBuf.toString();
    	}
    	catch (Exception e) {
    	    System.out.println("Exception in ConvertPID : " + msg);
            e.printStackTrace();
            return msg;
        }
    } 
       
    public void run() {  
        String msg=null;
        char [] arr = new char[10];
        int sleepCnt=0;
	while(true) {
    	    if (stopflag) break;
    	    try {
    		msg = null;
    		String outputString =getOutputString();
    		// Null, empty or one-character output counts as nothing new, and the thread sleeps 75
    		// ms before polling again.
    		if (outputString == null || outputString.length() <= 1){
			Thread.sleep(75);
			}
			else {
                if (outputString.startsWith("> ")) {
                	outputString = outputString.substring(2);
        		}
        		sendMessage(outputString);
        	}
    	    } catch(InterruptedException ie) {}
    	      catch (Exception e) {
    	        System.out.println("OS400DominoInputReader: "+ e.getMessage());
                e.printStackTrace();
            }
        }  
    }
    
    /**
     * Prints each byte as unpadded hex with no separator; negative bytes show eight digits since
     * intValue sign-extends, so -1 prints ffffffff.
     */
    public static void printHexBytes(byte[] buffer, int size) {
    	Byte b;
    	
    	for( int i=0; i<size; i++ ) {
    	    b = new Byte(buffer[i]);
    	    System.out.print(Integer.toHexString(b.intValue()));    
        }
        System.out.println();
    }
    
    /**
     * Native source of the console output polled by run.
     */
    public native String getOutputString();
    
    /**
     * Enumerates live threads directly in myThread's group, not subgroups, and calls setstop on
     * each OS400DominoWriter other than myThread; a SecurityException from the group or any thread
     * ends the loop and is only printed.
     */
    public static void stopOtherDominoThreads(Thread myThread) {
    	ThreadGroup thread_group = myThread.getThreadGroup();
        try {
            thread_group.checkAccess();
        
            Thread t[] = new Thread[thread_group.activeCount()];
    	    int size = thread_group.enumerate(t, false);
    	    
    	    for( int i=0; i<size; i++ ) {
    	    
    	    	if ( t[i] != myThread ) {
    	    	
    	    	    // check access for t[i]
    	    	    t[i].checkAccess();
    	    
    	    	    if ( t[i] instanceof OS400DominoWriter ) {
    	    	        ((OS400DominoWriter) t[i]).setstop();
    	    	    }
    	        }
            } // end for
            
        } catch(SecurityException se) {
        	System.out.println("No Permission to stop thread "+
                thread_group.getName());
        }
    }
 
}
