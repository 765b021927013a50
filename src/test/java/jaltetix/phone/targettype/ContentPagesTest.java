/*
 * Exercises the content page types reached from the tabs: a paged article list with caching and
 * search, category filters, content pages with tabs, calendar, sharing and favourites, an HTML
 * page copied to storage, URL and map pages, an RSS list kept in SQLite, two-level and sectioned
 * lists, and an e-book shelf. Pages are found with AppHarness.shownFragment, and tests wait for
 * filled rows with waitForRows because each list loads in the background. Cached files are checked
 * under gip on external storage, and RSS and favourite state is read directly from the database
 * and shared preferences the app writes.
 */
package jaltetix.phone.targettype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import jaltetix.phone.rss.DataBaseHelper;
import jaltetix.phone.rss.ShowRSSContent;
import android.webkit.WebView;
import java.net.URLEncoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jaltetix.phone.gip.AppHarness;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

@RunWith(RobolectricTestRunner.class)
public class ContentPagesTest {

	/**
	 * Moves the selection to the last row for an upward swipe or the first row for a downward one,
	 * lays the window out, then sends a down and an up event 100 ms apart at x 100. For example,
	 * swipe(tabs, 500, 100) moves up from the last row, which the list takes as a request for the
	 * next page.
	 */
	private static void swipe(MainTabActivity tabs, float fromY, float toY) {
		ListView list = AppHarness.list(tabs);
		list.setSelection(fromY > toY ? list.getAdapter().getCount() - 1 : 0);
		// Layout gives the list its size, so the touch points fall inside it.
		AppHarness.layout(tabs.getWindow().getDecorView());
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void listPageDownloadsCachesSearchesAndPages() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(3);
		AppHarness.waitForRows(tabs, 20); // 25 articles, 20 a page
		// The first download is cached as lp100.xml in the gip folder.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "gip/lp100.xml").isFile());

		swipe(tabs, 500, 100); // up at the end of the list: the next page
		AppHarness.waitForRows(tabs, 5);
		swipe(tabs, 100, 500); // down at the top: the page before
		AppHarness.waitForRows(tabs, 20);
		swipe(tabs, 500, 100); // a search from the second page starts again at the first
		AppHarness.waitForRows(tabs, 5);

		EditText search = (EditText) AppHarness.shownFragment(tabs).getView().findViewById(R.id.searchEditText);
		search.setText("消息1");
		AppHarness.shownFragment(tabs).getView().findViewById(R.id.searchIconBtn).performClick();
		AppHarness.waitForRows(tabs, 10); // 消息10 to 消息19
		AppHarness.tapRow(AppHarness.list(tabs), "消息12");
		TargetTypeCp page = (TargetTypeCp) AppHarness.shownFragment(tabs);
		// The tapped row's id and text reach the content page as arguments; 消息12 carries id 3012.
		assertEquals("3012", page.getArguments().getString(ConstantClass.XML_ATTRIBUTE_TARGETID));
		assertEquals("消息12", page.getArguments().getString(ConstantClass.XML_ATTRIBUTE_TEXT));
	}

