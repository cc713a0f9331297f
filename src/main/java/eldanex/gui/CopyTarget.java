/*
 * Immutable answer for one database copy: built once by the constructor and read through the three
 * getters.
 */
package eldanex.gui;

import t3.utils.export.CopyMode;

/**
 * Where a copied database goes: its name on the target server, how it is written (a new
 * database, replacing or appending to the existing one) and whether the choice was made for all
 * remaining databases.
 */
final class CopyTarget {
	final ConnectionTreeActions owner;
	private final String targetName;
	private final CopyMode copyMode;
	private final boolean applyToAll;

	CopyTarget(ConnectionTreeActions owner, String targetName, CopyMode copyMode, boolean applyToAll) {
		this.owner = owner;
		this.targetName = targetName;
		this.copyMode = copyMode;
		this.applyToAll = applyToAll;
	}

	String getTargetName() {
		return targetName;
	}

	CopyMode getCopyMode() {
		return copyMode;
	}

	boolean isApplyToAll() {
		return applyToAll;
	}
}
