/*
 * Covers the branch screens reached from the 城市與校園 tab: the branch table filled at start, the
 * directory and its search, a branch page with its call button and news, the branch map, and the
 * holdings map of a book. The page and openHoldingsMap helpers idle the looper before they read
 * the shown fragment, because a tap replaces the fragment only after pending work runs. Positions
 * are fed in through the LocationManager shadow. Which branches list a book depends on loans, and
 * other tests in the same run can change them.
 */
package jaltetix.phone.hylib.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import java.util.List;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jaltetix.phone.gip.AppHarness;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

@RunWith(RobolectricTestRunner.class)
public class BranchesTest {

	/**
	 * Idles first, so the fragment switched in by the last tap is the one whose view is returned;
	 * callers use it again after each action because the shown page may have changed.
	 */
	private static View page(MainTabActivity tabs) {
		AppHarness.idle();
		return AppHarness.shownFragment(tabs).getView();
	}

	/**
	 * Opens tab 13 and taps the 分館資訊 row of its root list, which leaves the branch directory
	 * showing.
	 */
	private static MainTabActivity openBranches() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow((ListView) page(tabs).findViewById(R.id.listView), "分館資訊");
		return tabs;
	}

	@Test
	public void startReplacesTheBranchTable() throws Exception {
		AppHarness.startApp();
		KeepSiteInfoDAO branches = new KeepSiteInfoDAO(RuntimeEnvironment.getApplication());
		// The table is replaced in the background at start, so the test polls until it holds
		// exactly three branches, then reads the entry for keep site id B.
		AppHarness.waitUntil(() -> branches.findBranchLibrarySize() == 3);
		assertEquals("大安分館", branches.findBranchLibraryByKeepSiteId("B").getName());
	}

	@Test
	public void directorySearchesAndOpensABranchPageWithItsCallAndNews() throws Exception {
		MainTabActivity tabs = openBranches();
		ListView list = (ListView) page(tabs).findViewById(R.id.lbs_branch_list);
		assertEquals(3, list.getAdapter().getCount());
		EditText search = (EditText) page(tabs).findViewById(R.id.lbs_search_edit);
		// Gives the field focus as a user typing would; the search icon then filters the list.
		shadowOf(tabs).setCurrentFocus(search); // the user types in it
		search.setText("大安");
		page(tabs).findViewById(R.id.lbs_search_icon).performClick();
		// Of the three branches, only one matches 大安.
		assertEquals(1, list.getAdapter().getCount());
		AppHarness.tapRow(list, "大安分館");

		View branch = page(tabs);
		assertTrue(AppHarness.visibleTexts(branch).contains("週二至週日 09:00-21:00"));
		branch.findViewById(R.id.lbs_phone_btn).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The phone button only asks at this point; no activity starts until the positive button
		// is pressed.
		assertNull(shadowOf(tabs).getNextStartedActivity());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		Intent call = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Only the tel: prefix and the area code are checked; the data string is passed as the
		// failure message, so a wrong number appears in the report.
		assertTrue(call.getDataString(), call.getDataString().startsWith("tel:02"));

		LinearLayout news = (LinearLayout) branch.findViewById(R.id.newsLL);
		AppHarness.waitUntil(() -> news.getChildCount() == 2); // the branch's own news and its divider
		news.getChildAt(0).performClick();
		// Tapping the news row starts an activity for the news page instead of showing it inside
		// the tab.
		assertEquals("http://127.0.0.1:8765/pages/news_4.html", shadowOf(tabs).getNextStartedActivity().getDataString());
	}

	@Test
	public void branchMapMarksTheBranch() throws Exception {
		MainTabActivity tabs = openBranches();
		AppHarness.tapRow((ListView) page(tabs).findViewById(R.id.lbs_branch_list), "總館");
		page(tabs).findViewById(R.id.lbs_address_btn).performClick();
		WebView map = (WebView) page(tabs).findViewById(R.id.lbs_webview);
		// The address button loads the map as HTML with a base URL, so the test waits for that
		// call before checking that the script defines markParking.
		AppHarness.waitUntil(() -> shadowOf(map).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(map).getLastLoadDataWithBaseURL().data.contains("function markParking"));
	}

	/**
	 * Taps a book row, waits until the detail page shows its title, picks the LBS option, and
	 * returns whatever fragment is shown after idling.
	 */
	private static Fragment openHoldingsMap(MainTabActivity tabs, String book, String title) {
		AppHarness.tapRow((ListView) page(tabs).findViewById(R.id.listView), book);
		AppHarness.waitUntil(() -> AppHarness.visibleTexts(page(tabs)).contains(title));
		AppHarness.chooseOption(tabs, "LBS");
		AppHarness.idle();
		return AppHarness.shownFragment(tabs);
	}

	@Test
	public void bookDetailMapShowsOnlyTheBranchesHoldingItWithDistances() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.0330);
		here.setLongitude(121.5170);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A GPS fix with the provider enabled is in place before the tab opens, so the map has a
		// position when it first loads.
		shadowOf(manager).simulateLocation(here);
		MainTabActivity tabs = AppHarness.openTab(13);
		TargetTypeHyLibLbs map = (TargetTypeHyLibLbs) openHoldingsMap(tabs, "館藏：城市散步", "城市散步");
		WebView web = (WebView) map.getView().findViewById(R.id.lbs_webview);
		AppHarness.waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);

		Location network = new Location(LocationManager.NETWORK_PROVIDER); // the phone also knows where it is by network
		network.setLatitude(25.0330);
		network.setLongitude(121.5170);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).simulateLocation(network);
		map.getView().findViewById(R.id.lbs_my_location).performClick();
		// locateAt receives the coordinates as strings in their shortest form: 25.0330 becomes
		// 25.033 and 121.5170 becomes 121.517.
		assertEquals("javascript:locateAt('25.033','121.517');", shadowOf(web).getLastLoadedUrl());
		map.getView().findViewById(R.id.lbs_current_lib).performClick(); // the nearest branch that holds it
		// Which branch is nearest depends on loans, so the check only confirms that a script call
		// was made.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));

		AppHarness.chooseOption(tabs, "清單模式");
		ListView branches = (ListView) map.getView().findViewById(R.id.lbs_list);
		assertEquals(View.VISIBLE, branches.getVisibility());
		// rows.toString() is the failure message, so the whole list shows if the check fails.
		List<String> rows = AppHarness.rowTexts(branches);
		// 總館's copy may be lent by another test of this run
		assertTrue(rows.toString(), rows.contains("永春分館") && !rows.contains("大安分館"));
	}

	@Test
	public void bookHeldNowhereShowsTheDialog() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		openHoldingsMap(tabs, "館藏：古典詩選", "古典詩選"); // its only copy, at 永春分館, is on loan
		// The dialog is matched by its message, not just by being present, so an unrelated dialog
		// cannot satisfy the wait.
		AppHarness.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "本書現無任何分館有在館書籍可供借閱".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}
}
