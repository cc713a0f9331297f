/*
 * Pairs a problem's message with the unit it concerns; a null unit marks a problem with the whole
 * job. Both values are fixed when the object is built.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/** Why a job or one of its units can't run. */
public class ValidationProblem {

	private final String description;
	private final MaskingContext unit;

	public ValidationProblem(String description, MaskingContext unit) {
		this.description = description;
		this.unit = unit;
	}

	public String getDescription() {
		return description;
	}

	/** The unit concerned, or null for the job as a whole. */
	public MaskingContext getUnit() {
		return unit;
	}
}
