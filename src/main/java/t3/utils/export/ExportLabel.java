/*
 * Declares what a source label supplies: a plain description, a styled text, and the root name and
 * two levels with their style names.
 */
package t3.utils.export;

import org.eclipse.jface.viewers.StyledString;

/** How a job's source is shown: "root > first level > second level", each level with its style. */
public interface ExportLabel {

	String describe();

	StyledString getStyledText();

	String getRootName();

	String getFirstLevel();

	String getSecondLevel();

	String getFirstLevelStyle();

	String getSecondLevelStyle();
}
