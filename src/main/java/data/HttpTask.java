package data;

import android.os.AsyncTask;

import app.data.HttpClient;

/**
 * Runs one request of an HttpClient in the background and reports the response text, or null
 * when the request failed, on the main thread.
 */
public class HttpTask extends AsyncTask<HttpClient.HttpRequest, Void, String> {

	public interface ResponseCallback {

		void onResult(String response);

	}

	private final HttpClient client;
	private final ResponseCallback callback;

	public HttpTask(HttpClient client, ResponseCallback callback) {
		this.client = client;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(HttpClient.HttpRequest... requests) {
		return client.execute(requests[0]);
	}

	@Override
	protected void onPostExecute(String response) {
		if (callback != null) {
			callback.onResult(response);
		}
	}

}
