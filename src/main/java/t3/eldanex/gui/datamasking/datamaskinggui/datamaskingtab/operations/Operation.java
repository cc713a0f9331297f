package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations;

/** An undoable change of a unit's field tree. */
public interface Operation {

	/** Does the change; false when nothing was changed (cancelled, nothing selected ...). */
	boolean execute();

	/** Takes back the latest change done (or redone). */
	void undo();

	/** Does again the latest change taken back. */
	void redo();
}
