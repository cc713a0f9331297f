package t3.eldanex.gui.aggregation.model;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonParseException;
import org.bson.json.JsonWriterSettings;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

/**
 * An aggregation pipeline as the editor holds it: one JSON text per stage (shell syntax allowed,
 * e.g. { $match: { qty: { $gt: 5 } } }). Stages are parsed when the pipeline runs; a stage that
 * does not parse is reported by its number.
 */
public final class AggregationPipeline {
	/**
	 * Relaxed mode writes numbers as plain JSON numbers rather than type wrappers, so the stage
	 * text stays close to what a user would type.
	 */
	private static final JsonWriterSettings SHELL = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

	/** A stage that is not one JSON document with one $operator key. */
	public static final class StageException extends Exception {
		private static final long serialVersionUID = 1L;
		private final int stage;

		public StageException(int stage, String reason) {
			// The message counts from 1 while getStage stays 0-based, so index 2 reads "Stage 3:
			// ...".
			super("Stage " + (stage + 1) + ": " + reason);
			this.stage = stage;
		}

		/** The 0-based index of the failing stage. */
		public int getStage() {
			return stage;
		}
	}

	private final List<String> stages = new ArrayList<>();

	public AggregationPipeline() {
	}

	/**
	 * The elements are copied in, so later changes to the given list don't reach this pipeline.
	 */
	public AggregationPipeline(List<String> stages) {
		this.stages.addAll(stages);
	}

	/** The pipeline of parsed stages (e.g. a saved query's). */
	public static AggregationPipeline of(List<Document> documents) {
		AggregationPipeline pipeline = new AggregationPipeline();
		for (Document stage : documents) {
			pipeline.stages.add(stage.toJson(SHELL));
		}
		return pipeline;
	}

	/** A pipeline array text "[ {...}, {...} ]". */
	public static AggregationPipeline parseArray(String text) throws StageException {
		try {
			return of(Document.parse("{\"p\": " + text + "}").getList("p", Document.class));
		} catch (JsonParseException | ClassCastException e) {
			// Any failure is reported against index 0, since the whole array failed rather than
			// one stage.
			throw new StageException(0, "the pipeline is not an array of documents: " + e.getMessage());
		}
	}

	/**
	 * Returns the backing list itself, so changes made through it change this pipeline.
	 */
	public List<String> getStages() {
		return stages;
	}

	public int size() {
		return stages.size();
	}

	public void add(String stage) {
		stages.add(stage);
	}

	public void set(int index, String stage) {
		stages.set(index, stage);
	}

	public void remove(int index) {
		stages.remove(index);
	}

	/** Moves a stage by delta places (-1 up, +1 down) when there is room. */
	public boolean move(int index, int delta) {
		int target = index + delta;
		// Both ends are checked, so moving the first stage up or the last stage down returns false
		// and changes nothing.
		if (index < 0 || index >= stages.size() || target < 0 || target >= stages.size()) {
			return false;
		}
		// Removing and then inserting at target works in both directions. With [A,B,C], move(2,-1)
		// removes C and puts it at 1, giving [A,C,B]; move(0,1) removes A and puts it at 1, giving
		// [B,A,C].
		stages.add(target, stages.remove(index));
		return true;
	}

	/** The stages as documents; the first that does not parse throws. */
	public List<Document> toDocuments() throws StageException {
		List<Document> result = new ArrayList<>();
		for (int i = 0; i < stages.size(); i++) {
			String text = stages.get(i);
			// Blank text is caught before parsing, so the message names the real problem.
			if (text == null || text.trim().isEmpty()) {
				throw new StageException(i, "the stage is empty");
			}
			Document stage;
			try {
				stage = Document.parse(text);
			} catch (JsonParseException | IllegalArgumentException e) {
				throw new StageException(i, String.valueOf(e.getMessage()));
			}
			// Example: { $match: {}, $limit: 1 } fails for having two keys, and { match: {} }
			// fails for lacking the $ prefix.
			if (stage.size() != 1 || !stage.keySet().iterator().next().startsWith("$")) {
				throw new StageException(i, "a stage is one operator such as { $match: {...} }");
			}
			result.add(stage);
		}
		return result;
	}

	/** Runs the pipeline; at most limit documents are read (0 = all). */
	public List<Document> run(MongoCollection<Document> collection, int limit) throws StageException {
		List<Document> result = new ArrayList<>();
		try (MongoCursor<Document> cursor = collection.aggregate(toDocuments()).iterator()) {
			// With limit 3 the loop stops after three documents; 0 or any negative value reads
			// until the cursor is exhausted.
			while (cursor.hasNext() && (limit <= 0 || result.size() < limit)) {
				result.add(cursor.next());
			}
		}
		return result;
	}
}
