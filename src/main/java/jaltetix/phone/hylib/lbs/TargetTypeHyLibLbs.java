/*
 * Shows library branches on a map page loaded into a WebView from the traffic.html asset. It
 * drives the page's JavaScript functions through loadUrl calls, and the page calls back into the
 * fragment through an object registered as "tts". The fragment's arguments pick one of two modes:
 * a "keepSiteId" shows that single branch, and a "marcId" fetches, through an async task, the
 * branches that hold that record. onResume calls toLoadData, which fills branchList and then calls
 * loadMap; once the page finishes loading, MyWebViewClient places the markers and dismisses the
 * progress dialog that toLoadData opened. A menu item switches between the map and a list of the
 * same branches.
 */
package jaltetix.phone.hylib.lbs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibPage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TargetTypeHyLibLbs extends TargetTypeHyLibPage {
	private final String TAG = TargetTypeHyLibLbs.class.getSimpleName();

	/**
	 * The single branch named by keepSiteId; it stays null when the fragment is opened with a
	 * marcId, which decides the title and whether onPageFinished draws the highlighted marker.
	 */
	private BranchLibrary branchLibrary;

	private WebView webview;
	private TrafficJavaScriptInterface trafficJavaScriptInterface;
	private ProgressDialog myDialog;

	/**
	 * Last network-provider fix, shared by the location button and locateMeFirst and handed to
	 * gpsDistanceComputing so distances are measured from it.
	 */
	protected Location mLocation; // 目前位置
	private final String TRAFFIC_MAP = "traffic.html";

	/**
	 * Branches drawn on the map and shown in the list: a one-element list in keepSiteId mode, the
	 * async task's result in marcId mode, and the DAO result after the all-branches button is
	 * pressed.
	 */
	private List<BranchLibrary> branchList;

	/**
	 * Non-null selects the record mode and null the single-branch mode; it also decides which
	 * button is hidden, how the current branch is chosen and which flag showInfoWindow receives.
	 */
	private String marcId;

	private Button myLocationBtn;
	private Button currentLibBtn;
	private Button allLibBtn;
	private GPSDistanceComputing gpsDistanceComputing;

	private LbsListModeAdapter listModeAdapter;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantClass.showLog(TAG, "onCreate");

		Bundle bundle = getArguments();
		// getArguments is expected to be non-null, so the fragment must be created with a Bundle
		// holding either marcId or keepSiteId.
		marcId = bundle.getString("marcId");
		if (marcId == null) {
			String keepSiteId = bundle.getString("keepSiteId");

			KeepSiteInfoDAO keepSiteInfoDAO = new KeepSiteInfoDAO(getActivity());
			// The branch is looked up locally and then wrapped in a one-element list, so the map
			// code handles both modes through branchList.
			branchLibrary = keepSiteInfoDAO.findBranchLibraryByKeepSiteId(keepSiteId);

			branchList = new ArrayList<BranchLibrary>();
			branchList.add(branchLibrary);
		}
		Log.e("de", "marcId=" + marcId);

	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		contentView = inflater.inflate(R.layout.hylib_lbs_map, container, false);

		listView = (ListView) contentView.findViewById(R.id.lbs_list);

		// The adapter starts empty and is filled only when the list-mode menu item is chosen.
		listModeAdapter = new LbsListModeAdapter(getActivity());
		listView.setAdapter(listModeAdapter);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, // The AdapterView where the click happened
			View view, // The view within the AdapterView that was clicked
			int position, // The position of the view in the adapter
			long id) // The row id of the item that was clicked
			{
				Log.e("de", "setOnItemClickListener =" + position);
			}

		});
		webview = (WebView) contentView.findViewById(R.id.lbs_webview);

		final WebSettings webSettings = webview.getSettings();
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		webview.invokeZoomPicker();

		webview.setWebViewClient(new MyWebViewClient());

		trafficJavaScriptInterface = new TrafficJavaScriptInterface();
		// Exposes the TrafficJavaScriptInterface methods to the page's scripts under the name tts;
		// this relies on JavaScript being enabled above.
		webview.addJavascriptInterface(trafficJavaScriptInterface, "tts");

		gpsDistanceComputing = new GPSDistanceComputing(getActivity());

		myLocationBtn = (Button) contentView.findViewById(R.id.lbs_my_location);
		myLocationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				LocationManager mLocationMgr;
				mLocationMgr = (LocationManager) getActivity().getSystemService(
						Context.LOCATION_SERVICE);

				// Only the network provider's last known fix is read, and no location request is
				// made. If that fix is null the click does nothing; if the provider is off, a
				// toast is shown instead.
				if (mLocationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					mLocation = mLocationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (mLocation != null) {
						gpsDistanceComputing.setLocation(mLocation);
						String markRL = "javascript:locateAt('" + mLocation.getLatitude() + "','"
								+ mLocation.getLongitude() + "');";
						webview.loadUrl(markRL);
					}
				} else {
					Toast.makeText(getActivity(), "請開啟GPS", Toast.LENGTH_SHORT).show();
				}
			}
		});

		currentLibBtn = (Button) contentView.findViewById(R.id.lbs_current_lib);
		currentLibBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refreshes mLocation first so the distances below are measured from the latest
				// fix.
				myLocationBtn.performClick();

				if (branchList == null) {
					return;
				}
				// Picks the branch to center on. In keepSiteId mode it is the entry whose keepsite
				// id matches branchLibrary; in marcId mode it is the nearest branch, with dis of 0
				// meaning no distance is stored yet. For distances 3.2, 1.5 and 2.0, the index
				// becomes 0, then 1, and stays at 1.
				int cuttentPos = 0;
				double dis = 0;
				for (int i = 0; i < branchList.size(); i++) {
					String centerLat = branchList.get(i).getLatitude();
					String centerLon = branchList.get(i).getLongitude();
					// A coordinate that fails to parse, or a failed distance computation, only
					// logs and skips that branch, leaving cuttentPos at its previous choice.
					try {
						double tmpDis = gpsDistanceComputing.distanceComputing(
								Double.parseDouble(centerLat), Double.parseDouble(centerLon));
						if (marcId == null
								&& branchLibrary.getKeepsiteId().equals(
										branchList.get(i).getKeepsiteId())) {
							cuttentPos = i;
						} else if (marcId != null && (dis == 0 || tmpDis < dis)) {
							dis = tmpDis;
							cuttentPos = i;
						}
					} catch (Exception e) {
						Log.e(TAG, "Exception @ getting nearest branch, i = " + i + ", centerLat = "
								+ centerLat + ", centerLong = " + centerLon);
					}
				}

				Log.e("de", "the current is =" + branchList.get(cuttentPos).getName());
				String markRL = "javascript:centerAt('" + branchList.get(cuttentPos).getLatitude()
						+ "','" + branchList.get(cuttentPos).getLongitude() + "');";
				webview.loadUrl(markRL);
				// Opens the info window for the chosen branch after the map has been centered on
				// it.
				trafficJavaScriptInterface.showParkingDetial(cuttentPos);
			}
		});

		allLibBtn = (Button) contentView.findViewById(R.id.lbs_all_lib);
		allLibBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				KeepSiteInfoDAO keepSiteInfoDAO = new KeepSiteInfoDAO(getActivity());
				// Replaces branchList with the DAO's stroke query result and reloads the page, so
				// onPageFinished marks the new list.
				branchList = keepSiteInfoDAO.findAllBranchLibraryByStroke("");
				loadMap();
			}
		});

		// Each mode hides the button that doesn't apply to it: keepSiteId mode hides the
		// current-branch button, and marcId mode hides the all-branches button.
		if (marcId == null) {
			currentLibBtn.setVisibility(View.GONE);
		} else {
			allLibBtn.setVisibility(View.GONE);
		}

		if (branchLibrary != null) {
			getSherlockActivity().setTitle(branchLibrary.getName());
		} else {
			getSherlockActivity().setTitle("書在館的分館");
		}

		return contentView;
	}

	@Override
	public void onStart() {
		ConstantClass.showLog(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		ConstantClass.showLog(TAG, "onStop");
		super.onStop();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {

		super.onResume();
		ConstantClass.showLog(TAG, "onResume");

		// Runs on every resume, so returning to this fragment reloads the data and the page and
		// opens a new progress dialog.
		toLoadData();
	}

	@Override
	protected void toLoadData() {

		// The dialog stays up until onPageFinished or the empty-list alert dismisses it; it is
		// cancelable so the user can close it early.
		myDialog = ProgressDialog.show(getActivity(), "請稍候", "資料載入中", true);
		myDialog.setCancelable(true);
		try {
			ConstantClass.showLog("toLoadData", "toLoadData");

			if (marcId == null) {
				loadMap();
			} else {
				GetAtLibHoldByBidSyncTask task = new GetAtLibHoldByBidSyncTask(getActivity(), marcId);
				// The listener reads the task's branch list only after execution finishes, then
				// builds the map from it.
				task.addAsyncTaskListener(new IAsyncTaskListener() {
					@Override
					public void onPostExecute() {
						branchList = task.getBranchList();
						loadMap();
					}
				});
				task.execute();
			}

		} catch (Exception e) {
			Log.e("de", "toLoadData Exception =" + e.toString());
		}
	}

	private void loadMap() {
		Log.d("TargetTypeHyLibLbs", "in LoadMap(), branchList = " + branchList);
		// Proceeds only with a non-null, non-empty list. Otherwise an alert appears whose button
		// dismisses the progress dialog and pops this fragment off the back stack.
		if (branchList != null && (branchList == null || branchList.size() != 0)) {

			Log.d("TargetTypeHyLibLbs", "in LoadMap(), branchList count = " + branchList.size());
			// The JavaScript bridge keeps its own reference to the list, which it indexes with the
			// positions the page passes back.
			trafficJavaScriptInterface.setBranchList(branchList);
			try {
				InputStream is = getResources().getAssets().open(TRAFFIC_MAP);
				String jsCode = "";
				// Reads the asset in chunks of up to 10000 bytes while the stream reports bytes
				// available, decoding each chunk with the default charset and appending it to
				// jsCode.
				while (is.available() > 0) {
					byte[] b = new byte[10000];
					int nResult = is.read(b);
					if (nResult == -1) {
						break;
					}
					jsCode += new String(b, 0, nResult);
				}
				Log.d("TargetTypeHylibLbs", "jsCode = " + jsCode);
				webview.loadDataWithBaseURL("file://", jsCode, "text/html", "utf-8", "ERROR:404");
			} catch (Exception e) {
				Log.e("de", "e=" + e.getMessage());
			}
		} else {
			new AlertDialog.Builder(getActivity())
					.setMessage("本書現無任何分館有在館書籍可供借閱")
					.setPositiveButton("確定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							myDialog.dismiss();
							getActivity().getSupportFragmentManager().popBackStack();
						}
					}).show();
		}

	}

	/**
	 * Issues the marker script calls only after the page has loaded, in this order: the
	 * highlighted branch, all branch markers, then in keepSiteId mode a simulated click that
	 * centers on the branch.
	 */
	class MyWebViewClient extends WebViewClient {
		public void onPageFinished(WebView webView, String url) {
			Log.e("de", "MyWebViewClient onPageFinished");

			// mark the selected branch
			String centerLat = "25.033817";
			String centerLon = "121.562816";
			if (branchLibrary != null) {
				// setSpecialColorMarker receives a single "lat,lon" pair for the branch from the
				// arguments.
				String lonlatString = branchLibrary.getLatitude() + "," + branchLibrary.getLongitude();
				String markRL = "javascript:setSpecialColorMarker('" + lonlatString + "');";
				webview.loadUrl(markRL);
			}
			// mark all branches in the list
			if (branchList != null) {
				// Builds a string of "lat,lon;" pairs, so two branches give "a,b;c,d;". The first
				// branch becomes the center passed to markParking.
				String lonlatString = "";
				try {
					for (int i = 0; i < branchList.size(); i++) {
						lonlatString += (branchList.get(i).getLatitude() + "," + branchList.get(i)
								.getLongitude()) + ";";
						Log.e(TAG, "lonlatString:" + lonlatString);
						if (i == 0) {
							// 第一個點作為預設中心點
							centerLat = branchList.get(i).getLatitude();
							centerLon = branchList.get(i).getLongitude();
						}
					}
					String markRL = "javascript:markParking('" + lonlatString + "','" + centerLat
							+ "','" + centerLon + "');";
					webview.loadUrl(markRL);
				} catch (Exception e) {
					Log.e("de", "e=" + e.toString());
				}

				// In keepSiteId mode, a simulated click centers on that branch and opens its info
				// window; that click also tries to locate the user first.
				if (marcId == null) {
					currentLibBtn.performClick();
				}
			}
			// Closes the dialog opened by the latest toLoadData call.
			myDialog.dismiss();

		}
	}

	/**
	 * The object the page's scripts call as tts. It holds its own list reference, set by loadMap,
	 * and every position argument indexes that list.
	 */
	class TrafficJavaScriptInterface {

		private List<BranchLibrary> branchList;

		public void debugReport(String str) {
			Log.e("de", "str=" + str);
		}

		public void setBranchList(List<BranchLibrary> branchList) {
			this.branchList = branchList;
		}

		/**
		 * Asks the page to open an info window for one branch; the third argument is "0" in
		 * keepSiteId mode and "1" in marcId mode. Posting to the WebView runs loadUrl on the UI
		 * thread, which matters because methods called from page scripts do not run there.
		 */
		public void showParkingDetial(int position) {
			if (branchList != null && position < branchList.size()) {

				BranchLibrary data = branchList.get(position);
				if (data != null) {
					String markRL = "javascript:showInfoWindow('" + position + "','"
							+ data.getName() + "','" + "1" + "');";
					if (marcId == null) {
						markRL = "javascript:showInfoWindow('" + position + "','" + data.getName()
								+ "','" + "0" + "');";
					}
					final String finalMarkRL = markRL;
					webview.post(new Runnable() {
						public void run() {
							webview.loadUrl(finalMarkRL);
						}
					});
				}

			}
		}

		/**
		 * Opens the branch detail fragment with the branch's keepsite id and isFromLbs "1", and
		 * adds it to the back stack so Back returns to the map.
		 */
		public void showBranchLibDetial(int position) {
			if (branchList != null && position < branchList.size()) {
				BranchLibrary data = branchList.get(position);
				if (data != null) {

					FragmentTransaction ft = getActivity().getSupportFragmentManager()
							.beginTransaction();

					Bundle bundle = new Bundle();
					bundle.putString("keepSiteId", data.getKeepsiteId());
					bundle.putString("isFromLbs", "1");
					Fragment newFragment = new TargetTypeHyLibLbsCp();
					newFragment.setArguments(bundle);

					ft.replace(R.id.realtabcontent, newFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();

				}
			}
		}

		/**
		 * Centers on the user's last network fix when one is available, then always asks the page
		 * to route to the given branch. Both script calls are posted to the WebView, so they run
		 * in that order on the UI thread.
		 */
		public void locateMeFirst(int position) {
			LocationManager mLocationMgr;
			mLocationMgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

			if (mLocationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				mLocation = mLocationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (mLocation != null) {
					gpsDistanceComputing.setLocation(mLocation);
					final String markRL = "javascript:locateAt('" + mLocation.getLatitude() + "','"
							+ mLocation.getLongitude() + "');";
					webview.post(new Runnable() {
						public void run() {
							webview.loadUrl(markRL);
						}
					});
				}
			}

			final String routeRL = "javascript:doRouteBranchLib('" + position + "');";
			webview.post(new Runnable() {
				public void run() {
					webview.loadUrl(routeRL);
				}
			});

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item 100 toggles between the map and the list; its title names the mode it will switch
		// to.
		menu.add(Menu.NONE, 100, Menu.NONE, "清單模式").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 100) {
			if (listView.getVisibility() == View.VISIBLE) {
				listView.setVisibility(View.GONE);
				item.setTitle("清單模式");
			} else {
				item.setTitle("地圖模式");
				// The adapter is refreshed each time the list opens, so it shows whichever
				// branchList is current at that moment.
				listModeAdapter.setbrachList(branchList);
				listModeAdapter.notifyDataSetChanged();
				listView.setVisibility(View.VISIBLE);
			}
		}
		return super.onOptionsItemSelected(item);
	}

}
