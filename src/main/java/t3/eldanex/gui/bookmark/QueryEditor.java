/*
 * Default behaviour for editors that can hold a loaded saved query. The EditorState carries the
 * target bookmark and the modified flag, and the InfoBarBase model receives the name, bookmark and
 * modified flag. confirmSaveChanges asks before modified work on a loaded query is lost. saveState
 * and restoreState persist the loaded query's id, type and unsaved flag in a StateStore. On
 * restore, the bookmark is looked up in the BookmarkTarget that matches the stored type.
 */
package t3.eldanex.gui.bookmark;

import java.util.UUID;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import eldanex.gui.InfoBarBase;
import t3.eldanex.gui.store.BookmarkTarget;
import t3.eldanex.gui.store.QueryBookmark;
import t3.eldanex.gui.shell.ResourceSharePayload;
import t3.eldanex.gui.aggregation.editor.ResourceSharePayloadB;
import t3.eldanex.gui.sqltab.ResourceSharePayloadC;
import t3.utils.state.ShellEventListener;
import t3.utils.state.StateStore;
import t3.utils.sharing.ResourceSharePayloadD;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Basic operations for editors related to the query manager.
 */
public interface QueryEditor {
    EditorState getState();
    InfoBarBase getModel();

    /**
     * Acts only for editors that also implement ShellEventListener; for others it does nothing.
     */
    default void refreshUi() {
        if (this instanceof ShellEventListener) {
            ((ShellEventListener) this).updateControls();
        }
    }

    default void setModified(final boolean modified) {
        getModel().setModified(modified);
    }

    default void setCurrentQuery(QueryBookmark bookmark) {
        getModel().setBookmark(bookmark);
    }

    default void setQueryName(String name) {
        getModel().setFile(name);
    }

    void saveQuery(QueryBookmark bookmark);

    /**
     * With query true, the text is cleared and the bookmark becomes the target. With false, only
     * the target is cleared and the text stays.
     */
    default void openQuery(QueryBookmark bookmark, boolean query) {
        if (query) {
            getState().clearText();
            getState().setTarget(bookmark);
        }
        else {
            getState().clearTarget();
        }
        refreshUi();
    }

    /**
     * Makes the saved query the editor's loaded one (null: none); viewed tells it was opened from
     * the saved queries rather than just saved.
     */
    default void setLoadedItem(QueryBookmark item, boolean viewed) {
        // A null item takes openQuery's false branch, which detaches the target but keeps the
        // text.
        openQuery(item, item != null);
    }

    default QueryBookmark getCurrentQuery() {
        return getState().getTarget();
    }

    default boolean hasUnsavedChanges() {
        // Modified text counts as unsaved only while a saved query is loaded.
        return getState().isModified() && getState().hasTarget();
    }

    Shell getShell();

    /**
     * Returns true when it is fine to proceed. That covers nothing to save, Yes (index 0, which
     * saves first), and No (index 1). Any other result, such as Cancel at index 2, returns false.
     */
    default boolean confirmSaveChanges() {
        EditorState editorState = getState();
        if (!editorState.isModified() || !editorState.hasTarget()) {
            return true;
        }

        int choice = MessageDialogs.open(
            getShell(),
            "Save Changes?",
            "Do you want to save the changes to the saved query '"
                + editorState.getTarget().getName() + "'?",
            3,
            new String[]{"&Yes, Save", "&No, Discard", "&Cancel"},
            0
        );

        if (choice == 0) {
            saveQuery(editorState.getTarget());
        }
        return choice == 0 || choice == 1;
    }

    /**
     * Nothing is written without a target, so restoreState then finds no type and does nothing.
     */
    default void saveState(final StateStore store) {
        if (getState().hasTarget()) {
            store.put("loadedQuery.id", getCurrentQuery().getId().toString());
            store.put("loadedQuery.type", getCurrentQuery().getTypeId());
            store.put("loadedQuery.unsavedChanges", hasUnsavedChanges());
        }
    }

    default void restoreState(final StateStore store) {
        // The type key marks whether a query was saved; the id is only read when the type is
        // present.
        String typeValue = (String) store.get("loadedQuery.type");
        if (typeValue != null) {
            UUID queryId = UUID.fromString((String) store.get("loadedQuery.id"));

            QueryBookmark bookmark = null;
            if (ResourceSharePayloadD.typeId().equals(typeValue)) {
                bookmark = BookmarkTarget.PAYLOAD_D_QUERIES.findById(queryId);
            }
            else if (ResourceSharePayload.typeId().equals(typeValue)) {
                bookmark = BookmarkTarget.PAYLOAD_QUERIES.findById(queryId);
            }
            else if (ResourceSharePayloadB.typeId().equals(typeValue)) {
                bookmark = BookmarkTarget.PAYLOAD_B_QUERIES.findById(queryId);
            }
            else if (ResourceSharePayloadC.typeId().equals(typeValue)) {
                bookmark = BookmarkTarget.PAYLOAD_C_QUERIES.findById(queryId);
            }

            // An unrecognised type or an id no longer in its store leaves bookmark null, which
            // logs a warning instead of failing.
            if (bookmark != null) {
                getState().setTarget(bookmark);
                if ((boolean) store.get("loadedQuery.unsavedChanges")) {
                    // Applied after setTarget so the dirty flag belongs to the restored query.
                    getState().markDirty();
                }
            }
            else {
                Logger.warn("Trying to restore query with ID {} but query does not exist (anymore)",
                    queryId.toString());
            }

        }
    }
}
