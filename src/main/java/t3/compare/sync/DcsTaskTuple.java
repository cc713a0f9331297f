/*
 * Declares the connection ids a compare job reads, with the sources on the left and the targets on
 * the right.
 */
package t3.compare.sync;

import java.util.List;
import java.util.UUID;

/** The connections a compare job reads: sources (left) and targets (right). */
public interface DcsTaskTuple {

	List<UUID> getSourceIds();

	List<UUID> getTargetIds();
}
