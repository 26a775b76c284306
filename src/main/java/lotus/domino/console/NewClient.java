/*
 * Runs one console connection's login handshake on its own thread. run opens UTF-8 streams on the
 * socket and loops: ReadFromUser parses one line into a command code, and run answers it through
 * WriteToUser. Status, counter, version and timestamp requests are answered without a login, while
 * #API and #APPLET only set flags. Those flags later decide how credentials are checked and what
 * is saved. A #UI line carries user and password; on #EXIT, end of stream or a fourth #UI the loop
 * ends. If the last login succeeded, saveClientInfo builds a ClientInfo for a
 * ClientReader/ClientWriter pair; otherwise the service is told to stop and the socket is closed.
 */
package lotus.domino.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance per accepted socket; usr, pwd, appletUserAddress and clientVersion are set by
 * ReadFromUser and read later by run, verifyAppletUserCookie and saveClientInfo, so they hold the
 * latest values parsed on this connection.
 */
class NewClient extends Thread {
   private DominoController    dc;
   private Vector              userTable; 
   private String              srvrName;
   private String              srvrOSName;
   private String              srvrTitle;
   private Socket			   sokt;
   private BufferedReader      is             = null;   
   private OutputStreamWriter  out            = null;   
   private boolean             apiConnection  = false;
   private boolean             appletConnection  = false;
   private String              usr            = null;
   private String              pwd            = null;
   /**
    * Command codes returned by ReadFromUser and dispatched in run.
    */
   private final int           UI_CMD         = 0; 
   private final int           ST_CMD         = 1; 
   private final int           EXIT_CMD       = 2; 
   private final int           API_CMD        = 3;
   private final int           BAD_CMD        = 4;
   private final int           CNTR_CMD       = 5;
   private final int           APPLET_CMD     = 6;
   private final int           CFILE_CMD      = 7;
   private final int           UADDRESS_CMD   = 8;
   private final int           VER_CMD		  = 9;
   private final int           CHK_ACL_CMD	 		  = 10;
   private final int           TIME_STAMP_CMD		  = 11;
   /**
    * Number of #UI attempts that are checked; run counts them in cnt and ends the connection on
    * the next one.
    */
   private final int           MaxAllowedTrials = 3;
   private VerifyPassword      vrfyPwd          = new VerifyPassword();
   private String              appletUserAddress = null;
   private String              clientVersion = "1.0";
   private String				svcName = null;
   private String				clientHost = null;
   
   /**
    * Attribute prefixes and closing quotes used to pull name, cookie and address values out of
    * each <user ...> element of webadmin.xml; each attribute is tried with double quotes first,
    * then single.
    */
   private static String	sNameDq = "name=\"";
   private static String	sNameSq ="name='";
   private static String	sCookieDq = "cookie=\"";
   private static String	sCookieSq = "cookie='";
   private static String	sAddressDq = "address=\"";
   private static String 	sAddressSq = "address='";
   private static String 	sTokenEndDq = "\"";
   private static String 	sTokenEndSq = "'";
   private static String	sUserBeg = "<user "; // has trailing blank
   private static String	sUserEnd = ">";
   private static String sFileSep = System.getProperty("file.separator");
   
   public NewClient(DominoController dc, Socket sokt) {   
      this.dc = dc;
      this.sokt = sokt;
      userTable = this.dc.getUserTable();
      srvrName  = this.dc.getSrvrName();
      srvrOSName= this.dc.getSrvrOSName();
      srvrTitle = this.dc.getSrvrTitle();
      // Defaults to the peer's address; SetClientHost can replace it, and run compares it with the
      // controller's host address for the super user and appends it to that user's password before
      // checking.
      clientHost = this.sokt.getInetAddress().getHostAddress() ;   
   }   
    
   /**
    * svcName later decides whether run starts service timers on success or asks the service to
    * stop on failure; if the host cannot be resolved, clientHost keeps its previous value and the
    * error is only printed.
    */
   public void SetClientHost(String ServiceName, String host){
   		// records the service name when the request comes from a service thread
   		svcName = ServiceName;
   
   		try {
				clientHost = InetAddress.getByName(host).getHostAddress();
   		} 
   		catch (UnknownHostException e) {
   			System.out.println("SetClientHost=" + e.getMessage());
   		}
   }
    
