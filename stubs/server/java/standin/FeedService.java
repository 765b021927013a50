/*
 * Stand-in RSS feed: /rss/<name>.xml is RSS 2.0 built from data/rss_<name>.tsv (dates in days from
 * today), newest first.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class FeedService implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String name = new File(exchange.getRequestURI().getPath()).getName().replace(".xml", "");
		if (!StandInServer.dataFile("rss_" + name + ".tsv").isFile()) {
			StandInServer.reply(exchange, 404, "text/plain", "no such feed");
			return;
		}
		List<String[]> items = StandInServer.readTable("rss_" + name + ".tsv");
		items.sort((a, b) -> Integer.parseInt(b[3]) - Integer.parseInt(a[3]));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>")
				.append("<title>圖書館館訊</title><description>圖書館最新消息</description>");
		for (String[] item : items) {
			String date = ZonedDateTime.now(ZoneOffset.UTC).plusDays(Integer.parseInt(item[3]))
					.format(DateTimeFormatter.RFC_1123_DATE_TIME);
			String link = "http://127.0.0.1:8765/pages/" + name + "_" + item[0] + ".html";
			sb.append("<item><title>").append(StandInServer.xml(item[1])).append("</title><link>").append(link)
					.append("</link><description>").append(StandInServer.xml(item[2])).append("</description><pubDate>")
					.append(date).append("</pubDate><guid>").append(link).append("</guid></item>");
		}
		StandInServer.reply(exchange, 200, "application/rss+xml", sb.append("</channel></rss>").toString());
	}
}
