/*
 * A StateContext with no behaviour of its own; every constructor forwards to it.
 */
package t3.utils.state;

import java.util.Map;

/** The values a restored window is rebuilt with. */
public class InstanceArgs extends StateContext {

	public InstanceArgs() {
	}

	public InstanceArgs(Object... keysAndValues) {
		super(keysAndValues);
	}

	public InstanceArgs(Map<String, ?> values) {
		super(values);
	}
}
