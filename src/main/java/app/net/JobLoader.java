package app.net;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.List;

import app.data.CachePolicy;
import app.data.CacheStore;
import app.data.ErrorType;
import app.data.LoadListener;
import app.data.UriLoader;
import app.parse.JobParser;

/**
 * Loads one URI in the background and hands the parsed items to the listener on the main thread.
 * A request that got no body reports an error; any body goes to the parser, so an error page
 * gives what the parser makes of it.
 */
public final class JobLoader<T> extends UriLoader<List<T>>
{
	private final JobParser<T> parser;

	private JobLoader(Uri uri, final LoadListener<T> listener, JobParser<T> parser, CacheStore config, CachePolicy policy)
	{
		super(uri, new LoadCallback<List<T>>()
		{
			@Override
			public void onComplete(UriLoader<List<T>> loader)
			{
				List<T> items = ((JobLoader<T>) loader).result;
				if (items == null)
				{
					listener.onError(ErrorType.fromStatusCode(loader.getResponseCode()));
				}
				else
				{
					listener.onSuccess(items);
				}
			}
		}, config, policy);
		this.parser = parser;
	}

	private List<T> result;

	public static <T> void load(Uri uri, LoadListener<T> listener, JobParser<T> parser, CacheStore config, CachePolicy policy)
	{
		new JobLoader<T>(uri, listener, parser, config, policy).executeParallel();
	}

	@Override
	protected List<T> decodeData(byte[] data)
	{
		result = data == null ? null : parser.parseList(new String(data, StandardCharsets.UTF_8));
		return result;
	}
}
