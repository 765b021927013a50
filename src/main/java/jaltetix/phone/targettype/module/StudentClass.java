/*
 * Shows a class page for the current user in a WebView, building the page address from the user's
 * id and picking the teacher or student base address by the id's length. onCreate reads the login
 * flag and the title from the arguments and takes the shared User. onCreateView then either opens
 * the page at once or shows a login dialog first. After a successful login the dialog can show the
 * user's message, update the tab badge and register the account id through GCMServerUtilities on a
 * background thread, and it then opens the page.
 */
package jaltetix.phone.targettype.module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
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
import jaltetix.phone.utils.CommonDAO;

import java.io.File;

import org.w3c.dom.Element;

public class StudentClass extends Fragment {

	protected View contentView;
	AsyncTask<Void, Integer, Void> task;

	protected String needLogin;
	private WebView web;
	public ProgressBar progressBar;
	private RelativeLayout mainLayout;

	TextView textview;

	private String targetUrl;
	private Bundle fistLevelBundle;
	private static Element listPageRoot;

	private Context mContext;

	/**
	 * Base addresses; toShowStudentClass appends the raw user id to one of them.
	 */
	private String _student_class_url = ConstantClass.EXTERNAL_API_STUDENT_CLASS_LP;
	private String _teacher_class_url = ConstantClass.EXTERNAL_API_TEACHER_CLASS_LP;


	private String title;
	private User user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ConstantClass.showLog("TargetTypeHyLibStudentClass", "onCreate");

		Bundle _bundle = getArguments();
		this.fistLevelBundle = _bundle;
		// getArguments must not be null here; a missing key leaves needLogin null, which
		// onCreateView treats as not requiring a login.
		needLogin = fistLevelBundle
				.getString(ConstantClass.XML_ATTRIBUTE_NEEDLOGIN);

		title = fistLevelBundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		// The User reference is taken once and reused by toShowStudentClass, including after a
		// login through the dialog.
		user = User.getUser();
		// Kept so the registration thread started after login still has a Context to pass on.
		mContext = getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Removes views left in the container before inflating; the new view is returned rather
		// than attached, because inflate gets false.
		container.removeAllViews();
		ConstantClass.showLog("TargetTypeHyLibStudentClass", "onCreateView");

		contentView = inflater.inflate(R.layout.targettype_html, container,
				false);
		MainTabActivity.setNavBarTitle(title);
	
		// The exact string "true" asks for a login, and so does a missing user id, since the
		// page's address is built from it; otherwise the page opens directly.
		if ((needLogin != null && needLogin.equals("true")) || user.getId() == null)
		{
			
			// Even when a login is asked for, stored id and password are enough to open the page
			// without the dialog.
			if (user == null || user.getId() == null || user.getPw() == null)
			{
				ConstantClass.showLog("mydebug", "needs to log in");
				// stayHere is false, so cancelling the dialog leaves this screen; there is no menu
				// item to close.
				showLoginDialog(true, false, null);
			}
			else
			{
				ConstantClass.showLog("mydebug", "user login OK");
				toShowStudentClass();
			}
		
		}
		else
		{
			ConstantClass.showLog("mydebug", "does't need to log in");
			toShowStudentClass();
		}
		

