/*
 * Exports documents as JSON through an immutable JsonFormatter; withFormat returns a new exporter
 * around a reformatted formatter and leaves this one unchanged.
 */
package t3.utils.json;

import t3.utils.DocumentExporter;
import t3.utils.DocumentFormatter;
import t3.utils.export.ExportFormat;

/** Exports field trees and documents as JSON text (see JsonFormatter for the formats). */
public class JsonDocumentExporter implements DocumentExporter {

	private final JsonFormatter formatter;

	public JsonDocumentExporter() {
		// The default formatter takes the value format that DocumentParser holds at the moment the
		// exporter is created.
		this(new JsonFormatter());
	}

	private JsonDocumentExporter(JsonFormatter formatter) {
		this.formatter = formatter;
	}

	@Override
	public JsonDocumentExporter withFormat(ExportFormat format) {
		return new JsonDocumentExporter(formatter.withFormat(format));
	}

	@Override
	public DocumentFormatter.Formatted export(Object document) {
		return formatter.format(document);
	}
}
