package app.stream;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.CacheStore;
import app.log.Logger;
import app.parse.JobParser;
import app.parse.UriDataLoader;

/**
 * Loads items over HTTP and parses the whole response text with a {@link StreamDataFactory}; a
 * text that does not parse reaches the listeners as an error.
 */
public class StreamDataLoader<T> extends UriDataLoader<T> {

    public StreamDataLoader(Context context, Class<? extends T> dataClass, final StreamDataFactory<T> factory, CacheStore config) {
        super(context, dataClass, new JobParser<T>() {
            @Override
            public List<T> parseList(String data) {
                try {
                    return factory.parse(data);
                } catch (IOException e) {
                    Logger.error("Error parsing stream data", e);
                    return null;
                }
            }

            @Override
            public T parseItem(JSONObject json) throws JSONException {
                throw new JSONException("Unsupported operation");
            }
        }, config);
    }
}
