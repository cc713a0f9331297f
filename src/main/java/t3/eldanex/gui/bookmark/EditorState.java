/*
 * Tracks which saved bookmark (the target) and which normalized query name (the text) a query
 * editor holds, pushes both into the editor, and keeps a trailing asterisk on the owning tab's
 * title while there are unsaved changes. markDirty sets the flag and adds the asterisk. setText
 * and setTarget store new content, clear the flag and remove the asterisk. When no tab was given,
 * or the tab is disposed, only the flags change.
 */
package t3.eldanex.gui.bookmark;

import org.apache.commons.lang3.StringUtils;

import t3.eldanex.gui.store.QueryBookmark;
import t3.utils.TextUtils;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.tabs.ActionContext;
import t3.utils.swt.tabs.ClosableTab;

public class EditorState {
    private final QueryEditor editor;
    /**
     * Stays null when the constructor gets no tab, so getTabItem then yields null and the title
     * steps are skipped.
     */
    private final ActionContext tabItemRef;
    private QueryBookmark target = null;
    private String text = null;
    private boolean dirty = false;

    public EditorState(final QueryEditor editor, final ClosableTab tabItem) {
        this.editor = editor;
        if (tabItem != null) {
            this.tabItemRef = new ActionContext(tabItem);
        }
        else {
            this.tabItemRef = null;
        }
    }

    /**
     * The dirty flag counts only while the editor holds a target or text.
     */
    public boolean isModified() {
        return dirty && (hasTarget() || hasText());
    }

    public boolean hasText() {
        return text != null;
    }

    public boolean hasTarget() {
        return target != null;
    }

    public QueryBookmark getTarget() {
        return target;
    }

    /** The saved query the editor holds (its target). */
    public QueryBookmark getLoadedItem() {
        return target;
    }

    private ClosableTab getTabItem() {
        return tabItemRef == null ? null : tabItemRef.getTab();
    }

    /**
     * With neither target nor text this returns early, so an empty editor never becomes dirty.
     * setModified runs on every call, but the title changes only on the clean-to-dirty step, and
     * the endsWith check keeps a second asterisk off: "Query" becomes "Query*" once.
     */
    public void markDirty() {
        if (!hasTarget() && !hasText()) {
            return;
        }
        editor.setModified(true);
        if (!dirty) {
            dirty = true;
            final ClosableTab tabItem = getTabItem();
            if (ItemUtils.isDisposed(tabItem)) {
                return;
            }
            if (!tabItem.getText().endsWith("*")) {
                tabItem.setText(tabItem.getText() + "*");
            }
        }
    }

    public void clearText() {
        setText(null);
    }

    /**
     * Stores and forwards the normalized text, then clears the dirty flag and removes one trailing
     * asterisk, e.g. "Query*" becomes "Query".
     */
    public void setText(final String text) {
        final String normalized = TextUtils.normalize(text);

        this.editor.setQueryName(normalized);

        this.text = normalized;
        if (this.dirty) {
            this.dirty = false;
            final ClosableTab tabItem = getTabItem();
            if (ItemUtils.isDisposed(tabItem)) {
                return;
            }
            final String tabText = tabItem.getText();
            if (tabText.charAt(tabText.length() - 1) == '*') {
                tabItem.setText(tabText.substring(0, tabText.length() - 1));
            }
        }
    }

    public void clearTarget() {
        setTarget(null);
    }

    /**
     * A target with a blank name is stored as null, so hasTarget stays false for it. The flag and
     * title are then reset as in setText.
     */
    public void setTarget(QueryBookmark target) {
        if (target != null && StringUtils.isBlank(target.getName())) {
            target = null;
        }
        editor.setCurrentQuery(target);
        this.target = target;
        if (this.dirty) {
            this.dirty = false;
            final ClosableTab tabItem = getTabItem();
            if (ItemUtils.isDisposed(tabItem)) {
                return;
            }
            final String tabText = tabItem.getText();
            if (tabText.charAt(tabText.length() - 1) == '*') {
                tabItem.setText(tabText.substring(0, tabText.length() - 1));
            }
        }
    }
}
