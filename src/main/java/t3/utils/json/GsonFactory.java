/*
 * Builds the one shared Gson for the sharing server's JSON and lends its ObjectId and Instant
 * adapters to other builders. The shared instance writes and reads only @Expose fields. Both
 * adapters are wrapped with nullSafe, so JSON null reads as null and a null value is written as
 * JSON null without reaching them.
 */
package t3.utils.json;

import java.io.IOException;
import java.time.Instant;

import org.bson.types.ObjectId;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * The Gson for the sharing server's JSON: only @Expose fields, ObjectIds as hex strings (or
 * {"$oid": ...}), Instants as ISO text (or epoch seconds).
 */
public final class GsonFactory {

	private static final Gson GSON = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.registerTypeAdapter(ObjectId.class, new ObjectIdAdapter().nullSafe())
			.registerTypeAdapter(Instant.class, new InstantAdapter().nullSafe())
			.create();

	private GsonFactory() {
	}

	public static Gson getGson() {
		return GSON;
	}

	/** Adds the ObjectId and Instant adapters to a builder of another Gson (local files). */
	public static GsonBuilder withAdapters(GsonBuilder builder) {
		// Uses fresh adapter instances; the Expose-only rule of the shared Gson is not added to
		// the given builder.
		return builder.registerTypeAdapter(ObjectId.class, new ObjectIdAdapter().nullSafe())
				.registerTypeAdapter(Instant.class, new InstantAdapter().nullSafe());
	}

	private static final class ObjectIdAdapter extends TypeAdapter<ObjectId> {
		@Override
		public void write(JsonWriter out, ObjectId value) throws IOException {
			out.value(value.toHexString());
		}

		@Override
		public ObjectId read(JsonReader in) throws IOException {
			// Accepts {"$oid": "<hex>"} as well as a bare hex string; other members are skipped,
			// and an object without "$oid" reads as null.
			if (in.peek() == JsonToken.BEGIN_OBJECT) {
				in.beginObject();
				ObjectId id = null;
				while (in.hasNext()) {
					if ("$oid".equals(in.nextName())) {
						id = new ObjectId(in.nextString());
					} else {
						in.skipValue();
					}
				}
				in.endObject();
				return id;
			}
			return new ObjectId(in.nextString());
		}
	}

	private static final class InstantAdapter extends TypeAdapter<Instant> {
		@Override
		public void write(JsonWriter out, Instant value) throws IOException {
			out.value(value.toString());
		}

		@Override
		public Instant read(JsonReader in) throws IOException {
			// A JSON number counts as seconds since the epoch; any other token is parsed as
			// ISO-8601 text, the form that write produces.
			if (in.peek() == JsonToken.NUMBER) {
				return Instant.ofEpochSecond(in.nextLong());
			}
			return Instant.parse(in.nextString());
		}
	}
}
