/*
 * STAND-IN for the outside services of job ads, surveys and the 360° player, which can't be had on
 * these machines: the job ads API's details per ad (the search lists are plain data files under
 * stubs/data/jobs), the survey portal (publication list, survey per publication, answer submit) and
 * the player's media files (plain data files under stubs/data/ego).
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class JseEndpoints {
	/** The survey portal's keys, as the plugin list's EsMaker entry gives them. */
	public static final String API_KEY = "k-4711";
	public static final String PORTAL_KEY = "p-kommun";

	/** Every answer body the survey portal received, oldest first. */
	public static final List<String> answers = new CopyOnWriteArrayList<>();

	private JseEndpoints() {
	}

	static void install(StandInServer server) {
		// jobs_details_url = %1$s/af/v0/platsannonser/%2$s: {"platsannons": ...} from stubs/data/jobs/ads.json
		server.handle("/af/v0/platsannonser/", (request, exchange) -> {
			String id = request.path.substring("/af/v0/platsannonser/".length());
			JSONObject ad = read(server, "jobs/ads.json").optJSONObject(id);
			if (ad == null) {
				StandInServer.send(exchange, 404, "application/json", "{}");
				return;
			}
			StandInServer.send(exchange, 200, "application/json", "{\"platsannons\":" + ad + "}");
		});
		// esmaker_publications_uri, esmaker__survey_fetch_uri, survey_submit_uri = %1$s/esmaker/KEY/PORTAL/...
		server.handle("/esmaker/", (request, exchange) -> {
			String prefix = "/esmaker/" + API_KEY + "/" + PORTAL_KEY + "/";
			if (!request.path.startsWith(prefix)) {
				StandInServer.send(exchange, 401, "text/plain", "unknown api or portal key");
				return;
			}
			String rest = request.path.substring(prefix.length());
			File file = null;
			if (rest.equals("answers") && request.method.equals("POST")) {
				answers.add(request.bodyText());
				StandInServer.send(exchange, 200, "application/json", "{\"Success\":true}");
				return;
			} else if (rest.equals("publications")) {
				file = new File(server.dataDir(), "esmaker/publications.json");
			} else if (rest.startsWith("surveys/")) {
				file = new File(server.dataDir(), "esmaker/survey-" + rest.substring("surveys/".length()) + ".json");
			}
			if (file == null || !file.isFile() || !file.getParentFile().getName().equals("esmaker")) {
				StandInServer.send(exchange, 404, "text/plain", "not found");
				return;
			}
			StandInServer.send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(file.toPath()));
		});
	}

	private static JSONObject read(StandInServer server, String path) throws IOException {
		try {
			return new JSONObject(new String(Files.readAllBytes(new File(server.dataDir(), path).toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(path + ": " + e.getMessage(), e);
		}
	}
}
