/*
 * Wraps one replica-set member as a leaf of the connection tree, under the folder that created it.
 * Its label is the member's own string form, and it shows as disabled whenever the member reports
 * itself unhealthy, so a change in health shows on the next repaint.
 */
package t3.utils.conntree;

import t3.utils.connman.address.ServerAddress;
import t3.utils.connman.replica.ReplicaMember;

/** One member of a replica set, in the connection's Replica Set folder. */
public class ReplicaNode extends ConnectionTreeNode {
	private final ReplicaMember member;
	private final ReplicaSetFolder folder;

	public ReplicaNode(ReplicaMember member, ReplicaSetFolder folder) {
		this.member = member;
		this.folder = folder;
	}

	public ReplicaMember getReplicaMember() {
		return member;
	}

	public ServerAddress getAddress() {
		return member.getAddress();
	}

	@Override
	public String getName() {
		return member.toString();
	}

	@Override
	public ConnectionTreeNode getParent() {
		return folder;
	}

	@Override
	public boolean isDisabled() {
		return !member.isHealthy();
	}
}
