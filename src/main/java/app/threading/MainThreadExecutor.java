/*
 * Executor that posts each command to a MainThreadHandler built on the given looper, so each
 * command runs later on that looper's thread.
 */
package app.threading;

import handler.MainThreadHandler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor
{
	private final Handler handler;

	public MainThreadExecutor(Looper looper)
	{
		this.handler = new MainThreadHandler(looper);
	}

	@Override
	public final void execute(Runnable cmd)
	{
		handler.post(cmd);
	}
}
