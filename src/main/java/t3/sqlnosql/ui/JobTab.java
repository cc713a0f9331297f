/*
 * Base for tabs that run one job in the background. The subclass fills form with fields and may
 * add buttons, prepareRun checks the input and returns the job, and run starts it on a daemon
 * thread. The result lines, followed by "Done." or "Cancelled.", are printed back on the UI
 * thread, which also clears the running flag and resets the buttons. Cancel only sets a flag,
 * which the job must poll through isCancelled.
 */
package t3.sqlnosql.ui;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.swt.tabs.TabContent;

/**
 * Base of the SQL job tabs (import, migrations): a form, a button bar (Run, Cancel, Save as task
 * and the tab's own buttons) and an output area with the results. Jobs run off the UI thread.
 */
public abstract class JobTab extends Composite implements TabContent<Object> {

	protected final Composite form;
	protected final Composite buttons;
	private final Text output;
	private final Button run;
	private final Button cancel;
	/**
	 * Set by the Cancel button on the UI thread and read by the job thread through isCancelled, so
	 * it must be atomic.
	 */
	private final AtomicBoolean cancelled = new AtomicBoolean();
	/**
	 * Changed only on the UI thread but readable from other threads through isRunning, hence
	 * volatile.
	 */
	private volatile boolean running;
	private String name;

	protected JobTab(Composite parent, String name) {
		super(parent, SWT.NONE);
		this.name = name;
		setLayout(new GridLayout(1, false));
		form = new Composite(this, SWT.NONE);
		form.setLayout(new GridLayout(2, false));
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		buttons = new Composite(this, SWT.NONE);
		buttons.setLayout(new GridLayout(8, false));
		// The button calls run through a method reference, so a subclass override of run also
		// applies to the button.
		run = button("Run", this::run);
		cancel = button("Cancel", () -> cancelled.set(true));
		cancel.setEnabled(false);
		button("Save as task", this::saveAsTask);
		new Label(this, SWT.NONE).setText("Output:");
		output = new Text(this, SWT.MULTI | SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 120;
		output.setLayoutData(data);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	protected Button button(String text, Runnable action) {
		Button b = new Button(buttons, SWT.PUSH);
		b.setText(text);
		b.addListener(SWT.Selection, e -> action.run());
		return b;
	}

	/** A label and a text field in the form. */
	protected Text textField(String label, String value) {
		new Label(form, SWT.NONE).setText(label);
		Text text = new Text(form, SWT.BORDER);
		text.setText(value == null ? "" : value);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	/** Appends a line to the output. */
	public void print(String line) {
		if (!output.isDisposed()) {
			output.append(line + "\n");
		}
	}

	public String getOutput() {
		return output.getText();
	}

	public boolean isRunning() {
		return running;
	}

	protected boolean isCancelled() {
		return cancelled.get();
	}

	/** Checks the form and returns the job to run in the background, or null (after print) when it cannot run. */
	protected abstract Callable<List<String>> prepareRun();

	/** Saves the tab's job as a task. */
	protected abstract void saveAsTask();

	/** Runs the job in the background; the result lines go to the output. */
	public void run() {
		if (running) {
			return;
		}
		// prepareRun runs on the UI thread before any state changes, so a null result leaves the
		// flags and buttons as they were.
		Callable<List<String>> job = prepareRun();
		if (job == null) {
			return;
		}
		running = true;
		// Reset for every run, so a cancel from an earlier run does not stop this one.
		cancelled.set(false);
		run.setEnabled(false);
		cancel.setEnabled(true);
		print("Running " + name + " ...");
		Thread thread = new Thread(() -> {
			List<String> lines;
			try {
				lines = job.call();
			} catch (Exception e) {
				Logger.warn(e, "{} failed", name);
				// A failure becomes a single output line, using the exception's string when it has
				// no message.
				lines = List.of("Failed: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
			}
			List<String> result = lines;
			// The tab may be disposed while the job runs; the check is repeated inside asyncExec
			// because disposal can also happen between scheduling and running.
			if (!isDisposed()) {
				getDisplay().asyncExec(() -> {
					if (isDisposed()) {
						return;
					}
					result.forEach(this::print);
					print(cancelled.get() ? "Cancelled." : "Done.");
					// Cleared only here, on the UI thread; if the tab is disposed first, running
					// stays true.
					running = false;
					run.setEnabled(true);
					cancel.setEnabled(false);
				});
			}
		}, name);
		// A daemon thread does not keep the program from exiting while a job is still running.
		thread.setDaemon(true);
		thread.start();
	}
}
