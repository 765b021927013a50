/*
 * Shows a swipeable set of pages, one for each Page element under the menu node whose id arrives
 * in the arguments. onCreate reads the arguments, collects those Page elements, builds the pager
 * adapter on the child fragment manager and may hide the tab bar. onCreateView then inflates the
 * layout, sets an optional background, attaches the adapter and opens on the middle page. The
 * adapter builds each page fragment from pageNodes on demand, so onCreate must set pageNodes and
 * numOfPages before the pager asks for items.
 */
package jaltetix.phone.menutype;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

import org.w3c.dom.NodeList;

public class MenuTypeMultiPages extends MenuTypePage {

	private String Node1Id,menutype,targetType,targetId,text;
	/**
	 * Shared with the adapter: getItem reads the Page element at its position from here.
	 */
	NodeList pageNodes;
	/**
	 * onCreate replaces this default of 1 with the real Page count, which may be 0.
	 */
	private int numOfPages = 1;
	private FragmentManager fragmentManager;

	/**
	 * The {@link android.support.v4.view.ViewPager} that will host the section contents.
	 */
	private ViewPager mPager;
	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private ScreenSlidePagerAdapter mPagerAdapter;


	protected View contentView;
	private String backgroundImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		Node1Id = bundle.getString(ConstantClass.XML_ATTRIBUTE_ID);
		menutype = bundle.getString(ConstantClass.XML_ATTRIBUTE_MENUTYPE);
		targetType = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE);
		targetId = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETID);
		text = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		backgroundImage = bundle.getString(ConstantClass.XML_ATTRIBUTE_BACKGROUND_IMG);

		// Only the Page elements under the menu element whose id is Node1Id count.
		pageNodes = MenuTypeGroup.menuNode(getActivity(), Node1Id).getElementsByTagName("Page");
		numOfPages = pageNodes.getLength();
		
		// The child fragment manager keeps the page fragments nested inside this fragment.
		fragmentManager = getChildFragmentManager();
		mPagerAdapter = new ScreenSlidePagerAdapter(fragmentManager);
		
		String strHideTabbar = bundle.getString(ConstantClass.XML_ATTRIBUTE_HIDE_TABBAR);
		// Only the exact string "true" hides the tab bar; any other value, or a missing one,
		// leaves it as it is.
		if(strHideTabbar != null && (strHideTabbar.equals("true") )){
			if(MainTabActivity.mTabHost.findViewById(R.id.tab_bar_container) != null)	
				((RelativeLayout)MainTabActivity.mTabHost.findViewById(R.id.tab_bar_container)).setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		container.removeAllViews();
		contentView = inflater.inflate(R.layout.mp_page_based, container, false);		

		ImageView imgPageBg = (ImageView)contentView.findViewById(R.id.imgPageBg);
		Log.i("mydebug", "backgroundImage = " + backgroundImage);
		// A null or empty name leaves the ImageView with whatever the layout gives it.
		if(backgroundImage != null && backgroundImage.length()>0)
		{
			Drawable image = ConstantClass.getDrawable(getActivity(), backgroundImage);		
			imgPageBg.setImageDrawable(image);
		}

		// Attach the PagerAdapter to the ViewPager and start on the middle page.
		mPager = (ViewPager) contentView.findViewById(R.id.pager);
		
		mPager.setAdapter(mPagerAdapter);
		// Set before setCurrentItem so the target index lies within getCount.
		mPagerAdapter.setPageCount(numOfPages);
		// Picks the middle page: 5 pages give ceil(2.5) - 1 = 2, the third page; 4 pages give
		// ceil(2.0) - 1 = 1, the second.
		mPager.setCurrentItem((int)Math.ceil(numOfPages/2.0) - 1);

		mPagerAdapter.notifyDataSetChanged();
		Log.d("mydebug", "PageView is in page " + mPager.getCurrentItem() + "@2");
		MainTabActivity.setNavBarTitle(text);
		getSherlockActivity().setTitle(text);
		getSherlockActivity().getSupportActionBar().setSubtitle(null);
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		return contentView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private int pageCount = 1;
		
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Log.d("mydebug", "getItem(" + position + ")");
			// Positions at or beyond the number of Page elements get no fragment.
			if(position >= numOfPages)
				return null;
			// Each page fragment is built from the Page element at the same index, which it
			// keeps as its position for a re-created page.
			Fragment page = new ScreenSlidePageFragment(pageNodes.item(position));
			Bundle arguments = new Bundle();
			arguments.putInt("position", position);
			page.setArguments(arguments);
			return page;
		}

		@Override
		public int getCount() {			
			return pageCount;
		}
		
		public void setPageCount(int count){
			// Counts below 1 are ignored, so getCount reports at least one page; with no Page
			// elements it stays at 1.
			if(count > 0)
				pageCount = count;
		}
	}
}
