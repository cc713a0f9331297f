/*
 * One-method visitor over document fields, usable as a lambda, returning any computed value.
 */
package t3.utils;

import t3.utils.document.DocumentField;

/** Computes something from a document field (see DocumentField.accept). */
@FunctionalInterface
public interface FieldVisitor {
	Object visit(DocumentField field);
}
