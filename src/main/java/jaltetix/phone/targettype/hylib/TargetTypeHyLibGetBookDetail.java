/*
 * Shows the details of one library record fetched from the server, then turns the actions that
 * came back with it into buttons, and also serves as an on-site borrow screen when opened with a
 * barcode. onCreate reads the page arguments and settles the request action. onCreateView inflates
 * the layout and calls toLoadData, which runs a ReaderInfoSynchronizeTask; its callback hands the
 * parsed handler to setCustomView and then usually to initBookSearchActionView. The shared state
 * is itemActions: its first element is a list of action maps, each with an "itemAction" attribute
 * map and a "param" list of name/value maps. The button wiring, the LBS menu item and the borrow
 * request all read that list, so none of them does anything until a load has finished.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.asyncTask.ReaderInfoSynchronizeTask;
import jaltetix.phone.hylib.lbs.TargetTypeHyLibLbs;
import jaltetix.phone.parser.SAXReaderInfoXmlHandler;
import jaltetix.phone.utils.DownloadWebPicture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Uses contentView, nowpage, pagesize and showLoginDialog without declaring them here, so they
 * come from the parent page class.
 */
public class TargetTypeHyLibGetBookDetail extends TargetTypeHyLibPage {
	private static final String TAG = TargetTypeHyLibGetBookDetail.class
			.getSimpleName();
	/**
	 * Read again from User.getUser() before each request; checkLogin decides from this field
	 * whether the reader is logged in.
	 */
	protected User user;
	// from bundle
	private String module, node2Id, needLogin;
	/**
	 * method decides whether the LBS menu item appears and whether action buttons are built; title
	 * labels the nav bar and every dialog.
	 */
	protected String method, title;
	/**
	 * Request prefix that toLoadData sends; paging parameters are appended to it.
	 */
	private String action;

	/**
	 * These names are compared case-insensitively with the "module" or "method" attribute of each
	 * loaded item action.
	 */
	private static final String MODULE_LAUNCH_ANOTHER = "LaunchAnotherApp";
	private static final String METHOD_FAVORITE = "MyCollectionQueryItems";
	private static final String METHOD_BRANCH = "GetIllHoldByMarcId";
	private static final String METHOD_RESERVE = "GetReserveHoldByMarcId";
	private static final String METHOD_SHARE = "share";
	private static final String METHOD_COLLECTIONS = "GetHoldByBid";

	/**
	 * Reassigned by each request; the listeners read this field when they run, so each sees
	 * whichever task was assigned last.
	 */
	protected ReaderInfoSynchronizeTask tsk;
	protected List<Map<String, Object>> rows;
	protected List<Map<String, Object>> rowsAttributes;
	protected List<String> dispNames, dispTags, dispTagTypes;
	/**
	 * Set by setCustomView; element 0 holds the list of action maps that the lookup helpers scan.
	 */
	protected ArrayList<Object> itemActions;

	private int tempPosition = 0;
	/**
	 * Handler of the last finished load or borrow request.
	 */
	private SAXReaderInfoXmlHandler tophandler;
	private TextView txtBarcode;
	/**
	 * Stays visible only in borrow mode, holding the barcode and the send button.
	 */
	private LinearLayout panelBorrowConfirm;
	/**
	 * Hidden until a borrow request succeeds, then replaces the confirm panel.
	 */
	private LinearLayout panelBorrowResult;
	private String borrowBarcode;
	/**
	 * Activity captured in onCreate; used to build views and dialogs and to reach the package
	 * manager.
	 */
	private Context mContext;
	private Button button;
	ActionMode mMode;

	private boolean forBorrowDIY; // 判斷是否為GIP自定義動作: 現場借閱 Borrow

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantClass.showLog("TargetTypeHyLibGetBookDetail", " onCreate");
		mContext = getActivity();

		// get value from bundle
		Bundle bundle = this.getArguments();
		// Each value may be absent from the arguments, in which case the field stays null.
		node2Id = bundle.getString(ConstantClass.XML_ATTRIBUTE_ID);
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		module = bundle.getString(ConstantClass.XML_ATTRIBUTE_MODULE);
		method = bundle.getString(ConstantClass.XML_ATTRIBUTE_METHOD);
		needLogin = bundle.getString(ConstantClass.XML_ATTRIBUTE_NEEDLOGIN);
		action = bundle.getString(ConstantClass.XML_ATTRIBUTE_ACTION);

		// check whether this article is used for borrow book in the library
		// through GIP, with extension DIY function
		forBorrowDIY = bundle.getBoolean("forBorrowDIY", false);
		// The barcode is read only in borrow mode; otherwise borrowBarcode stays null.
		if (forBorrowDIY == true) {
			borrowBarcode = bundle.getString("barcode");
		}

		// With module "M" and method "GetBookDetail" the action becomes "M:GetBookDetail"; string
		// concatenation turns a null part into the text "null".
		if (action == null || action.length() == 0)
			action = module + ":" + method;

