package app.parse;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import app.data.CachePolicy;
import app.data.CacheStore;
import app.data.DataLoader;
import app.data.LoadListener;
import loader.JobLoader;

/**
 * Loads items over HTTP with {@link JobLoader} and parses them with a {@link JobParser}.
 */
public class UriDataLoader<T> extends DataLoader<T> {

    private final JobParser<T> parser;

    public UriDataLoader(Context context, Class<? extends T> dataClass, JobParser<T> parser, CacheStore config) {
        super(context, dataClass, config);
        this.parser = parser;
    }

    @Override
    protected AsyncTask<?, ?, ?> createTask(Uri uri, LoadListener<T> listener, CacheStore config, CachePolicy interceptor) {
        return JobLoader.load(uri, listener, parser, config, interceptor);
    }
}
