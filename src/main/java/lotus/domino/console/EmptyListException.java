/*
 * Unchecked exception whose message names the empty list, e.g. "The queue is empty".
 */
package lotus.domino.console;

public class EmptyListException extends RuntimeException {

	public EmptyListException(String name) {
		super("The " + name + " is empty");
	}
}