		return contentView;
	}

	private void toShowStudentClass()
	{
		String targetUrl = "";
		String user_id = user.getId();
		
		//length不等於8代表為教師
		if(user_id.trim().length() != 8)
		{
			targetUrl = _teacher_class_url + user_id;
			
		}
		else
			targetUrl = _student_class_url + user_id;
		
		// Stored in the field because openWebUrl reads the address from the field, not from a
		// parameter.
		this.targetUrl = targetUrl;
		openWebUrl();
	}
	
	private void openWebUrl()
	{
		web = (WebView) contentView.findViewById(R.id.web);

		// Setting a WebViewClient makes links load inside this WebView instead of being handed to
		// another app.
		web.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		WebSettings webSettings = web.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// The page is laid out at its own declared width, and overview mode then zooms out so the
		// whole width fits the screen.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		ConstantClass.showLog("targetUrl", targetUrl);
		web.loadUrl(targetUrl);

		// 網址給錯
		if (targetUrl == null) {
			ConstantClass.showToast(getActivity(),
					(getResources().getText(
							R.string.system_error_web_path_null)));
		}
	}
	
	public void showLoginDialog(boolean showMsg,
			final boolean stayHere, final MenuItem item) {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View login_view = factory.inflate(R.layout.login_dialog, null);
		// Saved credentials are kept encrypted in the app's private files directory.
		final String encryTargetFilePath = getActivity().getFilesDir().getAbsolutePath()+"/"+"tmp.data";
		ConstantClass.showLog("encryTargetFilePath", encryTargetFilePath);
		
		final CheckBox keepCb = (CheckBox)login_view.findViewById(R.id.keepCb);
		String forgetPasswordURL = getActivity().getString(R.string.website_forget_pw);
		// The forgot-password link is shown only when the string resource is not empty.
		if(forgetPasswordURL != null & forgetPasswordURL.length() > 0 ){
			TextView forgetPwdTextView = (TextView)login_view.findViewById(R.id.forgetPwd); 
			forgetPwdTextView.setVisibility(View.VISIBLE);
			forgetPwdTextView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String url = getActivity().getString(R.string.website_forget_pw);
					Intent forgetIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					startActivity(forgetIntent);
				}});
		}
		
		File tmpFile= new File(encryTargetFilePath);
		
		// 有儲存的帳密時，解密後預先填入
		if(tmpFile.exists()){
			byte[] dataByte = CommonDAO.readFile(tmpFile);
			try {
				String tmp = new String(CommonDAO.decrypt(dataByte));
				// A limit of 2 keeps commas in the password: "alice,pa,ss" gives account "alice"
				// and password "pa,ss". With no comma, data[1] throws, and the catch leaves the
				// account filled and the box unchecked.
				String[] data = tmp.split(",", 2);
				((EditText)login_view.findViewById(R.id.account)).setText(data[0]);
				((EditText)login_view.findViewById(R.id.pw)).setText(data[1]);
				keepCb.setChecked(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.hylib_login_certain);
		builder.setView(login_view);

		// The back key is ignored and the listener below consumes the search key, so the dialog
		// closes only through its two buttons.
		builder.setCancelable(false);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});

		builder.setPositiveButton(R.string.hylib_login_certain,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						final String account = ((EditText) login_view
								.findViewById(R.id.account)).getText()
								.toString();
						String pw = ((EditText) login_view.findViewById(R.id.pw))
								.getText().toString();
						ConstantClass.showLog("account", account);

						String loginAction = "ReaderInfoModel:ReaderLogin";
						// The endpoint is APP_DATA_SOURCE followed by the login action name, and
						// the keep-checkbox state goes to the task.
						final LoginSynchronizeTask loginTsk = new LoginSynchronizeTask(
								getActivity(), account, pw,
								ConstantClass.APP_DATA_SOURCE + loginAction,
								true, keepCb.isChecked());

						loginTsk.addAsyncTaskListener(new IAsyncTaskListener() {
							@Override
							public void onPostExecute() {

								// Nothing is done here when the login fails; the dialog has
								// already closed with the positive button.
								if (loginTsk.isLoginSuccess()) {
									if (User.getUser().getDispMsg() != null
											&& User.getUser().getDispMsg()
													.length() > 0) {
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

															@Override
															public void onClick(
																	DialogInterface dialogsuccessLoginMsgk,
																	int which) {

															}
														}).show();
										ConstantClass
												.showLog(
														"user count",
														User.getUser()
																.getNotiCount()
																+ ".....");
										// The badge is updated only when the count is positive,
										// and only inside the message branch.
										if (User.getUser().getNotiCount() > 0)
											MainTabActivity.resetTabView(User.getUser().getNotiCount(), true);
									}

									if (item != null)
										item.getSubMenu().close();
									
									
									//GCM
									Thread thread = new Thread() {

										@Override
										public void run() {
											GCMServerUtilities
													.registerWithUserId(
															mContext,
															account);
										}

									};
									thread.start();
									
									// Opens the page now that the login has given the user an id.
									toShowStudentClass();
								}
							}
						});
						loginTsk.execute();
					}
				});

		builder.setNegativeButton(R.string.hylib_login_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// With stayHere the user stays on this screen; otherwise the previous
						// fragment is popped, or tab 0 is selected when the back stack is empty.
						if (stayHere) {
							dialog.dismiss();
							if (item != null && item.getSubMenu() != null)
								item.getSubMenu().close();
						} else {

							if (getActivity().getSupportFragmentManager()
									.getBackStackEntryCount() > 0) {
								getActivity().getSupportFragmentManager()
										.popBackStack();
							} else {
								ConstantClass.showLog("login cancel", "cancel");
								MainTabActivity.mTabHost.setCurrentTab(0);
							}

						}

					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	

}
