/*
 * Moves script files between disk and editor tabs: loadScript reads raw bytes as Base64,
 * readScriptContent turns that back into UTF-8 text, and writeScript saves text as UTF-8.
 */
package t3.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

/** Reading and writing script files (UTF-8) for the editor tabs. */
public final class ScriptFiles {

	/** Files above this size are not opened (as ConnectionTreeActions.isTooLarge). */
	public static final long MAX_SIZE = 20L * 1024 * 1024;

	private ScriptFiles() {
	}

	/** The file's bytes, Base64-encoded (what ScriptDocument.openScript receives). */
	public static String loadScript(String path) throws IOException {
		Path file = Paths.get(path);
		// The size is checked before reading, so an oversized file is never loaded into memory; 20
		// MiB is 20,971,520 bytes.
		if (Files.size(file) > MAX_SIZE) {
			throw new IOException("The file is bigger than 20MB");
		}
		return Base64.getEncoder().encodeToString(Files.readAllBytes(file));
	}

	/** The text of Base64-encoded file bytes (UTF-8; a byte order mark is dropped). */
	public static String readScriptContent(String base64) {
		String text = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
		// A leading byte order mark decodes to U+FEFF and would otherwise appear as the first
		// character.
		return text.startsWith("\uFEFF") ? text.substring(1) : text;
	}

	/** Writes the text to the file (UTF-8), creating its folder. */
	public static void writeScript(String path, String text) throws IOException {
		// Made absolute so that a bare file name still has a parent folder to create.
		Path file = Paths.get(path).toAbsolutePath();
		if (file.getParent() != null) {
			Files.createDirectories(file.getParent());
		}
		// Null text writes an empty file, and an existing file is overwritten.
		Files.write(file, (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
	}

	/** A name with its kind for titles, e.g. "orders" for a collection, "orders (view)" for a view. */
	public static String displayName(String name, String kind) {
		// Collections and databases need no tag, so only other kinds, such as a view, are added in
		// brackets.
		if (kind == null || kind.isEmpty() || kind.equals("collection") || kind.equals("database")) {
			return name;
		}
		return name + " (" + kind + ")";
	}
}
