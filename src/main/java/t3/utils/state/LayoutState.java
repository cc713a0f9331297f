/*
 * The saved state of one object: a property map plus the owner's class name, an optional stored
 * version and a list of child states. Children are captured through StateRegistry when they are
 * added, and takeChild later hands them out one at a time by owner class. rebuild creates the
 * owner again, by default through reflection. It looks for a two-argument constructor of the owner
 * class whose first parameter accepts this state and whose second is a Map, and passes the
 * arguments after StateContext converts them to that Map type. Subclasses change the type name,
 * versions, sort order and required feature by overriding the defaults.
 */
package t3.utils.state;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import t3.utils.Feature;
import t3.utils.PropertyMap;

/**
 * What an object saves at exit so the next start can rebuild it (the root of all saved states):
 * named values, the class of the object it was taken from (the owner) and the states of its
 * children (sub-tabs, info bars ...). Subclasses name the kind of state and build the owner back
 * in their factory method; without one, the owner's constructor taking (this state, a context)
 * is used.
 */
public class LayoutState extends PropertyMap {

	private String owner;
	private Integer storedVersion;
	private final List<LayoutState> children = new ArrayList<>();

	public LayoutState() {
	}

	public LayoutState(Map<String, ?> values) {
		if (values != null) {
			putAll(values);
		}
	}

	/** The kind of state; by default the owner's simple class name. */
	public String getType() {
		// Example: owner a.b.TabView gives TabView. A name without a dot is used whole, and
		// without an owner the state's own class name is used.
		return owner != null ? owner.substring(owner.lastIndexOf('.') + 1) : getClass().getSimpleName();
	}

	/** The version of the format this class writes. */
	public int getSchemaVersion() {
		return 1;
	}

	/** The version the values were written with: the stored one for a loaded state. */
	public int getVersion() {
		// A state created in this run has no stored version and reports its schema version.
		return storedVersion != null ? storedVersion : getSchemaVersion();
	}

	void setStoredVersion(Integer version) {
		storedVersion = version;
	}

	/** States sort by this, lowest first, where several of one parent are restored together. */
	public int getSortOrder() {
		return 0;
	}

	/** The licensed feature the owner needs; without it the state is not restored. */
	public Feature getAppFeature() {
		return null;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(Class<?> ownerClass) {
		owner = ownerClass.getName();
	}

	void setOwnerName(String ownerName) {
		owner = ownerName;
	}

	/** Adds the state of a child (a ShellEventListener) so the child is restored with its parent. */
	public void add(Object child) {
		if (child instanceof ShellEventListener) {
			// Objects that aren't ShellEventListeners, and captures that return null, are skipped
			// without notice.
			LayoutState state = StateRegistry.capture((ShellEventListener) child);
			if (state != null) {
				children.add(state);
			}
		}
	}

	public void store(Object child) {
		add(child);
	}

	/** Adds a child state taken already. */
	public void addChild(LayoutState child) {
		children.add(child);
	}

	public List<LayoutState> getChildren() {
		// The live list, so callers can change the children directly.
		return children;
	}

	/** Removes and returns the first child state taken from an object of the given class. */
	LayoutState takeChild(Class<?> ownerClass) {
		for (Iterator<LayoutState> it = children.iterator(); it.hasNext();) {
			LayoutState child = it.next();
			// Matches the exact class name, so a state of a subclass doesn't match. Removing the
			// match lets several children of one class be taken in order.
			if (ownerClass.getName().equals(child.owner)) {
				it.remove();
				return child;
			}
		}
		return null;
	}

	/**
	 * Rebuilds the owner with the arguments of the restoring caller: through the factory method
	 * of the state class where subclasses have one, else through the owner's constructor.
	 */
	public Object rebuild(Map<String, ?> args) {
		return construct(args);
	}

	/** Whether this state's class (below the given base) declares the method. */
	protected boolean overrides(Class<?> base, String method, Class<?>... parameterTypes) {
		try {
			// getMethod sees only public methods, so a method that isn't public, even if declared,
			// gives false.
			return getClass().getMethod(method, parameterTypes).getDeclaringClass() != base;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/** Calls the owner's constructor taking (a state of this class, a context map). */
	@SuppressWarnings("unchecked")
	protected Object construct(Map<String, ?> args) {
		if (owner == null) {
			throw new IllegalStateException("The state " + getType() + " names no owner class");
		}
		try {
			Class<?> ownerClass = Class.forName(owner);
			// Non-public constructors are included, which is why setAccessible is needed. The
			// first match in the returned order is used.
			for (Constructor<?> constructor : ownerClass.getDeclaredConstructors()) {
				Class<?>[] types = constructor.getParameterTypes();
				// Example: for a state of class S, both (S, Map) and (LayoutState, HashMap) match,
				// because isInstance and isAssignableFrom accept supertypes and subtypes.
				if (types.length == 2 && types[0].isInstance(this) && Map.class.isAssignableFrom(types[1])) {
					constructor.setAccessible(true);
					Object context = StateContext.convert(args, (Class<Map<String, Object>>) types[1]);
					return constructor.newInstance(this, context);
				}
			}
			throw new IllegalStateException(owner + " has no constructor (" + getClass().getSimpleName() + ", context)");
		} catch (ReflectiveOperationException e) {
			// Covers both an owner class that can't be found and a constructor that fails. The
			// cause is kept.
			throw new IllegalStateException("Cannot rebuild " + owner, e);
		}
	}
}
