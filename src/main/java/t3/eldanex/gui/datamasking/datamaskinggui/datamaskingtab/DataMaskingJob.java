/*
 * Holds a masking job's source and target connection ids and its ordered units, tells model
 * listeners of each change, checks and runs the units, and saves itself as a map. Every mutator
 * calls fireChanged, which notifies on the UI thread. A run goes through validate, then run, which
 * calls maskUnit for each unit. maskUnit streams the source collection through the unit's root
 * node, buffers the masked documents and flushes them in batches through write. copy rebuilds the
 * job from toMap, so a copy shares no units with the original.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bson.Document;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.WriteModel;

import eldanex.gui.ConnectionTreeActions;
import t3.utils.ModelListener;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.swt.tabs.TabConnections;

/**
 * A data masking job: a source and a target connection and its units. Running a unit reads the
 * source collection, applies the rules of the unit's field tree to each document and writes the
 * masked documents to the target collection.
 */
public class DataMaskingJob {

	/**
	 * Documents buffered before each write to the target; the last, shorter batch is flushed after
	 * the cursor ends.
	 */
	private static final int BATCH_SIZE = 500;

	private final UUID id;
	private UUID sourceConnectionId;
	private UUID targetConnectionId;
	private final List<MaskingContext> units = new ArrayList<>();
	/**
	 * Copy-on-write, so notifying can iterate while a listener is added or the list is cleared by
	 * a dispose listener.
	 */
	private final List<ModelListener> listeners = new CopyOnWriteArrayList<>();

	public DataMaskingJob() {
		this(UUID.randomUUID());
	}

	public DataMaskingJob(UUID id) {
		this.id = id;
	}

	public UUID getId() {
		return id;
	}

	public UUID getSourceConnectionId() {
		return sourceConnectionId;
	}

	public void setSourceConnectionId(UUID id) {
		// Setting the same id again fires nothing.
		if (!Objects.equals(sourceConnectionId, id)) {
			sourceConnectionId = id;
			fireChanged();
		}
	}

	public UUID getTargetConnectionId() {
		return targetConnectionId;
	}

	public void setTargetConnectionId(UUID id) {
		if (!Objects.equals(targetConnectionId, id)) {
			targetConnectionId = id;
			fireChanged();
		}
	}

	/** The source and target connection ids that are set. */
	public List<UUID> getConnectionIds() {
		List<UUID> ids = new ArrayList<>();
		if (sourceConnectionId != null) {
			ids.add(sourceConnectionId);
		}
		// When both ids are the same, it is listed once.
		if (targetConnectionId != null && !targetConnectionId.equals(sourceConnectionId)) {
			ids.add(targetConnectionId);
		}
		return ids;
	}

	// ---- units

	/** The units, in order (the job's own list). */
	public List<MaskingContext> getUnits() {
		// Returns the live list, not a copy: changes made through it fire no change.
		return units;
	}

	public List<MaskingContext> getEnabledUnits() {
		List<MaskingContext> enabled = new ArrayList<>();
		units.stream().filter(MaskingContext::isEnabled).forEach(enabled::add);
		return enabled;
	}

	public void addUnit(MaskingContext unit) {
		units.add(unit);
		fireChanged();
	}

	public void insertUnits(List<MaskingContext> newUnits, int index) {
		// The index is clamped into 0..size: with three units, 10 appends and -2 inserts first.
		units.addAll(Math.max(0, Math.min(index, units.size())), newUnits);
		fireChanged();
	}

	public void removeUnit(MaskingContext unit) {
		units.remove(unit);
		fireChanged();
	}

	public void removeUnits(List<MaskingContext> removed) {
		units.removeAll(removed);
		fireChanged();
	}

	// ---- listeners

	public void addModelListener(ModelListener listener) {
		listeners.add(listener);
	}

	/** Drops the job's listeners when the tab editing it is disposed. */
	public void addTabListener(Widget tab) {
		tab.addDisposeListener(e -> listeners.clear());
	}

