package jaltetix.phone.gip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.hylib.lbs.TargetTypeHyLibLbsAllBranch;
import jaltetix.phone.menutype.MenuTypeGroup;
import jaltetix.phone.menutype.MenuTypeList;
import jaltetix.phone.menutype.MenuTypeListForNQU;
import jaltetix.phone.menutype.MenuTypeListForTMPL;
import jaltetix.phone.menutype.MenuTypeListForTPML2;
import jaltetix.phone.menutype.MenuTypeMultiPages;
import jaltetix.phone.menutype.MenuTypeSegment;
import jaltetix.phone.targettype.TargetTypeCp;
import jaltetix.phone.targettype.TargetTypeHtml;
import jaltetix.phone.targettype.TargetTypeLp;
import jaltetix.phone.targettype.TargetTypeRss;
import jaltetix.phone.targettype.TargetTypeTwoLevelsLP;
import jaltetix.phone.targettype.TargetTypeUrl;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibBorrowEntry;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibEResource;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibLp;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibLpForCommonLp;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibMyQRCode;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibNewBookItem;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibSpecialClassInfo;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibUserInfoFunctions;
import jaltetix.phone.targettype.hylib.TargetTypeNscUserInfoFunctions;
import jaltetix.phone.targettype.module.KaohsiungFoods;
import jaltetix.phone.targettype.module.TargetTypeModuleKaohsiungBus;
import jaltetix.phone.targettype.module.TargetTypeModuleKaohsiungBusNearestStop;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import taobe.tec.jcc.JChineseConvertor;

public class MainTabActivity extends SherlockFragmentActivity {
	/**
	 * Static so that static helpers such as resetTabView, and other classes, can reach the tab
	 * host; it is assigned in onCreate and points at the most recently created instance.
	 */
	public static TabHost mTabHost;
	private ImageView image;
	private ImageView selectedImage;
	private TextView text;
	private int tabWidth; // 各tab的寬度
	/**
	 * Set in setTabPosition to the total width of all tabs minus the screen width, and negative
	 * when every tab fits. For example, 6 tabs of 180 px on a 720 px screen give 1080 - 720 = 360.
	 */
	private int tabRightMore; // margin-left(scroll) > 超出寬度-tab個數時，隱藏右邊更多按鈕
	private int tabPosition;

	private TabManager mTabManager;
	private StateListDrawable selector;
	private LinearLayout tab_bg;
	/**
	 * Holds the indicator view most recently inflated by setCustomTabStyle. Each addTab call reads
	 * it immediately afterwards, so every setCustomTabStyle call must stay directly before its
	 * addTab.
	 */
	private View tab;

	/**
	 * The last created instance, used by the static button listeners to pop the back stack and
	 * finish.
	 */
	private static FragmentActivity mActivity;

	/**
	 * Maps each tab index to its indicator view. It is filled only after all tabs are added, and
	 * it is read by the tab click listener and by resetTabView to find the badge view.
	 */
	private static Map<Integer, View> TabViewMap;

	/**
	 * Built on the first setCustomTabStyle call only. Every later tab reuses it, so the colours
	 * passed by the first call apply to all tabs.
	 */
	private ColorStateList colorList;

	private static LinearLayout title_bg;
	private static TextView NavBarTitle;
	private static Button prePageButton;
	private static Button backHomeButton;
	private static ImageButton backHomeImageButton;
	private static NavigationBar navigationBar;

	/**
	 * Index of the tab that carries the count badge. resetTabNotifyLocation reloads it from a
	 * string resource on every resetTabView call.
	 */
	public static int tabNotifyLocation = 0;

	/**
	 * Loop index field used by the listener set-up loop in getMenuData; the click listeners do not
	 * read it.
	 */
	private int t;

	private Context mContext;

	private String menuType = null;
	private String targetType;
	/**
	 * The menu XML root. It is static so that resetTabView can read its Metadata element without
	 * an instance.
	 */
	private static Element root;
	private GetXmlRoot getRoot;

	public static boolean isCreated = false;
	private TabWidget tabWidget;
	/**
	 * Tab index taken from the intent's "position" extra and incremented by one before it is used
	 * to compute the initial scroll.
	 */
	private static int position;

	protected JChineseConvertor jChineseConvertor;
	private String action;
	private String module;

	private String method;

	private String controller;
	private String targetModule;
	private String themeBackground;
	/**
	 * Written on the UI thread in onResume and onPause and polled by the background thread started
	 * in onNewIntent. volatile makes that loop see each update.
	 */
	private volatile boolean isVisible ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and requestWindowFeature must come before super.onCreate and setContentView
		// for them to apply to this window.
		setTheme(R.style.Theme_Styleds);
		mContext = this;
		mActivity = this;
		TabViewMap = new HashMap<Integer, View>();
		ConstantClass.showLog("!!! mActivity oncreate", mActivity+".");

		// 5 = indeterminate progress
		requestWindowFeature(5L);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ConstantClass.showLog("MainTabActivity", "onCreate");
		
		// Stores the screen size in ConstantClass statics before any fragment is created.
		getScreenSize();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int densityDpi = dm.densityDpi;

		ConstantClass.showLog("!!!!!!!!!!!!!", densityDpi+"");

		ConstantClass.init(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab);
		
		Log.d("mydebug", "isCreated = true");
		isCreated = true;
		
