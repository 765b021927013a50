/*
 * Shows a search screen whose five sample buttons each open a TargetTypeUrl fragment for a URL
 * taken from string resources. onCreate reads the login flag and the nav-bar title from the
 * fragment arguments, loads the sample URLs and sets a fixed caption. onCreateView inflates the
 * layout and hands it to ButtonClick, which wires the buttons only when login is not required or
 * the user already has an id and password. A sample tap writes its URL and the caption into the
 * same arguments bundle, then swaps the tab content to the new fragment on the back stack. Submit
 * and clear only show a toast.
 */
package jaltetix.phone.targettype.module;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

public class AllCodeTWCopyQuery extends Fragment {
	protected String needLogin;
	private String title;
	private User user;
	private Context mContext;
	private RelativeLayout mainLayout;
	private ListView listView;
	private static Element listPageRoot;
	/**
	 * Holds the very Bundle returned by getArguments, so the keys the sample handlers put here
	 * also stay in this fragment's own arguments and pass on to every fragment opened from it.
	 */
	private Bundle fistLevelBundle;
	AsyncTask<Void, Integer, Void> task;

	private String _student_class_url = ConstantClass.EXTERNAL_API_STUDENT_CLASS_LP;
	private String _teacher_class_url = ConstantClass.EXTERNAL_API_TEACHER_CLASS_LP;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantClass.showLog("AllCodeTWCopyQuery台灣公認證書", "onCreate");
		// Arguments must be set before this fragment is created, because the next lines read from
		// the bundle without a null check.
		Bundle bundle = getArguments();
		fistLevelBundle = bundle;
		needLogin = bundle.getString(ConstantClass.XML_ATTRIBUTE_NEEDLOGIN);
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		user = User.getUser();
		// The fragment is attached by the time onCreate runs, so the activity is available to read
		// the string resources below.
		mContext = getActivity();
		sampleUrl_1 = mContext.getString(R.string.all_code_china_copy_query_sample_3_1);
		sampleUrl_2 = mContext.getString(R.string.all_code_china_copy_query_sample_3_2);
		sampleUrl_3 = mContext.getString(R.string.all_code_china_copy_query_sample_3_3);
		sampleUrl_4 = mContext.getString(R.string.all_code_china_copy_query_sample_3_4);
		sampleUrl_5 = mContext.getString(R.string.all_code_china_copy_query_sample_3_5);
		// Passed on as "text" with every sample URL, giving the opened page its caption.
		text = "依公證書字號查詢";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Clears whatever the tab container still shows; the inflated view is not attached here
		// (false) because the fragment manager adds the returned view itself.
		container.removeAllViews();
		ConstantClass.showLog("AllCodeTWCopyQuery", "onCreateView");
		contentView = inflater.inflate(R.layout.sef_searchpage_all_cod_tw_copy_query, container, false);
		MainTabActivity.setNavBarTitle(title);

		// Only the exact string "true" demands login; null or any other value wires the buttons at
		// once. When login is demanded but the user lacks an id or password, no listener is set
		// and every button ignores taps.
		if (needLogin == null || !needLogin.equals("true")) {
			/** 不需要登入直接進行搜尋的模組 */
			ConstantClass.showLog("mydebug", "does't need to log in");
			ButtonClick();

		} else {
			/** 需要登入才能搜尋 */
			if (user == null || user.getId() == null || user.getPw() == null) {
				/** 尚未登入 */
				ConstantClass.showLog("mydebug", "needs to log in");

			} else {
				/** 已經登入過了 */
				ConstantClass.showLog("mydebug", "user login OK");
				ButtonClick();
			}
		}

