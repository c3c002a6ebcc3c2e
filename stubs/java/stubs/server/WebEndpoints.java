/*
 * STAND-IN for the municipality's web sites that the web apps and news feeds open: a download with a
 * Content-Disposition header and a page behind HTTP Basic auth. The page with the link and the file
 * input (stubs/data/web/index.html) and the RSS and Atom feeds (stubs/data/news/) are plain data files.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

final class WebEndpoints {
	/** The account that the Basic-auth page accepts. */
	static final String USER = "kommun";
	static final String PASSWORD = "hemligt";

	private WebEndpoints() {
	}

	static void install(StandInServer server) {
		File web = new File(server.dataDir(), "web");
		// /web/download/NAME: the data file web/NAME as an attachment
		server.handle("/web/download/", (request, exchange) -> {
			File file = new File(web, request.path.substring("/web/download/".length()));
			if (!file.isFile()) {
				StandInServer.send(exchange, 404, "text/plain", "not found");
				return;
			}
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
			StandInServer.send(exchange, 200, "text/plain; charset=utf-8", Files.readAllBytes(file.toPath()));
		});
		// /web/private/...: web/private.html for USER:PASSWORD, else 401 asking for Basic auth
		String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
		server.handle("/web/private/", (request, exchange) -> {
			if (!expected.equals(request.header("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Mina sidor\"");
				StandInServer.send(exchange, 401, "text/plain", "sign in");
				return;
			}
			StandInServer.send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(new File(web, "private.html").toPath()));
		});
	}
}
