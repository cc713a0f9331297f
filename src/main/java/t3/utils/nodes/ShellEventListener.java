/*
 * Nodes that can save their state; NodeFactory.restore rebuilds them from that state.
 */
package t3.utils.nodes;

/** A tree node whose state can be saved as a {@link NodeDocument} and rebuilt from it. */
public interface ShellEventListener {
	NodeDocument toDocument();
}
