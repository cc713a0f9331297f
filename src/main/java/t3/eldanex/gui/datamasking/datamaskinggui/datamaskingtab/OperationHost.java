/*
 * Contract for a host that runs registered field operations by id and steps back and forth through
 * them.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.UUID;

/** Runs the field operation registered under the id (undoable); undo and redo them in order. */
public interface OperationHost {
	void runOperation(UUID operationId);

	void undo();

	void redo();
}
