/*
 * Fetches general library news starting from a given date string and hands the parsed LibraryNews
 * list to listeners. A progress dialog is visible for the duration. The constructor builds the
 * request URL and prepares the dialog's title and message. onPreExecute shows the dialog,
 * doInBackground downloads and SAX-parses the XML, and onPostExecute notifies listeners and then
 * dismisses the dialog. Results are read through getLibraryNewsList once listeners have been
 * called.
 */
package jaltetix.phone.hylib.lbs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.utils.HttpConnectionFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class GetLibraryNewsListTask extends AsyncTask<Void, Integer, Void>
{
	private Context context;
	private List<LibraryNews> libraryNewsList;

	private String request;
	private List<IAsyncTaskListener> asyncTaskListenerList;
	private ProgressDialog pd;

	public GetLibraryNewsListTask(Context context, String firstDayOfWeek)
	{
		this.context = context;
		asyncTaskListenerList = new ArrayList<IAsyncTaskListener>();
		libraryNewsList = new ArrayList<LibraryNews>();
		// The caller's firstDayOfWeek string is appended unchanged as the beginDate parameter, so
		// its format must already match what the data source expects.
		request = ConstantClass.APP_DATA_SOURCE
				+ "LBSInfolModel:TPLibraryNewsList"
				+ "&parameter=beginDate:"
				+ firstDayOfWeek;
		// Title and message are set here rather than in onPreExecute, so the dialog is fully
		// configured before execute is called.
		pd = new ProgressDialog(context);
		pd.setTitle(R.string.common_wait);
		pd.setMessage(context.getString(R.string.common_processing));
	}

	public void addAsyncListener(IAsyncTaskListener asyncTaskListener)
	{
		asyncTaskListenerList.add(asyncTaskListener);
	}

	@Override
	protected void onPreExecute()
	{
		if (pd != null)
		{
			pd.show();
		}
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory();
			InputStream is = httpConnectionFactory
					.getHttpConnectionInputStream(request, "");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser saxParse = factory.newSAXParser();

			SAXLibraryNewsHandler handler = new SAXLibraryNewsHandler();
			InputSource inputSource = new InputSource(is);
			inputSource.setEncoding("UTF-8");
			saxParse.parse(inputSource, handler);
			is.close();
			// The starting empty list is replaced only if parsing finishes. If an exception
			// occurs, getLibraryNewsList still returns an empty, non-null list.
			libraryNewsList = handler.getLibraryNewsList();
			Log.e("de", "branchList size=" + libraryNewsList.size());
		} catch (Exception e)
		{
			ConstantClass.showLog("de", "GetLibraryNewsListTask exception..."
					+ e.toString());
		}
		return null;
	}

	/**
	 * Listeners are notified whether or not the fetch succeeded, and the dialog is dismissed only
	 * after all of them have returned.
	 */
	protected void onPostExecute(Void voids)
	{
		for (IAsyncTaskListener asyncTaskListener : asyncTaskListenerList)
		{
			asyncTaskListener.onPostExecute();
		}

		if (pd != null)
		{
			pd.dismiss();
		}
	}

	public List<LibraryNews> getLibraryNewsList()
	{
		return libraryNewsList;
	}

	/**
	 * Writes every field of each fetched news item to the debug log, one block per item separated
	 * by a line of asterisks.
	 */
	private void showLibraryNews()
	{
		for (LibraryNews libraryNews : libraryNewsList)
		{
			Log.d("de", "**************************");
			Log.d("de", "tabName: " + libraryNews.getTabName());
			Log.d("de", "title: " + libraryNews.getTitle());
			Log.d("de", "devisionName: " + libraryNews.getDevisionName());
			Log.d("de", "postDate: " + libraryNews.getPostDate());
			Log.d("de",
					"itemActionMethod: " + libraryNews.getItemActionMethod());
			Log.d("de",
					"itemActionModule: " + libraryNews.getItemActionModule());
			Log.d("de", "itemActionName: " + libraryNews.getItemActionName());
			Log.d("de", "itemActionType: " + libraryNews.getItemActionType());
			Log.d("de", "paramName: " + libraryNews.getParamName());
			Log.d("de", "paramValue: " + libraryNews.getParamValue());
		}
	}
}