   /**
    * Classifies one line by its first whitespace-separated token; end of stream or an IOException
    * becomes EXIT_CMD so run stops, and an empty line or unknown token becomes BAD_CMD.
    */
   public int ReadFromUser() {
      try {
         String com = null;
         StringTokenizer tok=null;
         
         String srcStr = is.readLine();
         if (srcStr == null) return EXIT_CMD;
         srcStr=srcStr.trim();
         tok = new StringTokenizer(srcStr);
         if (tok.hasMoreTokens())
           com = tok.nextToken();

         if (com == null) return BAD_CMD;   

         if (com.equals("#EXIT")) return EXIT_CMD;
         if (com.equals("#ST"))   return ST_CMD;
         if (com.equals("#CNTR")) return CNTR_CMD;
         if (com.equals("#API"))  return API_CMD;
         if (com.equals("#APPLET")) return APPLET_CMD;
         if (com.equals("#CHKACCESS")) return CHK_ACL_CMD;
         if (com.equals("#TIMESTAMP")) return TIME_STAMP_CMD;
         if (com.equals("#COOKIEFILE")) return CFILE_CMD;
           
         // #USERADDRESS without an argument is rejected; with one, the address is kept for the
         // applet cookie check.
         if (com.equals("#USERADDRESS")) 
           if (tok.hasMoreTokens()) {
              appletUserAddress = tok.nextToken().trim();
              return UADDRESS_CMD;
           } else 
              return BAD_CMD;

         // nextToken(",") switches the delimiter to a comma for the rest of the line, so the user
         // name runs to the first comma and the password to the next; for example "#UI admin,
         // secret" gives usr "admin" and pwd "secret" after trimming.
         if (com.equals("#UI")) {
           if (tok.hasMoreTokens())
              usr= (tok.nextToken(",")).trim();
           if (usr == null) return BAD_CMD;
           
           if (tok.hasMoreTokens())
              pwd= (tok.nextToken()).trim();
           if (pwd == null) return BAD_CMD;
           return UI_CMD;
         }
         
         // Records the client's version, or 1.0 when none is given; run replies with the server's
         // own version string.
         if (com.equals("#VERSION")) {
           if (tok.hasMoreTokens())
              clientVersion= (tok.nextToken()).trim();
           else
              clientVersion="1.0";
           
           return VER_CMD;
         }
         
         return BAD_CMD;
           
      } catch (IOException e)  {
         System.out.println("NewClient::ReadFromUser: " + e.getMessage());
         e.printStackTrace();
         return EXIT_CMD;
      }
   }   

   /**
    * Each message goes out as one newline-terminated line and is flushed at once; write errors are
    * printed, not raised, so run keeps looping until a read fails.
    */
   public void WriteToUser(String msg) {
      try {
         out.write(msg + "\n");
         out.flush();
      } catch (IOException e) {
         System.out.println("NewClient::WriteToUser: " + e.getMessage());
         e.printStackTrace();
      }
   }
   
