/*
 * Lists the masking rules with the text shown for each, and maps a stored name back to a rule.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/** What masking does to a field's value. */
public enum MaskingRule {
	KEEP("Keep as is"),
	REPLACE("Replace with a value"),
	RANDOM("Random value from a list"),
	MASK("Mask characters (keep the last 4)"),
	NULL("Set to null"),
	REMOVE("Remove the field");

	private final String description;

	MaskingRule(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public static MaskingRule fromName(Object name) {
		for (MaskingRule rule : values()) {
			// Matches the exact constant name, case-sensitive; null, a non-String or an unknown
			// name such as "mask" falls back to KEEP.
			if (rule.name().equals(name)) {
				return rule;
			}
		}
		return KEEP;
	}
}
