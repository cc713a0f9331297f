/*
 * Keeps a tab's restorable state and copies it to and from a plain map. It saves the connection as
 * its id text and the registered fields under their keys. It also saves the weights of every
 * SashForm below the owner, in depth-first order. On restore, the fields and sashes are refilled
 * by key and by position. The connection is resolved asynchronously through TabConnections, and
 * callbacks that asked for it wait in a queue until it arrives.
 */
package t3.utils.swt.tabs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.state.LayoutState;

/**
 * What the tab bases keep for their tab: the connection (saved by id, restored through
 * {@link TabConnections}), registered fields (saved by key) and the weights of the sash forms.
 */
public final class TabStateSupport {

	/**
	 * Package-visible so other tab classes can read the same key.
	 */
	static final String CONNECTION_ID = "connectionId";
	private static final String SASH_WEIGHTS = "layout.sashWeights";

	private final Composite owner;
	/**
	 * Insertion-ordered. Registering a key again replaces its control, so one key maps to one
	 * field.
	 */
	private final Map<String, Control> fields = new LinkedHashMap<>();
	/**
	 * Callbacks queued before the connection has come back; each one runs once, when it arrives.
	 */
	private final List<Consumer<Connection>> waiting = new ArrayList<>();
	private Connection connection;
	/**
	 * Becomes true only when a restore succeeds. A panel that never restores keeps queuing
	 * callbacks.
	 */
	private boolean connectionRestored;

	public TabStateSupport(Composite owner, Connection connection) {
		this.owner = owner;
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/** Saves the field's text (a check button: its selection) under the key. */
	public void registerField(Control field, String key) {
		fields.put(key, field);
	}

	public void saveFields(Map<String, Object> state) {
		fields.forEach((key, field) -> {
			if (!field.isDisposed()) {
				// A Text, StyledText or Combo gives a String and a Button gives a Boolean. Other
				// controls give whatever their getText returns, or null.
				state.put(key, valueOf(field));
			}
		});
	}

	public void applyFields(Map<String, ?> state) {
		fields.forEach((key, field) -> {
			// Keys missing from the state leave the field as it is, while a key mapped to null
			// clears a text field.
			if (!field.isDisposed() && state.containsKey(key)) {
				apply(field, state.get(key));
			}
		});
	}

	private static Object valueOf(Control field) {
		if (field instanceof Text) {
			return ((Text) field).getText();
		} else if (field instanceof StyledText) {
			return ((StyledText) field).getText();
		} else if (field instanceof Combo) {
			return ((Combo) field).getText();
		} else if (field instanceof Button) {
			return ((Button) field).getSelection();
		}
		try {
			// Falls back to any public getText found by reflection; a control without one gives
			// null.
			return field.getClass().getMethod("getText").invoke(field);
		} catch (ReflectiveOperationException e) {
			Logger.debug("Field {} has no text to save", field.getClass().getSimpleName());
			return null;
		}
	}

	private static void apply(Control field, Object value) {
		// Null becomes "". A check button is set only by a Boolean TRUE, which is exactly what
		// saveFields stores for it.
		String text = value == null ? "" : value.toString();
		if (field instanceof Text) {
			((Text) field).setText(text);
		} else if (field instanceof StyledText) {
			((StyledText) field).setText(text);
		} else if (field instanceof Combo) {
			((Combo) field).setText(text);
		} else if (field instanceof Button) {
			((Button) field).setSelection(Boolean.TRUE.equals(value));
		} else {
			try {
				// Mirrors the reflective getText fallback; a control without setText(String) is
				// skipped with a debug log.
				field.getClass().getMethod("setText", String.class).invoke(field, text);
			} catch (ReflectiveOperationException e) {
				Logger.debug("Field {} takes no text", field.getClass().getSimpleName());
			}
		}
	}

	public void saveConnection(Map<String, Object> state) {
		// Nothing is written without an id, so restoring such a tab finds no id and gets null
		// back.
		if (connection != null && connection.getId() != null) {
			state.put(CONNECTION_ID, connection.getId().toString());
		}
	}

	/**
	 * Gets the saved connection back; then it becomes the tab's connection and the callbacks
	 * waiting for it run (only when it came back).
	 */
	public void restoreConnection(Map<String, ?> state) {
		TabConnections.resolve(TabConnections.idOf(state.get(CONNECTION_ID)), restored -> {
			// A failed lookup, or a panel closed in the meantime, leaves both the connection and
			// the queue untouched.
			if (restored == null || owner.isDisposed()) {
				return;
			}
			connection = restored;
			connectionRestored = true;
			// Copying before clearing lets a callback queue another one without changing the list
			// being iterated.
			List<Consumer<Connection>> callbacks = new ArrayList<>(waiting);
			waiting.clear();
			callbacks.forEach(callback -> callback.accept(restored));
		});
	}

	/** Runs the callback once the saved connection is back (at once when it is already). */
	public void whenConnectionRestored(Consumer<Connection> callback) {
		if (connectionRestored) {
			// Once restored, the callback runs at once, on the caller's thread.
			callback.accept(connection);
		} else {
			waiting.add(callback);
		}
	}

	public void saveSashWeights(Map<String, Object> state) {
		List<List<Integer>> weights = new ArrayList<>();
		// One weight list per sash form, in the same depth-first order that applySashWeights pairs
		// them back.
		for (SashForm sash : sashForms(owner, new ArrayList<>())) {
			List<Integer> list = new ArrayList<>();
			for (int weight : sash.getWeights()) {
				list.add(weight);
			}
			weights.add(list);
		}
		state.put(SASH_WEIGHTS, weights);
	}

	public void applySashWeights(Map<String, ?> state) {
		if (!(state.get(SASH_WEIGHTS) instanceof List)) {
			return;
		}
		List<?> saved = (List<?>) state.get(SASH_WEIGHTS);
		List<SashForm> sashes = sashForms(owner, new ArrayList<>());
		// Pairs by position and stops at the shorter list, so adding or removing a sash form
		// shifts the pairing.
		for (int i = 0; i < sashes.size() && i < saved.size(); i++) {
			List<?> weights = (List<?>) saved.get(i);
			SashForm sash = sashes.get(i);
			// A length mismatch skips that sash, because setWeights needs one weight per child.
			// For example, saved [30, 70] against a sash with three children is left as it is.
			if (weights.size() == sash.getWeights().length) {
				sash.setWeights(weights.stream().mapToInt(w -> ((Number) w).intValue()).toArray());
			}
		}
	}

	private static List<SashForm> sashForms(Composite parent, List<SashForm> found) {
		for (Control child : parent.getChildren()) {
			// A SashForm is also a Composite, so sash forms nested inside one are found too, right
			// after their parent.
			if (child instanceof SashForm) {
				found.add((SashForm) child);
			}
			if (child instanceof Composite) {
				sashForms((Composite) child, found);
			}
		}
		return found;
	}

	/** The state being restored right now, when a restore is under way. */
	public static LayoutState restoring() {
		return t3.utils.state.ShellEventListener.getActiveInstance();
	}
}
