/*
 * Immutable holder for one replica set member's address, state text and health flag, with a short
 * label form for display.
 */
package t3.utils.connman.replica;

import t3.utils.connman.address.ServerAddress;

/** A member of a replica set as replSetGetStatus reports it: address, state and health. */
public class ReplicaMember {
	private final ServerAddress address;
	private final String state;
	private final boolean healthy;

	public ReplicaMember(ServerAddress address, String state, boolean healthy) {
		this.address = address;
		this.state = state;
		this.healthy = healthy;
	}

	public ServerAddress getAddress() {
		return address;
	}

	/** PRIMARY, SECONDARY, ARBITER ... */
	public String getState() {
		return state;
	}

	public boolean isHealthy() {
		return healthy;
	}

	@Override
	public String toString() {
		// Gives the address's own text followed by the state in brackets; a null state prints as
		// null.
		return address + " (" + state + ")";
	}
}
