/*
 * Lets callers reach a unit editor's field tree holder and its rule panel.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import t3.eldanex.gui.datamasking.datamaskinggui.listeners.DataMaskingPanel;

/** A unit editor page: the field tree and the rule panel of the selected field. */
public interface EditorPage {
	ViewerHolder getViewerHolder();

	DataMaskingPanel getRulePanel();
}
