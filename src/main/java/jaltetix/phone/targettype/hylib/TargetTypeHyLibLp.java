/*
 * Shows a server-described list page as a fragment. toLoadData appends paging, filter and sort
 * parameters to the action taken from the arguments and runs ReaderInfoSynchronizeTask. Its result
 * goes to setListView, which builds a TextListPageAdapter and wires row clicks, long clicks,
 * load-more scrolling and a notification-setting row. Book queries first fetch the searchable
 * fields, then build the list and the search bar. Searching, or re-sorting a search, pushes a new
 * instance whose arguments carry keyword, field and order, while the sort and filter dialogs
 * change sortParameter or filterParameter and reload in place.
 */
package jaltetix.phone.targettype.hylib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.BookQueryItemsSynchronizeTask;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.asyncTask.ReaderInfoSynchronizeTask;
import jaltetix.phone.parser.SAXBookQueryItemsXmlHandler;
import jaltetix.phone.parser.SAXReaderInfoXmlHandler;
import jaltetix.phone.template.hylib.TextListPageAdapter;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @目的：用來顯示從伺服器得到的資料清單<br>
 **/
public class TargetTypeHyLibLp extends TargetTypeHyLibPage {

	private static final String TAG = TargetTypeHyLibLp.class.getSimpleName();

	/**
	 * Session user read in onCreate. Its id and password decide whether a needLogin page loads or
	 * asks for login, and both the list request and the logout task use it.
	 */
	protected User user;
	private BaseAdapter adapter;
	/**
	 * Overlay shown while a larger page loads after a scroll to the end. It is hidden again when
	 * setListView rebuilds the list.
	 */
	private View listViewCover;

	/**
	 * Argument string. On a BookQuery page the search zone is shown when this is absent or "true".
	 */
	private String searchBox;
	/**
	 * Previous search text passed on by checkInput, which setSearchView puts back into the search
	 * box.
	 */
	private String keyword;
	private LinearLayout searchZone;
	private EditText search_edit;

	/**
	 * Labels and server values of the searchable fields. Both are filled together from the
	 * BookQueryItems reply, so an index in one matches the other, and fieldValue indexes both.
	 */
	private ArrayList<String> spinnerListText;
	private ArrayList<String> spinnerListValue;
	/**
	 * Sortable field labels and their paramName values. They are built once per fragment, on the
	 * first setListView, and orderFieldValue indexes both.
	 */
	private ArrayList<String> spinnerOderFieldListText;
	private ArrayList<String> spinnerOderFieldListValue;
	/**
	 * Field value received as an argument. After the field lists load, fieldValue is set to its
	 * index.
	 */
	private String search_field;

	/**
	 * Current picks, held as list indexes. The tmp variants take spinner selections while a sort
	 * dialog is open and are copied into orderFieldValue and orderSortValue only on confirm, so
	 * Cancel keeps the current order.
	 */
	private int fieldValue = 0;
	private int orderFieldValue = 0;
	private int tmpOrderFieldValue = 0;
	private int orderSortValue = 0;
	private int tmpOrderSortValue = 0;
	/**
	 * Index-aligned pair: the label at i goes with the sorttype value at i, so orderSortValue 1
	 * sends sorttype:1.
	 */
	private String[] order_text = { "升", "降" };
	private String[] order_value = { "0", "1" };

	/**
	 * Filled from the arguments in onCreate. action falls back to module + ":" + method when it is
	 * empty.
	 */
	protected String title, module, method, needLogin, action;
	private String node2Id;
	/**
	 * Passed on unchanged to the search page that checkInput creates.
	 */
	private String submitType;

	/**
	 * Sort field paramName and sorttype value received as arguments. They pick the initial
	 * orderFieldValue and orderSortValue.
	 */
	private String order_field;
	private String order;
	/**
	 * Suffix that toLoadData appends to every request, e.g. "&parameter=p&parameter=sorttype:1". A
	 * null value adds nothing.
	 */
	protected String sortParameter;
	/**
	 * Structures from the last parsed reply, replaced on each setListView. The options menu and
	 * the dialogs read them.
	 */
	private ArrayList<Map<String, String>> sortableFieldsList;
	private ArrayList<Map<String, String>> filterFieldsList;
	private HashMap<String, String> filterAttribues;
	private ArrayList<Map<String, String>> itemsList;
	private Map<String, String> itemsAttribues;
	/**
	 * One entry per row, in row order. Each entry is a list of maps: the "itemAction" map holds
	 * name, module, method, type and confirmText, and the "param" and "field" lists feed the
	 * request or the form.
	 */
	private ArrayList<Object> itemActions;
	/**
	 * Set by the filter dialog to "&parameter=ksCode:<value>". toLoadData appends it after the
	 * paging parameters.
	 */
	protected String filterParameter;
	private ArrayList<String> spinnerFilterFieldListText;
	private int filterSelection = 0;
	/**
	 * Set to true by onStop; no code here sets it back. After the first stop, an empty hold list
	 * pops back instead of showing a dialog.
	 */
	private boolean onStop = false;

	/**
	 * Page size seen on the first scroll to the end. Each later scroll to the end adds this step
	 * to pagesize.
	 */
	private int oriPageSize;

	/**
	 * True from a scroll-triggered load until setListView rebuilds the list. While it is true, the
	 * list's touch listener consumes every touch.
	 */
	private boolean waitingForNextPage;
	private List<Map<String, Object>> rows;

	private ProgressDialog progressDialog;

	/**
	 * Form field lists and their attribute maps for the insert menu entries, index-aligned. Menu
	 * item id i + 1 opens entry i.
	 */
	private ArrayList<ArrayList<Map<String, Object>>> insertActionList;
	private List<Map<String, String>> insertActionAttributesList;

	// 如果目前模式是多選
	private ActionMode mMode;

	/**
	 * Ids for the sort, filter and search-sort items. Insert actions take ids 1 to n, so all ids
	 * stay distinct while there are fewer than 100 insert actions.
	 */
	private int MENU_ITEM_SORT = 100;
	private int MENU_ITEM_FILTER = 101;
	private int MENU_ITEM_SORT_BYSEARCH = 200;

	/**
	 * When true, an empty result shows a no-data dialog whose button pops back. checkInput sets it
	 * on every page it opens.
	 */
	private boolean zero = false;
	private boolean isOrderItemAdd = false;
	/**
	 * Parameter prefix placed before nowpage and pagesize on every request. onCreate turns null
	 * into an empty string.
	 */
	protected String tmpParams;
	private String show_info;

	/**
	 * The latest list request. toLoadData reads the previous handler's resid before replacing the
	 * task, and onStop cancels the task if it has not finished.
	 */
	private ReaderInfoSynchronizeTask tsk;
	// 讀取使用通知設定用
	private int defaultNotificationSettingValue;
	/**
	 * The action argument as received, before onCreate's module:method default. A NewBookQuery
	 * search resends it.
	 */
	protected String receivedAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantClass.showLog(TAG, "onCreate");

		// The arguments Bundle is required here. Missing keys only leave the matching fields null.
		Bundle bundle = this.getArguments();

		node2Id = bundle.getString(ConstantClass.XML_ATTRIBUTE_ID);
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		module = bundle.getString(ConstantClass.XML_ATTRIBUTE_MODULE);
		method = bundle.getString(ConstantClass.XML_ATTRIBUTE_METHOD);
		needLogin = bundle.getString(ConstantClass.XML_ATTRIBUTE_NEEDLOGIN);
		action = bundle.getString(ConstantClass.XML_ATTRIBUTE_ACTION);
		sortParameter = bundle.getString("sortParameter");
		receivedAction = action;
		submitType = bundle.getString("submitType");

		searchBox = bundle.getString("searchBox");
		keyword = bundle.getString("keyword");
		search_field = bundle.getString("search_field");
		order_field = bundle.getString("order_field");
		order = bundle.getString("order");

		ConstantClass.showLog("ok", "-------");
		if (search_field != null) {
			ConstantClass.showLog("ok search_field", search_field);
		}

