/*
 * Charts serverStatus values over time for one connection. The constructor starts poll(), which
 * fetches serverStatus through Background.run and then schedules itself again with timerExec,
 * every two seconds after a success and every ten after a failure. Each answer is compared with
 * the one before by sample(), which turns counters into per-second rates. The results are appended
 * to one bounded queue per name in series, and the canvas paint listener draws those queues as
 * stacked charts. Polling stops when the widget is disposed, because the dispose listener clears
 * the polling flag that poll() checks first.
 */
package t3.eldanex.gui.views;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.stats.Background;
import t3.utils.connman.Connection;
import t3.utils.swt.tabs.TabDocument;

/**
 * Server status as charts: serverStatus is read every two seconds and the last minutes of a few
 * of its values are drawn (connections, operations per second by kind, network bytes per second,
 * resident memory when the server tells).
 */
public class ServerStatusChartsView extends Composite {
	/**
	 * Delay between two polls in milliseconds; a failed poll waits five times as long.
	 */
	static final int INTERVAL_MS = 2000;
	/**
	 * History kept per series: 90 samples at 2 s each cover about three minutes.
	 */
	static final int SAMPLES = 90;
	private final Connection connection;
	private final Label status;
	private final Canvas canvas;
	/**
	 * Insertion order is kept, so charts stack in the order their values first appeared.
	 */
	private final Map<String, Deque<Double>> series = new LinkedHashMap<>();
	/**
	 * The last answer and the nanoTime when it arrived; rates need both.
	 */
	private Document previous;
	private long previousTime;
	/**
	 * Cleared on dispose so the timer chain ends at the next poll().
	 */
	private boolean polling;