		// A TabHost obtained with findViewById must have setup() called before any tab is added.
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		// All addTab calls below go through this manager, which attaches each tab's fragment class
		// and Bundle to the R.id.realtabcontent container.
		mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);
		
		// The calls below depend on this widget. When displayGridHome is anything other than
		// "false", the home tab is added first and becomes index 0, followed by the menu tabs in
		// XML order; then the intent's tab is selected and the strip is scrolled.
		tabWidget = mTabHost.getTabWidget();

		// set Navigation Bar
		navigationBar = NavigationBar.getNavigationBar();
		// 使用者版面設定 > 是否顯示首頁
		if (!(navigationBar.getDisplayGridHome().toString().equals("false"))) {
			// 加入首頁tab
			addHomeTab();
		}
		// get xml
		getMenuData();

		// 顯示指定的tab
		showTabContent();
		//tabs水平捲動位置
		setTabPosition();

		// A tag saved by onSaveInstanceState replaces the tab that showTabContent picked from the
		// intent.
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

		this.getWindow().getDecorView().getRootView();
		// 自定義標題列
		if (ConstantClass.CUSTOM_NAGIVATION_BAR.equals("true")) {
			// With the custom bar, the action bar is hidden and the layout's own title and buttons
			// are stored in static fields, so that setNavBarTitle and the button getters can reach
			// them later.
			getSupportActionBar().hide();
			NavBarTitle = (TextView) findViewById(R.id.title);
			title_bg = (LinearLayout) findViewById(R.id.title_bg);
			prePageButton = (Button) findViewById(R.id.pre_page);
			backHomeButton = (Button) findViewById(R.id.back_home);
			// back_img_home is optional. When it exists, backHomeButtonOnClick attaches the
			// go-home listener to it instead of to backHomeButton.
			if(findViewById(R.id.back_img_home)!=null){
				backHomeImageButton = (ImageButton) findViewById(R.id.back_img_home);
			}
			
			setNavigationBar();
		} else {
			// Without the custom bar, the layout's bar is removed and the action bar takes the
			// configured colour.
			findViewById(R.id.navigation_bar).setVisibility(View.GONE);
			Drawable bgDrawable = getResources().getDrawable(R.color.custom_navigation_bar_color);
			getSupportActionBar().setBackgroundDrawable(bgDrawable);
			Log.d("MainTabActivity", "navgitionBar Background");
		}
		// For a launch from a notification, only target type "cp" is handled. It opens the content
		// page with the same bundle layout that goToCp builds.
		String action = getIntent().getAction();
		if (action != null && action.equalsIgnoreCase("notification")) {
			if (getIntent().getStringExtra("TARGET_TYPE").equalsIgnoreCase("cp")) {
				String targetId = getIntent().getStringExtra("TARGET_ID");
				String message = getIntent().getStringExtra("MESSAGE");
				Bundle bundle = new Bundle();
				bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE, "cp");
				bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETID, targetId);
				bundle.putString(ConstantClass.XML_ATTRIBUTE_TEXT, message);
				ConstantClass.gotoClass(this, bundle, 0);
			}
		}

	}


	@Override
	protected void onResume() {
		// ConstantClass.init runs again on every resume as well as in onCreate.
		ConstantClass.init(this);
		super.onResume();
		// Set after super.onResume; the thread started by onNewIntent waits for this flag before
		// opening the page.
		isVisible=true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isVisible=false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		ConstantClass.showLog("MainTabActivity", "onOptionsItemSelected");
		ConstantClass.showLog("MainTabActivity home!!!!!!!!!!!",item .getItemId()+"");
		switch(item .getItemId()){
		// The action bar up button acts like the back key: it pops one fragment if any exist, and
		// otherwise either asks for confirmation or finishes, depending on the app_exit_check
		// string.
		case android.R.id.home:
			getSupportActionBar().setSubtitle(null);
			ConstantClass.showLog("count",getSupportFragmentManager().getBackStackEntryCount()+".");
			if(getSupportFragmentManager().getBackStackEntryCount() > 0){
				getSupportFragmentManager().popBackStack();
			}else{
				//検查設定檔 > 是否要有離開程式的選項
				if(getString(R.string.app_exit_check).equals("true")){
					checkDialog();
				}else{
					finish();
				}

			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showTabContent() {
		// The launching intent must carry extras. "id" must match a tag given to newTabSpec, which
		// is an element's id attribute or "index" for the home tab.
		String id = getIntent().getExtras().getString("id");
		Log.d("mydebug", "showTabContent(), id = " + id);
		mTabHost.setCurrentTabByTag(id);

		View view = mTabHost.getCurrentTabView();
		ImageView tabIcon = (ImageView) view.findViewById(R.id.tab_icon);
		ImageView tabSelectedIcon = (ImageView) view.findViewById(R.id.tab_selected_icon);
		// When custom selected images are enabled, the chosen tab shows its selected icon in place
		// of its normal icon.
		if (ConstantClass.UI_USE_CUSTOM_TAB_SELECTED_IMAGE) {
			tabSelectedIcon.setVisibility(View.VISIBLE);
			tabIcon.setVisibility(View.GONE);
		}

	}

	// 簡轉繁
	public String changeGBToZh(String changeText) {

		// getInstance can throw IOException; in that case the text is returned unchanged. s2t
		// converts simplified characters to traditional.
		try {

			JChineseConvertor jChineseConvertor = JChineseConvertor
					.getInstance();
			changeText = jChineseConvertor.s2t(changeText);

		} catch (IOException e) {

			e.printStackTrace();

		}

		return changeText;
	}

	// 繁轉簡
	public String changeZhToGB(String changeText) {

		// Mirror of changeGBToZh using t2s, which converts traditional to simplified; the text is
		// returned unchanged on IOException.
		try {
			JChineseConvertor jChineseConvertor = JChineseConvertor
					.getInstance();
			changeText = jChineseConvertor.t2s(changeText);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return changeText;
	}

	// 首頁tab
	public void addHomeTab() {
		ConstantClass.showLog("MainTabActivity", "addHomeTab");
		// The label is converted to match curLang: "gb" gets simplified characters, and any other
		// value gets traditional.
		String index = (String)getResources().getText(R.string.index);
		if (ConstantClass.curLang.equals("gb")) {

			// 繁轉簡
			index = changeZhToGB(index);

		} else {

			// 簡轉繁
			index = changeGBToZh(index);
		}
		
		// Both the icon and the selected icon use IMG_HOME_TAG. Because this call runs before any
		// menu tab, its two text colours build colorList, and that list then applies to every tab.
		setCustomTabStyle(ConstantClass.IMG_HOME_TAG, ConstantClass.IMG_HOME_TAG, 
				index, "images/topbar_bg.png",null,"#000000","#FFFFFF");
	
		
		// Tagged "index", so an intent whose "id" is "index" opens this tab.
		mTabManager.addTab(mTabHost.newTabSpec("index").setIndicator(tab), MainTabContent.class, null);

	}

	// 取得xml項目
	private void getMenuData() {

		// The root comes from the GetXmlRoot singleton and is kept in the static field so
		// resetTabView can read it later.
		getRoot = GetXmlRoot.getInstance();
		root = getRoot.getRoot(getApplicationContext());

		Log.d("mydebug", "getMenuData()");

		// 取Menu
		NodeList MenuNode = root.getElementsByTagName("Menu");
		// Every Menu element is walked. Each element child becomes one tab in document order, and
		// text or whitespace nodes are skipped by the ELEMENT_NODE check.
		for (int i = 0; i < MenuNode.getLength(); i++) {

			// 取item down
			NodeList ItemNode = MenuNode.item(i).getChildNodes();
			for (int j = 0; j < ItemNode.getLength(); j++) {
				// 取tag
				Node node1 = ItemNode.item(j);
				if (node1.getNodeType() == Node.ELEMENT_NODE) {
					Element tabbarElement = ((Element) ItemNode.item(j));
					Bundle bundle = new Bundle();

					// DOM getAttribute returns an empty string for a missing attribute. These
					// fields are therefore never null, and menuType "" means no menu type was
					// given.
					menuType = tabbarElement
							.getAttribute(ConstantClass.XML_ATTRIBUTE_MENUTYPE);
					targetType = tabbarElement
							.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETTYPE);
					action = tabbarElement.getAttribute(ConstantClass.XML_ATTRIBUTE_ACTION);
					method = tabbarElement.getAttribute(ConstantClass.XML_ATTRIBUTE_METHOD);
					module = tabbarElement.getAttribute(ConstantClass.XML_ATTRIBUTE_MODULE);
					String targetId = tabbarElement.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETID);
					targetModule = tabbarElement.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETMODULE);
					themeBackground = tabbarElement.getAttribute(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND);

					// titlebar 文字轉換
					String temp_title = tabbarElement
							.getAttribute(ConstantClass.XML_ATTRIBUTE_TEXT);
					String temp;
					if (ConstantClass.curLang.equals("gb")) {
						temp = changeZhToGB(temp_title);
					} else {
						temp = changeGBToZh(temp_title);
					}

					// Writing the converted title back into the DOM element means getNodeAttrs and
					// the tab label both pick up the converted text; the cached root keeps the
					// change for later readers.
					tabbarElement.setAttribute(ConstantClass.XML_ATTRIBUTE_TEXT, temp);
					// This local controller shadows the field of the same name and is used only by
					// the "customized" branch.
					String controller = tabbarElement.getAttribute("controller");

					bundle = ConstantClass.getNodeAttrs(bundle, tabbarElement);

					// 取item down
					NodeList Node1 = ItemNode.item(j).getChildNodes();
					// Of the child elements, only title, promotion, template and background are
					// copied into the bundle under their constant keys; any other children are
					// ignored.
					for (int k = 0; k < Node1.getLength(); k++) {

						// 取tag
						Node node1Child = Node1.item(k);

						if (node1Child.getNodeType() == Node.ELEMENT_NODE) {
							Element element = ((Element) Node1.item(k));

							if (element.getNodeName().equals(
									ConstantClass.XML_TAG_TITLE)) {
								bundle.putString(ConstantClass.XML_TAG_TITLE,
										element.getTextContent());

							} else if (element.getNodeName().equals(
									ConstantClass.XML_TAG_PROMOTION)) {
								bundle.putString(
										ConstantClass.XML_PROMOTION_ATTRIBUTE_COUNT,
										element.getAttribute(ConstantClass.XML_PROMOTION_ATTRIBUTE_COUNT));
								bundle.putString(
										ConstantClass.XML_PROMOTION_ATTRIBUTE_DEFLAUT,
										element.getAttribute(ConstantClass.XML_PROMOTION_ATTRIBUTE_DEFLAUT));
								bundle.putString(
										ConstantClass.XML_PROMOTION_ATTRIBUTE_PHONE,
										element.getAttribute(ConstantClass.XML_PROMOTION_ATTRIBUTE_PHONE));
								bundle.putString(
										ConstantClass.XML_PROMOTION_ATTRIBUTE_PAD,
										element.getAttribute(ConstantClass.XML_PROMOTION_ATTRIBUTE_PAD));

							} else if (element.getNodeName().equals(
									ConstantClass.XML_TAG_TEMPLATE)) {
								bundle.putString(
										ConstantClass.XML_TEMPLATE_ATTRIBUTE_DEFLAUT,
										element.getAttribute(ConstantClass.XML_TEMPLATE_ATTRIBUTE_DEFLAUT));
								bundle.putString(
										ConstantClass.XML_TEMPLATE_ATTRIBUTE_PHONE,
										element.getAttribute(ConstantClass.XML_TEMPLATE_ATTRIBUTE_PHONE));
								bundle.putString(
										ConstantClass.XML_TEMPLATE_ATTRIBUTE_PAD,
										element.getAttribute(ConstantClass.XML_TEMPLATE_ATTRIBUTE_PAD));

							} else if (element.getNodeName().equals(
									ConstantClass.XML_TAG_BACKGROUND)) {
								bundle.putString(
										ConstantClass.XML_BACKGROUND_COLOR,
										element.getAttribute(ConstantClass.XML_BACKGROUND_COLOR));
								bundle.putString(
										ConstantClass.XML_BACKGROUND_IMAGE,
										element.getAttribute(ConstantClass.XML_BACKGROUND_IMAGE));
								bundle.putString(
										ConstantClass.XML_BACKGROUND_CELLCOLOR,
										element.getAttribute(ConstantClass.XML_BACKGROUND_CELLCOLOR));
								bundle.putString(
										ConstantClass.XML_BACKGROUND_CELLIMAGE,
										element.getAttribute(ConstantClass.XML_BACKGROUND_CELLIMAGE));
							}

						}
					}

					/************ 取類別 ************/
					Class<?> className=  MainTabContent.class;
					// MainTabContent is the default when nothing matches. A non-empty menuType
					// decides the class on its own; inside the list type, targetType only selects
					// one of the list variants.
					if (!menuType.equals("")) {
						if (menuType
								.equals(ConstantClass.MENUTYPE_LIST)) {
							if (targetType.equals("tmpl")) {
								className = MenuTypeListForTMPL.class;
							} else if (targetType.equals("tpml2")) {
								className = MenuTypeListForTPML2.class;
							} else if (targetType.equals("nqu")) {
								className = MenuTypeListForNQU.class;
							} else {
								className = MenuTypeList.class;
							}
						} else if (menuType
								.equals(ConstantClass.MENUTYPE_PAGE)) {
							className = MenuTypeMultiPages.class;
						} else if (menuType.equals("segment")) {
							className = MenuTypeSegment.class;
						}else if (menuType.equals("group")) {
							className = MenuTypeGroup.class;
						}
					} else {
						// With no menuType, targetType is compared ignoring case for most
						// branches, but "nsc" and "module" need an exact match.
						if (targetType.equalsIgnoreCase("lp")) {
							ConstantClass.showLog("MainTabActivity", "targetType lp");
							String displayTwoLevelsStr = tabbarElement.getAttribute(ConstantClass.XML_ATTRIBUTE_DISPLAY_TWO_LEVELS);
							ConstantClass.showLog("MainTabActivity", "displayTwoLevelsStr = "+displayTwoLevelsStr);
							// The two-level list is used only when the display-two-levels
							// attribute is "true", ignoring case.
							if (displayTwoLevelsStr!=null && displayTwoLevelsStr.equalsIgnoreCase("true")) {
								className = TargetTypeTwoLevelsLP.class;
							} else {
								className = TargetTypeLp.class;
							}
						} else if (targetType.equalsIgnoreCase("html")) {
							className = TargetTypeHtml.class;
						} else if (targetType.equalsIgnoreCase("cp")) {
							className = TargetTypeCp.class;
						} else if (targetType.equalsIgnoreCase("url")) {
							className = TargetTypeUrl.class;
						} else if (targetType.equalsIgnoreCase("rss")) {
							className = TargetTypeRss.class;
						} else if (targetType.equalsIgnoreCase("hylibLP")) {
							// The fixed method and module values replace any values of the same
							// key that getNodeAttrs copied from the attributes.
							className = TargetTypeHyLibLpForCommonLp.class;
							bundle.putString("method", "LP");
							bundle.putString("module", "GIPInfoModel");
							// Example: targetId "12" gives tmpParams "&parameter=nodeID:12".
							if(targetId!=null)
								bundle.putString("tmpParams", "&parameter=nodeID:"+targetId);
						} else if (targetType.equalsIgnoreCase("customized")) {
							Log.d("mydebug", "targetType = customized");
							Log.d("mydebug", "controller = " + controller);
							// controller names a string resource whose value is a simple class
							// name under PACKAGE_NAME. For example, a resource whose value is
							// "Foo" loads PACKAGE_NAME + ".Foo". getIdentifier returns 0 when no
							// such resource exists, and when the lookup or load fails the tab
							// keeps MainTabContent.
							if (controller != null) {
								int resId = getResources().getIdentifier(
										controller, "string",
										ConstantClass.PACKAGE_NAME);

								if (resId > 0) {
									try {
										className = Class.forName(ConstantClass.PACKAGE_NAME+ "." + getResources().getString(resId));
										Log.d("mydebug", "got class for controller:" + controller);
									} catch (Resources.NotFoundException e) {
										e.printStackTrace();
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
									}
								}
							}
						} else if (targetType.equalsIgnoreCase("hylib")) {
							// The module and method pairs are checked in order and the first match
							// wins. Any other hylib entry falls back to TargetTypeHyLibLp.
							if (module.equals("BookQueryModule") && method.equals("")) {
								//圖書館對應現有館舍(圖書館>期刊、電子書目錄>台北市立圖書館)改連到圖書館
								className = TargetTypeHyLibSpecialClassInfo.class;
							} else if (module.equals("LbsBranchModule") && method.equals("")) {
								//圖書館-->通訊錄
								className = TargetTypeHyLibLbsAllBranch.class;
							} else if (module.equals("BookSearchModel") && method.equals("ReaderRegistrationForm")) {
								//圖書館-->使用者資訊
								className = TargetTypeHyLibUserInfoFunctions.class;
							} else if (module.equals("BookSearchModel") && method.equals("NewBookQueryItems")) {
								//圖書館-->新書通報
								className = TargetTypeHyLibNewBookItem.class;
							} else if (module.equals("EResource")) {
								//圖書館-->電子書借閱
								className = TargetTypeHyLibEResource.class;
							}else if (module.equals("MyQRCode")) {
								//圖書館-->借還書條碼
								className = TargetTypeHyLibMyQRCode.class;
							}else if (module.equals("BorrowModule")) {
								//圖書館-->借還書
								className = TargetTypeHyLibBorrowEntry.class;
							}
							else {
								//圖書館
								className = TargetTypeHyLibLp.class;
							}
						}else if (targetType.equals("nsc")){
							// Only LoginModule with an empty method gets a special class; every
							// other nsc entry stays MainTabContent.
							if (module.equals("LoginModule") && method.equals("")){
								//高市圖-->借還書
								className = TargetTypeNscUserInfoFunctions.class;
							}
						} else if (targetType.equals("module")) {
							// targetModule must match exactly; unknown modules stay
							// MainTabContent.
							if (targetModule.equals("KaohsiungBus")) {
								className = TargetTypeModuleKaohsiungBus.class;
							} else if (targetModule.equals("KaohsiungBusNearestStop")) {
								className = TargetTypeModuleKaohsiungBusNearestStop.class;
							} else if (targetModule.equals("KaohsiungFoods")) {
								className = KaohsiungFoods.class;
							}
						}
					}
					ConstantClass.showLog("MainTabActivity", "data:"+bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETPATH)+","+menuType+","+targetType+","+className);
					Log.e("de", "add tab icon= "+tabbarElement.getAttribute(ConstantClass.XML_ATTRIBUTE_ICON));
					// Inflates the indicator into the tab field. The two colour arguments matter
					// only when colorList has not been built yet.
					setCustomTabStyle(
								tabbarElement.getAttribute(ConstantClass.XML_ATTRIBUTE_ICON),
								tabbarElement.getAttribute(ConstantClass.XML_ATTRIBUTE_SELECTED_ICON),
								tabbarElement.getAttribute(ConstantClass.XML_ATTRIBUTE_TEXT),
								"images/topbar_bg.png",
								null,
								ConstantClass.UI_TAB_TEXT_SELECTED_COLOR,
								ConstantClass.UI_TAB_TEXT_COLOR);
				
					// The tag is the element's id attribute, which showTabContent and the saved
					// instance state use to select the tab again.
					mTabManager.addTab(
							mTabHost.newTabSpec(tabbarElement
									.getAttribute("id")).setIndicator(tab),
							className, bundle);


				}
			}
		}

		// Runs once all tabs exist, so the indexes here match the final tab order, including the
		// home tab at 0 when it was added.
		int numberOfTabs = mTabHost.getTabWidget().getChildCount();
		// 當所有tab都讀取完後執行
		for (t = 0; t < numberOfTabs; t++) {

			TabViewMap.put(t, tabWidget.getChildAt(t));

			// Replacing the indicator's click listener means the tab is switched by this code,
			// which also updates the selected backgrounds and icons.
			tabWidget.getChildAt(t).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// 改變點擊tab的圖片
					for (int i = 0; i < TabViewMap.size(); i++) {
						ImageView selectedBG = (ImageView) TabViewMap.get(i)
								.findViewById(R.id.selected_bg);
						//更換tab的icon icon與selectedIcon顯示與否
						ImageView tabIcon = (ImageView) TabViewMap.get(i).findViewById(R.id.tab_icon);
						ImageView tabSelectedIcon = (ImageView) TabViewMap.get(i).findViewById(R.id.tab_selected_icon);
						if (TabViewMap.get(i) == v) {
							Log.d("water", "checking tab(" + i +")");
							// Clicking the tab at index 1 hides the count badge, because
							// resetTabView is called with show false.
							if (i == 1) {
								resetTabView(0, false);
							}
							Log.d("mydebug", "click tab " + i +".1");
							// The tab is switched first; the loop then clears fragments pushed on
							// top. popBackStack only queues a pop, so the count read by the loop
							// condition stays the same for the whole loop.
							mTabHost.setCurrentTab(i);

							Log.d("mydebug", "click tab " + i +".2");
							for (int j = 0; j < mActivity
									.getSupportFragmentManager()
									.getBackStackEntryCount(); j++) {
								Log.d("mydebug", "click tab " + i +".2." + j);
								mActivity.getSupportFragmentManager()
										.popBackStack();
							}
							Log.d("mydebug", "click tab " + i +".3");
							if (ConstantClass.UI_USE_CUSTOM_TAB_SELECTED_BG) {
								selectedBG.setVisibility(View.VISIBLE);
							}
							Log.d("mydebug", "click tab " + i +".4");
							if (ConstantClass.UI_USE_CUSTOM_TAB_SELECTED_IMAGE) {
								tabSelectedIcon.setVisibility(View.VISIBLE);
								tabIcon.setVisibility(View.GONE);
							}
							Log.d("mydebug", "click tab " + i +".5");

						} else {
							selectedBG.setVisibility(View.GONE);
							if (ConstantClass.UI_USE_CUSTOM_TAB_SELECTED_IMAGE) {
								tabSelectedIcon.setVisibility(View.GONE);
								tabIcon.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			});
			//預設tab > 隱藏tab的背景
			ImageView selectedBG = ((ImageView) tabWidget.getChildAt(t)
					.findViewById(R.id.selected_bg));
			//更換tab的icon icon與selectedIcon顯示與否
			ImageView tabIcon = (ImageView) tabWidget.getChildAt(t).findViewById(R.id.tab_icon);
			ImageView tabSelectedIcon = (ImageView) tabWidget.getChildAt(t).findViewById(R.id.tab_selected_icon);
			
			// In the initial state only tab 0 keeps its selected background, and only when custom
			// selected backgrounds are enabled.
			if (t > 0 || !ConstantClass.UI_USE_CUSTOM_TAB_SELECTED_BG) {
				selectedBG.setVisibility(View.GONE);
			}

			// Tab 0 starts with its selected icon and every other tab starts with its normal icon.
			if (ConstantClass.UI_USE_CUSTOM_TAB_SELECTED_IMAGE) {
				if (t == 0) {
					tabSelectedIcon.setVisibility(View.VISIBLE);
					tabIcon.setVisibility(View.GONE);
				} else {
					tabSelectedIcon.setVisibility(View.GONE);
					tabIcon.setVisibility(View.VISIBLE);
				}
			}

		}

	}
	
	private void setTabPosition(){
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int screenWidth = dm.widthPixels;

        // tabCount is how many tabs fit across the screen. When there are at least that many tabs,
        // each gets a width of screenWidth / tabCount, for example 720 / 4 = 180 px; with fewer
        // tabs, tabWidth keeps its previous value, initially 0.
        final int num = ConstantClass.tabCount;
        int count = tabWidget.getChildCount();
        if (count >= num) {
        	for (int i = 0; i < count; i++) {
			tabWidget.getChildTabViewAt(i).setMinimumWidth((screenWidth / num));	
			tabWidth = (screenWidth / num);
			}
		}
        
    	// Example: 6 tabs × 180 = 1080, and 1080 - 720 gives tabRightMore = 360.
    	int totalTagWidth = tabWidth * count;
		tabRightMore = totalTagWidth - screenWidth;
		//positon 位移位置
		final int positionXY = (screenWidth / num);
		    		
		final HorizontalScrollView hScrollView = (HorizontalScrollView) findViewById(R.id.scroller);
		final ImageView leftMore = (ImageView) findViewById(R.id.left_more);
		final ImageView rightMore = (ImageView) findViewById(R.id.right_more);
		// Posting defers the work until the scroll view has been laid out, so the scroll and the
		// scrollX checks see real sizes.
		hScrollView.post(new Runnable() {
			@Override
			public void run() {
				// The position extra is 0-based, so it is shifted by one. With 180 px tabs and
				// position 2, the scroll target is 3 × 180 - 200 = 340; HorizontalScrollView
				// clamps values outside its range.
				position = getIntent().getExtras().getInt("position");
				position = position +1;
				hScrollView.scrollTo((positionXY*position)-200, 0);

				RelativeLayout tabBarContainer = (RelativeLayout) mTabHost.findViewById(R.id.tab_bar_container);
				// 判斷底下分頁是否隱藏
				if (tabBarContainer.getVisibility() != View.GONE) {
					leftMore.setVisibility(View.VISIBLE);
					rightMore.setVisibility(View.VISIBLE);
					// 判斷是否滾動
					if (hScrollView.getScrollX() < tabWidth) {
						leftMore.setVisibility(View.GONE);
					}
					// 判斷滾動方塊超出tabs的寬度扣掉要顯示多少tab個數 >> rightMore.setVisibility(View.GONE);
					if (hScrollView.getScrollX() > tabRightMore - tabWidth) {
						rightMore.setVisibility(View.GONE);
					}
					// 當有該分頁就要顯示右邊偵測
					// 計算超出寬度 - tab個數 = 滾動大於超出寬度>> rightMore.setVisibility(View.GONE);
					if ((tabRightMore - tabWidth) < 0) {
						rightMore.setVisibility(View.GONE);
					}
				} else {
					leftMore.setVisibility(View.GONE);
					rightMore.setVisibility(View.GONE);
				}
			}
		});
		
		// Arrows are recomputed on every touch using half-tab thresholds. With tabWidth 180 and
		// tabRightMore 360: scrollX below 90 shows only the right arrow, above 270 only the left,
		// and anything between shows both. Returning false leaves the scrolling itself to the
		// view.
		hScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// 當滾動位置小於超出寬度>> 滾動位置等於隱藏向左向右的偵測
				if ((hScrollView.getScrollX() == 0 && tabRightMore
						- (tabWidth / 2) >= 0)
						|| (hScrollView.getScrollX() > 0 && hScrollView
								.getScrollX() < (tabWidth / 2))) {

					rightMore.setVisibility(View.VISIBLE);
					leftMore.setVisibility(View.GONE);
				} else if (tabRightMore - (tabWidth / 2) >= 0
						&& hScrollView.getScrollX() > (tabRightMore - (tabWidth / 2))) {

					rightMore.setVisibility(View.GONE);
					leftMore.setVisibility(View.VISIBLE);
				} else if ((tabRightMore - (tabWidth / 2) < 0)) {

					leftMore.setVisibility(View.GONE);
					rightMore.setVisibility(View.GONE);
				} else {

					leftMore.setVisibility(View.VISIBLE);
					rightMore.setVisibility(View.VISIBLE);
				}

				return false;
			}
		});
	}

	/*** 自定义tab样式 ***/
	private void setCustomTabStyle(String iconPath, String selectedIconPath, String title,
			String backgroundImage, String backgroundColor,String textColor1,String textColor2) {
		ConstantClass.showLog("MainTabActivity", "setCustomTabStyle");
		// Each call inflates a fresh indicator, and the tab, tab_bg, image, selectedImage and text
		// fields then point at its views.
		tab = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);

		tab_bg = (LinearLayout) tab.findViewById(R.id.tab_bg);
		image = (ImageView) tab.findViewById(R.id.tab_icon);
		selectedImage = (ImageView) tab.findViewById(R.id.tab_selected_icon);
		text = (TextView) tab.findViewById(R.id.tab_text);

		// The selector becomes the tab's background only when custom selected backgrounds are
		// disabled.
		selector = ConstantClass.getPicOrColorBackdroungDrawable(this, backgroundImage, backgroundColor);
		if (colorList == null) {
			colorList = setTextColorDrawable(textColor1, textColor2);
		}
		
		
		//tab背景顏色或圖
		HorizontalScrollView tab_root_bg = (HorizontalScrollView) findViewById(R.id.scroller);
		// The background of the whole strip is set again on every call. The callers here pass a
		// null backgroundColor, so the strip gets the image drawable.
		if(backgroundColor!=null){
			tab_root_bg.setBackgroundColor(Color.parseColor(backgroundColor));
		}else{
			Drawable normalDrawable = ConstantClass.getDrawable(this, backgroundImage);
			tab_root_bg.setBackgroundDrawable(normalDrawable);
		}

		if (!ConstantClass.UI_USE_CUSTOM_TAB_SELECTED_BG) {
			tab_bg.setBackgroundDrawable(selector);
		}
		   
		
		text.setText(title);
		text.setTextColor(colorList);

		Drawable iconDrawable = ConstantClass.getDrawable(this, iconPath);
		Drawable selectedIconDrawable = ConstantClass.getDrawable(this, selectedIconPath);
		
		Log.d("tabbar", "iconPath = " + iconPath);
		ConstantClass.showLog("setCustomTabStyle iconPath", iconPath);
		Log.e("de", "iconDrawable="+iconDrawable);
		// An icon is replaced only when its drawable loads; otherwise the layout's default image
		// stays.
		if (iconDrawable != null) {
			image.setImageDrawable(iconDrawable);
		}
		if(selectedIconDrawable != null){
			selectedImage.setImageDrawable(selectedIconDrawable);
		}

	}

	// 文字顏色狀態
	private ColorStateList setTextColorDrawable(String normal, String selected) {

		// The first argument's colour is shown while the view is selected and the second in every
		// other state. ColorStateList uses the first matching state set, so the empty set acts as
		// the fallback. Color.parseColor throws IllegalArgumentException on a malformed colour.
		int[] colors = new int[] { Color.parseColor(normal),
				Color.parseColor(selected) };

		int[][] states = new int[2][];

		states[0] = new int[] { android.R.attr.state_selected };
		states[1] = new int[] {};

		// The list is also stored in the colorList field, which is what makes setCustomTabStyle
		// reuse it.
		colorList = new ColorStateList(states, colors);
		return colorList;
	}

	// 點擊返回
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ConstantClass.showLog("keyCode!!!!!!!!!!!",keyCode+"");
		ConstantClass.showLog("getSupportFragmentManager().getBackStackEntryCount()", getSupportFragmentManager().getBackStackEntryCount()+"");
		// Back pops one fragment when any exist, and otherwise either confirms or finishes.
		// Returning true consumes the key, so the superclass never sees back; all other keys go to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();

			} else {
				if(getString(R.string.app_exit_check).equals("true")){
					checkDialog();
				}else {
					finish();
				}


			}
			return true;
		} else {
			ConstantClass.showLog("getSupportFragmentManager().getBackStackEntryCount()", getSupportFragmentManager().getBackStackEntryCount()+"");
			return super.onKeyDown(keyCode, event);
		}
	}

	private void checkDialog(){
		// Confirm finishes the activity, and cancel only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainTabActivity.this);
		builder.setTitle("是否關閉App");
		builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			finish();
			}
		});
		builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	// 取得tabNotifyLocation
	private static void resetTabNotifyLocation() {
		// The tab_notify_location string must hold an integer, or parseInt throws
		// NumberFormatException.
		tabNotifyLocation = Integer
				.parseInt(mActivity.getResources().getString(R.string.tab_notify_location));
	}

	/**
	 * Requires onCreate to have run, because TabViewMap, root and mActivity must be set. If no tab
	 * exists at tabNotifyLocation, nothing changes.
	 */
	public static void resetTabView(int count, boolean show) {
		ConstantClass.showLog("resetTabView", mTabHost.getCurrentTab()+"");
		resetTabNotifyLocation();
		View tab_view = TabViewMap.get(tabNotifyLocation);
		if (null != tab_view) {

			TextView countView = (TextView) tab_view.findViewById(R.id.count);
			// If any element child of the first Metadata element has exactly that text, the badge
			// stays hidden whatever count and show are.
			NodeList MenuNode = root.getElementsByTagName("Metadata");
			if (MenuNode.getLength() > 0) {

				// 取item down
				NodeList ItemNode = MenuNode.item(0).getChildNodes();

				for (int i = 0; i < ItemNode.getLength(); i++) {

					Node node = ItemNode.item(i);

					if (node.getNodeType() == Node.ELEMENT_NODE) {

						if (node.getTextContent().equals("台北市立圖書館")) {
							countView.setVisibility(View.GONE);
							return;
						}
					}

				
				}
				
			}

			// When show is true, any count is displayed, 0 included, as white text on a red
			// rounded background with a 2 px white border.
			if (show) {
				// 設文字
				countView.setText(count + "");
				// 設定可見
				countView.setVisibility(View.VISIBLE);
				// 設定文字顏色
				countView.setTextColor(Color.WHITE);
				// 設placeholder的背景
				GradientDrawable gd = new GradientDrawable();
				gd.setCornerRadius(15);
				gd.setColor(Color.RED);
				gd.setStroke(2, Color.parseColor("#FFFFFF"));
				countView.setBackgroundDrawable(gd);
			} else {
				countView.setVisibility(View.GONE);
			}

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the current tab's tag so that onCreate can select it again after re-creation.
		outState.putString("tab", mTabHost.getCurrentTabTag()); // 儲存tab位置
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	//取得螢幕尺寸
	@SuppressWarnings("deprecation")
	private void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixel sizes are stored in ConstantClass statics for use by other classes.
        ConstantClass.SCREEN_HEIGHT = dm.heightPixels;
        ConstantClass.SCREEN_WIDTH = dm.widthPixels;
	}
	//自定義Navigation Bar
	public static void setNavigationBar() {
		// 設定背景
		setNavBarBackgroung();
		// 前上頁按鈕
		prePageButtonOnClick();
		// 返回首頁按鈕
		backHomeButtonOnClick();
		// Requires title_bg and both nav buttons to have been found in onCreate. It is public and
		// static so the bar can be restyled after the colours change.
		setNavButtonBackground();
	}
	
	public static void setNavButtonBackground(){
		Drawable normalDrawable;
		Drawable pressDrawable;
		// Without an end colour, both states come from one colour shifted by a fixed offset, and
		// the pressed state reverses the gradient direction. With an end colour, the pressed state
		// swaps the start and end colours. Both use a corner radius of 10 and a stroke of 2.
		if(navigationBar.getBackgroundcolorend() == null){
			normalDrawable = getColorGradientDrawable(
					navigationBar.getBackgroundcolor(), 1777446, true, 10, 2);
			pressDrawable = getColorGradientDrawable(
					navigationBar.getBackgroundcolor(), 1777446, false, 10 , 2);
		}else{
		
			normalDrawable = getColorGradientDrawable(
					navigationBar.getBackgroundcolor(), navigationBar.getBackgroundcolorend(),10,2);
			pressDrawable = getColorGradientDrawable(
					navigationBar.getBackgroundcolorend(), navigationBar.getBackgroundcolor(),10,2);
		} 
		prePageButton.setBackgroundDrawable(getSelector(normalDrawable, pressDrawable));
		backHomeButton.setBackgroundDrawable(getSelector(normalDrawable, pressDrawable));
	}

	public static void setNavBarBackgroung() {
		// A NullPointerException raised while building or applying the background is only logged,
		// and the bar keeps its layout background.
		try {
			if (navigationBar.getBackgroundcolorend() != null) {
				title_bg.setBackgroundDrawable(getColorGradientDrawable(
						navigationBar.getBackgroundcolor(), navigationBar.getBackgroundcolorend(), 0,0));
			} else {
				title_bg.setBackgroundDrawable(getColorGradientDrawable(
						navigationBar.getBackgroundcolor(), 1777446, true, 0,0));
			}
		} catch (NullPointerException e) {
			ConstantClass.showLog("setTitleBackgroung","NullPointerException");
		}

	}
	/**
	 * Has no effect when the custom bar is off, because NavBarTitle is then never assigned.
	 */
	public static void setNavBarTitle(String title){
		if (ConstantClass.CUSTOM_NAGIVATION_BAR.equals("true")) {
			NavBarTitle.setText(title);
			NavBarTitle.setSelected(true);
		}
	}

	/**
	 * Returns the button, or null when the custom bar is off, so callers can attach their own
	 * listener.
	 */
	public static Button setPrePageButtonOnClick() {
		if (ConstantClass.CUSTOM_NAGIVATION_BAR.equals("true")) {
			return prePageButton;
		}
		return null;
	}

	public static Button setBackHomeButtonOnClick() {
		if (ConstantClass.CUSTOM_NAGIVATION_BAR.equals("true")) {
			return backHomeButton;
		}
		return null;
	}

	/**
	 * The previous-page button pops one fragment when any exist, and otherwise finishes the
	 * activity.
	 */
	public static void prePageButtonOnClick() {
		if (ConstantClass.CUSTOM_NAGIVATION_BAR.equals("true")) {
			prePageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
						mActivity.getSupportFragmentManager().popBackStack();
					} else {
						mActivity.finish();
					}
				}
			});
		}
	}

	/**
	 * Going home pops every back-stack entry and then finishes. When back_img_home exists, only it
	 * gets this listener. When displayGridHome is "false", the text button is made INVISIBLE, so
	 * it still takes up space.
	 */
	public static void backHomeButtonOnClick() {
		if (ConstantClass.CUSTOM_NAGIVATION_BAR.equals("true")) {
			if(backHomeImageButton!=null){
				backHomeImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for (int i = 0; i < mActivity.getSupportFragmentManager().getBackStackEntryCount(); i++) {
							mActivity.getSupportFragmentManager().popBackStack();
						}
						mActivity.finish();
					}
				});
			}else{
				backHomeButton.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {					
						for (int i = 0; i < mActivity.getSupportFragmentManager().getBackStackEntryCount(); i++) {
							mActivity.getSupportFragmentManager().popBackStack();
						}
						mActivity.finish();
					}
				});
			}
			NavigationBar navigationBar = NavigationBar.getNavigationBar();
			if (navigationBar.getDisplayGridHome().toString().equals("false")) {
				backHomeButton.setVisibility(Button.INVISIBLE);
			}

		}
	}
	/**
	 * A null colour falls back to ConstantClass.defaultColor. The two gradient ends are the parsed
	 * ARGB int minus and plus value; for example, "#808080" with value 16 gives 0xFF808070 and
	 * 0xFF808090. When upToDown is true the lower value is at the bottom, and otherwise at the
	 * top. The stroke uses the unshifted colour.
	 */
	public static GradientDrawable getColorGradientDrawable(String color,int value,Boolean upToDown,int corner,int stroke ) {
		if(color==null)color=ConstantClass.defaultColor;
		
		int color2 = Color.parseColor(color); 
		int color1 = color2 - value;
		int color3 = color2 + value;
		
		GradientDrawable gd;
		if(upToDown==true){
			gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
				new int[] { color1,color3 });
		}else{
			gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] { color3,color1 });
		}
		gd.setCornerRadius(corner);
		gd.setStroke(stroke, color2);
		return gd;
	}
	
	/**
	 * Draws a gradient from startColor at the top to endColor at the bottom, with the stroke in
	 * endColor; both strings must parse with Color.parseColor.
	 */
	public static GradientDrawable getColorGradientDrawable(String startColor, String endColor,int corner,int stroke ) {
		
		int color1 = Color.parseColor(startColor); 
		int color2 = Color.parseColor(endColor);

		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { color1, color2 });
		gd.setCornerRadius(corner);
		gd.setStroke(stroke, color2);
		return gd;
	}
	
	/**
	 * StateListDrawable picks the first matching state set. The empty set must therefore be added
	 * last, so it serves as the fallback, while selected and pressed both show pressDrawable.
	 */
	public static StateListDrawable getSelector(Drawable normalDrawable, Drawable pressDrawable) {
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_selected }, pressDrawable);
		selector.addState(new int[] { android.R.attr.state_pressed }, pressDrawable);
		selector.addState(new int[] {}, normalDrawable);
		return selector;
	}

	/**
	 * Handles an intent delivered to this running instance. setIntent is not called, so getIntent
	 * still returns the launching intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("de", "22222");
		String action = intent.getAction();
		if (action != null && action.equalsIgnoreCase("notification")) {
			if (intent.getStringExtra("TARGET_TYPE").equalsIgnoreCase("cp")) {
				final String targetId = intent.getStringExtra("TARGET_ID");
				final String message = intent.getStringExtra("MESSAGE");
				// When in the background, a thread checks every 300 ms until onResume makes the
				// activity visible, then opens the page on the UI thread; it gives up once the
				// activity is finishing. Interrupts are ignored and the check continues.
				if(isVisible){
					goToCp(message,targetId);
				}else{
					// 等待畫面回到前景後再開啟內容頁
					new Thread(){
						@Override
						public void run() {
							while(!isVisible){
								if(isFinishing())
									return;
								try {
									sleep(300);
								} catch (InterruptedException e) {
								}
							}
							runOnUiThread(new Runnable() {
								public void run() {
									goToCp(message,targetId);
								}
							});
						};
					}.start();	
				}
			}
		}
	}
	/**
	 * The notification message goes in as the page's text attribute alongside target type cp and
	 * the target id.
	 */
	private void goToCp(String title,String targetId){
		Bundle bundle = new Bundle();
		bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE, "cp");
		bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETID, targetId);
		bundle.putString(ConstantClass.XML_ATTRIBUTE_TEXT, title);
		ConstantClass.gotoClass(MainTabActivity.this, bundle, 0);
	}
	

}
