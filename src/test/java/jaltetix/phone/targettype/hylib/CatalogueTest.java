package jaltetix.phone.targettype.hylib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jaltetix.phone.gip.AppHarness;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	private static ListView list(MainTabActivity tabs) {
		AppHarness.idle();
		return (ListView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.listView);
	}

	@Test
	public void eResourcesOfTheOuterEbooksKeepTheirIconAndOpenTheSite() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(list(tabs), "電子資源");
		View resources = AppHarness.shownFragment(tabs).getView();
		resources.findViewById(R.id.typeLayout2).performClick(); // off campus
		resources.findViewById(R.id.ebookTextView).performClick();

		TargetTypeHyLibLpForCommonLp ebooks = (TargetTypeHyLibLpForCommonLp) AppHarness.shownFragment(tabs);
		assertEquals("&parameter=nodeID:6", ebooks.getArguments().getString("tmpParams"));
		assertEquals(R.drawable.e_resource_ebook_icon, ebooks.getArguments().getInt("image"));
		AppHarness.waitUntil(() -> list(tabs).getAdapter() != null && list(tabs).getAdapter().getCount() == 1);
		AppHarness.tapRow(list(tabs), "遠距電子書平台");
		assertEquals("http://127.0.0.1:8765/pages/ebooks.html",
				shadowOf((android.webkit.WebView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.web)).getLastLoadedUrl());
	}

	@Test
	public void bookSearchFindsByTheChosenFieldAndOpensTheDetail() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(4);
		View query = AppHarness.shownFragment(tabs).getView();
		AppHarness.waitUntil(() -> ((ViewGroup) query.findViewById(R.id.spinnerLayout)).getChildCount() == 2);
		EditText search = (EditText) query.findViewById(R.id.search_edit);
		shadowOf(tabs).setCurrentFocus(search); // the user types in it
		search.setText("城市");
		query.findViewById(R.id.search_btn).performClick();
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibLp
				&& list(tabs).getAdapter() != null && list(tabs).getAdapter().getCount() == 1);
		AppHarness.tapRow(list(tabs), "城市散步");
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibGetBookDetail
				&& AppHarness.visibleTexts(AppHarness.shownFragment(tabs).getView()).contains("城市散步"));
	}

	@Test
	public void bookSearchWithoutHitsShowsTheDialog() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(4);
		View query = AppHarness.shownFragment(tabs).getView();
		AppHarness.waitUntil(() -> ((ViewGroup) query.findViewById(R.id.spinnerLayout)).getChildCount() == 2);
		EditText search = (EditText) query.findViewById(R.id.search_edit);
		shadowOf(tabs).setCurrentFocus(search);
		search.setText("不存在的書");
		query.findViewById(R.id.search_btn).performClick();
		AppHarness.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "查無書目資料".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	private static void scan(MainTabActivity tabs, String contents, String format) {
		View query = AppHarness.shownFragment(tabs).getView();
		AppHarness.waitUntil(() -> ((ViewGroup) query.findViewById(R.id.spinnerLayout)).getChildCount() == 2);
		AppHarness.scanWith(tabs, query.findViewById(R.id.isbn_search), contents, format);
	}

	@Test
	public void scannedIsbnSearchesTheCatalogue() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(4);
		scan(tabs, "9789570000066", "EAN_13");
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibLp
				&& list(tabs).getAdapter() != null && list(tabs).getAdapter().getCount() == 1);
		assertEquals(java.util.List.of("城市散步", "作者:吳文"), AppHarness.rowTexts(list(tabs)).subList(0, 2));
	}

	@Test
	public void scanOfAnotherFormatIsRefused() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(4);
		scan(tabs, "4710000000000", "UPC_A");
		AppHarness.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "但格式UPC_A不支援".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void newBookCoverOpensItsDetail() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(4);
		ViewGroup covers = (ViewGroup) AppHarness.shownFragment(tabs).getView().findViewById(R.id.new_books_container);
		AppHarness.waitUntil(() -> covers.getChildCount() == 3);
		covers.getChildAt(2).performClick(); // the newest book
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibGetBookDetail
				&& AppHarness.visibleTexts(AppHarness.shownFragment(tabs).getView()).contains("城市散步"));
	}

	@Test
	public void courseReservesByTeacherListTheCoursesBooks() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(4);
		AppHarness.waitUntil(() -> list(tabs).getAdapter() != null && list(tabs).getAdapter().getCount() == 3);
		AppHarness.tapRow(list(tabs), "依開課教師");
		ExpandableListView teachers = (ExpandableListView) AppHarness.shownFragment(tabs).getView()
				.findViewById(R.id.mExpandableListView);
		assertEquals(2, teachers.getExpandableListAdapter().getGroupCount());
		teachers.expandGroup(0);
		AppHarness.layout(tabs.getWindow().getDecorView());
		teachers.performItemClick(teachers.getChildAt(1), 1, teachers.getItemIdAtPosition(1));
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibLp
				&& list(tabs).getAdapter() != null && list(tabs).getAdapter().getCount() == 2);
	}

	@Test
	public void bookDetailShowsItsHoldingsCountAndShares() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(list(tabs), "館藏：城市散步");
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibGetBookDetail
				&& "2".equals(((TextView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.text_detail_collections_dynamic))
						.getText().toString())); // copies held
		View detail = AppHarness.shownFragment(tabs).getView();

		detail.findViewById(R.id.text_detail_share).performClick();
		assertEquals("http://127.0.0.1:8765/pages/book_1006.html",
				shadowOf((android.webkit.WebView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.web)).getLastLoadedUrl());
	}
}