	private ServerStatusChartsView(Composite parent, Connection connection) {
		super(parent, SWT.NONE);
		this.connection = connection;
		setLayout(new GridLayout(1, false));
		status = new Label(this, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		canvas = new Canvas(this, SWT.DOUBLE_BUFFERED);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		canvas.addPaintListener(e -> paint(e.gc, canvas.getClientArea()));
		addDisposeListener(e -> polling = false);
		polling = connection != null;
		if (polling) {
			poll();
		} else {
			status.setText("No connection selected");
		}
	}

	public static ServerStatusChartsView create(TabDocument parent, Connection connection) {
		return new ServerStatusChartsView(parent, connection);
	}

	/**
	 * Runs on the display thread (constructor or timerExec). Every path that gets a result or an
	 * error schedules the next poll, so one failure does not stop the loop.
	 */
	private void poll() {
		if (!polling || isDisposed()) {
			return;
		}
		Background.run(this, "serverStatusCharts", () -> ServerStatusView.serverStatus(connection), current -> {
			// nanoTime is monotonic, so wall-clock changes cannot make the interval negative; the
			// interval is measured between arrivals, not between queries.
			long now = System.nanoTime();
			// The first answer only becomes the baseline; charts start with the second.
			if (previous != null) {
				// Example: 2,100,000,000 ns between arrivals gives seconds = 2.1.
				sample(previous, current, (now - previousTime) / 1e9).forEach((name, value) -> {
					Deque<Double> values = series.computeIfAbsent(name, n -> new ArrayDeque<>());
					values.addLast(value);
					// Drops the oldest values so each queue holds at most SAMPLES entries.
					while (values.size() > SAMPLES) {
						values.removeFirst();
					}
				});
				canvas.redraw();
			}
			previous = current;
			previousTime = now;
			status.setText("Server status of " + connection.getDisplayName() + ", every " + INTERVAL_MS / 1000 + " s");
			getDisplay().timerExec(INTERVAL_MS, this::poll);
		}, error -> {
			status.setText("Failed: " + error.getMessage());
			// Waits 10,000 ms after a failure before trying again.
			getDisplay().timerExec(INTERVAL_MS * 5, this::poll);
		});
	}

	/** The charted values between two serverStatus answers taken seconds apart. */
	public static Map<String, Double> sample(Document previous, Document current, double seconds) {
		// Keys become the chart titles. A value is left out whenever the answer lacks it or it is
		// not a number, so the set of series can change between samples.
		Map<String, Double> values = new LinkedHashMap<>();
		Object connections = path(current, "connections.current");
		if (connections instanceof Number) {
			values.put("Connections", ((Number) connections).doubleValue());
		}
		Document counters = current.get("opcounters", Document.class);
		// seconds > 0 avoids division by zero. Example: insert 1000 before and 1030 now over 2 s
		// gives "insert/s" = 15.
		if (counters != null && seconds > 0) {
			for (String kind : counters.keySet()) {
				Object before = path(previous, "opcounters." + kind);
				if (before instanceof Number && counters.get(kind) instanceof Number) {
					// A counter that went down, as after a server restart, gives 0 instead of a
					// negative rate.
					values.put(kind + "/s", Math.max(0, (((Number) counters.get(kind)).doubleValue() - ((Number) before).doubleValue()) / seconds));
				}
			}
		}
		for (String key : List.of("bytesIn", "bytesOut")) {
			Object now = path(current, "network." + key);
			Object before = path(previous, "network." + key);
			if (now instanceof Number && before instanceof Number && seconds > 0) {
				// Same rate rule for network bytes: 10,000 more bytesIn over 2 s gives "bytesIn/s"
				// = 5000.
				values.put(key + "/s", Math.max(0, (((Number) now).doubleValue() - ((Number) before).doubleValue()) / seconds));
			}
		}
		Object resident = path(current, "mem.resident");
		if (resident instanceof Number) {
			// Used as the server reports it; no unit conversion is done here.
			values.put("Resident memory (MB)", ((Number) resident).doubleValue());
		}
		return values;
	}

	/**
	 * Walks a dotted path through nested Documents, e.g. "network.bytesIn" reads network, then
	 * bytesIn. Any missing part or non-Document on the way gives null.
	 */
	private static Object path(Document document, String path) {
		Object value = document;
		for (String part : path.split("\\.")) {
			value = value instanceof Document ? ((Document) value).get(part) : null;
		}
		return value;
	}

	/** One chart per series, stacked, each scaled to its own maximum. */
	private void paint(GC gc, Rectangle area) {
		List<String> names = new ArrayList<>(series.keySet());
		if (names.isEmpty()) {
			gc.drawText("Collecting the first samples...", 10, 10, true);
			return;
		}
		int height = Math.max(40, area.height / names.size());
		for (int i = 0; i < names.size(); i++) {
			int top = i * height;
			// Every queue holds at least one value because it is created only to receive one, so
			// values[values.length - 1] below exists.
			Double[] values = series.get(names.get(i)).toArray(new Double[0]);
			// Starting at 1 keeps an all-zero series from dividing by zero and keeps small values
			// from filling the chart.
			double max = 1;
			for (Double v : values) {
				max = Math.max(max, v);
			}
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			gc.drawRectangle(area.x + 4, top + 18, area.width - 8, height - 24);
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			gc.drawText(names.get(i) + ": " + String.format("%.1f", values[values.length - 1]) + " (max " + String.format("%.1f", max) + ")", area.x + 6, top + 2, true);
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
			// Four pixels smaller than the frame height so the line stays inside the rectangle
			// drawn above.
			int plotHeight = height - 28;
			// The x spacing is fixed by SAMPLES, not by the current count, so a short series
			// starts at the left and grows rightwards. Example: width 900 gives 890 / 89 = 10 px
			// per sample.
			double step = (area.width - 10) / (double) (SAMPLES - 1);
			for (int j = 1; j < values.length; j++) {
				int x1 = area.x + 5 + (int) ((j - 1) * step);
				int x2 = area.x + 5 + (int) (j * step);
				// The value equal to max lands at top + 20, the top of the plot, and 0 lands at
				// top + 20 + plotHeight.
				int y1 = top + 20 + plotHeight - (int) (values[j - 1] / max * plotHeight);
				int y2 = top + 20 + plotHeight - (int) (values[j] / max * plotHeight);
				gc.drawLine(x1, y1, x2, y2);
			}
		}
	}

	public Connection getConnection() {
		return connection;
	}
}
