/*
 * Provides a shared cached thread pool and a main-thread executor that can also block the caller
 * until a task finishes.
 */
package app.support;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class ThreadUtils
{
	public static abstract class BlockingExecutor implements Executor
	{
		/**
		 * Convenience function to run a Runnable on a BlockingExecutor instance
		 * and wait for completion. Throws a RuntimeException if the runnable
		 * throws an exception.
		 *
		 * @param runnable
		 * 		The runnable to run
		 */
		public void runBlocking(final Runnable runnable) {
			final AtomicReference<Throwable> error = new AtomicReference<>();
			// The latch is released in finally, so the caller wakes even when the runnable throws.
			final CountDownLatch latch = new CountDownLatch(1);
			execute(new Runnable() {
				@Override
				public void run() {
					try {
						runnable.run();
					} catch (Exception e) {
						error.set(e);
					} finally {
						latch.countDown();
					}
				}
			});
			try {
				// On the main thread, MainThreadExecutor has already run the task inline, so this
				// wait returns at once. Interruption is wrapped in a RuntimeException.
				latch.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			Throwable throwable = error.get();
			if (throwable != null) {
				throw new RuntimeException(throwable);
			}
		}
	}

	public static class MainThreadExecutor extends BlockingExecutor
	{
		private final Handler handler = new Handler(Looper.getMainLooper());

		@Override
		public void execute(Runnable runnable) {
			// Running inline on the main thread keeps runBlocking from waiting on a task queued
			// behind itself.
			if (isOnMainThread()) {
				runnable.run();
			} else {
				handler.post(runnable);
			}
		}

		private boolean isOnMainThread() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return handler.getLooper().isCurrentThread();
			} else {
				return Thread.currentThread() == handler.getLooper().getThread();
			}
		}
	}

	public static final MainThreadExecutor MAIN_EXECUTOR = new MainThreadExecutor();

	public static final Executor EXECUTOR = Executors.newCachedThreadPool();
}
