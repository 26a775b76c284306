/*
 * Blocking FIFO for any number of threads. pushObject waits while the list holds capacity items,
 * and popObject waits while it is empty. notifyAll after each change wakes the other side.
 */
package lotus.domino.console;

import java.util.LinkedList;

// blocking FIFO queue of objects between two threads

public class ObjectStack {

	private static final int DEFCAPACITY = Integer.MAX_VALUE;
	private LinkedList list = new LinkedList();
	private int capacity;

	public ObjectStack() {
		this(DEFCAPACITY);
	}

	public ObjectStack(int capacity) {
		this.capacity = capacity;
	}

	public synchronized void pushObject(Object obj) throws InterruptedException {
		while (list.size() >= capacity)
			wait();
		list.addLast(obj);
		notifyAll();
	}

	public synchronized Object popObject() throws InterruptedException {
		while (list.isEmpty())
			wait();
		// Waking waiters before removeFirst is harmless, since they cannot run until this method
		// releases the lock.
		notifyAll();
		return list.removeFirst();
	}
}
