/*
 * Stand-in for the MMS library's AsyncLoader (mms.lib.core.util.AsyncLoader), written for this
 * project from its callers; not the library's code.
 */
package mms.lib.core.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs loads (message parts, images) on a background thread and hands each result to its
 * callback on the main thread.
 */
public final class AsyncLoader {

	/**
	 * The result of an image load.
	 */
	public static class Result {
		public final Bitmap bitmap;

		public Result(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private AsyncLoader() {
	}

	public static <T> void load(final Callable<T> task, final ResultCallback<T> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				T result = null;
				Throwable error = null;
				try {
					result = task.call();
				} catch (Throwable t) {
					error = t;
				}
				final T loaded = result;
				final Throwable failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(loaded, failure);
					}
				});
			}
		});
	}
}
