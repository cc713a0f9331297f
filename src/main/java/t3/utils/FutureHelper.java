/*
 * Attaches success and failure consumers to a Guava ListenableFuture. Because the direct executor
 * is used, callbacks run on the thread that completes the future, or at once on the caller's
 * thread when the future is already done. Slow work or UI updates inside them need their own
 * hand-off.
 */
package t3.utils;

import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

/** Callbacks on a future's outcome, run on the thread that completes it. */
public final class FutureHelper {

	private FutureHelper() {
	}

	public static <T> void whenComplete(ListenableFuture<T> future, Consumer<? super T> onSuccess, Consumer<Throwable> onFailure) {
		Futures.addCallback(future, new FutureCallback<T>() {
			@Override
			public void onSuccess(T result) {
				onSuccess.accept(result);
			}

			@Override
			public void onFailure(Throwable error) {
				onFailure.accept(error);
			}
		}, MoreExecutors.directExecutor());
	}

	/** Failures are logged. */
	public static <T> void whenComplete(ListenableFuture<T> future, Consumer<? super T> onSuccess) {
		// Failures, cancellation included, go only to a warning log; the caller is not told.
		whenComplete(future, onSuccess, error -> Logger.warn(error, "Background operation failed"));
	}
}
