/*
 * Asks the data source which keep sites hold a given item and turns each returned keep-site id
 * into a BranchLibrary from the local KeepSiteInfo table. The constructor builds the request URL
 * once, adding the logged-in user's id and password only when a user with an id exists.
 * doInBackground downloads and SAX-parses the XML, then looks up each id. onPostExecute notifies
 * the registered listeners, which then read getBranchList.
 */
package jaltetix.phone.hylib.lbs;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.utils.HttpConnectionFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class GetAtLibHoldByBidSyncTask extends AsyncTask<Void, Integer, Void>
{
	private Context context;
	private String request;
	private ArrayList<IAsyncTaskListener> asyncTaskListenerList;
	private List<BranchLibrary> branchList;

	public GetAtLibHoldByBidSyncTask(Context context, String marcId)
	{
		this.context = context;
		asyncTaskListenerList = new ArrayList<IAsyncTaskListener>();
		branchList = new ArrayList<BranchLibrary>();
		User user = User.getUser();
		String method = "BookSearchModel:GetAtLibHoldByBid";
		// A missing user or a user without an id falls back to the anonymous request, which
		// carries only the item id parameter.
		if (user == null || user.getId() == null)// 沒有登入或登入時沒有輸入帳號
		{
			request = ConstantClass.APP_DATA_SOURCE + method + "&parameter=id:"
					+ marcId;
		} else
		{
			request = ConstantClass.APP_DATA_SOURCE + method + "&id="
					+ user.getId() + "&pw=" + user.getPw() + "&parameter=id:"
					+ marcId;
		}
		// 記錄時不含帳號密碼
		Log.e("de", "GetAtLibHoldByBidSyncTask request = "
				+ ConstantClass.APP_DATA_SOURCE + method + "&parameter=id:"
				+ marcId);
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
			// The second argument is passed as an empty string, and the stream is parsed as UTF-8
			// regardless of what the server declares.
			InputStream is = httpConnectionFactory
					.getHttpConnectionInputStream(request, "");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser saxParse = factory.newSAXParser();

			GetAtLibHoldByBidHandler handler = new GetAtLibHoldByBidHandler();
			InputSource inputSource = new InputSource(is);
			inputSource.setEncoding("UTF-8");
			saxParse.parse(inputSource, handler);
			is.close();

			// A null keep-site list leaves branchList empty rather than failing.
			List<String> keepSiteList = handler.getKeepSiteList();

			// 找出可借閱的圖書館
			if (keepSiteList != null)
			{
				for (int i = 0; i < keepSiteList.size(); i++)
				{
					// A fresh DAO is made on every pass because findBranchLibraryByKeepSiteId
					// closes its database in its finally block, so a single DAO could not serve a
					// second lookup.
					KeepSiteInfoDAO keepSiteInfoDAO = new KeepSiteInfoDAO(
							context);
					BranchLibrary tmp = keepSiteInfoDAO
							.findBranchLibraryByKeepSiteId(keepSiteList.get(i));
					// Ids with no matching row in the local table are dropped, so the result can
					// be shorter than the server's list.
					if (tmp != null)
					{
						branchList.add(tmp);
					}
				}
			}
			Log.e("de", "GetAtLibHoldByBidSyncTask branchList size="
					+ branchList.size());
		} catch (Exception e)
		{
			// Any network, parse or database error is only logged, and listeners still fire with
			// whatever branches were collected before the failure.
			ConstantClass.showLog("de",
					"GetAtLibHoldByBidSyncTask exception..." + e.toString());
		}
		return null;
	}

	protected void onPostExecute(Void voids)
	{
		// A cancelled task notifies no listeners.
		if (!isCancelled())
		{
			for (IAsyncTaskListener asyncTaskListener : asyncTaskListenerList)
			{
				asyncTaskListener.onPostExecute();
			}
		}
	}

	/**
	 * Empty until doInBackground has finished, and meaningful only after the listeners'
	 * onPostExecute.
	 */
	public List<BranchLibrary> getBranchList()
	{
		return branchList;
	}
}
