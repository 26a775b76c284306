package lotus.domino.console;

import java.util.Timer;
import java.util.TimerTask;

/*********************************************************
* Class  : TimeTrackerTask
* extends: java.util.TimerTask
*
* The task scheduled by the Timer.
* The initialization takes:
*   DominoController to reach the Domino service.
*   A duty value telling which action the task performs.
*   The DominoSvcObj the task watches.
**********************************************************/

class TimeTrackerTask extends TimerTask
    {
        public  static int   MAX_CONNECT_WAIT_TIME = 0,
                MAX_CONNECTED_TIME     = 1,
                MAX_INACTIVE_TIME      = 2;

        DominoController  dc;
        int               taskDuty;
        DominoSvcObj      dso;
        long              lastActiveTime = 0;
        Timer             inactiveTimer = null;
        /**********************************************************
        * Construtor: TimeTrackerTask(DominoController dc, int taskDuty, DominoSvcObj dso)
        *
        * Takes DominoController and an integer to know what duty it should
        * perform
        ************************************************************/
        public  TimeTrackerTask(DominoController dc, int taskDuty, DominoSvcObj dso)
        {
            this.dc = dc;
            this.taskDuty = taskDuty;
            this.dso = dso;
        }
        /***************************************************************
        * Version : run
        *
        * Performs the action selected by the task duty.
        ****************************************************************/
        public void run()
        {
            if(taskDuty == MAX_CONNECT_WAIT_TIME)
               CheckServiceState();
            else if(taskDuty == MAX_CONNECTED_TIME)
                StopTheService();
            else if(taskDuty == MAX_INACTIVE_TIME)
                CheckServiceInactiveTime();
        }
        /********************************************************
        * Version : CheckServiceState
        *
        * If the service is not running yet, stops its starter
        * thread when still alive and cancels this task.
        *********************************************************/
        private void CheckServiceState()
        {
            if(dso.running())
                return;
            if(dso.starter()!=null && dso.starter().isAlive())
                ((DominoServiceStarter)dso.starter()).setstop();
            cancel();
        }
        /********************************************************
        *  Version: StopTheService
        *
        * The connection's max time has elapsed, so stop the service
        ********************************************************/
        private void StopTheService()
        {
            dc.dominoService().stopService(dc, dso);
            cancel();
        }
        /********************************************************
        *   Version: CheckServiceInactiveTime
        *
        * Check if the's exceeded our max time we can be inactive
        * for.  If we have, we shut down the service. Otherwise
        * we reschedule.
        *********************************************************/
        private void CheckServiceInactiveTime()
        {
            if(inactiveTimer!=null)
                {
                    inactiveTimer.cancel();
                    inactiveTimer = null;
                }
            long inactivityTime = dso.getCurTimeInMils() - dso.lastActiveTimestamp();

            if(inactivityTime >= dso.maxInactiveTimeInMils())
                StopTheService();
            else
                dso.scheduleInactiveTimer(dc, dso.maxInactiveTimeInMils() - inactivityTime);
        }
    }
