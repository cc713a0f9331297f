/*
 * Contract for objects that take part in save and restore: a chain of default capture methods,
 * registration hooks that may be repeated, and static lookups that all go to StateRegistry. A
 * lookup that answers null leaves a pending record keyed by class. The object the caller then
 * builds calls register(), which joins it to that record's arguments and node, so later lookups
 * find it and its node saves it at exit.
 */
package t3.utils.state;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

/**
 * An object whose state is saved at exit and restored at the next start: a window, a tab, a
 * sub-tab, a pane. Implementors override ONE of the capture methods below (getLayoutState,
 * captureState, getState, createState, createTabState, getLayoutInfo); each default hands on to
 * the next, and the last answers null (nothing to save).
 * <p>
 * Lookup: {@link #find} answers the object rebuilt from a saved child state while its parent is
 * being restored, else the live registered object of that class made with equal arguments, else
 * null; the caller then builds a new object and calls {@link #register()}.
 */
public interface ShellEventListener extends Restorable {

	/** The state to save (the framework's entry): by default the answer of captureState(). */
	default LayoutState getLayoutState() {
		// Each default only calls the next one, so overriding one link hides all later ones: an
		// object overriding both getState and getLayoutInfo saves only what getState answers.
		return captureState();
	}

	default SavedState captureState() {
		return getState();
	}

	default SavedState getState() {
		return createState();
	}

	default SavedState createState() {
		return createTabState();
	}

	default TabState createTabState() {
		return getLayoutInfo();
	}

	default TabState getLayoutInfo() {
		return null;
	}

	/** Marks the state as taken from this object. */
	default void registerState(LayoutState state) {
		state.setOwner(getClass());
	}

	/**
	 * Registers this object: it is found again by {@link #find} with the arguments of the lookup
	 * that preceded its creation, and saved at exit when that lookup named a state node.
	 */
	default void register() {
		// Registering an object already live does nothing, so initialize, finishCreation and
		// onRestored may all be called on the same object.
		StateRegistry.register(this);
	}

	default void initialize() {
		register();
	}

	default void finishCreation() {
		register();
	}

	/** Called by restoring constructors once the saved values are applied. */
	default void onRestored() {
		register();
	}

	/** Brings the controls in line with the object's values. */
	default void updateControls() {
		// Only a Composite not yet disposed is laid out; for any other object this does nothing.
		if (this instanceof Composite && !((Composite) this).isDisposed()) {
			((Composite) this).layout(true, true);
		}
	}

	static Object find(Class<?> type, Map<String, ?> args) {
		// find, findExisting, findInstance and restore(Class, Map) are the same lookup, and each
		// may consume a child state of the restore under way.
		return StateRegistry.lookup(type, args);
	}

	static Object findExisting(Class<?> type, Map<String, ?> args) {
		return StateRegistry.lookup(type, args);
	}

	static Object findInstance(Class<?> type, Map<String, ?> args) {
		return StateRegistry.lookup(type, args);
	}

	static Object restore(Class<?> type, Map<String, ?> args) {
		return StateRegistry.lookup(type, args);
	}

	/** The state being restored right now, or null when no restore is under way. */
	static LayoutState getActiveInstance() {
		return StateRegistry.getRestoring();
	}
}
