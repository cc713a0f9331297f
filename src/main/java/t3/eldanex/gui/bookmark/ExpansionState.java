/*
 * Keeps the expanded nodes of the bookmark tree grouped by their root node, in insertion order.
 * captureExpanded and updateSubtree record entries, and restoreExpanded expands them again in a
 * TreeViewer. For storage, buildSelectionKeys turns the map into string keys per root ("local0" or
 * a shared folder's hex id). matchSelection turns such keys back into nodes of the current roots,
 * and setExpansionMap installs the result. getExpandedMap and setExpansionMap share the live map
 * itself.
 */
package t3.eldanex.gui.bookmark;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.TreeViewer;

import app.explorer.resources.ExplorerNode;
import app.explorer.resources.LocalResourcesNode;
import app.explorer.resources.ResourceNode;
import app.explorer.resources.SharedFolderNode;
import app.explorer.resources.TreeNode;
import t3.utils.Feature;

/** Helper class tracking the expanded nodes of the bookmark tree. */
public class ExpansionState {
    /**
     * Limits the number of root keys, not nodes: addEntry checks the map's size, so one root can
     * collect any number of nodes.
     */
    private static final int MAX_SIZE = 100;
    /**
     * Keys come from getRootNode; each value holds that root's expanded nodes in the order they
     * were added.
     */
    private LinkedHashMap<TreeNode, LinkedHashSet<TreeNode>> expanded = new LinkedHashMap<>();
    /**
     * Key for the local root in both directions; shared roots use the hex form of their shared
     * folder id.
     */
    private static final String LOCAL_KEY = "local0";

    /** Records the currently expanded elements of the viewer */
    public void captureExpanded(final TreeViewer t) {
        if (t == null) {
            return;
        }
        // Only TreeNode elements are recorded, and nothing is cleared first, so repeated captures
        // add to earlier entries.
        Arrays.stream(t.getExpandedElements())
                .forEach(ctn -> {
                    if (ctn instanceof TreeNode) {
                        final TreeNode tn = (TreeNode) ctn;
                        this.addExpanded(tn);
                    }
                });
    }

    // remove oldest entry once the maximum size is reached, then record the node under its key
    private void addEntry(final TreeNode key, final TreeNode node) {
        // Once 100 keys are present, the first-inserted root is dropped, together with all its
        // nodes, before the new entry is made.
        if (expanded.size() >= MAX_SIZE) {
            final Iterator<Map.Entry<TreeNode, LinkedHashSet<TreeNode>>> it = expanded.entrySet().iterator();
            it.next();
            it.remove();
        }
        expanded.computeIfAbsent(key, k -> new LinkedHashSet<>());
        expanded.get(key).add(node);
    }

    /**
     * The given map is stored as is, so later changes here show up in the caller's map too.
     */
    public void setExpansionMap(final LinkedHashMap<TreeNode, LinkedHashSet<TreeNode>> restoredSelectionKeys) {
        this.expanded = restoredSelectionKeys;
    }

    /**
     * Null is ignored; otherwise the node is filed under its own root.
     */
    public void addExpanded(final TreeNode node) {
        if (node != null) {
            this.addEntry(node.getRootNode(), node);
        }
    }

    /** Adds or removes the expansion entries of the node and of its descendants that have children */
    public void updateSubtree(final TreeNode n, final boolean isExpanded) {
        if (n == null) {
            return;
        }
        if (n instanceof TreeNode) {
            if (isExpanded) {
                this.addEntry(n.getRootNode(), n);
            }
            else if (this.expanded.containsKey(n.getRootNode())) {
                // Collapsing a root ExplorerNode drops its whole entry; any other node is only
                // removed from its root's set.
                if (n instanceof ExplorerNode) {
                    this.expanded.remove(n.getRootNode());
                }
                else {
                    this.expanded.get(n.getRootNode()).remove(n);
                }
            }
        }
        // Recurses only into children that have children of their own, so leaf children are never
        // recorded or removed.
        n.getChildren().stream().forEach(i -> {
            if (!i.getChildren().isEmpty()) {
                this.updateSubtree(i, isExpanded);
            }
        });
    }

    /** Expands all tracked nodes in the viewer */
    public void restoreExpanded(final TreeViewer t) {
        if (t == null) {
            return;
        }
        if (isEmpty()) {
            return;
        }
        // Each root key is expanded first, then its nodes in the order they were recorded.
        expanded.keySet().stream().forEach(v -> {
            t.setExpandedState(v, true);
            final LinkedHashSet<TreeNode> set = expanded.get(v);
            if (!set.isEmpty()) {
                set.stream().forEach(n -> {
                    if (n instanceof TreeNode) {
                        t.setExpandedState((Object) n, true);
                    }
                });
            }
        });
    }

