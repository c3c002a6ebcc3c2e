/*
 * Creates threads through the JDK default factory, gives each one the same fixed name, and wraps
 * each task so the thread sets the default Android priority when it starts.
 */
package app.threading;

import android.os.Process;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import checks.Preconditions;

/**
 * ThreadFactory that creates threads with a given name, running at the default thread priority.
 **/
public class NamedThreadFactory implements ThreadFactory
{
	private final String name;
	private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

	public NamedThreadFactory(String name)
	{
		Preconditions.checkNotNull(name, "Name must not be null");
		this.name = name;
	}

	@Override
	public final Thread newThread(Runnable worker)
	{
		worker = new PriorityRunnable(worker, Process.THREAD_PRIORITY_DEFAULT);

		final Thread thread = defaultFactory.newThread(worker);
		// No counter is added, so all threads from one factory share the same name.
		thread.setName(name);

		return thread;
	}
}
