/*
 * KeyHandlerSet whose action(topic) starts a binding for that help topic's shortcuts.
 */
package t3.utils.shortcuts;

import t3.utils.help.HelpTopic;

/** Key bindings built per topic: action(topic).enabledIf(...).run(...). */
public class ShortcutBuilder extends KeyHandlerSet {

	public Binding action(HelpTopic topic) {
		return forTopic(topic);
	}
}
