/*
 * Shorthand for FutureHelper.whenComplete with its default failure handling, which only logs; the
 * consumer runs on whichever thread completes the future.
 */
package t3.utils;

import java.util.function.Consumer;

import com.google.common.util.concurrent.ListenableFuture;

/** Runs a consumer on a future's result; failures are logged (see FutureHelper). */
public final class FutureCallbacks {

	private FutureCallbacks() {
	}

	public static <T> void onSuccess(ListenableFuture<T> future, Consumer<? super T> onSuccess) {
		FutureHelper.whenComplete(future, onSuccess);
	}
}
