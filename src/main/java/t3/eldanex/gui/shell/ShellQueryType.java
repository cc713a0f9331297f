/*
 * Holds a shell tab's starting command as a pattern in which every "%s" becomes a collection name;
 * EMPTY has an empty pattern, so it always builds an empty command.
 */
package t3.eldanex.gui.shell;

/**
 * What an IntelliShell tab starts with: a command pattern where "%s" stands for the collection
 * name, e.g. db.getCollection("%s").find({}).
 */
public class ShellQueryType {

	/** A find on the collection. */
	public static final ShellQueryType COLLECTION_FIND = new ShellQueryType("db.getCollection(\"%s\").find({})");
	/** An empty shell. */
	public static final ShellQueryType EMPTY = new ShellQueryType("");

	private String commandPattern;

	protected ShellQueryType(String commandPattern) {
		this.commandPattern = commandPattern;
	}

	public String getCommandPattern() {
		return commandPattern;
	}

	public void setCommandPattern(String commandPattern) {
		// A null pattern is stored as empty text, so buildCommand then returns "".
		this.commandPattern = commandPattern == null ? "" : commandPattern;
	}

	/** The start command for the collection (the pattern as it is when no collection is given). */
	public String buildCommand(String collection) {
		if (collection == null || collection.isEmpty() || !commandPattern.contains("%s"))
			return commandPattern;
		// Double quotes in the name are backslash-escaped before every "%s" is replaced, so with
		// COLLECTION_FIND a collection a"b yields db.getCollection("a\"b").find({}) and the string
		// literal stays closed.
		return commandPattern.replace("%s", collection.replace("\"", "\\\""));
	}
}
