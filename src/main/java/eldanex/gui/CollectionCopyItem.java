/*
 * Immutable value holding one collection's copy settings: the source node, the target and clash
 * modes, the target name and three option flags. All fields are package-visible finals set once by
 * the constructor.
 */
package eldanex.gui;

import t3.utils.conntree.CollectionNode;
import t3.utils.export.ClashMode;
import t3.utils.export.TargetMode;

/**
 * One collection of a copy: the source, how the target is written, the target's name and the
 * copy options chosen for it.
 */
final class CollectionCopyItem {
	final CollectionNode collection;
	final TargetMode mode;
	final ClashMode clashMode;
	final String targetName;
	final boolean keepDuplicates;
	final boolean copyIndexes;
	final boolean createOnly;

	CollectionCopyItem(CollectionNode collection, TargetMode mode, ClashMode clashMode, String targetName,
			boolean keepDuplicates, boolean copyIndexes, boolean createOnly) {
		this.collection = collection;
		this.mode = mode;
		this.clashMode = clashMode;
		this.targetName = targetName;
		this.keepDuplicates = keepDuplicates;
		this.copyIndexes = copyIndexes;
		this.createOnly = createOnly;
	}
}
