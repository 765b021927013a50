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
			answer = holdingList(parameters(params).get("id"), parameters(params).getOrDefault("ksCode", "ALL"));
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
		case "BookSearchModel:NewBookQueryItems":
			answer = newBookQueryForm();
			break;
		case "BookSearchModel:NewBookQuery":
			answer = newBookQuery(params);
			break;
		case "ReaderInfoModel:MyCollectionQueryItems":
			answer = collectionForm(params.get("id"), params.get("pw"), parameters(params).get("id"));
			break;
		case "ReaderInfoModel:CollectionAdd":
			answer = addToCollection(params.get("id"), params.get("pw"), parameters(params));
			break;
		case "BookSearchModel:GetReserveHoldByMarcId":
			answer = holdingList(parameters(params).get("id"), "ALL", "預約", "ReserveBook");
			break;
		case "BookSearchModel:GetIllHoldByMarcId":
			answer = holdingList(parameters(params).get("id"), "ALL", "請書", "IllRequest");
			break;
		case "ReaderInfoModel:ReserveBook":
		case "ReaderInfoModel:IllRequest":
			answer = request(action.substring(action.indexOf(':') + 1), params.get("id"), params.get("pw"), parameters(params));
			break;
		case "ReaderInfoModel:BookReservedAdd":
			answer = reserveForm(params.get("id"), params.get("pw"), parameters(params).get("id"));
			break;
		case "ReaderInfoModel:ReserveItems":
			answer = reserveItems(params.get("id"), params.get("pw"), parameters(params));
			break;
		case "ReaderInfoModel:BookVote":
			answer = vote(parameters(params));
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

	/** A book's record with its actions, each naming the book by id. */
	private String bookDetail(String bookId) throws IOException {
		for (String[] b : StandInServer.readTable("books.tsv")) {
			if (b[0].equals(bookId)) {
				return "<root status=\"success\"><display><field tag=\"title\" type=\"title\"></field>"
						+ "<field tag=\"author\" type=\"normal\">作者</field><field tag=\"isbn\" type=\"normal\">ISBN</field>"
						+ "<field tag=\"publisher\" type=\"normal\">出版者</field></display><rows data-count=\"1\"><row>"
						+ "<title>" + StandInServer.xml(b[1]) + "</title><author>" + StandInServer.xml(b[2]) + "</author><isbn>" + b[3]
						+ "</isbn><publisher>" + StandInServer.xml(b[4]) + "</publisher><itemActions>"
						+ "<itemAction name=\"加到我的書包\" module=\"ReaderInfoModel\" method=\"MyCollectionQueryItems\" type=\"\" needLogin=\"true\""
						+ " disabled=\"false\" disabledMessage=\"\"><param name=\"id\" value=\"" + b[0] + "\"/></itemAction>"
						+ "<itemAction name=\"請書\" module=\"BookSearchModel\" method=\"GetIllHoldByMarcId\" type=\"\" needLogin=\"true\""
						+ " disabled=\"false\" disabledMessage=\"\"><param name=\"id\" value=\"" + b[0] + "\"/></itemAction>"
						+ "<itemAction name=\"預約\" module=\"BookSearchModel\" method=\"GetReserveHoldByMarcId\" type=\"\" needLogin=\"true\""
						+ " disabled=\"false\" disabledMessage=\"\"><param name=\"id\" value=\"" + b[0] + "\"/></itemAction>"
						+ "<itemAction name=\"預約\""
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

	/** The branches that hold a copy of the book at the library, copies on loan left out. */
	private String holdings(String bookId) throws IOException {
		StringBuilder rows = new StringBuilder();
		for (String[] c : StandInServer.readTable("copies.tsv")) {
			if (c[1].equals(bookId) && !onLoan(c[0])) {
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
		return bookList(hits, query);
	}

	/** Books as a result list, sorted by the chosen field and paged. */
	private String bookList(List<String[]> hits, Map<String, String> query) {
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

	/** A book's copies at one branch (ALL: every branch), with the branches to filter by. */
	private String holdingList(String bookId, String ksCode) throws IOException {
		StringBuilder filter = new StringBuilder("<filterFields name=\"館藏地篩選\" defaultValue=\"" + ksCode + "\"><item value=\"ALL\" text=\"全部\"/>");
		for (String[] b : StandInServer.readTable("branches.tsv")) {
			filter.append("<item value=\"").append(b[3]).append("\" text=\"").append(StandInServer.xml(b[0])).append("\"/>");
		}
		return holdingList(bookId, ksCode, null, null).replace("<rows", filter + "</filterFields><rows");
	}

	/**
	 * A book's copies (at one branch, or ALL) with their branch, call number and whether they are on the shelf; with an
	 * action, each copy offers it (a reservation also asks how to notify and where to pick up).
	 */
	private String holdingList(String bookId, String ksCode, String actionName, String method) throws IOException {
		StringBuilder rows = new StringBuilder();
		List<String[]> copies = copies(bookId);
		copies.removeIf(c -> !ksCode.equals("ALL") && !c[2].equals(ksCode));
		for (String[] c : copies) {
			rows.append("<row><branch>").append(StandInServer.xml(branchName(c[2]))).append("</branch><callNo>").append(StandInServer.xml(c[3]))
					.append("</callNo><status>").append(onLoan(c[0]) ? "借出" : "在架上").append("</status><KeepSiteId>").append(c[2])
					.append("</KeepSiteId>");
			if (method != null) {
				rows.append("<itemActions><itemAction name=\"").append(actionName).append("\" module=\"ReaderInfoModel\" method=\"")
						.append(method).append("\" type=\"update\" needLogin=\"true\" disabled=\"false\" disabledMessage=\"\"")
						.append(method.equals("IllRequest") ? " confirmText=\"確定申請調閱此冊？\">" : ">")
						.append("<param name=\"barcode\" value=\"").append(c[0]).append("\"/><param name=\"bookId\" value=\"").append(bookId)
						.append("\"/>").append(method.equals("IllRequest") ? "" : "<InputFields><field name=\"notify\" text=\"到館通知\""
								+ " type=\"select\" required=\"true\" readonly=\"false\" defaultValue=\"email\"><option text=\"電子郵件\""
								+ " value=\"email\"/><option text=\"簡訊\" value=\"sms\"/></field></InputFields>")
						.append("</itemAction></itemActions>");
			}
			rows.append("</row>");
		}
		StringBuilder pickup = new StringBuilder("<Items parameterName=\"pickupKs\">");
		for (String[] b : StandInServer.readTable("branches.tsv")) {
			pickup.append("<Item value=\"").append(b[3]).append("\" text=\"").append(StandInServer.xml(b[0])).append("\"/>");
		}
		return "<root status=\"success\"><display><field tag=\"branch\" type=\"title\"></field><field tag=\"callNo\" type=\"normal\">索書號</field>"
				+ "<field tag=\"status\" type=\"normal\">狀態</field></display><rows data-count=\"" + copies.size() + "\">" + rows + "</rows>"
				+ ("ReserveBook".equals(method) ? pickup + "</Items>" : "") + "</root>";
	}

	private static String branchName(String keepsiteId) throws IOException {
		for (String[] b : StandInServer.readTable("branches.tsv")) {
			if (b[3].equals(keepsiteId)) {
				return b[0];
			}
		}
		return keepsiteId;
	}

	/** The book with this id (bookId, title, author, isbn, publisher, arrivedDaysAgo), or null. */
	private static String[] book(String bookId) throws IOException {
		for (String[] b : StandInServer.readTable("books.tsv")) {
			if (b[0].equals(bookId)) {
				return b;
			}
		}
		return null;
	}

	/** The values a repeated "parameter" name carries, in order. */
	private static List<String> values(Map<String, String> params, String name) {
		List<String> values = new java.util.ArrayList<String>();
		for (String p : params.getOrDefault("parameter", "").split("\n")) {
			if (p.startsWith(name + ":")) {
				values.add(p.substring(name.length() + 1));
			}
		}
		return values;
	}

	/** The new-arrivals query: the period and the branches to look in. */
	private String newBookQueryForm() throws IOException {
		return "<root status=\"success\"><QueryAction name=\"NewBookQueryItem\" submitModule=\"BookSearchModel\" submitMethod=\"NewBookQuery\">"
				+ "<tabs id=\"type\" text=\"資料類型\"><tab id=\"book\" text=\"圖書\">"
				+ "<field name=\"days\" text=\"到館期間\" type=\"select\" required=\"true\" readonly=\"false\" defaultValue=\"7\">"
				+ "<option text=\"一週內\" value=\"7\"/><option text=\"一個月內\" value=\"30\"/><option text=\"三個月內\" value=\"90\"/></field>"
				+ "<field name=\"keepsite\" text=\"館藏地\" type=\"keepSiteSelect\" required=\"false\" readonly=\"false\" defaultValue=\"\"/>"
				+ "</tab></tabs></QueryAction></root>";
	}

	/** Books that arrived within the chosen days and are held at one of the chosen branches (ALL: any). */
	private String newBookQuery(Map<String, String> params) throws IOException {
		Map<String, String> query = parameters(params);
		int days = Integer.parseInt(query.getOrDefault("days", "30"));
		List<String> keepsites = values(params, "keepsite");
		List<String[]> hits = new java.util.ArrayList<String[]>();
		for (String[] b : StandInServer.readTable("books.tsv")) {
			boolean held = keepsites.isEmpty() || keepsites.contains("ALL");
			for (String[] c : copies(b[0])) {
				held |= keepsites.contains(c[2]);
			}
			if (held && Integer.parseInt(b[5]) <= days) {
				hits.add(b);
			}
		}
		return bookList(hits, query);
	}

	/** The books the readers put in their bags: readerId, bookId, bag. */
	private static final List<String[]> collections = java.util.Collections.synchronizedList(new java.util.ArrayList<String[]>());

	/** The form that puts a book into one of the reader's bags or a new one. */
	private String collectionForm(String id, String pw, String bookId) throws IOException {
		if (reader(id, pw) == null) {
			return "<root status=\"fail\"><msg>請先登入</msg></root>";
		}
		StringBuilder bags = new StringBuilder();
		java.util.Set<String> names = new java.util.LinkedHashSet<String>();
		synchronized (collections) {
			for (String[] c : collections) {
				if (c[0].equals(id) && names.add(c[2])) {
					bags.append("<option text=\"").append(StandInServer.xml(c[2])).append("\" value=\"").append(StandInServer.xml(c[2])).append("\"/>");
				}
			}
		}
		return "<root status=\"success\"><InsertAction name=\"加到我的書包\" submitModule=\"ReaderInfoModel\" submitMethod=\"CollectionAdd\">"
				+ "<field name=\"id\" text=\"書目\" type=\"hidden\" required=\"true\" readonly=\"true\" defaultValue=\"" + bookId + "\"/>"
				+ "<field name=\"oldcate\" text=\"既有書包\" type=\"select\" required=\"false\" readonly=\"false\" defaultValue=\"\">" + bags
				+ "</field><field name=\"newcate\" text=\"或新增書包\" type=\"text\" required=\"false\" readonly=\"false\" defaultValue=\"\"/>"
				+ "</InsertAction></root>";
	}

	private String addToCollection(String id, String pw, Map<String, String> form) throws IOException {
		String bag = form.getOrDefault("newcate", "").isEmpty() ? form.getOrDefault("oldcate", "") : form.get("newcate");
		String[] book = book(form.get("id"));
		if (reader(id, pw) == null || book == null) {
			return "<root status=\"fail\"><msg>請先登入</msg></root>";
		}
		if (bag.isEmpty()) {
			return "<root status=\"fail\" messageType=\"error\"><msg>請選擇或輸入書包名稱</msg></root>";
		}
		synchronized (collections) {
			for (String[] c : collections) {
				if (c[0].equals(id) && c[1].equals(book[0]) && c[2].equals(bag)) {
					return "<root status=\"fail\" messageType=\"error\"><msg>此書已在書包「" + StandInServer.xml(bag) + "」</msg></root>";
				}
			}
			collections.add(new String[] { id, book[0], bag });
		}
		return "<root status=\"success\"><msg>已將「" + StandInServer.xml(book[1]) + "」加入書包「" + StandInServer.xml(bag) + "」</msg></root>";
	}

	/** Reserves a book to be picked up at the chosen branch, or asks for a copy from another branch. */
	private String request(String method, String id, String pw, Map<String, String> form) throws IOException {
		String[] copy = copy(form.getOrDefault("barcode", ""));
		if (reader(id, pw) == null || copy == null) {
			return "<root status=\"fail\"><msg>請先登入</msg></root>";
		}
		synchronized (LibraryService.class) {
			if (method.equals("IllRequest")) {
				if (onLoan(copy[0])) {
					return "<root status=\"fail\" messageType=\"error\"><msg>此冊已借出，無法請書</msg></root>";
				}
				return "<root status=\"success\"><msg>請書成功：" + StandInServer.xml(copy[4]) + "（" + copy[0] + "），書到館將通知您</msg></root>";
			}
			for (String[] r : reservations()) {
				if (r[0].equals(id) && r[1].equals(copy[1])) {
					return "<root status=\"fail\" messageType=\"error\"><msg>您已預約此書</msg></root>";
				}
			}
			reservations().add(new String[] { id, copy[1], copy[4], "waiting" });
		}
		return "<root status=\"success\"><msg>預約成功，取書館：" + StandInServer.xml(branchName(form.getOrDefault("pickupKs", copy[2])))
				+ "，到館以" + ("sms".equals(form.get("notify")) ? "簡訊" : "電子郵件") + "通知</msg></root>";
	}

	/** Each reader's default pickup branch. */
	private static final Map<String, String> defaultPickup = java.util.Collections.synchronizedMap(new LinkedHashMap<String, String>());

	/** The reservation form of a book: its copies to choose from and the pickup branch (the reader's default first). */
	private String reserveForm(String id, String pw, String bookId) throws IOException {
		String[] book = book(bookId);
		if (reader(id, pw) == null || book == null) {
			return "<root status=\"fail\"><msg>請先登入</msg></root>";
		}
		StringBuilder branches = new StringBuilder();
		for (String[] b : StandInServer.readTable("branches.tsv")) {
			branches.append("<option text=\"").append(StandInServer.xml(b[0])).append("\" value=\"").append(b[3]).append("\"/>");
		}
		StringBuilder items = new StringBuilder();
		for (String[] c : copies(bookId)) {
			items.append("<option text=\"").append(StandInServer.xml(branchName(c[2]) + " " + c[3])).append("\" value=\"").append(c[0]).append("\"/>");
		}
		// the client reads the author under the field name "anthor"
		return "<root status=\"success\"><OperationHint>請選擇取書館與要預約的冊次</OperationHint>"
				+ "<InsertAction name=\"預約\" submitModule=\"ReaderInfoModel\" submitMethod=\"ReserveItems\">"
				+ "<field name=\"titleId\" text=\"書目\" type=\"hidden\" required=\"true\" readonly=\"true\" defaultValue=\"" + book[0] + "\"/>"
				+ "<field name=\"title\" text=\"題名\" type=\"hidden\" required=\"false\" readonly=\"true\" defaultValue=\"" + StandInServer.xml(book[1]) + "\"/>"
				+ "<field name=\"anthor\" text=\"作者\" type=\"hidden\" required=\"false\" readonly=\"true\" defaultValue=\"" + StandInServer.xml(book[2]) + "\"/>"
				+ "<field name=\"pickupksCode\" text=\"取書館\" type=\"select\" required=\"true\" readonly=\"false\" defaultValue=\""
				+ defaultPickup.getOrDefault(id, "A") + "\">" + branches + "</field>"
				+ "<field name=\"itemId\" text=\"冊次\" type=\"select\" required=\"true\" readonly=\"false\" multiValueSeperator=\",\">" + items
				+ "</field></InsertAction></root>";
	}

	/** Reserves the chosen copies of a book for pickup at the branch, which may become the reader's default. */
	private String reserveItems(String id, String pw, Map<String, String> form) throws IOException {
		String[] book = book(form.getOrDefault("titleId", ""));
		String items = form.getOrDefault("itemId", "");
		if (reader(id, pw) == null || book == null || items.isEmpty()) {
			return "<root status=\"fail\" messageType=\"error\"><msg>預約失敗</msg></root>";
		}
		String pickup = form.get("pickupksCode");
		if ("T".equals(form.get("updateDefault"))) {
			defaultPickup.put(id, pickup);
		}
		synchronized (LibraryService.class) {
			reservations().add(new String[] { id, book[0], book[1], "waiting" });
		}
		return "<root status=\"success\"><msg>已預約「" + StandInServer.xml(book[1]) + "」" + items.split(",").length + " 冊，取書館："
				+ StandInServer.xml(branchName(pickup)) + ("T".equals(form.get("updateDefault")) ? "（已設為預設取書館）" : "") + "</msg></root>";
	}

	/** The votes for each book. */
	private static final Map<String, Integer> votes = java.util.Collections.synchronizedMap(new LinkedHashMap<String, Integer>());

	public static Map<String, Integer> votes() {
		return votes;
	}

	/** The book vote: without an answer the form (fetched and answered under the same method), with one a vote counted. */
	private String vote(Map<String, String> form) throws IOException {
		if (!form.containsKey("book")) {
			StringBuilder options = new StringBuilder();
			for (String[] b : StandInServer.readTable("books.tsv")) {
				options.append("<option text=\"").append(StandInServer.xml(b[1])).append("\" value=\"").append(b[0]).append("\"/>");
			}
			return "<root status=\"success\"><InsertAction name=\"年度好書票選\" submitModule=\"ReaderInfoModel\" submitMethod=\"BookVote\">"
					+ "<field name=\"book\" text=\"您最喜愛的書\" type=\"select\" required=\"true\" readonly=\"false\" defaultValue=\"\">" + options
					+ "</field><field name=\"reason\" text=\"推薦理由\" type=\"text\" required=\"false\" readonly=\"false\" defaultValue=\"\"/>"
					+ "</InsertAction></root>";
		}
		votes.merge(form.get("book"), 1, Integer::sum);
		return "<root status=\"success\"><msg>感謝投票</msg></root>";
	}
}
