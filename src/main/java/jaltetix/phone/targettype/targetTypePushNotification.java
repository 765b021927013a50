/*
 * Lists push messages fetched from the push server, with an optional login step before the fetch.
 * onCreate reads the arguments and the current User. onCreateView either fetches at once or, when
 * login is required and no id or password is stored, shows the login dialog; a successful login
 * registers the account for GCM and then fetches. toShowPushMessage posts the stored token, the OS
 * and the account through NetworkTool with this fragment as delegate. The reply arrives in
 * httpDataGotten, which parses it into receivePushMessageList and binds that list to the ListView.
 * A failed or empty reply becomes a single status row stamped with the current time.
 */
package jaltetix.phone.targettype;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gcm.GCMServerUtilities;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.asyncTask.LoginSynchronizeTask;
import jaltetix.phone.parser.SAXAbsenceClassHandler;
import jaltetix.phone.template.SpecialAdapter;
import jaltetix.phone.utils.CommonDAO;
import jaltetix.phone.utils.NetworkTool;
import jaltetix.phone.utils.NetworkToolResponse;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class targetTypePushNotification extends Fragment implements NetworkToolResponse {

	private String targetHtmlContent;
	private WebView web;
	private String targetUrl;
	private String _absence_url = ConstantClass.EXTERNAL_API_ABSENCE_CLASS_LP;
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private String title;
	protected String needLogin;
	private SAXAbsenceClassHandler dataHandler;
	public ProgressBar progressBar;

	private Context mContext;
	private boolean htmlSuccess = true;
	private User user;
	private String targetId = "Abscence";
	private Bundle fistLevelBundle;
	protected View contentView;
	private RelativeLayout mainLayout;
	TextView textview;
	AsyncTask<Void, Integer, Void> task;

	private ListView listView;
	private static Element listPageRoot;
	private String receivePushMessageUrl = "";
	/**
	 * Rows for the list; each map uses the keys message, taskId and time, which are the adapter's
	 * from-keys.
	 */
	private List<Map<String, Object>> receivePushMessageList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantClass.showLog("TargetTypeHyLibStudentClass", "onCreate");
		Bundle bundle = getArguments();

		fistLevelBundle = bundle;
		needLogin = bundle.getString(ConstantClass.XML_ATTRIBUTE_NEEDLOGIN);
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		user = User.getUser();
		
		mContext = getActivity();
		receivePushMessageUrl = getString(R.string.gcm_server_receive_message);
		receivePushMessageList = new ArrayList<Map<String, Object>> ();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		container.removeAllViews();
		ConstantClass.showLog("PushNotification", "onCreateView");
		contentView = inflater.inflate(R.layout.absence_class, container, false);

		MainTabActivity.setNavBarTitle(title);
		// The comparison with "true" is case-sensitive, so null or any other value skips the login
		// check.
		if (needLogin != null && needLogin.equals("true")) {
			if (user != null && user.getId() != null && user.getPw() != null) {
				ConstantClass.showLog("mydebug", "user login OK");
				toShowPushMessage();
			} else {
				ConstantClass.showLog("mydebug", "needs to log in");
				showLoginDialog(true, false, null);
			}
			
		} else {
			ConstantClass.showLog("mydebug", "does't need to log in");
			toShowPushMessage();
		}

		return contentView;
	}

	private void toShowPushMessage() {
		NetworkTool networkTool = new NetworkTool();
		networkTool.delegate = targetTypePushNotification.this;
		JSONObject jsonobj = new JSONObject();
		
		// get gcm token
		SharedPreferences prefs;
		String gcmTokenId = "";
		// The token comes from the private "MyPreferences" file; when it is missing, an empty
		// token is still sent.
		prefs = mContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		gcmTokenId = prefs.getString("gcmTokenId", "");
		try {
			jsonobj.put("token", gcmTokenId);
			jsonobj.put("OS", "Android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The account is added only when the user has an id; user comes from User.getUser() in
		// onCreate.
		if(user.getId() !=null){
			try {
				jsonobj.put("account", user.getId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		networkTool.getJSONDatawithJASONParam(receivePushMessageUrl, "POST", jsonobj);
	}


	@Override
	public void httpDataGotten(String url, String dataType, Object data, Object tag) {

		try {
			JSONObject received_json = (JSONObject) data;
			// The list is replaced on each reply so repeated fetches do not pile up rows.
			receivePushMessageList = new ArrayList<Map<String, Object>>();

			if (received_json != null) {
				parseJsonData(received_json);
			} else {
				// A null reply is treated as an empty response, producing the status row with
				// taskId "1".
				errorOremptyPushMessage("");
			}

			// If the cast or the parsing throws, the exception is logged and the list view is not
			// rebound.
			setListView(receivePushMessageList);
		} catch (Exception ex) {
			Log.e("mydebug", "error @ save events:" + ex.getLocalizedMessage());
		}

		Log.d("httpDataGotten", "httpDataGotten finished.....");
	}

	private void parseJsonData(JSONObject received_json) {
		Log.d("rmsg", "in parseJsonData");
		try {
			String successStr = received_json.getString("success");
			Log.d("rmsg", "successStr = " + successStr);
			// "success" is compared with "YES" ignoring case; any other value goes to the status
			// row. For example
			// {"success":"YES","messages":"[{\"message\":\"Hi\",\"time\":\"10:00\"}]"} yields one
			// row with message "Hi", time "10:00" and an empty taskId.
			if (!successStr.isEmpty() && successStr.equalsIgnoreCase("YES")) {
				String message_str = received_json.getString("messages");
				// messages is read as text and then re-parsed, so either a JSON array or a string
				// holding one is accepted.
				JSONArray message_jsonArray = new JSONArray(message_str);
				
				if (message_jsonArray.length() != 0 ) {
					for (int i = 0; i < message_jsonArray.length(); i++) {
	
						JSONObject tmp = (JSONObject) message_jsonArray.get(i);
						Map<String, Object> json_map = new HashMap<String, Object>();
						json_map.put("message", tmp.getString("message"));
						json_map.put("taskId", "");
						json_map.put("time", tmp.getString("time"));
						Log.d("rmsg", "message = " + tmp.getString("message"));
						receivePushMessageList.add(json_map);
					}
				} 
			} else {
				errorOremptyPushMessage(successStr);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	protected void errorOremptyPushMessage(String recSuccessStr) {
		Map<String,Object> json_map = new HashMap<String, Object>();
		// "NO" or "false" gives the failure text with taskId "0", an empty string gives the empty
		// text with taskId "1", and any other value gets only a time.
		if(recSuccessStr.equalsIgnoreCase("NO") || recSuccessStr.equalsIgnoreCase("false")){
			json_map.put("message", "推播訊息接收失敗，請檢查相關推播服務");
			json_map.put("taskId", "0");
		}else if (recSuccessStr.isEmpty()){
			json_map.put("message", "推播訊息為空白，請檢查相關推播服務");
			json_map.put("taskId", "1");
		}
		// The timestamp uses the device's default locale and time zone.
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy年-MM月-dd日  HH:mm:ss");
		Date today = new Date();
		json_map.put("time", sdFormat.format(today));
		receivePushMessageList.add(json_map);
	}

	private void setListView(List<Map<String, Object>> rec_absenceClassList) {
		listView = (ListView) contentView.findViewById(R.id.absence_class_listview);
		// Keys are bound in order: taskId to semaster, time to classsName, message to
		// date_and_section.
		SpecialAdapter adapter = new SpecialAdapter(mContext, rec_absenceClassList, R.layout.absenceclass_simpleadapter, new String[] { "taskId", "time", "message" }, new int[] { R.id.semaster, R.id.classsName, R.id.date_and_section });
		listView.setAdapter(adapter);
		Log.d("setListView", "after showing.....");
	}

	@SuppressLint("InflateParams")
	public void showLoginDialog(final boolean showMsg, final boolean stayHere, final MenuItem item) {
		LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
		final View login_view = dialogInflater.inflate(R.layout.login_dialog, null);
		// The remembered login is kept in tmp.data in the app's private files directory.
		String encryTargetFilePath = getActivity().getFilesDir().getAbsolutePath() + "/" + "tmp.data";
		ConstantClass.showLog("encryTargetFilePath", encryTargetFilePath);
		final CheckBox keepCb = (CheckBox) login_view.findViewById(R.id.keepCb);

		String forgetPasswordURL = getActivity().getString(R.string.website_forget_pw);
		// The forgot-password link is shown only when its string resource is non-empty.
		if (forgetPasswordURL != null & forgetPasswordURL.length() > 0) {
			TextView forgetPwdTextView = (TextView) login_view.findViewById(R.id.forgetPwd);
			forgetPwdTextView.setVisibility(View.VISIBLE);
			forgetPwdTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					String url = getActivity().getString(R.string.website_forget_pw);
					Intent forgetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(forgetIntent);
				}
			});
		}
		// 嘗試去讀取登入帳號
		File tmpFile = new File(encryTargetFilePath);
		if (tmpFile.exists()) {
			byte[] dataByte = CommonDAO.readFile(tmpFile);
			String tmp;
			try {
				tmp = new String(CommonDAO.decrypt(dataByte));
				// A limit of 2 splits at the first comma only, so the password may itself contain
				// commas; with no comma, data[1] throws, and the catch leaves the password empty
				// and the box unchecked.
				String[] data = tmp.split(",", 2);
				((EditText) login_view.findViewById(R.id.account)).setText(data[0]);
				((EditText) login_view.findViewById(R.id.pw)).setText(data[1]);
				keepCb.setChecked(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.hylib_login_certain);
		builder.setView(login_view);
		// The dialog cannot be cancelled, and the key listener consumes the search key so it
		// cannot close the dialog either.
		builder.setCancelable(false);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// 若捕獲搜尋按鍵事件
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});

		builder.setPositiveButton(R.string.hylib_login_certain, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String account = ((EditText) login_view.findViewById(R.id.account)).getText().toString();
				String pw = ((EditText) login_view.findViewById(R.id.pw)).getText().toString();
				ConstantClass.showLog("account pw", account + ",***");

				String loginAction = "ReaderInfoModel:ReaderLogin";
				// The login endpoint is APP_DATA_SOURCE followed by the action name, and the keep
				// checkbox state is passed to the task.
				final LoginSynchronizeTask loginTsk = new LoginSynchronizeTask(getActivity(), account, pw, ConstantClass.APP_DATA_SOURCE + "" + loginAction, true, keepCb.isChecked());
				loginTsk.addAsyncTaskListener(new IAsyncTaskListener() {

					@Override
					public void onPostExecute() {
						// Nothing here reacts to a failed login; the dialog is already gone.
						if (loginTsk.isLoginSuccess()) {
							if (User.getUser().getDispMsg() != null && User.getUser().getDispMsg().length() > 0) {
								new AlertDialog.Builder(getActivity())
										.setMessage("Hello ~ " + User.getUser().getUserName() + "\n" + User.getUser().getDispMsg())
										.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										}).show();

								ConstantClass.showLog("user count", User.getUser().getNotiCount() + ".....");

								// A positive notification count is passed to
								// MainTabActivity.resetTabView.
								if (User.getUser().getNotiCount() > 0) {
									MainTabActivity.resetTabView(User.getUser().getNotiCount(), true);
								}
							}
							if (item != null) {
								item.getSubMenu().close();
							}

							// 以登入的帳號進行 GCM 註冊
							Thread thread = new Thread() {
								// The fetch starts only after registerWithUserId returns, on this
								// worker thread rather than the UI thread.
								public void run() {
									GCMServerUtilities.registerWithUserId(mContext, account);
									// get list message
									toShowPushMessage();
								}
							};
							thread.start();
						}
					}

				});
				loginTsk.execute();
			}
		});

		builder.setNegativeButton(R.string.hylib_login_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// With stayHere the dialog just closes; otherwise the fragment back stack is
				// popped, or the first tab is selected when the stack is empty.
				if (stayHere) {
					dialog.dismiss();
					if (item != null && item.getSubMenu() != null) {
						item.getSubMenu().close();
					}
				} else {
					if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
						getActivity().getSupportFragmentManager().popBackStack();
					} else {
						ConstantClass.showLog("login cancel", "cancel");
						// return to the first tab
						MainTabActivity.mTabHost.setCurrentTab(0);
					}
				}
			}
		});
		builder.create().show();
	}
}
