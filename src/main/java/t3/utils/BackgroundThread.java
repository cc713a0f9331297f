/*
 * Worker thread one step below normal priority, so UI work is favoured when both compete.
 */
package t3.utils;

/**
 * A named daemon thread for work that must stay off the UI thread.
 */
public class BackgroundThread extends NamedThread {

	public BackgroundThread(Runnable runnable, String name) {
		super(runnable, name);
		setPriority(Thread.NORM_PRIORITY - 1);
	}
}
