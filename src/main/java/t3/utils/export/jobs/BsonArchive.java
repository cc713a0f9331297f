/*
 * Writes and reads the dump archive layout as a byte stream made of BsonStreams documents and
 * four-byte terminators. write calls each Source's metadata once in a first pass, then its
 * writeDocuments once in a second pass, feeding every document's bytes both to the stream and to a
 * running CRC-64. read checks the magic number, skips the prelude and reports metadata and
 * documents to a Visitor in stream order, so a visitor sees every metadata document before any
 * collection document.
 */
package t3.utils.export.jobs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.RawBsonDocument;

/**
 * The archive format of mongodump --archive: a magic number, a prelude document, one metadata
 * document a collection and a terminator; then for each collection a header {db, collection,
 * EOF: false}, its documents and a terminator, and an EOF header {EOF: true, CRC} with a
 * terminator. The CRC is a CRC-64 (ECMA) of the documents' bytes.
 */
public final class BsonArchive {

	/**
	 * Written and compared as a little-endian int forming the first four bytes of the archive.
	 */
	public static final int MAGIC = 0x8199e26d;

	private BsonArchive() {
	}

	/** One collection of an archive being written. */
	public interface Source {
		String database();

		String collection();

		/** The metadata (options and indexes) as relaxed JSON text. */
		String metadata();

		/** Writes the documents with the writer. */
		void writeDocuments(DocumentSink sink) throws IOException;
	}

	public interface DocumentSink {
		void accept(RawBsonDocument document) throws IOException;
	}

	/** What reading an archive finds. */
	public interface Visitor {
		/** A collection's metadata document (db, collection, metadata). */
		void metadata(String database, String collection, String metadata) throws IOException;

		void document(String database, String collection, RawBsonDocument document) throws IOException;
	}

	/**
	 * Each Source's database and collection are read several times and must give the same names on
	 * every call, since they go into the metadata document and into both headers.
	 */
	public static void write(OutputStream out, List<Source> sources) throws IOException {
		BsonStreams.writeInt(out, MAGIC);
		BsonDocument prelude = new BsonDocument("concurrent_collections", new BsonInt32(1))
				.append("version", new BsonString("0.1")).append("server_version", new BsonString(""))
				.append("tool_version", new BsonString("eldanex"));
		BsonStreams.write(out, prelude);
		for (Source source : sources) {
			BsonStreams.write(out, new BsonDocument("db", new BsonString(source.database()))
					.append("collection", new BsonString(source.collection()))
					.append("metadata", new BsonString(source.metadata())).append("size", new BsonInt64(0))
					.append("type", new BsonString("collection")));
		}
		// A single terminator ends the metadata section for all collections.
		BsonStreams.writeInt(out, -1);
		for (Source source : sources) {
			// The opening header carries CRC 0; the real checksum goes into the EOF header after
			// the documents, once all their bytes are known.
			BsonStreams.write(out, header(source, false, 0));
			Crc64 crc = new Crc64();
			source.writeDocuments(document -> {
				ByteBuffer buffer = document.getByteBuffer().asNIO();
				byte[] bytes = new byte[buffer.remaining()];
				buffer.get(bytes);
				crc.update(bytes);
				out.write(bytes);
			});
			BsonStreams.writeInt(out, -1);
			BsonStreams.write(out, header(source, true, crc.value()));
			BsonStreams.writeInt(out, -1);
		}
	}

	private static BsonDocument header(Source source, boolean eof, long crc) {
		return new BsonDocument("db", new BsonString(source.database()))
				.append("collection", new BsonString(source.collection())).append("EOF", BsonBoolean.valueOf(eof))
				.append("CRC", new BsonInt64(crc));
	}

	public static void read(InputStream in, Visitor visitor) throws IOException {
		byte[] magic = in.readNBytes(4);
		if (magic.length < 4 || ByteBuffer.wrap(magic).order(ByteOrder.LITTLE_ENDIAN).getInt() != MAGIC) {
			throw new JobException(0, "Not a BSON archive (mongodump --archive): the file does not start with its magic number");
		}
		// The prelude is read only to be skipped; its content is not checked.
		if (BsonStreams.read(in) == null) {
			throw new JobException(0, "The archive ends after its magic number");
		}
		RawBsonDocument doc;
		// Metadata documents run until the first terminator; each must hold string fields db and
		// collection, or getString throws, while a missing metadata field is reported as an empty
		// string.
		while ((doc = BsonStreams.read(in)) != null && doc != BsonStreams.TERMINATOR) {
			visitor.metadata(doc.getString("db").getValue(), doc.getString("collection").getValue(),
					doc.containsKey("metadata") ? doc.getString("metadata").getValue() : "");
		}
		while ((doc = BsonStreams.read(in)) != null) {
			if (doc == BsonStreams.TERMINATOR) {
				continue;
			}
			String database = doc.getString("db").getValue();
			String collection = doc.getString("collection").getValue();
			// An EOF header closes its collection and has no body; its CRC is not checked when
			// reading.
			if (doc.getBoolean("EOF", BsonBoolean.FALSE).getValue()) {
				continue;
			}
			RawBsonDocument body;
			// A non-EOF header is followed by that collection's documents up to the next
			// terminator or to the end of the stream.
			while ((body = BsonStreams.read(in)) != null && body != BsonStreams.TERMINATOR) {
				visitor.document(database, collection, body);
			}
		}
	}

	/** CRC-64 with the ECMA polynomial, reflected (as Go's hash/crc64 with crc64.ECMA). */
	static final class Crc64 {
		private static final long[] TABLE = new long[256];

		static {
			// Builds the entry for every byte value with eight reflected shift-and-xor steps, so
			// update can then process a whole byte with one lookup.
			for (int i = 0; i < 256; i++) {
				long crc = i;
				for (int j = 0; j < 8; j++) {
					crc = (crc & 1) == 1 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
				}
				TABLE[i] = crc;
			}
		}

		/**
		 * Starts as all ones and value returns the complement, so an empty input gives 0.
		 */
		private long crc = ~0L;

		void update(byte[] bytes) {
			for (byte b : bytes) {
				// Only the low eight bits of crc xor the byte pick the entry, so the sign
				// extension of a negative byte does not matter.
				crc = TABLE[(int) ((crc ^ b) & 0xff)] ^ (crc >>> 8);
			}
		}

		long value() {
			return ~crc;
		}
	}
}