		return contentView;
	}

	/**
	 * contentView is filled in onCreateView before ButtonClick runs, and ButtonClick looks up
	 * every button through it.
	 */
	protected View contentView;
	public ProgressBar progressBar;
	TextView textview;
	Switch switch_controller;
	private WebView web;
	private TextView myTextView;
	private String text;
	private String targetUrl;
	private String sampleUrl_1;
	private String sampleUrl_2;
	private String sampleUrl_3;
	private String sampleUrl_4;
	private String sampleUrl_5;

	/* ---------------- Button add listener--------------------------- */
	private void ButtonClick() {

		Button submit;
		Button clear;
		Button sample_1;
		Button sample_2;
		Button sample_3;
		Button sample_4;
		Button sample_5;

		// All seven ids must exist in the inflated layout, or setting a listener below fails on a
		// null button.
		submit = (Button) contentView.findViewById(R.id.submit);
		clear = (Button) contentView.findViewById(R.id.clear);

		sample_1 = (Button) contentView.findViewById(R.id.sample1);
		sample_2 = (Button) contentView.findViewById(R.id.sample2);
		sample_3 = (Button) contentView.findViewById(R.id.sample3);
		sample_4 = (Button) contentView.findViewById(R.id.sample4);
		sample_5 = (Button) contentView.findViewById(R.id.sample5);

		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (v.getId() == R.id.submit) {

					// Only a short toast appears; no search is run and no input is read.
					Toast.makeText(mContext, "查詢 實做中....", Toast.LENGTH_SHORT).show();

				}

			}
		});

		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (v.getId() == R.id.clear) {

					// Same as submit: a toast and nothing else.
					Toast.makeText(mContext, "清除文字  實做中....", Toast.LENGTH_SHORT).show();

				}

			}
		});

		sample_1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (v.getId() == R.id.sample1) {
					
					// The shared targetUrl field takes whichever sample was tapped last.
					targetUrl = sampleUrl_1;

					// Later taps overwrite these same two keys, so the bundle always carries just
					// the most recent URL and the caption.
					fistLevelBundle.putString("targetUrl", targetUrl);
					fistLevelBundle.putString("text", text);

					FragmentActivity activity = getActivity();
					android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
					Fragment newFragment = new TargetTypeUrl();
					if (newFragment != null) {
						newFragment.setArguments(fistLevelBundle);

						// Replaces what the tab container shows; with addToBackStack, Back returns
						// here and onCreateView runs again, wiring the buttons anew.
						ft.replace(R.id.realtabcontent, newFragment);
						ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						ft.addToBackStack(null);
						ft.commit();
					}
				}

			}
		});

		// Same flow as sample 1, using the second sample URL.
		sample_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (v.getId() == R.id.sample2) {
					targetUrl = sampleUrl_2;
					fistLevelBundle.putString("targetUrl", targetUrl);
					fistLevelBundle.putString("text", text);

					FragmentActivity activity = getActivity();
					android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
					Fragment newFragment = new TargetTypeUrl();
					if (newFragment != null) {
						newFragment.setArguments(fistLevelBundle);
						ft.replace(R.id.realtabcontent, newFragment);
						ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						ft.addToBackStack(null);
						ft.commit();
					}
				}

			}
		});

		// Same flow as sample 1, using the third sample URL.
		sample_3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (v.getId() == R.id.sample3) {
					targetUrl = sampleUrl_3;
					fistLevelBundle.putString("targetUrl", targetUrl);
					fistLevelBundle.putString("text", text);

					FragmentActivity activity = getActivity();
					android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
					Fragment newFragment = new TargetTypeUrl();
					if (newFragment != null) {
						newFragment.setArguments(fistLevelBundle);
						ft.replace(R.id.realtabcontent, newFragment);
						ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						ft.addToBackStack(null);
						ft.commit();
					}
				}

			}
		});

		// Same flow as sample 1, using the fourth sample URL.
		sample_4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (v.getId() == R.id.sample4) {
					targetUrl = sampleUrl_4;
					fistLevelBundle.putString("targetUrl", targetUrl);
					fistLevelBundle.putString("text", text);

					FragmentActivity activity = getActivity();
					android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
					Fragment newFragment = new TargetTypeUrl();
					if (newFragment != null) {
						newFragment.setArguments(fistLevelBundle);
						ft.replace(R.id.realtabcontent, newFragment);
						ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						ft.addToBackStack(null);
						ft.commit();
					}
				}

			}

		});

		// Same flow as sample 1, using the fifth sample URL.
		sample_5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (v.getId() == R.id.sample5) {
					targetUrl = sampleUrl_5;
					fistLevelBundle.putString("targetUrl", targetUrl);
					fistLevelBundle.putString("text", text);

					FragmentActivity activity = getActivity();
					android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
					Fragment newFragment = new TargetTypeUrl();
					if (newFragment != null) {
						newFragment.setArguments(fistLevelBundle);
						ft.replace(R.id.realtabcontent, newFragment);
						ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						ft.addToBackStack(null);
						ft.commit();
					}
				}

			}

		});

	}

}