		ConstantClass.showLog("de", "node2Id=" + node2Id);
		ConstantClass.showLog("de oncreate", "action=" + action);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ConstantClass.showLog("TargetTypeHyLibGetBookDetail", "onCreateView");
		// Clears the container before inflating with attachToRoot false, so only the returned view
		// remains after the framework adds it.
		container.removeAllViews();
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
				false);
		contentView = inflater.inflate(R.layout.hylib_get_book_detail,
				container, false);

		panelBorrowConfirm = (LinearLayout) contentView
				.findViewById(R.id.panel_borrow_conform);
		panelBorrowResult = (LinearLayout) contentView
				.findViewById(R.id.panel_borrow_result);
		txtBarcode = (TextView) contentView.findViewById(R.id.txt_barcode);

		// Taken before the load starts; toLoadData reads it again just before building the task.
		user = User.getUser();

		// In borrow mode the confirm panel shows the barcode and its button sends the request; in
		// any other mode both borrow panels are hidden.
		if (forBorrowDIY == true) { // 此為GIP後續自定借閱功能
			Button btnSendBorrowRequest = (Button) contentView
					.findViewById(R.id.btn_send_borrow_query);
			btnSendBorrowRequest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendBorrowRequest();
				}
			});

			txtBarcode.setText(borrowBarcode);
			panelBorrowResult.setVisibility(View.GONE);
		} else {
			panelBorrowConfirm.setVisibility(View.GONE);
			panelBorrowResult.setVisibility(View.GONE);
		}

		// Starts the asynchronous load; the detail fields and buttons are filled only in its
		// callback.
		toLoadData();

		MainTabActivity.setNavBarTitle(title);
		getSherlockActivity().setTitle(title);
		getSherlockActivity().getSupportActionBar().setSubtitle(null);

		return contentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ConstantClass.showLog("onCreateOptionsMenu!!!", "onCreateOptionsMenu");
		ConstantClass.showLog("itemActions", itemActions + "");
		// The LBS item (id 300) is added only outside borrow mode, when the isOpenLBS string
		// resource is "true" and method is GetBookDetail; setCustomView invalidates the menu so
		// this runs again once actions are loaded.
		if (forBorrowDIY == false
				&& getString(R.string.isOpenLBS).equals("true")
				&& method != null && method.equals("GetBookDetail")) {
			menu.add(0, 300, 0, "LBS")
					.setIcon(R.drawable.ic_menu_lbs)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ConstantClass.showLog(TAG, "onOptionsItemSelected item.getItemId():" + item.getItemId());
		// Local list that shadows the action field; it is element 0 of itemActions and is only
		// checked for null here.
		ArrayList action = null;
		if (itemActions != null) {
			action = (ArrayList) itemActions.get(0);
			ConstantClass.showLog(TAG, action + "");
		}

		// Ignores the LBS item until item actions are loaded, then opens TargetTypeHyLibLbs with
		// the marcId from getMarcId, which may be null, and pushes it onto the back stack.
		if (item.getItemId() == 300 && action != null) { // LBS option
					FragmentTransaction ft = getActivity()
							.getSupportFragmentManager().beginTransaction();
					String marcId = getMarcId();

					// 呼叫TargetTypeHyLibLbs
					Bundle bundle = new Bundle();
					bundle.putString("marcId", marcId);
					Fragment newFragment = new TargetTypeHyLibLbs();
					newFragment.setArguments(bundle);
					ft.replace(R.id.realtabcontent, newFragment);

					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
		}

		// Every selection is also passed to the parent, including the LBS one.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each button is shown and wired only when its action appears in the loaded item actions.
	 */
	private void initBookSearchActionView() {
		// 加入功能按鈕

		// 加到我的書包
		final TextView textFavorite = (TextView) contentView
				.findViewById(R.id.text_detail_favorite);
		// 跨區借書
		final TextView textBranchBorrow = (TextView) contentView
				.findViewById(R.id.text_detail_branch_borrow);
		// 預約登記
		final TextView textReserve = (TextView) contentView
				.findViewById(R.id.text_detail_reserve);
		// 分享
		final TextView textShare = (TextView) contentView
				.findViewById(R.id.text_detail_share);
		// 查看館藏
		final TextView textCollectionsTitle = (TextView) contentView
				.findViewById(R.id.text_detail_collections_title);
		// Each view lookup below assumes the inflated layout contains that id.
		final TextView textCollectionsDynamic = (TextView) contentView
				.findViewById(R.id.text_detail_collections_dynamic);

		/******************* 加到我的書包 *********************/
		Map<String, Object> itemAction = getItemActonByMethodName(METHOD_FAVORITE);
		// Shown only when an action's method matches METHOD_FAVORITE; a click checks login if the
		// action asks for it, then runs the add-to-collection request.
		if (itemAction != null) {
			Map<String, Object> actionAttributeMap = (Map<String, Object>) itemAction
					.get("itemAction");
			// Assumes the attribute map has name, method and module; a missing one throws
			// NullPointerException while the buttons are being built.
			final String name = actionAttributeMap.get("name").toString();
			final String method = actionAttributeMap.get("method").toString();
			final String module = actionAttributeMap.get("module").toString();
			final String actionUrl = getActionUrl(itemAction, method, module);

			textFavorite.setText(name);
			textFavorite.setVisibility(View.VISIBLE);
			textFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (needToLogin(METHOD_FAVORITE) && !checkLogin()) {
						return;
					}
					excuteAddMyCollection(name, actionUrl);
				}
			});
		}

		/******************* 跨區借書 *********************/
		final Map<String, Object> moduleAction = getItemActonByModuleName(MODULE_LAUNCH_ANOTHER);
		// When any action has module LaunchAnotherApp, the branch-borrow view launches that app
		// instead, and the METHOD_BRANCH action is not looked at.
		if (moduleAction != null) {
			Map<String, Object> actionAttributeMap = (Map<String, Object>) moduleAction
					.get("itemAction");
			final String name = actionAttributeMap.get("name").toString();
			final String method = actionAttributeMap.get("method").toString();
			actionAttributeMap.get("module").toString();

			textBranchBorrow.setText(name);
			textBranchBorrow.setVisibility(View.VISIBLE);
			textBranchBorrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConstantClass.showLog(TAG, "launchAnotherApp");
					String launchURL = "";
					String appPackageName = "";
					String downloadAppURL = "";
					// The action's method attribute is used as the app name in the install prompt.
					String appName = method;
					List<Map<String, String>> listActionParam = (ArrayList<Map<String, String>>) moduleAction
							.get("param");

					// Reads two params, "scheme" for the URI to open and "androidPackageName" for
					// the package and its store page; when a name repeats, the later entry wins.
					for (int i = 0; i < listActionParam.size(); i++) {
						String paramName = listActionParam.get(i).get("name");
						if (paramName.equals("scheme")) {
							launchURL = listActionParam.get(i).get("value");
						} else if (paramName.equals("androidPackageName")) {
							appPackageName = listActionParam.get(i)
									.get("value");
							downloadAppURL = "https://play.google.com/store/apps/details?id="
									+ appPackageName + "&hl=zh_TW";
						}
					}

					// With no package parameter, a click does nothing at all.
					if (appPackageName.length() > 0) {
						// If the package is installed, the scheme URI is opened with ACTION_VIEW;
						// otherwise the reader is asked whether to open the package's store page.
						if (isAppInstalled(appPackageName) == true) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(launchURL));
							startActivity(intent);
						} else {
							final String googlePlayURL = downloadAppURL;
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Only the positive button opens the store page; the negative
									// one just closes the dialog.
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										Intent intent = new Intent(
												Intent.ACTION_VIEW, Uri
														.parse(googlePlayURL));
										startActivity(intent);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									}
								}
							};
							AlertDialog.Builder builder = new AlertDialog.Builder(
									mContext);
							builder.setMessage(
									"您需安裝「" + appName + "」來使用此功能。是否要至Google Play下載？")
									.setPositiveButton("是",
											dialogClickListener)
									.setNegativeButton("否",
											dialogClickListener).show();
						}
					}
				}
			});
		} else {
			/******************* 請書 *********************/
			itemAction = getItemActonByMethodName(METHOD_BRANCH);
			// Reached only when no LaunchAnotherApp action exists, so this action and the app
			// launcher never share the view.
			if (itemAction != null) {
				Map<String, Object> actionAttributeMap = (Map<String, Object>) itemAction
						.get("itemAction");
				final String name = actionAttributeMap.get("name").toString();
				final String method = actionAttributeMap.get("method")
						.toString();
				final String module = actionAttributeMap.get("module")
						.toString();
				final String actionUrl = getActionUrl(itemAction, method,
						module);

				textBranchBorrow.setText(name);
				textBranchBorrow.setVisibility(View.VISIBLE);
				textBranchBorrow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// checkLogin shows the login dialog and returns false when credentials are
						// missing, which stops the navigation.
						if (needToLogin(METHOD_BRANCH) && !checkLogin()) {
							return;
						}
						// Replaces realtabcontent with a list page for this action and adds the
						// change to the back stack, so Back returns to the detail.
						FragmentTransaction ft = getActivity()
								.getSupportFragmentManager().beginTransaction();

						Bundle bundle = new Bundle();
						bundle.putString("text", name);
						bundle.putString("action", actionUrl);
						bundle.putString("method", method);
						bundle.putString("module", module);
						bundle.putBoolean("zero", true);
						Fragment newFragment = new TargetTypeHyLibLp();
						newFragment.setArguments(bundle);
						ft.replace(R.id.realtabcontent, newFragment);

						// Transaction commit
						ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						ft.addToBackStack(null);
						ft.commit();
					}
				});
			}
		}

		/******************* 追蹤預約到書 *********************/
		itemAction = getItemActonByMethodName(METHOD_RESERVE);
		// Same login gate as the other buttons, with an extra disabled check before the list page
		// opens.
		if (itemAction != null) {
			Map<String, Object> actionAttributeMap = (Map<String, Object>) itemAction
					.get("itemAction");
			final String name = actionAttributeMap.get("name").toString();
			final String method = actionAttributeMap.get("method").toString();
			final String module = actionAttributeMap.get("module").toString();
			final String actionUrl = getActionUrl(itemAction, method, module);

			textReserve.setText(name);
			textReserve.setVisibility(View.VISIBLE);
			textReserve.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (needToLogin(METHOD_RESERVE) && !checkLogin()) {
						return;
					}

					// 檢查有沒有要disable和message
					String disableMsg = checkDisable(METHOD_RESERVE);
					// checkDisable returns "" when the action is not disabled and also when it is
					// disabled without a disabledMessage, so only a disabled action that carries a
					// message is blocked here.
					if (!disableMsg.equals("")) {
						new AlertDialog.Builder(getActivity())
								.setTitle(title)
								.setMessage(disableMsg)
								.setPositiveButton(R.string.common_confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).show();
						return;
					}

					FragmentTransaction ft = getActivity()
							.getSupportFragmentManager().beginTransaction();

					// Unlike the branch and collections pages, this bundle carries no method or
					// module, only the text and the action.
					Bundle bundle = new Bundle();
					bundle.putString("text", name);
					bundle.putString("action", actionUrl);
					bundle.putBoolean("zero", true);
					Fragment newFragment = new TargetTypeHyLibLp();
					newFragment.setArguments(bundle);
					ft.replace(R.id.realtabcontent, newFragment);

					// Transaction commit
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				}
			});
		}

		/******************* 分享 *********************/
		itemAction = getItemActonByMethodName(METHOD_SHARE);
		// The share click forwards only the first param: its name becomes targetType and its value
		// becomes targetUrl.
		if (itemAction != null) {
			Map<String, Object> actionAttributeMap = (Map<String, Object>) itemAction
					.get("itemAction");
			final String name = actionAttributeMap.get("name").toString();
			final String method = actionAttributeMap.get("method").toString();
			final String module = actionAttributeMap.get("module").toString();
			getActionUrl(itemAction, method, module);
			final List<Map<String, String>> actionDataItemAParam = (ArrayList<Map<String, String>>) itemAction
					.get("param");

			textShare.setText(name);
			textShare.setVisibility(View.VISIBLE);
			textShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty param list makes this get(0) throw when the view is clicked.
					Map<String, String> paramMap = actionDataItemAParam.get(0);
					String targetType = paramMap.get("name").toString();
					String targetUrl = paramMap.get("value").toString();

					Bundle bundle = new Bundle();
					bundle.putString("targetType", targetType);
					bundle.putString("targetUrl", targetUrl);

					// Hands the bundle to ConstantClass.gotoClass with request value 0.
					ConstantClass
							.gotoClass(getActivity(), bundle, 0);

				}
			});
		}

		/******************* 查看館藏 *********************/
		itemAction = getItemActonByMethodName(METHOD_COLLECTIONS);
		// Holdings row: the name is split at its brackets into a title and a count.
		if (itemAction != null) {
			Log.d(TAG, "查看館藏");
			Map<String, Object> actionAttributeMap = (Map<String, Object>) itemAction
					.get("itemAction");
			final String name = actionAttributeMap.get("name").toString();
			final String method = actionAttributeMap.get("method").toString();
			final String module = actionAttributeMap.get("module").toString();
			final String actionUrl = getActionUrl(itemAction, method, module);

			RelativeLayout rltCollections = (RelativeLayout) contentView
					.findViewById(R.id.rlt_detail_collections);
			rltCollections.setVisibility(View.VISIBLE);

			// For the name "Holdings(3)", openBracket is 8, so the title is "Holdings"; with no
			// "(" the whole name is shown.
			int openBracket = name.indexOf("(");
			textCollectionsTitle.setText(openBracket >= 0 ? name.subSequence(0,
					openBracket) : name);
			textCollectionsTitle.setVisibility(View.VISIBLE);

			// Continuing the example, the text between "(" at 8 and ")" at 10 gives "3". If "(" is
			// the first character its index is 0, so this branch is skipped.
			if (name.indexOf("(") > 0 && name.indexOf(")") > 0) {
				textCollectionsDynamic.setText(name.subSequence(
						name.indexOf("(") + 1, name.indexOf(")")));
			}
			// Made visible even when no bracketed text was set.
			textCollectionsDynamic.setVisibility(View.VISIBLE);

			rltCollections.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// needToLogin is evaluated a second time only for the log line.
					if (needToLogin(METHOD_COLLECTIONS)) {
						Log.d(TAG, needToLogin(METHOD_COLLECTIONS) + "");
						if (!checkLogin()) {
							return;
						}
					}

					FragmentTransaction ft = getActivity()
							.getSupportFragmentManager().beginTransaction();

					Bundle bundle = new Bundle();
					bundle.putString("text", name);
					bundle.putString("action", actionUrl);
					bundle.putString("method", method);
					bundle.putString("module", module);
					bundle.putBoolean("zero", true);
					Log.d(TAG, "name:" + name + ",actionUrl:" + actionUrl
							+ ",method:" + method + ",module:" + module);

					Fragment newFragment = new TargetTypeHyLibLp();
					newFragment.setArguments(bundle);
					ft.replace(R.id.realtabcontent, newFragment);

					// Transaction commit
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				}
			});
		}
	}

	/**
	 * Scans the first action list in order and returns the first action whose module equals
	 * moduleName ignoring case. It returns null when actions are not loaded, the name is null, or
	 * nothing matches.
	 */
	private Map<String, Object> getItemActonByModuleName(String moduleName) {
		if (itemActions != null && moduleName != null) {
			ArrayList itemActionList = (ArrayList) itemActions.get(0);
			for (int i = 0; i < itemActionList.size(); i++) {
				Map<String, Object> itemAction = (Map<String, Object>) itemActionList
						.get(i);

				if (((Map<String, Object>) itemAction.get("itemAction"))
						.get("module").toString()
						.toLowerCase().equals(moduleName.toLowerCase()))
					return itemAction;
			}
		}
		return null;
	}

	/**
	 * Same scan as the module lookup, but compares the "method" attribute; the buttons and the
	 * login and disable checks depend on it.
	 */
	private Map<String, Object> getItemActonByMethodName(String methodName) {
		if (itemActions != null && methodName != null) {
			ArrayList itemActionList = (ArrayList) itemActions.get(0);
			for (int i = 0; i < itemActionList.size(); i++) {
				Map<String, Object> itemAction = (Map<String, Object>) itemActionList
						.get(i);

				if (((Map<String, Object>) itemAction.get("itemAction"))
						.get("method").toString()
						.toLowerCase().equals(methodName.toLowerCase()))
					return itemAction;
			}
		}
		return null;
	}

	/**
	 * Builds "module:method" followed by one "&parameter=name:value" per param, in list order.
	 * Module "M", method "Q", params id=5 and type=b give "M:Q&parameter=id:5&parameter=type:b";
	 * with no params it is just "M:Q". Values are joined as they are.
	 */
	private String getActionUrl(Map<String, Object> actionMap, String method,
			String module) {
		// Assumes "param" is present; a missing list throws NullPointerException in the loop.
		String parameter = "";
		List<Map<String, String>> actionDataItemAParam = (ArrayList<Map<String, String>>) actionMap
				.get("param");
		for (int i = 0; i < actionDataItemAParam.size(); i++) {
			parameter += "&parameter="
					+ actionDataItemAParam.get(i).get("name") + ":"
					+ actionDataItemAParam.get(i).get("value");
		}
		String actionUrl = module + ":" + method + parameter;
		ConstantClass.showLog(TAG, "actionUrl=" + actionUrl);
		return actionUrl;
	}

	/**
	 * Counts the reader as logged in only when a user exists with a non-null id and password;
	 * otherwise it shows the login dialog and reports false so the caller stops.
	 */
	private boolean checkLogin() {
		boolean isLogin = true;
		// 檢查有無帳號密碼
		if (user == null || user.getId() == null || user.getPw() == null) {
			showLoginDialog(false, true, null);
			isLogin = false;
		}
		return isLogin;
	}

	/**
	 * Only the exact string "true" in needLogin requires login, and a missing attribute means no.
	 * The method's action must exist, which holds because the listeners that call this are wired
	 * only after the lookup found it.
	 */
	private boolean needToLogin(String methodName) {
		Map<String, Object> actionDataAttribute = (Map<String, Object>) getItemActonByMethodName(
				methodName).get("itemAction");
		String needLogin = "false";
		if (actionDataAttribute.get("needLogin") != null) {
			needLogin = actionDataAttribute.get("needLogin").toString();
		}
		return needLogin.equals("true");
	}

	/**
	 * With disabled "true" and disabledMessage "Closed" it returns "Closed". With disabled missing
	 * or anything other than "true" it returns "".
	 */
	private String checkDisable(String methodName) {
		String result = "";
		Map<String, Object> actionDataAttribute = (Map<String, Object>) getItemActonByMethodName(
				methodName).get("itemAction");
		// 先檢查disable
		if (actionDataAttribute.get("disabled") != null
				&& actionDataAttribute.get("disabled").toString()
						.equals("true")) {
			// 取得disabledMessage文字訊息，沒有東西的話就是沒有這個tag
			if (actionDataAttribute.get("disabledMessage") == null) {
				result = "";
			} else {
				result = actionDataAttribute.get("disabledMessage").toString();
			}
		}
		return result;
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
	 * exception is the only signal used.
	 */
	private boolean isAppInstalled(String packageName) {
		PackageManager pm = mContext.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Returns the value of the first param named "id" or "marcId", searching actions and then
	 * params in list order; null when none is found or actions are not loaded.
	 */
	private String getMarcId() {
		ArrayList<Map<String, String>> actionDataItemAParam;
		if (itemActions != null) {
			ArrayList actionItemList = (ArrayList) itemActions.get(0);
			for (int i = 0; i < actionItemList.size(); i++) {
				actionDataItemAParam = (ArrayList<Map<String, String>>) ((Map<String, Object>) actionItemList
						.get(i)).get("param");

				for (int m = 0; m < actionDataItemAParam.size(); m++) {
					// 參數為id或marcId
					if (actionDataItemAParam.get(m).get("name").equals("id")
							|| actionDataItemAParam.get(m).get("name")
									.equals("marcId")) {
						return actionDataItemAParam.get(m).get("value");
					}
				}
			}
		}
		return null;
	}

	/**
	 * Runs the action request; on a result it opens a TargetTypeHyLibForm built from the first
	 * insert action. Nothing happens when the task has no handler or no result.
	 */
	protected void excuteAddMyCollection(final String title,
			final String actionUrl) {
		ConstantClass.showLog(TAG, "excuteAddMyCollection actionUrl=" + actionUrl);
		tsk = new ReaderInfoSynchronizeTask(getSherlockActivity(), user,
				actionUrl);
		tsk.addAsyncTaskListener(new IAsyncTaskListener() {

			@Override
			public void onPostExecute() {
				if (tsk.getHandler() != null && tsk.isGetResult()) {
					ConstantClass.showLog("de",
							"got rows => "
									+ ((SAXReaderInfoXmlHandler) tsk
											.getHandler()).getRows().size());

					ConstantClass.showLog("((SAXReaderInfoXmlHandler) tsk.getHandler()).getInsertAction()",
							((SAXReaderInfoXmlHandler) tsk.getHandler())
									.getInsertActionList() + "");

					ArrayList<ArrayList<Map<String, Object>>> insertAction = ((SAXReaderInfoXmlHandler) tsk
							.getHandler()).getInsertActionList();

					// 只取第一個action的attr
					List<Map<String, String>> insertActionAttributesList = ((SAXReaderInfoXmlHandler) tsk
							.getHandler()).getInsertActionAttributesList();
					// Only the first insert action's attributes are used; an empty list throws
					// here.
					Map<String, String> data = insertActionAttributesList.get(0);

					FragmentTransaction ft = getActivity()
							.getSupportFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();

					bundle.putString("title", title);

					// submitModule "A" and submitMethod "B" give the form action "A:B".
					bundle.putString("action",
							data.get("submitModule").toString() + ":"
									+ data.get("submitMethod").toString());
					bundle.putString("name", data.get("name").toString());
					bundle.putSerializable("data", insertAction.get(0));

					// The bundle was created just above, so submitType is always absent here and
					// is always set to "insert".
					if (bundle.getString("submitType") == null) {
						bundle.putString("submitType", "insert");
					}

					Fragment newFragment = new TargetTypeHyLibForm();
					newFragment.setArguments(bundle);
					ft.replace(R.id.realtabcontent, newFragment);

					// Transaction commit
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				}
			}
		});
		tsk.execute();
	}

	/**
	 * Copies the handler's lists into the fields, adds one text view per display tag and reveals
	 * the main layout. With no rows it shows an empty-data dialog whose confirm button pops the
	 * back stack.
	 */
	protected void setCustomView(SAXReaderInfoXmlHandler handler) {

		ConstantClass.showLog("TargetTypeHyLibGetBookDetail", "setCustomView");
		rows = handler.getRows();
		if (rows != null && rows.size() > 0) {
			ConstantClass.showLog("rows", rows + "");
			rowsAttributes = handler.getRowsAttributes();
			dispNames = handler.getDispNames();
			dispTags = handler.getDispTags();
			dispTagTypes = handler.getDispTagTypes();
			itemActions = handler.getItemActions();

			// Code for action bar item re-generate
			// 因為action bar載入mainactivity後才有
			ConstantClass.showLog("itemActions!!", itemActions + "");
			// The action bar only exists once the activity is attached, so the menu is rebuilt now
			// that itemActions is known; a NullPointerException from a detached fragment is
			// ignored.
			try {
				getSherlockActivity().invalidateOptionsMenu();
			} catch (NullPointerException npe) {
			}

			LinearLayout textLayout = (LinearLayout) contentView
					.findViewById(R.id.text);
			// Removes views from any earlier fill so a reload does not duplicate the fields.
			textLayout.removeAllViews();
			// The label is kept across iterations, so an empty display name reuses the previous
			// one: names "Title" and "" both show "Title:".
			String name = "";
			for (int i = 0; i < dispTags.size(); i++) {
				ConstantClass.showLog("for dispTags", dispTags.get(i).toString());
				String tag = dispTags.get(i).toString();
				String value;

				ConstantClass.showLog("dispNames!!!", dispNames.get(i));
				if (dispNames.get(i).length() > 0) {
					name = dispNames.get(i) + ":";
				}

				// Values always come from the first row; a tag missing from that row, or a null
				// value, skips the field.
				try {
					value = rows.get(0).get(tag).toString();
				} catch (NullPointerException npe) {
					continue;
				}

				// A null type uses normal size in black, "title" uses the title size, "notice" is
				// green, and "warning" is crimson; an unknown type adds nothing.
				if (dispTagTypes.get(i) == null) {
					TextView titleView = new TextView(mContext);
					titleView.setText(name + value);
					titleView.setTextColor(Color.parseColor("#000000"));
					titleView.setTextSize(
							TypedValue.COMPLEX_UNIT_SP,
							mContext.getResources().getInteger(
									R.integer.lib_list_normal));
					textLayout.addView(titleView);
				} else if (dispTagTypes.get(i).equals("title")) {
					TextView titleView = new TextView(mContext);
					titleView.setText(name + value);
					titleView.setTextColor(Color.parseColor("#000000"));
					titleView.setTextSize(
							TypedValue.COMPLEX_UNIT_SP,
							mContext.getResources().getInteger(
									R.integer.lib_list_title));
					textLayout.addView(titleView);
				} else if (dispTagTypes.get(i).equals("normal")) {
					TextView normalView = new TextView(mContext);
					normalView.setText(name + value);
					normalView.setTextColor(Color.parseColor("#000000"));
					normalView.setTextSize(
							TypedValue.COMPLEX_UNIT_SP,
							mContext.getResources().getInteger(
									R.integer.lib_list_normal));
					textLayout.addView(normalView);
				} else if (dispTagTypes.get(i).equals("notice")) {
					TextView noticeView = new TextView(mContext);
					noticeView.setText(name + value);
					noticeView.setTextColor(Color.parseColor("#228b22"));
					noticeView.setTextSize(
							TypedValue.COMPLEX_UNIT_SP,
							mContext.getResources().getInteger(
									R.integer.lib_list_notice));
					textLayout.addView(noticeView);
				} else if (dispTagTypes.get(i).equals("warning")) {
					TextView warningView = new TextView(mContext);
					warningView.setText(name + value);
					warningView.setTextColor(Color.parseColor("#dc143c"));
					warningView.setTextSize(
							TypedValue.COMPLEX_UNIT_SP,
							mContext.getResources().getInteger(
									R.integer.lib_list_warning));
					textLayout.addView(warningView);
				} else if (dispTagTypes.get(i).equals("image")) {
					final String url = value;
					ConstantClass.showLog("url", url);
					final ImageView imageView = (ImageView) contentView
							.findViewById(R.id.image);
					imageView.setVisibility(View.VISIBLE);

					// A value without "http" is treated as a local drawable name; otherwise the
					// picture is downloaded while the progress bar shows.
					if (!url.contains("http")) {
						Drawable normalDrawable = ConstantClass.getDrawable(
								mContext, url);
						imageView.setImageDrawable(normalDrawable);
					} else {
						final ProgressBar progressBar = (ProgressBar) contentView
								.findViewById(R.id.progress_bar);
						progressBar.setVisibility(View.VISIBLE);
						final DownloadWebPicture loadPic = new DownloadWebPicture();
						@SuppressWarnings("deprecation")
						Handler mHandler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								switch (msg.what) {
								case 1: // download finished
									progressBar.setVisibility(View.GONE);
									imageView.setImageBitmap(loadPic.getImg());
									break;
								}
								super.handleMessage(msg);
							}
						};
						loadPic.handleWebPic(url, mHandler);
					}
				}
			}
			// Shown only after the fields are built, so an empty or failed load never reveals the
			// layout.
			LinearLayout mainLayout = (LinearLayout) contentView
					.findViewById(R.id.main);
			mainLayout.setVisibility(View.VISIBLE);
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage("無資料")
					.setPositiveButton(R.string.common_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Confirming the empty-data dialog leaves the page by popping
									// the back stack.
									getActivity().getSupportFragmentManager()
											.popBackStack();
								}
							}).show();
		}
	}

	/**
	 * Page parameters come from the parent page's nowpage and pagesize; 1 and 10 append
	 * "&parameter=nowpage:1&parameter=pagesize:10" to the action.
	 */
	@Override
	protected void toLoadData() {
		// The user is read again so that a login since onCreateView is included in the request.
		user = User.getUser();
		ConstantClass.showLog("toLoadData", "toLoadData");

		// add page parameters
		String tmp = "&parameter=nowpage:" + nowpage + "&parameter=pagesize:"
				+ pagesize;

		// With action "M:GetBookDetail", page 1 and size 10, the request is
		// "M:GetBookDetail&parameter=nowpage:1&parameter=pagesize:10".
		tsk = new ReaderInfoSynchronizeTask(getSherlockActivity(), user, action
				+ tmp);
		tsk.addAsyncTaskListener(new IAsyncTaskListener() {
			@Override
			public void onPostExecute() {
				if (tsk.getHandler() != null && tsk.isGetResult()) {
					ConstantClass.showLog("de",
							"got rows => "
									+ ((SAXReaderInfoXmlHandler) tsk
											.getHandler()).getRows().size());

					tophandler = ((SAXReaderInfoXmlHandler) tsk.getHandler());
					setCustomView(tophandler);

					// GetBookDetail for the tpml app folder shows only the fields; every other
					// case also builds the action buttons from itemActions.
					if (method.equals("GetBookDetail")
							&& (ConstantClass.APP_FOLDER_NAME)
									.equals("tpml")) {
						Log.d(TAG, "GetBookDetail for TPML ok");
					} else {
						initBookSearchActionView();
					}
				}
			}
		});
		tsk.execute();
	}

	/**
	 * Uses the first action of the first list as the borrow action, whatever its name, so it does
	 * nothing before a load has filled itemActions.
	 */
	private void sendBorrowRequest() {
		user = User.getUser();

		if (itemActions != null && itemActions.size() > 0) {
			ConstantClass.showLog("name", itemActions.get(0).toString());
			ArrayList actionData = null;

			actionData = (ArrayList) itemActions.get(0);

			if (actionData.size() > 0) {
				Map<String, Object> data = (Map<String, Object>) actionData
						.get(0);
				ConstantClass.showLog("data", data.get("itemAction").toString());
				Map<String, Object> actionDataAttribute = (Map<String, Object>) data
						.get("itemAction");
				String module = actionDataAttribute.get("module").toString();
				String method = actionDataAttribute.get("method").toString();

				// Module "M", method "Borrow" and barcode "123" give
				// "M:Borrow&parameter=barcode:123".
				String borrowAction = module + ":" + method
						+ "&parameter=barcode:" + borrowBarcode;
				// The task is stored in tsk, replacing the load task that the other listeners
				// would read.
				tsk = new ReaderInfoSynchronizeTask(getSherlockActivity(),
						user, borrowAction);

				tsk.addAsyncTaskListener(new IAsyncTaskListener() {

					@Override
					public void onPostExecute() {

						if (tsk.getHandler() != null && tsk.isGetResult()) {
							ConstantClass.showLog("de",
									"got rows => "
											+ ((SAXReaderInfoXmlHandler) tsk
													.getHandler()).getRows()
													.size());

							tophandler = ((SAXReaderInfoXmlHandler) tsk
									.getHandler());

							String holdId = tophandler.getHoldId();
							String msg = tophandler.getMsg();

							ConstantClass.showLog("borrow", "holdId = " + holdId);
							// Success means a non-null hold id other than "-1"; anything else
							// shows the server message in a failure dialog.
							if (holdId != null && !holdId.equals("-1")) {
								String barcode = tophandler.getBarcode();
								String returnDate = tophandler.getReturnDate();

								ConstantClass.showLog("borrow", "barcode = " + barcode);
								ConstantClass.showLog("borrow", "returnDate = " + returnDate);

								// replace the page
								panelBorrowConfirm.setVisibility(View.GONE);
								panelBorrowResult.setVisibility(View.VISIBLE);

								TextView txtBorrowResult = (TextView) contentView
										.findViewById(R.id.txt_borrow_result);
								txtBorrowResult
										.setText("館藏條碼："
												+ borrowBarcode
												+ "\n借閱結果：借閱成功\n"
												+ "應還日期："
												+ returnDate
												+ "\n系統訊息：如需要確認借閱紀錄，請到讀者專區進行查詢");

								// 設定完成按鈕
								Button btnBorrowFinished = (Button) contentView
										.findViewById(R.id.btn_borrow_finished);
								btnBorrowFinished
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												// The finished button leaves the page by popping the
												// back stack.
												getActivity()
														.getSupportFragmentManager()
														.popBackStack();
											}
										});
							} else {
								// 現場借書失敗
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity())
										.setTitle("借閱失敗")
										.setMessage(msg)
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
												});

								// The dialog cannot be cancelled, so leaving the page requires the
								// confirm button, which pops the back stack.
								builder.setCancelable(false);
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						}
					}
				});
				tsk.execute();
			}
		}
	}
}
