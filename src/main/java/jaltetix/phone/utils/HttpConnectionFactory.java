/*
 * Holds the settings for HTTP requests: callers set the timeout, content type, method and extra
 * headers, then call getHttpConnectionInputStream. That method opens the connection, writes an
 * optional UTF-8 body and returns the response stream. It also records the response code and the
 * Content-Length header in fields that getResponseCode and getContentLength return, so those
 * reflect only the most recent call.
 */
package jaltetix.phone.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpConnectionFactory
{
	/**
	 * In milliseconds, used for both the connect and the read timeout; 200000 is 200 seconds.
	 */
	private int timeout=200000;
	/**
	 * When null, the method is chosen by whether a request body is passed.
	 */
	private String method;
	private Map<String,String> headerMap=new HashMap<String,String>();
	private String contentType="text/xml";
	private int responseCode;
	private String contentLength;
	
	public InputStream getHttpConnectionInputStream(String uri,String... request) throws IOException
	{
		URL url=new URL(uri);
		HttpURLConnection httpCon=(HttpURLConnection)url.openConnection();
		httpCon.setConnectTimeout(timeout);
		httpCon.setReadTimeout(timeout);
		httpCon.setUseCaches(false);
		httpCon.setRequestProperty("Content-type", contentType);
		// Redirects are not followed, so a 3xx status is returned to the caller as the response
		// code.
		httpCon.setInstanceFollowRedirects(false);
		// Entries are set after Content-type, so an entry stored under that same key replaces the
		// content type.
		if(headerMap!=null&&!headerMap.isEmpty()==true)
		{
			Iterator<String> it=headerMap.keySet().iterator();
			while(it.hasNext())
			{
				String key=it.next();
				String value=headerMap.get(key);
				httpCon.setRequestProperty(key, value);
			}
		}
		
		// An explicit method wins. Otherwise a body means POST and no body means GET; for example,
		// setMethod("PUT") with a body sends PUT.
		if(method!=null)
			httpCon.setRequestMethod(method);
		else if(request.length!=0)
			httpCon.setRequestMethod("POST");
		else
			httpCon.setRequestMethod("GET");
		
		// Only the first vararg is sent as the body; any further arguments are ignored.
		if(request.length!=0)
		{
			httpCon.setDoOutput(true);
			OutputStreamWriter out=new OutputStreamWriter(httpCon.getOutputStream(),"UTF-8");
			out.write(request[0]);
			out.flush();
			out.close();
		}
		
		// Read before getInputStream because that call throws IOException on error statuses, so
		// the code is already recorded when it fails.
		responseCode=httpCon.getResponseCode();
		contentLength=httpCon.getHeaderField("Content-Length");
		return httpCon.getInputStream();
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public String getContentLength()
	{
		return contentLength;
	}
	public int getTimeout() {
		return timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public void addHeader(String headProperty,String headValue)
	{
		headerMap.put(headProperty, headValue);
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	
}