		if (order_field != null) {
			ConstantClass.showLog("ok order_field", order_field);
		}

		// Maps the received sorttype value onto its index: "1" gives orderSortValue 1, and an
		// unknown value leaves it at 0.
		if (order != null) {
			ConstantClass.showLog("ok order", order);
			for (int i = 0; i < order_value.length; i++) {
				if (order != null && order.equals(order_value[i])) {
					orderSortValue = i;
					break;
				}
			}
		}

		zero = bundle.getBoolean("zero");
		tmpParams = bundle.getString("tmpParams");

		if (tmpParams == null) {
			tmpParams = "";
		}

		// Example: module "M", method "N" and no action give "M:N". receivedAction still holds the
		// original value.
		if (action == null || action.length() == 0) {
			action = module + ":" + method;
		}

		Log.d("TargetTypeHyLibLP", "module = " + module + ", method = " + method);
		Log.d("TargetTypeHyLibLP", "action = " + action);

		user = User.getUser();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Clears the shared container before inflating. Inflating with attachToRoot false leaves
		// attaching the view to the fragment manager.
		container.removeAllViews();
		ConstantClass.showLog(TAG, "onCreateView");
		ConstantClass.showLog(TAG, "needLogin:" + needLogin);

		getSherlockActivity().getSupportActionBar().setSubtitle(null);
		contentView = inflater.inflate(R.layout.lp_hylib_list, container,
				false);
		searchZone = (LinearLayout) contentView.findViewById(R.id.searchZone);

		// Only BookQuery pages make the search zone visible here. checkInput's empty-text check
		// depends on this visibility.
		if (method != null && method.equals("BookQuery")) {
			if ((searchBox == null || searchBox.equals("true"))) {
				searchZone.setVisibility(View.VISIBLE);
			}
		}

		// A needLogin page with no stored id or password asks for login instead of loading, and
		// every other page loads at once. The view returned below is filled in later, when the
		// request finishes.
		if (needLogin != null && needLogin.equals("true")) {
			if (user == null || user.getId() == null || user.getPw() == null) {
				showLoginDialog(true, false, null);
			} else {
				ConstantClass.showLog(TAG, "user login OK");
				toLoadData();
			}
		} else {
			ConstantClass.showLog(TAG, "no login");
			toLoadData();
		}
		MainTabActivity.setNavBarTitle(title);
		getSherlockActivity().setTitle(title);

		// The cover starts hidden, and onScroll shows it while a larger page loads.
		listViewCover = contentView.findViewById(R.id.view_scroll_cover);
		listViewCover.setVisibility(View.GONE);