	/** Tells the listeners (tabs) on the UI thread; a change made by a scan thread is told later. */
	void fireChanged() {
		if (listeners.isEmpty()) {
			return;
		}
		// Display.getCurrent is non-null only on a UI thread; from any other thread the
		// notification is queued on the default display.
		if (Display.getCurrent() != null) {
			listeners.forEach(listener -> listener.onModelChanged(this));
		} else {
			Display.getDefault().asyncExec(() -> listeners.forEach(listener -> listener.onModelChanged(this)));
		}
	}

	// ---- checks and running

	/** What stops the units from running with these connections; empty when they can run. */
	public List<ValidationProblem> validate(Connection source, Connection target, List<?> toRun) {
		List<ValidationProblem> problems = new ArrayList<>();
		// No units is reported alone, without also checking the connections.
		if (toRun == null || toRun.isEmpty()) {
			problems.add(new ValidationProblem("There are no units to run: add a unit, or tick the units to run in the unit table.", null));
			return problems;
		}
		if (source == null) {
			problems.add(new ValidationProblem("No source connection is selected.", null));
		}
		if (target == null) {
			problems.add(new ValidationProblem("No target connection is selected.", null));
		}
		for (Object item : toRun) {
			MaskingContext unit = (MaskingContext) item;
			// Units are numbered from 1 by their place in this job's list.
			String name = "Unit #" + (units.indexOf(unit) + 1);
			if (!unit.getLocation().isComplete()) {
				problems.add(new ValidationProblem(name + ": no source collection is set.", unit));
			}
			// The same-collection check applies only when both connections share an id and the two
			// locations print the same, e.g. shop.people to shop.people.
			if (!unit.getTargetRef().isComplete()) {
				problems.add(new ValidationProblem(name + ": no target collection is set.", unit));
			} else if (source != null && target != null && source.getId().equals(target.getId())
					&& unit.getLocation().toString().equals(unit.getTargetRef().toString())) {
				problems.add(new ValidationProblem(name + ": the target is the source collection (" + unit.getLocation() + ").", unit));
			}
		}
		return problems;
	}

	/**
	 * Masks the units from the source into the target; one line per unit tells the outcome
	 * ("shop.people -> shop.people_masked: 5 documents masked" or "...: failed: reason").
	 */
	public List<String> run(Connection source, Connection target, List<?> toRun, BooleanSupplier cancelled) {
		List<String> lines = new ArrayList<>();
		for (Object item : toRun) {
			MaskingContext unit = (MaskingContext) item;
			// Once cancelled, every remaining unit is reported as cancelled; a unit cancelled
			// midway still reports the documents it wrote.
			if (cancelled.getAsBoolean()) {
				lines.add(unit.describe() + ": cancelled");
				continue;
			}
			try {
				long count = maskUnit(source, target, unit, cancelled);
				lines.add(unit.describe() + ": " + count + (count == 1 ? " document" : " documents") + " masked");
			} catch (RuntimeException e) {
				Logger.warn(e, "Data masking of {} failed", unit.describe());
				lines.add(unit.describe() + ": failed: " + e.getMessage());
			}
		}
		return lines;
	}

	private static long maskUnit(Connection source, Connection target, MaskingContext unit, BooleanSupplier cancelled) {
		SourceDescriptor from = unit.getLocation();
		SourceDescriptor to = unit.getTargetRef();
		MongoCollection<Document> input = source.getDatabase(from.getDatabaseName()).getCollection(from.getCollectionName());
		MongoCollection<Document> output = target.getDatabase(to.getDatabaseName()).getCollection(to.getCollectionName());
		// Dropping first leaves the target empty, so write can insert instead of upserting.
		if (unit.isDropTarget()) {
			output.drop();
		}
		SourceNode root = unit.getRoot();
		// One Random per unit serves every RANDOM rule in it.
		Random random = new Random();
		List<Document> batch = new ArrayList<>();
		long count = 0;
		try (MongoCursor<Document> cursor = input.find().iterator()) {
			while (cursor.hasNext() && !cancelled.getAsBoolean()) {
				batch.add(root.maskDocument(cursor.next(), random));
				// write clears the batch, so it refills from empty; 1203 documents are written as
				// 500, 500 and then 203 after the loop, giving 1203.
				if (batch.size() == BATCH_SIZE) {
					count += write(output, batch, unit.isDropTarget());
				}
			}
		}
		return count + write(output, batch, unit.isDropTarget());
	}

