/*
 * Picks the token pattern that TextViewer uses to colour its text.
 */
package t3.utils.format;

/** How a text is shown in a TextViewer: JSON-like (shell) text or SQL. */
public enum DataFormat {
	JAVA_JSON, SQL
}
