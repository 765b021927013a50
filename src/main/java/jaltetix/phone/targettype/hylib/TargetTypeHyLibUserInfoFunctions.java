/*
 * Shows the library reader area: a login form with an optional card-application panel, and a data
 * view that appears once a user is logged in. onCreate reads the application module and method
 * from the fragment arguments and sets the inherited action, method and module fields.
 * onCreateView builds the login screen and skips straight to the inherited toLoadData when User
 * already holds a password. A successful login, run through LoginSynchronizeTask, hides the login
 * ScrollView, shows the data layout and loads the data. The agree button fetches a form definition
 * and opens it in TargetTypeHyLibForm, and saved credentials are pre-filled from an encrypted file
 * in the app's files directory.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.asyncTask.LoginSynchronizeTask;
import jaltetix.phone.hylib.asyncTask.ReaderInfoSynchronizeTask;
import jaltetix.phone.parser.SAXReaderInfoXmlHandler;
import jaltetix.phone.utils.CommonDAO;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TargetTypeHyLibUserInfoFunctions extends TargetTypeHyLibLp {
	/**
	 * account and pw hold the values typed at the moment the login button is pressed; applyModule
	 * and applyMethod come from the arguments and name the request that fetches the application
	 * form.
	 */
	private String account, pw, applyModule, applyMethod;
	private String logoImg;
	private TextView applyInfoContent;
	private RelativeLayout lpHylibLayout, loginPageLayout, applyPageLayout;
	private ScrollView userInfoLayout;
	private Button applyBtn;
	private CheckBox keepCb;
	/**
	 * Name and absolute path of the file whose decrypted content pre-fills the account and
	 * password fields.
	 */
	private String encryTargetFileName, encryTargetFilePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSherlockActivity().setTitle("讀者專區");
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false); // 預設讀取資料效果(斜線行進) -設為false

		// 取得傳遞參數
		Bundle bundle = getArguments();
		// Joined later as applyModule + ":" + applyMethod to build the request for the application
		// form.
		applyModule = bundle.getString(ConstantClass.XML_ATTRIBUTE_MODULE);
		applyMethod = bundle.getString(ConstantClass.XML_ATTRIBUTE_METHOD);
		// target attribute
		logoImg = bundle.getString(ConstantClass.XML_ATTRIBUTE_LOGO_IMG);

		// 設定對應的Model及Method
		action = "ReaderInfoModel:userInfoFunctions";
		method = "userInfoFunctions";
		module = "ReaderInfoModel";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Earlier views are cleared from the container, because the new layout is inflated with
		// attachToRoot false and returned for the framework to attach.
		container.removeAllViews();
		user = User.getUser();
		// 初始化登入畫面元件
		initialLoginPage(inflater, container);

		// A stored password counts as an existing login, so the login form is hidden and data
		// loading starts at once.
		if (user != null && user.getPw() != null) {
			userInfoLayout.setVisibility(View.GONE);
			lpHylibLayout.setVisibility(View.VISIBLE);
			// 登入成功則取得資料
			toLoadData();
		}

		return contentView;
	}

	private void initialLoginPage(LayoutInflater inflater, ViewGroup container) {
		contentView = inflater.inflate(R.layout.hylib_user_info_function,
				container, false);
		userInfoLayout = (ScrollView) contentView
				.findViewById(R.id.user_info_layout);
		lpHylibLayout = (RelativeLayout) contentView
				.findViewById(R.id.lp_hylib_layout);

		loginPageLayout = (RelativeLayout) contentView
				.findViewById(R.id.loginPageLayout);
		applyPageLayout = (RelativeLayout) contentView
				.findViewById(R.id.applyPageLayout);
		// 申辦借閱證相關功能 - START
		applyInfoContent = (TextView) contentView
				.findViewById(R.id.applyInfoContent);
		// Lets the application notice text scroll inside its own TextView.
		applyInfoContent.setMovementMethod(new ScrollingMovementMethod());
		// 線上申辦控制
		applyBtn = (Button) contentView.findViewById(R.id.applyBtn);
		// The online application button is hidden only when the show_online_apply_card resource
		// equals "false", ignoring case; any other value keeps it visible.
		if (getActivity() != null
				&& getActivity()
						.getResources()
						.getString(R.string.show_online_apply_card)
						.equalsIgnoreCase("false"))
			applyBtn.setVisibility(View.GONE);
		// 初始化登入及申辦兩種畫面
		// 登入頁面
		ImageView logoImageView = (ImageView) contentView
				.findViewById(R.id.logoImageView);
		logoImageView.setBackgroundResource(R.drawable.logo_name);
		// 申辦鈕
		final Button applyBtn = (Button) contentView.findViewById(R.id.applyBtn);
		// Swaps the login panel for the application panel inside this fragment; no new fragment is
		// opened.
		applyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 切換成申辦頁面
				loginPageLayout.setVisibility(View.GONE);
				applyPageLayout.setVisibility(View.VISIBLE);
			}
		});
		// 登入鈕
		final Button loginBtn = (Button) contentView.findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are read at click time, so edits made after pre-filling are what gets
				// sent.
				account = ((EditText) contentView.findViewById(R.id.account))
						.getText().toString();
				pw = ((EditText) contentView.findViewById(R.id.pw)).getText()
						.toString();

				// 判斷帳號密碼不為空值
				if (account == null || account.length() <= 0 || pw == null
						|| pw.length() <= 0) {
					// 顯示錯誤訊息
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.common_error)
							.setMessage(
									getActivity()
											.getString(
													R.string.hylib_login_error_msg_account_pw_cant_be_empty))
							.setPositiveButton(R.string.common_confirm, null)
							.show();
					// An empty account or password stops here, so no login task is created.
					return;
				}

				// keepCb is assigned later in this method, but this listener only runs after
				// initialLoginPage has returned, so keepCb is set by the time isChecked() is
				// called.
				String loginAction = "ReaderInfoModel:ReaderLogin";
				// 執行登入
				final LoginSynchronizeTask loginTsk = new LoginSynchronizeTask(
						getActivity(), account, pw, ConstantClass.APP_DATA_SOURCE
								+ loginAction, true, keepCb.isChecked());
				// 登入完成監聽器
				loginTsk.addAsyncTaskListener(new IAsyncTaskListener() {
					@Override
					public void onPostExecute() {
						// Only a successful login changes the screen; on failure this listener
						// does nothing and the login form stays visible.
						if (loginTsk.isLoginSuccess()) {
							// 判斷是否有設定登入後顯示的訊息，有則立即顯示
							if (User.getUser().getDispMsg() != null
									&& User.getUser().getDispMsg().length() > 0) {
								// The greeting dialog needs an attached activity, but the log line
								// and the badge update below run either way. Both sit inside the
								// display-message check, so the tab badge is set only when a
								// message is present too.
								if (getActivity() != null)
								new AlertDialog.Builder(getActivity())
										.setMessage(
												"Hello ~ "
														+ User.getUser()
																.getUserName()
														+ "\n"
														+ User.getUser()
																.getDispMsg())
										.setPositiveButton(
												R.string.common_confirm,
												new DialogInterface.OnClickListener() {
													// Empty handler: the button only dismisses the
													// dialog.
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												}).show();
								ConstantClass.showLog("user count", User.getUser()
										.getNotiCount() + ".....");
								if (User.getUser().getNotiCount() > 0) {
									// 設定通知數量
									MainTabActivity.resetTabView(User.getUser()
											.getNotiCount(), true);
								}
							}
							// 將登入頁面隱藏
							userInfoLayout.setVisibility(View.GONE);
							// 顯示取得資料頁面
							lpHylibLayout.setVisibility(View.VISIBLE);
							// 登入成功則取得資料
							toLoadData();
						}
					}
				});
				// The listener must be registered before execute(), so that it is in place when
				// the task finishes.
				loginTsk.execute();
			}
		});

		// 申辦同意鈕
		final Button applyAgreeBtn = (Button) contentView
				.findViewById(R.id.applyAgreeBtn);
		// Requests the form definition for applyModule:applyMethod, then opens the first insert
		// action it describes as a form fragment.
		applyAgreeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 取得申辦用表單資料
				final ReaderInfoSynchronizeTask tsk = new ReaderInfoSynchronizeTask(
						getSherlockActivity(), null, applyModule + ":"
								+ applyMethod);
				// 回應監聽
				tsk.addAsyncTaskListener(new IAsyncTaskListener() {
					@Override
					public void onPostExecute() {
						// The handler is cast to SAXReaderInfoXmlHandler, which supplies the tab
						// list, the tab attributes and the insert actions used below.
						if (getActivity() != null && tsk.getHandler() != null
								&& tsk.isGetResult()) {
							// 取得表單欄位參數
							ArrayList<Map<String, Object>> tabList = ((SAXReaderInfoXmlHandler) tsk
									.getHandler()).getTabList();
							Map<String, Object> tabListAttributes = ((SAXReaderInfoXmlHandler) tsk
									.getHandler()).getTabListAttributes();
							// 取得起始表單ACTION
							List<Map<String, String>> insertActionAttributesList = ((SAXReaderInfoXmlHandler) tsk
									.getHandler()).getInsertActionAttributesList();
							// Nothing happens unless at least one insert action was parsed; only
							// the first one is used.
							if (insertActionAttributesList != null
									&& (insertActionAttributesList == null || insertActionAttributesList
											.size() != 0)) {
								Map<String, String> data = insertActionAttributesList
										.get(0);

								// 切換表單Fragment
								FragmentTransaction ft = getActivity()
										.getSupportFragmentManager()
										.beginTransaction();
								Bundle bundle = new Bundle();
								// The action's "name" serves as both the title and the name, and
								// the action string joins submitModule and submitMethod with a
								// colon, for example "ModA" and "save" give "ModA:save".
								bundle.putString("title", data.get("name")
										.toString());
								bundle.putString(
										"action",
										data.get("submitModule").toString()
												+ ":"
												+ data.get("submitMethod")
														.toString());
								bundle.putString("name", data.get("name")
										.toString());
								// The ArrayList is itself Serializable, while the Map is cast so
								// that putSerializable accepts it.
								bundle.putSerializable("tabList", tabList);
								bundle.putSerializable("tabListAttributes",
										(Serializable) tabListAttributes);

								Fragment newFragment = new TargetTypeHyLibForm();
								newFragment.setArguments(bundle);

								// addToBackStack lets the back key return from the form to this
								// screen.
								ft.replace(R.id.realtabcontent, newFragment);
								ft.setTransition(FragmentTransaction.TRANSIT_NONE);
								ft.addToBackStack(null);
								ft.commit();
							}
						}
					}
				});
				// 執行取得申辦用表單
				tsk.execute();
			}
		});

		// 申辦取消鈕
		final Button applyCancelBtn = (Button) contentView
				.findViewById(R.id.applyCancelBtn);
		// Undoes the apply button's switch, showing the login panel again.
		applyCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 切換回登入畫面
				loginPageLayout.setVisibility(View.VISIBLE);
				applyPageLayout.setVisibility(View.GONE);
			}
		});

		// 申辦借閱證相關功能 - END
		// 讀取已保存的帳號密碼
		encryTargetFileName = "tmp.data";
		// Kept in the app's private files directory under the fixed name tmp.data.
		encryTargetFilePath = getActivity().getFilesDir().getAbsolutePath()
				+ "/" + encryTargetFileName;
		keepCb = (CheckBox) contentView.findViewById(R.id.keepCb);
		File tmpFile = new File(encryTargetFilePath);
		if (tmpFile.exists()) {
			byte[] dataByte = CommonDAO.readFile(tmpFile);
			try {
				String tmp = new String(CommonDAO.decrypt(dataByte));
				// The limit of 2 splits only at the first comma, so "user1,pa,ss" gives account
				// "user1" and password "pa,ss". A decryption or split failure is caught below, and
				// the checkbox then stays unchecked.
				String[] data = tmp.split(",", 2);
				((EditText) contentView.findViewById(R.id.account))
						.setText(data[0]);
				((EditText) contentView.findViewById(R.id.pw)).setText(data[1]);
				keepCb.setChecked(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 忘記密碼控制
		String url = getActivity().getString(R.string.website_forget_pw);
		// The forgot-password link is shown only when the website_forget_pw resource is non-empty.
		if (url != null & url.length() > 0) {
			TextView forgetPW = (TextView) contentView
					.findViewById(R.id.forgetPW);
			forgetPW.setVisibility(View.VISIBLE);
			forgetPW.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The URL is read again at click time and opened through an ACTION_VIEW
					// intent, which lets the system choose the handling app.
					String url = getActivity().getString(
							R.string.website_forget_pw);
					Intent forgetIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					startActivity(forgetIntent);
				}
			});
		}

		// 取消鈕作用
		Button cancelBtn = (Button) contentView.findViewById(R.id.cancelBtn);
		// Not every layout has a cancel button, so the listener is attached only when the view
		// exists.
		if (cancelBtn != null) {
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((EditText) contentView.findViewById(R.id.account))
							.setText("");
					((EditText) contentView.findViewById(R.id.pw)).setText("");
				}
			});
		}
	}

	/**
	 * Adds no items to the options menu for this fragment.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}
}
