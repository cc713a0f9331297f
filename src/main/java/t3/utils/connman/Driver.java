/*
 * Gives read-only session tabs one interface for a view's name, source collection and aggregation
 * pipeline.
 */
package t3.utils.connman;

import java.util.List;

import org.bson.Document;

/**
 * What a read-only session tab reads through: a view's name, the collection it reads and its
 * pipeline (see {@link ViewDefinition}).
 */
public interface Driver {
	String getName();

	String getViewOn();

	List<Document> getPipeline();
}
