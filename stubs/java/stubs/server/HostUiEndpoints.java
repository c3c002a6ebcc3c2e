/*
 * STAND-IN for a second company on the company's server: the plugin list of the company "grannkommun"
 * (stubs/data/hostui/grannkommun.json), which the "Config" plugin switches to. "{server}" in it stands for the
 * stand-in's base URL, as in the main list.
 */
package stubs.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HostUiEndpoints {
	/** The second company's name (the Config plugin's company_name in stubs/data/plugins/10-hostui.json). */
	public static final String OTHER_COMPANY = "grannkommun";

	static void install(StandInServer server) {
		server.handle("/mfr/plugins/" + OTHER_COMPANY, (request, exchange) -> {
			File file = new File(server.dataDir(), "hostui/" + OTHER_COMPANY + ".json");
			String list = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			StandInServer.send(exchange, 200, "application/json", list.replace("{server}", server.baseUrl()));
		});
	}
}
