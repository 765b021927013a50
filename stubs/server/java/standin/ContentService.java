/*
 * Stand-in content server: list pages (website_lp + ctNode) from data/list_pages.tsv and
 * data/articles.tsv, with the category filter (xCat), the keyword search (curKeyword) and paging
 * (fromItemIndex, pageSize) done here; content pages (website_cp + xItem) from data/contents.tsv,
 * a reader's message (list page N1) only with that reader's token;
 * the cover images of data/covers.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class ContentService implements HttpHandler {

	/** Messages the readers deleted from their private list pages: account + ":" + targetId. */
	private static final java.util.Set<String> deleted = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StandInServer.params(exchange);
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/nsc/delete")) {
			deleted.add(params.get("account") + ":" + params.get("msgId"));
			StandInServer.reply(exchange, 200, "text/xml", "<root status=\"success\"/>");
			return;
		}
		if (path.startsWith("/covers/")) {
			java.io.File cover = StandInServer.dataFile(path.substring(1));
			byte[] bytes = java.nio.file.Files.readAllBytes(cover.toPath());
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
			return;
		}
		String answer = path.startsWith("/wsxd/cp") ? contentPage(params.get("xItem")) : listPage(params);
		if (answer == null) {
			StandInServer.reply(exchange, 404, "text/plain", "no such page");
		} else {
			StandInServer.reply(exchange, 200, "text/xml", answer);
		}
	}

	static String listPage(Map<String, String> params) throws IOException {
		String ctNode = params.get("ctNode");
		String[] page = null;
		for (String[] p : StandInServer.readTable("list_pages.tsv")) {
			if (p[0].equals(ctNode)) {
				page = p;
			}
		}
		if (page == null) {
			return null;
		}
		// A reader's private page (account and password given) lists that reader's messages.
		String account = params.get("account");
		boolean privatePage = account != null;
		boolean loggedIn = privatePage && LibraryService.reader(account, params.get("password")) != null;
		String xCat = privatePage ? account : params.get("xCat");
		String keyword = params.get("curKeyword");
		Map<String, String> cats = new LinkedHashMap<String, String>();
		Map<String, Integer> catCounts = new LinkedHashMap<String, Integer>();
		Map<String, StringBuilder> catImages = new LinkedHashMap<String, StringBuilder>();
		List<String[]> hits = new ArrayList<String[]>();
		for (String[] a : StandInServer.readTable("articles.tsv")) {
			if (!a[0].equals(ctNode)) {
				continue;
			}
			cats.put(a[1], a[2]);
			catCounts.merge(a[1], 1, Integer::sum);
			if (!a[11].isEmpty()) {
				catImages.computeIfAbsent(a[1], k -> new StringBuilder()).append("<image>").append(a[11]).append("</image>");
			}
			if ((xCat == null || xCat.equals(a[1])) && (keyword == null || a[3].contains(keyword))
					&& !deleted.contains(a[1] + ":" + a[6]) && (!privatePage || loggedIn)) {
				hits.add(a);
			}
		}
		int from = params.containsKey("fromItemIndex") ? Integer.parseInt(params.get("fromItemIndex")) : 1;
		int size = params.containsKey("pageSize") ? Integer.parseInt(params.get("pageSize")) : hits.size();
		int to = Math.min(hits.size(), from - 1 + size);

		StringBuilder sb = new StringBuilder("<Page>");
		sb.append("<UnitName>").append(StandInServer.xml(page[1])).append("</UnitName>");
		sb.append("<Template default=\"").append(page[2]).append("\"/>");
		sb.append("<Search enabled=\"").append(page[3]).append("\" hint=\"搜尋標題\" curKeyword=\"")
				.append(keyword == null ? "" : StandInServer.xml(keyword)).append("\"/>");
		sb.append("<PartiallyLoadInfo allItemCount=\"").append(hits.size()).append("\" startItemIndex=\"")
				.append(from).append("\" endItemIndex=\"").append(to).append("\"/>");
		sb.append("<FieldList><Field name=\"title\" textcolor=\"#222222\" sortable=\"true\" prefix=\"\"/>")
				.append("<Field name=\"subtitle\" textcolor=\"#666666\" sortable=\"false\" prefix=\"\"/>")
				// a list shown as sections draws each card's picture; other styles show every field as text
				.append(page[4].equals("section-page") ? "<Field name=\"image\" textcolor=\"#222222\" sortable=\"false\" prefix=\"\"/>" : "")
				.append("</FieldList>");
		if (privatePage) {
			sb.append("<LoginInfo logined=\"").append(loggedIn).append("\" display=\"true\" name=\"")
					.append(loggedIn ? StandInServer.xml(LibraryService.reader(account, params.get("password"))[2]) : "")
					.append("\" tokenId=\"").append(loggedIn ? "token-" + account : "").append("\"/>");
		} else if ("Y".equals(params.get("showXCat")) || !page[4].isEmpty()) {
			sb.append("<CatList displayType=\"").append(page[4]).append("\" allArticleTab=\"first\">");
			for (Map.Entry<String, String> cat : cats.entrySet()) {
				sb.append("<CatItem><CatCode>").append(cat.getKey()).append("</CatCode><CatName>")
						.append(StandInServer.xml(cat.getValue())).append("</CatName><CatCount>")
						.append(catCounts.get(cat.getKey())).append("</CatCount>")
						.append(catImages.getOrDefault(cat.getKey(), new StringBuilder())).append("</CatItem>");
			}
			sb.append("</CatList>");
		}
		sb.append("<Articles>");
		for (int i = from - 1; i < to; i++) {
			String[] a = hits.get(i);
			sb.append("<Article targetType=\"").append(a[5]).append("\" targetId=\"").append(a[6])
					.append("\" targetUrl=\"").append(StandInServer.xml(a[7])).append("\" targetPath=\"").append(a[8])
					.append("\" latitude=\"").append(a[9]).append("\" longitude=\"").append(a[10])
					.append("\" updateMode=\"updatable\"")
					// a library form names its module:method as the target id
					.append(a[5].equals("hylibForm") ? " module=\"" + a[6].split(":")[0] + "\" method=\"" + a[6].split(":")[1] + "\">" : ">")
					.append("<title>").append(StandInServer.xml(a[3])).append("</title>")
					.append("<subtitle>").append(StandInServer.xml(a[4])).append("</subtitle>")
					.append(a[11].isEmpty() ? "" : "<image>" + a[11] + "</image>")
					.append(privatePage ? "<itemAction type=\"delete\" url=\"delete?account=" + account + "&amp;msgId=" + a[6] + "\"/>" : "")
					.append("<CatCode>").append(a[1]).append("</CatCode></Article>");
		}
		return sb.append("</Articles></Page>").toString();
	}

	/** A content page with its tabs ("name:text|..."), and optional link, calendar and favourite actions. */
	private String contentPage(String xItem) throws IOException {
		// a reader's message comes as "<id>&tokenId=<token>" and is served to its reader's token only
		String[] idAndToken = xItem.split("&tokenId=", 2);
		for (String[] a : StandInServer.readTable("articles.tsv")) {
			if (a[0].equals("N1") && a[6].equals(idAndToken[0])
					&& (idAndToken.length < 2 || !idAndToken[1].equals("token-" + a[1]))) {
				return null;
			}
		}
		for (String[] c : StandInServer.readTable("contents.tsv")) {
			if (!c[0].equals(idAndToken[0])) {
				continue;
			}
			StringBuilder sb = new StringBuilder("<Page><UnitName>").append(StandInServer.xml(c[1])).append("</UnitName>");
			sb.append("<Content xURL=\"http://127.0.0.1:8765/wsxd/cp.asp?xItem=").append(c[0]).append("\">")
					.append("<Title>").append(StandInServer.xml(c[1])).append("</Title>")
					.append("<Text>").append(StandInServer.xml(c[2])).append("</Text>");
			if (!c[3].isEmpty()) {
				for (String tab : c[3].split("\\|")) {
					String[] parts = tab.split(":", 2);
					sb.append("<Tab><TabName>").append(StandInServer.xml(parts[0])).append("</TabName><Text>")
							.append(StandInServer.xml(parts[1])).append("</Text></Tab>");
				}
			}
			sb.append("</Content><Actions>");
			if (!c[7].isEmpty()) {
				sb.append("<Action type=\"url\" targetUrl=\"").append(c[7]).append("\"><ActionName>前往網站</ActionName></Action>");
			}
			if (!c[4].isEmpty()) {
				sb.append("<Action type=\"addToCalendar\"><ActionName>加入行事曆</ActionName><EventTitle>")
						.append(StandInServer.xml(c[4])).append("</EventTitle><EventTime>")
						.append(java.time.LocalDate.now().plusDays(Integer.parseInt(c[5]))).append("</EventTime></Action>");
			}
			if (!c[6].isEmpty()) {
				sb.append("<Action type=\"myFavorite\"><ActionName>加入收藏</ActionName><NodeType>").append(c[6])
						.append("</NodeType></Action>");
			}
			return sb.append("</Actions></Page>").toString();
		}
		return null;
	}
}
