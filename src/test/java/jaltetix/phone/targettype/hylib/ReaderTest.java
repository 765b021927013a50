/*
 * Robolectric tests for the reader functions, run against standin.LibraryService, which plays the
 * library server and records what the app sends it. They cover the login started from a library
 * page, the QR library card, the reader area and its notification setting, cancelling a
 * reservation, renewing several loans at once, self-service borrowing, the message list and the
 * card application form. Due dates are worked out from LocalDate.now() in the yyyy/MM/dd form that
 * the app shows, so the tests do not depend on the day they run.
 */
package jaltetix.phone.targettype.hylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.AppHarness;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import standin.LibraryService;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	@Test
	public void readerLoginFromALibraryPageShowsTheReadersLoans() throws Exception {
		// Tab 13 is the list that holds the reader function rows.
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(AppHarness.list(tabs), "借閱紀錄");
		AppHarness.loginInDialog("reader01", "nope");
		AppHarness.waitUntil(() -> "登入失敗".equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// After the failed login, the page is popped, so tapping the row again starts a new login.
		tabs.getSupportFragmentManager().popBackStack();
		AppHarness.idle();

		AppHarness.tapRow(AppHarness.list(tabs), "借閱紀錄");
		AppHarness.loginInDialog("reader01", "pass01");

		AppHarness.waitUntil(() -> String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.startsWith("Hello ~ 王小明"));
		// Three loan rows are expected for this reader.
		AppHarness.waitForRows(tabs, 3);
		List<String> rows = AppHarness.rowTexts(AppHarness.list(tabs));
		assertTrue(rows.toString(), rows.contains("資料結構導論"));
		assertTrue(User.getUser().getId() != null);
	}

	@Test
	public void libraryCardIsAQrCodeOfTheLoggedInReader() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(AppHarness.list(tabs), "借書證");
		View card = AppHarness.shownFragment(tabs).getView();
		AppHarness.layout(tabs.getWindow().getDecorView());
		// The card page does its work in a global layout listener, so the callback is fired by
		// hand before logging in.
		card.findViewById(R.id.mainLayout).getViewTreeObserver().dispatchOnGlobalLayout();
		AppHarness.loginInDialog("reader01", "pass01");

		ImageView qr = (ImageView) card.findViewById(R.id.imageQRCode);
		AppHarness.waitUntil(() -> qr.getDrawable() != null);
		assertEquals("reader01(王小明)", ((TextView) card.findViewById(R.id.txtLoggedInUser)).getText().toString());
		Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		// getPixels yields ARGB ints, the input RGBLuminanceSource takes; HybridBinarizer and
		// QRCodeReader then decode the code that was drawn.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
		// The decoded text must start with the fixed prefix and contain the reader id, so the card
		// really encodes the logged-in reader.
		assertTrue(text, text.startsWith("HYAPP") && text.contains("reader01"));

		// a card item that asks for no login, while nobody is logged in: the login comes first
		tabs.getSupportFragmentManager().popBackStack();
		// Keeps the current dialog, so that a new dialog can be detected by identity.
		Dialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// This no-argument setUser call puts the shared User into the logged-out state that this
		// case needs.
		User.getUser().setUser();
		Bundle item = new Bundle();
		item.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE, "hylib");
		item.putString(ConstantClass.XML_ATTRIBUTE_MODULE, "MyQRCode");
		// The bundle has no needlogin attribute; gotoClass opens the module in the tab just as a
		// tapped menu item would.
		ConstantClass.gotoClass(tabs, item, 0);
		View other = AppHarness.shownFragment(tabs).getView();
		AppHarness.layout(tabs.getWindow().getDecorView());
		other.findViewById(R.id.mainLayout).getViewTreeObserver().dispatchOnGlobalLayout();
		// A different latest dialog means that the card page asked for a login by itself.
		assertNotSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void readerAreaLogsInOpensTheListsAndLogsOut() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(AppHarness.list(tabs), "讀者專區");
		View area = AppHarness.shownFragment(tabs).getView();
		((EditText) area.findViewById(R.id.account)).setText("reader01");
		((EditText) area.findViewById(R.id.pw)).setText("pass01");
		area.findViewById(R.id.loginBtn).performClick();
		// The function list appears only once the login has succeeded and the functions have
		// loaded.
		AppHarness.waitUntil(() -> AppHarness.list(tabs).getAdapter() != null && AppHarness.list(tabs).getAdapter().getCount() >= 1);
		assertEquals(View.VISIBLE, area.findViewById(R.id.lp_hylib_layout).getVisibility());

		LinearLayout settings = (LinearLayout) area.findViewById(R.id.settingLL);
		// The setting row is added after a background load, so the test waits for it.
		AppHarness.waitUntil(() -> settings.getChildCount() == 1);
		settings.getChildAt(0).performClick();
		((NotificationSettingDialog) ShadowDialog.getLatestDialog()).onItemClick(2); // 7天前
		// The fake server stores the chosen index, "2" for the third item, under the reader's id.
		AppHarness.waitUntil(() -> "2".equals(LibraryService.noticeDays().get("reader01")));

		AppHarness.tapRow(AppHarness.list(tabs), "借閱紀錄");
		AppHarness.waitForRows(tabs, 3);
		tabs.getSupportFragmentManager().popBackStack();
		AppHarness.idle();
		// the logout row is the button over the list, shown once the functions have loaded again
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs).getView().findViewById(R.id.logoutBtn).isShown());
		AppHarness.shownFragment(tabs).getView().findViewById(R.id.logoutBtn).performClick();
		AppHarness.waitUntil(() -> User.getUser().getId() == null);
	}

	@Test
	public void cancellingAReservationAsksThenReloadsTheList() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(AppHarness.list(tabs), "預約紀錄");
		AppHarness.loginInDialog("reader01", "pass01");
		AppHarness.waitForRows(tabs, 2);

		ListView reservations = AppHarness.list(tabs);
		AppHarness.layout(tabs.getWindow().getDecorView());
		// The long-click listener is called directly on the second reservation, which is the one
		// cancelled.
		reservations.getOnItemLongClickListener().onItemLongClick(reservations, reservations.getChildAt(1), 1, 1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 取消預約
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("確定取消預約？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.waitUntil(() -> "已取消預約".equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the cancel is confirmed, the list reloads from the server, and two rows become
		// one.
		AppHarness.waitUntil(() -> AppHarness.list(tabs).getAdapter().getCount() == 1);
		assertEquals("海洋生態圖鑑", AppHarness.rowTexts(AppHarness.list(tabs)).get(0));
	}

	@Test
	public void batchRenewMovesTheCheckedLoansDueDate() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(AppHarness.list(tabs), "借閱紀錄");
		AppHarness.loginInDialog("reader01", "pass01");
		AppHarness.waitForRows(tabs, 3);
		// A loan starts with a due date 20 days from today.
		String due = LocalDate.now().plusDays(20).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
		assertTrue(AppHarness.rowTexts(AppHarness.list(tabs)).contains("到期日:" + due));

		ListView loans = AppHarness.list(tabs);
		AppHarness.layout(tabs.getWindow().getDecorView());
		loans.getChildAt(2).findViewById(R.id.checkBox).performClick(); // 機器學習入門
		AppHarness.layout(tabs.getWindow().getDecorView());
		AppHarness.shownView(tabs.getWindow().getDecorView(), "續借").performClick(); // in the action-mode bar
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("確定續借所選的書？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The result message counts the renewed loans; one box was ticked, so one loan is renewed.
		AppHarness.waitUntil(() -> "續借成功 1 筆".equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 20 days plus the 14-day renewal gives 34 days from today.
		String renewed = LocalDate.now().plusDays(34).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
		AppHarness.waitUntil(() -> AppHarness.rowTexts(AppHarness.list(tabs)).contains("到期日:" + renewed));
	}

	@Test
	public void selfServiceBorrowLendsTheScannedCopy() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(1);
		AppHarness.tapRow(AppHarness.list(tabs), "登入");
		AppHarness.loginInDialog("reader02", "pass02");
		AppHarness.waitUntil(() -> User.getUser().getId() != null);

		MainTabActivity.mTabHost.getTabWidget().getChildAt(13).performClick(); // 城市與校園
		AppHarness.tapRow(AppHarness.list(tabs), "自助借書");
		// scanWith feeds a scan result, a code and its format, back to the borrow button's scan
		// request.
		AppHarness.scanWith(tabs, AppHarness.shownFragment(tabs).getView().findViewById(R.id.btn_borrow_diy), "B0004", "CODE_39");

		// The scanned copy opens the detail page, which is finished once its title has loaded.
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibGetBookDetail
				&& AppHarness.visibleTexts(AppHarness.shownFragment(tabs).getView()).contains("城市散步"));
		View detail = AppHarness.shownFragment(tabs).getView();
		detail.findViewById(R.id.btn_send_borrow_query).performClick();
		AppHarness.waitUntil(() -> detail.findViewById(R.id.panel_borrow_result).isShown());
		String result = ((TextView) detail.findViewById(R.id.txt_borrow_result)).getText().toString();
		// The result names the new due date, 14 days from today.
		assertTrue(result, result.contains("借閱成功") && result.contains(
				LocalDate.now().plusDays(14).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))));
	}

	@Test
	public void nscLoginListsTheReadersMessagesAndDeletesOne() throws Exception {
		// Tab 14 has its own login form, separate from the reader area in tab 13.
		MainTabActivity tabs = AppHarness.openTab(14);
		View page = AppHarness.shownFragment(tabs).getView();
		((EditText) page.findViewById(R.id.account)).setText("reader01");
		((EditText) page.findViewById(R.id.pw)).setText("pass01");
		page.findViewById(R.id.loginBtn).performClick();
		AppHarness.waitForRows(tabs, 2);
		assertEquals("王小明", ((TextView) page.findViewById(R.id.userName)).getText().toString());

		ListView messages = AppHarness.list(tabs);
		AppHarness.layout(tabs.getWindow().getDecorView());
		// A long click on the first message asks for confirmation; the positive button deletes it.
		messages.getOnItemLongClickListener().onItemLongClick(messages, messages.getChildAt(0), 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.waitUntil(() -> AppHarness.list(tabs).getAdapter().getCount() == 1);

		AppHarness.tapRow(AppHarness.list(tabs), "借閱即將到期");
		// The message page's target id carries the message id together with the reader's token.
		assertEquals("M02&tokenId=token-reader01", AppHarness.shownFragment(tabs).getArguments().getString("targetId"));
		assertTrue(AppHarness.loadedHtml(tabs).contains("資料結構導論」將於兩日後到期"));
	}

	@Test
	public void cardApplicationFormRefusesAMissingRequiredFieldThenSends() throws Exception {
		MainTabActivity tabs = AppHarness.openTab(13);
		AppHarness.tapRow(AppHarness.list(tabs), "讀者專區");
		View area = AppHarness.shownFragment(tabs).getView();
		// The apply button leads to the agreement, and agreeing opens the form fragment.
		area.findViewById(R.id.applyBtn).performClick();
		area.findViewById(R.id.applyAgreeBtn).performClick();
		AppHarness.waitUntil(() -> AppHarness.shownFragment(tabs) instanceof TargetTypeHyLibForm);
		TargetTypeHyLibForm form = (TargetTypeHyLibForm) AppHarness.shownFragment(tabs);
		AppHarness.layout(tabs.getWindow().getDecorView());

		// Submitting with the name empty is refused, and the message names the missing field.
		AppHarness.chooseOption(tabs, "確定");
		String refused = String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(refused, refused.contains("姓名"));
		// The fake server got nothing, so the refusal happened before any request was sent.
		assertTrue(LibraryService.applications().isEmpty());

		// The first EditText of the form is the name field that the refusal asked for.
		AppHarness.views(form.getView(), EditText.class).get(0).setText("張三");
		AppHarness.chooseOption(tabs, "確定");
		AppHarness.waitUntil(() -> !LibraryService.applications().isEmpty());
		// The fake server records the application with the entered name.
		assertEquals("張三", LibraryService.applications().get(0).get("name"));
	}
}
