/*
 * This library page shows a library-card button and a self-borrow scan button, each section hidden
 * when its argument is the string "false". onCreate reads the page configuration from the fragment
 * arguments. onCreateView then waits for the first layout: it asks for login if the page needs it
 * and no stored user has both id and password, and otherwise wires the buttons. A scan comes back
 * through onActivityResult, and only a Code 39 result opens the book-detail fragment with a lookup
 * action built from the barcode. toLoadData, an override of the base page, also wires the buttons.
 */
package jaltetix.phone.targettype.hylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

import java.util.List;

public class TargetTypeHyLibBorrowEntry extends TargetTypeHyLibPage {

	protected String title;
	protected String module;
	protected String method;
	protected String needLogin;

	private String enableBorrowScanner;
	private String enableLibraryCard;
	private String libraryCardFormat;

	protected User user = null;

	protected RelativeLayout mainLayout;

	protected LinearLayout linearLibraryCard;
	protected LinearLayout linearBorrowBook;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The arguments must be set before this fragment is created. A missing key yields a null
		// string, and the null checks later on treat null as "not false" or "not true".
		Bundle bundle = getArguments();
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		module = bundle.getString(ConstantClass.XML_ATTRIBUTE_MODULE);
		method = bundle.getString(ConstantClass.XML_ATTRIBUTE_METHOD);
		needLogin = bundle.getString(ConstantClass.XML_ATTRIBUTE_NEEDLOGIN);
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		// The user is read once here. The login check in onGlobalLayout uses this snapshot, not a
		// fresh lookup.
		user = User.getUser();

		enableBorrowScanner = bundle.getString(ConstantClass.XML_ATTRIBUTE_ENABLE_BORROW_SCANNER);
		enableLibraryCard = bundle.getString(ConstantClass.XML_ATTRIBUTE_ENABLE_LIBRARY_CARD);
		libraryCardFormat = bundle.getString(ConstantClass.XML_ATTRIBUTE_LIBRARY_CARD_FORMAT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Everything in the container is cleared before this page's layout is inflated into it.
		container.removeAllViews();
		contentView = inflater.inflate(R.layout.hylib_borrow_entry, container, false);

		MainTabActivity.setNavBarTitle(title);

		getSherlockActivity().setTitle(title);
		getSherlockActivity().getSupportActionBar().setSubtitle(null);

		mainLayout = (RelativeLayout) contentView.findViewById(R.id.mainLayout);
		linearLibraryCard = (LinearLayout) contentView.findViewById(R.id.linear_library_card);
		linearBorrowBook = (LinearLayout) contentView.findViewById(R.id.linear_borrow_book);
		// Only the exact string "false" hides a section. A null value or any other value leaves it
		// visible.
		if ("false".equals(enableLibraryCard)) {
			linearLibraryCard.setVisibility(View.GONE);
		}
		if ("false".equals(enableBorrowScanner)) {
			linearBorrowBook.setVisibility(View.GONE);
		}

		ViewTreeObserver observer = mainLayout.getViewTreeObserver();
		// The login check waits until the layout has been measured, so a login dialog is shown
		// over a laid-out page.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Login is required only when needLogin is exactly "true". It is then satisfied
				// only if the user and both the id and password are non-null.
				if (needLogin != null && needLogin.equals("true")) {
					if (user == null || user.getId() == null || user.getPw() == null) {
						ConstantClass.showLog("mydebug", "needs to log in");
						showLoginDialog(true, false, null);
					} else {
						ConstantClass.showLog("mydebug", "user login OK");
						setEventHandlers();
					}
				} else {
					ConstantClass.showLog("mydebug", "does't need to log in");
					setEventHandlers();
				}
				// The listener removes itself after its first run, so the check happens once per
				// view creation and not on every later layout pass.
				mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		return contentView;
	}

	protected void setEventHandlers() {
		Log.d("mydebug", "setEventHandlers");
		// The activity is checked for null before use, because this can run after the fragment has
		// been detached.
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}

		Button btnLibraryCard = (Button) contentView.findViewById(R.id.btn_library_card);
		btnLibraryCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("mydebug", "click on btn_library_card");

