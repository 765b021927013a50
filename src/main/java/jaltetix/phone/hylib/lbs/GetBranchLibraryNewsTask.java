/*
 * Fetches the news list for one keep site from the data source. While the request runs it shows a
 * progress dialog, and it hands the parsed LibraryNews items to listeners. The request URL is
 * built in the constructor with the ksFlag:Y and keepsiteId parameters. The dialog is shown in
 * onPreExecute and dismissed in onPostExecute after the listeners are called. Callers read the
 * result through getBranchLibraryNewsList from their listener.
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

public class GetBranchLibraryNewsTask extends AsyncTask<Void, Integer, Void>
{
	private Context context;
	private List<LibraryNews> branchLibraryNewsList;

	private String request;
	private List<IAsyncTaskListener> asyncTaskListenerList;
	private ProgressDialog pd;

	public GetBranchLibraryNewsTask(Context context, String keepSiteId)
	{
		this.context = context;
		asyncTaskListenerList = new ArrayList<IAsyncTaskListener>();
		branchLibraryNewsList = new ArrayList<LibraryNews>();
		request = ConstantClass.APP_DATA_SOURCE
				+ "LBSInfolModel:TPLibraryNewsList&parameter=ksFlag:Y&parameter=keepsiteId:"
				+ keepSiteId;
		// The dialog needs the Context passed in, since it is shown before and dismissed after the
		// background work.
		pd = new ProgressDialog(context);
	}

	public void addAsyncTaskListener(IAsyncTaskListener asyncTaskListener)
	{
		asyncTaskListenerList.add(asyncTaskListener);
	}

	@Override
	protected void onPreExecute()
	{
		pd.setTitle(R.string.common_wait);
		pd.setMessage(context.getString(R.string.common_processing));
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
			// Replaces the empty list made in the constructor with the handler's list, and does so
			// only when parsing completes. On any error the list stays empty.
			branchLibraryNewsList = handler.getLibraryNewsList();
			Log.e("de", "branchList size=" + branchLibraryNewsList.size());
		} catch (Exception e)
		{
			ConstantClass.showLog("de", "KeepSiteInfoSynchronizeTask exception..."
					+ e.toString());
		}
		return null;
	}

	/**
	 * Listeners run before the dialog is dismissed, and they also run when the request failed, in
	 * which case they see an empty list.
	 */
	protected void onPostExecute(Void voids)
	{
		for (IAsyncTaskListener listener : asyncTaskListenerList)
		{
			listener.onPostExecute();
		}

		if (pd != null)
		{
			pd.dismiss();
		}
	}

	public List<LibraryNews> getBranchLibraryNewsList()
	{
		return branchLibraryNewsList;
	}
}
