/*
 * Stand-in upgrade check: answers the latest version it holds for the package that asks, as
 * {"success":true,"latestVersion":"x.y.z"}; an unknown package gets {"success":false}. The versions
 * come from data/versions.properties; publish() puts out a new one.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class UpgradeService implements HttpHandler {

	private static final Properties versions = new Properties();

	UpgradeService() throws IOException {
		try (InputStreamReader in = new InputStreamReader(
				new FileInputStream(StandInServer.dataFile("versions.properties")), StandardCharsets.UTF_8)) {
			versions.load(in);
		}
	}

	/** The store now holds this version of the package. */
	public static void publish(String packageName, String version) {
		versions.setProperty(packageName, version);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String latest = versions.getProperty(String.valueOf(StandInServer.params(exchange).get("packageName")));
		String answer = latest == null ? "{\"success\":false}"
				: "{\"success\":true,\"latestVersion\":\"" + latest + "\"}";
		StandInServer.reply(exchange, 200, "application/json", answer);
	}
}
