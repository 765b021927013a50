/*
 * Stand-in city and school services: bus routes (JSON, URL-encoded as the city service sends them),
 * bus stops (XML), arrival estimates of a route computed from its headway and minutes between stops
 * for both directions, class timetables (HTML, from data/timetable.tsv) and absence records (XHTML)
 * per id, and plain pages.
 */
package standin;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class CityService implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = StandInServer.params(exchange);
		if (path.equals("/bus/routes")) {
			StandInServer.reply(exchange, 200, "application/json", URLEncoder.encode(routes(), StandardCharsets.UTF_8));
		} else if (path.equals("/bus/stops")) {
			StandInServer.reply(exchange, 200, "text/xml", stops());
		} else if (path.equals("/bus/estimate")) {
			StandInServer.reply(exchange, 200, "text/xml", estimates(params.get("routeId")));
		} else if (path.startsWith("/class/")) {
			String who = path.endsWith("student") ? "學生" : "教師";
			StandInServer.reply(exchange, 200, "text/html", timetable(who, params.get("id")));
		} else if (path.equals("/absence")) {
			StandInServer.reply(exchange, 200, "text/xml", absences(params.get("id")));
		} else {
			StandInServer.reply(exchange, 200, "text/html", "<html><body><h1>" + StandInServer.xml(path) + "</h1></body></html>");
		}
	}

	/** The courses of the student or teacher (data/timetable.tsv), a row each: day, period, course and room. */
	private String timetable(String who, String id) throws IOException {
		StringBuilder sb = new StringBuilder("<html><body><h1>").append(who).append(" ").append(StandInServer.xml(id))
				.append(" 的課表</h1><table><tr><th>星期</th><th>節次</th><th>課程</th><th>教室</th></tr>");
		for (String[] t : StandInServer.readTable("timetable.tsv")) {
			if (t[0].equals(id)) {
				sb.append("<tr><td>").append(t[1]).append("</td><td>").append(t[2]).append("</td><td>")
						.append(StandInServer.xml(t[3])).append("</td><td>").append(StandInServer.xml(t[4])).append("</td></tr>");
			}
		}
		return sb.append("</table></body></html>").toString();
	}

	private String routes() throws IOException {
		StringBuilder sb = new StringBuilder("[");
		for (String[] r : StandInServer.readTable("bus_routes.tsv")) {
			sb.append(sb.length() > 1 ? "," : "").append(String.format(
					"{\"ID\":\"%s\",\"ProviderId\":\"%s\",\"nameZh\":\"%s\",\"gxcode\":\"%s\",\"ddesc\":\"%s\",\"departureZh\":\"%s\",\"destinationZh\":\"%s\"}",
					r[0], r[1], r[2], r[3], r[4], r[5], r[6]));
		}
		return sb.append("]").toString();
	}

	private String stops() throws IOException {
		StringBuilder sb = new StringBuilder("<BusDynInfo>");
		for (String[] s : StandInServer.readTable("bus_stops.tsv")) {
			sb.append("<Stop Id=\"").append(s[0]).append("\" routeId=\"").append(StandInServer.xml(s[1]))
					.append("\" nameZh=\"").append(StandInServer.xml(s[2])).append("\" seqNo=\"").append(s[3])
					.append("\" pgp=\"0\" terminal=\"0\" districtId=\"1\" GoBack=\"").append(s[4])
					.append("\" latitude=\"").append(s[5]).append("\" longitude=\"").append(s[6])
					.append("\" EXTVoiceNO=\"").append(s[0]).append("\"/>");
		}
		return sb.append("</BusDynInfo>").toString();
	}

	/** The next bus leaves every headway minutes from the first stop and takes minutesPerStop to each next one. */
	private String estimates(String routeId) throws IOException {
		String[] route = null;
		for (String[] r : StandInServer.readTable("bus_routes.tsv")) {
			if (r[0].equals(routeId)) {
				route = r;
			}
		}
		StringBuilder sb = new StringBuilder("<BusDynInfo><BusInfo><Route>");
		if (route != null) {
			int headway = Integer.parseInt(route[7]);
			int perStop = Integer.parseInt(route[8]);
			int now = LocalTime.now().toSecondOfDay() / 60;
			List<String[]> stops = StandInServer.readTable("bus_stops.tsv");
			for (String[] s : stops) {
				if (!s[1].equals(route[2])) {
					continue;
				}
				int offset = (Integer.parseInt(s[3]) - 1) * perStop;
				int wait = Math.floorMod(offset - now, headway);
				sb.append("<EstimateTime StopID=\"").append(s[0]).append("\" SID=\"").append(s[0])
						.append("\" StopName=\"").append(StandInServer.xml(s[2])).append("\" GoBack=\"").append(s[4])
						.append("\" seqNo=\"").append(s[3]).append("\" Value=\"").append(wait)
						.append("\" comeTime=\"").append(wait <= 1 ? "即將進站" : wait + "分").append("\" IVRNO=\"").append(s[0])
						.append("\" carId=\"KKA-").append(route[0]).append(s[4]).append("\" EXTVoiceNo=\"").append(s[0]).append("\"/>");
			}
		}
		return sb.append("</Route></BusInfo></BusDynInfo>").toString();
	}

	private String absences(String studentId) throws IOException {
		StringBuilder sb = new StringBuilder("<table><thead><tr><th>學期</th><th>課程</th><th>日期</th><th>節次</th></tr></thead><tbody>");
		for (String[] a : StandInServer.readTable("absences.tsv")) {
			if (a[0].equals(studentId)) {
				sb.append("<tr>");
				for (int i = 1; i < a.length; i++) {
					sb.append("<td>").append(StandInServer.xml(a[i])).append("</td>");
				}
				sb.append("</tr>");
			}
		}
		return sb.append("</tbody></table>").toString();
	}
}