   public void run() {

      boolean         valid = false;
      // If either stream cannot be opened, the thread returns before reading any command.
      try {
         is = new BufferedReader(new InputStreamReader(sokt.getInputStream(), "UTF8"));
         out = new OutputStreamWriter(sokt.getOutputStream(), "UTF8");
      } catch (IOException e) {
         e.printStackTrace();
         return;
   }

      int rCmd; 
      int cnt=0;
      UserInfo        uInfo = null;
      for(;;) {
         rCmd = ReadFromUser();  //may block
      
         if (rCmd == EXIT_CMD) break;

         if (rCmd == ST_CMD) {
             // Fields are colon-separated, and only the title is passed through
             // ConsoleConstants.changeColonFromNative.
             WriteToUser(srvrName + ":" + 
                         srvrOSName + ":" + 
                         ConsoleConstants.changeColonFromNative(srvrTitle) + 
                         ":" + dc.getSrvrDomain());   
             continue;
         }
           
         if (rCmd == CNTR_CMD) {
            WriteToUser(ClientReader.PasswdCntr() + ":" +
                        ClientReader.PromptCntr()); 
            continue;
         }
             
         if (rCmd == API_CMD) {
           apiConnection = true;
           continue;
         }

		 if (rCmd == APPLET_CMD) {
		   appletConnection = true;
		   continue;
		 }
		 if (rCmd == BAD_CMD) {
		   WriteToUser("BAD_COMMAND");
		   continue;
		 }
		 if (rCmd==VER_CMD) { //version check
		   WriteToUser("2.0");
		   continue;
		 } 
   
		 if (rCmd==TIME_STAMP_CMD) {
			WriteToUser((String.valueOf(Calendar.getInstance().getTimeInMillis())));
			continue;
		 }
		 // Needs a successful login on this connection; uInfo is cleared on every failed attempt,
		 // so before a login this answers BAD_COMMAND.
		 if (rCmd == CHK_ACL_CMD) { 
		 	if (uInfo != null) {	
				if (uInfo.checkFullAccess()) 
					WriteToUser("FULLACCESS");
				else
					WriteToUser("VALID_USER");
			}
			else {
				WriteToUser("BAD_COMMAND");
			}
			continue;
		 }
		 if (rCmd == UI_CMD){
           // cnt counts every #UI, including ones answered MAXED_OUT or rejected before a password
           // check; tries 1 to 3 see cnt 0, 1, 2 and proceed, and try 4 sees 3 and breaks with
           // valid false.
           if (cnt++ >=MaxAllowedTrials) {valid = false; break;}
           valid = false; uInfo = null;   // each login stands on its own
           
           // Login is refused while the number of active clients has reached the controller's
           // limit.
           if(ClientInfo.activeClientCount() >= dc.getMaxClientsAllowed()) {
              WriteToUser("MAXED_OUT");
              continue; }

           // The super user may log in only from the controller's own host address, and its stored
           // password is checked against the entered password with clientHost appended.
           if (usr.equals(dc.getSuperUser())) {            
              String strAdr = dc.getHostAddress();
              if (!strAdr.equals(clientHost)) {
                 WriteToUser("NOT_LOCAL_ADMIN");
                 continue; }
             
         uInfo = UserManager.findSuperUser();
         if (uInfo != null)
                 valid = uInfo.checkPassword(pwd + clientHost);
           }
           else {
		     // Other users must be registered and unrestricted; for applet connections the
		     // password field is treated as a cookie and checked against webadmin.xml instead of
		     // the stored password.
		     uInfo = UserManager.findUser(usr);
             if (uInfo == null) {   //this is not a registered user
              WriteToUser("NOT_REG_ADMIN");  
              continue; }    
                  
            if (uInfo.restrict()) {   //restrict access to this super user 
               WriteToUser("RESTRICTED_ADMIN"); 
               continue; }
                   
			if (pwd == null){  //no passwd entered   
               WriteToUser("WRONG_PASSWORD");  
               continue; }   
                   
               // if not applet connection verify user password, if applet verify user cookies
               if (!appletConnection) {
               		valid = (vrfyPwd.verifyUserPassword(pwd, uInfo.userPWD()));
                }
                else {
                	valid =  verifyAppletUserCookie(usr, pwd);
                }
		   }

           if (valid)   WriteToUser("VALID_USER");
              else {
                // The third failed try is answered MAXED_TRIALS instead of WRONG_PASSWORD.
                if (cnt == MaxAllowedTrials) WriteToUser("MAXED_TRIALS");
                 else  WriteToUser("WRONG_PASSWORD");
                 uInfo = null;
              } // end of else
         } // end of  rCmd == UI_CMD
      } //for 
   
	  // valid reflects the last #UI attempt; on success the socket stays open for the reader and
	  // writer threads, and service-started connections start their timers.
	  if (valid) 	{
			startClientInterface(uInfo);
			if(svcName != null){
				// has service request started client connection so start service timer
				dc.dominoService().startTimersForThisServie(dc, svcName);			
			}
	   }
       else {
       		// if service request failed during client login then set timer to end service
       		dc.dominoService().setStopService(svcName);
			try {sokt.close();} catch (IOException e) {}
		}      
        // Only the streams are dropped; on success the socket is now held by the saved ClientInfo.
        is=null;
        out=null;
   }