				Bundle bundle = new Bundle();
				bundle.putString("title", "行動借書證");
				// Passes 600 seconds, which is ten minutes, as the time limit for the QR code page
				// that opens next.
				bundle.putInt("timeLimitInSecond", 600);
				bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE, ConstantClass.TARGETTYPE_HYLIB);
				bundle.putString(ConstantClass.XML_ATTRIBUTE_MODULE, "MyQRCode");
				bundle.putString(ConstantClass.XML_ATTRIBUTE_ENABLE_BORROW_SCANNER, enableBorrowScanner);
				bundle.putString(ConstantClass.XML_ATTRIBUTE_ENABLE_LIBRARY_CARD, enableLibraryCard);
				bundle.putString(ConstantClass.XML_ATTRIBUTE_LIBRARY_CARD_FORMAT, libraryCardFormat);
				ConstantClass.gotoClass(getActivity(), bundle, 0);
			}
		});

		Button btnBorrowDIY = (Button) contentView.findViewById(R.id.btn_borrow_diy);
		btnBorrowDIY.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Scan with the ZXing barcode scanner app, or offer to install it
				boolean isInstalled = checkPackageNameExist("com.google.zxing.client.android.SCAN");
				// When no app handles the scan action, a dialog is shown whose confirm button
				// opens the store page for the scanner.
				if (!isInstalled) {
					showDialog("發生錯誤!", "請上Google Play下載條碼掃描器程式", true);
				} else {
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					// The result returns to onActivityResult under REQUEST_CODE_HYLIB.
					startActivityForResult(intent, ConstantClass.REQUEST_CODE_HYLIB);
				}

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		ConstantClass.showLog("de", "requestCode=" + requestCode);
		ConstantClass.showLog("de", "resultCode=" + resultCode);

		// Other request codes and any result that is not RESULT_OK are ignored.
		if (requestCode == ConstantClass.REQUEST_CODE_HYLIB) {
			Activity activity = getActivity();
			if (resultCode == Activity.RESULT_OK) {

				// These are the extras that the scanner app puts in its result intent.
				String contents = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				// Handle successful scan
				ConstantClass.showLog("de", "contents = " + contents.toString());
				ConstantClass.showLog("de", "format = " + format);

				// Only Code 39 barcodes go on to the book lookup. Any other format is dropped
				// without a message.
				if (format.equalsIgnoreCase("CODE_39")) {
					gotoBookDetailWithBarcode(contents);
				}
			}
		}
	}

	public void gotoBookDetailWithBarcode(String barcode) {

		// The new page replaces the shared tab content and is pushed on the back stack, so Back
		// returns to this page.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Bundle bundle = new Bundle();
		String module = "ReaderOperationsModel";
		String method = "GetBookAndCheckCanLendUsingBarcode";

		bundle.putString("text", "行動借書");
		bundle.putString("module", module);
		bundle.putString("method", method);
		bundle.putString("barcode", barcode);
		// This flag tells the detail page that it was reached through self-borrow scanning.
		bundle.putBoolean("forBorrowDIY", true);
		// For barcode "A123" this gives
		// "ReaderOperationsModel:GetBookAndCheckCanLendUsingBarcode&parameter=barcode:A123".
		String action = module + ":" + method + "&parameter=barcode:" + barcode;
		bundle.putString("action", action);
		Fragment newFragment = new TargetTypeHyLibGetBookDetail();
		newFragment.setArguments(bundle);
		ft.replace(R.id.realtabcontent, newFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void toLoadData() {
		setEventHandlers();
	}

	/**
	 * Returns true if at least one activity can handle the action with the default category, which
	 * is the set that startActivity would pick from.
	 */
	private boolean checkPackageNameExist(String action) {

		PackageManager packageManager = getActivity().getPackageManager();
		Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * When isIntent is true, the confirm button sends the user to the scanner's store listing.
	 * When it is false, the button only closes the dialog.
	 */
	private void showDialog(String title, String message, final boolean isIntent) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton("確認", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (isIntent) {
					String sParam = "com.google.zxing.client.android";
					Intent it = new Intent();
					Intent intent;

					try {
						// The market: scheme is tried first. If no app can handle it,
						// ActivityNotFoundException falls through to the web store address.
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + sParam));
						startActivity(intent);
					} catch (ActivityNotFoundException exp) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
								+ sParam));
						startActivity(intent);
					}
				}
			}
		});
		dialog.show();
	}
}
