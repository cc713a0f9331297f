/*
 * A single shared ShellQueryType, created with an empty pattern, whose buildCommand ignores the
 * collection and returns the pattern unchanged.
 */
package t3.eldanex.gui.shell;

/** The IntelliShell start command set by the Query Manager: the text of the saved script to open. */
public class ManagerItem extends ShellQueryType {

	/** The one item the Query Manager fills before it opens a script. */
	public static final ManagerItem QUERY_MANAGER_ITEM = new ManagerItem();

	private ManagerItem() {
		super("");
	}

	/** The script text as it is (no collection is filled in). */
	@Override
	public String buildCommand(String collection) {
		return getCommandPattern();
	}
}
