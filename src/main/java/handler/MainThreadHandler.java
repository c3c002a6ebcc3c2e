package handler;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler posting to the given (main) looper.
 */
public class MainThreadHandler extends Handler
{
	public MainThreadHandler(Looper looper)
	{
		super(looper);
	}
}