	/** Inserts the batch (into an emptied target), else replaces documents by _id; then clears it. */
	private static int write(MongoCollection<Document> output, List<Document> batch, boolean emptied) {
		int n = batch.size();
		if (n == 0) {
			return 0;
		}
		if (emptied) {
			output.insertMany(batch);
		} else {
			List<WriteModel<Document>> writes = new ArrayList<>();
			for (Document doc : batch) {
				// Each masked document replaces the one with its _id, or is inserted when none
				// exists, so rerunning into the same target overwrites rather than duplicates.
				writes.add(new ReplaceOneModel<>(new Document("_id", doc.get("_id")), doc, new ReplaceOptions().upsert(true)));
			}
			output.bulkWrite(writes);
		}
		// Cleared here so maskUnit can keep filling the same list.
		batch.clear();
		return n;
	}

	/** The open connection with the id (of the connection manager, else of the connection tree), or null. */
	public static Connection findOpenConnection(UUID id) {
		if (id == null) {
			return null;
		}
		// Open connections of the connection manager come first; a closed one with the id is
		// skipped.
		for (Connection connection : ConnectionManager.getInstance().getConnections()) {
			if (id.equals(connection.getId()) && !connection.isClosed()) {
				return connection;
			}
		}
		ConnectionTreeActions window = ConnectionTreeActions.getInstance();
		// The tab state is consulted only on the UI thread, and only when the main window and its
		// tab state exist.
		if (Display.getCurrent() != null && window != null && window.getTabState() != null) {
			return window.getTabState().findConnection(id);
		}
		return null;
	}

	/** Calls back with the open connection of the id, else the one the application opens for it. */
	static void resolveConnection(UUID id, Consumer<Connection> then) {
		Connection open = findOpenConnection(id);
		if (open != null) {
			then.accept(open);
		} else {
			// Otherwise the lookup is handed to TabConnections.resolve with the same callback.
			TabConnections.resolve(id, then);
		}
	}

	// ---- saving

	public DataMaskingJob copy() {
		// A round trip through the saved form: the copy has the same id and settings but its own
		// units and no listeners.
		return fromMap(toMap());
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", id.toString());
		map.put("sourceConnectionId", sourceConnectionId == null ? null : sourceConnectionId.toString());
		map.put("targetConnectionId", targetConnectionId == null ? null : targetConnectionId.toString());
		List<Object> list = new ArrayList<>();
		units.forEach(unit -> list.add(unit.toMap()));
		map.put("units", list);
		return map;
	}

	public static DataMaskingJob fromMap(Map<?, ?> map) {
		// A missing id gets a fresh random one; the fields are set directly, so no change is
		// fired.
		DataMaskingJob job = new DataMaskingJob(map.get("id") == null ? UUID.randomUUID() : UUID.fromString(map.get("id").toString()));
		job.sourceConnectionId = TabConnections.idOf(map.get("sourceConnectionId"));
		job.targetConnectionId = TabConnections.idOf(map.get("targetConnectionId"));
		// Anything other than a list under units leaves the job without units.
		if (map.get("units") instanceof List) {
			for (Object entry : (List<?>) map.get("units")) {
				job.units.add(MaskingContext.fromMap(job, (Map<?, ?>) entry));
			}
		}
		return job;
	}
}
