/*
 * Describes a saved shell script as a QueryBookmark of kind SCRIPT: the stored payload is the
 * script text, and both the static and the instance type id give "shellscript".
 */
package t3.eldanex.gui.shell;

import java.time.Instant;

import t3.eldanex.gui.bookmark.QueryKind;
import t3.eldanex.gui.store.QueryBookmark;

/** A saved IntelliShell script; the text is the script. */
public class ResourceSharePayload extends QueryBookmark {

	public ResourceSharePayload(String script, Instant lastModified) {
		super(script, lastModified);
	}

	public static String typeId() {
		return "shellscript";
	}

	/**
	 * The type name is the same string as the type id.
	 */
	public static String typeName() {
		return typeId();
	}

	@Override
	public QueryKind getKind() {
		return QueryKind.SCRIPT;
	}

	@Override
	public String getTypeId() {
		return typeId();
	}

	public String getScript() {
		return getPayload();
	}
}
