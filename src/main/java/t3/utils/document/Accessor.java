/*
 * Lookup of a sub-field by name, returning a DocumentField.
 */
package t3.utils.document;

/** A field that finds sub-fields by name without holding them as children. */
public interface Accessor {
	DocumentField findChild(String name);
}
