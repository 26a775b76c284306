/*
 * A named group of servers with a type and an optional domain; members keep their order of
 * addition, duplicates included, and two groups are equal when their names match ignoring case.
 */
package lotus.domino.console;

import java.util.Vector;

// a named group of servers: a server group from admindata.xml, a user group, or a
// temporary one of the group dialog

public class GroupMap {

	public static final int USER_GROUP = 0;
	public static final int SERVER_GROUP = 1;
	public static final int TEMP_GROUP = 2;

	private String name;
	private String domain;
	private int type;
	private Vector members = new Vector();

	public GroupMap(String name) {
		this(name, USER_GROUP);
	}

	public GroupMap(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String name() {
		return name;
	}

	public String domain() {
		return domain;
	}

	public void domain(String domain) {
		this.domain = domain;
	}

	public void addMember(String member) {
		members.addElement(member);
	}

	/**
	 * Returns the live vector, so changes made by callers alter the group itself.
	 */
	public Vector getMembers() {
		return members;
	}

	public boolean isServerGroup() {
		return type == SERVER_GROUP;
	}

	/**
	 * Type, domain and members are ignored: "Admins" equals "ADMINS", and hashCode uses the
	 * lower-cased name to match.
	 */
	public boolean equals(Object o) {
		return (o instanceof GroupMap) && name.equalsIgnoreCase(((GroupMap)o).name);
	}

	public int hashCode() {
		return name.toLowerCase().hashCode();
	}

	public String toString() {
		return name;
	}
}
