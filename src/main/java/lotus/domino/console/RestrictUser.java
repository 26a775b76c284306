/*
 * Fetches the admin list on its own thread: it sends "#update admins" to the given controller,
 * waits until setStopFlag hands back the reply, splits the reply lines into restricted and other
 * users, then opens RestrictUserDialog with both lists.
 */
package lotus.domino.console;

import java.util.Vector;

public class RestrictUser extends Thread {

    private  DominoConsole dc;
    private  boolean stopflag=false;
    private  String aInfoStr=null;
    private  int controller=0;
    
    public void setStopFlag(String s)
    {
		aInfoStr = s;
        stopflag = true;
        this.interrupt();
    }
    
    public RestrictUser(DominoConsole dc,int controller)
    {
    	this.dc = dc;
    	this.controller = controller;
    }
    
    public void run()
    {
    	dc.setWaitCursorOn(true);
    	dc.sendCommand("#update admins", controller,false);
    	
    	// The interrupt from setStopFlag only cuts a sleep short; stopflag alone ends the loop.
    	while (!stopflag)
    		try {
    			sleep(200);
    		} catch(InterruptedException ie){}
	    
	   	Vector allList = new Vector(20,5);
	    Vector restrictedList = new Vector(10,5);

        if (aInfoStr != null && aInfoStr.length()>0) {
            int ePos,sPos, len;
            len = aInfoStr.length();
            sPos = 0;
            String flag = "true";

            while (true) {
                ePos = aInfoStr.indexOf('\n', sPos);
                if (ePos == -1)
                    ePos = len;
                if (sPos >= ePos) {
                    break;
                }
                    
                String userStr = aInfoStr.substring(sPos , ePos).trim();
                sPos = ePos + 1;
                int index = userStr.indexOf(',');
                if (index == -1)
                	index = userStr.length();   	
                // A user is marked restricted only when "true" directly follows the first comma,
                // so "Ann,true" adds Ann. A line with no comma fails the match and goes whole to
                // allList.
                if (userStr.regionMatches(index + 1,flag,0,flag.length()))
                	restrictedList.add(userStr.substring(0,index));
                else
                	allList.add(userStr.substring(0,index));	
            }
        }
       	dc.setWaitCursorOn(false);  
       	RestrictUserDialog.showDialog(dc,allList,restrictedList);  
    }
}
