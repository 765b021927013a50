/*
 * Downloads a JSON array of bus routes, caches the raw bytes on external storage, turns each entry
 * into a map and lists the maps in a filterable list. onCreateView starts asyncTaskUpdateProgress.
 * Its onPreExecute shows a modal progress dialog, and doInBackground fetches through
 * getBusJsondata and refills the shared items list. Its onPostExecute closes the dialog and calls
 * setListView. Tapping a row copies that route's seven fields into the argument bundle and
 * replaces the tab content with KaohsiungBusListPageItem on the back stack.
 */
package jaltetix.phone.targettype.module;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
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

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class TargetTypeModuleKaohsiungBus extends Fragment implements SearchView.OnQueryTextListener {

	protected View contentView;
	AsyncTask<Void, Integer, Void> task;

	public ProgressBar progressBar;

	TextView textview;

	private Bundle fistLevelBundle;
	private static Element listPageRoot;
	private Context mContext;
	private ProgressDialog pDialog;
	Map<String, String> map = new HashMap<String, String>();
	@SuppressLint("UseSparseArrays")
	Map<Integer, Object> params_list_1 = new HashMap<Integer, Object>();
	String url = ConstantClass.EXTERNAL_API_KAOHSIUNG_BUS_LP;
	private ListAdapter adapter;

	ArrayList<HashMap<String, String>> contactList;

	KaohsiungBusDAO kaohsiungBusSTOPdao;

	/**
	 * items is filled by the background task and shown by setListView; Search_result is cleared
	 * each time the list is built.
	 */
	private List<Map<String, Object>> Search_result = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> items_search = new ArrayList<Map<String, Object>>();

	EditText searchEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ConstantClass.showLog("TargetTypeLp", "onCreate");
		kaohsiungBusSTOPdao = new KaohsiungBusDAO(getActivity());

		Bundle _bundle = getArguments();
		this.fistLevelBundle = _bundle;
		mContext = getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Clears views left in the container by the previous fragment before this layout is
		// inflated.
		container.removeAllViews();
		ConstantClass.showLog("TargetTypeLp", "onCreateView");

		contentView = inflater
				.inflate(R.layout.kaohsiungbus, container, false);

		toLoadData();

		return contentView;
	}

	protected void toLoadData() {

		// A fresh task is created on every call; it fills the items list anew.
		task = new asyncTaskUpdateProgress();
		// A task that was just constructed is PENDING, so execute always runs here.
		if (task.getStatus() == AsyncTask.Status.FINISHED) {
			// 有些情況是不需要再去查詢資料庫的
		} else {
			task.execute();
		}
	}

	/**
	 * Makes a GET request with 5-second connect and read timeouts and a Referer header. On any
	 * failure it returns the empty string it started with.
	 */
	protected String getBusJsondata() {

		String result_Data = "";
		try {

			URL CSU_BUS_JSON_URL = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) CSU_BUS_JSON_URL
					.openConnection();
			urlConnection.setReadTimeout(5000);
			urlConnection.setConnectTimeout(5000);
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.addRequestProperty("Referer",
					"http://data.kaohsiung.gov.tw/");
			urlConnection.connect();

			InputStream in = urlConnection.getInputStream();
			byte[] b = new byte[4096];
			// 儲存檔路徑
			String path = Environment.getExternalStorageDirectory().toString()
					+ "/" + ConstantClass.APP_FOLDER_NAME + "/" + "KaohsiungBus"
					+ ".json";
			// The old cache file is deleted before the download is read, so a read that throws
			// leaves no cache file.
			if (new File(path).exists()) {
				File kaohsiungbus_json_file = new File(path);
				kaohsiungbus_json_file.delete();
			}
			// 先收齊全部位元組再轉字串，避免多位元組字元被切斷
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			int i = -1;
			while ((i = in.read(b)) != -1) {
				received.write(b, 0, i);
			}
			// toString uses the default charset, which is UTF-8 on Android.
			result_Data = received.toString();

			File kaohsiungbus_json_file = new File(path);
			FileOutputStream fileOutputStream;

			fileOutputStream = new FileOutputStream(kaohsiungbus_json_file);

			// Writes exactly the bytes received, not the decoded string.
			fileOutputStream.write(received.toByteArray());
			fileOutputStream.close();

			in.close();
		} catch (JsonParseException jpe) {
			jpe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			Log.e("de", "network exception" + e.toString());
		}
		return result_Data;
	}

	protected void setListView(final List<Map<String, Object>> _items) {

		searchEditText = (EditText) contentView
				.findViewById(R.id.inputSearch);
		searchEditText.setText("");
		listView = (ListView) contentView
				.findViewById(R.id.listView_KaohsiungBus);

		// Each row shows nameZh on its first line and ddesc on its second.
		adapter = new SimpleAdapter(getActivity(), _items,
				android.R.layout.simple_list_item_2, new String[] { "nameZh",
						"ddesc" }, new int[] { android.R.id.text1,
						android.R.id.text2 });

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(
 new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// With an empty search box, positions index _items directly. While filtering,
				// positions refer to the filtered rows, so the row is taken from the adapter: with
				// three matches, position 0 is the first match, not _items.get(0).
				if (searchEditText.getText().toString().length() == 0) {
					// Every value goes through toString, so each of the seven keys must be in the
					// row's map. They are written into this fragment's own argument bundle, which
					// becomes the next fragment's arguments.
					fistLevelBundle.putString("ID", (String) _items
							.get(position).get("ID").toString());
					fistLevelBundle.putString("ddesc", (String) _items.get(
							position).get("ddesc").toString());
					fistLevelBundle.putString("ProviderId", (String) _items.get(
							position).get("ProviderId").toString());
					fistLevelBundle.putString("nameZh", (String) _items.get(
							position).get("nameZh").toString());
					fistLevelBundle.putString("gxcode", (String) _items.get(
							position).get("gxcode").toString());
					fistLevelBundle.putString("departureZh", (String) _items
							.get(position).get("departureZh").toString());
					fistLevelBundle.putString("destinationZh", (String) _items
							.get(position).get("destinationZh").toString());

					FragmentActivity activity = getActivity();
					FragmentTransaction ft = activity.getSupportFragmentManager()
							.beginTransaction();

					Fragment newFragment = new KaohsiungBusListPageItem();
					if (newFragment != null) {

						newFragment.setArguments(fistLevelBundle);

						// Added to the back stack so the back key returns to this list.
						ft.replace(R.id.realtabcontent, newFragment);
						ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						ft.addToBackStack(null);
						ft.commit();
					}
				} else {
					Map<String, Object> _temp = new HashMap<String, Object>();
					_temp = (Map<String, Object>) adapter.getItem(position);

					fistLevelBundle.putString("ID", (String) _temp.get("ID")
							.toString());
					fistLevelBundle.putString("ddesc",
							(String) _temp.get("ddesc").toString());
					fistLevelBundle.putString("ProviderId",
							(String) _temp.get("ProviderId").toString());
					fistLevelBundle.putString("nameZh",
							(String) _temp.get("nameZh").toString());
					fistLevelBundle.putString("gxcode",
							(String) _temp.get("gxcode").toString());
					fistLevelBundle.putString("departureZh",
							(String) _temp.get("departureZh").toString());
					fistLevelBundle.putString("destinationZh",
							(String) _temp.get("destinationZh").toString());

					FragmentActivity activity = getActivity();
					FragmentTransaction ft = activity.getSupportFragmentManager()
							.beginTransaction();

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
		
		listView.setTextFilterEnabled(true);
		Search_result.clear();
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				((SimpleAdapter) adapter).getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	public class asyncTaskUpdateProgress extends
			AsyncTask<Void, Integer, Void> {

		private List<Map<String, Object>> itemData;
		private ArrayList<IAsyncTaskListener> asyncTaskListenerList = new ArrayList<IAsyncTaskListener>();

		public void addAsyncTaskListener(IAsyncTaskListener asyncTaskListener) {
			this.asyncTaskListenerList.add(asyncTaskListener);
		}

		@Override
		protected Void doInBackground(Void... params) {

			Log.d("mydebug", "queryBus()");

			// Without a connection nothing is fetched, items keeps its previous content and the
			// list is rebuilt from it.
			if (ConstantClass.haveInternet(getActivity())) {

				try {
					String bus_jsonData = getBusJsondata();

					// The whole body is URL-decoded before parsing: "%xx" sequences become
					// characters and "+" becomes a space, so "a+b" becomes "a b".
					String tmp = URLDecoder.decode(bus_jsonData, "UTF-8");
					JSONArray data = new JSONArray(tmp);
					// Cleared only after the array parses; an empty or malformed response throws
					// first and keeps the previous items.
					items.clear();

					for (int j = 0; j < data.length(); j++) {

						String ID = null;
						String ProviderId = null, nameZh = null, gxcode = null, ddesc = null, departureZh = null, destinationZh = null;

						String _namezh_temp = null;
						Map<String, Object> params_list = new HashMap<String, Object>();
						JSONObject obj = data.getJSONObject(j);

						ID = obj.getString("ID");
						ProviderId = obj.getString("ProviderId");
						_namezh_temp = obj.getString("nameZh");
						// Since the default charset is UTF-8 on Android, this round trip returns
						// the same text.
						_namezh_temp = new String(_namezh_temp.getBytes(),
								"UTF-8");
						nameZh = _namezh_temp;
						gxcode = obj.getString("gxcode");
						ddesc = obj.getString("ddesc");
						departureZh = obj.getString("departureZh");
						destinationZh = obj.getString("destinationZh");

						// 規定：id= 6、96 時，"出發地"-"目的地"就是路線
						if (ID.equals("6") || ID.equals("96")) {
							// Example: departureZh "A" and destinationZh "B" give ddesc "A-B".
							ddesc = departureZh + "-" + destinationZh;
						}
						if (!ID.isEmpty() || ID != null) {

							params_list.put("ID", ID);
							params_list.put("ProviderId", ProviderId);
							params_list.put("nameZh", nameZh);
							params_list.put("gxcode", gxcode);
							params_list.put("ddesc", ddesc);
							params_list.put("departureZh", departureZh);
							params_list.put("destinationZh", destinationZh);
						}
						// getString throws on a missing key; the outer catch then ends the loop,
						// leaving items only partly filled.
						items.add(params_list);
					}

				} catch (IOException ioe) {
					ioe.printStackTrace();
				} catch (Exception e) {
					Log.e("de", "network exception" + e.toString());
				}
			}

			Log.d("BusList", "AfterParsing....");

			return null;
		}

		@Override
		protected void onCancelled() {
			ConstantClass.showLog("asyncTaskUpdateProgress", "onCancelled");
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Runs on the UI thread after doInBackground and closes the dialog opened in
			// onPreExecute before the list is built.
			if (pDialog.isShowing())
				pDialog.dismiss();
			
			// The adapter is built over the items list itself, not over a copy.
			setListView(items);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Please wait...");
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			pDialog.setCancelable(false);
			pDialog.show();
		}

	}

	/**
	 * Assigned in setListView and read in its click listener.
	 */
	private ListView listView;
}
