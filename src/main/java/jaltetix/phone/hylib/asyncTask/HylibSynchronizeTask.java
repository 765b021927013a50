/*
 * Base for tasks that send one GET request to the app data source and parse the XML reply with a
 * SAX handler chosen by the subclass. The constructor builds the URL and then calls setHandler. On
 * execute, the task shows the action bar spinner, fetches and parses off the UI thread, and then
 * notifies listeners, who read getHandler and isGetResult. With no network, a disconnect dialog is
 * shown instead.
 */
package jaltetix.phone.hylib.asyncTask;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public abstract class HylibSynchronizeTask extends AsyncTask<Void, Integer, Void>{	

	private Context context;
	private ArrayList<IAsyncTaskListener> asyncTaskListenerList;
	/**
	 * Filled by setHandler during the base constructor and fed the whole reply by the parser;
	 * subclasses and listeners read the parsed results from it.
	 */
	protected DefaultHandler handler;
	protected String dispMsg;
	private String request;
	private SherlockFragmentActivity sherlockActivity;
	/**
	 * Becomes true only when parsing finishes without an exception, so listeners can tell a parsed
	 * reply from a failed or skipped fetch.
	 */
	private boolean isGetResult = false;
	
	public HylibSynchronizeTask(Context context, User user, String action){		
		this.context = context;
		asyncTaskListenerList = new ArrayList<IAsyncTaskListener>();
		String loggedRequest;
		// With no user, or a null id, the URL is the source plus the action. Otherwise &id= and
		// &pw= parameters are appended, and the logged copy shows the pw as ***.
		if(user == null || user.getId() == null){
			request = ConstantClass.APP_DATA_SOURCE + action;
			loggedRequest = request;
		}else{
			request = ConstantClass.APP_DATA_SOURCE + action
					+ "&id=" + user.getId() 
					+ "&pw=" + user.getPw();
			// keep the password out of the logs
			loggedRequest = ConstantClass.APP_DATA_SOURCE + action
					+ "&id=" + user.getId() 
					+ "&pw=***";
		}
		Log.d("HylibSynchronizeTask","request = " + loggedRequest);
		
		// This runs before any subclass constructor body, so a setHandler override must not rely
		// on subclass fields being set yet.
		setHandler();
		ConstantClass.showLog("de HylibSynchronizeTask action", "action=" + action);
		ConstantClass.showLog("de HylibSynchronizeTask", "request=" + loggedRequest);
		Log.e("de","requestrequest=" + loggedRequest);
		// The context must be a SherlockFragmentActivity; any other type throws ClassCastException
		// here, when the task is built.
		sherlockActivity = (SherlockFragmentActivity) context;
	}
	
	public abstract void setHandler();
	
	public void addAsyncTaskListener(IAsyncTaskListener asyncTaskListener){
		this.asyncTaskListenerList.add(asyncTaskListener);
	}
	
	@Override
	protected void onPreExecute() {				
		sherlockActivity.setSupportProgressBarIndeterminateVisibility(true);	
	}

	@Override
	protected Void doInBackground(Void... params) {
		// A subclass whose setHandler leaves handler null makes the task fail here, before any
		// request is sent.
		if(handler == null) throw new NullPointerException("handler is null in HylibSynchronizeTask");
		if(ConstantClass.haveInternet(context)){
			try {				
				    URL url = new URL(request);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				    conn.setDefaultUseCaches(false);
	                conn.setUseCaches(false); 
	                conn.setDoInput(true);
	                conn.setInstanceFollowRedirects(true);   
	                conn.setConnectTimeout(1000 * 30);
	                conn.setRequestMethod("GET");
	                Log.e("con.getResponseCode() ",conn.getResponseCode()+"");
				    InputStream is = conn.getInputStream();
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
		            SAXParser saxParse = factory.newSAXParser();
					InputSource inputSource = new InputSource(is);
					inputSource.setEncoding("UTF-8");
					saxParse.parse(inputSource, handler);	
					isGetResult = true;
					is.close();
			} catch (Exception e) {
				ConstantClass.showLog("de", "HylibSynchronizeTask exception..." + e.getMessage());
			} 
		}else{
			// Code 0 reaches onProgressUpdate on the UI thread, which shows the disconnect dialog;
			// isGetResult stays false.
			publishProgress(0);
		}
		return null;
	}
	
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		if(progress[0] == 0){
			new AlertDialog.Builder(context)				
			.setTitle(context.getResources().getText(R.string.common_networkDisconnectTitle).toString())
			.setMessage(context.getResources().getText(R.string.common_networkDisconnectkMsg).toString())
			.setPositiveButton(R.string.common_confirm, null)
			.show();
		}
	}
	
	
	@Override
	protected void onPostExecute(Void result) {	
		if(!isCancelled()){
			for(IAsyncTaskListener asyncTaskListener : asyncTaskListenerList)
				asyncTaskListener.onPostExecute();
			
			sherlockActivity.setSupportProgressBarIndeterminateVisibility(false);
		}else{
			//do nothing
		}
	}
	
	public boolean isGetResult() {
		return isGetResult;
	}
	public DefaultHandler getHandler() {
		return handler;
	}
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

}
