/*
 * Ties restored and newly built objects to their lookup arguments and state nodes. A lookup first
 * takes a child of the state being restored, then searches the live list, then records a pending
 * entry per class. register consumes that entry when the caller's new object registers. Rebuilding
 * pushes the state on a stack, so nested lookups made while building find its children.
 */
package t3.utils.state;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import t3.utils.Feature;

/**
 * The live registered objects, the restores under way and the lookups waiting for the object
 * their caller builds. Used on the UI thread only.
 */
final class StateRegistry {

	private static final class Entry {
		final ShellEventListener object;
		final Map<String, ?> args;

		Entry(ShellEventListener object, Map<String, ?> args) {
			this.object = object;
			this.args = args;
		}
	}

	private static final class Pending {
		final Map<String, ?> args;
		final StateNode node;

		Pending(Map<String, ?> args, StateNode node) {
			this.args = args;
			this.node = node;
		}
	}

	private static final List<Entry> live = new ArrayList<>();
	/**
	 * Keyed by class, so a later lookup of the same class replaces an earlier pending one;
	 * register removes the entry by the object's runtime class.
	 */
	private static final Map<Class<?>, Pending> pending = new HashMap<>();
	private static final Deque<LayoutState> restoring = new ArrayDeque<>();

	private StateRegistry() {
	}

	static Object lookup(Class<?> type, Map<String, ?> args) {
		LayoutState parent = restoring.peek();
		if (parent != null) {
			LayoutState child = parent.takeChild(type);
			if (child != null) {
				Object restored = rebuild(child, type, args, null);
				if (restored != null) {
					return restored;
				}
			}
		}
		for (Entry entry : live) {
			// Arguments are compared as maps by content, so {parent=p, id=3} matches a
			// registration made with {id=3, parent=p}. Disposed widgets are passed over.
			if (type.isInstance(entry.object) && entry.args.equals(copy(args)) && !isDisposed(entry.object)) {
				return entry.object;
			}
		}
		pending.put(type, new Pending(copy(args), null));
		return null;
	}

	static Object restore(Class<?> type, StateNode node, Map<String, ?> args) {
		LayoutState state = node.takeState();
		// A state marked with another owner class is not rebuilt here, but it has been taken from
		// the node all the same.
		if (state != null && (state.getOwner() == null || state.getOwner().equals(type.getName()))) {
			Object restored = rebuild(state, type, args, node);
			if (restored != null) {
				return restored;
			}
		}
		pending.put(type, new Pending(copy(args), node));
		return null;
	}

	static Object rebuild(LayoutState state, Map<String, ?> args) {
		if (state.getOwner() == null) {
			return null;
		}
		try {
			return rebuild(state, Class.forName(state.getOwner()), args, null);
		} catch (ClassNotFoundException e) {
			Logger.warn("Cannot restore {}: class {} is gone", state.getType(), state.getOwner());
			return null;
		}
	}

	private static Object rebuild(LayoutState state, Class<?> type, Map<String, ?> args, StateNode node) {
		Feature feature = state.getAppFeature();
		if (feature != null && !feature.isEnabled()) {
			Logger.info("Not restoring {}: {} is not licensed", state.getType(), feature.getDisplayName());
			return null;
		}
		// An unmarked state takes the requested type as its owner before its own rebuild runs.
		if (state.getOwner() == null) {
			state.setOwner(type);
		}
		Object restored;
		// Popping in finally keeps the stack balanced when a rebuild throws, so a failed restore
		// does not stay the parent of later lookups.
		restoring.push(state);
		try {
			restored = state.rebuild(args);
		} catch (RuntimeException e) {
			Logger.warn(e, "Cannot restore {}", state.getType());
			restored = null;
		} finally {
			restoring.pop();
		}
		if (restored instanceof ShellEventListener) {
			// The restored object is already live, so its own later register() returns at once and
			// does not consume a pending entry.
			add((ShellEventListener) restored, copy(args), node);
		}
		return restored;
	}

	static LayoutState getRestoring() {
		return restoring.peek();
	}

	static void register(ShellEventListener object) {
		for (Entry entry : live) {
			if (entry.object == object) {
				return;
			}
		}
		Pending lookup = pending.remove(object.getClass());
		add(object, lookup == null ? Map.of() : lookup.args, lookup == null ? null : lookup.node);
	}

	private static void add(ShellEventListener object, Map<String, ?> args, StateNode node) {
		live.add(new Entry(object, args));
		if (node != null) {
			node.bind(object);
		}
		// The dispose listener drops the entry when the widget goes, so the live list does not
		// keep it.
		if (object instanceof Widget && !((Widget) object).isDisposed()) {
			((Widget) object).addDisposeListener(e -> live.removeIf(entry -> entry.object == object));
		}
	}

	/** The state of the object, marked with its class; null when it has nothing to save. */
	public static LayoutState capture(ShellEventListener object) {
		if (isDisposed(object)) {
			return null;
		}
		try {
			LayoutState state = object.getLayoutState();
			if (state != null) {
				// The owner is reset to the runtime class on every capture, so the next start
				// rebuilds exactly this class.
				state.setOwner(object.getClass());
			}
			return state;
		} catch (RuntimeException | StackOverflowError e) {
			Logger.warn(e, "Cannot save the state of {}", object.getClass().getSimpleName());
			return null;
		}
	}

	static boolean isDisposed(Object object) {
		return object instanceof Widget && ((Widget) object).isDisposed();
	}

	private static Map<String, ?> copy(Map<String, ?> args) {
		return args == null ? Map.of() : new LinkedHashMap<>(args);
	}
}
