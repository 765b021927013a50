/*
 * Static helpers for driving the app in Robolectric tests. prepareDevice sets up the environment,
 * and startApp launches IndexCheck and hands it to follow. follow waits for the next started
 * intent and builds that activity through launch. idle drains the main looper, and waitUntil
 * repeats idle until a condition holds, which lets worker-thread results arrive. View helpers such
 * as tapRow and rowTexts lay the screen out first, because list rows exist only after layout.
 * Dialog helpers always act on ShadowAlertDialog's latest dialog.
 */
package jaltetix.phone.gip;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import org.robolectric.shadows.ShadowAlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jaltetix.phone.domain.hylib.User;
import standin.StandInServer;

/**
 * The device's part of a run: mounted external storage and the stand-in server; then the app is
 * launched as Android launches it and followed from screen to screen.
 */
public final class AppHarness {

	private AppHarness() {
	}

	public static void prepareDevice() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This makes sure the external storage directory exists before the app writes to it.
		Environment.getExternalStorageDirectory().mkdirs();
		// A new process: nobody is logged in, and the StrictMode policy that a page set in an
		// earlier test's process is gone.
		User.getUser().setUser();
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		StandInServer.start();
		// Under native graphics the first file decode sets up the runtime's JNI class table; done
		// here on the main thread, so that the app's picture threads do not race to set it up.
		BitmapFactory.decodeFile("stubs/server/data/covers/ebook_1.png");
	}

	/** Starts the launcher activity and returns the activity it hands over to. */
	public static Activity startApp() throws IOException {
		// Every start repeats prepareDevice, including the reset of User, so each start begins
		// logged out.
		prepareDevice();
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes IndexCheck through create, start and resume. The activity it then starts
		// is picked up by follow.
		IndexCheck indexCheck = Robolectric.buildActivity(IndexCheck.class, launch).setup().get();
		return follow(indexCheck);
	}

	/** Starts the app and taps the grid item of the menu's n-th item (1-based), which opens its tab. */
	public static MainTabActivity openTab(int n) throws IOException {
		// The launcher must hand over to IndexPage, or this cast fails.
		IndexPage home = (IndexPage) startApp();
		GridView grid = (GridView) home.findViewById(R.id.inde_grid_view);
		// Positions are 0-based, so n = 11 taps grid position 10.
		grid.performItemClick(grid.getChildAt(n - 1), n - 1, grid.getItemIdAtPosition(n - 1));
		return (MainTabActivity) follow(home);
	}

	/** The fragment shown in the tab content. */
	public static Fragment shownFragment(FragmentActivity activity) {
		idle();
		// The page currently shown is whatever fragment sits in the tab content container
		// realtabcontent.
		return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	/** The texts of the list's rows, after a layout pass. */
	public static List<String> rowTexts(AdapterView<?> list) {
		// Rows are created only during layout, so without this pass the list would have no
		// children to read.
		layout(list.getRootView());
		return visibleTexts(list);
	}

	/** Taps the row of the list that shows the given text, on screen or not. */
	public static void tapRow(AdapterView<?> list, String text) {
		layout(list.getRootView());
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A fresh row is built through the adapter for each position, so rows off screen are
			// matched too. The first row showing the text wins.
			View row = adapter.getView(i, null, list);
			if (visibleTexts(row).contains(text)) {
				// The position and adapter id are passed the way a real item tap passes them.
				list.performItemClick(row, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		// The failure message lists only the texts currently laid out, so a row beyond the screen
		// may be missing from it.
		throw new AssertionError("no row " + text + " in " + visibleTexts(list));
	}

	/** Lays the window out, so that lists make their rows. */
	public static void layout(View screen) {
		// A fixed 480 by 800 screen is used, so a list creates only as many rows as fit in that
		// height.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		idle();
	}

	/** Fills the login dialog that is showing and submits it. */
	public static void loginInDialog(String id, String pw) {
		// The latest dialog must be the login dialog, holding R.id.account and R.id.pw. Nothing
		// waits for it to appear.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.account)).setText(id);
		((EditText) dialog.findViewById(R.id.pw)).setText(pw);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The device's part of a scan: a scanner app is installed; after tap, it answers with the code. */
	public static void scanWith(Activity activity, View scanButton, String contents, String format) {
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		// The resolve info is registered first, so when the app looks for a handler of the SCAN
		// action before starting the scan, it finds one.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), scanner);
		scanButton.performClick();
		Intent scan;
		do { // the activities started before it come first
			scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		} while (!"com.google.zxing.client.android.SCAN".equals(scan.getAction()));
		// The result is delivered to the activity's onActivityResult for the scan request, with
		// the code in SCAN_RESULT and its format in SCAN_RESULT_FORMAT.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format));
	}

	/** Waits until the activity starts another one, then builds and returns that one. */
	public static Activity follow(Activity from) {
		Intent next = waitForNextActivity(from);
		return launch(next);
	}

	public static Intent waitForNextActivity(final Activity from) {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity consumes the intent it returns. The one-element array carries it
		// out of the lambda, which cannot assign a local variable.
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) {
		try {
			// The intent must name its component, because the class to build is taken from it.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// The idle() after setup runs work the activity posted while starting up, before the
			// caller sees it.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void idle() {
		// This runs the tasks already queued on the main looper. Work still running on other
		// threads is not waited for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while worker threads finish, until the condition holds (at most 20 s). */
	public static void waitUntil(BooleanSupplier condition) {
		// The limit is 20000 ms. A condition that already holds returns after one idle() without
		// sleeping, and the 50 ms sleeps give worker threads time to post results.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The list (R.id.listView) of the shown page, once the looper has run. */
	public static ListView list(FragmentActivity activity) {
		idle();
		// This fails with a NullPointerException when the shown fragment has no view yet.
		return (ListView) shownFragment(activity).getView().findViewById(R.id.listView);
	}

	/** Waits until the list of the shown page holds this many rows. */
	public static void waitForRows(FragmentActivity activity, int count) {
		// The list is looked up again on each poll because the shown fragment, and so the list,
		// may be replaced while the test waits.
		waitUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == count);
	}

	/**
	 * The host's part of a Menu key press: the window's options menu, which it builds through the
	 * activity (onCreatePanelMenu) and the shown page fills, is prepared (onPreparePanel), and the
	 * item of the title (in a submenu too) is chosen. Fails when the page offers no such item.
	 */
	public static void chooseOption(FragmentActivity activity, String title) {
		idle();
		// The options menu is read reflectively from the window's panel state, so the test sees
		// the same Menu object that a Menu key press would show.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ReflectionHelpers.ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		Menu menu = ReflectionHelpers.getField(panel, "menu");
		// Preparing the panel first gives the activity and the page a chance to add or update
		// items before the search.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = option(menu, title);
		if (item == null) {
			List<String> offered = new ArrayList<String>();
			for (int i = 0; i < menu.size(); i++) {
				offered.add(String.valueOf(menu.getItem(i).getTitle()));
			}
			throw new AssertionError("no option " + title + " in " + offered);
		}
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	private static MenuItem option(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// The search is depth first: an item's own title is checked before its submenu, and
			// the first match in menu order is returned.
			MenuItem found = title.equals(String.valueOf(item.getTitle())) ? item
					: item.hasSubMenu() ? option(item.getSubMenu(), title) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The HTML that the shown page's web view (R.id.web) shows, once it has loaded. */
	public static String loadedHtml(FragmentActivity activity) {
		WebView web = (WebView) shownFragment(activity).getView().findViewById(R.id.web);
		// Only loadDataWithBaseURL is recorded here. A page loaded another way never satisfies
		// this wait, so the call times out after 20 s.
		waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** The shown view below the view whose text is the given one. */
	public static View shownView(View view, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText can match views whose text only contains the query. The filter below
		// keeps a view only if it is shown and its text is exactly equal.
		view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.isShown() && text.equals(String.valueOf(((TextView) v).getText()))) {
				return v;
			}
		}
		throw new AssertionError("no view shows " + text);
	}

	/** The views of a type below the view, in layout order. */
	public static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// A matching view's children are not searched, so asking for ViewGroup returns just the
		// view passed in when it is a ViewGroup.
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The message of the latest alert dialog, or null before the first. */
	public static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// A dialog without a message gives the string "null", because String.valueOf turns a null
		// reference into that text.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The texts of the visible TextViews (buttons included) below the view, in layout order. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// A view that is invisible or gone hides its whole subtree. The visibility of the starting
		// view's own parents is not checked.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts are TextViews, so their texts are collected too. Empty texts are
		// skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
