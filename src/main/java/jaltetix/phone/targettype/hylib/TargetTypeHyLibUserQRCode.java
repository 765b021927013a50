/*
 * Shows the signed-in user's ID and name with a QR code built from that ID, the current time and a
 * four-digit check value. onCreate reads the fragment arguments and the shared user. onCreateView
 * inflates the layout and registers a layout listener that runs once, because the layout's size is
 * zero until layout finishes. That listener decides whether to draw. drawQRCode sizes the code,
 * generateEncodeText builds its text, and encodeAsBitmap turns ZXing's module matrix into pixels.
 */
package jaltetix.phone.targettype.hylib;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TargetTypeHyLibUserQRCode extends SherlockFragment {
	private View contentView;
	private RelativeLayout mainLayout;
	protected User user;
	protected String needLogin;
	private String title;
	/**
	 * Fully opaque ARGB colors for light and dark modules, as Bitmap.Config.ARGB_8888 expects.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("mydebug", "MyQRCode onCreate 1");
		getSherlockActivity().setTitle("個人二維條碼");
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
				false); // 預設讀取資料效果(斜線行進) -設為false

		Log.d("mydebug", "MyQRCode onCreate 2");
		// 取得傳遞參數
		Bundle bundle = getArguments();

		// Only the exact string "true" demands both an ID and a password before drawing; any other
		// value or a missing key needs just an ID.
		needLogin = bundle.getString(ConstantClass.XML_ATTRIBUTE_NEEDLOGIN);
		Log.d("mydebug", "MyQRCode onCreate 3");

		// target attribute
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);

		user = User.getUser();
		Log.d("mydebug", "MyQRCode onCreate 4");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("mydebug", "MyQRCode onCreateView 1");
		// Clears views the container already holds before this fragment's view is inflated without
		// being attached.
		container.removeAllViews();
		Log.d("mydebug", "MyQRCode onCreateView 2");
		// 初始化QRCODE
		contentView = inflater.inflate(R.layout.hylib_my_qrcode, container,
				false);
		Log.d("mydebug", "MyQRCode onCreateView 3");

		MainTabActivity.setNavBarTitle(title);// 設定tab名稱
		getSherlockActivity().setTitle(title);
		getSherlockActivity().getSupportActionBar().setSubtitle(null);

		mainLayout = (RelativeLayout) contentView
				.findViewById(R.id.mainLayout);
		Log.d("mydebug", "MyQRCode onCreateView 4");
		// 等版面配置完成取得尺寸後再繪製QRCode
		ViewTreeObserver observer = mainLayout.getViewTreeObserver();
		// Drawing waits for this callback because getWidth and getHeight return 0 before the first
		// layout pass.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// the code is drawn from the user id, so without one nothing is drawn
				if ((needLogin == null || !needLogin.equals("true")) && user.getId() != null) {
					ConstantClass.showLog("mydebug", "does't need to log in");
					drawQRCode();
				} else {
					if (user == null || user.getId() == null
							|| user.getPw() == null) {
						ConstantClass.showLog("mydebug", "needs to log in");
					} else {
						// 顯示個人QRCode
						ConstantClass.showLog("mydebug", "user login OK");
						drawQRCode();
					}
				}

				// Unregistering after the first call draws the code once; otherwise every later
				// layout pass would regenerate it with a new timestamp.
				mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
			}
		});

		return contentView;
	}

	private String generateEncodeText(String loggedInId) {
		String encodeText = "";
		Date now = new Date();
		DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
				Locale.TAIWAN);
		String timeStamp = sdf.format(now);

		// cardID + "~~" + timeStamp (cardID依目前使用者，timeStamp依目前時間)
		encodeText = loggedInId + "~~" + timeStamp;

		// Base64.DEFAULT breaks lines every 76 characters and ends with a newline, so the loop
		// below weighs only the encoded bytes before the first newline.
		byte[] base64 = Base64.encode(encodeText.getBytes(), Base64.DEFAULT);
		// Start - 防偽條碼Hash
		int[] wa = { 13, 17, 19, 23, 29, 31, 37, 41, 43, 47 };
		int n = 0;
		for (int m = 0; m < base64.length; m++) {
			if (base64[m] != '\n') {
				// Base64 characters are positive ASCII codes, so the sum stays non-negative and
				// small enough for an int.
				n = n + (base64[m] * wa[m % 10]);
			} else {
				break;
			}
		}
		// Keeps the last four digits, for example 123456 becomes 3456; 42 is padded below to
		// "0042".
		n = n % 10000;
		// 前面補0至4碼
		String w = String.valueOf(n);
		while (w.length() < 4) {
			w = "0" + w;
		}
		// End - 防偽條碼Hash
		encodeText = encodeText + ";;" + w;
		// Result looks like id~~yyyy/MM/dd HH:mm:ss;;NNNN.
		return encodeText;
	}

	private void drawQRCode() {
		int width = mainLayout.getWidth();
		int height = mainLayout.getHeight();
		int smallerSide;
		if (width < height) {
			smallerSide = width;
		} else {
			smallerSide = height;
		}

		TextView txtLoggedInUser = (TextView) contentView
				.findViewById(R.id.txtLoggedInUser);
		txtLoggedInUser.setText(user.getId() + "(" + user.getUserName() + ")");

		String encodedText = generateEncodeText(user.getId());
		Log.d("mydebug", "encodedText = " + encodedText + "@1");
		Bitmap bitmap;
		// A 600x900 layout gives smallerSide 600, so the code is requested as a 450-pixel square.
		int smallerDimension = smallerSide * 3 / 4;
		// 建立點陣物件
		bitmap = encodeAsBitmap(encodedText, BarcodeFormat.QR_CODE,
				smallerDimension, smallerDimension);

		// 直接貼入
		ImageView myImage = (ImageView) contentView
				.findViewById(R.id.imageQRCode);
		myImage.setImageBitmap(bitmap);

	}

	private Bitmap encodeAsBitmap(String contents, BarcodeFormat format,
			int desiredWidth, int desiredHeight) {
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result = null;
		try {
			result = writer.encode(contents, format, desiredWidth,
					desiredHeight);
		} catch (WriterException e) {
			e.printStackTrace();
		}

		// The matrix may be larger than requested, because ZXing fits a whole number of pixels per
		// module, so the bitmap follows the matrix size.
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				// Row-major index y*width+x matches the stride of width passed to setPixels.
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

}
