/*
 * Shows the signed-in reader's library card as a QR code or Code 128 barcode, sized to the layout
 * once it has been measured. onCreate reads the arguments and onCreateView waits for the first
 * layout pass. If login is needed, showLoginDialog runs a LoginSynchronizeTask whose success path
 * calls drawQRCode; otherwise drawQRCode runs straight away. drawQRCode builds the payload with
 * one of two generators, renders it through encodeAsBitmap, optionally starts a countdown that
 * pops the fragment when it runs out, and forces full window brightness. onDestroy restores the
 * brightness and cancels the timer.
 */
package jaltetix.phone.targettype.hylib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gcm.GCMServerUtilities;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.asyncTask.LoginSynchronizeTask;
import jaltetix.phone.hylib.lbs.NotificationService;
import jaltetix.phone.utils.CommonDAO;
import jaltetix.phone.utils.QRCodeEncoder;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * QR Code / 條碼借閱證
 */
public class TargetTypeHyLibMyQRCode extends SherlockFragment {
	/**
	 * Taken from the User singleton in onCreate; drawQRCode reads its id and name, so it must be
	 * set before the first layout.
	 */
	protected User user;
	protected String needLogin;
	private View contentView;
	private String title;
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;
	private boolean useHyLibProductAlgorithm;
	
	/**
	 * -1 means the system brightness was never read, so onDestroy skips restoring it;
	 * setBrightness overwrites it with the current system value.
	 */
	private int systemBrightness = -1;
	private String enableBorrowScanner;
	private String enableLibraryCard;
	private String libraryCardFormat;

	private RelativeLayout mainLayout;
	
	private TextView txtCountDown;
	
	/**
	 * Zero means the arguments gave no limit; drawQRCode may replace it with the resource value
	 * before the countdown starts.
	 */
	private int timeLimitInSecond;
	/**
	 * Created in setupCountDown on the thread that runs drawQRCode, so the Timer thread's messages
	 * are handled there, where views may be changed.
	 */
	private Handler countDownHandler;
	private Timer countDownTimer;
	private TimerTask timerTask;
	private Date startTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("mydebug", "MyQRCode onCreate 1");		
		
		getSherlockActivity().setTitle("個人二維條碼");
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		
		Log.d("mydebug", "MyQRCode onCreate 2");
		
		Bundle bundle = getArguments();

		needLogin = bundle.getString(ConstantClass.XML_ATTRIBUTE_NEEDLOGIN);
		
		Log.d("mydebug", "MyQRCode onCreate 3");
		
