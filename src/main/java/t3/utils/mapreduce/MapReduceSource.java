/*
 * A connection tab's map-reduce job: the text of the map and reduce functions plus an output
 * target.
 */
package t3.utils.mapreduce;

import t3.utils.widgets.tabs.ConnectionTabContent;

/** A tab holding a map-reduce job: its map and reduce functions and its output. */
public interface MapReduceSource extends ConnectionTabContent {
	String getMap();

	String getReduce();

	/** The output: "inline" or a collection name. */
	Object getOut();
}
