/*
 * Fragment screen that shows either a login form or a logged-in panel with a list, switching
 * between them on login and logout. onCreateView inflates the layout, wires the listeners,
 * prefills credentials kept in a private file, and shows the panel at once if the shared User
 * already has a password. The login button stores the typed account and password and runs the
 * inherited task. On completion it reads the login map from dataHandler and, on success, fills
 * User and saves or removes the kept credentials. Every request made through getXML carries
 * account and password query parameters.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.targettype.TargetTypeLp;
import jaltetix.phone.utils.Base64;
import jaltetix.phone.utils.CommonDAO;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TargetTypeNscUserInfoFunctions extends TargetTypeLp {

	/**
	 * Both are set by unProcessKeepCheck, which initialLoginPage always calls, so
	 * encryTargetFilePath is ready before any login click reaches processKeepCheck.
	 */
	private String encryTargetFileName;
	private String encryTargetFilePath;
	private Map<String, String> loginInfoMap;
	/**
	 * Values typed at the last login click; getXML falls back to them while User has no password.
	 */
	private String account, pw;
	private LinearLayout userInfoPageLayout, loginPageLayout;
	private TextView userName, loginForgetPw, loginSignUp, loginIntro;
	private User user;
	private Button logoutBtn;
	private CheckBox keepCb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		// The arguments bundle must be present; the title may still be null, which onCreateView
		// checks before setting the nav bar.
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The container is cleared first, so the new content view does not stack on views left
		// from an earlier creation.
		container.removeAllViews();
		user = User.getUser();
		initialLoginPage(inflater, container);

		if (title != null && title.length() > 0) {
			MainTabActivity.setNavBarTitle(title);
		}
		// A non-null password on the shared User is taken as "logged in", which skips the form and
		// loads the list directly.
		if (user != null && user.getPw() != null) {
			loginPageLayout.setVisibility(View.GONE);
			userInfoPageLayout.setVisibility(View.VISIBLE);
			userName.setText(user.getUserName());
			toLoadData();
		}

		return contentView;
	}

	private void initialLoginPage(LayoutInflater inflater, final ViewGroup container) {
		contentView = inflater.inflate(R.layout.nsc_user_info_function, container, false);

		userInfoPageLayout = (LinearLayout) contentView.findViewById(R.id.lp_hylib_layout);

		userName = (TextView) contentView.findViewById(R.id.userName);

		logoutBtn = (Button) contentView.findViewById(R.id.logoutBtn);
		logoutBtn.setOnClickListener(onLogoutClickListener);

		loginPageLayout = (LinearLayout) contentView.findViewById(R.id.loginPageLayout);

		loginForgetPw = (TextView) contentView.findViewById(R.id.hylib_login_forget_pw);
		loginForgetPw.setTag(getString(R.string.website_forget_pw));
		loginForgetPw.setOnClickListener(OnClickLinkListener);

		loginSignUp = (TextView) contentView.findViewById(R.id.hylib_login_sign_up);
		loginSignUp.setTag(getString(R.string.website_sign_up));
		loginSignUp.setOnClickListener(OnClickLinkListener);

		loginIntro = (TextView) contentView.findViewById(R.id.hylib_login_intro);
		loginIntro.setTag(getString(R.string.website_indro));
		loginIntro.setOnClickListener(OnClickLinkListener);

		keepCb = (CheckBox) contentView.findViewById(R.id.keepCb);

		Button loginBtn = (Button) contentView.findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				account = ((EditText) contentView.findViewById(R.id.account)).getText().toString();
				pw = ((EditText) contentView.findViewById(R.id.pw)).getText().toString();
				// Cleared before the request so the callback decides only from the map the new
				// task leaves in dataHandler.
				loginInfoMap = null;

				asyncTaskUpdateProgress task = new asyncTaskUpdateProgress();
				task.addAsyncTaskListener(new IAsyncTaskListener() {

					@Override
					public void onPostExecute() {
						loginInfoMap = dataHandler.getLoginInfoMap();
						// Only the exact string "true" under "logined" counts as success; a null
						// map or any other value shows the failure dialog instead.
						if (loginInfoMap != null && loginInfoMap.get("logined").equals("true")) {
							// Runs before User is filled, using the account and pw fields captured
							// at this click.
							processKeepCheck(keepCb.isChecked());
							loginPageLayout.setVisibility(View.GONE);
							userInfoPageLayout.setVisibility(View.VISIBLE);

							user.setId(account);
							user.setPw(pw);
							user.setUserName(loginInfoMap.get("name"));
							user.setTokenId(loginInfoMap.get("tokenId"));

							userName.setText(user.getUserName());
						} else {
							new AlertDialog.Builder(getActivity()).setMessage("登入失敗")
									.setPositiveButton(R.string.common_confirm, null).show();
						}

					}
				});
				// A task built just above is never FINISHED, so it always runs; each click creates
				// its own task.
				if (task.getStatus() != AsyncTask.Status.FINISHED) {
					task.execute();
				}
			}
		});

		// Sets the file name and path fields and prefills the form from the kept file if it
		// exists.
		unProcessKeepCheck();
	}

	private View.OnClickListener onLogoutClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (user != null) {
				user.setUser();
			}
			((EditText) contentView.findViewById(R.id.account)).setText("");
			((EditText) contentView.findViewById(R.id.pw)).setText("");
			loginPageLayout.setVisibility(View.VISIBLE);
			userInfoPageLayout.setVisibility(View.GONE);
			// Runs after the fields are blanked, so kept credentials reappear in the form when the
			// file still exists.
			unProcessKeepCheck();
		}
	};

	private View.OnClickListener OnClickLinkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the URL string set in initialLoginPage; a null or empty tag does
			// nothing.
			String urlString = (String) v.getTag();
			if (urlString != null && urlString.length() > 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
				startActivity(intent);
			}
		}
	};

	private void unProcessKeepCheck() {
		encryTargetFileName = "tmp.data";
		// The path points into the app's files directory, the same place openFileOutput writes, so
		// both methods refer to one file.
		encryTargetFilePath = getActivity().getFilesDir().getAbsolutePath() + "/" + encryTargetFileName;
		File tmpFile = new File(encryTargetFilePath);
		if (tmpFile.exists()) {
			// restore the saved account and password
			byte[] dataByte = CommonDAO.readFile(tmpFile);
			try {
				// The limit of 2 keeps commas inside the password, e.g. "bob,a,b" gives "bob" and
				// "a,b". With no comma, data[1] throws; the catch leaves the account filled and
				// the checkbox unchecked.
				String[] data = new String(CommonDAO.decrypt(dataByte)).split(",", 2);
				((EditText) contentView.findViewById(R.id.account)).setText(data[0]);
				((EditText) contentView.findViewById(R.id.pw)).setText(data[1]);
				keepCb.setChecked(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void processKeepCheck(boolean isKeepChecked) {
		if (isKeepChecked) {
			try {
				// The stored text is the Base64 form of the encrypted "account,pw" bytes.
				String encryString = new String(Base64.encodeBytes(CommonDAO.encrypt((account + "," + pw).getBytes())));
				File tmpFile = new File(encryTargetFilePath);
				// Any older file is deleted first, so the file holds only the latest credentials.
				if (tmpFile.exists()) {
					tmpFile.delete();
					ConstantClass.showLog("de", "tmpFile delete in LoginSynchronizeTask");
				}
				FileOutputStream fos = null;
				fos = getActivity().openFileOutput(encryTargetFileName, Context.MODE_PRIVATE);
				fos.write(encryString.getBytes());
				fos.close();
				ConstantClass.showLog("de", "tmpFile replace in LoginSynchronizeTask");
			} catch (Exception e) {
				ConstantClass.showLog("de", e.toString());
			}
		} else {
			// With the box unchecked, the kept file is removed so the next view starts with an
			// empty form.
			File tmpFile = new File(encryTargetFilePath);
			if (tmpFile.exists()) {
				tmpFile.delete();
				ConstantClass.showLog("de", "tmpFile delete in LoginSynchronizeTask");
			}
		}
	}

	@Override
	protected byte[] getXML(String path) throws Exception {
		String requestPath;
		if (user != null && user.getPw() != null) {
			// For example, path "list?a=1" with User id "bob" and password "p" becomes
			// "list?a=1&account=bob&password=p"; the values are appended as they are.
			requestPath = path + "&account=" + user.getId() + "&password=" + user.getPw();
		} else {
			requestPath = path + "&account=" + account + "&password=" + pw;
		}
		Log.e("de", "getXML path=" + path);
		return super.getXML(requestPath);
	}

	@Override
	protected void setListView() {
		super.setListView();
		ListView listView = (ListView) contentView.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!dataHandler.getArticlesAttrs().isEmpty()) {
					Bundle bundle = new Bundle();
					// Every attribute of the tapped row is copied into the bundle passed to
					// gotoClass.
					Map<String, String> map = (Map) dataHandler.getArticlesAttrs().get(position);
					Iterator<String> iterator = map.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						String value = map.get(key);
						if ("targetId".equals(key)) {
							// Only the targetId value carries the session token, e.g. "42" becomes
							// "42&tokenId=T1".
							value = value + "&tokenId=" + user.getTokenId();
						}
						bundle.putString(key, value);
					}
					// The row's title from the articles list at the same position is passed on as
					// "text".
					String text = ((Map) dataHandler.getArticles().get(position)).get("title").toString();
					if (text != null && text.length() > 0) {
						bundle.putString("text", text);
					}
					ConstantClass.gotoClass(getActivity(), bundle, position);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				new AlertDialog.Builder(getActivity()).setMessage("是否刪除訊息?")
						.setNegativeButton("否", null).setPositiveButton("是", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Map map = (Map) dataHandler.getArticles().get(position);
								Map map2 = (HashMap) map.get("itemAction");
								// The delete URL comes from the row's "itemAction" map and is
								// later appended to the website string.
								String url = (String) map2.get("url");

								LongClickAsyncTask tsk = new LongClickAsyncTask(url);
								tsk.execute();
							}
						}).show();
				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});
	}

	/**
	 * Sends one request to a row's delete URL off the main thread, then reloads the list.
	 */
	public class LongClickAsyncTask extends AsyncTask<Void, Integer, Void> {
		private String urlString;

		public LongClickAsyncTask(String url) {
			this.urlString = url;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Calls the parent getXML directly, so the account and password parameters of this
				// class's override are not appended.
				byte b[] = TargetTypeNscUserInfoFunctions.super.getXML(getString(R.string.website) + urlString);
				Log.e("de", "qq=" + new String(b));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reloads whether or not the request succeeded, because doInBackground catches every
			// exception.
			toLoadData();
			super.onPostExecute(result);
		}

	}

}
