package t3.utils.sqlexport.mongomappings;

/**
 * Something of a mapping tree that can be copied: field mappings and their copies.
 */
public interface AccessMenuListener {

	/** A copy, without parent. */
	AccessMenuListener copyMappable();
}
