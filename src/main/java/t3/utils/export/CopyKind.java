/*
 * Controls which TargetMode radios the collection copy dialog offers. The first mode returned is
 * the one preselected.
 */
package t3.utils.export;

/**
 * What the copy options dialog offers for a collection whose name is already in the target
 * database: DEFAULT all target modes; REPLACE_ONLY (stored functions) only replacing;
 * COPY_INTO_SELF and DUPLICATE (the same database on the same server) no append or replace of
 * the source itself, so the copy gets a new name.
 */
public enum CopyKind {
	DEFAULT, REPLACE_ONLY, COPY_INTO_SELF, DUPLICATE;

	/** The target modes this kind allows. */
	public TargetMode[] getTargetModes() {
		// A new array is returned on every call, so callers may not share or change it.
		switch (this) {
		case REPLACE_ONLY:
			return new TargetMode[] { TargetMode.REPLACE_TARGET };
		case COPY_INTO_SELF:
		case DUPLICATE:
			return new TargetMode[] { TargetMode.CREATE_NEW_TARGET };
		default:
			return TargetMode.values();
		}
	}
}
