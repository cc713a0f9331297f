/*
 * Holds one masking unit: source and target descriptors, the root of the field tree, the enabled
 * and drop-target flags, listeners and an undo history. Every mutation ends in fireChanged, which
 * tells the unit's ModelListeners and then the job, so the overview table and editor tabs can
 * redraw. setRoot registers the unit as observer on every node of its tree, so field edits arrive
 * through onFieldChanged and are forwarded the same way. toMap and fromMap convert the unit to and
 * from a plain map, and loading from a map fires no change.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import t3.utils.ModelListener;
import t3.utils.connman.Connection;
import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlType2;

/**
 * One data masking unit: a source collection, the target collection the masked documents go to,
 * and the field tree with the rules. Changes are told to its listeners and to the job.
 */
public class MaskingContext implements FieldObserver {

	private final DataMaskingJob job;
	private SourceDescriptor location;
	private SourceDescriptor target;
	private SourceNode root;
	private boolean enabled = true;
	private boolean dropTarget = true;
	/**
	 * Copy-on-write, so fireChanged iterates over a snapshot and a listener may add or remove
	 * listeners during a notification.
	 */
	private final List<ModelListener> listeners = new CopyOnWriteArrayList<>();
	private final UnitHistory history = new UnitHistory();

	private MaskingContext(DataMaskingJob job, SourceDescriptor location, SourceDescriptor target) {
		this.job = job;
		this.location = location;
		this.target = target;
		// Starts with a bare SOURCE root named after the source collection; setRoot is used
		// instead of setNode so construction fires no change.
		setRoot(new SourceNode(new SqlColumn(null, location.getSourceName(), SqlType2.SOURCE)));
	}

	/** A unit of the job on the collection; the target is "<collection>_masked" in the same database. */
	public static MaskingContext create(DataMaskingJob job, String database, String collection) {
		// Both descriptors share the database: database shop and collection customers give source
		// shop.customers and target shop.customers_masked, each with the job's connection id as it
		// is at this call.
		return new MaskingContext(job, new SourceDescriptor(database, collection, job.getSourceConnectionId()),
				new SourceDescriptor(database, collection + "_masked", job.getTargetConnectionId()));
	}

	public DataMaskingJob getJob() {
		return job;
	}

	public SourceDescriptor getLocation() {
		return location;
	}

	/**
	 * Same descriptor as getLocation.
	 */
	public SourceDescriptor getSourceRef() {
		return location;
	}

	public SourceDescriptor getTargetRef() {
		return target;
	}

	/** The source becomes the described collection. */
	public void addDescriptor(SourceDescriptor descriptor) {
		// Replaces only the source descriptor; the field tree is left as it was.
		location = descriptor;
		fireChanged();
	}

	/** The target becomes the described collection. */
	public void addMaskedDescriptor(SourceDescriptor descriptor) {
		target = descriptor;
		fireChanged();
	}

	public void setTarget(String database, String collection) {
		// The connection id is read from the job on each call, so the target always carries the
		// job's current target connection id.
		target = new SourceDescriptor(database, collection, job.getTargetConnectionId());
		fireChanged();
	}

	/** The unit itself holds the tree; see {@link #getRoot()}. */
	public MaskingContext getSourceTree() {
		return this;
	}

	public SourceNode getRoot() {
		return root;
	}

	public SourceNode getSourceNode() {
		return root;
	}

	public void setSourceNode(SourceNode node) {
		setNode(node);
	}

	public void setNode(SourceNode node) {
		// setRoot wires the observer before the change is fired, so listeners already see a tree
		// that reports its edits.
		setRoot(node);
		fireChanged();
	}

	private void setRoot(SourceNode node) {
		root = node;
		// The node must not be null, as it is dereferenced at once; registering on every node is
		// what routes later field edits to onFieldChanged.
		root.setObserverDeep(this);
	}

	/** The open source connection of the job, or null. */
	public Connection getConnection() {
		// Looks the connection up by the job's source connection id, not by the id stored in the
		// source descriptor.
		return DataMaskingJob.findOpenConnection(job.getSourceConnectionId());
	}

	public boolean isSourceValid() {
		// Needs a source connection id on the job and a non-blank database and collection name.
		return job.getSourceConnectionId() != null && location.isComplete();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		// Fires only when the value really changes, so setting the same value again notifies
		// nobody.
		if (this.enabled != enabled) {
			this.enabled = enabled;
			fireChanged();
		}
	}

	/** Whether the target collection is emptied before the masked documents are written. */
	public boolean isDropTarget() {
		return dropTarget;
	}

	public void setDropTarget(boolean dropTarget) {
		if (this.dropTarget != dropTarget) {
			this.dropTarget = dropTarget;
			fireChanged();
		}
	}

	public UnitHistory getHistory() {
		return history;
	}

	public void addListener(ModelListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ModelListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onFieldChanged(FieldNode field) {
		fireChanged();
	}

	private void fireChanged() {
		// Listeners first, each receiving this unit as the model, then the job.
		listeners.forEach(listener -> listener.onModelChanged(this));
		job.fireChanged();
	}

	/** How many fields have a rule other than KEEP, or were added. */
	public int countMaskedFields() {
		return count(root);
	}

	/**
	 * Walks the children depth-first, so the root itself is never counted.
	 */
	private static int count(FieldNode node) {
		int n = 0;
		for (FieldNode child : node.getChildren()) {
			// Example: customer (KEEP) with children email (MASK) and note (added, KEEP) counts 0
			// + 1 + 1 = 2.
			n += (child.getRule() != MaskingRule.KEEP || child.isAdded() ? 1 : 0) + count(child);
		}
		return n;
	}

	public String describe() {
		// Example: "shop.customers → shop.customers_masked".
		return location + " \u2192 " + target;
	}

	public Map<String, Object> toMap() {
		// Insertion-ordered, so the keys come out in the order they are put here.
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("database", location.getDatabaseName());
		map.put("collection", location.getCollectionName());
		map.put("targetDatabase", target.getDatabaseName());
		map.put("targetCollection", target.getCollectionName());
		map.put("enabled", enabled);
		map.put("dropTarget", dropTarget);
		map.put("fields", root.toMap());
		return map;
	}

	static MaskingContext fromMap(DataMaskingJob job, Map<?, ?> map) {
		// create builds a default target and an empty root; the target is always replaced below,
		// the root only when a fields map is present. A missing database or collection gives null
		// names and an incomplete descriptor.
		MaskingContext unit = create(job, (String) map.get("database"), (String) map.get("collection"));
		unit.target = new SourceDescriptor((String) map.get("targetDatabase"), (String) map.get("targetCollection"),
				job.getTargetConnectionId());
		// Only an explicit Boolean FALSE turns the flag off; a missing key, null or any other
		// value leaves it true.
		unit.enabled = !Boolean.FALSE.equals(map.get("enabled"));
		unit.dropTarget = !Boolean.FALSE.equals(map.get("dropTarget"));
		// Without a fields map the unit keeps the empty root from create; setRoot is used so
		// loading fires no change.
		if (map.get("fields") instanceof Map) {
			unit.setRoot(SourceNode.fromMap((Map<?, ?>) map.get("fields")));
		}
		return unit;
	}

	@Override
	public String toString() {
		return describe();
	}
}
