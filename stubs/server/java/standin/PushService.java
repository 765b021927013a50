/*
 * Stand-in app server for push notifications: keeps the devices that register their token (with the
 * notification nodes they chose), binds accounts to devices, and answers a device's received messages
 * from data/push_messages.tsv: the messages for every device and those for its bound account.
 */
package standin;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class PushService implements HttpHandler {

	/** Registered tokens, each with the notification nodes it asked for (comma-separated). */
	private static final Map<String, String> devices = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** Tokens bound to an account. */
	private static final Map<String, String> accounts = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	public static Map<String, String> devices() {
		return devices;
	}

	public static Map<String, String> accounts() {
		return accounts;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.endsWith("/gcm/register")) {
				Map<String, String> params = StandInServer.params(exchange);
				devices.put(params.get("regId"), params.getOrDefault("nodes", devices.getOrDefault(params.get("regId"), "")));
				StandInServer.reply(exchange, 200, "application/json", "{\"success\":true}");
			} else if (path.endsWith("/Notification/device/add")) {
				JSONObject device = new JSONObject(StandInServer.body(exchange));
				accounts.put(device.getString("token"), device.getString("userId"));
				StandInServer.reply(exchange, 200, "application/json", "{\"success\":true}");
			} else {
				StandInServer.reply(exchange, 200, "application/json", messages(new JSONObject(StandInServer.body(exchange))));
			}
		} catch (JSONException e) {
			StandInServer.reply(exchange, 400, "application/json", "{\"success\":\"NO\"}");
		}
	}

	private String messages(JSONObject request) throws IOException, JSONException {
		String token = request.optString("token");
		if (!devices.containsKey(token)) {
			return "{\"success\":\"NO\"}";
		}
		String account = request.has("account") ? request.getString("account") : accounts.get(token);
		JSONArray messages = new JSONArray();
		for (String[] m : StandInServer.readTable("push_messages.tsv")) {
			if (m[0].isEmpty() || m[0].equals(account)) {
				JSONObject message = new JSONObject();
				message.put("message", m[1]);
				message.put("time", LocalDate.now().plusDays(Integer.parseInt(m[2])).toString());
				messages.put(message);
			}
		}
		return new JSONObject().put("success", "YES").put("messages", messages).toString();
	}
}
