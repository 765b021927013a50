/*
 * Robolectric tests for each menu type that a tab can show: nested lists, the login row and its
 * badge, template and news lists, the weekly news, the icon pager, segments, the expandable group
 * list, the language switch, the settings activity and the separate login screen. AppHarness opens
 * a tab by menu id, taps list rows by their text and waits for background loads to finish. Dialogs
 * are always read through ShadowAlertDialog's latest dialog, so each check must come right after
 * the action that shows the dialog.
 */
package jaltetix.phone.menutype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.AppHarness;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.IndexPage;
import jaltetix.phone.gip.LoginActivity;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeHtml;
import jaltetix.phone.targettype.TargetTypeSetting;
import jaltetix.phone.utils.LanguageSetup;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {

	/**
	 * Idles the main looper first, so that a dialog shown by posted work already counts as the
	 * latest one.
	 */
	private static AlertDialog latestDialog() {
		AppHarness.idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void listMenuOpensNestedListsAndTheirTargets() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(1);
		AppHarness.tapRow(AppHarness.list(tabs), "館務資訊");
		AppHarness.tapRow(AppHarness.list(tabs), "本館簡介");

		TargetTypeHtml page = (TargetTypeHtml) AppHarness.shownFragment(tabs);
		// The html page gets its file and title as fragment arguments, which is how the tapped
		// row's XML attributes reach it.
		assertEquals("about.html", page.getArguments().getString(ConstantClass.XML_ATTRIBUTE_TARGETPATH));
		assertEquals("認識本館", page.getArguments().getString(ConstantClass.XML_TAG_TITLE));
	}

	/**
	 * Fills the login dialog and submits it. Ticking the keep checkbox is what makes the account
	 * appear again in the dialog after logout, as checked below.
	 */
	private static void login(MainTabActivity tabs, String id, String pw) {
		AppHarness.tapRow(AppHarness.list(tabs), "登入");
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.account)).setText(id);
		((EditText) dialog.findViewById(R.id.pw)).setText(pw);
		((CheckBox) dialog.findViewById(R.id.keepCb)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void loginRowLogsInWithGreetingAndBadgeThenOut() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(1);
		login(tabs, "reader01", "wrong");
		// A wrong password shows the failure message and leaves the shared User without an id.
		AppHarness.waitUntil(() -> "登入失敗".equals(String.valueOf(shadowOf(latestDialog()).getMessage())));
		assertNull(User.getUser().getId());

		login(tabs, "reader01", "pass01");
		// Both conditions are needed: the id is set once the login succeeds, and the greeting
		// message comes with the user's name.
		AppHarness.waitUntil(() -> User.getUser().getId() != null
				&& String.valueOf(shadowOf(latestDialog()).getMessage()).startsWith("Hello ~ 王小明"));
		// The badge sits in tab 1's indicator view, reached through the static tab host.
		TextView badge = (TextView) MainTabActivity.mTabHost.getTabWidget().getChildAt(1).findViewById(R.id.count);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString()); // due soon, overdue and arrived: one each

		AppHarness.tapRow(AppHarness.list(tabs), "登出");
		// After logout the row list is rebuilt, and the row text changes back to the login text.
		AppHarness.waitUntil(() -> AppHarness.rowTexts(AppHarness.list(tabs)).contains("登入"));
		assertNull(User.getUser().getId());
		AppHarness.tapRow(AppHarness.list(tabs), "登入");
		// The kept account is filled in again, although the user id has been cleared.
		assertEquals("reader01", ((EditText) latestDialog().findViewById(R.id.account)).getText().toString());
	}

	@Test
	public void tmplListOpensItsRows() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(8);
		AppHarness.tapRow(AppHarness.list(tabs), "開館時間");
		assertTrue(AppHarness.shownFragment(tabs) instanceof TargetTypeHtml);
	}

	@Test
	public void nquNewsListOpensTheNewsInTheBrowser() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(9);
		// The news list loads in the background; five rows mean the whole feed has arrived.
		AppHarness.waitUntil(() -> AppHarness.list(tabs).getAdapter().getCount() == 5);
		AppHarness.tapRow(AppHarness.list(tabs), "春節期間開館時間調整");
		Intent browser = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// A news row opens its page with an ACTION_VIEW intent, handed to the browser instead of
		// shown in the app.
		assertEquals("http://127.0.0.1:8765/pages/news_1.html", browser.getDataString());
	}

	@Test
	public void weeklyNewsFollowsTheChosenWeek() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(10);
		AppHarness.waitUntil(() -> AppHarness.list(tabs).getAdapter().getCount() == 3);
		// The next-week button reloads the list for the following week: three rows become one.
		AppHarness.shownFragment(tabs).getView().findViewById(R.id.nextWeekBtn).performClick();
		AppHarness.waitUntil(() -> AppHarness.list(tabs).getAdapter().getCount() == 1);
		AppHarness.tapRow(AppHarness.list(tabs), "下週館舍維修暫停開放");
		assertEquals("http://127.0.0.1:8765/pages/news_5.html", shadowOf(tabs).getNextStartedActivity().getDataString());
	}

	@Test
	public void iconPageAsksBeforeCalling() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(5);
		ViewPager pager = (ViewPager) AppHarness.shownFragment(tabs).getView().findViewById(R.id.pager);
		// A layout pass is needed before the pager has created its page views and icon children.
		AppHarness.layout(tabs.getWindow().getDecorView());
		ViewGroup icons = (ViewGroup) pager.findViewById(R.id.menuItemContainer);
		icons.getChildAt(0).performClick();
		AlertDialog ask = latestDialog();
		assertEquals("確定要撥打電話到02-0000-0001#123嗎？", shadowOf(ask).getMessage().toString());
		// No call intent is started before the user confirms.
		assertNull(shadowOf(tabs).getNextStartedActivity());

		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		Intent call = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number is dialled without its dashes, and its extension marker becomes a comma, the
		// dial pause in a tel URI.
		assertEquals("tel:0200000001,123", call.getDataString());

		// turned: the system builds the tab and its icon pages again from their saved state
		org.robolectric.android.controller.ActivityController<MainTabActivity> turned =
				org.robolectric.Robolectric.buildActivity(MainTabActivity.class, tabs.getIntent()).setup();
		// recreate destroys and rebuilds the activity from its saved state, as a rotation does.
		turned.recreate();
		AppHarness.layout(turned.get().getWindow().getDecorView());
		View shown = AppHarness.shownFragment(turned.get()).getView().findViewById(R.id.pager);
		// The assertion message lists the shown texts, so a failure shows what the rebuilt pager
		// contains.
		assertTrue(AppHarness.visibleTexts(shown).toString(), AppHarness.visibleTexts(shown).size() > 0);
	}

	@Test
	public void segmentMenuShowsTheChosenSegmentsItems() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(6);
		View segment = AppHarness.shownFragment(tabs).getView();
		AppHarness.layout(tabs.getWindow().getDecorView());
		ViewGroup bar = (ViewGroup) segment.findViewById(R.id.segment_bar);
		// The segment bar shows one button per segment, in menu order.
		assertEquals(List.of("館藏介紹", "推廣活動"), AppHarness.visibleTexts(bar));
		ListView items = (ListView) segment.findViewById(R.id.segment_content).findViewById(R.id.listView);
		// The segment content is filled after the first layout, so a second pass is needed before
		// the rows are visible.
		AppHarness.layout(tabs.getWindow().getDecorView());
		assertTrue(AppHarness.visibleTexts(items).contains("本館簡介"));

		bar.getChildAt(1).performClick();
		AppHarness.idle();
		// The list is looked up again because choosing a segment replaces the content view.
		items = (ListView) segment.findViewById(R.id.segment_content).findViewById(R.id.listView);
		AppHarness.tapRow(items, "活動快訊");
		// A row of the second segment opens its own target type in the tab.
		assertEquals("TargetTypeLp", AppHarness.shownFragment(tabs).getClass().getSimpleName());
	}

	@Test
	public void groupMenuOpensAChildOfAGroup() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(7);
		ExpandableListView groups = (ExpandableListView) AppHarness.shownFragment(tabs).getView()
				.findViewById(R.id.mExpandableListView);
		// Only group 1 is expanded, so the visible texts are the group headers plus that group's
		// children.
		groups.expandGroup(1);
		AppHarness.layout(tabs.getWindow().getDecorView());
		assertEquals(List.of("借閱服務", "參考服務", "館藏資訊"), AppHarness.visibleTexts(groups));
		// Positions in an ExpandableListView are flat list positions, so position 2 is the third
		// visible row.
		groups.performItemClick(groups.getChildAt(2), 2, groups.getItemIdAtPosition(2));
		TargetTypeHtml page = (TargetTypeHtml) AppHarness.shownFragment(tabs);
		assertEquals("館藏資訊", page.getArguments().getString(ConstantClass.XML_ATTRIBUTE_TEXT));
	}

	@Test
	public void languageSwitchConvertsTheTexts() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(1);
		AppHarness.tapRow(AppHarness.list(tabs), "語言設定");
		// Turning the switch on selects the other script, which is saved as "gb".
		LanguageSetup setup = (LanguageSetup) AppHarness.shownFragment(tabs);
		((Switch) setup.getView().findViewById(R.id.switch1)).setChecked(true);

		// Popping back makes the list redraw, and its texts now come out converted.
		tabs.getSupportFragmentManager().popBackStack();
		AppHarness.idle();
		assertTrue(AppHarness.visibleTexts(AppHarness.list(tabs)).toString(), AppHarness.visibleTexts(AppHarness.list(tabs)).contains("语言设定"));
		// The choice is saved under "supports_languages" in the "settings" preferences, where
		// later starts can read it.
		assertEquals("gb", tabs.getSharedPreferences("settings", 0).getString("supports_languages", ""));
	}

	@Test
	public void settingsRowOpensTheSettings() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(1);
		AppHarness.tapRow(AppHarness.list(tabs), "設定");
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		assertEquals(TargetTypeSetting.class.getName(), intent.getComponent().getClassName());

		TargetTypeSetting settings = (TargetTypeSetting) AppHarness.launch(intent);
		ListView items = (ListView) settings.findViewById(R.id.listView);
		assertEquals(3, items.getAdapter().getCount()); // language, notification nodes, one extra page
		// performItemClick with a null view still calls the listener, with position and id 1 for
		// the notification nodes item.
		items.performItemClick(null, 1, 1);
		AlertDialog nodes = latestDialog();
		// Ticks the first node in the multi-choice dialog; the positive button then saves the
		// chosen set.
		shadowOf(nodes).clickOnItem(0);
		nodes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		// getStringSet returns the null default unless a set was written.
		assertNotNull("the choice is saved", settings.getSharedPreferences("settings", 0).getStringSet("notification_nodes", null));
	}

	@Test
	public void loginScreenOpensTheHomeOnlyForTheRightPassword() throws Exception {
		// Starting the app first gives the harness the state that LoginActivity relies on.
		AppHarness.startApp();
		Intent intent = new Intent().setClass(org.robolectric.RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra(ConstantClass.XML_ATTRIBUTE_ACTION, "ReaderInfoModel:ReaderLogin");
		LoginActivity login = (LoginActivity) AppHarness.launch(intent);
		((EditText) login.findViewById(R.id.account)).setText("reader02");
		((EditText) login.findViewById(R.id.pw)).setText("wrong");
		// onSubmit is the button's click handler, called directly; the view argument is not
		// needed.
		login.onSubmit(null);
		AppHarness.waitUntil(() -> "登入失敗".equals(String.valueOf(shadowOf(latestDialog()).getMessage())));
		// On failure the screen stays put and starts nothing.
		assertNull(shadowOf(login).getNextStartedActivity());

		((EditText) login.findViewById(R.id.pw)).setText("pass02");
		login.onSubmit(null);
		Intent home = AppHarness.waitForNextActivity(login);
		assertEquals(IndexPage.class.getName(), home.getComponent().getClassName());
	}
}
