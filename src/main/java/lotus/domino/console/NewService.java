/*
 * Handles one service-binding request on its own thread. run asks the requester in turn for
 * service type, name, user and host, one line each, stores the answers in a ServiceObject and
 * replies OK. It then starts a MatchWaitThread on the same socket and calls
 * ServiceBinder.MatchService with that object. Any result other than NS_CONNECTED removes the
 * service and closes the socket, and a timeout is first reported as NotFound. setstop sets a
 * volatile flag and interrupts, letting the blocking read loop give up.
 */
package lotus.domino.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.Socket;

class NewService extends Thread {   
   private ServiceBinder		serviceBinder;
   private Socket 				sokt;
   private BufferedReader		is				= null;
   private OutputStreamWriter 	out				= null;
   private ServiceObject		svcUsr			= new ServiceObject();
   /**
    * Volatile because setstop runs on another thread; ReadFromRequester checks it between read
    * attempts.
    */
   private volatile boolean 	stopflag	 	= false;
   	
   public static String	SB_PUBLISHER		= "Publisher" ;
   public static String	SB_SUBSCRIBER		= "Subscriber" ;
   public static String NS_ALLUSERS		= "*" ;

   /**
    * Status codes; run compares MatchService's result with NS_CONNECTED and NS_TIMEDOUT.
    */
   public static int    NS_NOTCONNECTED		= 0 ;
   public static int    NS_CONNECTED		= 1 ;
   public static int    NS_LOOKING			= 2;
   public static int    NS_NOPUBLISHER      = 3;
   public static int    NS_INTERRUPTED      = 4;
   public static int    NS_TIMEDOUT         = 5;
 
   /**
    * Prompts sent to the requester, one per line, followed by the reply strings.
    */
   public static String	SB_IDENTIFY_TYPE = 		"ServiceType";
   public static String SB_IDENTIFY_SVC = 		"ServiceName";
   public static String SB_IDENTIFY_USER =  	"ServiceUser";
   public static String SB_IDENTIFY_HOST =	 	"ServiceHost";
   public static String SB_IDENTIFY_OK = 		"OK";
   public static String SB_IDENTIFY_FOUND =  	"Found";
   public static String SB_IDENTIFY_NOT_FOUND =	"NotFound";
   public static String SB_UNKNOWN_CMD = 		"UnknownCMD" ;  
   
   public NewService(ServiceBinder sb, Socket sokt, ThreadGroup tg) {   
   super(tg,"NewService");
      serviceBinder = sb;
      this.sokt = sokt;
      svcUsr.svcSokt = this.sokt;
      svcUsr.svcConn = false;
   }   
    
   public void setstop(){
	 stopflag = true;
	 interrupt();
   }
   /**
    * Retries readLine after each InterruptedIOException until stopflag is set, so a timeout or
    * interrupt alone does not end the handshake; returns the trimmed line, or null on end of
    * stream, stop, or another IOException.
    */
   public String ReadFromRequester() {
      try {
      	 String srcStr = null; 
         while ( ! stopflag){
         	 try {
            		srcStr = is.readLine();
            		break;
         	 }
         	 catch (InterruptedIOException ioei){
         	 	Print.debugMsg(Print.DEBUG_DATA_FLOW,"NewService", "ReadFromRequester", ioei.getMessage());
         	 	continue;
         	 }
		}
        	Print.debugMsg(Print.DEBUG_DATA_FLOW,"NewService", "ReadFromRequester",srcStr);
        	if (srcStr != null) srcStr=srcStr.trim();
         	return(srcStr);
           
      } catch (IOException e)  {
         Print.errorMsg("NewService" ,"ReadFromRequester",e.getMessage());
          return(null);   
      }
   }   

   public void WriteToRequester(String msg) {
      try {
      		Print.debugMsg(Print.DEBUG_DATA_FLOW,"NewService", "WriteToRequestor",msg);
       	 	out.write(msg + "\n");
         	out.flush();
      } catch (IOException e) {
         	Print.errorMsg("NewService", "WriteToRequestor", e.getMessage());
      }
   }
   
   /**
    * Drops the streams and closes the socket; each failed handshake step calls this before
    * returning.
    */
   public void cleanup(){
	 is = null;
     out = null;
     try { sokt.close();}
     catch (IOException se) {Print.errorMsg("NewService", "cleanup", "IOException " + se.toString());
     						 se.printStackTrace();
     						}
     return;
  }
       
   public void run() { 
   	
	try{   
            String svcType 	= null;
            String svcName 	= null;
            String svcUser	= null;
            String svcHost 	= null;      
     		is = new BufferedReader(new InputStreamReader(sokt.getInputStream(), "UTF8"));
      		out = new OutputStreamWriter(sokt.getOutputStream(), "UTF8");
      
      		// get Type of service
      		WriteToRequester(SB_IDENTIFY_TYPE);
      		svcType = ReadFromRequester();  //may block

      		// A null answer means the peer closed, stop was requested or reading failed, so the
      		// handshake is abandoned.
      		if(svcType == null){
      			cleanup();	
   				return;
      		}
      		svcUsr.svcType = svcType;	
      
			// get Name of service
			WriteToRequester(SB_IDENTIFY_SVC);
			svcName = ReadFromRequester();  //may block
       		if(svcName == null){
      			cleanup();
   				return;
      		}
      		svcUsr.svcName = svcName;	
  
      		WriteToRequester(SB_IDENTIFY_USER);
      		svcUser = ReadFromRequester();  //may block
       		if(svcUser == null){
      			cleanup();
   				return;
      		}
      		svcUsr.svcUser = svcUser;	 
      		
			WriteToRequester(SB_IDENTIFY_HOST);
      		svcHost = ReadFromRequester();  //may block
      		if(svcHost == null){
      			cleanup();
   				return;
      		}
      		svcUsr.svcHost = svcHost;      
      
			WriteToRequester(SB_IDENTIFY_OK);
         
         // MatchWaitThread watches the socket while MatchService blocks
         svcUsr.mwt  = new MatchWaitThread(this, sokt, this.getThreadGroup());
	 		svcUsr.mwt.start();
         
	 		// Gives the watcher 100 ms to start before MatchService is called.
	 		try { Thread.sleep(100);} catch (InterruptedException ti) {}
	 		
	 		// Blocks until the binder reports a result; on NS_CONNECTED the socket stays open and
	 		// only the streams are dropped at the end of run.
	 		int mtch =  serviceBinder.MatchService(svcUsr);
			if(mtch != NS_CONNECTED) { 
				serviceBinder.removeService(svcUsr);
				// thread interrupted or timed out
				if (mtch == NS_TIMEDOUT){
					WriteToRequester(SB_IDENTIFY_NOT_FOUND);
					// may be time out because connection dropped so make sure thread stopped
					if( svcUsr.mwt.isAlive()){
						svcUsr.mwt.setstop();
					}
				}
	 			try {Thread.sleep(100); 
	 			} catch (InterruptedException ti) {};
				cleanup();
	  		}
    	  Print.debugMsg(Print.DEBUG_DATA_FLOW,"NewService", "run", "Status from MatchServie is " + mtch + " for " + svcUsr.svcType);

	}
	catch (IOException e) {
		Print.errorMsg("NewService", "run", this.getName() + " IOException - "+ e.toString());
		e.printStackTrace();
		cleanup();
	}
	
	is=null;	
	out=null;    
     
   }  
}
