/*
 * A first-in first-out store: insertAtBack and removeFromFront are synchronized, and removing from
 * an empty store throws EmptyListException carrying the store's name.
 */
package lotus.domino.console;

import java.util.Vector;

// what is common to a list and a Queue

public class ListDS {

	private String name;
	private Vector elements = new Vector();

	public ListDS(String name) {
		this.name = name;
	}

	public synchronized void insertAtBack(Object obj) {
		elements.addElement(obj);
	}

	public synchronized Object removeFromFront() throws EmptyListException {
		if (elements.isEmpty())
			throw new EmptyListException(name);
		return elements.remove(0);
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public void print() {
		System.out.println("The " + name + " is: " + elements);
	}

	// 1-based
	public Object getNthElement(int n) {
		return elements.elementAt(n - 1);
	}

	public Object getFirstElement() {
		return elements.firstElement();
	}

	public Object getLastElement() {
		return elements.lastElement();
	}

	public int size() {
		return elements.size();
	}
}
