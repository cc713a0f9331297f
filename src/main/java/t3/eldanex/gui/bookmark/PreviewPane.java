/*
 * Previews a bookmark in a read-only text viewer, or shows a hint when there is nothing to
 * preview. A StackLayout on one container switches between the two. showHint picks the top
 * control, showItem fills the viewer and raises it, and showPreviewHint raises the hint. Callers
 * drive the pane through updatePreview and updateSelection, where a folder brings back the hint.
 */
package t3.eldanex.gui.bookmark;

import com.google.common.base.Strings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.store.Bookmark;
import t3.utils.NounForms;
import t3.utils.format.DataFormat;
import t3.utils.format.viewer.TextViewer;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.sharing.ResourceSharePayloadD;
import t3.utils.bookmark.ui.ManagerTab;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;

/**
 * Consolidate actions to preview a query bookmark
 */
public class PreviewPane {

    private final Composite container;
    private final StackLayout stackLayout;
    /**
     * Noun for the kind of data, taken from the constructor input and used in the hint text.
     */
    private final NounForms dataType;

    private Composite emptyPane;
    private Label hintLabel;
    private TextViewer viewer;

    private Object input;

    public PreviewPane(Composite parent) {
        this(parent, null);
    }

    /**
     * The viewer is created first. Creating the empty pane ends by showing the hint, so a new pane
     * starts on the hint.
     */
    public PreviewPane(Composite parent, Object input) {
        this.input = input;

        container = new Composite(parent, SWT.NONE);
        container.setLayout(LayoutFactory.gridLayout().build());
        container.setLayoutData(GridDataBuilder.newFillBuilder().grab(true, true).build());

        stackLayout = new StackLayout();
        container.setLayout(stackLayout);

        dataType = ManagerTab.getQueryType(input);

        createViewer(container);
        createEmptyPane(container);
    }


    private void createViewer(Composite parent) {
        viewer = newViewer(parent);
        viewer.setLayoutData(GridDataBuilder.newBuilder().hint(100, 100).grab(true, true).build());
    }


    public void setFormat(DataFormat format) {
        // Returns early when there is no viewer or the format is unchanged, so the viewer's
        // setFormat runs only on a real change.
        if (viewer == null || viewer.getFormat() == format) {
            return;
        }
        viewer.setFormat(format);
    }

    private TextViewer newViewer(Composite parent) {
        return new TextViewer(parent, SWT.NONE, DataFormat.JAVA_JSON, 5);
    }


    private void createEmptyPane(Composite parent) {

        emptyPane = new Composite(parent, SWT.NONE);
        emptyPane.setLayout(LayoutFactory.gridLayout().build());
        // With null input or a BookmarkTab as input, the top spacer also grabs vertical space, so
        // the hint is centred between two spacers. With any other input only the bottom spacer
        // grabs, and the hint sits at the top.
        boolean hasVerticalSpace = input != null && !(input instanceof BookmarkTab);

        new Label(emptyPane, SWT.NONE)
            .setLayoutData(GridDataBuilder.newBuilder().grab(true, !hasVerticalSpace).build());

        Label infoIcon = new Label(emptyPane, SWT.NONE);
        Image infoImage = IconLoader.load(IconName.Info);
        infoIcon.setImage(infoImage);
        infoIcon.setLayoutData(GridDataBuilder.newBuilder().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());

        hintLabel = new Label(emptyPane, SWT.WRAP);
        hintLabel.setLayoutData(GridDataBuilder.newBuilder().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());
        hintLabel.setAlignment(SWT.CENTER);

        new Label(emptyPane, SWT.NONE)
            .setLayoutData(GridDataBuilder.newBuilder().grab(true, true).build());

        showPreviewHint();
    }

    public void showPreviewHint() {
        if (hintLabel == null) {
            return;
        }

        // The noun is inserted through its string form, e.g. a noun printing as "query" gives
        // "...please select a query from the list above."
        String text = String.format("To see a preview, please select a %s from the list above.", dataType);
        hintLabel.setText(text);
        showHint(true);
    }

    private void showHint(boolean visible) {
        // The top control is set even if the container is disposed; only the layout call is
        // skipped then.
        if (visible) {
            stackLayout.topControl = emptyPane;
        }
        else {
            stackLayout.topControl = viewer;
        }
        if (ItemUtils.isDisposed(container)) {
            return;
        }

        container.layout(true);
    }

    /**
     * A null query or a missing viewer leaves the current view unchanged.
     */
    private void showItem(Bookmark query) {
        if (viewer == null || query == null) {
            return;
        }

        // A collection query previews its query document (indented), any other bookmark its
        // toString(); null becomes an empty string.
        final String text;
        if (query instanceof ResourceSharePayloadD) {
            ResourceSharePayloadD payload = (ResourceSharePayloadD) query;
            text = Strings.nullToEmpty(payload.getIndentedDocument());
        }
        else {
            text = Strings.nullToEmpty(query.toString());
        }

        // Runs only while the viewer is not disposed; the text is made read-only and the viewer is
        // raised.
        ItemUtils.runIfNotDisposed(viewer, () -> {
            viewer.setText(text);
            viewer.setEditable(false);
            showHint(false);
        });
    }

    public void updatePreview(Bookmark item) {
        // A folder has nothing to preview, so the hint returns; a null item reaches showItem and
        // leaves the view unchanged.
        if (item != null && item.isFolder()) {
            showPreviewHint();
        }
        else {
            showItem(item);
        }
    }


    /**
     * Unlike updatePreview, a null selection shows the hint instead of keeping the old preview.
     */
    public void updateSelection(Bookmark selection, boolean containsRoot) {
        if (viewer == null) {
            return;
        }

        if (selection == null) {
            showPreviewHint();
        }
        else if (selection.isFolder()) {
            showPreviewHint();
        }
        else {
            showItem(selection);
        }

    }
}
