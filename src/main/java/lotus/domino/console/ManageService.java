/*
 * Fetches the server's service configuration on a worker thread and opens the matching editor. run
 * sends a request, then polls until setStopFlag hands over the reply or a timeout passes. It then
 * parses the reply with ':' as separator into a DominoService and shows the main service dialog,
 * the add-on dialog, or a message instead.
 */
package lotus.domino.console;

import java.text.MessageFormat;

import javax.swing.JOptionPane;

public class ManageService extends Thread 
{
	private DominoConsole dc;
	private boolean stopflag = false;
	private String svcInfo = null;
	private int controller = 0;
	private String svcname;
	
	/**
	 * Called with the reply text; the interrupt cuts short the current 200 ms sleep so run sees
	 * the flag at once.
	 */
	public void setStopFlag (String svcInfo)
	{
		this.svcInfo = svcInfo;
		stopflag = true;
		interrupt();
	}
	
	public ManageService (DominoConsole dc, int controller, String svcname)
	{
		this.dc= dc;
		this.controller = controller;
		this.svcname = svcname;
	}
	
	public void run()
	{
		dc.setWaitCursorOn(true);
		dc.sendCommand("#svcinfo get", controller, false);
		int timeoutcounter = 0;
		while (!stopflag) {
			try {
				Thread.sleep(200);
				timeoutcounter++;
				// 300 ticks of 200 ms give up after about 60 seconds, leaving svcInfo null.
				if (timeoutcounter == 60 * 5)
				{
					stopflag = true;
				}
			} catch (InterruptedException e) {}
		}
		if (svcInfo == null)
		{
			dc.setWaitCursorOn(false);

			// The message dialog appears only when the applet call returns false.
			if (!dc.callAppletMethod(DominoConsoleApplet.onErrorOtherMethod, dc.getRes().getString("msgManageSvcInfoTimeout")))
				PasswordDialog.showMessageDialog(dc, dc.getRes().getString("msgManageSvcInfoTimeout"), dc.getRes().getString("msgManageServiceWarn"), JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
			return;
		}
		if ((svcInfo.equalsIgnoreCase("NOT_A_FULLACCESS_ADMIN")) && (svcname.equals("ManageSvc")))
		{
			dc.setWaitCursorOn(false);

			if (!dc.callAppletMethod(DominoConsoleApplet.onErrorOtherMethod, dc.getRes().getString("msgManageServiceInfo")))
				PasswordDialog.showMessageDialog(dc, dc.getRes().getString("msgManageServiceInfo"), dc.getRes().getString("msgManageServiceWarn"), JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
			return;
		}
		// parse svcInfo
		DominoService ds = new DominoService();
		ds.parseObject(svcInfo,":");
		dc.setWaitCursorOn(false);
		if (svcname.equals("ManageSvc"))
			ManageServiceDialog.showDialog(dc,ds);
		else
		{
			if (ds.addOnServices().isEmpty())
			{
				Object [] args = { svcname };
				PasswordDialog.showMessageDialog(dc, MessageFormat.format(dc.getRes().getString("msgNoAddOnSvcs"), args), dc.getRes().getString("msgManageServiceWarn"), JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION);
			}
			else
				AddOnSvcDialog.showDialog(dc,ds);
		}
	}
}
