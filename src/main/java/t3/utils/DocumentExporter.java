/*
 * withFormat yields an exporter for a given format, and its export method then renders a document
 * as text.
 */
package t3.utils;

import t3.utils.export.ExportFormat;

/** Writes field trees and documents as text in a chosen format. */
public interface DocumentExporter {

	DocumentExporter withFormat(ExportFormat format);

	DocumentFormatter.Formatted export(Object document);
}
