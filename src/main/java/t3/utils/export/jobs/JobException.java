package t3.utils.export.jobs;

import java.io.IOException;

/** A file a job reads that is not as expected, with the line where that shows (0: no line). */
public class JobException extends IOException {
	private static final long serialVersionUID = 1L;

	private final int line;

	public JobException(int line, String message) {
		super(line > 0 ? "line " + line + ": " + message : message);
		this.line = line;
	}

	public int getLine() {
		return line;
	}
}
