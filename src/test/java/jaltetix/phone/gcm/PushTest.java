/*
 * Robolectric tests of push registration, notification settings, account binding, the
 * received-messages page and notification routing, all driven through AppHarness. registeredDevice
 * makes the package manager report the push service as installed. It then starts the app twice and
 * waits for a token in the app's preferences. The tests then compare that token with what
 * PushService.devices() and accounts() hold for it. Every wait goes through AppHarness.waitUntil,
 * which keeps the main looper running while worker threads talk to the server.
 */
package jaltetix.phone.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jaltetix.phone.gip.AppHarness;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.IndexCheck;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.NavigationBar;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeCp;
import jaltetix.phone.targettype.TargetTypeSetting;
import standin.PushService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** The device's part: the push service's package is installed. */
	private static void installPushService() {
		// From this point Robolectric's package manager reports this package as installed for the
		// rest of the test.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
	}

	private static String token() {
		// The token is read from "MyPreferences" under "gcmTokenId". The "" default is what makes
		// the length check in registeredDevice work before a token is stored.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", 0).getString("gcmTokenId", "");
	}

	/** The first start gets an id from the push service, the next one registers it with the app server. */
	private static String registeredDevice() throws Exception {
		installPushService();
		AppHarness.startApp();
		AppHarness.startApp();
		// Registration runs on worker threads, so the preference is polled instead of read once.
		AppHarness.waitUntil(() -> token().length() > 0);
		return token();
	}

	@Test
	public void startRegistersTheDeviceWithTheAppServer() throws Exception {
		String token = registeredDevice();
		// The token must carry this fixed prefix, and PushService must know it as a device.
		assertTrue(token.startsWith("APA91-100000000001-"));
		assertTrue(PushService.devices().containsKey(token));
	}

	@Test
	public void settingsSendTheNodesAndLoginBindsTheAccount() throws Exception {
		String token = registeredDevice();
		// openTab starts the app yet again. That repeats prepareDevice but keeps the stored token,
		// which the later checks rely on.
		MainTabActivity tabs = AppHarness.openTab(1);
		AppHarness.tapRow(AppHarness.list(tabs), "設定");
		TargetTypeSetting settings = (TargetTypeSetting) AppHarness.launch(shadowOf(tabs).getNextStartedActivity());
		((ListView) settings.findViewById(R.id.listView)).performItemClick(null, 1, 1);
		AlertDialog nodes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The first node is checked and OK pressed. idle() then runs the dialog's dismissal work
		// so the choice gets saved.
		shadowOf(nodes).clickOnItem(0);
		nodes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		// The saved set must already exist, since a null set fails in String.join. The server is
		// expected to hold the same nodes joined by commas.
		String chosen = String.join(",", settings.getSharedPreferences("settings", 0).getStringSet("notification_nodes", null));
		AppHarness.waitUntil(() -> chosen.equals(PushService.devices().get(token)));

		// Logging in after choosing nodes must bind the account to the same token, which the
		// server records under accounts().
		AppHarness.tapRow(AppHarness.list(tabs), "登入");
		AppHarness.loginInDialog("reader01", "pass01");
		AppHarness.waitUntil(() -> "reader01".equals(PushService.accounts().get(token)));
	}

	@Test
	public void receivedMessagesListsTheDevicesMessages() throws Exception {
		// The push package is not installed at this point, so the page is expected to show its
		// receive-failure row instead of messages.
		MainTabActivity unregistered = AppHarness.openTab(11);
		AppHarness.tapRow(AppHarness.list(unregistered), "推播訊息");
		ListView failed = (ListView) AppHarness.shownFragment(unregistered).getView().findViewById(R.id.absence_class_listview);
		AppHarness.waitUntil(() -> failed.getAdapter() != null);
		assertTrue(AppHarness.rowTexts(failed).contains("推播訊息接收失敗，請檢查相關推播服務"));

		// Registering in the same test and then opening the page again must replace the failure
		// row with the server's message.
		registeredDevice();
		MainTabActivity tabs = AppHarness.openTab(11);
		AppHarness.tapRow(AppHarness.list(tabs), "推播訊息");
		ListView messages = (ListView) AppHarness.shownFragment(tabs).getView().findViewById(R.id.absence_class_listview);
		AppHarness.waitUntil(() -> messages.getAdapter() != null);
		assertTrue(AppHarness.rowTexts(messages).contains("本館週一休館，請多利用還書箱。"));
		// Exactly one row means the list holds only that message and no failure row.
		assertEquals(1, messages.getAdapter().getCount());
	}

	private static Intent notification() {
		// These extras are the ones the app uses to route a notification: the target type, target
		// id and message text.
		return new Intent("notification").putExtra("TARGET_TYPE", "cp").putExtra("TARGET_ID", "3001")
				.putExtra("MESSAGE", "寒假閱讀活動");
	}

	@Test
	public void notificationOpensItsContentPageFromTheStartAndInTheTabs() throws Exception {
		AppHarness.prepareDevice();
		// IndexCheck is built directly with the notification intent instead of the launcher
		// intent. That is why prepareDevice is called by hand above.
		IndexCheck indexCheck = Robolectric.buildActivity(IndexCheck.class, notification()).setup().get();
		// With the grid home off, the start is expected to go to the guide screen and then
		// straight into the tabs.
		NavigationBar.getNavigationBar().setDisplayGridHome(false);
		android.app.Activity guide = AppHarness.follow(indexCheck);
		guide.findViewById(R.id.btn_skip).performClick();
		MainTabActivity tabs = (MainTabActivity) AppHarness.follow(guide);
		TargetTypeCp page = (TargetTypeCp) AppHarness.shownFragment(tabs);
		assertEquals("3001", page.getArguments().getString(ConstantClass.XML_ATTRIBUTE_TARGETID));

		// The first content page is popped first, so the wait below can only pass once the second
		// notification opens its own page.
		tabs.getSupportFragmentManager().popBackStack();
		AppHarness.idle();
		Intent another = notification().putExtra("TARGET_ID", "3002").putExtra("MESSAGE", "館舍整修公告");
		// onNewIntent is protected, so it is called reflectively, the way Android delivers an
		// intent to an activity that is already running.
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(tabs, "onNewIntent",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, another));
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeCp
				&& "3002".equals(AppHarness.shownFragment(tabs).getArguments().getString(ConstantClass.XML_ATTRIBUTE_TARGETID)));
	}
}