    public boolean isEmpty() {
        return expanded.isEmpty();
    }

    public LinkedHashMap<TreeNode, LinkedHashSet<TreeNode>> getExpandedMap() {
        return expanded;
    }

    /** Converts the tracked {@link ResourceNode}s to string keys per local or shared root */
    public LinkedHashMap<String, Set<String>> buildSelectionKeys() {
        // Key sets are unordered (toSet) and hold only ResourceNode keys; roots that are neither
        // local nor, with team sharing on, shared folders are left out. For example, a local root
        // with two expanded folder nodes yields "local0" mapped to their two keys.
        final LinkedHashMap<String, Set<String>> selectionKeys = new LinkedHashMap<>();
        expanded.keySet().forEach(n -> {
            final Set<String> keys = expanded.get(n).stream()
                    .filter(ResourceNode.class::isInstance)
                    .map(ResourceNode.class::cast)
                    .map(ResourceNode::getKey)
                    .collect(Collectors.toSet());
            if (n instanceof LocalResourcesNode) {
                selectionKeys.put(LOCAL_KEY, keys);
            }
            else if (Feature.TEAM_SHARING.isEnabled()
                    && n instanceof SharedFolderNode) {
                selectionKeys.put(((SharedFolderNode) n).getSharedFolder().getId().toHexString(), keys);
            }
        });
        return selectionKeys;
    }

    /** Matches stored string keys with the given {@link ExplorerNode}s and their resource nodes */
    public static LinkedHashMap<TreeNode, LinkedHashSet<TreeNode>> matchSelection(LinkedHashMap<String, Set<String>> configurationKeys,
                                                                                  final List rootNodes) {
        // Null or empty input gives an empty map. Otherwise each stored key is matched to a
        // current root, and that root's bookmark folder tree is searched for folders to expand.
        final LinkedHashMap<TreeNode, LinkedHashSet<TreeNode>> selectionKeys = new LinkedHashMap<>();
        if (configurationKeys == null || configurationKeys.isEmpty()) {
            return selectionKeys;
        } else {
            configurationKeys.keySet().forEach(confKey -> {
                // Find the root node for this key
                ExplorerNode rootNode = null;
                // The local key maps to the first root reporting isLocal; any other key is matched
                // to a shared folder only while team sharing is enabled.
                if (confKey.equals(LOCAL_KEY)) {
                    rootNode = (ExplorerNode) rootNodes.stream().filter(i -> ((TreeNode) i).isLocal())
                            .findFirst()
                            .orElse(null);
                }
                else if (Feature.TEAM_SHARING.isEnabled()) {
                    rootNode = (ExplorerNode) rootNodes.stream()
                            .filter(SharedFolderNode.class::isInstance)
                            .filter(n -> ((SharedFolderNode) n).getSharedFolder().getId().toHexString()
                                    .equals(confKey))
                            .findFirst()
                            .orElse(null);
                }
                // Keys with no matching root, such as a shared folder no longer present, are
                // skipped.
                if (rootNode == null) {
                    // No matching root node
                    return;
                }
                // A restored state may hold the keys as a list rather than a set.
                final Collection<String> currentExpansionKeys = configurationKeys.get(confKey);
                // The root gets an entry even when none of its nodes match, so restoreExpanded
                // still expands the root.
                selectionKeys.computeIfAbsent(rootNode, k -> new LinkedHashSet<>());
                // Depth-first walk with an explicit stack; each popped element is cast to
                // ResourceNode.
                final Stack<TreeNode> stack = new Stack<>();
                stack.addAll(rootNode.getBookmarkFolder().getChildren());
                while (!stack.isEmpty()) {
                    // A node is kept when its loaded content is a folder whose id string is among
                    // the stored keys.
                    final ResourceNode tt = (ResourceNode) stack.pop();
                    if (tt.loadContent() != null && tt.loadContent().isFolder() && currentExpansionKeys.contains(tt.loadContent().getId().toString())) {
                        selectionKeys.get(rootNode).add(tt);
                    }
                    // Only ResourceNode children are pushed, so other node kinds end that branch.
                    if (!tt.getChildren().isEmpty()) {
                        stack.addAll(Arrays
                                .stream(tt.getChildren().toArray())
                                .filter(ResourceNode.class::isInstance)
                                .map(ResourceNode.class::cast)
                                .toList());
                    }
                }
            });
            return selectionKeys;
        }
    }

}
