/*
 * Immutable bundle of what a result view reads to show documents: the view mode, the BSON value
 * format, and a date pattern with a time zone for showing dates. Values are kept exactly as given;
 * nothing is checked or defaulted, so a null argument stays null.
 */
package t3.utils.settings;

/** The settings a result view reads when it shows documents. */
public class ViewSettings {

	private final ResultViewMode viewMode;
	private final ValueFormat valueFormat;
	private final String dateDisplayFormat;
	private final String dateDisplayTimeZone;

	public ViewSettings(ResultViewMode viewMode, ValueFormat valueFormat, String dateDisplayFormat, String dateDisplayTimeZone) {
		this.viewMode = viewMode;
		this.valueFormat = valueFormat;
		this.dateDisplayFormat = dateDisplayFormat;
		this.dateDisplayTimeZone = dateDisplayTimeZone;
	}

	public ValueFormat getValueFormat() {
		return valueFormat;
	}

	/** A java.time pattern, e.g. "yyyy-MM-dd'T'HH:mm:ss.SSSXXX". */
	public String getDateDisplayFormat() {
		return dateDisplayFormat;
	}

	/** A zone id, e.g. "UTC". */
	public String getDateDisplayTimeZone() {
		return dateDisplayTimeZone;
	}
}
