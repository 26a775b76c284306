package lotus.domino.console;

import java.util.TimerTask;

// Periodic housekeeping of the controller: asks the serving Domino server for its heartbeat
// (the reply is filtered out by DominoInputReader) and, when the local server information has
// changed, saves the configuration file and sends the new information to the consoles.
class HeartbeatTimer extends TimerTask
{
	private DominoController dc;

	public HeartbeatTimer(DominoController dc)
	{
		this.dc = dc;
	}

	public void run()
	{
		// not while the server waits for an answer at a prompt: the command would be taken as the answer
		if (DominoStarter.isDominoServing() && !DominoStarter.isDominoWaiting())
			dc.getDominoCmdList().addElement("show heartbeat");

		if (dc.localSrvrInfoChanged())
		{
			dc.saveConfigFile();
			new ControllerCmdParser(dc, "refresh self", null, null).start();
		}
	}
}
