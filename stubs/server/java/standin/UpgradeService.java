/*
 * Stand-in upgrade check: answers the latest version it holds (data/versions.properties) for the
 * package that asks, as {"success":true,"latestVersion":"x.y.z"}; an unknown package gets success false.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class UpgradeService implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Properties versions = new Properties();
		try (InputStreamReader in = new InputStreamReader(
				new FileInputStream(StandInServer.dataFile("versions.properties")), StandardCharsets.UTF_8)) {
			versions.load(in);
		}
		String latest = versions.getProperty(String.valueOf(StandInServer.params(exchange).get("packageName")));
		String answer = latest == null ? "{\"success\":false}"
				: "{\"success\":true,\"latestVersion\":\"" + latest + "\"}";
		StandInServer.reply(exchange, 200, "application/json", answer);
	}
}
