/*
 * Stand-in library server: data_source + "Module:Method" [&id=&pw=] {&parameter=name:value}, GET or
 * POST. Answers from the data files: LBSInfolModel:KeepsiteInfo lists data/branches.tsv.
 */
package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class LibraryService implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StandInServer.params(exchange);
		String action = params.getOrDefault("action", "");
		String answer;
		switch (action) {
		case "LBSInfolModel:KeepsiteInfo":
			answer = keepSiteInfo();
			break;
		default:
			answer = "<root status=\"fail\"><msg>unknown action " + StandInServer.xml(action) + "</msg></root>";
		}
		StandInServer.reply(exchange, 200, "text/xml", answer);
	}

	/** The "parameter" values name:value as a map. */
	static Map<String, String> parameters(Map<String, String> params) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String all = params.get("parameter");
		if (all != null) {
			for (String p : all.split("\n")) {
				int colon = p.indexOf(':');
				map.put(colon < 0 ? p : p.substring(0, colon), colon < 0 ? "" : p.substring(colon + 1));
			}
		}
		return map;
	}

	private String keepSiteInfo() throws IOException {
		String[] tags = { "Name", "District", "StrokeCount", "KeepsiteId", "Longitude", "Latitude", "Address", "Tel", "Period" };
		StringBuilder sb = new StringBuilder("<Root status=\"success\">");
		List<String[]> branches = StandInServer.readTable("branches.tsv");
		for (String[] b : branches) {
			sb.append("<Branch>");
			for (int i = 0; i < tags.length; i++) {
				sb.append('<').append(tags[i]).append('>').append(StandInServer.xml(b[i])).append("</").append(tags[i]).append('>');
			}
			sb.append("</Branch>");
		}
		return sb.append("</Root>").toString();
	}
}
