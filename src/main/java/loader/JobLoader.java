package loader;

import android.net.Uri;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.data.CachePolicy;
import app.data.CacheStore;
import app.data.ErrorType;
import app.data.HttpClient;
import app.data.LoadListener;
import app.data.UriLoader;
import app.parse.JobParser;

/**
 * Fetches a URI in the background (GET) and hands the parsed items to the listener on the main
 * thread. A 404 answer reaches the listener as an empty list; any other failed request, or a
 * parser that gives null, as an error.
 */
public final class JobLoader {

    private JobLoader() {
    }

    public static <T> AsyncTask<?, ?, ?> load(Uri uri, final LoadListener<T> listener, final JobParser<T> parser,
                                              CacheStore config, CachePolicy policy) {
        return new UriLoader<List<T>>(uri, null, config, policy) {
            @Override
            protected List<T> decodeData(byte[] data) {
                if (getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    return new ArrayList<>();
                }
                if (data == null || !HttpClient.isSuccess(getResponseCode())) {
                    return null;
                }
                return parser.parseList(new String(data, StandardCharsets.UTF_8));
            }

            @Override
            protected void onPostExecute(List<T> items) {
                if (items != null) {
                    listener.onSuccess(items);
                } else {
                    listener.onError(ErrorType.fromStatusCode(getResponseCode()));
                }
            }
        }.executeParallel();
    }
}
