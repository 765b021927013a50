/*
 * Startup screen that prepares the assets and checks for an app upgrade before handing over to the
 * home screen. onCreate positions the progress widgets, stores the screen size, sends the upgrade
 * request, starts the copyTimer thread and, when enabled, syncs branch data. The thread may
 * register for GCM, then copies the asset folder to external storage and reports progress to
 * mHandler. It then calls leaveIndexCheckAfterUpgradeChecked, which starts a 200 ms timer that
 * polls checkUpgradeStatusHandler. Navigation happens only once a poll sees upgradeChecked true,
 * which httpDataGotten, remindVersionUpgrade or the upgrade dialog set, so the screen leaves only
 * after both the copy thread and the upgrade check have finished.
 */
package jaltetix.phone.gip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import jaltetix.phone.gcm.GCMServerUtilities;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.lbs.BranchLibrary;
import jaltetix.phone.hylib.lbs.KeepSiteInfoDAO;
import jaltetix.phone.hylib.lbs.KeepSiteInfoSynchronizeTask;
import jaltetix.phone.utils.FileUtil;
import jaltetix.phone.utils.NetworkTool;
import jaltetix.phone.utils.NetworkToolResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexCheck extends Activity implements NetworkToolResponse {

	private ProgressBar myProgressBar;
	private ProgressBar myProgressCircleBar;
	private int myProgress = 0;

	/**
	 * Stays true until one asset copy fails. After that, copyFileOrDir skips the remaining entries
	 * and the thread saves COPY_FILE_STATE as true, so the next launch copies again.
	 */
	private boolean copyState = true;

	private String copyFileStr = "COPY_STATE";
	/**
	 * Whether this launch copies the assets. It starts from COPY_FILE_STATE, whose default of true
	 * makes a first launch copy, and copyTimer forces it true when the app folder is missing or
	 * the version code has risen.
	 */
	private boolean recordCopyFileState;
	/**
	 * Version code saved in APP_VERSION by an earlier launch, or 0 when none was saved.
	 */
	private int versionCode = 0;
	/**
	 * Denominator of the progress percentage in mHandler message 2, seeded from
	 * ConstantClass.APP_FOLDER_File_COUNT by initConstant.
	 */
	private int fileCount;

	private Context mContext;
	private NavigationBar navigationBar;
	private SharedPreferences fileCopyPref;
	
	private AsyncTask<Void, Void, Void> mRegisterTask;

	/* 判斷upgrade check http request是否結束 */
	public boolean upgradeChecked;
	
	/**
	 * Stays null until leaveIndexCheckAfterUpgradeChecked creates it; a non-null value marks that
	 * polling has started.
	 */
	private Timer checkUpgradeTimer;
	private Handler checkUpgradeStatusHandler;
	private TimerTask upgradeTimerTask;

	private String regId;

	public boolean isVisible;
	private String fisrtNode;

	/**
	 * Set in onDestroy under the same lock that leaveIndexCheckAfterUpgradeChecked holds, so no
	 * timer can start after teardown.
	 */
	private boolean destroyed;
	
	/**
	 * The call order matters. initConstant fills ConstantClass and fileCount before copyTimer
	 * reads them, and checkUpgrade builds upgradeTimerTask before the thread can schedule it
	 * through leaveIndexCheckAfterUpgradeChecked.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantClass.showLog("IndexCheck", "onCreate");

		setContentView(R.layout.index_check);

		fileCopyPref = getSharedPreferences("USER_SETTING", MODE_PRIVATE);
		recordCopyFileState = fileCopyPref.getBoolean("COPY_FILE_STATE", true);
		ConstantClass.showLog("IndexCheck", "recordCopyFileState:" + recordCopyFileState);
		recordCopyFileState = fileCopyPref.getBoolean("COPY_FILE_STATE", true);

		//取得目前程式版本號
		PackageInfo packageInfo;
		try {
			packageInfo = getApplicationContext().getPackageManager().getPackageInfo(
					getApplicationContext().getPackageName(), 0);
			// If the lookup fails, the exception is only printed and CURRENT_VERSION_NAME keeps
			// whatever value it had.
			ConstantClass.CURRENT_VERSION_NAME = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The layout is adjusted only for the gip_sef asset set. The widget used this launch gets
		// a top margin of round(height / 2.77): a 1920 px screen gives round(693.14) = 693, and
		// the circle sits 20 px higher, at 673.
		if (getApplicationContext().getString(R.string.assets_folder).equalsIgnoreCase("gip_sef")) {
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int height = metrics.heightPixels;
			int widthPixels = metrics.widthPixels;
			int dataReadyPositon = (int) Math.round(height / 2.77);

			// A copy will run, so the linear bar is moved into place and the circle is hidden.
			// Otherwise the circle is moved and the text is placed below it.
			if (recordCopyFileState) {
				ProgressBar progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
				RelativeLayout.LayoutParams params_bar = (RelativeLayout.LayoutParams) progress_bar
						.getLayoutParams();

				params_bar.setMargins(0, dataReadyPositon, 0, 0); // substitute parameters
																														// for left, top, right, bottom
				progress_bar.setLayoutParams(params_bar);

				ProgressBar progress_circle_bar = (ProgressBar) findViewById(R.id.progress_circle_bar);
				progress_circle_bar.setVisibility(View.INVISIBLE);
			} else {
				ProgressBar progress_circle_bar = (ProgressBar) findViewById(R.id.progress_circle_bar);
				RelativeLayout.LayoutParams params_circle_bar = (RelativeLayout.LayoutParams) progress_circle_bar
						.getLayoutParams();

				params_circle_bar.setMargins(0, dataReadyPositon - 20, 0, 0); // substitute parameters for left, top, right, bottom
				progress_circle_bar.setLayoutParams(params_circle_bar);

				TextView progress_bar_text = (TextView) findViewById(R.id.progress_bar_text);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progress_bar_text
						.getLayoutParams();

				// Add a rule to the LayoutParams
				params.addRule(RelativeLayout.BELOW, R.id.progress_circle_bar);

				// Set the LayoutParams
				progress_bar_text.setLayoutParams(params);
			}

		}
		// Defaults to 0 when nothing is saved; copyTimer compares this value with the installed
		// version to decide on a fresh copy.
		versionCode = fileCopyPref.getInt("APP_VERSION", 0);
		ConstantClass.showLog("IndexCheck", "version:" + versionCode);

		mContext = this;
		initConstant();

		ConstantClass.showLog("ConstantClass.SCREEN_HEIGHT", "" + ConstantClass.SCREEN_HEIGHT);
		ConstantClass.showLog("ConstantClass.SCREEN_WIDTH", "" + ConstantClass.SCREEN_WIDTH);

		checkUpgrade();

		copyTimer.start();
		
		/* 準備LBS資料 */
		prepareLBSData();
	}

	/**
	 * Builds the polling handler and its timer task, then sends the upgrade request, whose reply
	 * reaches httpDataGotten with tag "upgrade". The handler is created on the main thread during
	 * onCreate, so its navigation runs there even though the Timer thread sends the messages.
	 */
	private void checkUpgrade() {
		checkUpgradeStatusHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.d("upgrade", "upgradeChecked = " + upgradeChecked);
				// A tick that arrives before upgradeChecked is true does nothing. The timer keeps
				// sending one every 200 ms until a tick finds the flag set.
				if (upgradeChecked) {
					checkUpgradeTimer.cancel();
					// Ticks the timer posted before it was cancelled would navigate again.
					removeMessages(1);
					GetXmlRoot.getInstance().reset();
					Element root = GetXmlRoot.getInstance().getRoot(getApplicationContext());
					NavigationBar navigationBar = NavigationBar.getNavigationBar();
					ConstantClass.showLog("navigationBar.getDisplayGridHome()!!!",
							navigationBar.getDisplayGridHome() + "");
					// The text "false" opens the tab screen at the first menu node; any other
					// value opens IndexPage.
					if (navigationBar.getDisplayGridHome().toString().equals("false")) {
						ConstantClass.showLog("getDisplayGridHome", "false");

						// get the first node's id
						fisrtNode = null;

						NodeList MenuNodeList = root.getElementsByTagName("Menu");
						// The outer loop stops once an id is found. fisrtNode therefore ends as
						// the id of the first element child of the first Menu that has one, or null
						// when no Menu has element children.
						for (int i = 0; i < MenuNodeList.getLength() && fisrtNode == null; i++) {
							NodeList nodeNodeList = MenuNodeList.item(i).getChildNodes();

							for (int j = 0; j < nodeNodeList.getLength(); j++) {
								Node node = nodeNodeList.item(j);

								if (node.getNodeType() == Node.ELEMENT_NODE) {
									Element nodeElement = (Element) node;
									fisrtNode = nodeElement.getAttribute("id");
									break;
								}
							}
						}

						gotoMainTabActivity(fisrtNode);
					} else {
						gotoIndexPageActivity();
					}

					super.handleMessage(msg);
				}
			}
		};

		// Runs on the Timer's own thread, so it only posts message 1 to the main-thread handler
		// and never touches views.
		upgradeTimerTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				checkUpgradeStatusHandler.sendMessage(message);
			}
		};

		String url = getString(R.string.upgrade_check_url);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("OS", "Android");
		params.put("packageName", getApplicationContext().getPackageName());
		NetworkTool networkTool = new NetworkTool();
		networkTool.delegate = this;
		networkTool.tag = "upgrade";
		// The tag "upgrade" is how httpDataGotten picks this reply out.
		networkTool.getJSONData(url, "GET", params);
	}
	
	/**
	 * Runs only when isOpenLBS is "true", in any letter case. The listener replaces the stored
	 * branches with the downloaded list unless the link status is "fail" or the list is null. An
	 * empty list clears the table and inserts nothing.
	 */
	private void prepareLBSData() {
		if (getResources().getString(R.string.isOpenLBS).equalsIgnoreCase("true")) {

			// download and update KeepSiteInfo
			final KeepSiteInfoSynchronizeTask task = new KeepSiteInfoSynchronizeTask();
			task.addAsyncTaskListener(new IAsyncTaskListener() {
				@Override
				public void onPostExecute() {
					if (!task.getLinkStatus().equals("fail")) {
						final List<BranchLibrary> branchList = task.getBranchList();
						if (branchList != null) {
							KeepSiteInfoDAO keepSiteInfoDAO = new KeepSiteInfoDAO(IndexCheck.this);
							if (keepSiteInfoDAO.findBranchLibrarySize() > 0) {
								keepSiteInfoDAO.deleteAll();
							}
							// insert data
							for (int i = 0; i < branchList.size(); i++) {
								keepSiteInfoDAO.insert(branchList.get(i));
							}
						}
					}
				}
			});
			task.execute();
		}
	}

	private void initConstant() {
		getScreenSize();
		ConstantClass.init(IndexCheck.this);
		fileCount = ConstantClass.APP_FOLDER_File_COUNT;
	}

	/**
	 * Runs upgradeTimerTask at once and then every 200 ms on a new Timer, at most once and not
	 * after this screen is destroyed.
	 */
	private synchronized void leaveIndexCheckAfterUpgradeChecked() {
		// Both the copy thread and mHandler message 5 can call this, so the null check stops a
		// second Timer from starting. The destroyed flag, set under the same lock in onDestroy,
		// stops a start after teardown.
		if (checkUpgradeTimer != null || destroyed) {
			return;
		}
		checkUpgradeTimer = new Timer();
		checkUpgradeTimer.schedule(upgradeTimerTask, 0, 200);
	}

	// go to mainTabActivity
	public void gotoMainTabActivity(String firstNodeId) {
		// When this screen was started with action "notification", in any letter case, the new
		// intent gets action NOTIFICATION and copies TARGET_ID, TARGET_TYPE and MESSAGE for the
		// next screen. The bundle always carries the node id and position 0.
		Intent intent;
		// 如果是從gcm來的Notification訊息
		if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("notification")) {
			intent = new Intent("NOTIFICATION");

			intent.putExtra("TARGET_ID", getIntent().getStringExtra("TARGET_ID"));
			intent.putExtra("TARGET_TYPE", getIntent().getStringExtra("TARGET_TYPE"));
			intent.putExtra("MESSAGE", getIntent().getStringExtra("MESSAGE"));
		} else {
			intent = new Intent();
		}

		Bundle bundle = new Bundle();
		bundle.putString("id", firstNodeId);

		bundle.putInt("position", 0);

		try {
			// Each branch finishes this screen after starting the next one, so back does not
			// return here. If starting fails, the exception is only logged and this screen stays
			// open.
			if (ConstantClass.shouldDisplayGuide) {
				// 傳給guide要跳回的activity
				bundle.putString("StartActivity", "MainTabActivity");

				intent.putExtras(bundle);
				intent.setClass(IndexCheck.this, Guide.class);
				startActivity(intent);
				IndexCheck.this.finish();
			} else {
				intent.putExtras(bundle);
				intent.setClass(IndexCheck.this, MainTabActivity.class);
				startActivity(intent);
				IndexCheck.this.finish();
			}
		} catch (Exception ex) {
			Log.e("mydebug", "exception @ gotoMainActivity:" + ex.getLocalizedMessage());
		}
	}

	// go to indexPageActivity
	public void gotoIndexPageActivity() {
		ConstantClass.showLog("gotoIndexPageActivity in trunk", "true");
		Intent intent = new Intent();
		intent.setClass(IndexCheck.this, IndexPage.class);
		startActivity(intent);
		this.finish();

	}

	// 註冊Google Cloud Message Service
	private void getRegId() {
		// 確認有無空值
		checkNotNull(ConstantClass.SERVER_URL, "SERVER_URL");
		// A missing SERVER_URL or SENDER_ID throws NullPointerException; because this runs inside
		// copyTimer, its catch turns that into an early call to
		// leaveIndexCheckAfterUpgradeChecked.
		checkNotNull(ConstantClass.SENDER_ID, "SENDER_ID");

		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);
		// 可以查看其正確性
		GCMRegistrar.checkManifest(this);
		// An empty id means the device is not registered with GCM, so registration starts.
		// Otherwise, if the app server does not know the id yet, an AsyncTask registers it there
		// and unregisters from GCM when that fails.
		regId = GCMRegistrar.getRegistrationId(mContext);
		ConstantClass.showLog("de", "=========regId===================" + regId );
		ConstantClass.TOKEN = regId;
		if (regId.equals("")) {
			// Automatically registers application on startup.
			ConstantClass.showLog("de", "regId is tmp!!!  GCMRegistrar.register");
			ConstantClass.showLog("de", "register(" +ConstantClass.SENDER_ID + ")");
			GCMRegistrar.register(mContext, ConstantClass.SENDER_ID);

		} else {
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(mContext)) {
				// Skips registration.
				ConstantClass.showLog("de", "=========isRegisteredOnServer===================");
			} else {
				ConstantClass.showLog("de", "QQQQQQ=" + regId);
				Looper.prepare();
				final Context check = mContext;
				// Try to register again, but not on the UI thread.
				// It's also necessary to cancel the thread onDestroy(),
				// hence the use of AsyncTask instead of a raw thread.
				mRegisterTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						ConstantClass.showLog("de", "=========doInBackground===================");
						boolean registered = GCMServerUtilities.register(check, regId);
						ConstantClass.showLog("de", "registered=" + registered);
						// At this point all attempts to register with the app
						// server failed, so we need to unregister the device
						// from GCM.
						if (!registered) {
							Log.e("IndexCheck", "unregister");
							GCMRegistrar.unregister(check);
						}
						ConstantClass.showLog("registered", registered + "");
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mRegisterTask = null;
						GCMRegistrar.isRegisteredOnServer(check);
					}

				};
				mRegisterTask.execute(null, null, null);

			}

		}
	}

	/**
	 * Recursively copies an asset path to the same relative path under external storage.
	 * assetManager.list returns an empty array for a file, and for an empty folder too, so both go
	 * to copyFile. Otherwise the folder is created, each child is handled in turn while copyState
	 * is true, a .nomedia marker is written, and test.txt is created in the app's private files.
	 * An IOException shows a toast and is logged.
	 */
	private void copyFileOrDir(String path) {

		AssetManager assetManager = this.getAssets();
		String assets[] = null;
		try {
			assets = assetManager.list(path);
			if (assets.length == 0) {
				ConstantClass.showLog("path", path);
				// dirFile names the target file. A regular file there is deleted before the copy,
				// and only while no copy has failed.
				File dirFile = new File(Environment.getExternalStorageDirectory() + "/" + path);
				if (copyState) {
					if (dirFile.isFile()) {
						dirFile.delete();
					}
					copyFile(path);
				}
			} else {
				String fullPath = Environment.getExternalStorageDirectory() + "/" + path;
				File dir = new File(fullPath);
				if (!dir.exists())
					dir.mkdir();
				for (int i = 0; i < assets.length; ++i) {
					if (copyState) {
						copyFileOrDir(path + "/" + assets[i]);
					}
				}

				try {
					// 寫入nomedia檔
					String newFileName = fullPath + "/" + ".nomedia";
					FileOutputStream out = new FileOutputStream(newFileName);
					// The marker holds a single space byte; a failure to write it is logged
					// without stopping the copy.
					byte[] buff = { 0x20 };
					out.write(buff, 0, 1);
					out.flush();
					out.close();

				} catch (Exception ex) {
					Log.e("nomedia", "write nomedia file error:" + ex.getLocalizedMessage());
				}

				// Created once a folder finishes, if it is not there yet. A failure to create it
				// throws IOException to the outer catch.
				File checkCopyFile = getFileStreamPath("test.txt");

				if (!checkCopyFile.exists()) {
					checkCopyFile.createNewFile();

				}

			}
		} catch (IOException ex) {
			ConstantClass.showToast(this, ex.getMessage());
			ConstantClass.showLog("tag", "I/O Exception:" + ex);
		}
	}

	/**
	 * Streams one asset to external storage in 1024-byte chunks. Success posts message 2 to
	 * advance the bar. Any exception clears copyState and posts message 5, so the copy stops and
	 * the next launch copies again.
	 */
	private void copyFile(String filename) {
		AssetManager assetManager = this.getAssets();

		InputStream in = null;
		OutputStream out = null;
		String newFileName = null;
		try {
			in = assetManager.open(filename);
			newFileName = Environment.getExternalStorageDirectory() + "/" + filename;
			// Some AssetManagers list a folder's files with their sub-paths, so the copy can reach
			// a file before its folder: the folder is made here.
			new File(newFileName).getParentFile().mkdirs();
			out = new FileOutputStream(newFileName);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;

			Message msg = new Message();
			msg.what = 2;
			mHandler.sendMessage(msg);
		} catch (Exception e) {
			copyState = false;
			Message msg = new Message();
			msg.what = 5;
			mHandler.sendMessage(msg);
			ConstantClass.showLog("IndexCheck copyFile", "Exception:" + e.getMessage());

		}
	}

	/**
	 * Adds the entry counts of path and of every folder below it to fileCount, posting message 2
	 * for each non-empty folder. A file lists as empty and adds nothing.
	 */
	private void getTotalFile(String path) {
		String assets[] = null;
		AssetManager assetManager = this.getAssets();
		try {
			assets = assetManager.list(path);
			if (assets.length > 0) {
				fileCount += assets.length;
				ConstantClass.showLog("fileCount", fileCount + "");

				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);
				for (int i = 0; i < assets.length; ++i) {
					getTotalFile(path + "/" + assets[i]);
				}
			}
		} catch (IOException ex) {
			ConstantClass.showToast(this, ex.getMessage());
			ConstantClass.showLog("tag", "I/O Exception:" + ex);
		}

	}

	/**
	 * Runs on the main thread and makes every view update for the copy: 1 sets the background
	 * image, 2 advances the bar, 3 shows the bar, 4 hides the circle, and 5 reports a failed copy.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ImageView bg = (ImageView) findViewById(R.id.bg);
				Drawable bgImg = ConstantClass.getDrawable(mContext, "images/bg01.png");
				bg.setImageDrawable(bgImg);
				break;
			case 2:
				// Each copied file adds one. With fileCount 40 and myProgress 10, the bar shows 10
				// * 100 / 40 = 25 percent, since integer division rounds down.
				myProgress += 1;
				int i = 100 / fileCount;
				int persent = myProgress * 100 / fileCount;
				myProgressBar.setProgress(persent);
				ConstantClass.showLog("myProgress", myProgress + "," + persent);

				break;
			case 3:
				// Message 3 has to arrive before the first message 2, because message 2 uses the
				// bar stored here. copyTimer sends 3 before copyFileOrDir starts.
				myProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
				myProgressBar.setVisibility(View.VISIBLE);
				myProgressBar.setProgress(myProgress);
				break;
			case 4:
				myProgressCircleBar = (ProgressBar) findViewById(R.id.progress_circle_bar);
				myProgressCircleBar.setVisibility(View.INVISIBLE);
				break;
			case 5:
				// copy不完全
				ConstantClass.showLog("555555555", "!false");
				// Saving true makes the next launch copy again. Leaving here may come before the
				// thread's own call to leave, and the guard in leaveIndexCheckAfterUpgradeChecked
				// turns the second call into a no-op.
				fileCopyPref.edit().putBoolean("COPY_FILE_STATE", true).commit(); // 設定此為true，下次啟動再複製

				ConstantClass.showToast(mContext, getString(R.string.sdcard_no_space));
				leaveIndexCheckAfterUpgradeChecked();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Background thread started from onCreate. It sets the background image, registers for GCM
	 * when OPEN_GCM is "true", the Google services package exists and the network is up, pauses
	 * one second, and copies when external storage exists. It ends with
	 * leaveIndexCheckAfterUpgradeChecked, which the catch also calls on any exception.
	 */
	private Thread copyTimer = new Thread(new Runnable() {

		public void run() {
			try {
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessage(msg);

				if (ConstantClass.OPEN_GCM.equals("true") && checkPackageNameExist("com.google.android.gsf")
						&& ConstantClass.haveInternet(mContext)) {
					ConstantClass.showLog("getRegId", "start");
					getRegId();
					ConstantClass.showLog("getRegId", "end");
				}

				// 先SLEEP一秒
				SystemClock.sleep(1000);

				if (ConstantClass.haveSdCard()) {
					
					ConstantClass.showLog("copyFileOrDir", "start");
					ConstantClass.showLog("fileCount", fileCount + "");

					String fullPath = Environment.getExternalStorageDirectory().getPath() + "/"
							+ ConstantClass.APP_FOLDER_NAME;
					Log.d("de", "fullPath: " + fullPath);
					File dirFile = new File(fullPath); // path就是你要檢查的路經

					msg = new Message();
					msg.what = 4;
					mHandler.sendMessage(msg);

					// Without the app folder the copy runs, whatever COPY_FILE_STATE said.
					if (!dirFile.isDirectory()) {
						/*
						 * 如果主資料夾沒有，無論版本資訊如何都應該進行檔案複製。
						 */
						recordCopyFileState = true;
					}

					// 如果版本大於之前版本程式就要更新assets檔案
					if (versionCode < ConstantClass.getSoftwareVersion(mContext)) {

						// A higher installed version forces a copy, and when delete_folder is
						// "true" the old folder is removed first. The new version is saved at
						// once, so the next launch does not repeat this even if the copy fails;
						// COPY_FILE_STATE then handles the retry.
						if (getString(R.string.delete_folder).equals("true") && dirFile.isDirectory()) {
							// do delete
							boolean result = FileUtil.deleteDirectory(dirFile);
							ConstantClass.showLog("deleteDirectory result", result + "");
						}

						recordCopyFileState = true;
						fileCopyPref.edit().putInt("APP_VERSION", ConstantClass.getSoftwareVersion(mContext))
								.commit();

					}

					if (recordCopyFileState) {

						msg = new Message();
						msg.what = 3;
						mHandler.sendMessage(msg);

						// 開始copy assets檔案
						copyFileOrDir(ConstantClass.APP_FOLDER_NAME);
						
						// The guide is shown only after a launch that copied, and only when
						// should_display_guide is set.
						if( mContext.getResources().getBoolean(R.bool.should_display_guide) ){
							ConstantClass.shouldDisplayGuide = true;							
						}
						
					}

					// COPY_FILE_STATE is saved as the opposite of copyState: false after a full
					// copy or when no copy ran, true after a failure.
					if (copyState) {
						fileCopyPref.edit().putBoolean("COPY_FILE_STATE", false).commit(); // 設定此為false，下次啟動不再複製
					} else {
						fileCopyPref.edit().putBoolean("COPY_FILE_STATE", true).commit(); // 設定此為true，下次啟動再複製
					}

					
					ConstantClass.showLog("copyFileOrDir", "end");

					// 寫入nomedia檔----------------------------------------------------------------------------------------------------
					String newFileName = fullPath + "/" + ".Nomedia";
					FileOutputStream out = new FileOutputStream(newFileName);
					byte[] buff = new byte[1];
					buff[0] = 0x20;
					out.write(buff, 0, 1);
					out.flush();
					out.close();
					Log.e("nomedia", "nomedia @ fullPath:" + fullPath);
					// ---------------------------------------------------------------------------------------------------------------------------------------
				} // if(have external storage)
				leaveIndexCheckAfterUpgradeChecked();
			} catch (Exception e) {
				e.printStackTrace();
				leaveIndexCheckAfterUpgradeChecked();
			}
		}
	});

	/**
	 * The lock pairs with leaveIndexCheckAfterUpgradeChecked. The timer is cancelled and queued
	 * polls are removed, so no navigation runs after the screen is gone. The GCM cleanup uses the
	 * registration conditions without the network check.
	 */
	@Override
	protected void onDestroy() {

		synchronized (this) {
			destroyed = true;
			if (checkUpgradeTimer != null) {
				checkUpgradeTimer.cancel();
			}
		}
		checkUpgradeStatusHandler.removeMessages(1);

		if (ConstantClass.OPEN_GCM.equals("true") && checkPackageNameExist("com.google.android.gsf")) {

			if (GCMRegistrar.isRegisteredOnServer(this)) {
				ConstantClass.showLog("isRegisteredOnServer", "isRegisteredOnServer");
				if (getString(R.string.show_gcm_register_state).equals("true")) {
					ConstantClass.showToast(mContext, "isRegisteredOnServer:" + regId);
				}

			}

			mHandler.removeCallbacks(copyTimer);

			ConstantClass.showLog("mRegisterTask", mRegisterTask + "");
			if (mRegisterTask != null) {
				boolean cancel = mRegisterTask.cancel(true);
				ConstantClass.showLog("mRegisterTask cancel", cancel + "");
			}
			GCMRegistrar.onDestroy(getApplicationContext());

		}
		super.onDestroy();
		ConstantClass.showLog("IndexCheck", "onDestroy");

	}

	/**
	 * Fail if the given object is null
	 */
	private void checkNotNull(Object reference, String name) {
		// The message comes from error_config, formatted with the name of the missing value.
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config, name));
		}
	}

	private void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ConstantClass.SCREEN_HEIGHT = dm.heightPixels;
		ConstantClass.SCREEN_WIDTH = dm.widthPixels;
	}

	/**
	 * Back finishes the screen. Every other key also returns true, so no key reaches the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			ConstantClass.showLog("Page", "onKeyDown");
			finish();
			return true;
		}
		return true;
	}

	@Override
	public void finish() {
		ConstantClass.showLog("IndexCheck", "finish");
		super.finish();
	}

	// google service is install?
	private boolean checkPackageNameExist(String packageName) {
		// Returns true when the package is installed. Otherwise the lookup throws
		// NameNotFoundException and pi stays null.
		PackageManager pm = this.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(packageName, PackageManager.GET_SERVICES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi != null;
	}

	@Override
	public void httpDataGotten(String url, String dataType, Object data, Object tag) {
		if (((String) tag).equals("upgrade")) {
			Log.d("mydebug", "dataType = " + dataType);
			JSONObject responseObj = (JSONObject) data;
			boolean handedOn = false;
			try {
				if (responseObj == null) {
					return;
				}

				boolean success = responseObj.getBoolean("success");

				if (!success) {
					return;
				}

				// A missing latestVersion throws JSONException, which the catch below takes, and
				// the finally then marks the check as done.
				String latestVersion = responseObj.getString("latestVersion");
				if (latestVersion != null) {
					handedOn = true;
					remindVersionUpgrade(latestVersion);
				}

				Log.d("upgrade", "latestVersion = " + responseObj.getString("latestVersion"));
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Set on every path once the tag matches, including a null response, success false
				// and a JSON error, so the polling handler is not left waiting on a bad reply. Once
				// the version is handed on, remindVersionUpgrade sets it, after the user's choice
				// when it shows the dialog.
				if (!handedOn) {
					upgradeChecked = true;
				}
			}
		}
	}

	/**
	 * Determine if given two version names, the 2nd is newer than the 1st.
	 * 
	 * @param curVersion
	 *            Current version name
	 * @param checkVersion
	 *            The version name needs to check
	 * @return true if the checkVersion is newer
	 */
	private boolean isNewVersion(String curVersion, String checkVersion) {
		Log.d("upgrade", "in isNewVersion(" + curVersion + ", " + checkVersion + ")");
		String[] curVersionComponents = curVersion.split("\\.");
		String[] checkVersionComponents = checkVersion.split("\\.");
		// Compares the dot-separated numeric parts from left to right, over the shorter length
		// only. "1.2.3" against "1.10" is true because 10 > 2. "1.2" against "1.2.1" is false
		// because only two parts are compared. A non-numeric part also makes the result false.
		int componentsCount = Math.min(curVersionComponents.length, checkVersionComponents.length);

		for (int i = 0; i < componentsCount; i++) {
			try {
				int curVersionPart = Integer.parseInt(curVersionComponents[i]);
				int checkVersionPart = Integer.parseInt(checkVersionComponents[i]);

				if (checkVersionPart > curVersionPart) {
					return true;
				}

				if (checkVersionPart < curVersionPart) {
					return false;
				}
			} catch (Exception ex) {
				Log.e("upgrade", "ex@isNewVersion(" + curVersion + ", " + checkVersion + "):"
						+ ex.getLocalizedMessage());
				return false;
			}
		}
		return false;
	}

	/**
	 * Reminder user to upgrade software version.
	 * 
	 * @param storeVersionName
	 *            The version name referred from Google Play store
	 */
	private void remindVersionUpgrade(String storeVersionName) {
		// The dialog shows only if the store version is newer than the installed one and one of
		// these holds: no version was recorded, the store version is newer than the recorded one,
		// or remindAgain is still set. Showing it records the version with remindAgain true. The
		// negative button clears remindAgain, so the same version is not offered again, while a
		// later version resets that choice. Each exit, each button and cancel sets upgradeChecked.
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			String curVersionName = packageInfo.versionName;
			ConstantClass.CURRENT_VERSION_NAME = curVersionName;

			Log.d("upgrade", "remindVersionUpgrade(" + storeVersionName + ")");
			if (!isNewVersion(curVersionName, storeVersionName)) {
				upgradeChecked = true;
				return;
			}

			SharedPreferences upgradeRemind = mContext.getSharedPreferences("upgradeRemind", Context.MODE_PRIVATE);
			final SharedPreferences.Editor upgradeRemindEditor = upgradeRemind.edit();
			String knownLatestVersion = upgradeRemind.getString("knownLatestVersion", null);
			boolean needsRemind;
			if (knownLatestVersion == null) {
				needsRemind = true;
			} else if (isNewVersion(knownLatestVersion, storeVersionName)) {
				needsRemind = true;
			} else {
				needsRemind = upgradeRemind.getBoolean("remindAgain", false);
			}

			Log.d("upgrade", "needsRemind = " + needsRemind);
			if (needsRemind) {
				upgradeRemindEditor.putString("knownLatestVersion", storeVersionName);
				upgradeRemindEditor.putBoolean("remindAgain", true);
				upgradeRemindEditor.commit();

				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
				dialogBuilder.setTitle("更新確認");
				dialogBuilder.setMessage("新版本 " + storeVersionName + " 已上架，您要更新嗎？");
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						upgradeChecked = true;
					}
				});
				dialogBuilder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d("upgrade", "click 立即更新");
						Intent goMarket = new Intent(Intent.ACTION_VIEW);
						goMarket.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
						startActivity(goMarket);
						upgradeChecked = true;
						Log.d("upgrade", "set upgradeChecked = " + upgradeChecked);
					}
				});
				dialogBuilder.setNeutralButton("下次提醒我", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						Log.d("upgrade", "click 下次提醒我");
						upgradeChecked = true;
					}
				});
				dialogBuilder.setNegativeButton("此版本不再提醒", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						Log.d("upgrade", "click 此版本不再提醒");
						upgradeRemindEditor.putBoolean("remindAgain", false);
						upgradeRemindEditor.commit();
						upgradeChecked = true;
					}
				});
				dialogBuilder.show();
			} else {
				upgradeChecked = true;
			}
		} catch (Exception ex) {
			Log.e("upgrade", "ex@remindVersionUpgrade:" + ex.getLocalizedMessage());
			upgradeChecked = true;
		}
	}
}
