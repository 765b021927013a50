/*
 * A book-detail screen that inflates its own layout, loads the record through the inherited
 * toLoadData, and restyles the action bar with a header image from the app assets. Once
 * setCustomView receives the parsed reader info, it looks up up to four item actions by method
 * name: holds, reserve, share and favorites. It shows and wires a view only for each action that
 * is found. Holds and reserve open new fragments in R.id.realtabcontent, share hands a target to
 * ConstantClass.gotoClass, and favorites calls excuteAddMyCollection. Each lookup scans the
 * inherited itemActions list, and a login check runs on click for every action except share.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.asyncTask.ReaderInfoSynchronizeTask;
import jaltetix.phone.parser.SAXReaderInfoXmlHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reuses the inherited state: contentView, user, title, method, itemActions and the login and
 * collection helpers. It swaps in a different layout and a fixed set of four action buttons.
 */
public class TargetTypeHyLibGetBookDetailForTMPL extends
		TargetTypeHyLibGetBookDetail {


	/**
	 * Method names as they appear in the item actions. getItemActonByMethodName compares them
	 * without regard to case.
	 */
	private final String METHOD_GETHOLD = "GetHoldByBid";
	private final String METHOD_RESERVE = "BookReservedAdd";
	private final String METHOD_SHARE = "share";
	private final String METHOD_MYCOLLECTION = "MyCollectionQueryItems";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Clears the container before inflating, so the new layout does not stack on views left in
		// it. The inflated view is not attached here (false), because the framework adds the
		// returned view itself.
		container.removeAllViews();
		contentView = inflater.inflate(
				R.layout.hylib_get_book_detail_for_tpml, container, false);
		// user is read once, here. Later login checks test this cached value, not a fresh one.
		user = User.getUser();
		toLoadData();
		// Hides the indeterminate progress spinner in the action bar. Any loading state shown
		// there is turned off when the view is created.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
				false);
		MainTabActivity.setNavBarTitle(title);
		getSherlockActivity().setTitle(title);
		getSherlockActivity().getSupportActionBar().setSubtitle(null);
		resetNavigationBar();	
		return contentView;
	}

	/**
	 * Replaces the action bar background with the bitmap decoded from the asset file. If the asset
	 * cannot be opened, the IOException is only logged and the current background stays.
	 */
	private void resetNavigationBar(){
		try {
		getSherlockActivity().getSupportActionBar().setBackgroundDrawable((Drawable.createFromStream(getActivity().getAssets().open("tpml/images/header.png"),null)));
		} catch (IOException e) {
			Log.e("de",""+e.toString());
		}
    }
	
	@Override
	protected void setCustomView(SAXReaderInfoXmlHandler handler) {
		// The parent's setCustomView runs first, and itemActions is read right after it.
		super.setCustomView(handler);
		// A missing action leaves its view in the layout's default visibility. Only found actions
		// are made visible and clickable.
		Map<String, Object> itemAction = getItemActonByMethodName(METHOD_GETHOLD);
		if(itemAction != null){//在架
			RelativeLayout holdCountLayout = (RelativeLayout) contentView.findViewById(R.id.holdCountLayout);
			holdCountLayout.setVisibility(View.VISIBLE);
			@SuppressWarnings("unchecked")
			Map<String, Object> actionDataAttribute = (Map<String, Object>) itemAction
					.get("itemAction");
			Object name = actionDataAttribute.get("name");
			TextView holdCountTextView = (TextView) contentView.findViewById(R.id.holdCountTextView);
			// The count is the text between the first "(" and the first ")", so "Holds(3)" gives
			// "3". A name that starts with "(" or has no ")" leaves the text view unchanged.
			if (name.toString().indexOf("(") > 0 && name.toString().indexOf(")") > 0) {
				holdCountTextView.setText(name.toString().subSequence(name.toString().indexOf("(") + 1, name.toString().indexOf(")")));
			}
			TextView detialHoldCountTextview = (TextView) contentView.findViewById(R.id.holdCountBg);
			// The label is the text before the first "(", so "Holds(3)" gives "Holds". Without
			// "(", the whole name is used.
			int openBracket = name.toString().indexOf("(");
			detialHoldCountTextview.setText(openBracket >= 0 ? name.toString().subSequence(0, openBracket) : name.toString());
			holdCountLayout.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("unchecked")
				public void onClick(View v) {					
					boolean isLoginSuccess = true;
					// Login is checked only when the action's needLogin attribute is exactly
					// "true". When checkLogin fails, it has already shown the login dialog and the
					// click does nothing more.
					if (needToLogin(METHOD_GETHOLD)) {
						isLoginSuccess = checkLogin();
					}
					if (isLoginSuccess) {
						// The action is looked up again at click time, so the URL is built from
						// whatever itemActions holds when the view is tapped.
						Map<String, Object> itemAction = getItemActonByMethodName(METHOD_GETHOLD);			
						Map<String, Object> actionDataAttribute = (Map<String, Object>) itemAction
								.get("itemAction");
						String method = actionDataAttribute.get("method").toString();
						String module = actionDataAttribute.get("module").toString();
						String name = actionDataAttribute.get("name").toString();
						List<Map<String, String>> actionDataItemAParam = (ArrayList<Map<String, String>>) itemAction
								.get("param");
						// Example: module "m", method "GetHoldByBid" and a param list of
						// [{name:"bid", value:"12"}] give "m:GetHoldByBid&parameter=bid:12". An
						// empty list gives just "m:GetHoldByBid".
						String parameter = "";
						for (int i = 0; i < actionDataItemAParam.size(); i++) {
							parameter = parameter
									+ "&parameter="
									+ actionDataItemAParam.get(i).get("name")
									+ ":"
									+ actionDataItemAParam.get(i).get("value");
						}
						String actionUrl = module + ":" + method + parameter;
						FragmentManager fm = getActivity()
								.getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						Bundle bundle = new Bundle();
						bundle.putString("text", name);
						bundle.putString("action", actionUrl);
						bundle.putString("method", method);
						bundle.putString("module", module);
						// The "zero" flag and the action string are handed to TargetTypeHyLibLp
						// through its arguments bundle. How they are read is up to that fragment.
						bundle.putBoolean("zero", true);
						Fragment newFragment = new TargetTypeHyLibLp();
						newFragment.setArguments(bundle);
						ft.replace(R.id.realtabcontent, newFragment);
						ft.setTransition(0);
						// Adding to the back stack lets the back button return to this detail
						// screen instead of leaving the tab.
						ft.addToBackStack(null);
						ft.commit();
					}
				}
			});			
		}
		
		
		itemAction = getItemActonByMethodName(METHOD_RESERVE);
		if(itemAction != null){//預約
			@SuppressWarnings("unchecked")
			Map<String, Object> actionDataAttribute = (Map<String, Object>) itemAction
					.get("itemAction");
			String name = actionDataAttribute.get("name").toString();
			String method = actionDataAttribute.get("method").toString();
			String module = actionDataAttribute.get("module").toString();
			@SuppressWarnings("unchecked")
			List<Map<String, String>> actionDataItemAParam = (ArrayList<Map<String, String>>) itemAction
					.get("param");
			String parameter = "";
			for (int i = 0; i < actionDataItemAParam.size(); i++) {
				parameter = parameter
						+ "&parameter="
						+ actionDataItemAParam.get(i).get("name")
						+ ":"
						+ actionDataItemAParam.get(i).get("value");
			}
			// Unlike the holds click, the reserve URL is built once, when the view is set up. The
			// listener then captures it as a final value.
			final String actionUrl = module + ":" + method + parameter;
			final TextView detialReserveTextview = (TextView) contentView.findViewById(R.id.detial_reserve_textview);
			detialReserveTextview.setVisibility(View.VISIBLE);
			detialReserveTextview.setText(name);
			detialReserveTextview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean isLoginSuccess = true;
					if (needToLogin(METHOD_RESERVE)) {
						isLoginSuccess = checkLogin();
					}
					if (isLoginSuccess) {
						// 檢查是否被 disable 
						String disableMsg = checkDisable(METHOD_RESERVE);
						if(!disableMsg.equals("") ){
							 new AlertDialog.Builder(getActivity())
							 .setTitle(title)
							 .setMessage(disableMsg)
							 .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
							 	public void onClick(DialogInterface dialog, int which) {
							 	}
							 }).show();
						}else{
							// The task is sent the cached user and the action URL. Its result is
							// read only in onPostExecute, after execute() has finished in the
							// background.
							final ReaderInfoSynchronizeTask tsk = new ReaderInfoSynchronizeTask(
									getSherlockActivity(),
									user,
									actionUrl);
							tsk.addAsyncTaskListener(new IAsyncTaskListener() {
								public void onPostExecute() {
									// If the task has no handler or got no result, nothing happens
									// and no message is shown.
									if (tsk.getHandler() != null && tsk.isGetResult()) {
										// A "fail" status shows a busy dialog. Retrying calls
										// performClick on the same view, which repeats the whole
										// flow, including the login and disable checks.
										if (tsk.getResultStatus() != null && tsk.getResultStatus().equals("fail")) {
											AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
											alertDialog
													.setTitle(R.string.hylib_reserve_btn1)
													.setMessage(
															R.string.hylib_reserve_system_busy)
													.setPositiveButton(
															R.string.hylib_reserve_btn1,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// 再試一次
																	detialReserveTextview.performClick();								
																}
															})
													.setNegativeButton(R.string.hylib_login_cancel, null)
													.show();
										} else {
											ArrayList<ArrayList<Map<String, Object>>> insertAction = 
													((SAXReaderInfoXmlHandler)tsk.getHandler()).getInsertActionList();
											List<Map<String, String>> insertActionAttributesList = 
													((SAXReaderInfoXmlHandler)tsk.getHandler()).getInsertActionAttributesList();
											// Only the first insert-action attribute map and the
											// first insert-action group are used. Both lists must
											// be non-empty here.
											Map<String, String> data = insertActionAttributesList.get(0);
											String operationHint = 
													((SAXReaderInfoXmlHandler)tsk.getHandler()).getOperationHint();
											FragmentManager fm = getActivity().getSupportFragmentManager();
											FragmentTransaction ft = fm.beginTransaction();
											Bundle bundle = new Bundle();
											bundle.putString("title", data.get("name").toString());
											// The reserve form's action is
											// "submitModule:submitMethod" with no parameters. For
											// example, "m" and "Add" give "m:Add".
											bundle.putString("action", data.get("submitModule").toString() + ":" + data.get("submitMethod").toString());
											bundle.putString("name", data.get("name").toString());
											bundle.putString("operationHint", operationHint);
											bundle.putSerializable("data", insertAction.get(0));
											Fragment newFragment = new TargetTypeHyLibReserveForTMPL();
											newFragment.setArguments(bundle);
											ft.replace(R.id.realtabcontent, newFragment);
											ft.setTransition(0);
											ft.addToBackStack(null);
											ft.commit();
										}
									}
								}
							});
							tsk.execute();
						}
					}
				}
			});	
		}

		itemAction = getItemActonByMethodName(METHOD_SHARE);
		if(itemAction != null){//分享
			@SuppressWarnings("unchecked")
			Map<String, Object> actionDataAttribute = (Map<String, Object>) itemAction
					.get("itemAction");
			String name = actionDataAttribute.get("name").toString();
			TextView detialShareTextview = (TextView) contentView.findViewById(R.id.detial_share_textview);
			detialShareTextview.setVisibility(View.VISIBLE);
			detialShareTextview.setText(name);
			detialShareTextview.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("unchecked")
				public void onClick(View v) {
					// Share has no login check. Its first param entry supplies the target: its
					// name becomes targetType and its value becomes targetUrl.
					Map<String, Object> itemAction = getItemActonByMethodName(METHOD_SHARE);
					if(itemAction != null){//分享
						List<Map<String, String>> actionDataItemAParam = (ArrayList<Map<String, String>>) itemAction
								.get("param");
						Map<String, String> dataItemAParamMap = actionDataItemAParam.get(0);
						Bundle bundle = new Bundle();
						bundle.putString("targetType", dataItemAParamMap.get("name"));
						bundle.putString("targetUrl", dataItemAParamMap.get("value"));
						ConstantClass.gotoClass(getActivity(), bundle , 0);
					}
				}				
			});
		}
		
		
		itemAction = getItemActonByMethodName(METHOD_MYCOLLECTION);
		if(itemAction != null){//我的最愛
			@SuppressWarnings("unchecked")
			Map<String, Object> actionDataAttribute = (Map<String, Object>) itemAction
					.get("itemAction");
			String name = actionDataAttribute.get("name").toString();
			TextView detialFavoriteTextview = (TextView) contentView.findViewById(R.id.detial_favorite_textview);
			detialFavoriteTextview.setVisibility(View.VISIBLE);
			detialFavoriteTextview.setText(name);
			detialFavoriteTextview.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("unchecked")
				public void onClick(View v) {					
					boolean isLoginSuccess = true;
					if (needToLogin(METHOD_MYCOLLECTION)) {
						isLoginSuccess = checkLogin();
					}
					if (isLoginSuccess) {
						Map<String, Object> itemAction = getItemActonByMethodName(METHOD_MYCOLLECTION);			
						// The favorites URL is built the same way as in holds, at click time. The
						// action name and URL are then passed to the inherited
						// excuteAddMyCollection.
						Map<String, Object> actionDataAttribute = (Map<String, Object>) itemAction
								.get("itemAction");
						String method = actionDataAttribute.get("method").toString();
						String module = actionDataAttribute.get("module").toString();
						String name = actionDataAttribute.get("name").toString();
						List<Map<String, String>> actionDataItemAParam = (ArrayList<Map<String, String>>) itemAction
								.get("param");
						String parameter = "";
						for (int i = 0; i < actionDataItemAParam.size(); i++) {
							parameter = parameter
									+ "&parameter="
									+ actionDataItemAParam.get(i).get("name")
									+ ":"
									+ actionDataItemAParam.get(i).get("value");
						}
						String actionUrl = module + ":" + method + parameter;											
						excuteAddMyCollection(name, actionUrl);
					}
				}
			});
		}
	}
		
	/**
	 * Only the first entry of itemActions is searched, and the first match wins. For example, a
	 * method attribute "getholdbybid" matches METHOD_GETHOLD. The result is null when itemActions
	 * or methodName is null, or when nothing matches.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getItemActonByMethodName(String methodName){
		if(itemActions!= null && methodName != null){
			ArrayList<Map<String, Object>> itemActionList = (ArrayList<Map<String, Object>>) itemActions.get(0) ;
			for(int i=0 ; i < itemActionList.size() ; i++){
				Map<String, Object> itemAction = itemActionList.get(i);
				Map<String, Object> actionDataAttribute = (Map<String, Object>) itemAction
						.get("itemAction");
				String itemMethodName = actionDataAttribute.get("method").toString();		
				if(itemMethodName.toLowerCase().equals(methodName.toLowerCase())){
					return itemAction;
				}
			}
		}
		return null;
	}

	/**
	 * Login counts as done only when the cached user exists and has both an id and a password.
	 * Otherwise the login dialog is shown with the arguments false, true and null, and false is
	 * returned.
	 */
	private boolean checkLogin() {
		boolean isLoginSuccess = true;
		if (user == null || user.getId() == null || user.getPw() == null) {
			showLoginDialog(false, true, null);
			isLoginSuccess = false;
		}
		return isLoginSuccess;

	}
	
	/**
	 * The result is dereferenced without a null check. Callers pass only method names whose action
	 * was found when the views were set up. needLogin must be the exact lowercase string "true". A
	 * missing attribute means no login.
	 */
	private boolean needToLogin(String methodName) {
		@SuppressWarnings("unchecked")
		Map<String, Object> actionDataAttribute = (Map<String, Object>) getItemActonByMethodName(methodName)
				.get("itemAction");
		String needLogin = "false";
		if (actionDataAttribute.get("needLogin") != null) {
			needLogin = actionDataAttribute.get("needLogin").toString();
		}
		return needLogin.equals("true");
	}
	
	/**
	 * A non-empty result means the action is disabled and holds the message to show. For example,
	 * disabled "true" with disabledMessage "Closed" returns "Closed", and disabled "false" returns
	 * "".
	 */
	private String checkDisable(String methodName) {
		String result ="";
		@SuppressWarnings("unchecked")
		Map<String, Object> actionDataAttribute = (Map<String, Object>) getItemActonByMethodName(methodName)
				.get("itemAction");
		if(actionDataAttribute.get("disabled") != null && actionDataAttribute.get("disabled").toString().equals("true")){
			if (actionDataAttribute.get("disabledMessage") == null) {
				result = "";
			} else {
				result = actionDataAttribute.get("disabledMessage").toString();
			}
		}
		return result;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu,
            MenuInflater inflater) {
        // The LBS item, with id 300, is added only when the isOpenLBS string resource is "true"
        // and the inherited method is "GetBookDetail". Otherwise the menu gets no items from this
        // fragment.
        if(getString(R.string.isOpenLBS).equals("true")){
           if (method != null && method.equals("GetBookDetail")) {
               menu.add(0, 300, 0, "LBS")
                       .setIcon(R.drawable.ic_menu_lbs)
                       .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
           }
        }
    }
	
}