	@Test
	public void listPageCategoriesFilterTheArticles() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(11);
		AppHarness.tapRow(AppHarness.list(tabs), "消息分類");
		AppHarness.waitForRows(tabs, 2);
		// The first two rows are the categories; subList skips any rows after them.
		assertEquals(List.of("推廣活動", "館務公告"), AppHarness.rowTexts(AppHarness.list(tabs)).subList(0, 2));
		AppHarness.tapRow(AppHarness.list(tabs), "推廣活動");
		AppHarness.waitForRows(tabs, 7); // the map item and every third article of the first page
		AppHarness.tapRow(AppHarness.list(tabs), "本館位置");
		TargetTypeMap map = (TargetTypeMap) AppHarness.shownFragment(tabs);
		// Both coordinates are compared within 1e-6.
		assertEquals(25.0330, map.getArguments().getDouble("latitude"), 1e-6);
		assertEquals(121.5170, map.getArguments().getDouble("longitude"), 1e-6);
	}

	/**
	 * Taps the 寒假閱讀活動 row and calls loadedHtml before returning the content page; the caller must
	 * be on the list that holds that row.
	 */
	private static TargetTypeCp openContentPage(MainTabActivity tabs) {
		AppHarness.tapRow(AppHarness.list(tabs), "寒假閱讀活動");
		AppHarness.loadedHtml(tabs);
		return (TargetTypeCp) AppHarness.shownFragment(tabs);
	}

	@Test
	public void contentPageShowsItsTabsSharesAndAddsToTheCalendar() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(11);
		TargetTypeCp page = openContentPage(tabs);
		File cpFolder = new File(Environment.getExternalStorageDirectory(), "gip/cp/3001");
		// The content is cached as cp.xml in a folder named after the article id 3001.
		assertTrue(new File(cpFolder, "cp.xml").isFile());
		String html = AppHarness.loadedHtml(tabs);
		assertTrue(html, html.contains("閱讀五本書即可兌換小禮物"));
		ViewGroup tabButtons = (ViewGroup) page.getView().findViewById(R.id.category_container);
		assertTrue(AppHarness.visibleTexts(tabButtons).containsAll(List.of("活動說明", "報名方式")));

		AppHarness.chooseOption(tabs, "加入行事曆");
		Intent calendar = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		// The calendar option starts an edit intent that carries the article's title.
		assertEquals("寒假閱讀活動", calendar.getStringExtra("title"));

		tabs.getSupportFragmentManager().popBackStack(); // a page without actions of its own offers sharing
		AppHarness.idle();
		AppHarness.tapRow(AppHarness.list(tabs), "主題書展");
		ListView books = (ListView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.main_list_view);
		// The adapter stays null until the books arrive, so the wait checks for it before
		// counting.
		AppHarness.waitUntil(() -> books.getAdapter() != null && books.getAdapter().getCount() == 3);
		AppHarness.tapRow(books, "百年小說選");
		AppHarness.loadedHtml(tabs);
		AppHarness.chooseOption(tabs, "分享至Facebook");
		// The share address carries the article link as u, URL-encoded; the test encodes it the
		// same way in UTF-8.
		assertEquals("https://www.facebook.com/sharer/sharer.php?u="
				+ URLEncoder.encode("http://127.0.0.1:8765/wsxd/ct.asp?xItem=2001", "UTF-8"),
				shadowOf(tabs).getNextStartedActivity().getDataString());
	}

	@Test
	public void favouriteFromAContentPageIsListedAndDeleted() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(11);
		TargetTypeCp page = openContentPage(tabs);
		ViewGroup tabButtons = (ViewGroup) page.getView().findViewById(R.id.category_container);
		tabButtons.getChildAt(tabButtons.getChildCount() - 1).performClick(); // the favourite button
		tabs.getSupportFragmentManager().popBackStack();
		// Going back and idling shows the list again before 我的收藏 is tapped.
		AppHarness.idle();

		AppHarness.tapRow(AppHarness.list(tabs), "我的收藏");
		TargetTypeMyFavorites favourites = (TargetTypeMyFavorites) AppHarness.shownFragment(tabs);
		ListView cards = (ListView) favourites.getView().findViewById(R.id.main_list_view);
		assertEquals(List.of("寒假閱讀活動"), AppHarness.rowTexts(cards).subList(0, 1));

		// Layout creates the card views, so the first card's check box can be clicked.
		AppHarness.layout(tabs.getWindow().getDecorView());
		cards.getChildAt(0).findViewById(R.id.chk_left).performClick();
		AppHarness.shownView(tabs.getWindow().getDecorView(), "刪除").performClick(); // in the action-mode bar
		// Deleting the only favourite leaves news in MyFavorites as an empty JSON object.
		assertEquals("{}", tabs.getSharedPreferences("MyFavorites", 0).getString("news", null));
	}

	@Test
	public void htmlPageShowsTheCopiedAssetWithTheVersion() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(2);
		// The copied asset shows the app version, 1.0.0 here.
		assertTrue(AppHarness.loadedHtml(tabs).contains("行動服務版本 1.0.0"));

		// delete returns true only if the copy existed on storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "gip/html/about.html").delete());
		MainTabActivity.mTabHost.getTabWidget().getChildAt(1).performClick(); // without the copy: the packaged page
		AppHarness.idle();
		AppHarness.tapRow(AppHarness.list(tabs), "館務資訊");
		AppHarness.tapRow(AppHarness.list(tabs), "本館簡介");
		assertTrue(AppHarness.loadedHtml(tabs).contains("行動服務版本 1.0.0"));
	}

	@Test
	public void urlPageLoadsTheAddressWithItsToolbar() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(11);
		AppHarness.tapRow(AppHarness.list(tabs), "本館網站");
		View page = AppHarness.shownFragment(tabs).getView();
		assertEquals("http://127.0.0.1:8765/pages/intro.html", shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl());
		// The URL page loads its address straight into the WebView and shows the toolbar.
		assertEquals(View.VISIBLE, page.findViewById(R.id.webToolbar).getVisibility());
	}

	@Test
	public void mapPageLoadsTheMapAndItsPlace() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(11);
		AppHarness.tapRow(AppHarness.list(tabs), "消息分類");
		AppHarness.waitForRows(tabs, 2);
		AppHarness.tapRow(AppHarness.list(tabs), "推廣活動");
		AppHarness.waitForRows(tabs, 7);
		// Reaches the map item through the 推廣活動 category, as the filter test does; the map itself
		// is the packaged map.html asset.
		AppHarness.tapRow(AppHarness.list(tabs), "本館位置");
		WebView map = (WebView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.webViewMap);
		assertEquals("file:///android_asset/map.html", shadowOf(map).getLastLoadedUrl());
	}

	@Test
	public void rssListKeepsItemsOnceAndMarksTheOpenedOneRead() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(11);
		AppHarness.tapRow(AppHarness.list(tabs), "館訊 RSS");
		AppHarness.waitForRows(tabs, 3);
		AppHarness.tapRow(AppHarness.list(tabs), "新書到館");
		ShowRSSContent item = (ShowRSSContent) AppHarness.shownFragment(tabs);
		assertEquals("新書到館", ((TextView) item.getView().findViewById(R.id.titleText)).getText().toString());

		tabs.getSupportFragmentManager().popBackStack();
		AppHarness.waitForRows(tabs, 3); // fetched again, stored once
		android.database.sqlite.SQLiteDatabase db = new DataBaseHelper(tabs).getReadableDatabase();
		// is_read is stored as the text 'true', so the query compares against a string.
		android.database.Cursor read = db.rawQuery("SELECT title FROM RSS_content WHERE is_read = 'true'", null);
		assertTrue(read.moveToFirst());
		assertEquals("新書到館", read.getString(0));
		read.close();

		ListView list = AppHarness.list(tabs);
		AppHarness.layout(tabs.getWindow().getDecorView());
		// The long-click listener is called directly on the first row; item 1 of the dialog it
		// opens marks that row, 寒假開館時間, as a favourite.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		android.database.Cursor favourite = db.rawQuery("SELECT title FROM RSS_content WHERE is_favorite = 'true'", null);
		assertTrue(favourite.moveToFirst());
		assertEquals("寒假開館時間", favourite.getString(0));
		favourite.close();
		db.close();
	}

	@Test
	public void twoLevelListPageShowsCategoryTabsOverItsArticles() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(11);
		AppHarness.tapRow(AppHarness.list(tabs), "主題書展");
		TargetTypeTwoLevelsLP page = (TargetTypeTwoLevelsLP) AppHarness.shownFragment(tabs);
		ListView articles = (ListView) page.getView().findViewById(R.id.main_list_view);
		AppHarness.waitUntil(() -> articles.getAdapter() != null && articles.getAdapter().getCount() == 3);
		ViewGroup catTabs = (ViewGroup) page.getView().findViewById(R.id.category_container);
		assertTrue(AppHarness.visibleTexts(catTabs).containsAll(List.of("文學", "科普")));
		catTabs.getChildAt(catTabs.getChildCount() - 1).performClick();
		// The last category tab filters the articles from three down to two.
		AppHarness.waitUntil(() -> articles.getAdapter().getCount() == 2);

		tabs.getSupportFragmentManager().popBackStack(); // a list in sections: a titled card pager each
		AppHarness.idle();
		AppHarness.tapRow(AppHarness.list(tabs), "館員推薦");
		ViewGroup sections = (ViewGroup) AppHarness.shownFragment(tabs).getView().findViewById(R.id.section_style_views_container);
		// The children alternate title and card pager for each of the two sections, so child 1 is
		// the first section's pager.
		AppHarness.waitUntil(() -> sections.getChildCount() == 4);
		AppHarness.layout(tabs.getWindow().getDecorView());
		assertTrue(AppHarness.visibleTexts(sections).containsAll(List.of("文學", "科學", "百年孤寂", "魔幻寫實經典")));
		View card = ((ViewPager) sections.getChildAt(1)).getChildAt(0);
		ImageView cover = (ImageView) card.findViewById(R.id.img_article_background);
		AppHarness.waitUntil(() -> cover.getDrawable() != null); // its picture replaces the spinner
		assertEquals(View.GONE, card.findViewById(R.id.progress_bar).getVisibility());
		card.findViewById(R.id.btn_goto_target).performClick(); // 前往
		assertTrue(AppHarness.shownFragment(tabs) instanceof TargetTypeCp);
		assertTrue(AppHarness.loadedHtml(tabs).contains("魔幻寫實的代表作"));

		tabs.getSupportFragmentManager().popBackStack(); // back: the sections are drawn again
		AppHarness.idle();
		ViewGroup again = (ViewGroup) AppHarness.shownFragment(tabs).getView().findViewById(R.id.section_style_views_container);
		// The container is read from the fragment's current view, because the sections are drawn
		// again.
		AppHarness.waitUntil(() -> again.getChildCount() == 4);
	}

	@Test
	public void bookReaderListShowsCoversByCategoryAndOpensABook() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(11);
		AppHarness.tapRow(AppHarness.list(tabs), "電子書櫃");
		AppHarness.waitForRows(tabs, 2); // the categories
		AppHarness.tapRow(AppHarness.list(tabs), "小說");
		AppHarness.waitForRows(tabs, 1); // one row of three columns
		AppHarness.layout(tabs.getWindow().getDecorView());
		// Each row holds its covers in imageLayout; child 1 is the second book, whose page opens
		// in another activity.
		ViewGroup covers = (ViewGroup) AppHarness.list(tabs).getChildAt(0).findViewById(R.id.imageLayout);
		covers.getChildAt(1).performClick();
		assertEquals("http://127.0.0.1:8765/pages/ebook_2.html", shadowOf(tabs).getNextStartedActivity().getDataString());

		MainTabActivity.mTabHost.getTabWidget().getChildAt(11).performClick(); // back to the tab's list
		AppHarness.tapRow(AppHarness.list(tabs), "電子書櫃");
		AppHarness.waitForRows(tabs, 2);
		Fragment shelf = AppHarness.shownFragment(tabs); // its search covers every title
		((EditText) shelf.getView().findViewById(R.id.searchEditText)).setText("時間");
		shelf.getView().findViewById(R.id.searchIconBtn).performClick();
		// A search replaces the shelf with a result page, so the wait checks that a new fragment
		// is shown and that its list holds the one title matching 時間.
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) != shelf && AppHarness.list(tabs).getAdapter() != null
				&& AppHarness.list(tabs).getAdapter().getCount() == 1);
		AppHarness.layout(tabs.getWindow().getDecorView());
		((ViewGroup) AppHarness.list(tabs).getChildAt(0).findViewById(R.id.imageLayout)).getChildAt(0).performClick();
		assertEquals("http://127.0.0.1:8765/pages/ebook_3.html", shadowOf(tabs).getNextStartedActivity().getDataString());
	}
}
