/*
 * STAND-IN for the company server's statistics endpoint (string resource statistics_url = %1$s/mfr/statistics):
 * takes a JSON body {"events":[...]} and answers 200 when it parses, 400 when it does not. The posts stay in
 * StandInServer.received("/mfr/statistics").
 */
package stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsEndpoints {
	static void install(StandInServer server) {
		server.handle("/mfr/statistics", (request, exchange) -> {
			try {
				int count = new JSONObject(request.bodyText()).getJSONArray("events").length();
				StandInServer.send(exchange, 200, "application/json", "{\"success\":true,\"received\":" + count + "}");
			} catch (JSONException e) {
				StandInServer.send(exchange, 400, "application/json", "{\"error\":\"" + e.getMessage().replace('"', '\'') + "\"}");
			}
		});
	}
}
