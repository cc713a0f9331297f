/*
 * Holds one side of a source change: the source configuration and the tree root node shown for it.
 * Both fields are assigned after construction.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.operations;

import t3.eldanex.gui.datamasking.datamaskinggui.listeners.SourceConfig;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceNode;

class SourceSnapshot {
    SourceConfig source;
    SourceNode node;
}
