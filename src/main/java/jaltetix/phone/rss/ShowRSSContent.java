/*
 * Fragment that shows one stored RSS item taken from its arguments bundle and marks it read.
 * onCreate reads title, rssid and guid from the bundle and sets is_read to the text "true" on the
 * RSS_content row matching both keys. onCreateView fills the title, date, HTML description and a
 * read-more link from the same bundle. The link uses the guid as the target URL and opens a
 * TargetTypeUrl fragment on the back stack.
 */
package jaltetix.phone.rss;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeUrl;

public class ShowRSSContent extends Fragment {

	private String rssid;
	private String guid;
	private String content;
	private String text;
	private View contentView;
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantClass.showLog("TargetTypeRssContent", "onCreate");
		bundle = getArguments();
		text = bundle.getString("title");
		rssid = bundle.getString("rssid");
		guid = bundle.getString("guid");

		DataBaseHelper mHelper = new DataBaseHelper(getActivity());
		SQLiteDatabase mDB = mHelper.getWritableDatabase();
		
		ContentValues args = new ContentValues();
		args.put("is_read", "true");
		// Returns the number of rows changed, which is 0 when no row has this rssid and guid pair.
		// String.valueOf turns a missing argument into the text "null" instead of binding null.
		int count = mDB.update("RSS_content", args, "`rssid` = ? and `guid`=?",
				new String[] { String.valueOf(rssid), String.valueOf(guid) });
		
		ConstantClass.showLog("int", count+"");

		// The database is closed right away; neither the helper nor the handle is kept by the
		// fragment.
		mDB.close();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Clears whatever the container already shows before inflating; a non-null container is
		// required.
		container.removeAllViews();
		contentView = inflater.inflate(R.layout.targettype_rss_content,
				container, false);

		TextView titleTextView = (TextView) contentView
				.findViewById(R.id.titleText);
		TextView pubdateTextView = (TextView) contentView
				.findViewById(R.id.pubdateText);
		TextView descriptionTextView = (TextView) contentView
				.findViewById(R.id.descriptionText);
		TextView linkTextView = (TextView) contentView
				.findViewById(R.id.linkText);

		titleTextView.setText(bundle.getString("title"));
		
		
		String displayDateInCP = this.getActivity().getResources().getString(R.string.rss_display_date_in_cp);
		// The date shows only when this resource string equals "true" in any letter case;
		// otherwise the view is set to GONE so it takes no space.
		if(displayDateInCP !=null && displayDateInCP.equalsIgnoreCase("true"))
		{
			pubdateTextView.setText(bundle.getString("pubdate"));
		}
		else {
			pubdateTextView.setVisibility(View.GONE);
		}
		
		// Html.fromHtml renders the markup, and LinkMovementMethod makes the links inside it
		// clickable.
		descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
		descriptionTextView.setText(Html.fromHtml(bundle
				.getString("description")));

		// The bundle must carry a description key. An empty value hides the view.
		if (bundle.getString("description").equals("")) {
			descriptionTextView.setVisibility(View.GONE);
		}

		String readMore = (String) getResources().getText(R.string.rss_read_more);
		
		// The link is set up only for a non-empty guid; otherwise the link view stays as inflated,
		// with no click handler.
		if (guid != null && guid.length() > 0) {
			SpannableString content = new SpannableString(readMore);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			linkTextView.setText(content);
			linkTextView.setTextColor(Color.parseColor("#0066FF"));
			
			linkTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundleWeb = new Bundle();

					bundleWeb.putString(ConstantClass.XML_ATTRIBUTE_TARGETURL,
							guid);
					bundleWeb.putString(ConstantClass.XML_ATTRIBUTE_TEXT, text);

					FragmentTransaction ft = ShowRSSContent.this
							.getActivity().getSupportFragmentManager()
							.beginTransaction();

					Fragment newFragment = new TargetTypeUrl();
					newFragment.setArguments(bundleWeb);
					// Replaces the content area, and addToBackStack lets Back return to this item.
					ft.replace(R.id.realtabcontent, newFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				}

			});
			
			
		}

		MainTabActivity.setNavBarTitle(text);

		return contentView;
	}

	private void linkToWebSite() {
		ConstantClass.showToast(this.getActivity(), "LinkToWebSite");
	}

}