		return contentView;
	}

	// 設定清單內容
	protected void setListView(SAXReaderInfoXmlHandler saxhandler) {

		ConstantClass.showLog(TAG, "setListView");

		// The lookup is repeated here because this can run for a reply before onCreateView has
		// assigned the cover.
		if (listViewCover == null) {
			listViewCover = contentView.findViewById(R.id.view_scroll_cover);
		}
		/* show checkbox */
		Boolean showCheckBox = false;
		Boolean CheckBoxEnable = true;

		// The click handlers index rows, rowsAttributes, rowParams and itemActions by the same
		// list position.
		List<Map<String, Object>> rowsAttributes = saxhandler
				.getRowsAttributes();

		List<String> dispNames = saxhandler.getDispNames();
		List<String> dispTags = saxhandler.getDispTags();
		List<String> dispTagTypes = saxhandler.getDispTagTypes();
		List<Map<String, String>> rowsBatchNote = saxhandler.getBatchNote();
		ArrayList<ArrayList<Map<String, String>>> rowParams = saxhandler
				.getRowParams();

		rows = saxhandler.getRows();
		// 登出從列表進入
		boolean hasLogout = false;
		// Removes the first attribute entry whose method is "Logout". The loop breaks right after
		// the removal, because continuing a for-each over a java.util list after removing from it
		// throws ConcurrentModificationException.
		for (Map<String, Object> map : rowsAttributes) {
			Log.d("de", "method: " + map.get("method"));
			if (map.get("method")!=null && map.get("method").equals("Logout")) {
				hasLogout = true;
				rowsAttributes.remove(map);
				break;
			}
		}
		// Drops the display row whose functionName matches. If none matches, tmp stays null and
		// remove(null) removes nothing unless the list holds a null.
		if (hasLogout) {
			Map<String, Object> tmp = null;
			for (Map<String, Object> data : rows) {
				if(data.get("functionName") !=null && data.get("functionName")
						.equals("帳號登出")){
					tmp = data;
					break;
				}
			}
			rows.remove(tmp);
		}
		// A logout row is replaced by a header that shows the user name after "Hi~" and a logout
		// button.
		if (hasLogout) {
			contentView.findViewById(R.id.userInfoLayout).setVisibility(
					View.VISIBLE);
			((TextView) contentView.findViewById(R.id.userName)).setText("Hi~"
					+ User.getUser().getUserName());
			((TextView) contentView.findViewById(R.id.userName)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, getActivity().getResources()
							.getInteger(R.integer.lib_list_title));
			((Button) contentView.findViewById(R.id.logoutBtn))
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Logout runs AsyncTaskUpdateProgress. When it finishes, the listener
							// switches the tab host to its first tab on the UI thread.
							AsyncTaskUpdateProgress task = new AsyncTaskUpdateProgress();
							task.addAsyncTaskListener(new IAsyncTaskListener() {
								@Override
								public void onPostExecute() {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											MainTabActivity.mTabHost
													.setCurrentTab(0);
										}
									});
								}
							});
							task.execute();
						}
					});
		}

		/* item actions */
		itemActions = saxhandler.getItemActions();
		List<Map<String, String>> rowsAction = saxhandler.getRowsAction();

		insertActionList = saxhandler.getInsertActionList();
		insertActionAttributesList = saxhandler
				.getInsertActionAttributesList();

		Map<String, String> batchActionsAttributes = saxhandler
				.getBatchActionsAttributes();
		ArrayList<Map<String, Object>> batchAction = saxhandler
				.getBatchAction();

		sortableFieldsList = saxhandler.getSortableFieldsList();
		filterFieldsList = saxhandler.getFilterFieldsList();
		filterAttribues = saxhandler.getFilterAttribues();
		itemsList = saxhandler.getItemsList();
		itemsAttribues = saxhandler.getItemsAttribues();

		// Built only when still null, so the sort lists come from the first reply this fragment
		// parses, and later reloads keep them.
		if (spinnerOderFieldListText == null) {
			spinnerOderFieldListText = new ArrayList<String>();
			spinnerOderFieldListValue = new ArrayList<String>();
			if (sortableFieldsList != null && sortableFieldsList.size() > 0) {
				ConstantClass.showLog("sortableFieldsList", sortableFieldsList
						+ "");
				for (int i = 0; i < sortableFieldsList.size(); i++) {
					spinnerOderFieldListText.add(sortableFieldsList.get(i).get(
							"name").toString());
					spinnerOderFieldListValue.add(sortableFieldsList.get(i)
							.get("paramName").toString());
				}
			}
		}

		// Points orderFieldValue at the received order_field. If nothing matches, the value from
		// earlier stays, which is 0 on a new page.
		for (int i = 0; i < spinnerOderFieldListValue.size(); i++) {
			ConstantClass.showLog("orderFieldValue!!", order_field + ","
					+ spinnerOderFieldListValue.get(i));
			if (order_field != null
					&& order_field.equals(spinnerOderFieldListValue.get(i))) {
				orderFieldValue = i;
				break;
			}
		}

		// A batchActions block turns on row checkboxes. "disabled" = "true" shows them as
		// disabled, and a disabledMessage is displayed above the list.
		if (batchActionsAttributes != null) {
			ConstantClass.showLog(TAG, "batchActionsAttributes:"
					+ batchActionsAttributes.toString());

			showCheckBox = true;
			if (batchActionsAttributes.get("disabled") != null
					&& batchActionsAttributes.get("disabled").equals("true")) {
				CheckBoxEnable = false;
			}
			ConstantClass.showLog(TAG, "CheckBoxEnable:" + CheckBoxEnable);
			if (batchActionsAttributes.get("disabledMessage") != null) {
				show_info = batchActionsAttributes.get("disabledMessage");
			}
			if (show_info != null) {
				TextView show_info_text = (TextView) contentView
						.findViewById(R.id.show_info);
				show_info_text.setVisibility(View.VISIBLE);
				show_info_text.setText(show_info);
			}
		}

		// Carries the checkbox flags and the per-row metadata to the adapter, which builds each
		// row from them.
		Bundle bundle = new Bundle();
		bundle.putBoolean("showCheckBox", showCheckBox);
		bundle.putBoolean("CheckBoxEnable", CheckBoxEnable);
		bundle.putString("title", title);
		bundle.putString("method", method);
		bundle.putString("module", module);

		bundle.putSerializable("batchAction", batchAction);
		bundle.putSerializable("batchNote", (Serializable) rowsBatchNote);
		bundle.putSerializable("rowsAttributes",
				(Serializable) rowsAttributes);
		bundle.putSerializable("itemActions", itemActions);
		final ListView listView = (ListView) contentView
				.findViewById(R.id.listView);

		adapter = new TextListPageAdapter(getSherlockActivity(), rows, dispNames,
				dispTags, dispTagTypes, this.mMode, bundle, listView);
		((TextListPageAdapter) adapter).setActionAdpater(rowsAction);
		((TextListPageAdapter) adapter).setFragment(TargetTypeHyLibLp.this);
		listView.setAdapter(adapter);
		// Keeps the reading position after a load-more reload: with preTotalItemCount 20, row 19
		// is selected in the new, longer list.
		listView.setSelection(preTotalItemCount - 1);

		waitingForNextPage = false;
		// 當waitForNextPage是true, touch event is disabled
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the event, so the list ignores touches while the next
				// page is loading.
				return waitingForNextPage;
			}
		});

		if (listViewCover != null) {
			listViewCover.setVisibility(View.GONE);
		}

		listView.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}

			// 捲到底時加大pagesize並載入下一頁
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible and the row count differs from the last
				// trigger. With pagesize 20, reaching row 20 records oriPageSize 20 and sets
				// pagesize to 40. Reaching row 40 then sets it to 60, and the whole list is
				// requested again with the same nowpage.
				if (((firstVisibleItem + visibleItemCount) == totalItemCount)
						&& (preTotalItemCount != totalItemCount)) {
					if (preTotalItemCount == 0) {
						oriPageSize = pagesize;
					}
					preTotalItemCount = totalItemCount;
					pagesize += oriPageSize;
					if (listViewCover != null) {
						listViewCover.setVisibility(View.VISIBLE);
					}
					waitingForNextPage = true;
					toLoadData();
					Log.d("LPScroll", "scrolled to end, pagesize = "
							+ pagesize);
					Log.d("LPScroll", "firstVisibleItem = " + firstVisibleItem
							+ ", visibleItemCount = " + visibleItemCount
							+ ", totalItemCount = " + totalItemCount);
				}

			}
		});

		/* item action */
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Long click opens the action menu only outside multi-select mode, and never for
				// rows that carry a renew action.
				if (((TextListPageAdapter) adapter).getMode() == null) {// 不是多選模式
					if (!isRenew(position)) {// 不能為續借
						setItemAction(position);
					}
				}

				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				ConstantClass.showLog("onItemClick position:", position + "");
				listView.requestFocus();

				ConstantClass.showLog("rowsAttributes", rowsAttributes.get(
						position).toString());
				ConstantClass.showLog("de", "onItemClick in TargetTypeHyLibLp list");
				// In multi-select mode bundle stays null, so no navigation bundle is built for the
				// click.
				Map<String, Object> data = rows.get(position);
				Bundle bundle = null;
				if (((TextListPageAdapter) adapter).getMode() != null) {

				} else {

					ConstantClass.showLog("de1", "targetType = " + rowsAttributes.get(position).get("targetType"));

					// Rows with a targetType navigate. The bundle takes the row's target fields,
					// and its text and title come from the first display tag whose type is
					// "title".
					if (rowsAttributes.get(position).get("targetType") != null) {

						bundle = new Bundle();
						ConstantClass.showLog("method", method);

						for (int t = 0; t < dispTags.size(); t++) {
							ConstantClass
									.showLog("dispTags.get(t)", dispTags
											.get(t));
							if (dispTagTypes.get(t) != null && dispTagTypes.get(t).equals(
									"title")) {
								ConstantClass.showLog(
										"!!!!!!title",
										(String) rows.get(position).get(dispTags.get(t)));
								bundle.putString("text", (String) rows.get(position)
										.get(dispTags.get(t)));
								bundle.putString("title", (String) rows.get(position)
										.get(dispTags.get(t)));
								break;
							}

						}
						String module = (String) rowsAttributes.get(position)
								.get("module");
						String method = (String) rowsAttributes.get(position)
								.get("method");
						bundle.putString(
								"targetType",
								(String) rowsAttributes.get(position).get(
										"targetType"));
						bundle.putString(
								"targetUrl",
								(String) rowsAttributes.get(position).get(
										"targetUrl"));
						bundle.putString("targetId", (String) rowsAttributes
								.get(position).get("targetId"));
						bundle.putString("updateMode",
								(String) rowsAttributes.get(position).get(
										"updateMode"));
						bundle.putString("module",
								(String) rowsAttributes.get(position).get(
										"module"));

						bundle.putString("method", method);
						bundle.putString("needLogin",
								(String) rowsAttributes.get(position).get(
										"needLogin"));
						// The default action is module:method. When rowParams has entries, it is
						// replaced below by the same string plus one "&parameter=name:value" per
						// parameter; name "id" with value "7" gives
						// "module:method&parameter=id:7". rowParams is indexed like rows.
						bundle.putString("action", module + ":" + method);

						ConstantClass.showLog("rowParams size",
								rowParams.size() + "");

						// Without rowParams the action stays module:method. The index comes from
						// the row position, so rowParams must have an entry for every clicked row.
						if (rowParams.size() > 0) {
							ConstantClass.showLog("rowParams.get",
									rowParams.toString());
							ConstantClass.showLog("rowParams.get(position)",
									position + ","
											+ rowParams.get(position).toString());
							ArrayList<Map<String, String>> data1 = rowParams
									.get(position);
							String parameter = "";
							for (int i = 0; i < data1.size(); i++) {
								Map<String, String> map = data1.get(i);
								parameter += ("&parameter=" + map.get("name")
										+ ":" + map.get("value"));
							}

							bundle.putString("action",
									rowsAttributes.get(position).get("module")
											.toString()
											+ ":"
											+ rowsAttributes.get(position).get(
													"method").toString()
											+ parameter);
							ConstantClass
									.showLog(
											" on click action!!!",
											rowsAttributes.get(position)
													.get("module").toString()
													+ ":"
													+ rowsAttributes
															.get(position)
															.get("method")
															.toString()
													+ parameter);
						}
					} else {

						// Rows without a targetType open the item action menu instead of
						// navigating.
						if (rowsAttributes.get(position).get("targetType") != null
								&& rowsAttributes.get(position).get("menuType") != null) {// component

						} else {
							setItemAction(position);// 跳出選單
						}

					}
				}

				// gotoClass gets the bundle built above, or null when the page is in multi-select
				// mode or the row has no targetType.
				ConstantClass.gotoClass(getActivity(), bundle, 0);

			}

		});

		// 讀取使用通知設定
		if (saxhandler.getSettingHashMap() != null) {
			// Adds a notification-setting row when the reply names a setting. The defaultValue
			// must parse as an int, and it indexes the option labels.
			String[] settingArray = new String[1];

			settingArray[0] = saxhandler.getSettingHashMap().get("name");

			if (settingArray[0] != null && !settingArray[0].equals("")) {
				defaultNotificationSettingValue = Integer
						.parseInt(saxhandler.getSettingHashMap().get(
								"defaultValue"));

				HashMap<String, String> notificationHashMap = saxhandler
						.getSettingOptionHashMap();
				// Each option maps its label to its index string. Every label is placed at its
				// index, so {"Off":"0","On":"1"} gives ["Off","On"]; the indexes must be 0 to n-1
				// without gaps.
				String[] notificationArray = new String[notificationHashMap
						.keySet().size()];

				Iterator<String> notificationIterator = notificationHashMap
						.keySet().iterator();

				while (notificationIterator.hasNext()) {
					String noti = notificationIterator.next();
					notificationArray[Integer.parseInt(notificationHashMap
							.get(noti))] = noti;
				}

				// Adds the two-character prefix that the dismiss handler strips again with
				// substring(2, ...).
				settingArray[0] = ("設定" + settingArray[0]);

				final String submitModule = saxhandler.getSettingHashMap().get(
						"submitModule");
				final String submitMethod = saxhandler.getSettingHashMap().get(
						"submitMethod");

				LinearLayout settingLL = (LinearLayout) contentView
						.findViewById(R.id.settingLL);
				// Clears the earlier setting row so that a reload shows only one.
				if (settingLL != null && settingLL.getChildCount() != 0) {
					settingLL.removeAllViews();
				}

				// 新增通知
				View view = View.inflate(getActivity(),
						R.layout.lp_hylib_template, null);
				((LinearLayout) view.findViewById(R.id.listItem))
						.setBackgroundColor(Color.parseColor("#E3E3E3"));
				view.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

				TextView text = new TextView(getActivity());
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, getActivity()
						.getResources().getInteger(R.integer.lib_list_title));
				text.setTextColor(Color.parseColor("#000000"));
				text.setText(settingArray[0]);
				((LinearLayout) view.findViewById(R.id.descript))
						.addView(text);

				((TextView) view.findViewById(R.id.bubble))
						.setText("("
								+ notificationArray[defaultNotificationSettingValue]
								+ ")");
				((TextView) view.findViewById(R.id.bubble))
						.setTextSize(
								TypedValue.COMPLEX_UNIT_SP,
								getActivity().getResources().getInteger(
										R.integer.lib_list_count));
				((TextView) view.findViewById(R.id.bubble))
						.setVisibility(View.VISIBLE);

				// Tapping the row opens the option dialog at the current index. A pick is sent at
				// once through onClickMoreAction and becomes the new default index.
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						NotificationSettingDialog settingDialog = new NotificationSettingDialog(
								getActivity(), notificationArray,
								defaultNotificationSettingValue);
						settingDialog
								.setOnDismissListener(new OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										if (settingDialog.isItemClick()) {
											defaultNotificationSettingValue = settingDialog
													.getItemClick();
											// Sends the chosen index, e.g. option 2 gives
											// submitModule + ":" + submitMethod +
											// "&parameter=value:2".
											String actionUrl = submitModule
													+ ":"
													+ submitMethod
													+ "&parameter=value:"
													+ defaultNotificationSettingValue;
											// The title is the four characters after the
											// two-character "設定" prefix, or what follows the
											// prefix when the name is shorter.
											onClickMoreAction(actionUrl,
													settingArray[0].substring(
															2, Math.min(6, settingArray[0].length())));
										}
									}
								});
						settingDialog.show();
					}
				});

				settingLL.addView(view);
				settingLL.setVisibility(View.VISIBLE);
			}
		}

		// When the inherited isLoadUp flag is set, the list jumps to its last row instead of the
		// position kept above.
		if (isLoadUp) {
			listView.setSelection(listView.getCount());
		}

		// The menu depends on the lists just parsed, so it is rebuilt.
		updateMenuItems();

	}

	protected void setSearchView() {

		ConstantClass.showLog(TAG, "setSearchView");

		// Runs only on BookQuery pages, after the searchable fields have loaded, because the field
		// dialog reads spinnerListText.
		search_edit = (EditText) contentView.findViewById(R.id.search_edit);

		final ImageView delete_btn = (ImageView) contentView
				.findViewById(R.id.search_delete);
		final ImageView search_btn = (ImageView) contentView
				.findViewById(R.id.search_btn);
		ImageView search_icon = (ImageView) contentView
				.findViewById(R.id.search_icon);

		// A keyword passed from the previous search is shown again, with the clear and search
		// buttons visible.
		if (keyword != null && keyword.length() > 0) {
			ConstantClass.showLog("keyword", keyword);
			search_edit.setText(keyword);
			delete_btn.setVisibility(View.VISIBLE);
			search_btn.setVisibility(View.VISIBLE);
		}

		search_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Single-choice dialog over the field labels. A pick sets fieldValue, which
				// checkInput sends as the field parameter.
				String[] itemNamesArray = spinnerListText
						.toArray(new String[spinnerListText.size()]);
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						getActivity());
				builder.setTitle("搜尋欄位");
				builder.setSingleChoiceItems(itemNamesArray, fieldValue,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								fieldValue = which;
								dialog.dismiss();
							}

						});

				builder.setNegativeButton(R.string.common_cancel, null);
				android.app.AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		delete_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				search_edit.setText("");
			}

		});

		search_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Submits the search, empties the box and hides the keyboard. getCurrentFocus must
				// not be null at this point.
				checkInput(search_edit);
				search_edit.setText("");

				InputMethodManager inputManager = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getActivity()
						.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

			}
		});

		search_edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable text) {
				// The clear and search buttons are shown only while the box holds text.
				if (text.length() > 0) {
					delete_btn.setVisibility(View.VISIBLE);
					search_btn.setVisibility(View.VISIBLE);
				} else {
					delete_btn.setVisibility(View.GONE);
					search_btn.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		search_edit.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter or DPAD center submits like the search button. Returning true consumes the
				// key so the text field does not also handle it.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						checkInput(search_edit);
						if (search_edit != null) {
							search_edit.setText("");
						}

						InputMethodManager inputManager = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(getActivity()
								.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);

						return true;
					default:
						break;

					}
				}

				return false;
			}

		});

	}

	private void updateMenuItems() {
		try {
			// A NullPointerException, e.g. from a detached fragment with no activity, is
			// swallowed, and the menu stays as it was.
			getSherlockActivity().invalidateOptionsMenu();
		} catch (NullPointerException e) {
			// ignore
		}
	}

	protected void checkInput(EditText search_edit) {

		int ERROR = 0;
		Log.d("TargetTypeHyLibLP", "method = " + method);
		Log.d("TargetTypeHyLibLP", "search_edit = " + search_edit);
		Log.d("TargetTypeHyLibLP", "searchZone = " + searchZone);

		// Empty text is rejected only while the search zone is not GONE. A null box, as on
		// NewBookQuery pages where setSearchView never runs, searches with empty input.
		if (search_edit != null && search_edit.getText().length() <= 0
				&& searchZone.getVisibility() != View.GONE) {
			ERROR = 1;
		}

		if (ERROR == 0) {
			String searchText;
			if (search_edit == null) {
				searchText = "";
			} else {
				searchText = search_edit.getText().toString();
			}

			// Builds
			// "BookSearchModel:<method>&parameter=input:<text>&parameter=field:<f>&parameter=sortfield:<s>&parameter=sorttype:<0|1>".
			// The one-argument URLEncoder.encode uses the platform default charset and turns a
			// space into "+".
			String action = "BookSearchModel:" + method
					+ "&parameter=input:" + URLEncoder.encode(searchText);

			// The field parameter is added only after the field list has loaded. The sortfield and
			// sorttype parameters expect at least one sortable field from setListView.
			if (spinnerListValue != null) {
				action += ("&parameter=field:" + spinnerListValue
						.get(fieldValue));
			}
			action += ("&parameter=sortfield:"
					+ spinnerOderFieldListValue.get(orderFieldValue)
					+ "&parameter=sorttype:" + order_value[orderSortValue]);

			ConstantClass.showLog(TAG, "checkInput action:" + action);

			FragmentTransaction ft = getActivity()
					.getSupportFragmentManager().beginTransaction();

			Bundle bundle = new Bundle();

			bundle.putString("text", title);
			bundle.putString("module", "BookSearchModel");
			bundle.putString("text", title);
			bundle.putString("submitType", submitType);

			// NewBookQuery resends receivedAction and hides the search box. Other methods send the
			// built action and carry keyword, field and tmpParams, so the new page's search bar
			// and field choice come back.
			if (method != null && method.equals("NewBookQuery")) {
				bundle.putString("method", "NewBookQuery");
				bundle.putString("searchBox", "false");
				bundle.putString("action", receivedAction);
				bundle.putBoolean("zero", true);

				ConstantClass.showLog("action", action);
			} else {
				bundle.putString("method", method);
				bundle.putString("action", action);
				bundle.putBoolean("zero", true);
				if (tmpParams != null) {
					bundle.putString("tmpParams", tmpParams);
				}
				bundle.putString("keyword", searchText);
				if (spinnerListValue != null) {
					bundle.putString("search_field",
							spinnerListValue.get(fieldValue));
				}
			}
			// Gives the new page its sortParameter, e.g. paramName "p" ascending gives
			// "&parameter=p&parameter=sorttype:0". order_field and order restore the sort picks
			// there.
			bundle.putString(
					"sortParameter",
					"&parameter="
							+ spinnerOderFieldListValue.get(orderFieldValue)
							+ "&parameter=sorttype:"
							+ order_value[orderSortValue]);
			bundle.putString("order_field",
					spinnerOderFieldListValue.get(orderFieldValue));
			bundle.putString("order", order_value[orderSortValue]);
			ConstantClass.showLog("ok2 order_field",
					spinnerOderFieldListValue.get(orderFieldValue));
			ConstantClass.showLog("ok2 order", order_value[orderSortValue]);
			// The new page replaces the tab content and is put on the back stack, so Back returns
			// to this page.
			Fragment newFragment = new TargetTypeHyLibLp();

			newFragment.setArguments(bundle);

			ft.replace(R.id.realtabcontent, newFragment);

			ft.setTransition(FragmentTransaction.TRANSIT_NONE);

			ft.addToBackStack(null);

			// Commit the transaction
			ft.commit();

		} else {
			Toast.makeText(getActivity(), "請輸入搜尋文字", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Request example: action "M:N", empty tmpParams, nowpage 1, pagesize 20 gives
	 * "M:N&parameter=nowpage:1&parameter=pagesize:20", with the filter and then the sort arguments
	 * appended. Any NullPointerException here, including one from a detached activity, is
	 * swallowed and the load is skipped.
	 */
	@Override
	protected void toLoadData() {
		try {
			ConstantClass.showLog("toLoadData", "toLoadData");

			String tmp = tmpParams + "&parameter=nowpage:" + nowpage
					+ "&parameter=pagesize:" + pagesize;

			// From the second page on, the resid of the previous reply is echoed back. This reads
			// tsk before the new task replaces it, so an earlier task must exist.
			if (nowpage > 1) {
				if (((SAXReaderInfoXmlHandler) tsk.getHandler()).getResid() != null) {
					tmp += ("&parameter=resid:" + ((SAXReaderInfoXmlHandler) tsk
							.getHandler()).getResid());
				}
			}
			if (filterParameter != null) {
				tmp += filterParameter;
			}
			if (sortParameter != null) {
				tmp += sortParameter;
			}
			Log.d("TargetTypeHyLibLP", "toLoadData with:" + action + tmp);
			// A new task is created for each load, because an AsyncTask instance can be executed
			// only once.
			tsk = new ReaderInfoSynchronizeTask(getSherlockActivity(), user, action
					+ tmp);

			tsk.addAsyncTaskListener(new IAsyncTaskListener() {

				@Override
				public void onPostExecute() {
					// The progress indicator turned on here is turned off at the end of this
					// callback, whether or not a result arrived.
					if (getSherlockActivity() != null) {
						getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
								true);
					}

					if (tsk.getHandler() != null && tsk.isGetResult()) {

						ConstantClass.showLog("de", "got rows => "
								+ ((SAXReaderInfoXmlHandler) tsk.getHandler()).getRows().size());

						final String msg = ((SAXReaderInfoXmlHandler) tsk.getHandler()).getMsg();
						int count = ((SAXReaderInfoXmlHandler) tsk.getHandler()).getRows().size();
						// Stores the total in the inherited dataCount. The action bar subtitle
						// shows the total only when it is positive.
						dataCount = ((SAXReaderInfoXmlHandler) tsk.getHandler()).getDataCount();
						if (((SAXReaderInfoXmlHandler) tsk.getHandler()).getDataCount() > 0) {
							getSherlockActivity().getSupportActionBar().setSubtitle(
									"共" + ((SAXReaderInfoXmlHandler) tsk.getHandler()).getDataCount()
											+ "筆");
						}

						// Empty-result handling runs only on pages opened with zero set, and even
						// then the list below is still built.
						if (zero) {
							ConstantClass.showLog("action", action + ".");
							// After a stop, an empty hold list for GetReserveHoldByMarcId or
							// GetIllHoldByMarcId pops back without a dialog.
							if (onStop && count == 0 && action != null && (action.contains("GetReserveHoldByMarcId")
									|| action.contains("GetIllHoldByMarcId"))) {
								getActivity().getSupportFragmentManager().popBackStack();
							} else if (count == 0) {
								// A message containing "http" offers a button that opens it as a
								// url target; Cancel pops back.
								if (msg != null && msg.length() > 0
										&& msg.contains("http")) {
									// 圖書推薦系統
									new AlertDialog.Builder(getActivity())
											.setTitle(title)
											.setNegativeButton(
													"圖書推薦系統",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															Bundle bundle = new Bundle();
															bundle.putString(
																	"targetType",
																	"url");
															bundle.putString(
																	"targetUrl",
																	msg);
															ConstantClass
																	.gotoClass(
																			getActivity(),
																			bundle,
																			0);

														}
													})
											.setMessage(
													R.string.hylib_lp_search_no_data_tmpl)
											.setPositiveButton(
													R.string.common_cancel,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															getActivity()
																	.getSupportFragmentManager()
																	.popBackStack();
														}
													}).show();
								} else {
									// Otherwise the user sees a fixed no-data message, chosen by
									// whether this is a BookQuery page, and confirming it pops
									// back.
									String showMsg;
									if (method != null
											&& method.equals("BookQuery")) {
										showMsg = getActivity().getResources()
												.getString(
														R.string.hylib_lp_no_book_data);
									} else {
										showMsg = getActivity()
												.getResources()
												.getString(
														R.string.hylib_lp_search_no_reserve_data);
									}

									new AlertDialog.Builder(getActivity())
											.setTitle(title)
											.setMessage(showMsg)
											.setPositiveButton(
													R.string.common_confirm,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															getActivity()
																	.getSupportFragmentManager()
																	.popBackStack();
														}
													}).show();
								}

							}
						}

						// 取得欄位排序
						if (method != null && method.equals("BookQuery")) {
							// BookQuery pages make a second request for the searchable fields
							// before the list is built. The local action shadows the field, so the
							// page's own action is unchanged.
							ConstantClass.showLog("toLoadData", "toLoadData");

							String action = "BookSearchModel" + ":"
									+ "BookQueryItems";
							BookQueryItemsSynchronizeTask fieldtsk = new BookQueryItemsSynchronizeTask(
									getSherlockActivity(), user, action);

							fieldtsk.addAsyncTaskListener(new IAsyncTaskListener() {
								@SuppressWarnings("unchecked")
								@Override
								public void onPostExecute() {

									if (fieldtsk.getHandler() != null
											&& fieldtsk.isGetResult()) {

										spinnerListText = new ArrayList<String>();
										spinnerListValue = new ArrayList<String>();

										// The fields are the "item" list of the first entry in the
										// handler's item list. Each map gives a label under "text"
										// and a request value under "value".
										List<Map<String, String>> items = (List<Map<String, String>>) ((Map) ((SAXBookQueryItemsXmlHandler) fieldtsk
												.getHandler()).getItemList()
												.get(0)).get("item");
										for (Map<String, String> data : items) {
											spinnerListText.add(data
													.get("text").toString());
											spinnerListValue.add(data.get(
													"value").toString());
										}

										// Restores the field choice that the previous search
										// passed in.
										for (int i = 0; i < spinnerListValue
												.size(); i++) {
											if (search_field != null
													&& search_field
															.equals(spinnerListValue
																	.get(i))) {
												fieldValue = i;
												break;
											}
										}

										// The list and the search bar are built only after both
										// replies have arrived. If the field request returns
										// nothing, neither is built for this load.
										setListView((SAXReaderInfoXmlHandler) tsk.getHandler());
										setSearchView();
										return;
									}
								}
							});

							fieldtsk.execute();
						} else {
							// Every other page builds its list directly from the reply.
							setListView((SAXReaderInfoXmlHandler) tsk.getHandler());
						}
					}
					if (getSherlockActivity() != null) {
						getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
								false);
					}
				}

			});
			tsk.execute();
		} catch (NullPointerException e) {
			// ignore
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if (method != null)
			ConstantClass.showLog(TAG, "onCreateOptionsMenu method:" + method);

		// Each insert action becomes a menu item with id i + 1, titled by its name attribute.
		if (insertActionList != null) {
			for (int i = 0; i < insertActionList.size(); i++) {
				menu.add(0, i + 1, 0,
						insertActionAttributesList.get(i).get("name")
								.toString()).setIcon(R.drawable.content_new)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			}

		} else {
			menu.add(null);
		}

		// Plain sort and filter items appear on GetHoldByBid always, and on LendBookList,
		// UserReserveList, LendfileHistoryList and ReserveHistoryList only when the
		// show_sort_option_in_list_page string is "true". Each item needs its list to be
		// non-empty. BookQuery and NewBookQuery pages get the search-sort item instead.
		if ((method != null && method.equals("GetHoldByBid"))
				|| (method != null && method.equals("LendBookList") && getActivity()
						.getString(R.string.show_sort_option_in_list_page)
						.equals("true"))
				|| (method != null
						&& method.equals("UserReserveList")
						&& getActivity()
								.getString(
										R.string.show_sort_option_in_list_page)
								.equals("true"))
				|| (method != null
						&& method.equals("LendfileHistoryList") && getActivity()
						.getString(R.string.show_sort_option_in_list_page)
						.equals("true"))
				|| (method != null
						&& method.equals("ReserveHistoryList") && getActivity()
						.getString(R.string.show_sort_option_in_list_page)
						.equals("true"))) {
			ConstantClass.showLog("isOrderItemAdd", isOrderItemAdd + "");
			ConstantClass.showLog("!!!sortableFieldsList!!!",
					sortableFieldsList + "");
			if (sortableFieldsList != null && sortableFieldsList.size() > 0) {
				menu.add(0, MENU_ITEM_SORT, 0, "排序")
						.setIcon(R.drawable.collections_sort_by_size)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			if (filterFieldsList != null && filterFieldsList.size() > 0) {
				menu.add(0, MENU_ITEM_FILTER, 0, "館藏地篩選")
						.setIcon(R.drawable.location)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		} else if (method != null
				&& (method.equals("BookQuery") || method.equals("NewBookQuery"))
				&& !isOrderItemAdd) {
			menu.add(0, MENU_ITEM_SORT_BYSEARCH, 0, "排序選項")
					.setIcon(R.drawable.collections_sort_by_size)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		ConstantClass.showLog("onCreateOptionsMenu!!!", "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		ConstantClass.showLog("item.getItemId()", item.getItemId() + "");
		if (item.getItemId() != android.R.id.home) {
			ConstantClass.showLog("item.getItemId()", item.getItemId() + "");

			// Insert items were added with id i + 1, so subtracting one gives the index. Other ids
			// fail the range check while they are larger than the number of insert actions.
			int position = (int) item.getItemId() - 1;
			if (insertActionAttributesList != null
					&& insertActionAttributesList.size() > 0
					&& position < insertActionAttributesList.size()
					&& position >= 0) {
				ConstantClass.showLog("insertActionAttributesList",
						insertActionAttributesList.toString());
				ConstantClass.showLog("insertActionList.get(position)", ""
						+ insertActionList.get(position));
				Map<String, String> data = insertActionAttributesList
						.get(position);

				data.get("submitMethod").toString();
				data.get("submitModule").toString();

				// A form opens only when that insert action has fields. The form gets the name as
				// title, submitModule:submitMethod as action, and the field list as data.
				if (insertActionList.get(position).size() > 0) {
					FragmentTransaction ft = getActivity()
							.getSupportFragmentManager().beginTransaction();

					Bundle bundle = new Bundle();
					bundle.putString("title",
							insertActionAttributesList.get(position)
									.get("name").toString());
					bundle.putString(
							"action",
							data.get("submitModule").toString() + ":"
									+ data.get("submitMethod").toString());

					bundle.putSerializable("data",
							insertActionList.get(position));
					Fragment newFragment = new TargetTypeHyLibForm();
					newFragment.setArguments(bundle);

					ft.replace(R.id.realtabcontent, newFragment);

					ft.setTransition(FragmentTransaction.TRANSIT_NONE);

					ft.addToBackStack(null);

					// Commit the transaction
					ft.commit();
				}
			}
		}
		// The filter, sort and search-sort dialogs all open only after a reply has supplied
		// sortableFieldsList.
		if (sortableFieldsList != null) {
			if (item.getItemId() == MENU_ITEM_FILTER) {
				showFilterDialog();
			} else if (item.getItemId() == MENU_ITEM_SORT) {
				showSortDialog();
			} else if (item.getItemId() == MENU_ITEM_SORT_BYSEARCH) {
				showSortByQueryDialog();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	private void showSortByQueryDialog() {
		// Unlike showSortDialog, confirming here calls checkInput, which opens a new search page
		// with the chosen order instead of reloading this one.
		if (sortableFieldsList != null) {

			// 排序欄位選單
			LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
			View login_view = dialogInflater.inflate(
					R.layout.cp_hylib_add_dialog, null);
			LinearLayout add_layout = (LinearLayout) login_view
					.findViewById(R.id.add_layout);

			Spinner spinnerView;
			ArrayAdapter<String> dataAdapter;
			spinnerView = new Spinner(getActivity());
			dataAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item,
					spinnerOderFieldListText);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerView.setAdapter(dataAdapter);

			spinnerView.setSelection(orderFieldValue);
			spinnerView
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							tmpOrderFieldValue = arg2;
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
			add_layout.addView(spinnerView);

			// 排序選單
			for (int i = 0; i < order_value.length; i++) {
				// Resets orderSortValue from the order argument each time the dialog opens, before
				// the spinner selection is set.
				if (order != null && order.equals(order_value[i])) {
					orderSortValue = i;
					break;
				}
			}

			Spinner spinner_order = new Spinner(getActivity());

			ArrayAdapter<String> dataAdapter_order = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					order_text);
			dataAdapter_order
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_order.setAdapter(dataAdapter_order);
			spinner_order.setSelection(orderSortValue);
			spinner_order
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							tmpOrderSortValue = arg2;
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
			add_layout.addView(spinner_order);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle("排序選項");
			builder.setView(login_view);

			// Not cancelable, so the dialog closes only through its two buttons.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.common_confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Copies the spinner picks into the live indexes before checkInput
							// reads them to build the new request.
							orderSortValue = tmpOrderSortValue;
							orderFieldValue = tmpOrderFieldValue;
							checkInput(search_edit);
							if (search_edit != null) {
								search_edit.setText("");
							}

							InputMethodManager inputManager = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							inputManager.hideSoftInputFromWindow(getActivity()
									.getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}

					});

			builder.setNegativeButton(R.string.common_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});

			AlertDialog dialog = builder.create();
			dialog.show();

		}
	}

	/**
	 * Unlike the search variant, confirm reloads this page in place with a new sortParameter. For
	 * example, paramName "p" with descending order gives "&parameter=p&parameter=sorttype:1".
	 */
	private void showSortDialog() {

		Spinner spinnerView;
		ArrayAdapter<String> dataAdapter;
		spinnerView = new Spinner(getActivity());
		dataAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, spinnerOderFieldListText);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerView.setAdapter(dataAdapter);

		spinnerView.setSelection(orderFieldValue);
		spinnerView.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				tmpOrderFieldValue = arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		Spinner spinner_order = new Spinner(getActivity());

		ArrayAdapter<String> dataAdapter_order = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, order_text);
		dataAdapter_order
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_order.setAdapter(dataAdapter_order);
		spinner_order.setSelection(orderSortValue);
		spinner_order.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				tmpOrderSortValue = arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
		View login_view = dialogInflater.inflate(
				R.layout.cp_hylib_add_dialog, null);
		LinearLayout add_layout = (LinearLayout) login_view
				.findViewById(R.id.add_layout);
		add_layout.addView(spinnerView);
		add_layout.addView(spinner_order);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("排序");
		builder.setView(login_view);

		builder.setCancelable(false);
		builder.setPositiveButton(R.string.common_confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After the copy, tmpOrderSortValue equals orderSortValue. filterParameter
						// is left alone, so an active filter stays in the reloaded request.
						orderSortValue = tmpOrderSortValue;
						orderFieldValue = tmpOrderFieldValue;
						sortParameter = "&parameter="
								+ sortableFieldsList.get(orderFieldValue).get(
										"paramName") + "&parameter=sorttype:"
								+ order_value[tmpOrderSortValue];
						toLoadData();

					}

				});

		builder.setNegativeButton(R.string.common_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Filter labels are built once per page. The preselected item is the last one whose value
	 * equals defaultValue. The spinner writes filterSelection directly, so a pick survives Cancel
	 * and is preselected next time. Only confirm sends "&parameter=ksCode:<value>" and reloads.
	 */
	private void showFilterDialog() {
		// No filter fields means no dialog.
		if (filterFieldsList == null
				|| (filterFieldsList != null && filterFieldsList.size() == 0)) {
			return;
		}
		if (spinnerFilterFieldListText == null) {
			spinnerFilterFieldListText = new ArrayList<String>();
			if (filterFieldsList != null && filterFieldsList.size() > 0) {
				for (int i = 0; i < filterFieldsList.size(); i++) {
					spinnerFilterFieldListText.add(filterFieldsList.get(i)
							.get("text").toString());
					if (filterAttribues != null
							&& filterAttribues.get("defaultValue") != null
							&& filterAttribues.get("defaultValue").equals(
									filterFieldsList.get(i).get("value")
											.toString())) {
						filterSelection = i;
					}
				}
			}
		}

		LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
		View dialogView = dialogInflater.inflate(R.layout.cp_hylib_add_dialog,
				null);

		Spinner spinnerView;
		ArrayAdapter<String> dataAdapter;
		dataAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, spinnerFilterFieldListText);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerView = new Spinner(getActivity());
		spinnerView.setAdapter(dataAdapter);
		spinnerView.setSelection(filterSelection);
		spinnerView.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				filterSelection = arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		LinearLayout wrapperLayout = (LinearLayout) dialogView
				.findViewById(R.id.add_layout);
		wrapperLayout.addView(spinnerView);

		// 使用builder.create().show(),而不是builder.show()
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (filterAttribues != null && filterAttribues.get("name") != null) {
			builder.setTitle(filterAttribues.get("name").toString());
		}

		builder.setView(dialogView);

		builder.setCancelable(false);

		builder.setPositiveButton(R.string.common_confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sends the value of the selected filter field and reloads this page. The
						// sort suffix is still appended after it.
						filterParameter = "&parameter=ksCode:"
								+ filterFieldsList.get(filterSelection).get(
										"value").toString();
						toLoadData();
					}

				});

		builder.setNegativeButton(R.string.common_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	@SuppressWarnings("unchecked")
	@SuppressLint("NewApi")
	private void setItemAction(final int position) {
		// An empty itemActions list, or an empty action list for this row, shows nothing. The menu
		// lists each action's itemAction name in order, so which in the click handler indexes the
		// same list.
		if (itemActions.size() > 0) {
			ConstantClass.showLog("name", itemActions.get(position).toString());
			ArrayList<Map<String, Object>> action = (ArrayList<Map<String, Object>>) itemActions
					.get(position);
			if (action.size() > 0) {
				Map<String, Object> data;
				ArrayList<String> actionArray = new ArrayList<String>();
				Map<String, Object> actionDataAttribute;
				ConstantClass.showLog("action.size()", action.size() + "");
				for (int i = 0; i < action.size(); i++) {
					data = action.get(i);
					ConstantClass.showLog("data", data.get("itemAction")
							.toString());
					actionDataAttribute = (Map<String, Object>) data
							.get("itemAction");
					ConstantClass.showLog("actionDataAttribute",
							actionDataAttribute.get("name").toString());
					String actionName = actionDataAttribute.get("name")
							.toString();
					actionArray.add(actionName);
				}
				final String[] array = new String[actionArray.size()];
				actionArray.toArray(array);
				new android.app.AlertDialog.Builder(getActivity())
						.setItems(array,
								new DialogInterface.OnClickListener() {
									@SuppressWarnings("unchecked")
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// Re-reads the row's actions at click time. The parameter
										// loop joins every param as "&parameter=name:value".
										ArrayList<Map<String, Object>> action = (ArrayList<Map<String, Object>>) itemActions
												.get(position);
										Map<String, Object> actionData = action
												.get(which);
										ConstantClass.showLog("actionData",
												actionData.toString());
										Map<String, Object> actionDataItemAction = (Map<String, Object>) actionData
												.get("itemAction");
										ConstantClass.showLog(
												"actionDataItemAction",
												actionDataItemAction.toString());
										List<Map<String, Object>> actionDataItemAParam = (ArrayList<Map<String, Object>>) actionData
												.get("param");
										final String name = actionDataItemAction
												.get("name").toString();
										final String module = actionDataItemAction
												.get("module").toString();
										final String method = actionDataItemAction
												.get("method").toString();
										final String type = actionDataItemAction
												.get("type").toString();
										String parameter = "";
										for (int i = 0; i < actionDataItemAParam
												.size(); i++) {
											parameter += ("&parameter="
													+ actionDataItemAParam
															.get(i).get("name")
													+ ":" + actionDataItemAParam
													.get(i).get("value"));
										}
										// e.g. module "M", method "N" and params a=1, b=2 give
										// "M:N&parameter=a:1&parameter=b:2".
										final String actionUrl = module + ":"
												+ method + parameter;
										ConstantClass.showLog("cateId", module
												+ "," + method + "," + parameter);

										ConstantClass.showLog("onclick",
												"actionUrl=" + actionUrl);

										// Delete actions always ask first, using the server's
										// confirmText, and post only on confirm.
										if (type.equals("delete")) {
											final String confirmText = actionDataItemAction
													.get("confirmText")
													.toString();
											new AlertDialog.Builder(
													getActivity())
													.setTitle(name)
													.setMessage(confirmText)
													.setNegativeButton(
															R.string.common_cancel,
															null)
													.setPositiveButton(
															R.string.common_confirm,
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	onClickMoreAction(
																			actionUrl,
																			name);

																}

															}).show();
										} else {
											ConstantClass.showLog(
													"action.get(which)", action
															.get(which) + "");
											// For other types, a non-empty field list opens a
											// form. Otherwise the action posts after a
											// confirmation, using confirmText when present or a
											// generic question built from the name.
											Map<String, Object> itemData = action.get(which);
											List<Map<String, Object>> field = (List<Map<String, Object>>) itemData
													.get("field");

											List<Map<String, String>> param = (List<Map<String, String>>) itemData
													.get("param");
											ConstantClass.showLog("field",
													field + "");
											ConstantClass.showLog(
													"field size", field.size()
															+ "");

											if (field != null
													&& field.size() > 0) {

												String confirmText = null;
												if (actionDataItemAction
														.get("confirmText") != null) {
													confirmText = actionDataItemAction
															.get("confirmText")
															.toString();
												}

												// 排除與該書同館同區的選項
												ArrayList<Map<String, String>> newItemsList = new ArrayList<Map<String, String>>();
												ConstantClass.showLog(
														"itemsList size",
														itemsList.size() + "");
												Map<String, String> option;
												// Builds the location choices for the form, leaving
												// out the row's own location when the row has a
												// RegionId. For a row with KeepSiteId "A" and
												// RegionId "1", the items (A,1), (A,2) and (B,1)
												// give (A,2) and (B,1). Rows without RegionId keep
												// every item, each without its region.
												for (int i = 0; i < itemsList
														.size(); i++) {
													ConstantClass.showLog(
															"!!!1",
															rows.get(position)
																	.get("KeepSiteId")
																	+ ","
																	+ itemsList
																			.get(i).get(
																					"value"));

													ConstantClass.showLog(
															"!!!2",
															rows.get(position)
																	.get("RegionId")
																	+ ","
																	+ itemsList
																			.get(i).get(
																					"region"));

													// 判斷書的同館同區
													if (rows.get(position)
															.get("RegionId") != null) {
														if (rows.get(position)
																.get("KeepSiteId")
																.equals(itemsList
																		.get(i)
																		.get("value"))
																&& rows.get(position)
																		.get("RegionId")
																		.equals(itemsList
																				.get(i)
																				.get("region"))) {

														} else {
															option = new HashMap<String, String>();
															option.put(
																	"value",
																	itemsList
																			.get(i).get(
																					"value"));
															option.put(
																	"region",
																	itemsList
																			.get(i).get(
																					"region"));
															option.put(
																	"text",
																	itemsList
																			.get(i).get(
																					"text"));
															newItemsList
																	.add(option);
														}

													} else {
														option = new HashMap<String, String>();
														option.put(
																"value",
																itemsList
																		.get(i).get(
																				"value"));
														option.put(
																"text",
																itemsList
																		.get(i).get(
																				"text"));
														newItemsList
																.add(option);
													}
												}

												ConstantClass.showLog(
														"!!!newItemsList",
														newItemsList + "");

												FragmentTransaction ft = getActivity()
														.getSupportFragmentManager()
														.beginTransaction();

												Bundle bundle = new Bundle();
												bundle.putString("title",
														array[which]);
												bundle.putString("action",
														module + ":" + method);
												bundle.putString("confirmText",
														confirmText);
												bundle.putString("name", name);

												bundle.putSerializable("data",
														(Serializable) field);
												bundle.putSerializable("param",
														(Serializable) param);

												// other_param_id names the request parameter for the
												// chosen location, and other_param_value lists the
												// remaining options. Both are left out when the
												// reply had no items attributes.
												if (itemsAttribues != null) {
													bundle.putSerializable(
															"other_param_id",
															(Serializable) itemsAttribues
																	.get("parameterName"));
													bundle.putSerializable(
															"other_param_value",
															newItemsList);
												}

												Fragment newFragment = new TargetTypeHyLibForm();

												newFragment
														.setArguments(bundle);

												ft.replace(R.id.realtabcontent,
														newFragment);

												ft.setTransition(FragmentTransaction.TRANSIT_NONE);

												ft.addToBackStack(null);

												// Commit the transaction
												ft.commit();
												return;
											}
											// Actions without fields post after a confirmation,
											// with the server's text if given.
											if (actionDataItemAction
													.get("confirmText") != null) {
												final String confirmText = actionDataItemAction
														.get("confirmText")
														.toString();
												new AlertDialog.Builder(
														getActivity())
														.setTitle(name)
														.setMessage(confirmText)
														.setNegativeButton(
																R.string.common_cancel,
																null)
														.setPositiveButton(
																R.string.common_confirm,
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		onClickMoreAction(
																				actionUrl,
																				name);

																	}

																}).show();
											} else {
												new AlertDialog.Builder(
														getActivity())
														.setTitle("訊息")
														.setMessage(
																"您確定要" + name
																		+ "嗎？")
														.setNegativeButton(
																R.string.common_cancel,
																null)
														.setPositiveButton(
																R.string.common_confirm,
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		onClickMoreAction(
																				actionUrl,
																				name);

																	}

																}).show();
											}

										}
									}
								}).show();
			}
		}
	}

	/** 判斷書項目的動作中是否有續借 **/
	private boolean isRenew(int position) {
		try {
			// Looks for an action named "續借" among the row's actions. Long click skips the action
			// menu for such rows, and a JSONException is printed and answered with false.
			JSONArray arrayAction = new JSONArray(itemActions.get(position).toString());

			for (int i = 0; i < arrayAction.length(); i++) {
				JSONObject actionData = arrayAction.getJSONObject(i);
				JSONObject actionDataAttribute = actionData
						.getJSONObject("itemAction");

				String actionName = actionDataAttribute.getString("name");
				if (actionName.equals("續借")) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onStart() {
		ConstantClass.showLog(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onStop() {

		// Marks the page as stopped, which toLoadData uses to pop back on empty hold lists. An
		// unfinished request is cancelled with interruption allowed.
		onStop = true;
		if (tsk != null
				&& tsk.getStatus() != AsyncTask.Status.FINISHED) {
			tsk.cancel(true);
		}
		// when going to another module, finish ActionMode
		if (adapter != null) {
			// Finishes any open multi-select ActionMode from the adapter so it does not stay over
			// another module, then clears mMode.
			mMode = ((TextListPageAdapter) adapter).getMode();
			if (mMode != null) {
				mMode.finish();
				ConstantClass.showLog("TargetTypeHyLibLp onStop", "finish");
			}
			mMode = null;
		}

		super.onStop();
	}

	private void setupNotification() {
	}

	/**
	 * Logout task started by the header's logout button. onPreExecute shows a progress dialog,
	 * doInBackground calls user.setUser(), and onPostExecute dismisses the dialog, runs the added
	 * listeners, refreshes the list and the tab badge, and pops the back stack.
	 */
	public class AsyncTaskUpdateProgress extends
			AsyncTask<Void, Integer, Void> {

		private boolean running = true;
		private List<IAsyncTaskListener> asyncTaskListenerList;

		public AsyncTaskUpdateProgress() {
			asyncTaskListenerList = new ArrayList<IAsyncTaskListener>();
		}

		public void addAsyncTaskListener(IAsyncTaskListener asyncTaskListener) {
			asyncTaskListenerList.add(asyncTaskListener);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The body returns on its first pass, so user.setUser() runs once, followed by a 300
			// ms sleep.
			while (running) {
				if (user != null) {
					user.setUser();
				}
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					ConstantClass.showLog("!!!!!!!!!!!", e.getMessage());
				}
				return null;
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			running = false;
			ConstantClass.showLog("onCancelled", "onCancelled");
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			// progressDialog was set by onPreExecute. Both callbacks run on the UI thread, so the
			// dialog and the views can be touched here.
			progressDialog.dismiss();

			for (IAsyncTaskListener asyncTaskListener : asyncTaskListenerList) {
				asyncTaskListener.onPostExecute();
			}
			adapter.notifyDataSetChanged();
			MainTabActivity.resetTabView(User.getUser().getNotiCount(), false);
			// Pops one back-stack entry when there is one, so Back after logout returns to the
			// earlier page.
			if (getActivity().getSupportFragmentManager()
					.getBackStackEntryCount() > 0) {
				getActivity().getSupportFragmentManager().popBackStack();// 讓登出之後back回原頁面
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// Shows the blocking dialog before the background work starts, and onPostExecute
			// dismisses it.
			progressDialog = ProgressDialog.show(
					getActivity(), "登出中", "請稍後...");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (!isCancelled()) {
				super.onProgressUpdate(values);
			}
		}
	}
}
