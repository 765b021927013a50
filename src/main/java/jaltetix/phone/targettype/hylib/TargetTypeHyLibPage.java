/*
 * Abstract base fragment for paged list screens that also runs server actions and a login dialog.
 * Paging state (pagesize, nowpage, dataCount, isLoadUp) is changed by a ListView touch listener
 * before it calls the subclass hook toLoadData. onClickMoreAction runs an ActionSynchronizeTask
 * and shows its message in a dialog. showLoginDialog prefills stored encrypted credentials, runs a
 * LoginSynchronizeTask and reacts to the result. A confirmed action result, a successful login and
 * a paging swipe all end in toLoadData.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gcm.GCMServerUtilities;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.ActionSynchronizeTask;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.asyncTask.LoginSynchronizeTask;
import jaltetix.phone.parser.SAXActionXmlHandler;
import jaltetix.phone.utils.CommonDAO;

import java.io.File;

public abstract class TargetTypeHyLibPage extends SherlockFragment {
	
	protected View contentView;
	/**
	 * Rows per page; the default of 50 is replaced in onCreate by the pagesize string resource.
	 */
	protected int pagesize = 50;
	/**
	 * One-based page number; the touch listener only decrements it while it is above 1, so it
	 * stays at least 1 through swipes.
	 */
	protected int nowpage = 1;
	/**
	 * Total record count that the next-page check compares against; while it is 0 no next page is
	 * ever requested, since the loaded count is never negative.
	 */
	protected int dataCount;
	
	public int preTotalItemCount = 0;
	/**
	 * True when the pending load is the previous page (downward swipe), false when it is the next
	 * page.
	 */
	protected boolean isLoadUp = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Disk and network access on this thread is only logged, but a leaked SQLite object logs
		// and then kills the process through penaltyDeath.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
				.detectNetwork().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog()
				.penaltyDeath().build());
		
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		getSherlockActivity().getSupportActionBar().setSubtitle(null);
		
		// A non-numeric pagesize resource would make parseInt throw NumberFormatException here.
		pagesize = Integer.parseInt(getString(R.string.pagesize));
	}
	
	public void onClickMoreAction (final String actionUrl, final String title) {
		// A null or empty URL returns before any task is created, so nothing is sent and no dialog
		// appears.
		if(actionUrl == null || (actionUrl != null && actionUrl.length() == 0)) {
			return;
		}
		
		ConstantClass.showLog("de", "DO ACTION, actionUrl = " + actionUrl);
		 
		final ActionSynchronizeTask actionTsk = new ActionSynchronizeTask(getActivity(), User.getUser(), actionUrl, title);
		
		actionTsk.addAsyncTaskListener(new IAsyncTaskListener(){
			public void onPostExecute(){
				// The generic failure text and "normal" type stay in effect unless the task got a
				// result and the handler status is "success" or "fail".
				String msg = getResources().getText(R.string.common_faild).toString();
				String messageType = "normal";
				
				if(actionTsk.isGetResult()){
					if(actionTsk.getHandler() != null && (((SAXActionXmlHandler)actionTsk.getHandler()).getStatus().equals("success") || ((SAXActionXmlHandler)actionTsk.getHandler()).getStatus().equals("fail"))) {
						msg = ((SAXActionXmlHandler)actionTsk.getHandler()).getMsg();
						
						messageType = ((SAXActionXmlHandler)actionTsk.getHandler()).messageType;
					}
				}
				
				// An "error" type, matched case-insensitively, shows the message in red through an
				// HTML font tag; both branches reload data when confirmed.
				if(messageType.equalsIgnoreCase("error")) {
					new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(Html.fromHtml("<font color='#FF0000'>"+msg+"</font>") ).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int which){
							toLoadData();
						}
					}).show();
				}
				else {
					new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(msg).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,int which){
							toLoadData();
						}
					}).show();
				}
			}
		});
		
		// The listener is registered before execute, so it is already attached when the task
		// finishes.
		actionTsk.execute();
	}
	
	/**
	 * stayHere and item only affect how cancelling and success close things; the dialog always
	 * reloads data after a successful login.
	 */
	public void showLoginDialog (boolean showMsg, final boolean stayHere, final MenuItem item) {
		ConstantClass.showLog("showLoginDialog", "showLoginDialog @1");
		
		LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
		
		final View login_view = dialogInflater.inflate(R.layout.login_dialog, null);
		
		// The files directory is created if absent so the credential file path below points into
		// an existing directory.
		File fileDir = getActivity().getFilesDir();
		if(!fileDir.exists()) {
			ConstantClass.showLog("encryTargetFilePath", "file not exists");
			boolean makeDirSuccess = fileDir.mkdirs();
			ConstantClass.showLog("encryTargetFilePath", "makeDirSuccess = " + makeDirSuccess);
		}
		
		String encryTargetFilePath = fileDir.getAbsolutePath() + "/" + "tmp.data";
		
		ConstantClass.showLog("encryTargetFilePath", encryTargetFilePath + "@2");
		
		final CheckBox keepCb = (CheckBox) login_view.findViewById(R.id.keepCb);
		
		String forgetPasswordURL = getActivity().getString(R.string.website_forget_pw);
		// The forgot-password link is shown only when the resource URL is non-empty; tapping it
		// opens the URL through an ACTION_VIEW intent.
		if(forgetPasswordURL != null & forgetPasswordURL.length() > 0){
			TextView forgetPwdTextView = (TextView)login_view.findViewById(R.id.forgetPwd);
			forgetPwdTextView.setVisibility(View.VISIBLE);
			forgetPwdTextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					String url = getActivity().getString(R.string.website_forget_pw);
					Intent forgetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(forgetIntent);
				}
			});
		}
		
		// Prefill the saved, encrypted "account,password" credentials if present
		File tmpFile = new File(encryTargetFilePath);
		if(tmpFile.exists()) {
			ConstantClass.showLog("encryTargetFilePath", "pwdFile exists");
			
			byte[] dataByte = CommonDAO.readFile(tmpFile);
			
			try {
				// A split limit of 2 cuts only at the first comma, so "reader01,pa,ss" gives
				// account "reader01" and password "pa,ss"; text without a comma fills the account,
				// then data[1] throws, the catch logs it and the box stays unchecked.
				String tmp = new String(CommonDAO.decrypt(dataByte));
				String[] data = tmp.split(",", 2);
				
				((EditText)login_view.findViewById(R.id.account)).setText(data[0]);
				((EditText)login_view.findViewById(R.id.pw)).setText(data[1]);
				
				keepCb.setChecked(true);
			}
			catch(Exception e) {
				ConstantClass.showLog("encryTargetFilePath", "error @ setting password: " + e.getLocalizedMessage());
				
				e.printStackTrace();
			}
		}
		else {
			ConstantClass.showLog("encryTargetFilePath", "pwdFile doesn't exist");
		}
		
		final Context context = getActivity();
				
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.hylib_login_certain);
		builder.setView(login_view);
		// The dialog cannot be cancelled with Back, and the key listener consumes the search key
		// so it cannot act on the dialog either.
		builder.setCancelable(false);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(
					DialogInterface dialog, 
					int keyCode, KeyEvent event
				) {
				return (keyCode == KeyEvent.KEYCODE_SEARCH);
			}
		});
			
		builder.setPositiveButton(R.string.hylib_login_certain, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final String account = ((EditText) login_view.findViewById(R.id.account)).getText().toString();
				
				String pw = ((EditText) login_view.findViewById(R.id.pw)).getText().toString();
				
				ConstantClass.showLog("account pw", account);
				
				String loginAction = "ReaderInfoModel:ReaderLogin";
				
				// The checkbox state is read at click time and passed to the task together with
				// the full URL built from APP_DATA_SOURCE and the login action name.
				final LoginSynchronizeTask loginTsk = new LoginSynchronizeTask(
						getActivity(), 
						account, pw,
						ConstantClass.APP_DATA_SOURCE + loginAction,
						true,
						keepCb.isChecked()
					);
				
				loginTsk.addAsyncTaskListener(new IAsyncTaskListener(){
					public void onPostExecute(){
						// On failure nothing happens here: the dialog has already closed and no
						// data is reloaded.
						if(loginTsk.isLoginSuccess()){
							// The greeting appears only when the display message is non-empty, and
							// the tab badge update sits inside that branch, so a notice count
							// without a message leaves the badge unchanged.
							if(User.getUser().getDispMsg() != null && User.getUser().getDispMsg().length() > 0){
								new AlertDialog.Builder(getActivity()).setMessage("Hello ~ " + User.getUser().getUserName() + "\n" + User.getUser().getDispMsg()).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog,int which){
									}
								}).show();
								
								ConstantClass.showLog("user count", User.getUser().getNotiCount() + ".....");
								
								if(User.getUser().getNotiCount() > 0){
									MainTabActivity.resetTabView(User.getUser().getNotiCount(), true);
								}
							}
							
							if(item != null && item.getSubMenu() != null) {
								item.getSubMenu().close();	// close the submenu
							}
							
							// The push registration is keyed by the account typed in the dialog.
							GCMServerUtilities.registerWithUserId(context, account);
							
							toLoadData();
						}
					}
				});
				
				loginTsk.execute();
			}		
		});
			
		builder.setNegativeButton(R.string.hylib_login_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel has three outcomes: with stayHere the dialog just closes; otherwise the
				// fragment back stack is popped if it has entries; otherwise the first tab is
				// selected.
				if(stayHere) {
					dialog.dismiss();
					
					if(item != null && item.getSubMenu() != null) {
						item.getSubMenu().close();	// close the submenu
					}
				}
				else if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
				else {
					ConstantClass.showLog("login cancel", "cancel");
					MainTabActivity.mTabHost.setCurrentTab(0);
				}
			}
		});
			
		AlertDialog loginDialog = builder.create();
		loginDialog.show();
	}
	
	/**
	 * Called after paging changes, confirmed actions and successful logins; implementations load
	 * page nowpage of pagesize rows.
	 */
	protected abstract void toLoadData();
	
	// A vertical swipe of more than 200px at the list's end/start loads the next/previous page
	protected View.OnTouchListener listViewTouchListener = new View.OnTouchListener() {
		// Y position recorded on ACTION_DOWN; each ACTION_UP is compared with it to detect a
		// swipe.
		float y;
		
		public boolean onTouch(View v, MotionEvent event) {
			ListView listView = (ListView)v;
			
			// Upward swipe: the finger lifted more than 200px above where it went down.
			if(event.getAction() == MotionEvent.ACTION_UP && event.getY() < y - 200) {
				if(listView.getAdapter().getCount() == listView.getLastVisiblePosition() + 1) {
					// Rows loaded so far, assuming the adapter holds the current page: with
					// nowpage 2, pagesize 50 and 50 adapter rows this is 100, so a dataCount of
					// 120 advances to page 3.
					int nowCount = ((nowpage - 1) * pagesize + listView.getAdapter().getCount());
					
					if(dataCount > nowCount){
						ConstantClass.showLog("de", "need to load next data");
						
						nowpage += 1;
						
						isLoadUp = false;
						
						toLoadData();
					}
					else if(dataCount == nowCount) {
						ConstantClass.showLog("de", "no next data");
					}
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_UP && event.getY()- 200 > y) {
				ConstantClass.showLog("de", "listView.getFirstVisiblePosition()=" + listView.getFirstVisiblePosition());
				
				if(listView.getFirstVisiblePosition() == 0 && nowpage > 1){
					ConstantClass.showLog("de", "need to load before data");
					
					nowpage -= 1;
					
					isLoadUp = true;
					
					toLoadData();
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_DOWN) {
				y = event.getY();
			}
			
			// Returning false leaves the event to the ListView so normal scrolling still works.
			return false;
		}
	};
}
