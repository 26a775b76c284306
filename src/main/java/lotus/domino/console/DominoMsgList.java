package lotus.domino.console;

// DominoMsgList class

public class DominoMsgList
{
	protected MsgInfo[] msgs;
	protected int curIndex;
	protected int MAXMSGS;

	public synchronized int addElement (MsgInfo newMsg)
	{
		curIndex %= MAXMSGS;
		msgs[ curIndex++ ] = newMsg;
		return curIndex;
	}

	public MsgInfo readElement (int localIndex)
	{      // 1-based

		if (localIndex > MAXMSGS)
		{
			return null;
		}

		return msgs[ localIndex - 1 ];   // convert
	}

	public int nextIndex (int currentIdx)
	{
		return ((currentIdx % MAXMSGS) + 1);   // MOD/+1 code to move the index one element forward
	}

	public synchronized boolean hasNewElements (int lastSeen)
	{
		return (lastSeen != curIndex);
	}

	//Return the index number of the array relative to the total
	//number of elements added to the list.  For example, if
	//your array length is 5 and you've added 7 elements and want
	//to know the index of the second element added (i.e., 1),
	//you'd call getIndex(1).

	public int getIndex (int numElementsFromLast)
	{
		int nCurIndex = 0;
		int arrayLen  = 0;
		int result    = 0;

		synchronized (this)
		{
			nCurIndex = curIndex;
			arrayLen  = (msgs[ MAXMSGS - 1 ] == null) ? nCurIndex : msgs.length;   // slots written
		}

		if (numElementsFromLast > nCurIndex)
		{
			if (arrayLen < MAXMSGS)
			{
				result = 0;
			}
			else
			{
				result = ((nCurIndex - numElementsFromLast) +
						  MAXMSGS) % MAXMSGS;
			}
		}
		else
		{
			result = nCurIndex - numElementsFromLast;
		}

		return result;
	}

	public int curIndex ()
	{
		return curIndex;
	}

	public DominoMsgList (int size)
	{
		MAXMSGS  = size;
		msgs     = new MsgInfo[ MAXMSGS ];
		curIndex = 0;
	}
}
