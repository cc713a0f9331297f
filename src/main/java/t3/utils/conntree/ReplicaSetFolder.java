/*
 * Lists a replica-set connection's members as tree nodes, but only when they are first needed. The
 * first getMembers call starts a daemon thread running reload and returns an empty list until the
 * members are stored. reload builds fresh nodes, swaps in the whole list at once, and has the
 * connection notify its replica-set listeners so the tree can ask again.
 */
package t3.utils.conntree;

import java.util.ArrayList;
import java.util.List;

import t3.utils.connman.replica.ReplicaMember;

/**
 * The "Replica Set" folder of a replica-set connection: its members. They are read off the UI
 * thread on first use; the connection's replica-set listeners hear when they are in.
 */
public class ReplicaSetFolder extends ConnectionTreeNode {
	private final ConnectionNode parent;
	private volatile List<ReplicaNode> members;
	private volatile boolean loading;

	public ReplicaSetFolder(ConnectionNode parent) {
		this.parent = parent;
	}

	@Override
	public String getName() {
		return "Replica Set";
	}

	@Override
	public ConnectionTreeNode getParent() {
		return parent;
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	/** The members as far as known; the first call starts reading them. */
	public List<ReplicaNode> getMembers() {
		// The loading flag stops a second reader thread from starting while one runs; if a read
		// fails, members stays null, so a later call tries again.
		if (members == null && !loading) {
			loading = true;
			Thread thread = new Thread(this::reload, "Replica set members");
			thread.setDaemon(true);
			thread.start();
		}
		return members == null ? List.of() : members;
	}

	/** Reads and stores the members on this thread, then the connection tells its replica-set listeners. */
	public void reload() {
		List<ReplicaNode> list = new ArrayList<>();
		try {
			List<ReplicaMember> found = getConnection().getReplicaMembers();
			found.forEach(member -> list.add(new ReplicaNode(member, this)));
			// The list is published only once it is complete, so readers never see it half filled.
			members = list;
		} finally {
			loading = false;
		}
		// Reached only when the read succeeded; an exception from getReplicaMembers propagates
		// after loading has been cleared, and no listener is told.
		getConnection().fireReplicaSetChanged();
	}
}
