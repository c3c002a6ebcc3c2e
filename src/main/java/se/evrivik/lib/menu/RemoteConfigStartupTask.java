/*
 * Startup task that fetches remote configuration from the server; once the response arrives it
 * marks itself complete and refreshes DialogPrefs. When push is enabled its inputs gain the
 * PluginMenuCache, and GridPrefs is registered as a dependent.
 */
package se.evrivik.lib.menu;

import android.content.Context;
import android.net.Uri;

import app.data.HttpClient;

import java.util.Arrays;
import java.util.HashMap;

public class RemoteConfigStartupTask extends tasks.DependentTask {

	private final Context context;

	public RemoteConfigStartupTask(Context context, tasks.TaskInput... taskInputs) {
		this.context = context;

		boolean pushEnabled = PluginHostActivity.isPushEnabled(context);
		if (pushEnabled) {
			// Grows the array by one slot for the cache; a null array becomes a single-slot array.
			taskInputs = (taskInputs == null) ? new tasks.TaskInput[1] : Arrays.copyOf(taskInputs, taskInputs.length + 1);
			taskInputs[taskInputs.length - 1] = PluginMenuCache.getInstance();
		}
		setInputs(taskInputs);
		addDependent(GridPrefs.getInstance());
	}

	@Override
	public void execute() {
		MfrApplication app = MfrApplication.getInstance();
		CompanyHttpClient httpClient = CompanyHttpClient.getInstance(context);
		HttpClient client = new HttpClient(httpClient);
		// The URL comes from a string resource formatted with the server base URL.
		String   baseUrl = app.getString(StringIds.remoteConfigUrl, app.getServerBaseUrl());
		Uri      uri     = Uri.parse(baseUrl);
		// The response value is ignored; complete() runs before the refresh.
		client.execute(client.createRequest(uri, new HashMap<>()), (value) -> {
			complete();
			DialogPrefs.getInstance()
			  .refresh();
		});
	}
}
