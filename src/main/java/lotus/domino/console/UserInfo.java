/*
 * Holds one console user's IDs, names, password and list of access codes, and decides whether a
 * command typed by that user may run. Codes are added through userAccess(String) and compared
 * against the code constants. The check methods take the first blank-delimited word of the command
 * and look it up in one of three static command lists shared by every instance. With those lists
 * empty, checkDominoAccess and checkShellAccess grant only holders of full codes, while
 * checkControllerAccess grants everything.
 */
package lotus.domino.console;

import java.util.StringTokenizer;
import java.util.Vector;

/**********************************************************************************
* class.UserInfo
*
* Maintains all information about a user: names, IDs, password and access rights.
*
**********************************************************************************/
class UserInfo
    {
        /**
         * Index 0 is the primary name returned by userName(); userNames(Vector) swaps in a new
         * array of any length, and userIDs works the same way.
         */
        private    String         userNames[]=new String[1];	
        private    String         userIDs[]=new String[1];
        private    String         userPWD;
        /**
         * Access codes kept as strings and tested with contains(), so a code counts only when a
         * stored token equals the constant exactly.
         */
        private    Vector         userAccess;
        private    boolean        restrict;

        /**
         * Static, so every user sees the same lists; the static setters only append and nothing
         * here clears them.
         */
        private static  Vector viewOnlyCommands=new Vector();
        private static  Vector resCommands=new Vector();
        private static  Vector resControllerCommands=new Vector();

        /**
         * checkFullAccess, checkDominoAccess and checkControllerAccess treat FULL_ADMIN_ACCESS or
         * FULL_REMOTE_ACCESS as unrestricted, while checkShellAccess pairs FULL_ADMIN_ACCESS with
         * FULL_SYSTEM_ACCESS.
         */
        public  final static String FULL_ADMIN_ACCESS="4";
        public  final static String VO_REMOTE_ACCESS="24";
        public  final static String FULL_REMOTE_ACCESS="7";
        public  final static String FULL_SYSTEM_ACCESS="25";
        public  final static String RES_SYSTEM_ACCESS="26";
        //***********************************************************************
        //   Constructors
        //***********************************************************************
        public UserInfo()
          {
            this(null, null, null);
          }

        public UserInfo(String UserID, String UserPWD)
          {
            // The ID doubles as the display name.
            this(UserID, UserPWD, UserID);
          }

        public UserInfo(String id, String pwd, String name)
          {
            userNames[0] = name;
            userIDs[0] = id;
            userPWD=pwd;
            // Starts with no codes, so every check except checkControllerAccess denies until
            // userAccess(String) adds some.
            userAccess = new Vector();
            restrict=false;
          }

        //***********************************************************************
        //     Public methods
        //***********************************************************************

        public boolean checkPassword(String inPassword)
          {
            // Exact, case-sensitive comparison.
            if(userPWD.equals(inPassword))
              return true;
            else
              return false;
          }

		/** 
                 * Given an 'ask' string, returns true if:
                 * 1 - We have full access
                 * 2 - We are allowed remote, and the command is in the VO command table
                 */ 
        public boolean checkDominoAccess(String ask)
          {
            if( userAccess.contains(FULL_ADMIN_ACCESS) ||
                userAccess.contains(FULL_REMOTE_ACCESS) 
            )
              return true;
            else if( userAccess.contains(VO_REMOTE_ACCESS) )
              {
                if(viewOnlyCommands.size() > 0) // There are VO commands defined, lets see if we can find it
                  {
                    String cmd, lAsk;
                    int ndx;

                    lAsk=ask.trim();
                    ndx=lAsk.indexOf(" ");

                    // A one-word command has no blank, so the whole trimmed string becomes the
                    // command.
                    if( ndx == -1 )
                      ndx=lAsk.length();

                    cmd=lAsk.substring(0, ndx);
                    for(int x=0;x<viewOnlyCommands.size();x++)
                    {
                      // Prefix match ignoring case: only the first cmd.length() characters of the
                      // entry are compared, so with entry "show server" the ask "SHOW tasks" gives
                      // cmd "SHOW" and passes, but an ask whose first word is longer than the
                      // entry fails.
                      if( ((String) viewOnlyCommands.elementAt(x)).regionMatches(true, 0, cmd, 0, cmd.length()) )
						return true;
                    }
                  }
              }
            return false;
          }

        public boolean checkShellAccess(String ask)
          {
            if( userAccess.contains(FULL_ADMIN_ACCESS) ||
                userAccess.contains(FULL_SYSTEM_ACCESS) )
              return true;
            else if( userAccess.contains(RES_SYSTEM_ACCESS) )
            {
                if(resCommands.size() > 0) // There are restricted system commands defined, lets see if we can find it
                  {
                    String cmd, lAsk;
                    int x, ndx;

                    lAsk=ask.trim();
                    ndx=lAsk.indexOf(" ");
                    if( ndx == -1 )
                      ndx=lAsk.length();

                    cmd=lAsk.substring(0, ndx);
                    for(x=0;x<resCommands.size();x++)
                    {
                        // Unlike checkDominoAccess, the whole first word must equal an entry,
                        // ignoring case: with entry dir, "dir /w" passes but "di" does not.
                        if( ((String) resCommands.elementAt(x)).equalsIgnoreCase(cmd) )
                            return true;
                    }
                  }
            }
            return false;
          }

        public boolean checkControllerAccess(String ask)
          {
            if( userAccess.contains(FULL_ADMIN_ACCESS) ||
                userAccess.contains(FULL_REMOTE_ACCESS) )
              return true;
            
            String cmd, lAsk;
            int x, ndx;

            lAsk=ask.trim();
            ndx=lAsk.indexOf(" ");
            if( ndx == -1 )
              ndx=lAsk.length();

            cmd=lAsk.substring(0, ndx);
            // Denies only listed commands: with refresh listed, a user without a full code asking
            // "Refresh admins" is refused, any other command passes, and an empty list lets
            // everything through.
            for(x=0;x<resControllerCommands.size();x++)
              {
                if( ((String) resControllerCommands.elementAt(x)).equalsIgnoreCase(cmd) )
                  return false;
              }
            return true;
          }

        public boolean checkFullAccess()
          {
            if( userAccess.contains(FULL_ADMIN_ACCESS) ||
                userAccess.contains(FULL_REMOTE_ACCESS) )
              return true;

            return false;
          }
            

        //***********************************************************************
        //     Access methods for instance variables
        //***********************************************************************
        public    Vector         userAccess()           {return userAccess;    }
	/**
	 * Returns the first name only.
	 */
	public    String         userName()             {return userNames[0];  }
        /**
         * Returns the stored arrays themselves, so callers can change entries in place.
         */
        public	  String[]	 userIDs()	      	{return userIDs;  }
        public	  String[]	 userNames()	      	{return userNames;  }
	public    String         userPWD()              {return userPWD;       }
        public    boolean        restrict()             {return restrict;      }
        public    void           userAccess(String newAccess)
          {
            // Splits on commas and appends each token, so "4,24" adds two codes; empty fields are
            // skipped and blanks around a token stay part of it.
            StringTokenizer st=new StringTokenizer (newAccess, ",");

            while (st.hasMoreTokens()==true)
            {
              String temp=st.nextToken();
              userAccess.addElement(temp);
            }
          }

        public void 	userName(String userName)  {
        	userNames[0]= userName;  
        }
        public void 	userIDs(Vector ids)  { 
		// An empty vector yields a zero-length array, on which userName() would throw.
		userIDs = new String[ids.size()];
		ids.copyInto(userIDs);
        }
        public void 	userNames(Vector names)  { 
		userNames = new String[names.size()];
		names.copyInto(userNames);
        }
        public  void   userPWD(String userPWD)        {this.userPWD=userPWD;}
        public  void   restrict(boolean restrict)     {this.restrict=restrict;}
        /**
         * Each call adds to the entries of earlier calls rather than replacing them.
         */
        public  static void   viewOnlyCommands(String commands)
          {
            StringTokenizer st=new StringTokenizer (commands, ",");

            while (st.hasMoreTokens()==true)
            {
              String temp=st.nextToken();
              viewOnlyCommands.addElement(temp);
            }
          }
        public  static void   resCommands(String commands) 
          {
            StringTokenizer st=new StringTokenizer (commands, ",");
            
            while (st.hasMoreTokens()==true)
            {
              String temp=st.nextToken();
              resCommands.addElement(temp);
            }
          }
        public  static void   resControllerCommands(String commands)
          {
            StringTokenizer st=new StringTokenizer (commands, ",");
        
            while (st.hasMoreTokens()==true)
            {
              String temp=st.nextToken();
              resControllerCommands.addElement(temp);
            }
          }
    }
