/*
 * Pairs an export format with the file or folder path it writes to; both are fixed once
 * constructed.
 */
package t3.utils.export;

/** How a results view exports: the format and the file (or folder) written. */
public class ExportOptions {

	private final ExportFormat format;
	private final String path;

	public ExportOptions(ExportFormat format, String path) {
		this.format = format;
		this.path = path;
	}

	public ExportFormat getFormat() {
		return format;
	}

	public String getPath() {
		return path;
	}
}
