/*
 * Overwrites a file's contents with zero bytes in place, in chunks, and forces them to the device;
 * the file itself is left in place.
 */
package t3.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** Temporary files holding secrets. */
public final class TempFiles {

	private TempFiles() {
	}

	/** Overwrites the file's bytes with zeros (before it is deleted). */
	public static void wipe(Path file) throws IOException {
		try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
			long size = channel.size();
			// At most 8 KiB is allocated however large the file is. An empty file gets an empty
			// buffer and skips the loop.
			ByteBuffer zeros = ByteBuffer.allocate((int) Math.min(size, 8192));
			long written = 0;
			while (written < size) {
				zeros.clear();
				// Example: a 20,000-byte file takes writes of 8,192, 8,192 and 3,616 bytes.
				zeros.limit((int) Math.min(zeros.capacity(), size - written));
				written += channel.write(zeros, written);
			}
			// Forces the zeros and the file's metadata to storage before the channel closes.
			channel.force(true);
		}
	}
}
