/*
 * Keeps key bindings in the order they were added and gives a key event to the first binding that
 * has an action, is enabled and lists a matching shortcut. Bindings are set up fluently after add;
 * calling run, onRun or onTrigger again replaces the action.
 */
package t3.utils.shortcuts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import t3.utils.help.HelpTopic;

/** Actions bound to keyboard shortcuts; the first enabled binding that matches a key runs. */
public class KeyHandlerSet {

	private final List<Binding> bindings = new ArrayList<>();

	/** Binds the topic's shortcuts. */
	public Binding forTopic(HelpTopic topic) {
		return add(new Binding(topic.getShortcuts()));
	}

	protected Binding add(Binding binding) {
		bindings.add(binding);
		return binding;
	}

	/** Runs the binding for the key, if any is enabled; true when one ran. */
	public boolean handle(int keyCode, int stateMask) {
		for (Binding binding : bindings) {
			// A binding without an action is skipped even when its keys match, so a later binding
			// can take the key.
			if (binding.action != null && binding.enabled.getAsBoolean()
					&& binding.keys.stream().anyMatch(k -> k.matches(keyCode, stateMask))) {
				binding.action.run();
				return true;
			}
		}
		return false;
	}

	/** One binding: its keys, when it is enabled and what it runs. */
	public static final class Binding {
		private final List<Shortcut> keys;
		/**
		 * Enabled by default until enabledIf or enabledWhen replaces it.
		 */
		private BooleanSupplier enabled = () -> true;
		private Runnable action;

		public Binding(List<Shortcut> keys) {
			this.keys = keys;
		}

		public Binding enabledIf(BooleanSupplier condition) {
			enabled = condition;
			return this;
		}

		public Binding enabledWhen(Predicate<Void> condition) {
			// The predicate is always tested with null.
			enabled = () -> condition.test(null);
			return this;
		}

		public Binding run(Runnable runnable) {
			action = runnable;
			return this;
		}

		public Binding onRun(Runnable runnable) {
			return run(runnable);
		}

		public Binding onTrigger(Runnable runnable) {
			return run(runnable);
		}
	}
}
