/*
 * Stand-in library server: data_source + "Module:Method" [&id=&pw=] {&parameter=name:value}, GET or
 * POST. Answers from the data files (the library's own list pages, GIPInfoModel:LP, as the content server's): the branches (branches.tsv), the readers with their loans and
 * reservations (readers.tsv, loans.tsv, reservations.tsv) and the news (news.tsv, dated in days from
 * today).
 */
package standin;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class LibraryService implements HttpHandler {

	/** Each reader's choice of the due-date notice (the option index). */
	private static final Map<String, String> noticeDays = java.util.Collections.synchronizedMap(new LinkedHashMap<String, String>());

	public static Map<String, String> noticeDays() {
		return noticeDays;
	}

	/** The card applications received, each as its form fields. */
	private static final List<Map<String, String>> applications = java.util.Collections.synchronizedList(
			new java.util.ArrayList<Map<String, String>>());

	public static List<Map<String, String>> applications() {
		return applications;
	}

	/** The readers' loans as they change: readerId, barcode, bookId, title, dueDayOffset. */
	private static List<String[]> loans;

	private static synchronized List<String[]> loans() throws IOException {
		if (loans == null) {
			loans = new java.util.ArrayList<String[]>(StandInServer.readTable("loans.tsv"));
		}
		return loans;
	}

	/** The readers' reservations as they change: readerId, bookId, title, status. */
	private static List<String[]> reservations;

	private static synchronized List<String[]> reservations() throws IOException {
		if (reservations == null) {
			reservations = new java.util.ArrayList<String[]>(StandInServer.readTable("reservations.tsv"));
		}
		return reservations;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = StandInServer.params(exchange);
		String action = params.getOrDefault("action", "");
		String answer;
		switch (action) {
		case "LBSInfolModel:KeepsiteInfo":
			answer = keepSiteInfo();
			break;
		case "ReaderInfoModel:ReaderLogin":
			answer = readerLogin(params.get("id"), params.get("pw"));
			break;
		case "ReaderInfoModel:GIPNewsLP":
			answer = news(null, null);
			break;
		case "ReaderInfoModel:userInfoFunctions":
			answer = reader(params.get("id"), params.get("pw")) == null ? "<root status=\"fail\"><msg>請先登入</msg></root>"
					: "<root status=\"success\"><display><field tag=\"functionName\" type=\"title\"></field></display><rows>"
							+ "<row targetType=\"hylib\" module=\"ReaderInfoModel\" method=\"BookBorrowList\" needLogin=\"true\">"
							+ "<functionName>借閱紀錄</functionName></row>"
							+ "<row targetType=\"hylib\" module=\"ReaderInfoModel\" method=\"Logout\" needLogin=\"true\">"
							+ "<functionName>帳號登出</functionName></row></rows>"
							+ "<SettingsOnRows><Setting name=\"到期通知提醒\" defaultValue=\"" + noticeDays.getOrDefault(params.get("id"), "1")
							+ "\" submitModule=\"ReaderInfoModel\" submitMethod=\"SetNoticeDays\"><option text=\"不通知\" value=\"0\"/>"
							+ "<option text=\"3天前\" value=\"1\"/><option text=\"7天前\" value=\"2\"/></Setting></SettingsOnRows></root>";
			break;
		case "ReaderInfoModel:SetNoticeDays":
			if (reader(params.get("id"), params.get("pw")) == null) {
				answer = "<root status=\"fail\"><msg>請先登入</msg></root>";
			} else {
				noticeDays.put(params.get("id"), parameters(params).get("value"));
				answer = "<root status=\"success\"><msg>設定完成</msg></root>";
			}
			break;
		case "ReaderInfoModel:BookReserveList":
			answer = reservations(params.get("id"), params.get("pw"));
			break;
		case "ReaderInfoModel:CancelReserve":
			answer = cancelReservation(params.get("id"), params.get("pw"), parameters(params).get("bookId"));
			break;
		case "ReaderInfoModel:Renew":
			answer = renew(params.get("id"), params.get("pw"), parameters(params).get("barcode"));
			break;
		case "ReaderOperationsModel:GetBookAndCheckCanLendUsingBarcode":
			answer = copyForLending(parameters(params).get("barcode"));
			break;
		case "ReaderOperationsModel:BorrowBook":
			answer = borrow(params.get("id"), params.get("pw"), parameters(params).get("barcode"));
			break;
		case "BookSearchModel:ReaderRegistrationForm":
			answer = "<root status=\"success\"><InsertAction name=\"線上辦證\" submitModule=\"ReaderInfoModel\" submitMethod=\"ApplyCard\">"
					+ "<tabs id=\"cardType\" text=\"證別\"><tab id=\"adult\" text=\"一般讀者\">"
					+ "<field name=\"name\" text=\"姓名\" type=\"text\" required=\"true\" readonly=\"false\" defaultValue=\"\"/>"
					+ "<field name=\"email\" text=\"電子郵件\" type=\"text\" required=\"false\" readonly=\"false\" defaultValue=\"\"/>"
					+ "</tab></tabs></InsertAction></root>";
			break;
		case "ReaderInfoModel:ApplyCard":
			Map<String, String> form = parameters(params);
			if (form.getOrDefault("name", "").isEmpty()) {
				answer = "<root status=\"fail\" messageType=\"error\"><msg>請填寫姓名</msg></root>";
			} else {
				applications.add(form);
				answer = "<root status=\"success\"><msg>申請已送出，請攜帶證件至服務台領證</msg></root>";
			}
			break;
		case "BookSearchModel:GetBookDetail":
			answer = bookDetail(parameters(params).get("id"));
			break;
		case "BookSearchModel:GetHoldByBid":
			answer = holdingList(parameters(params).get("id"));
			break;
		case "BookSearchModel:GetAtLibHoldByBid":
			answer = holdings(parameters(params).get("id"));
			break;
		case "GIPInfoModel:LP":
			Map<String, String> node = new LinkedHashMap<String, String>();
			node.put("ctNode", parameters(params).get("nodeID"));
			answer = ContentService.listPage(node);
			break;
		case "BookSearchModel:BookQueryItems":
			answer = queryItems();
			break;
		case "BookSearchModel:SpecialClassInfo":
			answer = courses();
			break;
		case "BookSearchModel:NewBookList":
			answer = newBooks();
			break;
		case "BookSearchModel:SClassBookSearchHoldResult":
			answer = courseBooks(parameters(params).get("scId"));
			break;
		case "BookSearchModel:BookQuery":
			answer = bookQuery(parameters(params));
			break;
		case "ReaderInfoModel:BookBorrowList":
			answer = loans(params.get("id"), params.get("pw"));
			break;
		case "LBSInfolModel:TPLibraryNewsList":
			Map<String, String> parameters = parameters(params);
			answer = news(parameters.get("beginDate"), parameters.get("keepsiteId"));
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

	/** The reader with this id and password, or null. */
	static String[] reader(String id, String pw) throws IOException {
		for (String[] r : StandInServer.readTable("readers.tsv")) {
			if (r[0].equals(id) && r[1].equals(pw)) {
				return r;
			}
		}
		return null;
	}

	/** Checks the password; the counts are the reader's loans due within 3 days, overdue, and reservations arrived. */
	private String readerLogin(String id, String pw) throws IOException {
		String[] reader = reader(id, pw);
		if (reader == null) {
			return "<Root status=\"fail\" />";
		}
		int dueSoon = 0, overdue = 0, arrived = 0;
		for (String[] loan : loans()) {
			if (loan[0].equals(id)) {
				int days = Integer.parseInt(loan[4]);
				if (days < 0) {
					overdue++;
				} else if (days <= 3) {
					dueSoon++;
				}
			}
		}
		for (String[] r : reservations()) {
			if (r[0].equals(id) && r[3].equals("arrived")) {
				arrived++;
			}
		}
		return "<Root status=\"success\" readerName=\"" + StandInServer.xml(reader[2]) + "\">"
				+ (reader[3].isEmpty() ? "" : "<alertMsg>" + StandInServer.xml(reader[3]) + "</alertMsg>")
				+ "<email>" + StandInServer.xml(reader[4]) + "</email><phoneNumber>" + StandInServer.xml(reader[5]) + "</phoneNumber>"
				+ "<BookDeadlineList count=\"" + dueSoon + "\"/><BookClaimList count=\"" + overdue + "\"/>"
				+ "<BookArrive count=\"" + arrived + "\"/></Root>";
	}

	/** News of the week from beginDate (yyyy/MM/dd), or all; of one branch, or all. */
	private String news(String beginDate, String keepsiteId) throws IOException {
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy/MM/dd");
		LocalDate begin = beginDate == null ? null : LocalDate.parse(beginDate, format);
		StringBuilder sb = new StringBuilder("<root>");
		for (String[] n : StandInServer.readTable("news.tsv")) {
			LocalDate date = LocalDate.now().plusDays(Integer.parseInt(n[4]));
			if (begin != null && (date.isBefore(begin) || date.isAfter(begin.plusDays(6)))) {
				continue;
			}
			if (keepsiteId != null && !keepsiteId.equals(n[0])) {
				continue;
			}
			sb.append("<Row targetUrl=\"").append(StandInServer.xml(n[5])).append("\" targetType=\"url\">")
					.append("<tabName>").append(StandInServer.xml(n[1])).append("</tabName>")
					.append("<title>").append(StandInServer.xml(n[2])).append("</title>")
					.append("<devisionName>").append(StandInServer.xml(n[3])).append("</devisionName>")
					.append("<postDate>").append(date.format(format)).append("</postDate></Row>");
		}
		return sb.append("</root>").toString();
	}

	/** The reader's loans as a list page: title, due date and barcode; a wrong password is refused. */
	private String loans(String id, String pw) throws IOException {
		if (reader(id, pw) == null) {
			return "<root status=\"fail\"><msg>請先登入</msg></root>";
		}
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy/MM/dd");
		StringBuilder rows = new StringBuilder();
		int count = 0;
		for (String[] loan : loans()) {
			if (loan[0].equals(id)) {
				count++;
				rows.append("<row><title>").append(StandInServer.xml(loan[3])).append("</title><dueDate>")
						.append(LocalDate.now().plusDays(Integer.parseInt(loan[4])).format(format))
						.append("</dueDate><barcode>").append(loan[1]).append("</barcode></row>");
			}
		}
		return "<root status=\"success\"><display><field tag=\"title\" type=\"title\"></field>"
				+ "<field tag=\"dueDate\" type=\"normal\">到期日</field><field tag=\"barcode\" type=\"normal\">條碼</field>"
				+ "</display><rows data-count=\"" + count + "\">" + rows + "</rows>"
				+ "<BatchActions disabled=\"false\" disabledMessage=\"\"><BatchAction name=\"續借\" submitModule=\"ReaderInfoModel\""
				+ " submitMethod=\"Renew\" type=\"\" confirmText=\"確定續借所選的書？\"><KeyAttribute>barcode</KeyAttribute></BatchAction>"
				+ "</BatchActions></root>";
	}

	/** Renews the chosen loans by 14 days; an overdue loan is not renewed. */
	private String renew(String id, String pw, String barcodes) throws IOException {
		if (reader(id, pw) == null) {
			return "<root status=\"fail\"><msg>請先登入</msg></root>";
		}
		int renewed = 0, refused = 0;
		synchronized (LibraryService.class) {
			for (String[] loan : loans()) {
				if (loan[0].equals(id) && barcodes != null && java.util.Arrays.asList(barcodes.split(",")).contains(loan[1])) {
					int days = Integer.parseInt(loan[4]);
					if (days < 0) {
						refused++;
					} else {
						loan[4] = String.valueOf(days + 14);
						renewed++;
					}
				}
			}
		}
		return "<root status=\"" + (renewed > 0 ? "success" : "fail") + "\"><msg>續借成功 " + renewed + " 筆"
				+ (refused > 0 ? "，逾期 " + refused + " 筆無法續借" : "") + "</msg></root>";
	}

	/** The reader's reservations, each with the action that cancels it. */
	private String reservations(String id, String pw) throws IOException {
		if (reader(id, pw) == null) {
			return "<root status=\"fail\"><msg>請先登入</msg></root>";
		}
		StringBuilder rows = new StringBuilder();
		int count = 0;
		synchronized (LibraryService.class) {
			for (String[] r : reservations()) {
				if (r[0].equals(id)) {
					count++;
					rows.append("<row><title>").append(StandInServer.xml(r[2])).append("</title><status>")
							.append(r[3].equals("arrived") ? "已到館" : "預約中").append("</status><itemActions>")
							.append("<itemAction name=\"取消預約\" module=\"ReaderInfoModel\" method=\"CancelReserve\" type=\"delete\"")
							.append(" confirmText=\"確定取消預約？\" needLogin=\"true\" disabled=\"false\" disabledMessage=\"\">")
							.append("<param name=\"bookId\" value=\"").append(r[1]).append("\"/></itemAction></itemActions></row>");
				}
			}
		}
		return "<root status=\"success\"><display><field tag=\"title\" type=\"title\"></field>"
				+ "<field tag=\"status\" type=\"normal\">狀態</field></display><rows data-count=\"" + count + "\">"
				+ rows + "</rows></root>";
	}

	private String cancelReservation(String id, String pw, String bookId) throws IOException {
		if (reader(id, pw) == null) {
			return "<root status=\"fail\"><msg>請先登入</msg></root>";
		}
		synchronized (LibraryService.class) {
			boolean removed = reservations().removeIf(r -> r[0].equals(id) && r[1].equals(bookId));
			return removed ? "<root status=\"success\"><msg>已取消預約</msg></root>"
					: "<root status=\"fail\" messageType=\"error\"><msg>查無此預約</msg></root>";
		}
	}

	/** The copy with this barcode and its book, or null: barcode, bookId, keepsiteId, callNo, title, author. */
	private static String[] copy(String barcode) throws IOException {
		for (String[] c : StandInServer.readTable("copies.tsv")) {
			if (c[0].equals(barcode)) {
				for (String[] b : StandInServer.readTable("books.tsv")) {
					if (b[0].equals(c[1])) {
						return new String[] { c[0], c[1], c[2], c[3], b[1], b[2] };
					}
				}
			}
		}
		return null;
	}

	private static boolean onLoan(String barcode) throws IOException {
		for (String[] loan : loans()) {
			if (loan[1].equals(barcode)) {
				return true;
			}
		}
		return false;
	}

	/** The book of a scanned copy, with the borrow action while the copy is on the shelf. */
	private String copyForLending(String barcode) throws IOException {
		String[] copy = copy(barcode);
		if (copy == null) {
			return "<root status=\"fail\"><msg>查無此館藏條碼</msg><rows data-count=\"0\"></rows></root>";
		}
		String action = onLoan(barcode) ? "" : "<itemActions><itemAction name=\"借閱\" module=\"ReaderOperationsModel\""
				+ " method=\"BorrowBook\" type=\"update\" needLogin=\"true\" disabled=\"false\" disabledMessage=\"\">"
				+ "<param name=\"barcode\" value=\"" + barcode + "\"/></itemAction></itemActions>";
		return "<root status=\"success\"><display><field tag=\"title\" type=\"title\"></field>"
				+ "<field tag=\"author\" type=\"normal\">作者</field><field tag=\"callNo\" type=\"normal\">索書號</field></display>"
				+ "<rows data-count=\"1\"><row><title>" + StandInServer.xml(copy[4]) + "</title><author>" + StandInServer.xml(copy[5])
				+ "</author><callNo>" + StandInServer.xml(copy[3]) + "</callNo>" + action + "</row></rows></root>";
	}

	/** Lends the copy to the reader for 14 days; a copy already on loan is refused with holdId -1. */
	private String borrow(String id, String pw, String barcode) throws IOException {
		String[] copy = copy(barcode);
		if (reader(id, pw) == null || copy == null) {
			return "<root status=\"fail\"><holdId>-1</holdId><msg>無法借閱</msg></root>";
		}
		synchronized (LibraryService.class) {
			if (onLoan(barcode)) {
				return "<root status=\"fail\"><holdId>-1</holdId><msg>此書已借出</msg></root>";
			}
			loans().add(new String[] { id, barcode, copy[1], copy[4], "14" });
			return "<root status=\"success\"><holdId>" + loans().size() + "</holdId><barcode>" + barcode + "</barcode><returnDate>"
					+ LocalDate.now().plusDays(14).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + "</returnDate></root>";
		}
	}

	/** A book's record with its reserve action (which names the book by id). */
	private String bookDetail(String bookId) throws IOException {
		for (String[] b : StandInServer.readTable("books.tsv")) {
			if (b[0].equals(bookId)) {
				return "<root status=\"success\"><display><field tag=\"title\" type=\"title\"></field>"
						+ "<field tag=\"author\" type=\"normal\">作者</field><field tag=\"isbn\" type=\"normal\">ISBN</field>"
						+ "<field tag=\"publisher\" type=\"normal\">出版者</field></display><rows data-count=\"1\"><row>"
						+ "<title>" + StandInServer.xml(b[1]) + "</title><author>" + StandInServer.xml(b[2]) + "</author><isbn>" + b[3]
						+ "</isbn><publisher>" + StandInServer.xml(b[4]) + "</publisher><itemActions><itemAction name=\"預約\""
						+ " module=\"ReaderInfoModel\" method=\"BookReservedAdd\" type=\"update\" needLogin=\"true\" disabled=\"false\""
						+ " disabledMessage=\"\"><param name=\"id\" value=\"" + b[0] + "\"/></itemAction>"
						+ "<itemAction name=\"館藏(" + copies(b[0]).size() + ")\" module=\"BookSearchModel\" method=\"GetHoldByBid\""
						+ " type=\"\" needLogin=\"false\" disabled=\"false\" disabledMessage=\"\"><param name=\"id\" value=\"" + b[0] + "\"/></itemAction>"
						+ "<itemAction name=\"分享\" module=\"BookSearchModel\" method=\"share\" type=\"\" needLogin=\"false\" disabled=\"false\""
						+ " disabledMessage=\"\"><param name=\"url\" value=\"http://127.0.0.1:8765/pages/book_" + b[0] + ".html\"/></itemAction>"
						+ "</itemActions></row></rows></root>";
			}
		}
		return "<root status=\"fail\"><msg>查無書目</msg><rows data-count=\"0\"></rows></root>";
	}

	/** The branches that hold a copy of the book. */
	private String holdings(String bookId) throws IOException {
		StringBuilder rows = new StringBuilder();
		for (String[] c : StandInServer.readTable("copies.tsv")) {
			if (c[1].equals(bookId)) {
				rows.append("<row><KeepSiteId>").append(c[2]).append("</KeepSiteId><callNo>").append(StandInServer.xml(c[3]))
						.append("</callNo></row>");
			}
		}
		return "<root status=\"success\"><rows>" + rows + "</rows></root>";
	}

	/** The search fields and the branches a search can be narrowed to. */
	private String queryItems() throws IOException {
		StringBuilder sb = new StringBuilder("<root><items id=\"field\" multiSection=\"false\"><item value=\"TITLE\" text=\"題名\"/>"
				+ "<item value=\"AUTHOR\" text=\"作者\"/><item value=\"ISBN\" text=\"ISBN\"/></items>"
				+ "<items id=\"keepsite\" multiSection=\"true\" multiValueSeperator=\",\"><item value=\"ALL\" text=\"全部\"/>");
		for (String[] b : StandInServer.readTable("branches.tsv")) {
			sb.append("<item value=\"").append(b[3]).append("\" text=\"").append(StandInServer.xml(b[0])).append("\"/>");
		}
		return sb.append("</items></root>").toString();
	}

	private String courses() throws IOException {
		StringBuilder sb = new StringBuilder("<root>");
		for (String[] c : StandInServer.readTable("courses.tsv")) {
			sb.append("<row><scId>").append(c[0]).append("</scId><className>").append(StandInServer.xml(c[1]))
					.append("</className><orgName>").append(StandInServer.xml(c[2])).append("</orgName><teacherName>")
					.append(StandInServer.xml(c[3])).append("</teacherName><count>").append(c[4].split(",").length)
					.append("</count></row>");
		}
		return sb.append("</root>").toString();
	}

	/** The three newest books, with covers. */
	private String newBooks() throws IOException {
		List<String[]> books = StandInServer.readTable("books.tsv");
		StringBuilder rows = new StringBuilder();
		for (int i = Math.max(0, books.size() - 3), n = 1; i < books.size(); i++, n++) {
			String[] b = books.get(i);
			rows.append("<row targetType=\"hylib\" module=\"BookSearchModel\" method=\"GetBookDetail\"><title>")
					.append(StandInServer.xml(b[1])).append("</title><sid>").append(b[0]).append("</sid><imgUrl>http://127.0.0.1:8765/covers/ebook_")
					.append(n).append(".png</imgUrl><params><param name=\"id\" value=\"").append(b[0]).append("\"/></params></row>");
		}
		return "<root status=\"success\"><display><field tag=\"title\" type=\"title\"></field></display><rows data-count=\"3\">"
				+ rows + "</rows></root>";
	}

	/** Books whose chosen field holds the input, on the chosen branches, sorted and paged. */
	private String bookQuery(Map<String, String> query) throws IOException {
		String input = query.getOrDefault("input", "");
		int column = "AUTHOR".equals(query.get("field")) ? 2 : "ISBN".equals(query.get("field")) ? 3 : 1;
		String keepsites = query.getOrDefault("keepsite", "ALL");
		List<String[]> hits = new java.util.ArrayList<String[]>();
		for (String[] b : StandInServer.readTable("books.tsv")) {
			if (!b[column].contains(input)) {
				continue;
			}
			boolean held = keepsites.equals("ALL") || keepsites.isEmpty();
			for (String[] c : StandInServer.readTable("copies.tsv")) {
				held |= c[1].equals(b[0]) && java.util.Arrays.asList(keepsites.split(",")).contains(c[2]);
			}
			if (held) {
				hits.add(b);
			}
		}
		int sortColumn = "AUTHOR".equals(query.get("sortfield")) ? 2 : 1;
		hits.sort((a, b) -> a[sortColumn].compareTo(b[sortColumn]) * ("1".equals(query.get("sorttype")) ? -1 : 1));
		int page = Integer.parseInt(query.getOrDefault("nowpage", "1"));
		int size = Integer.parseInt(query.getOrDefault("pagesize", "10"));
		StringBuilder rows = new StringBuilder();
		for (int i = (page - 1) * size; i < Math.min(hits.size(), page * size); i++) {
			String[] b = hits.get(i);
			rows.append("<row targetType=\"hylib\" module=\"BookSearchModel\" method=\"GetBookDetail\"><title>")
					.append(StandInServer.xml(b[1])).append("</title><author>").append(StandInServer.xml(b[2]))
					.append("</author><params><param name=\"id\" value=\"").append(b[0]).append("\"/></params></row>");
		}
		return "<root status=\"success\"><display><field tag=\"title\" type=\"title\"></field><field tag=\"author\" type=\"normal\">作者</field>"
				+ "</display><SortableFields><field paramName=\"TITLE\" name=\"題名\"/><field paramName=\"AUTHOR\" name=\"作者\"/></SortableFields>"
				+ "<rows data-count=\"" + hits.size() + "\">" + rows + "</rows></root>";
	}

	/** The books reserved for a course. */
	private String courseBooks(String scId) throws IOException {
		List<String> bookIds = new java.util.ArrayList<String>();
		for (String[] c : StandInServer.readTable("courses.tsv")) {
			if (c[0].equals(scId)) {
				bookIds = java.util.Arrays.asList(c[4].split(","));
			}
		}
		StringBuilder rows = new StringBuilder();
		int count = 0;
		for (String[] b : StandInServer.readTable("books.tsv")) {
			if (bookIds.contains(b[0])) {
				count++;
				rows.append("<row targetType=\"hylib\" module=\"BookSearchModel\" method=\"GetBookDetail\"><title>")
						.append(StandInServer.xml(b[1])).append("</title><params><param name=\"id\" value=\"").append(b[0])
						.append("\"/></params></row>");
			}
		}
		return "<root status=\"success\"><display><field tag=\"title\" type=\"title\"></field></display><rows data-count=\""
				+ count + "\">" + rows + "</rows></root>";
	}

	/** The copies of a book: barcode, bookId, keepsiteId, callNo. */
	private static List<String[]> copies(String bookId) throws IOException {
		List<String[]> copies = new java.util.ArrayList<String[]>();
		for (String[] c : StandInServer.readTable("copies.tsv")) {
			if (c[1].equals(bookId)) {
				copies.add(c);
			}
		}
		return copies;
	}

	/** A book's copies with their branch, call number and whether they are on the shelf. */
	private String holdingList(String bookId) throws IOException {
		StringBuilder rows = new StringBuilder();
		List<String[]> copies = copies(bookId);
		for (String[] c : copies) {
			String branch = c[2];
			for (String[] b : StandInServer.readTable("branches.tsv")) {
				if (b[3].equals(c[2])) {
					branch = b[0];
				}
			}
			rows.append("<row><branch>").append(StandInServer.xml(branch)).append("</branch><callNo>").append(StandInServer.xml(c[3]))
					.append("</callNo><status>").append(onLoan(c[0]) ? "借出" : "在架上").append("</status><KeepSiteId>").append(c[2])
					.append("</KeepSiteId></row>");
		}
		return "<root status=\"success\"><display><field tag=\"branch\" type=\"title\"></field><field tag=\"callNo\" type=\"normal\">索書號</field>"
				+ "<field tag=\"status\" type=\"normal\">狀態</field></display><rows data-count=\"" + copies.size() + "\">" + rows + "</rows></root>";
	}
}
