/*
 * Pages documents from an open MongoDB cursor into the inherited documents pane. The constructor
 * reads the first page, and each press of the More button reads the next one; every read re-shows
 * the whole growing list. The view owns the cursor and closes it in its dispose listener. The
 * status line counts the documents read, flags whether the cursor has more, and adds a duration:
 * the status info's if set, otherwise the one set directly.
 */
package t3.utils.docsview.cursor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import com.mongodb.client.MongoCursor;

import t3.utils.docsview.DocumentsPane;
import t3.utils.docsview.StatusInfo;

/**
 * Results read from an open cursor, a page at a time ("More" reads the next page); the cursor is
 * closed with the view.
 */
public class CursorResultsView extends DocumentsPane {
	private static final int PAGE = 50;
	private final MongoCursor<Document> cursor;
	private final List<Document> loaded = new ArrayList<>();
	private final Button more;
	private final StatusInfo statusInfo = new StatusInfo(this::updateStatus);
	private Duration queryDuration;

	public CursorResultsView(Composite parent, int style, MongoCursor<Document> cursor) {
		super(parent, style);
		this.cursor = cursor;
		more = new Button(this, SWT.PUSH);
		more.setText("More");
		GridDataFactory.swtDefaults().applyTo(more);
		more.addListener(SWT.Selection, e -> readPage());
		addDisposeListener(e -> {
			if (cursor != null) {
				cursor.close();
			}
		});
		readPage();
	}

	/** Reads the next page from the cursor and shows everything read so far. */
	public void readPage() {
		if (cursor != null) {
			for (int i = 0; i < PAGE && cursor.hasNext(); i++) {
				loaded.add(cursor.next());
			}
		}
		setDocuments(loaded, 1);
		more.setEnabled(cursor != null && cursor.hasNext());
		updateStatus();
	}

	public void setShowToolbar(boolean show) {
		// The button stays visible while the cursor still has documents, even when the toolbar is
		// hidden.
		more.setVisible(show || (cursor != null && cursor.hasNext()));
	}

	public void setQueryDuration(Duration duration) {
		queryDuration = duration;
		updateStatus();
	}

	public StatusInfo getStatusInfo() {
		return statusInfo;
	}

	private void updateStatus() {
		if (status == null || status.isDisposed()) {
			return;
		}
		// E.g. 51 documents read, more pending and a 250 ms duration give "51 documents (more
		// available) in 0.250 s".
		String text = loaded.size() + " document" + (loaded.size() == 1 ? "" : "s") + (cursor != null && cursor.hasNext() ? " (more available)" : "");
		Duration shown = statusInfo.getDuration() != null ? statusInfo.getDuration() : queryDuration;
		if (shown != null) {
			text += String.format(" in %.3f s", shown.toMillis() / 1000.0);
		}
		setStatus(text);
	}
}
