/*
 * A fragment shows a notarial certificate number search form meant for cases where no verification
 * application has been filed yet, and its sample button leads to a TargetTypeUrl screen with a
 * preset URL. onCreate pulls the login flag and title from the fragment arguments, and resolves
 * the sample URL and its caption. onCreateView inflates the form, sets the navigation-bar title
 * and calls ButtonClick only when access is allowed. The same argument Bundle, with targetUrl and
 * text added, becomes the arguments of the next fragment.
 */
package jaltetix.phone.targettype.module;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeUrl;

import org.w3c.dom.Element;

public class AllCodeChinaCopyQueryWithoutApply extends Fragment

{
	Switch switch_controller;
	TextView textview;
	private ListView listView;
	private RelativeLayout mainLayout;
	private String _student_class_url = ConstantClass.EXTERNAL_API_STUDENT_CLASS_LP;
	private String _teacher_class_url = ConstantClass.EXTERNAL_API_TEACHER_CLASS_LP;

	private WebView web;
	private TextView myTextView;

	private static Element listPageRoot;

	private User user;
	protected View contentView;
	protected String needLogin;
	private String title;
	private Context mContext;
	/**
	 * Sample URL read from a string resource in onCreate; the sample button sends it to
	 * TargetTypeUrl under the key "targetUrl".
	 */
	private String targetUrl;
	/*
	 * 要傳入下一個fragment的bundle
	 */

	private Bundle fistLevelBundle;
	/**
	 * Caption for the certificate-number query, sent under the key "text" next to targetUrl.
	 */
	private String text;
	public ProgressBar progressBar;
	AsyncTask<Void, Integer, Void> task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantClass.showLog("AllCodeChinaCopyQueryWithoutApply尚未向海基會申辦文書驗證 依公證書字號查詢", "onCreate");

		// Assumes arguments were set before the fragment was added; without them the getString
		// calls below dereference null and throw.
		Bundle bundle = getArguments();
		// No copy is made, so both this fragment and the TargetTypeUrl opened by the sample button
		// share one Bundle object.
		fistLevelBundle = bundle;
		needLogin = bundle
				.getString(ConstantClass.XML_ATTRIBUTE_NEEDLOGIN);
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		user = User.getUser();
		// Uses the attached activity as the Context for resource lookup; it is available once
		// onCreate runs.
		mContext = getActivity();
		targetUrl =  mContext.getString(R.string.all_code_china_copy_query_sample_2_1);
		text="依公證書字號查詢";
		

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Removes leftover child views from the tab container before inflation; a null container
		// causes a NullPointerException here.
		container.removeAllViews();
		ConstantClass.showLog("AllCodeChinaCopyQueryWithoutApply" , "onCreateView");
		
		// Passing false keeps the inflated view detached, since the fragment framework attaches
		// the returned view itself.
		contentView = inflater.inflate(
				R.layout.sef_searchpage_all_cod_china_copy_query_without_apply, container,
				false);
		MainTabActivity.setNavBarTitle(title);
		// Sets the title of the tab on the top of the screen

		if (needLogin != null && needLogin.equals("true")) {
			// The logged-in test only requires a User with a non-null id and a non-null password;
			// it does not check that they are non-empty.
			if (user != null && user.getId() != null && user.getPw() != null) {
				// needs to be logged in to display the information.
				ConstantClass.showLog("mydebug", "user login OK");
				ButtonClick();
			} else {
				ConstantClass.showLog("mydebug", "needs to log in");
			}
		} else {
			// Buttons are wired on this branch. With needLogin exactly "true", they are wired
			// only for a logged-in user. A null or any other value counts as no login needed.
			ConstantClass.showLog("mydebug", "does't need to log in");
			ButtonClick();
		}

		return contentView;
	}
	
	  
	/**
	 * Expects contentView to be inflated already, because all three buttons are found through it;
	 * a missing id in the layout makes the listener setup throw. Submit and clear only pop up
	 * short toasts, and sample opens the sample screen.
	 */
	private void ButtonClick() {
		 Button submit=(Button)contentView.findViewById(R.id.submit);
	     Button clear=(Button)contentView.findViewById(R.id.clear);
	     Button sample=(Button)contentView.findViewById(R.id.sample);
     
	     
	      
	      submit.setOnClickListener(new Button.OnClickListener(){  
	          @Override  
	          public void onClick(View v) {                
	              if(v.getId() == R.id.submit)  
	              {  
	            	 Toast.makeText(mContext, "查詢 實做中....", Toast.LENGTH_SHORT).show(); 
	              }  
	          }             
	      });  
	      
	      clear.setOnClickListener(new Button.OnClickListener(){  
	          @Override  
	          public void onClick(View v) {                
	              if(v.getId() == R.id.clear)  
	              {  
	            
	            	  Toast.makeText(mContext, "清除文字  實做中....", Toast.LENGTH_SHORT).show();
	              }  
	          }             
	      }); 
	      
	      
	      sample.setOnClickListener(new Button.OnClickListener(){  
	          @Override  
	          public void onClick(View v) {                
	              if(v.getId() == R.id.sample)  
	              {  
	            	  // The same keys are written on every tap, so the Bundle keeps only the
	            	  // latest targetUrl and text.
	            	  fistLevelBundle.putString("targetUrl", targetUrl);
	      			 fistLevelBundle.putString("text", text);
	            	  FragmentActivity activity = getActivity();
	      		FragmentManager fm = activity.getSupportFragmentManager();
	      		FragmentTransaction ft = fm.beginTransaction();
	      		Fragment newFragment = new TargetTypeUrl();
	      		if (newFragment != null) {
	      			// add the used bundle as arguments
	      			newFragment.setArguments(fistLevelBundle);
	      			// Swaps TargetTypeUrl into realtabcontent; since the transaction is on the
	      			// back stack, pressing Back shows this form again, and it switches with no
	      			// animation.
	      			ft.replace(R.id.realtabcontent, newFragment);
	      			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
	      			ft.addToBackStack(null);
	      			// Go to the fragment
	      			ft.commit();
	      		}
	              }  
	          }             
	      });
	}
		
}
