package lotus.domino.console;

// This class holds a fixed-size ring of messages
// and implements iterator methods.
// Indexes handed out to readers are 1-based.


public class QOSMsgList
{

    protected QOSMsgInfo msgs[];
    protected volatile int curIndex;
    protected int MAXMSGS;

	public QOSMsgList(int size)
	{
		MAXMSGS=size;
		msgs=new QOSMsgInfo[MAXMSGS];
		curIndex=0;
	}

	public synchronized int addElement(QOSMsgInfo info)
	{
		int next;

		curIndex = curIndex % MAXMSGS;
		next=curIndex++;
		msgs[next] = info;
		return(curIndex);
	}
	public QOSMsgInfo readElement(int index)
	{
		if(index > MAXMSGS){
			return(null);
		}
		return(msgs[index-1]);
	}
	public int nextIndex(int index)
	{
		return((index % MAXMSGS)+1);
	}
	public boolean hasNewElements(int index)
	{
		if(index != curIndex) return true;
		return false;
	}
	public int getIndex(int index)
	{
		int cindex=0,size=0;
		int ret;
		synchronized(this) {
			cindex=curIndex;
			size=msgs.length;
		}
		if(index > cindex){
			// we have wrapped to the bottom,
			// or the msgs.length is < MAXMSGS
			if(size < MAXMSGS) ret=0;
			else ret=( (cindex - index) +MAXMSGS) % MAXMSGS ;

		} else {
			ret=cindex - index;
		}
		return(ret);
	}

	public int curIndex()
	{
		return(curIndex);
	}

}
