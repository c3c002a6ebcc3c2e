package app.threading;

import android.os.Process;

/**
 * Wrapper that sets the thread priority to the default before delegating the run() call to the wrapped Runnable.
 **/
final class PriorityRunnable implements Runnable
{
	private final Runnable target;

	// The priority argument is not used; run() always applies the default priority.
	public PriorityRunnable(Runnable target, int priority)
	{
		this.target = target;
	}

	@Override
	public final void run()
	{
		final int priority = Process.THREAD_PRIORITY_DEFAULT;

		// Sets the priority of the calling thread, so it must run inside run() and not in the
		// constructor.
		Process.setThreadPriority(priority);

		target.run();
	}
}
