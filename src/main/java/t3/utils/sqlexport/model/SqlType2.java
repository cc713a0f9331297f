/*
 * Node kinds of a field tree; a SOURCE parent ends a dotted path.
 */
package t3.utils.sqlexport.model;

/**
 * Kinds of nodes in a field tree: a field of a document, or a source (collection or table) at the
 * root.
 */
public enum SqlType2 {
	FIELD, SOURCE
}