  /**
   * Returns true only when some <user ...> element in ./webadmin.xml has name, cookie and address
   * attributes equal, ignoring case, to usr, pwd and the #USERADDRESS value; a missing or empty
   * file, a read error or no #USERADDRESS gives false.
   */
  public boolean verifyAppletUserCookie(String usr, String pwd) {
      File 			wabf = null;
      boolean  			stat = false;
      InputStreamReader		ciStrM = null;
      String 			field=null;
      String 			strFld = null;
      int b,e;
  	String wabfile = "." + sFileSep + "webadmin.xml";  
	wabf = new File(wabfile); // presume all .xml files are in  .

	if(wabf == null || wabf.exists() == false || wabf.length() == 0){
	// wabfile doesn't exist
		return(stat);
  }

	char ciBuffer[] = null; // buffer for the file

    try {
       ciStrM = new InputStreamReader(new FileInputStream(wabf), "UTF8");
    } catch (UnsupportedEncodingException et) {
        // there are bad issues here, abort
    	return(stat);
    } catch (FileNotFoundException efnf) {
		// wabfile doesn't exist
        return(stat);
    }


 // The buffer is sized from the file's byte length, and UTF-8 never decodes to more chars than
 // bytes, so the decoded text fits.
 int sLen = (int)wabf.length();
 ciBuffer = new char[sLen+1];
   try {
	    int rLen = ciStrM.read(ciBuffer, 0, sLen);
	     ciStrM.close();
	     
    } catch (IOException eio) {return(stat);} 

	 // The entered name and cookie get XML entities decoded, as getStringToken does for file
	 // values, so both sides are compared in decoded form.
	 String uname = AdminDataParser.parseXmlPreDeclaredEntities(usr);
	 String ucookv = AdminDataParser.parseXmlPreDeclaredEntities(pwd);
	 
	 int bUser = 0;
	 int entLen = 0;
	 int cntUsr = 0;
	 String usrCI = new String(ciBuffer);
	 // b is where a "<user " tag starts and e the next '>' after it; passing both to
	 // getStringToken keeps lookups inside that tag, and bUser then moves past the '>' to the next
	 // tag.
	 while ((b=usrCI.indexOf(sUserBeg,bUser)) > 0){
		 e = usrCI.indexOf(sUserEnd, b);
		 if (e == -1) break;

		String sName = getStringToken(usrCI,sNameDq,sTokenEndDq,b,e);
		if(sName == null){
			sName = getStringToken(usrCI,sNameSq,sTokenEndSq,b,e);
		}
		String sCookie = getStringToken(usrCI,sCookieDq,sTokenEndDq,b,e);
		if(sCookie == null){
			sCookie = getStringToken(usrCI,sCookieSq,sTokenEndSq,b,e);
		}
		String sAddress = getStringToken(usrCI,sAddressDq,sTokenEndDq,b,e);
		if(sAddress == null){
			sAddress = getStringToken(usrCI,sAddressSq,sTokenEndSq,b,e);
		}		
		if( sName != null && sCookie != null && sAddress != null && appletUserAddress != null){
		 	if(uname.equalsIgnoreCase(sName) && ucookv.equalsIgnoreCase(sCookie) &&   appletUserAddress.equalsIgnoreCase(sAddress) ){
	  			stat = true;
	  			break;
	  		} 
  		}
  		 bUser = e+1;
	 }
	
	try {ciStrM.close();}catch (IOException ex){}
	
	 return(stat);
  }
  
  /**
   * Finds tokenBeg at or after start and returns the entity-decoded text up to the next tokenEnd,
   * or null when the prefix is missing or the closing quote lies past end; for '<user name="bob">'
   * with name=" the result is bob.
   */
  public String getStringToken(  String usrCI, String tokenBeg, String tokenEnd, int start, int end){
  	int istr = 0;
  	String stringToken = null;
  	
  	int istart = usrCI.indexOf(tokenBeg,start);
  	int iend = usrCI.indexOf(tokenEnd, istart+tokenBeg.length());
  	if(iend > end)iend = 0;
  	if (istart > 0 && iend > 0){
  		stringToken = AdminDataParser.parseXmlPreDeclaredEntities(usrCI.substring(istart+tokenBeg.length(),iend));
  	}
  	return(stringToken);
 }

  /**
   * Builds the ClientInfo, starts one reader and one writer thread on it, and tells the controller
   * a console is connected.
   */
  public void startClientInterface(UserInfo ui) {
      ClientInfo  ci = saveClientInfo();      
      new ClientReader(dc, ui, ci).start();
      new ClientWriter(dc, ci).start();
      dc.ConsoleConnected(true);    
   }

   /**
    * Fills the ClientInfo from ClientInfo.getInstance with this connection's socket, host,
    * service, version, user and API flag, gives it a thread group named from its id, and marks it
    * active.
    */
   public synchronized ClientInfo saveClientInfo() {
      ClientInfo ci=ClientInfo.getInstance();
      	  ci.setSocket(sokt);
      	  ci.setCHost(clientHost);
      	  ci.setSvcName(svcName);
      	  ci.version(clientVersion);
          ci.setUName(usr);
          ci.setApiConnection(apiConnection); 
          ci.setThreadGroup(new ThreadGroup("TG"+ci.getCId()));
          ci.setActive(true);       
      return(ci);
   }
}
