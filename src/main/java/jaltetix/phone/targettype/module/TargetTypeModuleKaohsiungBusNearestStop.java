/*
 * Shows the bus stops nearest the device, sorted by distance, in a searchable list, and opens a
 * route page when one is tapped. onCreate takes the last known location (GPS first, then network),
 * and onResume registers a listener that only records newer fixes. onCreateView either starts the
 * background task or, when the location has moved, queries the DAO directly and redraws. The task
 * reads nearby stops from the DAO. If there are none, it downloads and stores the stop XML and the
 * route JSON, then builds the relation table. compareLocation adds distances and sorts, and
 * setListView binds the result and handles taps.
 */
package jaltetix.phone.targettype.module;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.lbs.GPSDistanceComputing;
import jaltetix.phone.parser.SAXBusEstimateTimeHandler;
import jaltetix.phone.parser.SAXBusListPageHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.codehaus.jackson.JsonParseException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TargetTypeModuleKaohsiungBusNearestStop extends Fragment implements
		SearchView.OnQueryTextListener {

	private String updateMode;
	protected View contentView;
	/**
	 * Arguments bundle from onCreate; item clicks write "ID" into this same object and hand it on
	 * as the next fragment's arguments.
	 */
	private Bundle fistLevelBundle;
	private ListView listView;
	private ProgressDialog pDialog;
	private GPSDistanceComputing gpsDistanceComputing;
	/**
	 * Point that all distances are measured from; gpsDistanceComputing.setLocation must be given
	 * this value before compareLocation runs.
	 */
	protected Location mLocation;
	/**
	 * Latest fix recorded by gLListenr; it is compared with mLocation only when onCreateView runs
	 * again.
	 */
	protected Location update_mLocation;
	private LocationManager locationManager;
	private static Element listPageRoot;
	private String ID;
	EditText searchEditText;
	TextView textview;
	public ProgressBar progressBar;
	private Context context;
	AsyncTask<Void, Integer, Void> task;
	Map<String, String> map = new HashMap<String, String>();
	/**
	 * Field initializers run before onCreate, so context and mLocation are still null here;
	 * getBusNearStopXMLData builds a fresh handler before parsing.
	 */
	protected SAXBusListPageHandler dataHandler = new SAXBusListPageHandler(
			context, mLocation);
	protected SAXBusListPageHandler dataHandler_staticData = new SAXBusListPageHandler(
			context, mLocation);

	/**
	 * ID is still null at construction; getfirstRowBusEstimateXMLData replaces this handler for
	 * every request.
	 */
	protected SAXBusEstimateTimeHandler firstrow_dataHandler = new SAXBusEstimateTimeHandler(
			ID);
	@SuppressLint("UseSparseArrays")
	Map<Integer, Object> params_list_1 = new HashMap<Integer, Object>();
	String url = ConstantClass.EXTERNAL_API_KAOHSIUNG_BUS_STOP_LP;
	String url_BUS_LP = ConstantClass.EXTERNAL_API_KAOHSIUNG_BUS_LP;
	String busestimateTime_url = ConstantClass.EXTERNAL_API_KAOHSIUNG_BUS_ESTIMATETIME_LP;
	String bus_staticData_url = ConstantClass.EXTERNAL_API_KAOHSIUNG_BUS_STOP_STATIC_LP;

	String final_staticData_url = "";
	private List<Map<String, Object>> Search_result = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	/**
	 * List that is displayed: nearby stops sorted by ascending distance, filled by
	 * compareLocation.
	 */
	private List<Map<String, Object>> items_Goback_1 = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> items_Goback_2 = new ArrayList<Map<String, Object>>();
	/**
	 * After setListView this refers to the same list object as items_Goback_1, not a copy.
	 */
	private List<Map<String, Object>> items_tmp = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> items_nearestSTOP_tmp = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> items_BusSTOPLists = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> itemsFromStaticData = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> items_Goback_1_FromStaticData = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> items_Goback_2_FromStaticData = new ArrayList<Map<String, Object>>();
	KaohsiungBusDAO ksBus_NearestSTOPdao, ksBus_STOPdao;
	Boolean first_time_execute = true;
	private Boolean getGspService = false;
	/**
	 * Passed unchanged to findKaohsiungBusnearestSTOP; both become "1.0" when the latitude check
	 * in onCreate or onCreateView is met.
	 */
	String search_Lat = "0.01";
	String search_Lon = "0.01";

	/**
	 * Stores each fix in update_mLocation and nothing else, so the list is not redrawn until the
	 * view is created again.
	 */
	public LocationListener gLListenr = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			String msg = String.format("緯度：%s\n經度：%s\n精度：%s\n標高：%s\n時間：%s\n速度：%s\n方位：%s\n", location.getLatitude(), location.getLongitude(), location
					.getAccuracy(), location.getAltitude(), location.getTime(), location.getSpeed(), location.getBearing());
			update_mLocation = location;
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * getArguments() must not be null, because getString is called on it straight away; both DAOs
	 * are created before anything else uses them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantClass.showLog("TargetTypeModuleKaohsiungBusNearestStop", "onCreate");
		ksBus_NearestSTOPdao = new KaohsiungBusDAO(getActivity());
		ksBus_STOPdao = new KaohsiungBusDAO(getActivity());
		Bundle bundle = getArguments();
		fistLevelBundle = bundle;
		updateMode = fistLevelBundle.getString(ConstantClass.XML_ATTRIBUTE_UPDATEMODE);
		context = getActivity();

		gpsDistanceComputing = new GPSDistanceComputing(getActivity());
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (mLocation != null) {
			gpsDistanceComputing.setLocation(mLocation);
			getGspService = true;
			// ConstantClass.userLocation is static and shared, so it is only filled here if
			// nothing has set it yet.
			if (ConstantClass.userLocation == null) {
				ConstantClass.userLocation = mLocation;
			}
			// Example: userLocation latitude 23.70 gives 23.70 − 22.65 = 1.05 ≥ 1.0, so both spans
			// become "1.0"; a latitude below 22.65 gives a negative difference and keeps "0.01".
			if ((ConstantClass.userLocation.getLatitude() - 22.650000) >= 1.0) {
				search_Lat = "1.0";
				search_Lon = "1.0";
			}

		} else {
			// Network fallback; if it also returns null, mLocation stays null and onCreateView
			// shows the toast instead of loading.
			mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (mLocation != null) {
				gpsDistanceComputing.setLocation(mLocation);
				getGspService = true;
				if (ConstantClass.userLocation == null) {
					ConstantClass.userLocation = mLocation;
				}
				if ((ConstantClass.userLocation.getLatitude() - 22.650000) >= 1.0) {
					search_Lat = "1.0";
					search_Lon = "1.0";
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Minimum interval of 600000 ms (10 minutes) and minimum distance of 1 m; both providers
		// feed the same listener, which onDestroy removes.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 600000L, 1, this.gLListenr);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 600000L, 1, this.gLListenr);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(this.gLListenr);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Assumes a non-null container; views already in it are cleared before this layout is
		// inflated.
		container.removeAllViews();
		ConstantClass.showLog("TargetTypeLp", "onCreateView");
		contentView = inflater.inflate(R.layout.kaohsiungbusstop, container, false);

		// Three cases: no fresh fix yet, so load through the task; fresh fix present, so compare
		// the two; no location at all, so show the toast.
		if ((mLocation != null) && (update_mLocation == null)) {
			toLoadData();
		} else if ((mLocation != null) && (update_mLocation != null)) {

			int rtn = Double.compare(mLocation.getLatitude(), update_mLocation.getLatitude());

			// Only counts as moved when both latitude and longitude differ; if just one changed,
			// the else branch reloads through the task.
			if ((rtn != 0) && (Double.compare(mLocation.getLongitude(), update_mLocation.getLongitude()) != 0)) {

				// Example: old latitude 22.60, new 23.65 gives a difference of 1.05, so the spans
				// widen to "1.0"; moving south never widens them.
				if ((update_mLocation.getLatitude() - mLocation.getLatitude()) >= 1.0) {
					search_Lat = "1.0";
					search_Lon = "1.0";
				}
				items_Goback_1.clear();
				mLocation = update_mLocation;
				gpsDistanceComputing.setLocation(mLocation);
				List<Map<String, Object>> LOCAL_BUSNEARESTSTOP = new ArrayList<Map<String, Object>>();
				// Runs synchronously on the UI thread and never downloads, so an empty table shows
				// an empty list here.
				LOCAL_BUSNEARESTSTOP = ksBus_NearestSTOPdao.findKaohsiungBusnearestSTOP(mLocation, search_Lat, search_Lon);
				items_Goback_1 = compareLocation(LOCAL_BUSNEARESTSTOP);
				setListView();
				// The new position becomes the shared location that onCreate reads in later
				// instances.
				ConstantClass.userLocation = mLocation;// re-assign userlocation
			} else {
				// 地理位置無改變
				toLoadData();
			}
		} else {// GPS未開啟，判斷手機未開定位
			Toast.makeText(this.context, "請開啟GPS定位功能", Toast.LENGTH_LONG).show();
		}
		return contentView;
	}

	/**
	 * A new task is created on each call, so its status is PENDING and execute always runs; the
	 * result is drawn in onPostExecute.
	 */
	protected void toLoadData() {
		task = new asyncTaskUpdateProgress();
		if (task.getStatus() != AsyncTask.Status.FINISHED) {
			task.execute();
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	public class asyncTaskUpdateProgress extends AsyncTask<Void, Integer, Void> {
		private List<Map<String, Object>> itemData;
		private ArrayList<IAsyncTaskListener> asyncTaskListenerList = new ArrayList<IAsyncTaskListener>();

		public void addAsyncTaskListener(IAsyncTaskListener asyncTaskListener) {
			asyncTaskListenerList.add(asyncTaskListener);
		}

		/**
		 * On a database hit the stored stops are only sorted. Otherwise the stops are downloaded
		 * first, then routes, and CreateKSBUS_RELATEDDB runs last, once both tables are filled;
		 * getBusNearStopXMLData fills items_Goback_1 itself on that path.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			Log.d("mydebug", "queryBusnearestSTOP()");

			List<Map<String, Object>> LOCAL_BUSNEARESTSTOP = new ArrayList<Map<String, Object>>();

			LOCAL_BUSNEARESTSTOP = ksBus_NearestSTOPdao.findKaohsiungBusnearestSTOP(mLocation, search_Lat, search_Lon);

			if (LOCAL_BUSNEARESTSTOP.size() == 0) {
				getBusNearStopXMLData();
				insertBUSJSONTODB();
				ksBus_NearestSTOPdao.CreateKSBUS_RELATEDDB();
			} else {
				items_Goback_1 = compareLocation(LOCAL_BUSNEARESTSTOP);
				Log.d("mydebug", "items_Goback_1 暫存");
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			ConstantClass.showLog("asyncTaskUpdateProgress", "onCancelled");
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {// 处理后台执行的结果
			super.onPostExecute(result);
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
			setListView();
		}

		@Override
		protected void onPreExecute() {// 在执行后台任务前的初始化
			// The dialog cannot be cancelled, which keeps the user from touching the screen during
			// a download that may take a while.
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Please wait...");
			pDialog.setCancelable(false);
			pDialog.show();
		}
	}

	/**
	 * Clears the search box, then binds nameZh, routeId and distance from each map to the row
	 * views; distance is the string that compareLocation wrote.
	 */
	private void setListView() {

		searchEditText = (EditText) contentView.findViewById(R.id.inputSearch);
		searchEditText.setText("");
		items_tmp = items_Goback_1;

		listView = (ListView) contentView.findViewById(R.id.listView_KaohsiungBusStop);
		final ListAdapter adapter = new SimpleAdapter(this.getActivity(), // context
				items_tmp, // 資料來源
				R.layout.kaohsiungbusstop_adapter, // ListView 的配置檔
				new String[] { // 於 Adapter 使用的 map 物件的 key
				"nameZh", "routeId", "distance" },
				// 於 ListView 配置檔中 UI 物件的 id
				new int[] { R.id.ksbusstop_namezh, R.id.ksbusstop_routeid, R.id.ksbusstop_distance });
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// With no keyword, positions match items_tmp; with a keyword the adapter shows a
				// filtered subset, so the row must come from adapter.getItem, or the tap would
				// open the wrong stop.
				if (searchEditText.getText().toString().length() == 0) {// no search keyword
					String query_routeId = items_tmp.get(position).get("routeId").toString();
					String result_send_ID = ksBus_NearestSTOPdao.findID_FromKSBUSRELATEDB_ByRouteId(query_routeId);
					// Mutates the shared arguments bundle; the looked-up ID is what the route page
					// receives.
					fistLevelBundle.putString("ID", result_send_ID);

					FragmentActivity activity = getActivity();
					FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
					Fragment newFragment = new KaohsiungBusListPageItem();
					if (newFragment != null) {
						newFragment.setArguments(fistLevelBundle);
						ft.replace(R.id.realtabcontent, newFragment);
						ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						// Added to the back stack so Back returns to this list instead of leaving
						// the tab.
						ft.addToBackStack(null);
						ft.commit();
					}
				} else {
					Map<String, Object> map = new HashMap<String, Object>();
					map = (Map<String, Object>) (adapter.getItem(position));
					String query_routeId = map.get("routeId").toString();
					String result_send_ID = ksBus_NearestSTOPdao.findID_FromKSBUSRELATEDB_ByRouteId(query_routeId);
					fistLevelBundle.putString("ID", result_send_ID);

					FragmentActivity activity = getActivity();
					FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
					Fragment newFragment = new KaohsiungBusListPageItem();
					if (newFragment != null) {
						newFragment.setArguments(fistLevelBundle);
						ft.replace(R.id.realtabcontent, newFragment);
						ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						ft.addToBackStack(null);
						ft.commit();
					}
				}

			}
		});

		// Filtering is driven by the TextWatcher below, which passes each change to the
		// SimpleAdapter filter; that filter matches rows on a prefix of their bound values.
		listView.setTextFilterEnabled(true);

		Search_result.clear();

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				((SimpleAdapter) adapter).getFilter().filter(arg0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Needs the keys "Id", "routeId", "EXTVoiceNO" and "nameZh" in every map, or toString throws.
	 * It makes one estimate request per stop, writes "comeTime", or "" when no row matched, into
	 * the same maps, and then persists the whole list.
	 */
	protected void insertComeTimeToNearestBusSTOPList() {

		for (int j = 0; j < items_Goback_1.size(); j++) {

			Map<String, Object> temp_object = new HashMap<String, Object>();
			// next search for each busstop's come time
			String search_Id = items_Goback_1.get(j).get("Id").toString();
			String search_routeId = items_Goback_1.get(j).get("routeId").toString();
			String search_EXTVoiceNO = items_Goback_1.get(j).get("EXTVoiceNO").toString();
			String nameZh = items_Goback_1.get(j).get("nameZh").toString();

			String result_ID = ksBus_NearestSTOPdao.findID_KSBUSRELATEDB_ByRouteIdwithEXTVoiceNO(search_Id, search_routeId, search_EXTVoiceNO);
			// Stored in the field because getfirstRowBusEstimateXMLData builds its handler from
			// ID, not from its own argument.
			ID = result_ID;

			temp_object = getfirstRowBusEstimateXMLData(result_ID, nameZh, search_EXTVoiceNO);

			if (temp_object.size() != 0) {

				items_Goback_1.get(j).put("comeTime", temp_object.get("comeTime").toString());

			} else {
				items_Goback_1.get(j).put("comeTime", "");
			}

			temp_object.clear();
		}

		ksBus_NearestSTOPdao.insertKSBUS_NearestSTOPResultDB(items_Goback_1);
		Log.d("insertComeTimeToNearestBusSTOPList", "storeKSBUnearestSTOPList");
	}

	/**
	 * Checks the database once more before any network work. On a miss it parses the remote stop
	 * list, stores every stop, and reads back only the nearby ones. On any failure the exception
	 * is logged and items_Goback_1 keeps its previous contents.
	 */
	protected void getBusNearStopXMLData() {

		List<Map<String, Object>> items_FromDB = new ArrayList<Map<String, Object>>();
		items_FromDB = ksBus_NearestSTOPdao.findKaohsiungBusnearestSTOP(mLocation, search_Lat, search_Lon);

		if (items_FromDB.size() != 0) {// DB有資料
			items = items_FromDB;
			items_Goback_1 = compareLocation(items_FromDB);

		} else {

			try {

				URL kaohsiung_busNearestStop_path = new URL(url);

				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser saxParse = factory.newSAXParser();
				XMLReader xr = saxParse.getXMLReader();
				// Created here, after onCreate has set context and mLocation, unlike the field
				// initializer.
				dataHandler = new SAXBusListPageHandler(context, mLocation);
				xr.setContentHandler(dataHandler);
				xr.parse(new InputSource(kaohsiung_busNearestStop_path.openStream()));
				items = dataHandler.getTOTAL_STOP();
				items_Goback_2 = dataHandler.getTOTAL_STOP_GOBACK_2();

				// The full parsed list is stored, and the nearest subset comes from the follow-up
				// query using the current search spans.
				ksBus_NearestSTOPdao.insert_KSBUS_NearestSTOPDB(items);
				items_FromDB = ksBus_NearestSTOPdao.findKaohsiungBusnearestSTOP(mLocation, search_Lat, search_Lon);
				items_Goback_1 = compareLocation(items_FromDB);

				Log.d("copy to List done....", ".............");

			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("de", "inputstream exception..." + e.toString());
			}
		}
		Log.d("BusNearestStop--getBusnearestSTOP_XMLData", "AfterParsing....");
	}

	/**
	 * Writes "distance" and resets "comeTime" in the caller's own maps; the new HashMap is
	 * replaced at once by the list element. Each map needs "latitude" and "longitude" strings that
	 * parse as doubles, or a NumberFormatException stops the whole call.
	 */
	private List<Map<String, Object>> compareLocation(List<Map<String, Object>> itemsToCompareNearestSTOP) {

		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> base = new ArrayList<Map<String, Object>>();

		for (int q = 0; q < itemsToCompareNearestSTOP.size(); q++) {

			Map<String, Object> compare_object = new HashMap<String, Object>();
			compare_object = itemsToCompareNearestSTOP.get(q);
			String centerLat = itemsToCompareNearestSTOP.get(q).get("latitude").toString();
			String centerLon = itemsToCompareNearestSTOP.get(q).get("longitude").toString();
			compare_object.put("distance", Double.toString(gpsDistanceComputing.distanceComputing(Double.parseDouble(centerLat), Double.parseDouble(centerLon))));
			compare_object.put("comeTime", "");
			result.add(compare_object);
		}

		List<Map<String, Object>> re = DistanceCompare(result);

		return re;
	}

	/**
	 * Sorts the given list in place and returns that same list.
	 */
	private List<Map<String, Object>> DistanceCompare(List<Map<String, Object>> result) {

		// 排序與比較，distance由小到大排序
		Comparator<Map<String, Object>> comparator = new Comparator<Map<String, Object>>() {

			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {

				// Compares parsed numbers, not strings: "9.0" sorts before "10.5", while a string
				// compare would put "10.5" first.
				return Double.compare(Double.parseDouble(lhs.get("distance").toString()), Double.parseDouble(rhs.get("distance").toString()));

			}
		};

		Collections.sort(result, comparator);

		return result;
	}

	/**
	 * Does nothing without a network connection. Stored routes are reused when present. Otherwise
	 * the JSON is downloaded and parsed, and only the complete list is inserted after the loop, so
	 * a missing key (getString throws) stores nothing from the batch.
	 */
	protected void insertBUSJSONTODB() {

		List<Map<String, Object>> items_KSBUSSTOPFromDB = new ArrayList<Map<String, Object>>();
		items_KSBUSSTOPFromDB = ksBus_STOPdao.findKaohsiungBusSTOP();

		if (ConstantClass.haveInternet(this.getActivity())) {

			if (!items_KSBUSSTOPFromDB.isEmpty()) {
				items_BusSTOPLists = items_KSBUSSTOPFromDB;
			} else {
				try {

					String bus_jsonData = getBusJsondata();

					// 中文UTF-8編碼
					String tmp = URLDecoder.decode(bus_jsonData, "UTF-8");
					JSONArray data = new JSONArray(tmp);

					for (int j = 0; j < data.length(); j++) {
						JSONObject c = new JSONObject();
						Map<String, Object> params_list = new HashMap<String, Object>();
						c = data.getJSONObject(j);

						String ID = c.getString("ID");
						String ProviderId = c.getString("ProviderId");
						String nameZh = c.getString("nameZh");
						String gxcode = c.getString("gxcode");
						String ddesc = c.getString("ddesc");
						String departureZh = c.getString("departureZh");
						String destinationZh = c.getString("destinationZh");

						// Only for IDs "6" and "96", ddesc is rebuilt from the endpoints; for
						// example, departureZh "A" and destinationZh "B" give "A-B".
						if ((ID.equals("6")) || (ID.equals("96"))) {
							ddesc = departureZh + "-" + destinationZh;

						}
						if ((!ID.isEmpty()) || ID != null) {

							params_list.put("ID", ID);
							params_list.put("ProviderId", ProviderId);
							params_list.put("nameZh", nameZh);
							params_list.put("gxcode", gxcode);
							params_list.put("ddesc", ddesc);
							params_list.put("departureZh", departureZh);
							params_list.put("destinationZh", destinationZh);

						}
						items_BusSTOPLists.add(params_list);
					}
					ksBus_STOPdao.insertKaohsiungBusSTOPDB(items_BusSTOPLists);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {// jsonstring to json object exception
					Log.e("de", "network exception" + e.toString());
				}
			}

		}// end of network check
		Log.d("BusLisTODB", "AFTER WROTTEN TO DB");
	}

	/**
	 * Sends a GET request with 5-second connect and read timeouts and a Referer header, reads the
	 * whole body into a string, and saves a copy under the app folder in external storage. Any
	 * failure is logged, and what was read so far is returned, which is "" if nothing arrived.
	 */
	protected String getBusJsondata() {

		String result_Data = "";

		try {
			URL CSU_BUS_JSON_URL = new URL(url_BUS_LP);

			// 把資訊從網路上讀回來
			HttpURLConnection urlConnection = (HttpURLConnection) CSU_BUS_JSON_URL.openConnection();
			// 設置逾時時間
			urlConnection.setReadTimeout(5000);
			urlConnection.setConnectTimeout(5000);
			urlConnection.setRequestMethod("GET");
			// 設定可接資料
			urlConnection.setDoInput(true);
			urlConnection.addRequestProperty("Referer", "http://data.kaohsiung.gov.tw/");

			// 開始連結
			urlConnection.connect();
			// 開始下載json
			InputStream in = urlConnection.getInputStream();

			byte[] b = new byte[4096];

			String path = Environment.getExternalStorageDirectory().toString() + "/" + ConstantClass.APP_FOLDER_NAME + "/" + "KaohsiungBus" + ".json";
			File kaohsiungbus_json_file = new File(path);
			if (kaohsiungbus_json_file.exists()) {
				kaohsiungbus_json_file.delete();
			}
			// 讀取資料
			int readSize;
			// Reads 4096-byte chunks until read returns -1, appending each decoded chunk to
			// result_Data.
			while ((readSize = in.read(b)) != -1) {

				result_Data = result_Data + new String(b, 0, readSize);

			}

			// --- create file ---
			File kaohsiungbus_json_file_1 = new File(path);
			// Throws if the app folder does not exist; the IOException is caught and the body
			// already read is still returned.
			FileOutputStream fileOutputStream = new FileOutputStream(kaohsiungbus_json_file_1);
			fileOutputStream.write(result_Data.getBytes());
			fileOutputStream.close();
			in.close();

		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {// jsonstring to json object exception
			Log.e("de", "network exception" + e.toString());
		}
		return result_Data;
	}

	/**
	 * Appends search_ID to the estimate URL and returns the first row matching the stop name,
	 * direction and voice number. It returns an empty map when nothing matches or the request
	 * fails, which is why callers check size().
	 */
	protected Map<String, Object> getfirstRowBusEstimateXMLData(String search_ID, String search_nameZh, String EXTVoiceNo) {

		List<Map<String, Object>> items_totalRows = new ArrayList<Map<String, Object>>();

		Map<String, Object> first_row = new HashMap<String, Object>();
		try {
			URL kaohsiung_busestimateStop_path = new URL(busestimateTime_url + search_ID);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser saxParse = factory.newSAXParser();
			XMLReader xr = saxParse.getXMLReader();
			firstrow_dataHandler = new SAXBusEstimateTimeHandler(ID);
			xr.setContentHandler(firstrow_dataHandler);
			xr.parse(new InputSource(kaohsiung_busestimateStop_path.openStream()));
			items_totalRows = null;
			items_totalRows = firstrow_dataHandler.getTOTAL_ESTIMATE();
			List<Map<String, Object>> items_totalRows_temp = new ArrayList<Map<String, Object>>();
			items_totalRows_temp = items_totalRows;

			for (int h = 0; h < items_totalRows_temp.size(); h++) {

				String compare_StopName = items_totalRows_temp.get(h).get("StopName").toString();
				String compare_GoBack = items_totalRows_temp.get(h).get("GoBack").toString();
				String compare_EXTVoiceNo = items_totalRows_temp.get(h).get("EXTVoiceNo").toString();
				// Example: for nameZh "X" and EXTVoiceNo "12", only a row with StopName "X",
				// GoBack "1" and EXTVoiceNo "12" is chosen; rows with GoBack "2" are always
				// skipped.
				if ((compare_StopName.equals(search_nameZh)) && (compare_GoBack.equals("1")) && (compare_EXTVoiceNo.equals(EXTVoiceNo))) {
					first_row = items_totalRows_temp.get(h);
					break;
				}
			}

		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("de", "inputstream exception..." + e.toString());
		}

		Log.d("BusNearestStop--getBusXMLData", "AfterParsing....");
		return first_row;
	}

}
