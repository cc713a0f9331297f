package t3.utils.export.jobs;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bson.Document;

import com.mongodb.client.MongoCollection;

import t3.utils.export.units.ImportContext;

/**
 * Import of a CSV file into a collection: the header row names the fields ("a.b" an embedded
 * field), each further row is a document; numbers and true/false are typed, empty values left out.
 */
public class CsvImportConfig extends FileImportConfig {

	private String delimiter = ",";

	public CsvImportConfig() {
	}

	public CsvImportConfig(String path, MongoTarget target) {
		setPath(path);
		this.target = target;
	}

	public String getDelimiter() {
		return delimiter;
	}

	/** The field separator: its first character ("\t" or "tab" for a tab). */
	public void setDelimiter(String delimiter) {
		// Null or empty falls back to a comma, so separator() can always take charAt(0).
		this.delimiter = delimiter == null || delimiter.isEmpty() ? "," : delimiter;
	}

	private char separator() {
		// The two characters backslash and t, or the word tab in any case, mean a tab; otherwise
		// only the first character counts, so ";;" splits on ';'.
		return delimiter.equals("\\t") || delimiter.equalsIgnoreCase("tab") ? '\t' : delimiter.charAt(0);
	}

	@Override
	protected String fileKind() {
		return "CSV file";
	}

	@Override
	public List<String> run(ImportContext context, BooleanSupplier cancelled) throws Exception {
		check();
		MongoCollection<Document> c = target.open(context);
		List<String> lines = new ArrayList<>();
		try (BufferedReader in = Files.newBufferedReader(Path.of(path), StandardCharsets.UTF_8);
				Csv.RecordReader reader = new Csv.RecordReader(in, separator());
				MongoTarget.Inserter<Document> inserter = new MongoTarget.Inserter<>(c)) {
			List<String> header = reader.next();
			if (header == null) {
				throw new JobException(0, path + ": the file is empty (a header row is needed)");
			}
			// A UTF-8 byte order mark arrives as the character U+FEFF in front of the first name;
			// it is cut off so the first field's name does not include it.
			if (!header.isEmpty() && header.get(0).startsWith("\uFEFF")) {
				header.set(0, header.get(0).substring(1));
			}
			for (String name : header) {
				if (name.isBlank()) {
					throw new JobException(reader.getLine(), path + ": the header has an empty column name");
				}
			}
			List<String> values;
			try {
				// Cancellation is checked before each record, so a cancelled run still flushes and
				// counts the documents already added.
				while (!cancelled(cancelled) && (values = reader.next()) != null) {
					inserter.add(Csv.toDocument(header, values, reader.getLine()));
				}
			} catch (JobException e) {
				inserter.flush();
				throw new JobException(0, path + ": " + e.getMessage() + " (" + inserter.getCount() + " documents imported before)");
			}
			inserter.flush();
			lines.add(path + " -> " + target.describe() + ": " + inserter.getCount() + " documents imported");
		}
		return lines;
	}

	@Override
	public Map toMap() {
		Map map = super.toMap();
		map.put("delimiter", delimiter);
		return map;
	}

	@Override
	public CsvImportConfig copy() {
		return fromMap(toMap());
	}

	public static CsvImportConfig fromMap(Map map) {
		CsvImportConfig config = new CsvImportConfig().read(map);
		config.setDelimiter((String) map.get("delimiter"));
		return config;
	}

	@Override
	public String getSummary() {
		return "CSV import\n" + super.getSummary();
	}
}
