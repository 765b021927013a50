/*
 * Robolectric tests that drive the app's module screens through MainTabActivity: they open tab 13
 * or 12, tap list rows by their text, and wait until a list's adapter holds an expected number of
 * rows. They then check the shown fragment's arguments, the URL its WebView loaded, toast text or
 * login dialogs. Every view lookup goes through page(), which lets the main looper idle first, so
 * assertions see settled UI. Location-based tests must call locateAt before opening the tab.
 */
package jaltetix.phone.targettype.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.AppHarness;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeMap;
import jaltetix.phone.targettype.TargetTypeUrl;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

	/**
	 * Idles before fetching the view so pending fragment transactions and posted work have run;
	 * the view belongs to whichever fragment is shown at that moment.
	 */
	private static View page(MainTabActivity tabs) {
		AppHarness.idle();
		return AppHarness.shownFragment(tabs).getView();
	}

	private static ListView list(MainTabActivity tabs, int id) {
		return (ListView) page(tabs).findViewById(id);
	}

	private static void waitForRows(MainTabActivity tabs, int id, int count) {
		// The list is looked up again on every poll because the shown fragment can change between
		// polls. The count must match exactly, so a list that overshoots keeps the wait going.
		AppHarness.waitUntil(() -> list(tabs, id).getAdapter() != null && list(tabs, id).getAdapter().getCount() == count);
	}

	/** Opens a module as an item that asks for no login while nobody is logged in: a login dialog comes up. */
	private static void openWithoutLogin(MainTabActivity tabs, String module) {
		// The latest dialog is recorded before the call, so assertNotSame proves a new dialog was
		// shown rather than an older one still being reported.
		Dialog shown = ShadowAlertDialog.getLatestAlertDialog();
		User.getUser().setUser();
		Bundle item = new Bundle();
		item.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE, "module");
		item.putString(ConstantClass.XML_ATTRIBUTE_TARGETMODULE, module);
		ConstantClass.gotoClass(tabs, item, 0);
		AppHarness.idle();
		assertNotSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The device's part: where the phone is. */
	private static void locateAt(double latitude, double longitude) {
		// The fix is stamped with the current time, and the GPS provider is enabled before
		// simulateLocation delivers it to listeners.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(here);
	}

	@Test
	public void busRoutesSearchAndEstimatesInBothDirections() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(list(tabs, R.id.listView), "公車路線");
		// There are three routes at first, and typing "0北" into the search box narrows the list to
		// one.
		waitForRows(tabs, R.id.listView_KaohsiungBus, 3);
		((EditText) page(tabs).findViewById(R.id.inputSearch)).setText("0北");
		waitForRows(tabs, R.id.listView_KaohsiungBus, 1);
		AppHarness.tapRow(list(tabs, R.id.listView_KaohsiungBus), "0北");

		// Two outbound stops load first, and the toggle switches to the single stop of the return
		// direction.
		waitForRows(tabs, R.id.kaohsiungbus_listitem, 2); // the outbound stops
		assertTrue(AppHarness.rowTexts(list(tabs, R.id.kaohsiungbus_listitem)).contains("中央公園"));
		page(tabs).findViewById(R.id.togglebutton).performClick();
		waitForRows(tabs, R.id.kaohsiungbus_listitem, 1); // the way back

		// Popping the back stack must restore exactly three rows, so returning does not add the
		// routes a second time.
		tabs.getSupportFragmentManager().popBackStack(); // Back: the routes once each
		waitForRows(tabs, R.id.listView_KaohsiungBus, 3);
	}

	@Test
	public void nearestStopsAreSortedAndOpenTheirRoute() throws Exception {
		locateAt(22.6385, 120.3015);
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(list(tabs, R.id.listView), "附近站牌");
		// Waits for any rows at all rather than a fixed count; only the first row's order is
		// asserted.
		AppHarness.waitUntil(() -> list(tabs, R.id.listView_KaohsiungBusStop).getAdapter() != null
				&& list(tabs, R.id.listView_KaohsiungBusStop).getAdapter().getCount() > 0);
		List<String> stops = AppHarness.rowTexts(list(tabs, R.id.listView_KaohsiungBusStop));
		// The stop nearest the simulated position must come first.
		assertEquals("火車站", stops.get(0));
		AppHarness.tapRow(list(tabs, R.id.listView_KaohsiungBusStop), "火車站");
		KaohsiungBusListPageItem estimates = (KaohsiungBusListPageItem) AppHarness.shownFragment(tabs);
		// Tapping a stop opens the estimates fragment with that stop's ID, "1", as an argument.
		assertEquals("1", estimates.getArguments().getString("ID"));
	}

	@Test
	public void foodsTabSortsByDistanceAndOpensTheMapOfTheRowShown() throws Exception {
		locateAt(22.6255, 120.2855);
		MainTabActivity tabs = AppHarness.openTab(12);
		waitForRows(tabs, R.id.listView, 3);
		List<String> rows = AppHarness.rowTexts(list(tabs, R.id.listView));
		// The row list is the failure message, so a wrong order shows up in the report.
		assertTrue(rows.toString(), rows.indexOf("河畔餐廳") < rows.indexOf("六合夜市"));
		AppHarness.tapRow(list(tabs, R.id.listView), "河畔餐廳");
		TargetTypeMap map = (TargetTypeMap) AppHarness.shownFragment(tabs);
		assertEquals("河畔餐廳", map.getArguments().getString(ConstantClass.XML_ATTRIBUTE_TEXT));
		// The map fragment receives the tapped row's coordinates; the latitude is compared within
		// 1e-6.
		assertEquals(22.6250, map.getArguments().getDouble("latitude"), 1e-6);
	}

	@Test
	public void timetableOfTheLoggedInStudentOrTeacher() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(list(tabs, R.id.listView), "我的課表");
		AppHarness.loginInDialog("t001", "pass04");
		WebView web = (WebView) page(tabs).findViewById(R.id.web);
		AppHarness.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		// Logging in as t001 selects the teacher timetable path with the id as its query.
		assertEquals("http://127.0.0.1:8765/class/teacher?id=t001", shadowOf(web).getLastLoadedUrl());
		try (java.io.InputStream page = new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream()) { // what the page shows
			String timetable = new String(page.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
			assertTrue(timetable, timetable.contains("資料庫系統") && timetable.contains("E305"));
		}

		// a timetable item that does not ask for a login still needs the reader's id
		openWithoutLogin(tabs, "StudentClass");
		AppHarness.loginInDialog("20240001", "pass03");
		WebView student = (WebView) page(tabs).findViewById(R.id.web);
		// Waits for this exact URL, since the WebView may first report some other address.
		AppHarness.waitUntil(() -> "http://127.0.0.1:8765/class/student?id=20240001".equals(shadowOf(student).getLastLoadedUrl()));
	}

	@Test
	public void absenceRecordOfTheLoggedInStudent() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(list(tabs, R.id.listView), "缺曠紀錄");
		AppHarness.loginInDialog("20240001", "pass03");
		// One row whose text holds both course names.
		waitForRows(tabs, R.id.absence_class_listview, 1);
		String table = AppHarness.rowTexts(list(tabs, R.id.absence_class_listview)).toString();
		assertTrue(table, table.contains("微積分") && table.contains("普通物理"));

		openWithoutLogin(tabs, "AbsenceClass");
		AppHarness.loginInDialog("20240001", "pass03");
		waitForRows(tabs, R.id.absence_class_listview, 1);
	}

	@Test
	public void copyQueryShowsItsSampleAndTheToasts() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(list(tabs, R.id.listView), "公證書查詢");
		// Submit only shows a toast with the text "查詢 実做中....". The sample button opens a URL
		// fragment whose WebView loads the sample page.
		page(tabs).findViewById(R.id.submit).performClick();
		assertEquals("查詢 實做中....", ShadowToast.getTextOfLatestToast());
		page(tabs).findViewById(R.id.sample).performClick();
		TargetTypeUrl sample = (TargetTypeUrl) AppHarness.shownFragment(tabs);
		assertEquals("http://127.0.0.1:8765/pages/sample_2_1.html",
				shadowOf((WebView) sample.getView().findViewById(R.id.web)).getLastLoadedUrl());
	}
}
