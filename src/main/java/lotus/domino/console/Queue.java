package lotus.domino.console;

// The things that are common to both a Queue and a list class are factored out
// as the ListDS class.  The remaining and special features of the Queue are
// maintained within this class.

public class Queue extends ListDS {

    private static final String QName = "queue";
    private final int DEFQLEN = 50;
    private static final String blank = "";

    // Max number of entries on queue
    private int maxEntries;

    private int curEntry;

    // This variable is used to prevent the dumping of the queue
    // whenever the same data is placed on the queue twice in a row
    private Object prevObject = null;

    // Public constructor method
    public Queue(String name, int max)
    {
        super(name);
        maxEntries = max;
    }

    // Public constructor method
    public Queue()
    {
        super(QName);
        maxEntries = DEFQLEN;
    }

    // Public constructor method.  The user can pass either a name or a # of
    // entries.

    public Queue(String name)
    { super(name); maxEntries = DEFQLEN; }

    public Queue(int max)
    { super(QName); maxEntries = max; }

    public synchronized void
    enqueue(Object payload)
    {
         // This logic is used to prevent the same data to be put on the
         // queue more than one time in a row.

        if (null != prevObject && prevObject.equals(payload))
        {
            return;
        }
         else
        {
            prevObject = payload;
        }

        if (size() == maxEntries)
        {
            dequeue();  // Lose the oldest payload
        }

        insertAtBack(payload);  // Hang the new one on.
        curEntry = size() + 1;
    }

    // synchronized dequeue. Throw an exception on empty.
    public synchronized Object dequeue() throws EmptyListException
    {
        return removeFromFront();
    }

    public boolean isEmpty()
    {
        return super.isEmpty();
    }
    public void print(){
        super.print();
    }

    public Object getNthElement(int nthElement)
    {
        return super.getNthElement(nthElement);
    }

    public Object getFirstElement()
    {
        return super.getFirstElement();
    }

    public Object getLastElement()
    {
        return super.getLastElement();
    }

    public Object getNextElement() {
		if (isEmpty()) return (null);
		if (curEntry > size()) curEntry = 0;
		if (++curEntry > size()) {
			curEntry = 0;
			return (blank);
		} else {
			if (curEntry == 1) getFirstElement();
			Object objectPtr;
			if (curEntry == size()) {
				objectPtr = getLastElement();
			} else {
				objectPtr = getNthElement(curEntry);
			}
			return objectPtr;
		}

    }

    public Object getPrevElement() {
		if (isEmpty()) return (null);
		if (curEntry == 0) curEntry = size() + 1;
		if (--curEntry <= 0) {
			curEntry= size() + 1;
			return (blank);
		} else {
			Object objectPtr;
			if (curEntry == size()) {
				objectPtr = getLastElement();
			} else {
				if (curEntry == 1) {
					objectPtr = getFirstElement();
				} else {
					objectPtr = getNthElement(curEntry);
				}
			}
			return objectPtr;
		}
    }

    public int size()
    {
        return super.size();
    }
}
