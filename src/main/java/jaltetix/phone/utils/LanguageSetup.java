/*
 * A fragment screen whose switch toggles the stored display language between "gb" and "zh", kept
 * under SettingManager.SUPPORTS_LANGUAGE in the "settings" SharedPreferences. onCreate reads the
 * title and the login flag from the fragment arguments. onCreateView inflates the layout and, only
 * when login is not required, calls restoreLangguageSetup and then setListView. setListView needs
 * the switch that restoreLangguageSetup looked up, and setting the switch before the listener is
 * attached keeps the restore from writing the value back. When login is required, the switch is
 * neither restored nor wired.
 */
package jaltetix.phone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

import org.w3c.dom.Element;

public class LanguageSetup extends Fragment{

	private RelativeLayout mainLayout;
	protected String needLogin;
	private TextView myTextView;
	
	private Bundle fistLevelBundle;

	private static Element listPageRoot;

	protected View contentView;
	private User user;

	private String title;
	Switch switch_controller;
	public ProgressBar progressBar;
	private Context mContext;
	private String targetUrl;
	private WebView web;

	public LanguageSetup(){
		super();

		 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ConstantClass.showLog("LanguageSetup", "onCreate");

		// getArguments must return a bundle here; the flag counts as set only when its value is
		// exactly "true".
		Bundle bundle = getArguments();
		fistLevelBundle = bundle;
		needLogin = bundle.getString(ConstantClass.XML_ATTRIBUTE_NEEDLOGIN);
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		user = User.getUser();
		mContext = getActivity();
		
	}
	TextView textview;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Clears the container's old views, and the layout is inflated without attaching it, since
		// the returned view is what the fragment shows.
		container.removeAllViews();
		ConstantClass.showLog("LanguageSetup", "onCreateView");

		contentView = inflater.inflate(R.layout.language_setup, container, false);

		MainTabActivity.setNavBarTitle(title);

		if (needLogin != null && needLogin.equals("true") == true) {
			// A user counts as logged in only when both the id and the password are non-null.
			boolean hasLogin = (user != null && user.getId() != null && user.getPw() != null);
			if (hasLogin == false) {
				ConstantClass.showLog("mydebug","needs to log in");
			}
			else{
				ConstantClass.showLog("mydebug","user login OK");
			}
		}
		else{
			ConstantClass.showLog("mydebug","does't need to log in");
			restoreLangguageSetup();
			this.setListView();
		}

		return contentView;
	}

	private void restoreLangguageSetup() {
		switch_controller =  (Switch) contentView.findViewById(R.id.switch1);
		
		// The language setting that SettingManager reads: "gb" for Simplified, "zh" for Traditional.
		String sharedClass = "settings";
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(sharedClass,Context.MODE_PRIVATE);
		// An unset preference reads as the empty string and falls to the else branch, so the
		// switch starts off.
		String zh = sharedPreferences.getString(SettingManager.SUPPORTS_LANGUAGE, "");
		
		myTextView =  (TextView)contentView.findViewById(R.id.textView2);
		
		if(zh.equals("gb")){
			switch_controller.setChecked(true);
			myTextView.setText("簡體");
		}else{
			switch_controller.setChecked(false);
			myTextView.setText("繁體");
		}
		
	}
	private void setListView() {
		switch_controller.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			//當開關變動時會被呼叫
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

				String sharedClass = "settings";
				SharedPreferences sharedPreferences = mContext.getSharedPreferences(sharedClass,Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				
				// The texts converted from now on follow the new language at once.
				ConstantClass.curLang = isChecked ? "gb" : "zh";
				if(isChecked){
					// Checked stores "gb" and unchecked stores "zh", the values that
					// restoreLangguageSetup and SettingManager.initializeSupportsLanguages read
					// back.
					editor.putString(SettingManager.SUPPORTS_LANGUAGE, "gb");
					Toast.makeText(mContext, "簡體", Toast.LENGTH_SHORT).show();
					myTextView.setText("簡體");
				}else{					
					editor.putString(SettingManager.SUPPORTS_LANGUAGE, "zh");
					Toast.makeText(mContext, "繁體", Toast.LENGTH_SHORT).show();
					myTextView.setText("繁體");
				}
				// commit writes synchronously, so the new value is saved before the handler
				// returns.
				editor.commit();
			}
		});
		
		
	}
	
	AsyncTask<Void, Integer, Void> task ;

}
