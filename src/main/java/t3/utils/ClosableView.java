package t3.utils;

/** A view that may refuse to close (unsaved changes) unless forced. */
public interface ClosableView {

	/** Whether the view may close now, asking the user where needed. */
	boolean canClose();

	/** Closes the view unless it refuses; answers whether it closed. */
	boolean close(boolean force);
}
