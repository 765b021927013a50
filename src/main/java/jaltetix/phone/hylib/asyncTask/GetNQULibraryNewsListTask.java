/*
 * Fetches the library news list from a fixed request and parses the XML with SAXLibraryNewsHandler
 * in the background while a progress dialog is shown. Listeners added before execute are told when
 * the task ends, and then read the result through getLibraryNewsList. Failures are only logged,
 * which leaves the list empty.
 */
package jaltetix.phone.hylib.asyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.lbs.LibraryNews;
import jaltetix.phone.hylib.lbs.SAXLibraryNewsHandler;
import jaltetix.phone.utils.HttpConnectionFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class GetNQULibraryNewsListTask extends AsyncTask<Void, Integer, Void>{
	private Context context;
	private List<IAsyncTaskListener> asyncTaskListenerList;
	private ProgressDialog pd;
	private String request;
	/**
	 * Starts as an empty list and is replaced only after a full parse, so a failed fetch leaves
	 * getLibraryNewsList returning this empty list.
	 */
	private List<LibraryNews> libraryNewsList;
	
	public GetNQULibraryNewsListTask(Context context)
	{
		this.context=context;
		// The request string is fixed when the task is built, including its id and pw query
		// parameters.
		request=ConstantClass.APP_DATA_SOURCE+"ReaderInfoModel:GIPNewsLP"+"&id=cctest"+"&pw=PASSWORD_PLACEHOLDER";
		asyncTaskListenerList = new ArrayList<IAsyncTaskListener>();
		libraryNewsList=new ArrayList<LibraryNews>();
		pd=new ProgressDialog(this.context);
	}
	
	public void addAsyncListener(IAsyncTaskListener asyncTaskListener) {
		this.asyncTaskListenerList.add(asyncTaskListener);
	}
	
	@Override
	protected void onPreExecute() {
		pd.setTitle(R.string.common_wait);
		pd.setMessage(context.getString(R.string.common_processing));
		if(pd != null)	pd.show();
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
			try 
			{
				HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory();
				InputStream is = httpConnectionFactory.getHttpConnectionInputStream(request, "");
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
	            SAXParser saxParse = factory.newSAXParser();
				SAXLibraryNewsHandler handler=new SAXLibraryNewsHandler();
				InputSource inputSource = new InputSource(is);
				// Tells the parser to read the stream's bytes as UTF-8.
				inputSource.setEncoding("UTF-8");
				saxParse.parse(inputSource, handler);
				is.close();
				libraryNewsList= handler.getLibraryNewsList();
				Log.e("de","branchList size="+libraryNewsList.size());
			} catch (Exception e) {
				ConstantClass.showLog("de", "GetNQULibraryNewsListTask exception..." + e.toString());
			} 
		return null;
	}
	
	
	
	@Override
	protected void onPostExecute(Void result) {
		// Listeners run before the dialog is dismissed, so it is still showing while they read the
		// news list.
		for(IAsyncTaskListener asyncTaskListener : asyncTaskListenerList)
			asyncTaskListener.onPostExecute();		
		if(pd != null) pd.dismiss();
	}
	public List<LibraryNews> getLibraryNewsList() {
		return libraryNewsList;
	}
}
