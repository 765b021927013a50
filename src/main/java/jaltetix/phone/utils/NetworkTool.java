/*
 * Runs HTTP requests for the three public entry points, which differ only in the body they send
 * and in whether the reply is parsed as JSON or XML. All three go through request, which calls
 * fetch on a new thread. The result is posted to the main looper through the shared static
 * mainHandler. fetch chooses one of three ways to send the request: a JSON body, a form body, or
 * query parameters. delegate and tag are read when the result is delivered on the main thread, not
 * when the call is made.
 */
package jaltetix.phone.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;

/**
 * Fetches a URL on a worker thread and hands the result to delegate.httpDataGotten(url, dataType,
 * data, tag) on the UI thread: data is a JSONObject ("json") or a DOM Document ("xml"), and null
 * when the request or the parse failed. Params go into the query string of a GET and into a form
 * body of any other method.
 */
public class NetworkTool {

	public static final String DATA_TYPE_JSON = "json";
	public static final String DATA_TYPE_XML = "xml";

	/**
	 * It is read when the result arrives. A null delegate at that moment drops the result
	 * silently.
	 */
	public NetworkToolResponse delegate;
	/**
	 * It is passed back unchanged to httpDataGotten so the delegate can tell its requests apart.
	 */
	public Object tag;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void getJSONData(String url, String method, Map<String, String> params) {
		request(url, method, encodeParams(params), null, DATA_TYPE_JSON);
	}

	/**
	 * A null param means no body at all, so fetch takes the plain GET-style branch without a
	 * query.
	 */
	public void getJSONDatawithJASONParam(String url, String method, JSONObject param) {
		request(url, method, null, param == null ? null : param.toString(), DATA_TYPE_JSON);
	}

	public void getXML(String url, String method, Map<String, String> params) {
		request(url, method, encodeParams(params), null, DATA_TYPE_XML);
	}

	private void request(final String url, final String method, final String query,
			final String jsonBody, final String dataType) {
		// Each call starts its own thread with no way to cancel it. Replies reach the delegate in
		// the order they finish, not the order they were requested.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Object data = fetch(url, method, query, jsonBody, dataType);
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if (delegate != null) {
							delegate.httpDataGotten(url, dataType, data, tag);
						}
					}
				});
			}
		}).start();
	}

	private Object fetch(String url, String method, String query, String jsonBody, String dataType) {
		try {
			HttpConnectionFactory factory = new HttpConnectionFactory();
			factory.setMethod(method);
			factory.setTimeout(30000);
			InputStream in;
			// A JSON body takes priority and is sent with whatever method was given. Only
			// getJSONDatawithJASONParam sets it, and that entry point never sends a query.
			if (jsonBody != null) {
				factory.setContentType("application/json; charset=utf-8");
				in = factory.getHttpConnectionInputStream(url, jsonBody);
			} else if (query != null && !"GET".equalsIgnoreCase(method)) {
				factory.setContentType("application/x-www-form-urlencoded; charset=utf-8");
				in = factory.getHttpConnectionInputStream(url, query);
			} else {
				String fullUrl = url;
				if (query != null) {
					// "a?x=1" plus "b=2" gives "a?x=1&b=2", and "a" plus "b=2" gives "a?b=2".
					fullUrl = url + (url.contains("?") ? "&" : "?") + query;
				}
				in = factory.getHttpConnectionInputStream(fullUrl);
			}
			try {
				// Only "xml" selects DOM parsing. Every other dataType is read as a JSON object.
				if (DATA_TYPE_XML.equals(dataType)) {
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
					return builderFactory.newDocumentBuilder().parse(in);
				}
				// The reply must be a single JSON object. A top-level array or malformed text
				// throws here and turns into a null result.
				return new JSONObject(readString(in));
			} finally {
				// The stream is closed whether or not parsing succeeded.
				in.close();
			}
		} catch (Exception e) {
			// Connection, HTTP and parse failures all reach the delegate as the same null data.
			e.printStackTrace();
			return null;
		}
	}

	private static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// Decoding happens once, after the whole body is read, so a multi-byte UTF-8 character
		// split across two 4096-byte reads still comes out correctly.
		return out.toString("UTF-8");
	}

	private static String encodeParams(Map<String, String> params) {
		// Returning null rather than "" keeps fetch from appending a bare "?" or sending an empty
		// form body.
		if (params == null || params.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Pairs follow the map's iteration order. For example, {q: "a b"} becomes "q=a+b",
				// because URLEncoder turns a space into '+'.
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java platforms must support UTF-8, so this branch does not occur in practice.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
