/*
 * A KeyHandlerSet whose action method is a second name for forTopic and returns its Binding.
 */
package t3.utils.actions;

import t3.utils.help.HelpTopic;
import t3.utils.shortcuts.KeyHandlerSet;

/** Key bindings built per topic: action(topic).onRun(...). */
public class ActionBuilder extends KeyHandlerSet {

	public Binding action(HelpTopic topic) {
		return forTopic(topic);
	}
}
