/*
 * Gives the resource type name for saved IntelliShell scripts, which is the same name
 * ResourceSharePayload gives.
 */
package t3.eldanex.gui.intellishell;

import t3.eldanex.gui.shell.ResourceSharePayload;

/** Saved IntelliShell scripts as resources: their type name. */
public final class IntelliShellBookmark {

	private IntelliShellBookmark() {
	}

	public static String typeName() {
		return ResourceSharePayload.typeName();
	}
}
