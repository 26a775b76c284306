/*
 * Keeps the controller's user table, adds a super user to it, looks users up by name or ID and
 * runs a background timer that watches the admin data file. startAdminRefreshTimer must run first:
 * it creates the single static instance that findUser and setSuperUserPWD reach through aUM. The
 * timer starts with one-minute checks; when AdminDataParser reports a change, a
 * ControllerCmdParser thread runs "refresh admins", and after enough changes the task reschedules
 * itself at the configured frequency.
 */
package lotus.domino.console;

import java.text.Collator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**********************************************************************************
* class.UserManager
*
* Maintains the controller's user table, looks users up by name or ID and
* periodically refreshes the administrators list.
**********************************************************************************/
class UserManager
{
    private    int             frequency;
    private    DominoController dc;
    private    Vector           userTable;
    private    Timer           aRefTimer;
    /**
     * Set by startAdminRefreshTimer; findUser and setSuperUserPWD throw a NullPointerException
     * before that.
     */
    private    static UserManager aUM;
    private    static UserInfo     suser=null;


      public UserManager(DominoController dc, int Frequency)
        {
          frequency = Frequency;
          this.dc=dc;
          userTable = dc.getUserTable();
          // The password is the super user name followed by the host address, the same value
          // setSuperUserPWD rebuilds.
          saveSuperUser(dc.getSuperUser(), dc.getSuperUser()+dc.getHostAddress());
        }

      //***********************************************************************
      //   Methods
      //***********************************************************************
      public static void startAdminRefreshTimer(DominoController dc, int Frequency)
        {
          aUM = new UserManager(dc, Frequency);
          // Runs at once, then every 60000 ms, the period UserTimerTask treats as its start-up
          // phase.
          aUM.schedule(0, 60000);
        }

      public static UserInfo findSuperUser()
        {
          return suser;
        }

      public static void setSuperUserPWD()
      {
          if(suser!=null)
              suser.userPWD(aUM.dc.getSuperUser()+aUM.dc.getHostAddress());
      }

      public static UserInfo findUser(String userName)
        {
          return aUM.findAUser(userName);
        }

      /********************************************************************************
       * Name: schedule
       *
       * This scehdules the Administrators refresh timer.
       ********************************************************************************/
      public void schedule(long delay, long per)
        {
          if(aRefTimer != null)
            aRefTimer.cancel();

          // Cancelling first keeps this instance to one timer; the daemon flag stops it from
          // holding the JVM open.
          aRefTimer = new Timer(true);
          aRefTimer.schedule( new UserTimerTask(per), delay, per);
        }
      
      public UserInfo findAUser(String userName)
        {
          UserInfo     aUser = null;
          boolean      found = false;
          boolean      foundname = false;
          boolean      foundID = false;
          String[]	names = null;
          String[]	IDs = null;
          Enumeration  users = userTable.elements();
          Collator myCollator = Collator.getInstance(Locale.US);
          // SECONDARY strength ignores case but not accents, so "admin" equals "ADMIN" but not
          // "ädmin".
          myCollator.setStrength(Collator.SECONDARY);
          
	  // Users are tried in table order, names before IDs within each user; the first hit wins.
	  while(!found && users.hasMoreElements())
          {
             
             aUser = (UserInfo)users.nextElement();
             //Now we need to get the array of 'names'
             names=aUser.userNames();
             //Now lets loop here
  	     for(int x=0;x<names.length;x++){
                  foundname=myCollator.equals(userName, names[x]);
        	  if(foundname)
        		 break;
        	}
  

             //if we found now break
             if(foundname) {
        	found=true;
        	break;
             }
             IDs=aUser.userIDs();
             for(int x=0;x<IDs.length;x++){
                  foundID=myCollator.equals(userName, IDs[x]);
        	  if(foundID)
        		 break;
        	}
	
             
            if(foundID){
        	  found = true;
        	  break;
            }
         }
  
         // aUser holds the last user examined even without a match, so the found flag decides the
         // result.
         if(found)
            return aUser;
         else
            return null;
      }
      
      public  void   saveSuperUser(String superUser, String superPWD)
      {
          if(superUser == null) // There was no super User defined, so exit now
              return;

         // FULL_ADMIN_ACCESS makes every check in UserInfo pass for this user.
         suser = new UserInfo(superUser, superPWD, superUser);
         suser.userAccess(UserInfo.FULL_ADMIN_ACCESS);
         userTable.addElement(suser);
      }

      class UserTimerTask extends TimerTask 
      {
          long               period;
          /**
           * Set when the file already exists at start-up, so one extra detected change is needed
           * before switching periods.
           */
          boolean            readOldFile;

          public UserTimerTask(long timerPeriod)
          {
              period=timerPeriod;
              if((period==60000)&&AdminDataParser.AdminDataXmlExists())
                  readOldFile=true;
              else
                  readOldFile=false;
          }

        public void run() 
          {
              if(AdminDataParser.AdminDataXmlExists())
                  {
                      if(AdminDataParser.AdminDataXmlChanged()==true)
                      {
                          (new ControllerCmdParser(dc, "refresh admins", null, null)).start();

                          // Trace with the file present at start-up and frequency 300000: the
                          // first change clears readOldFile, the second calls schedule(300000,
                          // 300000), replacing this timer; if frequency is 60000, the method
                          // returns here and never reschedules.
                          if(period == frequency) // This is the regular time, so change to the frequency if needed.
                              return;
                          else if(readOldFile)
                              readOldFile=false;
                          else if(period==60000) // In 60000 time checking, need 2 refreshes. Make next time regular . . .
                              schedule(frequency, frequency);
                      } 
                  }                  
          }
      }
}
