/*
 * Reads and writes BSON documents stored back to back, each starting with its own little-endian
 * length. read gives null at a clean end and the shared TERMINATOR instance for a length of -1,
 * which callers tell apart from a real empty document by identity.
 */
package t3.utils.export.jobs;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bson.BsonDocument;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;

/**
 * BSON documents written one after the other, as in a mongodump .bson file; in an archive a
 * length of -1 (0xFFFFFFFF) ends a block.
 */
public final class BsonStreams {

	/** What {@link #read} returns for a block terminator. */
	public static final RawBsonDocument TERMINATOR = new RawBsonDocument(new BsonDocument(), new BsonDocumentCodec());

	private BsonStreams() {
	}

	/** The next document; null at the end of the stream, TERMINATOR for a terminator. */
	public static RawBsonDocument read(InputStream in) throws IOException {
		byte[] head = new byte[4];
		int n = in.readNBytes(head, 0, 4);
		// Zero bytes read is a clean end; a length cut short within its four bytes is a truncated
		// stream.
		if (n == 0) {
			return null;
		}
		if (n < 4) {
			throw new EOFException("The BSON data ends inside a document");
		}
		int length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (length == -1) {
			return TERMINATOR;
		}
		// The length counts its own four bytes and the final zero byte, so 5 is the smallest
		// document; anything under that or over 48 MiB is refused as not BSON.
		if (length < 5 || length > 48 * 1024 * 1024) {
			throw new IOException("Not BSON data: a document of " + length + " bytes");
		}
		byte[] bytes = new byte[length];
		// The length bytes already read are part of the document, so they are copied to the front
		// and only length - 4 more bytes are read.
		System.arraycopy(head, 0, bytes, 0, 4);
		if (in.readNBytes(bytes, 4, length - 4) < length - 4) {
			throw new EOFException("The BSON data ends inside a document");
		}
		return new RawBsonDocument(bytes);
	}

	public static void write(OutputStream out, RawBsonDocument document) throws IOException {
		ByteBuffer buffer = document.getByteBuffer().asNIO();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		out.write(bytes);
	}

	public static void write(OutputStream out, BsonDocument document) throws IOException {
		write(out, new RawBsonDocument(document, new BsonDocumentCodec()));
	}

	public static void writeInt(OutputStream out, int value) throws IOException {
		// Writing -1 gives four 0xFF bytes, the block terminator.
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
	}
}
