/*
 * Stand-in for the servers the app talks to (library, content, push, city and school services), run
 * on this machine at the addresses of the app's string resources. It answers from its own data in
 * stubs/server/data, in the formats the app's parsers read. One handler a service.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandInServer {

	public static final int PORT = 8765;
	private static HttpServer server;

	private StandInServer() {
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-in server on http://127.0.0.1:" + PORT + "/");
	}

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/checkUpgrade.php", new UpgradeService());
		server.createContext("/hylib/service", new LibraryService());
		server.createContext("/lp", new ContentService());
		server.createContext("/wsxd/cp", new ContentService());
		server.createContext("/rss", new FeedService());
		server.createContext("/covers", new ContentService());
		server.createContext("/gcm", new PushService());
		server.createContext("/bus", new CityService());
		server.createContext("/class", new CityService());
		server.createContext("/absence", new CityService());
		server.createContext("/pages", new CityService());
		server.createContext("/foods", new ContentService());
		server.createContext("/nsc", new ContentService());
		server.createContext("/Notification", new PushService());
		server.start();
	}

	/** The folder of the data files: stubs/server/data from the project root. */
	static File dataFile(String name) {
		File dir = new File(System.getProperty("standin.data", "stubs/server/data"));
		return new File(dir, name);
	}

	/** Lines of a tab-separated data file, without the header line and blank lines. */
	static List<String[]> readTable(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		List<String> lines = Files.readAllLines(dataFile(name).toPath(), StandardCharsets.UTF_8);
		for (int i = 1; i < lines.size(); i++) {
			if (lines.get(i).trim().length() > 0) {
				rows.add(lines.get(i).split("\t", -1));
			}
		}
		return rows;
	}

	/** The query string and a form body together; a repeated name keeps its values joined by "\n". */
	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		addParams(params, exchange.getRequestURI().getRawQuery());
		String type = exchange.getRequestHeaders().getFirst("Content-type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			addParams(params, body(exchange));
		}
		return params;
	}

	private static void addParams(Map<String, String> params, String raw) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			params.merge(name, value, (a, b) -> a + "\n" + b);
		}
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
