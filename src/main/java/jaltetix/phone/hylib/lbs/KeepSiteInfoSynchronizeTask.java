/*
 * Downloads the full keep-site list from the data source and parses it into BranchLibrary objects
 * plus a link-status string. Listeners are notified when the task finishes. The request URL is
 * fixed at construction. doInBackground fetches and SAX-parses the XML, storing the handler's
 * results. onPostExecute calls each listener's onPostExecute unless the task was cancelled.
 * Nothing is written to the database here, and callers read the results through the getters from
 * their listener.
 */
package jaltetix.phone.hylib.lbs;

import android.os.AsyncTask;
import android.util.Log;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.utils.HttpConnectionFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class KeepSiteInfoSynchronizeTask extends AsyncTask<Void, Integer, Void>
{
	private ArrayList<IAsyncTaskListener> asyncTaskListenerList;
	private List<BranchLibrary> branchList;
	/**
	 * Taken from the parser along with the branch list and exposed through getLinkStatus. It stays
	 * null if the request fails.
	 */
	private String linkStatus;
	
	private String request;

	public KeepSiteInfoSynchronizeTask()
	{
		asyncTaskListenerList = new ArrayList<IAsyncTaskListener>();
		request = ConstantClass.APP_DATA_SOURCE + "LBSInfolModel:KeepsiteInfo";
	}

	public void addAsyncTaskListener(IAsyncTaskListener asyncTaskListener)
	{
		asyncTaskListenerList.add(asyncTaskListener);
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

			SAXKeepSiteHandler handler = new SAXKeepSiteHandler();
			InputSource inputSource = new InputSource(is);
			inputSource.setEncoding("UTF-8");
			saxParse.parse(inputSource, handler);
			is.close();
			// branchList is never initialised in the constructor, so it stays null until this
			// assignment succeeds.
			branchList = handler.getBranchList();
			linkStatus = handler.getLinkStatus();
			Log.e("de", "branchList size=" + branchList.size());
		} catch (Exception e)
		{
			// Errors are only logged, so listeners still fire and must cope with null results.
			ConstantClass.showLog("de", "KeepSiteInfoSynchronizeTask exception..."
					+ e.toString());
		}
		return null;
	}

	protected void onPostExecute(Void voids)
	{
		if (!isCancelled())
		{
			for (IAsyncTaskListener asyncTaskListener : asyncTaskListenerList)
			{
				asyncTaskListener.onPostExecute();
			}
		}
	}

	/**
	 * Null before the task has run, or if downloading or parsing failed before the handler's list
	 * was taken.
	 */
	public List<BranchLibrary> getBranchList()
	{
		return branchList;
	}

	public String getLinkStatus()
	{
		return linkStatus;
	}
}