		// The attribute key comes first, and the plain "title" key, as
		// TargetTypeHyLibNewBookItem-style bundles use, is the fallback.
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);

		if (title == null)
			title = bundle.getString("title");

		user = User.getUser();
		 
		useHyLibProductAlgorithm = getActivity().getResources().getBoolean(R.bool.useHyLibAlgorithmForLibraryCard);

		timeLimitInSecond = bundle.getInt("timeLimitInSecond", 0);
		
		Log.d("mydebug", "MyQRCode onCreate 4");
		
		enableBorrowScanner = bundle.getString(ConstantClass.XML_ATTRIBUTE_ENABLE_BORROW_SCANNER);
		
		enableLibraryCard = bundle.getString(ConstantClass.XML_ATTRIBUTE_ENABLE_LIBRARY_CARD);

		libraryCardFormat = bundle.getString(ConstantClass.XML_ATTRIBUTE_LIBRARY_CARD_FORMAT);		
		
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.d("mydebug", "MyQRCode onCreateView 1");
		
		// Clears whatever the container still shows before the new layout is inflated.
		container.removeAllViews();

		
		Log.d("mydebug", "MyQRCode onCreateView 2");
		contentView = inflater.inflate(R.layout.hylib_my_qrcode, container,
				false);
		
		Log.d("mydebug", "MyQRCode onCreateView 3");
		MainTabActivity.setNavBarTitle(title);		
		
		getSherlockActivity().setTitle(title);
		getSherlockActivity().getSupportActionBar().setSubtitle(null);
		
		mainLayout = (RelativeLayout) contentView.findViewById(R.id.mainLayout);

		
		txtCountDown = (TextView) contentView.findViewById(R.id.txt_count_down);	

		// The label is hidden for now, but drawQRCode shows it again when a resource time limit
		// applies.
		if (timeLimitInSecond == 0)
			txtCountDown.setVisibility(View.GONE);				
		
		
		Log.d("mydebug", "MyQRCode onCreateView 4");
		ViewTreeObserver observer = mainLayout.getViewTreeObserver();
 
		// 等版面配置完成，才能取得 mainLayout 的寬高來畫條碼
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
			@Override
			public void onGlobalLayout() 
			{
				
				// The exact string "true" requires login, and so does a missing user id, since the
				// code is drawn from it; otherwise the code is drawn straight away.
				if ((needLogin != null && needLogin.equals("true")) || user.getId() == null) {
					// 需要登入
					if (user == null || user.getId() == null
							|| user.getPw() == null) {
						// User尚未登入
						ConstantClass.showLog("mydebug","needs to log in");
						showLoginDialog(true,false,null);

					} else {
						// User已登入
						ConstantClass.showLog("mydebug","user login OK");
						drawQRCode();
					}

				} else {
					// 因為不需要登入，所以直接產生條碼
					ConstantClass.showLog("mydebug","does't need to log in");
					drawQRCode();
				}
								
				// Removed after the first call so the code is drawn and the countdown started only
				// once, even though later layout passes still fire.
				mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			
		});

		return contentView;
	}
	
	@SuppressLint("SimpleDateFormat")
	private String generateEncodeText(String loggedInId)
	{
		// Builds "id~~yyyy/MM/dd HH:mm:ss;;NNNN", where NNNN is a four-digit checksum over the
		// Base64 form of the part before ";;".
		Date now = new Date();
		DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN);
		String timeStamp = sdf.format(now);
		
		String displayString = loggedInId + "~~" + timeStamp;
	    byte[] dataBytes;
	    String encodeText;

	    // Base64.DEFAULT wraps its output with a line feed (byte 10) every 76 characters and adds
	    // one at the end, and the loop below stops at the first one.
	    dataBytes = Base64.encode(displayString.getBytes(), Base64.DEFAULT);
	    
	    //加入校驗碼
	    int[] n = {13, 17, 19, 23, 29, 31, 37, 41, 43, 47};
	    int checkCode = 0;
	    for(int i=0;i < dataBytes.length;i++)
	    {
	    	if(dataBytes[i]==10)
	    	{break;	}
	    	else
	    	{
	    		// Each Base64 byte is weighted by a prime that cycles with its index, so bytes 0
	    		// and 10 both use 13 and byte 9 uses 47; the ASCII values stay small enough that
	    		// the int sum cannot overflow for one line.
	    		checkCode += dataBytes[i]*n[i%10];
	    		Log.d("TargetTypeHyLibMyQRCode", "n[陣列]："+n[i%10]);
	    	}
	    }
	    // Only the last four decimal digits are kept, and a remainder such as 123 is left-padded
	    // to "0123".
	    checkCode %= 10000;
	    String temp = String.valueOf(checkCode);
	    while(temp.length()<4)
	    {
	    	temp = "0"+temp;
	    }
	    encodeText = displayString+";;"+temp;
	    
		Log.d("mydebug", "generateEncodeText");
		return encodeText;
	}
	
	private void drawQRCode()
	{
		// Called only after layout, so these are real pixel sizes; the smaller side bounds the
		// code so it fits either orientation.
		int width = mainLayout.getWidth();
		int height = mainLayout.getHeight();
		
		int smallerDimension;
		if (width < height)
		{smallerDimension = width;}
		else
		{smallerDimension = height;}
		
		TextView txtLoggedInUser = (TextView) contentView.findViewById(R.id.txtLoggedInUser);
		txtLoggedInUser.setText(user.getId() + "(" + user.getUserName() + ")");

		//若是設定的 libraryCardFormat 是 barcode 的話，就產生條碼
		if("barcode".equals(libraryCardFormat)){
			// A barcode holds the raw user id only, with no timestamp or checksum.
			String barcodeContents = user.getId();
			
			//產生barcode時，希望寬是長的2倍做能做比較大的Bitmap
			Bitmap bitmap = encodeAsBitmap(barcodeContents, BarcodeFormat.CODE_128, smallerDimension*2, smallerDimension*1/2);
			ImageView myImage = (ImageView) contentView.findViewById(R.id.image_barcode);
			myImage.setImageBitmap(bitmap);
			myImage.setVisibility(View.VISIBLE);
		}else{
			String encodedText = "";
			
			if (useHyLibProductAlgorithm)
				encodedText = generateHyLibLibraryCardQRCode();
			else
				encodedText = generateEncodeText(user.getId());
			Log.d("mydebug", "encodedText = " + encodedText + "@1");
			
			// The QR code uses three quarters of the smaller side, e.g. 600 becomes 450, leaving a
			// margin around it.
			smallerDimension = (int) (smallerDimension * 3 / 4);
			new QRCodeEncoder(encodedText, null,
			        "TEXT_TYPE", null, smallerDimension);

			Bitmap bitmap = encodeAsBitmap(encodedText, BarcodeFormat.QR_CODE, smallerDimension, smallerDimension);
			
			ImageView myImage = (ImageView) contentView.findViewById(R.id.imageQRCode);
			myImage.setImageBitmap(bitmap);
			myImage.setVisibility(View.VISIBLE);
		}
		
		/* 設定校園卡使用時間 */
		int timeLimitDynamicInSecond = getActivity().getResources().getInteger(R.integer.timeLimitDynamicInSecond);
		//如果從主頁來的用主頁的 timeLimitInSecond
		//如果從主頁來的timeLimitInSecond is 0, 用資源裡的 timeLimitDynamicInSecond
		if (timeLimitInSecond > 0 || (timeLimitInSecond == 0 && timeLimitDynamicInSecond != 0)) {
			Log.d("TargetTypeMyQRCode", "timeLimitInSecond:"+timeLimitInSecond+",timeLimitDynamicInSecond:"+timeLimitDynamicInSecond);
			if (timeLimitInSecond == 0)
				timeLimitInSecond = timeLimitDynamicInSecond;
			txtCountDown.setVisibility(View.VISIBLE);
			setupCountDown();
		}		
		
		
		/* 亮度設為最大 */
		setBrightness(255); // set brightness to max
	}
	
	/** 圖書館二維條碼產生規則 */
	@SuppressLint("SimpleDateFormat")
	private String generateHyLibLibraryCardQRCode()
	{
		// Gives "HYAPP" + 14-digit timestamp + user id + the first eight characters of
		// NotificationService.getMD5 over the header resource, the same timestamp and the id.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		DateFormat.getDateInstance();
		Calendar cal = Calendar.getInstance();
		String timestamp = sdf.format(cal.getTime());
		
		String outputStr = "HYAPP" + timestamp + user.getId();
		
		// The header string takes part only in the hashed input and never appears in the returned
		// text.
		String hashStr = getActivity().getResources().getString(R.string.hash_header) + timestamp + user.getId();
		
		outputStr += NotificationService.getMD5(hashStr.getBytes()).substring(0,8);
		
		Log.d("mydebug", "outputStr = " + outputStr);
		Log.d("TargetTypeHyLibMyQRCode","hash_header = " +getActivity().getResources().getString(R.string.hash_header));
				
		return outputStr;
	}
	
	/** Write the bitmap as QR Code */
	private Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight)
	{
		// ZXing returns a BitMatrix that may be larger than the requested size; its own width and
		// height set the bitmap size.
		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix result = null;
		
		try {
	        result = writer.encode(contents, format, desiredWidth, desiredHeight);
	    } catch (WriterException e) {
	    	e.printStackTrace();
	    }
		
	    int width = result.getWidth();
	    int height = result.getHeight();
	    int[] pixels = new int[width * height];
	    
	    for (int y = 0; y < height; y++) {
	    	// Pixels are stored row by row, so cell (x, y) goes to index y * width + x, the layout
	    	// that setPixels expects with stride width.
	    	int offset = y * width;
	    	
	    	for (int x = 0; x < width; x++) {
	    		pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
	    	}
	    }

	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	    
	    return bitmap;
	 }

	/**
	 * @param stayHere
	 *            true=留在原畫面 false=返回原來的Fragment或主頁
	 * */
	public void showLoginDialog(boolean showMsg, final boolean stayHere, final MenuItem item) {
		LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
		final View login_view = dialogInflater.inflate(R.layout.login_dialog,null);
		// Saved credentials are read from tmp.data in the app's private files directory, and
		// LoginSynchronizeTask receives the keep flag that controls saving them.
		String encryTargetFilePath = getActivity().getFilesDir().getAbsolutePath() + "/" + "tmp.data";
		ConstantClass.showLog("encryTargetFilePath", encryTargetFilePath);
		final CheckBox keepCb = (CheckBox) login_view.findViewById(R.id.keepCb);
		String forgetPasswordURL = getActivity().getString(R.string.website_forget_pw);

		if ((forgetPasswordURL != null) & (forgetPasswordURL.length() > 0)) {
			TextView forgetPwdTextView = (TextView) login_view.findViewById(R.id.forgetPwd);
			forgetPwdTextView.setVisibility(View.VISIBLE);
			forgetPwdTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String url = getActivity().getString(R.string.website_forget_pw);
					Intent forgetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(forgetIntent);
				}
			});
		}

		File tmpFile = new File(encryTargetFilePath);

		if (tmpFile.exists()) {
			byte[] dataByte = CommonDAO.readFile(tmpFile);

			try {
				String tmp = new String(CommonDAO.decrypt(dataByte));
				// The limit of 2 splits only at the first comma, so the account is the text before
				// it and the password keeps any later commas; if decrypting fails, the exception
				// is logged and the fields stay empty.
				String[] data = tmp.split(",", 2);

				((EditText) login_view.findViewById(R.id.account)).setText(data[0]);
				((EditText) login_view.findViewById(R.id.pw)).setText(data[1]);
				keepCb.setChecked(true);
			}
			catch (Exception e) {e.printStackTrace();}
		}

		final Context context = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.hylib_login_certain);
		builder.setView(login_view);
		builder.setCancelable(false);
		builder.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the search key so it cannot interrupt the non-cancelable
				// dialog.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				else {
					return false;
				}
			}
		});

		builder.setPositiveButton(R.string.hylib_login_certain, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String account = ((EditText) login_view.findViewById(R.id.account)).getText().toString();
				String pw = ((EditText) login_view.findViewById(R.id.pw)).getText().toString();
				ConstantClass.showLog("account pw", account);
				String loginAction = "ReaderInfoModel" + ":" + "ReaderLogin";
				// The request action is ConstantClass.APP_DATA_SOURCE followed by
				// "ReaderInfoModel:ReaderLogin".
				final LoginSynchronizeTask loginTsk = new LoginSynchronizeTask(getActivity(), account, pw, ConstantClass.APP_DATA_SOURCE + loginAction, true, keepCb.isChecked());
				loginTsk.addAsyncTaskListener(new IAsyncTaskListener() {
					@Override
					public void onPostExecute() {
						// On failure nothing happens, and the positive button has already
						// dismissed the dialog, so the screen stays without a code until it is
						// opened again.
						if (loginTsk.isLoginSuccess()) {
							if (User.getUser().getDispMsg() != null && User.getUser().getDispMsg().length() > 0) {
								new AlertDialog.Builder(getActivity()).setMessage("Hello ~ " + User.getUser().getUserName() + "\n" + User.getUser().getDispMsg())
										.setPositiveButton(R.string.common_confirm, 
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {}
										}).show();

								ConstantClass.showLog("user count", User.getUser().getNotiCount()+".....");
								if (User.getUser().getNotiCount() > 0) {
									MainTabActivity.resetTabView(User.getUser().getNotiCount(), true);
								}
							}
							
							if (item != null) {
								item.getSubMenu().close();
							}
							
							// GCM 註冊
							Thread thread = new Thread()
							{
							      public void run() {
							    		GCMServerUtilities.registerWithUserId(context, account);
							      }
							};
							thread.start();
							
							// Draws with the freshly logged-in User, the same path onGlobalLayout
							// takes when login is not needed.
							drawQRCode();
						}
					}
				});
				loginTsk.execute();
			}
		});
		builder.setNegativeButton(R.string.hylib_login_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// stayHere true keeps the screen; otherwise cancelling leaves it by popping the
				// back stack or, when the stack is empty, switching to the first tab.
				if (stayHere) {
					dialog.dismiss();
					
					if(item != null && item.getSubMenu()!=null)
						item.getSubMenu().close();
				} 
				else {
					if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
						getActivity().getSupportFragmentManager().popBackStack();
					else {
						ConstantClass.showLog("login cancel", "cancel");
						MainTabActivity.mTabHost.setCurrentTab(0);
					}
				}
			}
		});

		builder.create().show();
	}	
	
	/**
	 * Formats seconds as [h:]mm:ss, so 3725 becomes "1:02:05" and 65 becomes "01:05"; hours are
	 * added only from 3600 upward and are not padded.
	 */
	private String readableTime(long sec)
	{
		String str = "";
		long hour = 0,min = 0;
		if(sec >= 3600)
		{
			hour = Math.round(Math.floor(sec/3600));
			str += hour+":";
		}
		sec = sec - hour * 3600;
		min = Math.round(Math.floor(sec/60));
		
		str += addZero(min)+":";
		
		str += addZero(sec % 60);
		
		return str;
	}
	
	private String addZero(long n)
	{
		return n < 10 ? "0"+n : String.valueOf(n);
	}
	
	private  void setupCountDown()
	{

		// Elapsed time is measured from this moment, not counted in ticks, so late or skipped
		// timer messages do not drift the display.
		startTime = new Date();
		
		countDownHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				Date nowTime = new Date();
				
				long diff = nowTime.getTime() - startTime.getTime();
				long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
				
				// When the limit is reached, the timer is cancelled and the fragment is popped;
				// with a 60-second limit, 15 seconds elapsed shows "00:45".
				if(diffSeconds >= timeLimitInSecond)
				{
					if(countDownTimer != null)
					{
						countDownTimer.cancel();
						getFragmentManager().popBackStack();
					}
				}
				else
				{
					txtCountDown.setText("剩餘可用時間 " + readableTime(timeLimitInSecond - diffSeconds));
				}
			}
		};

		timerTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				countDownHandler.sendMessage(message);
			}
		};
		
		countDownTimer = new Timer();
		// Ticks start at once and repeat every 200 ms, so the shown seconds change within a fifth
		// of a second.
		countDownTimer.schedule(timerTask, 0, (long) 200.0);
    	
    }

	private void setBrightness(int screenBrightness) // 0~255
	{
		try
		{
			// The current system value is saved first, so onDestroy can pass it back.
			systemBrightness = Settings.System.getInt(getActivity().getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
			Log.d("TargetTypeHyLibMyQRCode","目前亮度:" + systemBrightness);
			
			screenBrightness = Math.max(Math.min(screenBrightness,255),0);
			WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
			// Only this window is overridden: the 0–255 value is clamped and scaled to the 0–1
			// range, e.g. 128 becomes about 0.502.
			lp.screenBrightness = screenBrightness / 255.0f;
			getActivity().getWindow().setAttributes(lp);
			Log.d("TargetTypeHyLibMyQRCode","調整後亮度:" + screenBrightness);
		}
		catch (Exception e)
		{
			Log.e("TargetTypeHyLibMyQRCode",e.getMessage(),e);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		//將亮度調回原來亮度
		if (systemBrightness >= 0)
			setBrightness(systemBrightness);
		
		if(countDownTimer != null)
		{
			// Stops the ticks so the handler does not pop the back stack after the fragment is
			// gone.
			countDownTimer.cancel();
		}
	}	


}
