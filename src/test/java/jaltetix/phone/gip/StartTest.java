/*
 * Robolectric tests for the path from app start to the first screens: the grid home built from the
 * menu XML, the upgrade reminder, the guide pager and the tab host. AppHarness starts activities,
 * follows started intents and idles the looper. standin.UpgradeService plays the server that
 * reports the latest version. Some tests publish a newer version or rewrite the stored menu.xml,
 * so the order inside each test matters.
 */
package jaltetix.phone.gip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.UpgradeService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Resets the published version after every test. Without this, a test that publishes a newer
	 * version would make a later test see an upgrade dialog.
	 */
	@After
	public void sameVersionAgain() {
		UpgradeService.publish("jaltetix.phone.gip", "1.0.0");
	}

	@Test
	public void startReachesTheGridHomeWithTheMenuItems() throws Exception {
		// startApp runs the start sequence and returns the activity it ends on, which must be the
		// grid home here.
		Activity home = AppHarness.startApp();

		assertTrue(home instanceof IndexPage);
		GridView grid = (GridView) home.findViewById(R.id.inde_grid_view);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each grid adapter item is a Map, and its "text" entry is the label read here.
			texts.add(String.valueOf(((Map<?, ?>) grid.getAdapter().getItem(i)).get("text")));
		}
		// List equality also checks order, so this fixes both the set of home items and their grid
		// order.
		assertEquals(List.of("圖書館服務", "關於本館", "最新消息", "館藏查詢", "更多服務", "分類瀏覽", "服務指南", "本館訊息", "校園新聞", "一週活動", "內容專區", "美食地圖", "城市與校園", "讀者訊息", "館藏專題"), texts);
		assertTrue(AppHarness.visibleTexts(grid).contains("圖書館服務"));

		// a menu on storage whose Menu has no background picture still lists its items
		String menu = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/gip/menu.xml")), "UTF-8");
		// Writes a changed copy of the bundled menu to external storage. The app reads this copy
		// on the next start, which is what the assertions below depend on.
		java.nio.file.Path stored = android.os.Environment.getExternalStorageDirectory().toPath().resolve("gip/menu.xml");
		// Only the background image attribute is dropped, so the item count must stay equal to the
		// bundled menu's.
		java.nio.file.Files.write(stored, menu.replace(" backgroundimage=\"images/bg02.png\"", "").getBytes("UTF-8"));
		home = AppHarness.startApp();
		assertEquals(texts.size(), ((GridView) home.findViewById(R.id.inde_grid_view)).getAdapter().getCount());

		// a tab bar menu: its item opens the tab of its id
		java.nio.file.Files.write(stored, menu.replace("<Menu ", "<Tabbar><item id=\"2\" text=\"關於本館\" /></Tabbar><Menu ").getBytes("UTF-8"));
		// With a Tabbar in the menu, the grid is built from the Tabbar items: one item here
		// instead of fifteen.
		home = AppHarness.startApp();
		grid = (GridView) home.findViewById(R.id.inde_grid_view);
		assertEquals(1, grid.getAdapter().getCount());
		// performItemClick calls the grid's item click listener directly, so no layout or touch
		// events are needed.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		// The tab activity gets the item's id as the "id" extra, so id "2" opens tab 2.
		assertEquals("2", AppHarness.waitForNextActivity(home).getStringExtra("id"));
	}

	@Test
	public void upgradeReminderOnlyForANewerVersion() throws Exception {
		AppHarness.prepareDevice();
		// The published version is the same as the app's, so the check ends without a dialog and
		// only sets upgradeChecked.
		IndexCheck sameVersion = Robolectric.buildActivity(IndexCheck.class).setup().get();
		AppHarness.waitUntil(() -> sameVersion.upgradeChecked);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Publishing a higher version makes the next IndexCheck show the reminder.
		UpgradeService.publish("jaltetix.phone.gip", "1.2.0");
		IndexCheck newer = Robolectric.buildActivity(IndexCheck.class).setup().get();
		AppHarness.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新確認", shadowOf(dialog).getTitle().toString());
		// upgradeChecked stays false while the dialog is open, which keeps the start sequence from
		// moving on.
		assertFalse("the splash waits for the choice", newer.upgradeChecked);
		dialog.cancel(); // back: reminded again next time
		AppHarness.idle();
		assertTrue(newer.upgradeChecked);

		// Cancelling saved nothing, so a fresh IndexCheck reminds again. The wait compares by
		// identity because the old dialog is still the latest one until the new one appears.
		IndexCheck again = Robolectric.buildActivity(IndexCheck.class).setup().get();
		AppHarness.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The negative button is the choice not to be reminded for this version.
		second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 此版本不再提醒
		AppHarness.idle();
		assertTrue(again.upgradeChecked);
		// The default of true means a false result can only come from the negative button writing
		// the preference.
		assertFalse(again.getSharedPreferences("upgradeRemind", 0).getBoolean("remindAgain", true));
	}

	@Test
	public void guideShowsItsPagesAndSkipOpensTheTabs() throws Exception {
		AppHarness.prepareDevice();
		IndexCheck indexCheck = Robolectric.buildActivity(IndexCheck.class).setup().get();
		// With the grid home turned off, the activity that follows the splash is the Guide, not
		// the grid.
		NavigationBar.getNavigationBar().setDisplayGridHome(false);

		Activity guide = AppHarness.follow(indexCheck);
		assertTrue(guide instanceof Guide);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.main_pager);
		// The guide pager has exactly two pages.
		assertEquals(2, pager.getAdapter().getCount());

		guide.findViewById(R.id.btn_skip).performClick();
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		// Skip opens MainTabActivity on tab "1".
		assertEquals("1", next.getStringExtra("id"));
	}

	@Test
	public void gridItemOpensItsTabAndTabsSwapTheirFragments() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(2);
		TabHost tabHost = (TabHost) tabs.findViewById(android.R.id.tabhost);
		assertEquals("2", tabHost.getCurrentTabTag());
		Fragment shown = tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		// Checked by simple name so the test needs no reference to the fragment class.
		assertEquals("TargetTypeHtml", shown.getClass().getSimpleName());

		tabHost.getTabWidget().getChildAt(1).performClick(); // the list tab, after the home tab
		AppHarness.idle();
		// The tab tag is the menu item's id as a string.
		assertEquals("1", tabHost.getCurrentTabTag());
		Fragment list = tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		assertNotNull(list);
		assertEquals("MenuTypeList", list.getClass().getSimpleName());
		// The earlier fragment is detached, not removed, so the tab can show it again later.
		assertTrue(shown.isDetached());

		// a page opened in a tab, another tab, and back: the tab shows its root list again
		tabHost.getTabWidget().getChildAt(13).performClick(); // 城市與校園
		// Opens a page inside tab 13, on top of that tab's root list.
		AppHarness.tapRow(AppHarness.list(tabs), "公車路線");
		// Waits for the bus list to fill from its background load before leaving the tab.
		AppHarness.waitUntil(() -> ((ListView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.listView_KaohsiungBus)).getCount() > 0);
		tabHost.getTabWidget().getChildAt(2).performClick(); // 關於本館
		AppHarness.idle();
		// Tab 2 again shows its own html fragment.
		assertEquals("TargetTypeHtml", AppHarness.shownFragment(tabs).getClass().getSimpleName());
		tabHost.getTabWidget().getChildAt(13).performClick();
		// Coming back to tab 13 shows the root list again, not the bus page that was open before.
		assertTrue(AppHarness.rowTexts(AppHarness.list(tabs)).contains("公車路線"));

		tabHost.getTabWidget().getChildAt(0).performClick(); // 首頁
		// The home tab finishes the tab activity instead of showing a fragment, which brings back
		// the grid underneath.
		assertTrue("back to the grid home", tabs.isFinishing());

		MainTabActivity readerTab = AppHarness.openTab(1);
		AppHarness.tapRow(AppHarness.list(readerTab), "登入");
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.idle();
		// After cancelling the login dialog, the tab activity finishes, just as with the home tab.
		assertTrue("a cancelled login goes back to the grid home", readerTab.isFinishing());
	}
}
