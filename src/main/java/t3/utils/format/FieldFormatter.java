/*
 * Turns one field value into its display text; having a single method, it can be a lambda.
 */
package t3.utils.format;

/** How the values of one document field are shown as text. */
public interface FieldFormatter {
	String format(Object value);
}
