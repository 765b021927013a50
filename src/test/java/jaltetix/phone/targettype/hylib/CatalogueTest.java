/*
 * Robolectric tests that drive the catalogue screens of MainTabActivity end to end through
 * AppHarness: each test opens a tab, taps rows, buttons or scan results, and checks the fragment
 * that comes up, its arguments, its list rows or the latest dialog message. Loading happens in the
 * background, so results are polled with AppHarness.waitUntil, and each condition first checks the
 * fragment type and a non-null adapter before counting rows. The helpers scan, loadedDetail,
 * tapAsReader and rowAction bundle steps that several tests repeat. One test changes the static
 * ConstantClass.APP_FOLDER_NAME and restores it in a finally block, so the tests after it still
 * see "gip".
 */
package jaltetix.phone.targettype.hylib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.AppHarness;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeCp;
import standin.LibraryService;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	/**
	 * Opening the 電子書 tile from the off-campus choice must pass its node ID, icon and title to the
	 * list fragment as arguments, and a row of that list must load its page in the WebView.
	 */
	@Test
	public void eResourcesOfTheOuterEbooksKeepTheirIconAndOpenTheSite() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(AppHarness.list(tabs), "電子資源");
		View resources = AppHarness.shownFragment(tabs).getView();
		View offCampus = resources.findViewById(R.id.typeLayout2);
		assertEquals(java.util.List.of("校外"), AppHarness.visibleTexts(offCampus)); // a choice apart from the categories
		// The off-campus choice is clicked first, and the 電子書 tile is then looked up among the
		// views shown after that click.
		offCampus.performClick();
		AppHarness.shownView(resources, "電子書").performClick();

		TargetTypeHyLibLpForCommonLp ebooks = (TargetTypeHyLibLpForCommonLp) AppHarness.shownFragment(tabs);
		assertEquals("&parameter=nodeID:6", ebooks.getArguments().getString("tmpParams"));
		assertEquals(R.drawable.e_resource_ebook_icon, ebooks.getArguments().getInt("image"));
		assertEquals("電子書", ebooks.getArguments().getString("text"));
		// Rows arrive from a background load, so tapping by text waits until the list has them.
		AppHarness.waitForRows(tabs, 1);
		AppHarness.tapRow(AppHarness.list(tabs), "遠距電子書平台");
		// getLastLoadedUrl reports what the WebView was last asked to load, so the test checks the
		// address without any page rendering.
		assertEquals("http://127.0.0.1:8765/pages/ebooks.html",
				shadowOf((android.webkit.WebView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.web)).getLastLoadedUrl());
	}

	/**
	 * A row of this tab's list opens a TargetTypeHyLibLpForCommonLp, which loads its own rows.
	 */
	@Test
	public void libraryListTabOpensItsListsAsSyncableLists() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(15);
		AppHarness.waitForRows(tabs, 1);
		AppHarness.tapRow(AppHarness.list(tabs), "主題書展");
		// The arguments are read straight after the tap, before the new list has loaded.
		assertEquals("&parameter=nodeID:200", AppHarness.shownFragment(tabs).getArguments().getString("tmpParams"));
		// The fragment swap and the load of three rows both finish later, so both are checked
		// inside one polled condition.
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibLpForCommonLp
				&& AppHarness.list(tabs).getAdapter() != null && AppHarness.list(tabs).getAdapter().getCount() == 3);
	}

	/**
	 * A text search should return one hit, and tapping that hit should open its detail page.
	 */
	@Test
	public void bookSearchFindsByTheChosenFieldAndOpensTheDetail() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(4);
		View query = AppHarness.shownFragment(tabs).getView();
		// Search is only pressed once spinnerLayout holds two children, which shows that the query
		// page has finished building its field choices.
		AppHarness.waitUntil(() -> ((ViewGroup) query.findViewById(R.id.spinnerLayout)).getChildCount() == 2);
		EditText search = (EditText) query.findViewById(R.id.search_edit);
		shadowOf(tabs).setCurrentFocus(search); // the user types in it
		search.setText("城市");
		query.findViewById(R.id.search_btn).performClick();
		// A single hit means the search reached the list fragment with its results.
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibLp
				&& AppHarness.list(tabs).getAdapter() != null && AppHarness.list(tabs).getAdapter().getCount() == 1);
		AppHarness.tapRow(AppHarness.list(tabs), "城市散步");
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibGetBookDetail
				&& AppHarness.visibleTexts(AppHarness.shownFragment(tabs).getView()).contains("城市散步"));
	}

	/**
	 * A search that finds nothing shows an alert rather than an empty list.
	 */
	@Test
	public void bookSearchWithoutHitsShowsTheDialog() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(4);
		View query = AppHarness.shownFragment(tabs).getView();
		AppHarness.waitUntil(() -> ((ViewGroup) query.findViewById(R.id.spinnerLayout)).getChildCount() == 2);
		EditText search = (EditText) query.findViewById(R.id.search_edit);
		shadowOf(tabs).setCurrentFocus(search);
		search.setText("不存在的書");
		query.findViewById(R.id.search_btn).performClick();
		// No alert exists until the search returns, so the null check sits inside the wait, and
		// String.valueOf keeps a null message from throwing.
		AppHarness.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "查無書目資料".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/**
	 * Feeds a scan result through the isbn_search button after the query page is ready; the shown
	 * fragment must be that query page, or spinnerLayout is not found.
	 */
	private static void scan(MainTabActivity tabs, String contents, String format) {
		View query = AppHarness.shownFragment(tabs).getView();
		AppHarness.waitUntil(() -> ((ViewGroup) query.findViewById(R.id.spinnerLayout)).getChildCount() == 2);
		AppHarness.scanWith(tabs, query.findViewById(R.id.isbn_search), contents, format);
	}

	/**
	 * An EAN_13 code is treated as an ISBN and runs a catalogue search.
	 */
	@Test
	public void scannedIsbnSearchesTheCatalogue() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(4);
		scan(tabs, "9789570000066", "EAN_13");
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibLp
				&& AppHarness.list(tabs).getAdapter() != null && AppHarness.list(tabs).getAdapter().getCount() == 1);
		// The first two row texts of the only hit are its title and its author line.
		assertEquals(java.util.List.of("城市散步", "作者:吳文"), AppHarness.rowTexts(AppHarness.list(tabs)).subList(0, 2));
	}

	/**
	 * A QR code that holds a book address opens that book's detail page directly, with no list in
	 * between.
	 */
	@Test
	public void scannedQrCodeOpensTheBooksDetail() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(4);
		scan(tabs, "http://127.0.0.1:8765/pages/book?id=1006/", "QR_CODE");
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibGetBookDetail
				&& AppHarness.visibleTexts(AppHarness.shownFragment(tabs).getView()).contains("城市散步"));
	}

	/**
	 * A format other than those accepted is refused with an alert that names the format.
	 */
	@Test
	public void scanOfAnotherFormatIsRefused() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(4);
		scan(tabs, "4710000000000", "UPC_A");
		AppHarness.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "但格式UPC_A不支援".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/**
	 * The new-books strip fills in later, so the test waits until all three covers are present
	 * before clicking.
	 */
	@Test
	public void newBookCoverOpensItsDetail() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(4);
		ViewGroup covers = (ViewGroup) AppHarness.shownFragment(tabs).getView().findViewById(R.id.new_books_container);
		AppHarness.waitUntil(() -> covers.getChildCount() == 3);
		covers.getChildAt(2).performClick(); // the newest book
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibGetBookDetail
				&& AppHarness.visibleTexts(AppHarness.shownFragment(tabs).getView()).contains("城市散步"));
	}

	/**
	 * Course reserves grouped by teacher: expanding a teacher and tapping a course lists that
	 * course's two books.
	 */
	@Test
	public void courseReservesByTeacherListTheCoursesBooks() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(4);
		AppHarness.waitForRows(tabs, 3);
		AppHarness.tapRow(AppHarness.list(tabs), "依開課教師");
		ExpandableListView teachers = (ExpandableListView) AppHarness.shownFragment(tabs).getView()
				.findViewById(R.id.mExpandableListView);
		// Asserted without waiting, so the expandable adapter is already filled when the fragment
		// is shown.
		assertEquals(2, teachers.getExpandableListAdapter().getGroupCount());
		teachers.expandGroup(0);
		// A layout pass makes the expanded rows exist as child views; position 0 is the group
		// header, so position 1 is the first course under it.
		AppHarness.layout(tabs.getWindow().getDecorView());
		teachers.performItemClick(teachers.getChildAt(1), 1, teachers.getItemIdAtPosition(1));
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibLp
				&& AppHarness.list(tabs).getAdapter() != null && AppHarness.list(tabs).getAdapter().getCount() == 2);
	}

	/**
	 * The new-arrivals form filters by period and by a set of branches before it submits.
	 */
	@Test
	public void newArrivalsQueryFiltersByPeriodAndBranch() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(AppHarness.list(tabs), "新到圖書");
		TargetTypeHyLibForm form = (TargetTypeHyLibForm) AppHarness.shownFragment(tabs);
		// The MultiSpinner is the last field to appear, so waiting for it means every spinner of
		// the form exists.
		AppHarness.waitUntil(() -> AppHarness.views(form.getView(), MultiSpinner.class).size() == 1);
		java.util.List<Spinner> spinners = AppHarness.views(form.getView(), Spinner.class); // tab, period, branches
		spinners.get(1).setSelection(1); // 一個月內
		// The branch MultiSpinner opens an AlertDialog with checkable items instead of a dropdown.
		spinners.get(2).performClick();
		AlertDialog branches = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Idling lets the dialog's list lay out before items are clicked by position.
		AppHarness.idle();
		for (int i : new int[] { 0, 1, 3 }) { // all but 大安分館
			shadowOf(branches).clickOnItem(i);
		}
		// Confirming the dialog hands the checked branches back to the spinner; the form is
		// submitted only after that.
		branches.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.chooseOption(tabs, "確定");
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibLp
				&& AppHarness.list(tabs).getAdapter() != null && AppHarness.list(tabs).getAdapter().getCount() == 1);
		// Only one book matches the chosen period and branches.
		assertEquals("海洋生態圖鑑", AppHarness.rowTexts(AppHarness.list(tabs)).get(0));
	}

	/**
	 * Taps the book on the current list and waits until the holdings count reads "2", which means
	 * the detail and its holdings have both loaded; the list shown must contain that row.
	 */
	private static View loadedDetail(MainTabActivity tabs) {
		AppHarness.tapRow(AppHarness.list(tabs), "館藏：城市散步");
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibGetBookDetail
				&& "2".equals(((TextView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.text_detail_collections_dynamic))
						.getText().toString())); // copies held
		return AppHarness.shownFragment(tabs).getView();
	}

	/** A reader's action asks for the login first; the next tap goes on. */
	private static void tapAsReader(View detail, int action, String id, String pw) {
		// The first click only brings up the login dialog; the action itself is not run.
		detail.findViewById(action).performClick();
		AppHarness.loginInDialog(id, pw);
		// User.getUser() gets an ID only once the login has succeeded, so this wait orders the
		// second click after it.
		AppHarness.waitUntil(() -> User.getUser().getId() != null);
		detail.findViewById(action).performClick();
	}

	/** Long-presses a row of the list and picks its first action. */
	private static void rowAction(MainTabActivity tabs, int row) {
		ListView list = AppHarness.list(tabs);
		// Without a layout pass getChildAt(row) returns no view, and the listener needs the row's
		// view.
		AppHarness.layout(tabs.getWindow().getDecorView());
		// The long-click listener is called directly, with the row index used as both position and
		// ID.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Idling lets the chosen action open its fragment before the caller reads it.
		AppHarness.idle();
	}

	/**
	 * Adding the book to a bag needs a login first; the bag form rejects an empty choice and then
	 * accepts a new bag name.
	 */
	@Test
	public void addingToABagLogsInThenSendsTheNewBag() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		tapAsReader(loadedDetail(tabs), R.id.text_detail_favorite, "20240001", "pass03");
		// The favourite action opens the bag form only after the second click.
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibForm);
		TargetTypeHyLibForm form = (TargetTypeHyLibForm) AppHarness.shownFragment(tabs);
		AppHarness.chooseOption(tabs, "確定"); // no bag chosen ("請選擇")
		// The refusal shows that a bag must be chosen or typed before the request is sent.
		AppHarness.waitUntil(() -> "請選擇或輸入書包名稱".equals(AppHarness.dialogMessage()));

		// A name typed in the form's first EditText creates the bag "旅行".
		AppHarness.views(form.getView(), EditText.class).get(0).setText("旅行");
		AppHarness.chooseOption(tabs, "確定");
		AppHarness.waitUntil(() -> "已將「城市散步」加入書包「旅行」".equals(AppHarness.dialogMessage()));
	}

	/**
	 * Reserving shows the copies, then a form for the notice method and the pickup branch.
	 */
	@Test
	public void reservingACopyChoosesTheNoticeAndPickupBranch() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		tapAsReader(loadedDetail(tabs), R.id.text_detail_reserve, "20240001", "pass03");
		// The two copies of the book are listed after login.
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibLp
				&& AppHarness.list(tabs).getAdapter() != null && AppHarness.list(tabs).getAdapter().getCount() == 2);
		rowAction(tabs, 1); // 預約 the copy at 永春分館
		// rowAction has already idled, so the form is the shown fragment here.
		TargetTypeHyLibForm form = (TargetTypeHyLibForm) AppHarness.shownFragment(tabs);
		java.util.List<Spinner> choices = AppHarness.views(form.getView(), Spinner.class); // notice, pickup branch
		choices.get(0).setSelection(1); // 簡訊
		choices.get(1).setSelection(1); // 大安分館
		AppHarness.chooseOption(tabs, "確定");
		// The message repeats both choices, which shows that the spinner selections reached the
		// request.
		AppHarness.waitUntil(() -> "預約成功，取書館：大安分館，到館以簡訊通知".equals(AppHarness.dialogMessage()));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibLp); // back at the copies
	}

	/**
	 * An inter-library request asks for confirmation before it is sent, using a second reader
	 * account.
	 */
	@Test
	public void interLibraryRequestConfirmsThenAsksForTheCopy() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		tapAsReader(loadedDetail(tabs), R.id.text_detail_branch_borrow, "t001", "pass04");
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibLp
				&& AppHarness.list(tabs).getAdapter() != null && AppHarness.list(tabs).getAdapter().getCount() == 2);
		rowAction(tabs, 1); // 請書
		// The confirmation is shown at once when the row action is picked, so no wait is needed.
		assertEquals("確定申請調閱此冊？", AppHarness.dialogMessage());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.waitUntil(() -> "請書成功：城市散步（B0005），書到館將通知您".equals(AppHarness.dialogMessage()));
	}

	/**
	 * The holdings list of two copies is narrowed to one through the branch filter dialog.
	 */
	@Test
	public void holdingsListNarrowsToTheChosenBranch() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		// Clicking the holdings row of a loaded detail opens the list of its copies.
		loadedDetail(tabs).findViewById(R.id.rlt_detail_collections).performClick();
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibLp
				&& AppHarness.list(tabs).getAdapter() != null && AppHarness.list(tabs).getAdapter().getCount() == 2);
		AppHarness.chooseOption(tabs, "館藏地篩選");
		AlertDialog filter = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		AppHarness.views(filter.getWindow().getDecorView(), Spinner.class).get(0).setSelection(3); // 永春分館
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The filter reloads the list with only the copies at the chosen branch.
		AppHarness.waitUntil(() -> AppHarness.list(tabs).getAdapter().getCount() == 1);
		assertEquals("永春分館", AppHarness.rowTexts(AppHarness.list(tabs)).get(0));
	}

	/**
	 * With APP_FOLDER_NAME set to "tpml" the same row opens TargetTypeHyLibGetBookDetailForTMPL,
	 * whose reserve page chooses volumes and a pickup branch.
	 */
	@Test
	public void tpmlDetailReservesTheChosenVolumesAndSetsTheDefaultBranch() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		ConstantClass.APP_FOLDER_NAME = "tpml"; // the deployment's assets_folder, as read at start
		try {
			AppHarness.tapRow(AppHarness.list(tabs), "館藏：城市散步");
			// This detail shows its holdings count in holdCountTextView instead of the field that
			// loadedDetail waits on.
			AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibGetBookDetailForTMPL
					&& "2".equals(((TextView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.holdCountTextView)).getText().toString()));
			tapAsReader(AppHarness.shownFragment(tabs).getView(), R.id.detial_reserve_textview, "t001", "pass04");
			AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibReserveForTMPL);
			TargetTypeHyLibReserveForTMPL reserve = (TargetTypeHyLibReserveForTMPL) AppHarness.shownFragment(tabs);
			// The author shown on the reserve page comes from the book detail.
			assertEquals("吳文", ((TextView) reserve.getView().findViewById(R.id.reserv_book_auth)).getText().toString());
			((Spinner) reserve.getView().findViewById(R.id.reserv_book_choose_spinner)).setSelection(2); // 永春分館, not the default
			// Layout is needed before the volume rows can be reached with getChildAt; the second
			// row's checkbox is ticked.
			AppHarness.layout(tabs.getWindow().getDecorView());
			((ListView) reserve.getView().findViewById(R.id.chooseVolumnListView)).getChildAt(1).findViewById(R.id.checkBox).performClick();

			// The option labelled 1預約 sends the reservation for the checked volume.
			AppHarness.chooseOption(tabs, "1預約");
			// Choosing a branch other than the default asks whether to make it the new default;
			// the positive button agrees.
			assertEquals("您選擇的取書館與預設取書館不相同，是否設定為預設取書館？", AppHarness.dialogMessage());
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppHarness.waitUntil(() -> "已預約「城市散步」1 冊，取書館：永春分館（已設為預設取書館）".equals(AppHarness.dialogMessage()));
		} finally {
			// Restoring the field keeps the other tests on their usual detail page.
			ConstantClass.APP_FOLDER_NAME = "gip";
		}
	}

	/**
	 * A questionnaire records one vote, returns to the feedback page and refuses a second entry by
	 * the same user.
	 */
	@Test
	public void questionnaireGoesToItsSubmitActionOnlyOnce() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(11);
		AppHarness.tapRow(AppHarness.list(tabs), "好書票選");
		ListView articles = (ListView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.main_list_view);
		// The article list loads later, so its adapter is awaited before the tap.
		AppHarness.waitUntil(() -> articles.getAdapter() != null && articles.getAdapter().getCount() == 1);
		AppHarness.tapRow(articles, "年度好書票選");
		TargetTypeHyLibForm form = (TargetTypeHyLibForm) AppHarness.shownFragment(tabs);
		// The form is ready once its single question spinner exists.
		AppHarness.waitUntil(() -> AppHarness.views(form.getView(), Spinner.class).size() == 1);
		AppHarness.views(form.getView(), Spinner.class).get(0).setSelection(5); // 城市散步
		AppHarness.chooseOption(tabs, "送出");
		AppHarness.waitUntil(() -> "感謝填寫".equals(AppHarness.dialogMessage()));
		// LibraryService counts one vote for book 1006, so the form was sent exactly once.
		assertEquals(Integer.valueOf(1), LibraryService.votes().get("1006"));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertEquals(TargetTypeCp.class, AppHarness.shownFragment(tabs).getClass()); // the feedback page

		// Going back returns to the article list, which reloads its rows.
		tabs.getSupportFragmentManager().popBackStack();
		AppHarness.idle();
		ListView again = (ListView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.main_list_view);
		AppHarness.waitUntil(() -> again.getAdapter() != null && again.getAdapter().getCount() == 1);
		AppHarness.tapRow(again, "年度好書票選");
		// The second tap is refused with a message rather than opening the form again.
		AppHarness.waitUntil(() -> "您已填寫過，謝謝您！".equals(AppHarness.dialogMessage()));
	}

	/**
	 * The share action opens the book's own page in the WebView.
	 */
	@Test
	public void bookDetailShowsItsHoldingsCountAndShares() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		View detail = loadedDetail(tabs);

		// The share target is read from the WebView's last requested address.
		detail.findViewById(R.id.text_detail_share).performClick();
		assertEquals("http://127.0.0.1:8765/pages/book_1006.html",
				shadowOf((android.webkit.WebView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.web)).getLastLoadedUrl());
	}
}
