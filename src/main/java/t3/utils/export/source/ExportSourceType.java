/*
 * Lists the two kinds of export source; a source map stores the kind by its enum name.
 */
package t3.utils.export.source;

/** The kinds of job sources, as saved in a source map's "type". */
public enum ExportSourceType {
	COLLECTION, VIEW
}
