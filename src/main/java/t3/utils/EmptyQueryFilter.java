/*
 * Result filter that accepts every document unconditionally, so applying it hides nothing.
 */
package t3.utils;

import org.bson.Document;

import t3.utils.docsview.ResultFilter;

/**
 * The filter that shows every document.
 */
public class EmptyQueryFilter implements ResultFilter {

	@Override
	public boolean accept(Document document) {
		return true;
	}
}
