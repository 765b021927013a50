/*
 * Holds the app's shared configuration as mutable static fields, plus static helpers used across
 * screens. init must run first: it copies strings and counts from Android resources, reads the
 * menu XML root for the notification URL and navigation-bar settings, then loads tab UI settings,
 * SettingManager, the current language and its localized text. getNodeAttrs copies a menu node's
 * attributes into a Bundle. gotoClass reads that Bundle to pick a Fragment, passes it on as the
 * fragment's arguments and swaps the fragment into the tab content area. The drawable helpers
 * search external storage, then assets, then drawable resources, and build pressed/selected
 * backgrounds from the image.
 */
package jaltetix.phone.gip;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.StateSet;
import android.widget.ImageView;
import android.widget.Toast;

import jaltetix.phone.gcm.GCMServerUtilities;
import jaltetix.phone.hylib.lbs.TargetTypeHyLibLbsAllBranch;
import jaltetix.phone.menutype.MenuTypeList;
import jaltetix.phone.targettype.TargetTypeCp;
import jaltetix.phone.targettype.TargetTypeHtml;
import jaltetix.phone.targettype.TargetTypeLp;
import jaltetix.phone.targettype.TargetTypeLpForBookReader;
import jaltetix.phone.targettype.TargetTypeMap;
import jaltetix.phone.targettype.TargetTypeMyFavorites;
import jaltetix.phone.targettype.TargetTypeRss;
import jaltetix.phone.targettype.TargetTypeTwoLevelsLP;
import jaltetix.phone.targettype.TargetTypeSetting;
import jaltetix.phone.targettype.TargetTypeUrl;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibBorrowEntry;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibEResource;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibGetBookDetail;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibGetBookDetailForTMPL;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibLp;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibLpForCommonLp;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibMyQRCode;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibNewBookItem;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibSpecialClassInfo;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibUserInfoFunctions;
import jaltetix.phone.targettype.module.AbsenceClass;
import jaltetix.phone.targettype.module.AllCodeChinaCopyQuery;
import jaltetix.phone.targettype.module.AllCodeChinaCopyQueryWithCert;
import jaltetix.phone.targettype.module.AllCodeChinaCopyQueryWithoutApply;
import jaltetix.phone.targettype.module.AllCodeTWCopyQuery;
import jaltetix.phone.targettype.module.KaohsiungFoods;
import jaltetix.phone.targettype.module.ListFoodItemAdapter;
import jaltetix.phone.targettype.module.StudentClass;
import jaltetix.phone.targettype.module.TargetTypeModuleKaohsiungBus;
import jaltetix.phone.targettype.module.TargetTypeModuleKaohsiungBusNearestStop;
import jaltetix.phone.targettype.targetTypePushNotification;
import jaltetix.phone.template.ListPageAdapter1;
import jaltetix.phone.template.ListPageAdapter2;
import jaltetix.phone.template.ListPageAdapter3;
import jaltetix.phone.template.ListPageAdapter4;
import jaltetix.phone.template.ListPageAdapter5;
import jaltetix.phone.template.ListPageAdapter6;
import jaltetix.phone.template.ListPageAdapter8;
import jaltetix.phone.template.MyBaseAdapter;
import jaltetix.phone.utils.LanguageSetup;
import jaltetix.phone.utils.SettingManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so each value is shared process-wide by all callers, and fields written
 * in init keep the values from its latest call.
 */
public class ConstantClass {

    public static String FILE_NAME = "menu.xml";
    /**
     * Default only; init replaces it with context.getPackageName(), which gotoClass then uses both
     * to look up controller string resources and to build class names.
     */
    public static String PACKAGE_NAME = "jaltetix.phone.gip";
    public static String CURRENT_VERSION_NAME = "1.0";
    /**
     * Kept as a string rather than a boolean: init loads it from a resource, and showLog logs only
     * when it equals "true" exactly, so "True" leaves logging off.
     */
    public static String isShowLog = "false";
    // 首頁圖示的標記
    public static String IMG_HOME_TAG = "images/tabbar00.png";
    // 背景色默認配置
    public static String defaultColor = "#E3E3E3";
    /**
     * Stays null until init reads the custom_navigation_bar resource.
     */
    public static String CUSTOM_NAGIVATION_BAR;
    /**
     * init looks up the navigation bar element by the literal tag "NavigationBar" rather than
     * through this field.
     */
    public static String NAVIGATION_BAR = "NavigationBar";
    public static int DEFAULT_SCREEN_HEIGHT = 800;
    public static int DEFAULT_SCREEN_WIDTH = 480;

    /**
     * Both start at 0 and nothing in this class assigns them, so readers see 0 until other code
     * stores the real size.
     */
    public static int SCREEN_WIDTH = 0;
    public static int SCREEN_HEIGHT = 0;
    /**
     * Defaults that importUISettings overwrites; each flag becomes true only when its resource
     * string is exactly "true".
     */
    public static boolean UI_USE_CUSTOM_TAB_SELECTED_IMAGE = false;
    public static boolean UI_USE_CUSTOM_TAB_SELECTED_BG = false;
    public static boolean UI_DISPLAY_TEXT_IN_GRIDVIEW = true;
    /**
     * Tab text colours kept as colour strings; importUISettings replaces them with the
     * ui_tab_text_color and ui_tab_text_selected_color resources.
     */
    public static String UI_TAB_TEXT_COLOR = "#FFFFFF";
    public static String UI_TAB_TEXT_SELECTED_COLOR = "#000000";

    // 資料夾的名稱
    public static String APP_FOLDER_NAME;
    // App的資料來源
    public static String APP_DATA_SOURCE;
    // 網頁內容管理位址
    public static String APP_WEBSITE_CP;
    // Live portal 網頁
    public static String APP_WEBSITE_LP;
    // 高雄客運API
    public static String EXTERNAL_API_KAOHSIUNG_BUS_LP;
    /**
     * These endpoint strings, like the bus endpoint above, are null until init loads them from
     * resources.
     */
    public static String EXTERNAL_API_KAOHSIUNG_BUS_STOP_LP;
    public static String EXTERNAL_API_KAOHSIUNG_BUS_ESTIMATETIME_LP;
    public static String EXTERNAL_API_KAOHSIUNG_BUS_STOP_STATIC_LP;
    public static String EXTERNAL_API_KAOHSIUNG_FOODS_LP;
    public static String EXTERNAL_API_STUDENT_CLASS_LP;
    public static String EXTERNAL_API_TEACHER_CLASS_LP;
    public static String EXTERNAL_API_ABSENCE_CLASS_LP;
    // 展示頁面
    public static String APP_SERVICE_ROOT;

    // 遠程服務的Host
    public static String SERVER_URL;
    public static String TOKEN;
    // Sender ID
    public static String SENDER_ID;
    // 推播 GCM 遠端註冊 ID
    public static String GCM_TOKEN_ID;
    // Google GCM Server applicationId
    public static String GCM_APPLICATION_ID;
    // 是否開啟 GCM
    public static String OPEN_GCM;

    // 要下載的文件數量
    public static int APP_FOLDER_File_COUNT;
    // tab的數量
    public static int tabCount;
    /**
     * gotoClass compares targetType values with equals, so matching is case-sensitive;
     * "customized" is the only target type it compares while ignoring case.
     */
    public static String TARGETTYPE_READERLP = "readerlp";
    public static String TARGETTYPE_LP = "lp";
    public static String TARGETTYPE_CP = "cp";
    public static String TARGETTYPE_HTML = "html";
    public static String TARGETTYPE_URL = "url";
    public static String TARGETTYPE_RSS = "rss";
    public static String TARGETTYPE_TEL = "tel";
    public static String TARGETTYPE_HYLIB = "hylib";
    public static String TARGETTYPE_HYLIB_CP = "hylib_cp";
    public static String TARGETTYPE_HYLIB_SDI = "hylib_sdi";
    public static String TARGETTYPE_HYLIB_MYCOLL = "hylib_hycoll";
    public static String TARGETTYPE_HYLIB_RESERVE = "hylib_reserve";
    public static String TARGETTYPE_HYLIB_ILL = "hylib_ill";
    /**
     * Same text as XML_ATTRIBUTE_MODULE, but this constant is compared against the targetType
     * value, while the other names an attribute of the node.
     */
    public static String TARGETTYPE_MODULE = "module";
    public static String TARGETTYPE_SYNCABLE_LP = "syncableLp";

    /**
     * When a node's value for this attribute equals "true" in any casing, gotoClass opens
     * TargetTypeTwoLevelsLP instead of TargetTypeLp for an lp target.
     */
    public static String XML_ATTRIBUTE_DISPLAY_TWO_LEVELS = "displayTwoLevels";

    /**
     * Used both as an attribute name and as a targetType value: gotoClass opens
     * targetTypePushNotification only for targetType pushNotification together with targetFunction
     * receivedMessages.
     */
    public static String XML_ATTRIBUTE_PUSHNOTIFICATION = "pushNotification";
    public static String XML_ATTRIBUTE_TARGETFUNCTION = "targetFunction";
    // for search view
    public static String XML_ATTRIBUTE_ENABLE_LOCAL_SEARCH = "enableLocalSearch";
    /**
     * Passed on unchanged into the fragment Bundle by getNodeAttrs, like the local search flag
     * above.
     */
    public static String XML_ATTRIBUTE_SEARCH_HINT = "searchHint";

    //圖書館action
    public static String ACTION_HYLIB_SEARCH = "BookSearchModel:BookQuery";
    public static String ACTION_HYLIB_BAR_CODE = "BookSearchModel:BookBarCode";
    public static String ACTION_HYLIB_USERINFO = "ReaderInfoModel:ReaderLogin";
    public static String ACTION_HYLIB_SDI = "BookSearchModel:MySDIQueryItems";
    public static String ACTION_HYLIB_MYCOLL_ITEMS = "ReaderInfoModel:MyCollectionQueryItems";
    public static String ACTION_HYLIB_RESERVE_ITEMS = "BookSearchModel:ReserveQueryItems";
    public static String ACTION_HYLIB_GET_ILL = "BookSearchModel:getIllHoldByMarcId";
    // --------------------------------------------------
    // 所有XML檔案中會使用到字串統一宣告
    // --------------------------------------------------
    public static String XML_ATTRIBUTE_REQ = "required";
    /**
     * These names are both the attributes read from menu nodes and the keys getNodeAttrs writes
     * into the Bundle, so changing one changes what fragments find in their arguments.
     */
    public static String XML_ATTRIBUTE_ACTION = "action";
    public static String XML_ATTRIBUTE_MODULE = "module";
    /**
     * Chooses among the module fragments when targetType is "module"; it is separate from the
     * module attribute that the hylib branch of gotoClass reads.
     */
    public static String XML_ATTRIBUTE_TARGETMODULE = "targetModule";
    /**
     * Read by gotoClass: GetBookDetail picks a book detail fragment for hylib targets, and under
     * BookSearchModel it chooses between the registration and new-book fragments.
     */
    public static String XML_ATTRIBUTE_METHOD = "method";
    public static String XML_ATTRIBUTE_NEEDLOGIN = "needLogin";
    public static String XML_ATTRIBUTE_ID = "id";
    public static String XML_ATTRIBUTE_ICON = "icon";
    public static String XML_ATTRIBUTE_SELECTED_ICON = "selected_icon";

    public static String XML_ATTRIBUTE_GRIDICON = "gridicon";
    public static String XML_ATTRIBUTE_TEXT = "text";
    public static String XML_ATTRIBUTE_MENUTYPE = "menutype";
    /**
     * Holds the same text as XML_ATTRIBUTE_BGIMAGE, so both constants name one attribute and one
     * Bundle key.
     */
    public static String XML_ATTRIBUTE_BACKGROUND_IMG = "backgroundimage";  // 圖書館背景
    public static String XML_ATTRIBUTE_LOGO_IMG = "logoimage";                // 學校logo
    public static String XML_ATTRIBUTE_HIDE_TABBAR = "hideTabbar";
    public static String XML_MENUABOUT = "menuAbout";

    // 一些選單標籤名稱
    public static String XML_TAG_NODE = "Node";
    public static String XML_TAG_TABBAR = "Tabbar";
    public static String XML_TAG_ITEM = "item";

    /**
     * The main dispatch key; gotoClass consults it only when menutype is not list.
     */
    public static String XML_ATTRIBUTE_TARGETTYPE = "targetType";
    // custmized 模組
    public static String XML_ATTRIBUTE_CONTROLLER = "controller";
    public static String XML_ATTRIBUTE_TARGETID = "targetId";
    public static String XML_ATTRIBUTE_TARGETPATH = "targetPath";
    // html模組
    public static String XML_ATTRIBUTE_TARGETURL = "targetUrl";
    public static String XML_ATTRIBUTE_TARGETTEL = "targetTel";

    // rss模組
    public static String XML_ATTRIBUTE_TARGETFEED = "targetFeed";

    public static String XML_ATTRIBUTE_GETLPCATEGORY = "getLPCategory";
    public static String XML_ATTRIBUTE_TARGETCATEGORY = "targetCategory";
    public static String XML_ATTRIBUTE_CELLIMAGE = "cellImage";
    /**
     * Values for this attribute are declared below as the DISPLAYTOOL_ constants.
     */
    public static String XML_ATTRIBUTE_DISPLAYTOOL = "displayTool";
    public static String XML_ATTRIBUTE_FILTER = "filter";
    public static String XML_ATTRIBUTE_BGIMAGE = "backgroundimage";

    // --------------------------------------------------
    // XML資訊交給ListPage 呈現使用
    // --------------------------------------------------
    // CP、Hylib
    public static String XML_ATTRIBUTE_UPDATEMODE = "updateMode";
    /**
     * getNodeAttrs copies these as raw attribute strings; nothing here parses them.
     */
    public static String XML_ATTRIBUTE_ENABLE_LIBRARY_CARD = "enableLibraryCard";
    public static String XML_ATTRIBUTE_ENABLE_BORROW_SCANNER = "enableBorrowScanner";
    public static String XML_ATTRIBUTE_LIBRARY_CARD_FORMAT = "libraryCardFormat";

    // --------------------------------------------------
    // XML資訊交給DisplayTool 呈現使用
    // --------------------------------------------------
    public static String DISPLAYTOOL_WEBVIEW = "webview";
    // 使用webview with toolbar
    public static String DISPLAYTOOL_WEBVIEW_WITH_TOOLBAR = "WebviewWithToolbar";
    public static String DISPLAYTOOL_BROWSER = "browser";

    // --------------------------------------------------
    // XML 根結點標籤名稱
    // --------------------------------------------------
    public static String XML_TAG_PAGE = "Page";

    // 第一層標籤名稱
    public static String XML_TAG_TITLE = "Title";
    public static String XML_TAG_UNITNAME = "UnitName";
    public static String XML_TAG_BACKGROUND = "Background";
    public static String XML_TAG_FIELDLIST = "FieldList";
    public static String XML_TAG_LISTGROUP = "ListGroup";
    public static String XML_TAG_PROMOTION = "Promotion";
    public static String XML_TAG_TEMPLATE = "Template";

    public static String XML_TAG_FIELD = "Field";
    // --------------------------------------------------
    // XML 背顯示景屬性名稱
    // --------------------------------------------------
    public static String XML_BACKGROUND_COLOR = "color";

    public static String XML_BACKGROUND_IMAGE = "image";

    public static String XML_BACKGROUND_CELLCOLOR = "cellColor";

    public static String XML_BACKGROUND_CELLIMAGE = "cellImage";
    // themeBackground屬性名稱
    public static String XML_ATTRIBUTE_THEMEBACKGROUND = "themeBackground";

    // --------------------------------------------------
    // XML 廣告相關屬性名稱
    // --------------------------------------------------
    public static String XML_PROMOTION_ATTRIBUTE_COUNT = "count";

    /**
     * Promotion and Template use the same three attribute names, declared once for each section.
     */
    public static String XML_PROMOTION_ATTRIBUTE_DEFLAUT = "default";

    public static String XML_PROMOTION_ATTRIBUTE_PHONE = "androidPhone";

    public static String XML_PROMOTION_ATTRIBUTE_PAD = "androidPad";
    // --------------------------------------------------
    // XML Template相關屬性名稱
    // --------------------------------------------------
    public static String XML_TEMPLATE_ATTRIBUTE_DEFLAUT = "default";

    public static String XML_TEMPLATE_ATTRIBUTE_PHONE = "androidPhone";

    public static String XML_TEMPLATE_ATTRIBUTE_PAD = "androidPad";
    // --------------------------------------------------

    // --------------------------------------------------
    // RSS TITLE
    // --------------------------------------------------
    public static String XML_ARTICLE_IMAGE = "image";
    public static String XML_ARTICLE_TITLE = "title";
    public static String XML_ARTICLE_SUBTITLE = "subtitle";

    // --------------------------------------------------
    // Listview XML OTHER Node Name
    // --------------------------------------------------
    public static String XML_ARTICLE_DES = "description";
    public static String XML_ARTICLE_SUBDES = "subdescription";
    //############選單模式#################################
    // 類型
    public static String MENUTYPE_LIST = "list";

    /**
     * Only MENUTYPE_LIST has its own branch in gotoClass; any other menutype falls through to the
     * targetType checks.
     */
    public static String MENUTYPE_GROUP = "group";

    public static String MENUTYPE_SEGMENT = "segment";

    public static String MENUTYPE_GRID = "grid";

    public static String MENUTYPE_PAGE = "page";

    /**
     * Declared final, unlike the other fields, so it cannot be reassigned at run time.
     */
    public final static Integer REQUEST_CODE_HYLIB = 123;

    /**
     * Default only; init overwrites it from the index_page_class resource.
     */
    public static String INDEX_PAGE_CLASS = "IndexPage";

    /**
     * Starts at 0 and is not changed anywhere in this class.
     */
    public static int lastLpPosition = 0;

    // cp sharing
    public static boolean enableCpSharing = false;

    // sharing targets from R.array.cp_sharing_targets
    public static String[] cpSharingTargets = null;

    /**
     * Names of sharing targets; init fills cpSharingTargets only when enableCpSharing is true, so
     * that array stays null otherwise.
     */
    public static String CP_SHARING_TARGET_FACEBOOK = "facebook";
    public static String CP_SHARING_TARGET_PLURK = "plurk";
    public static String CP_SHARING_TARGET_TWITTER = "twitter";
    public static String CP_SHARING_TARGET_GOOGLE_PLUS = "google+";

    private static Drawable imageDrawable;
    /**
     * Null until other code stores a location; no method in this class sets it.
     */
    public static Location userLocation;
    // for localized text on app
    public static String curLang;
    /**
     * Keyed first by language code, then by the English text; built by initailzeLocalizedText and
     * read by getLocalizedText.
     */
    public static HashMap<String, HashMap<String, String>> localizedText;
    public static boolean shouldDisplayGuide = false;

    /**
     * Must be called with a Context before the other fields are read. Integer.parseInt on the
     * assets_folder_file_count and tab_count resources throws NumberFormatException if they are
     * not plain integers, which stops init before the XML is read.
     */
    public static void init(Context context) {

        // Every image path built in getDrawable lies under this folder name, both on external
        // storage and inside assets.
        APP_FOLDER_NAME = context
                .getString(jaltetix.phone.gip.R.string.assets_folder);
        Log.d("mydebug", "App folder name = " + APP_FOLDER_NAME);
        // 網站內容管理網址
        APP_DATA_SOURCE = context
                .getString(jaltetix.phone.gip.R.string.data_source);
        APP_WEBSITE_CP = context
                .getString(jaltetix.phone.gip.R.string.website_cp);
        APP_WEBSITE_LP = context
                .getString(jaltetix.phone.gip.R.string.website_lp);
        EXTERNAL_API_KAOHSIUNG_BUS_LP = context
                .getString(R.string.external_api_kaohsiung_bus_lp);

        EXTERNAL_API_KAOHSIUNG_BUS_STOP_LP = context
                .getString(R.string.external_api_kaohsiung_bus_stop_lp);
        EXTERNAL_API_KAOHSIUNG_BUS_ESTIMATETIME_LP = context
                .getString(R.string.external_api_kaohsiung_bus_estimatetime_lp);
        EXTERNAL_API_KAOHSIUNG_BUS_STOP_STATIC_LP = context
                .getString(R.string.external_api_kaohsiung_bus_stop_static_lp);
        // 高雄優惠
        EXTERNAL_API_KAOHSIUNG_FOODS_LP = context
                .getString(R.string.external_api_kaohsiung_foods_lp);

    	/* Student Class Module */
        EXTERNAL_API_STUDENT_CLASS_LP = context
                .getString(R.string.external_api_student_class_lp);

    	/* Teacher Class Module */
        EXTERNAL_API_TEACHER_CLASS_LP = context
                .getString(R.string.external_api_teacher_class_lp);

    	/* Absence Module */
        EXTERNAL_API_ABSENCE_CLASS_LP = context
                .getString(R.string.external_api_absence_class_lp);

        APP_SERVICE_ROOT = context
                .getString(jaltetix.phone.gip.R.string.service_root);
        // Only a default: if the menu XML has exactly one Notification element, its regURL
        // attribute replaces this value below.
        SERVER_URL = context.getString(jaltetix.phone.gip.R.string.gcm_server);
        SENDER_ID = context.getString(R.string.gcm_sender_id);
        GCM_APPLICATION_ID = context
                .getString(jaltetix.phone.gip.R.string.gcm_application_id);
        APP_FOLDER_File_COUNT = Integer.parseInt(context
                .getString(R.string.assets_folder_file_count));
        // Kept as the raw string from the open_gcm resource; this class does not interpret it.
        OPEN_GCM = context.getString(jaltetix.phone.gip.R.string.open_gcm);
        tabCount = Integer.parseInt(context
                .getString(jaltetix.phone.gip.R.string.tab_count));
        CUSTOM_NAGIVATION_BAR = context
                .getString(jaltetix.phone.gip.R.string.custom_navigation_bar);
        isShowLog = context.getString(jaltetix.phone.gip.R.string.isShowLog);

        INDEX_PAGE_CLASS = context.getString(jaltetix.phone.gip.R.string.index_page_class);

        // Taken from the Context so that gotoClass builds controller class names under the
        // installed package.
        PACKAGE_NAME = context.getPackageName();

        // 取得根結點
        Element root = GetXmlRoot.getInstance().getRoot(context);

        // Notification
        NodeList NotificationList = root.getElementsByTagName("Notification");
        // Only a single Notification element counts; none or several leave SERVER_URL at the
        // gcm_server resource. A missing regURL gives an empty string under DOM, and that value is
        // stored.
        if (NotificationList != null && NotificationList.getLength() == 1) {
            Element el = (Element) NotificationList.item(0);
            SERVER_URL = el.getAttribute("regURL");
        }

        // Shared holder; the settings below are written into it only when the XML has a
        // NavigationBar element, otherwise it keeps what it already had.
        NavigationBar navigationBar = NavigationBar.getNavigationBar();

        NodeList navigationBarNodeList = root.getElementsByTagName("NavigationBar");
        // Only the first NavigationBar element is read when several exist.
        if (navigationBarNodeList.getLength() > 0) {

            Element navigationBarElement = (Element) navigationBarNodeList.item(0);

            String backgroundcolor = navigationBarElement.getAttribute("backgroundcolor");
            String backgroundcolorend = navigationBarElement.getAttribute("backgroundcolorend");
            String backgroundimage = navigationBarElement.getAttribute("backgroundimage");
            // 表頭顏色處理
            navigationBar.setBackgroundcolor(backgroundcolor);
            navigationBar.setBackgroundcolorend(backgroundcolorend);

            // Any value other than exactly "false" turns the option on, including "False" and a
            // missing attribute, which getAttribute returns as an empty string.
            String displayGridHome = navigationBarElement.getAttribute("displayGridHome");
            // 首頁自訂圖示是否顯示預設
            if (!displayGridHome.equals("false"))
                navigationBar.setDisplayGridHome(true);
            else
                navigationBar.setDisplayGridHome(false);

            //Use First Level Menu
            String useFirstLevelMenu = navigationBarElement.getAttribute("useFirstLevelMenu");
            // Same rule as displayGridHome: only the exact string "false" disables the first-level
            // menu.
            if (!useFirstLevelMenu.equals("false"))
                navigationBar.setUseFirstLevelMenu(true);
            else
                navigationBar.setUseFirstLevelMenu(false);

            // A missing or empty value means 3 columns; otherwise the value must be an integer, so
            // "4" gives 4, while "four" throws NumberFormatException out of init.
            String v = navigationBarElement.getAttribute("columnsPerRow");
            if (v == null || v.length() == 0)
                navigationBar.setColumnsPerRow(3);
            else
                navigationBar.setColumnsPerRow(Integer.parseInt(v));
        }

        // cp sharing
        enableCpSharing = context.getString(R.string.enable_cp_sharing)
                .equalsIgnoreCase("true");

        // Unlike the UI flags, this comparison ignores case, so "TRUE" also enables sharing.
        if (enableCpSharing) {
            cpSharingTargets = context.getResources().getStringArray(R.array.cp_sharing_targets);
        }

        importUISettings(context);
        //宣告共用資料
        SettingManager.initialize(context);

        GCMServerUtilities.registerFavoriteNodes(context);

        // init localized text
        curLang = SettingManager.getCurLang();
        // Builds a new map on each init call, so repeated calls replace the earlier tables.
        initailzeLocalizedText();

        TrackerManager.init(context);
    }

    /**
     * Only "zh" and "gb" tables exist, each holding only "OK" and "Cancel"; any other curLang has
     * no table, and getLocalizedText then returns the key unchanged.
     */
    private static void initailzeLocalizedText() {
        localizedText = new HashMap<String, HashMap<String, String>>();

        // 加上中文
        HashMap<String, String> zhText = new HashMap<String, String>();
        zhText.put("OK", "確定");
        zhText.put("Cancel", "取消");
        localizedText.put("zh", zhText);

        // 加上中國簡體
        HashMap<String, String> gbText = new HashMap<String, String>();
        gbText.put("OK", "确定");
        gbText.put("Cancel", "取消");
        localizedText.put("gb", gbText);
    }

    /**
     * Never returns null: an unset SENDER_ID becomes an empty string.
     */
    public static String getSenderId() {
        String value = SENDER_ID != null ? SENDER_ID : "";

        return value;
    }

    /**
     * Falls back to the key itself when curLang has no table or its table lacks the key: with
     * curLang "gb", "OK" gives "确定", while "Save" gives "Save". localizedText is created only in
     * init, so a call made before init throws NullPointerException.
     */
    public static String getLocalizedText(String key) {
        String ret=key;
        Log.d("mydebug", "curLang = "+  curLang);
        HashMap<String, String> langSet = localizedText.get(curLang);
        if (langSet != null) {
            String message = langSet.get(key);
            if ( message != null )
                ret = message;
        }

        return ret;
    }

    /**
     * Each flag becomes true only for the exact string "true". The colour strings are stored
     * without any check.
     */
    public static void importUISettings(final Context context) {

        final String strUIUseCustomTabSelectedImage = context
                .getString(R.string.ui_use_custom_tabselected_image);
        if (strUIUseCustomTabSelectedImage != null) {
            ConstantClass.UI_USE_CUSTOM_TAB_SELECTED_IMAGE = strUIUseCustomTabSelectedImage
                    .equals("true");
        }

        final String strUIUseCustomTabSelectedBG = context
                .getString(R.string.ui_use_custom_tabselected_bg);
        if (strUIUseCustomTabSelectedBG != null) {
            ConstantClass.UI_USE_CUSTOM_TAB_SELECTED_BG = strUIUseCustomTabSelectedBG
                    .equals("true");
        }

        final String strUITabTextColor = context
                .getString(R.string.ui_tab_text_color);
        if (strUITabTextColor != null) {
            ConstantClass.UI_TAB_TEXT_COLOR = strUITabTextColor;
        }

        final String strUITabTextSelectedColor = context
                .getString(R.string.ui_tab_text_selected_color);
        if (strUITabTextSelectedColor != null) {
            ConstantClass.UI_TAB_TEXT_SELECTED_COLOR = strUITabTextSelectedColor;
        }
    }

    /**
     * 取到節點屬性放置到Argment
     */
    public static Bundle getNodeAttrs(Bundle b, Element node) {
        // Writes into and returns the caller's Bundle, so keys already in b are overwritten. DOM
        // getAttribute returns an empty string for a missing attribute, so each unconditional key
        // below is present, empty when the node lacks that attribute.
        b.putString(ConstantClass.XML_ATTRIBUTE_TEXT,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_TEXT));
        b.putString(ConstantClass.XML_ATTRIBUTE_MENUTYPE,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_MENUTYPE));
        b.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETTYPE));
        b.putString(ConstantClass.XML_ATTRIBUTE_CONTROLLER,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_CONTROLLER));
        b.putString(ConstantClass.XML_ATTRIBUTE_TARGETID,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETID));
        b.putString(ConstantClass.XML_ATTRIBUTE_ENABLE_LOCAL_SEARCH,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_ENABLE_LOCAL_SEARCH));
        b.putString(ConstantClass.XML_ATTRIBUTE_TARGETPATH,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETPATH));
        b.putString(ConstantClass.XML_ATTRIBUTE_ID,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_ID));
        b.putString(ConstantClass.XML_ATTRIBUTE_UPDATEMODE,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_UPDATEMODE));
        b.putString(ConstantClass.XML_ATTRIBUTE_TARGETURL,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETURL));
        b.putString(ConstantClass.XML_ATTRIBUTE_TARGETFEED,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETFEED));
        b.putString(ConstantClass.XML_ATTRIBUTE_FILTER,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_FILTER));
        b.putString(ConstantClass.XML_ATTRIBUTE_ACTION,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_ACTION));
        b.putString(ConstantClass.XML_ATTRIBUTE_METHOD,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_METHOD));
        b.putString(ConstantClass.XML_ATTRIBUTE_MODULE,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_MODULE));
        b.putString(ConstantClass.XML_ATTRIBUTE_NEEDLOGIN,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_NEEDLOGIN));
        b.putString(ConstantClass.XML_ATTRIBUTE_GETLPCATEGORY,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_GETLPCATEGORY));
        b.putString(ConstantClass.XML_ATTRIBUTE_TARGETCATEGORY,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETCATEGORY));
        b.putString(ConstantClass.XML_ATTRIBUTE_ICON,
                node.getAttribute(ConstantClass.XML_ATTRIBUTE_ICON));
        b.putString(ConstantClass.XML_ATTRIBUTE_TARGETMODULE, node.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETMODULE));
        b.putString(ConstantClass.XML_ATTRIBUTE_TARGETFUNCTION, node.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETFUNCTION));

        // getAttribute returns an empty string rather than null for a missing attribute, so
        // themeBackground is stored empty when the node has none.
        if (node.getAttribute(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND) != null)
            b.putString(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND,
                    node.getAttribute(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND));

        if (node.getAttribute(ConstantClass.XML_ATTRIBUTE_SELECTED_ICON) != null)
            b.putString(ConstantClass.XML_ATTRIBUTE_SELECTED_ICON, node.getAttribute(ConstantClass.XML_ATTRIBUTE_SELECTED_ICON));
        else {
            b.putString(ConstantClass.XML_ATTRIBUTE_SELECTED_ICON, node.getAttribute(ConstantClass.XML_ATTRIBUTE_ICON));
        }

        b.putString(XML_ATTRIBUTE_LOGO_IMG, node.getAttribute(XML_ATTRIBUTE_LOGO_IMG));

        b.putString(XML_ATTRIBUTE_BGIMAGE, node.getAttribute(XML_ATTRIBUTE_BGIMAGE));

        b.putString(XML_ATTRIBUTE_HIDE_TABBAR, node.getAttribute(XML_ATTRIBUTE_HIDE_TABBAR));

        b.putString(ConstantClass.XML_ATTRIBUTE_DISPLAYTOOL, node.getAttribute(ConstantClass.XML_ATTRIBUTE_DISPLAYTOOL));

        b.putString(ConstantClass.XML_ATTRIBUTE_ENABLE_BORROW_SCANNER, node.getAttribute(ConstantClass.XML_ATTRIBUTE_ENABLE_BORROW_SCANNER));
        b.putString(ConstantClass.XML_ATTRIBUTE_ENABLE_LIBRARY_CARD, node.getAttribute(ConstantClass.XML_ATTRIBUTE_ENABLE_LIBRARY_CARD));
        b.putString(ConstantClass.XML_ATTRIBUTE_LIBRARY_CARD_FORMAT, node.getAttribute(ConstantClass.XML_ATTRIBUTE_LIBRARY_CARD_FORMAT));
        b.putString(ConstantClass.XML_ATTRIBUTE_DISPLAY_TWO_LEVELS, node.getAttribute(ConstantClass.XML_ATTRIBUTE_DISPLAY_TWO_LEVELS));
        // These three are read and stored under literal keys that have no constants in this class.
        b.putString("filterPanel", node.getAttribute("filterPanel"));
        b.putString(ConstantClass.XML_ATTRIBUTE_SEARCH_HINT, node.getAttribute(ConstantClass.XML_ATTRIBUTE_SEARCH_HINT));
        b.putString("tmpParams", node.getAttribute("tmpParams"));
        b.putString("nodeType", node.getAttribute("nodeType"));

        return b;
    }

    /**
     * Maps a template code to a list adapter: "t1" to "t6", "t8" and "food". Any other code, such
     * as "t7" or "T1", returns null, and a null template throws NullPointerException. Each adapter
     * receives the same three arguments.
     */
    public static MyBaseAdapter getListPageAdapter(Context mContext, String template,
                                                   List<Map<String, Object>> listItemsData, Bundle listBackgroundBundle) {
        MyBaseAdapter adapter = null;
        if (template.equals("t1")) {
            adapter = new ListPageAdapter1(mContext, listItemsData,
                    listBackgroundBundle);
        } else if (template.equals("t2")) {
            adapter = new ListPageAdapter2(mContext, listItemsData,
                    listBackgroundBundle);
        } else if (template.equals("t3")) {
            adapter = new ListPageAdapter3(mContext, listItemsData,
                    listBackgroundBundle);
        } else if (template.equals("t4")) {
            adapter = new ListPageAdapter4(mContext, listItemsData,
                    listBackgroundBundle);
        } else if (template.equals("t5")) {
            adapter = new ListPageAdapter5(mContext, listItemsData,
                    listBackgroundBundle);
        } else if (template.equals("t6")) {
            adapter = new ListPageAdapter6(mContext, listItemsData,
                    listBackgroundBundle);
        } else if (template.equals("t8")) {
            adapter = new ListPageAdapter8(mContext, listItemsData,
                    listBackgroundBundle);
        } else if (template.equals("food")) {
            adapter = new ListFoodItemAdapter(mContext, listItemsData,
                    listBackgroundBundle);
        }

        return adapter;
    }

    /**
     * The selected and pressed states show a copy of the drawable at alpha 150 out of 255; the
     * default state shows the drawable itself. The resource must have a positive intrinsic size,
     * because createBitmap here has no fallback for non-positive sizes.
     */
    public static StateListDrawable getPicBackdroungDrawable(Context mContext,
                                                             int fileName) {
        Drawable drawable = getDrawable(mContext, fileName);
        Bitmap src = drawableToBitmap(drawable);
        Bitmap b = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint();
        paint.setAlpha(150);
        canvas.drawBitmap(src, 0, 0, paint);
        BitmapDrawable mapDrawable = new BitmapDrawable(mContext.getResources(),
                b);
        // StateListDrawable uses the first state that matches, so WILD_CARD must be added last; if
        // it were added earlier, it would match every state and hide the translucent copy.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected},
                mapDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                mapDrawable);
        stateListDrawable.addState(StateSet.WILD_CARD, drawable);
        return stateListDrawable;
    }

    /**
     * Uses the image if getDrawable finds one; otherwise a ColorDrawable from cellColor, or from
     * defaultColor when cellColor is null. Color.parseColor throws IllegalArgumentException for
     * text it cannot parse.
     */
    public static StateListDrawable getPicOrColorBackdroungDrawable(
            Context mContext, String fileName, String cellColor) {
        Drawable drawable = getDrawable(mContext, fileName);
        if (drawable == null) {
            int backgroundColor = 0;
            if (cellColor != null) {
                backgroundColor = Color.parseColor(cellColor);
            } else {
                backgroundColor = Color.parseColor(defaultColor);
            }
            drawable = new ColorDrawable(backgroundColor);
        }

        Bitmap src = drawableToBitmap(drawable);
        Bitmap b;
        // A ColorDrawable reports an intrinsic size of -1, so createBitmap throws
        // IllegalArgumentException and a 10×10 bitmap is used; drawableToBitmap takes the same
        // fallback, so the source and target bitmaps match in size.
        try {
            b = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException e) {
            b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(b);
        Paint paint = new Paint();
        // Alpha 126 of 255 draws the pressed and selected copy at about half opacity.
        paint.setAlpha(126);
        canvas.drawColor(Color.parseColor("#00FFFFFF"));
        canvas.drawBitmap(src, 0, 0, paint);
        BitmapDrawable mapDrawable = new BitmapDrawable(mContext.getResources(),
                b);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected},
                mapDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                mapDrawable);
        stateListDrawable.addState(StateSet.WILD_CARD, drawable);

        return stateListDrawable;
    }

    /**
     * A BitmapDrawable hands back its own bitmap with no copy, so recycling the result also
     * affects the drawable. Any other drawable is drawn into a new bitmap of its intrinsic size,
     * or 10×10 when that size is not positive.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            try {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(), Config.ARGB_8888);
            } catch (IllegalArgumentException e) {
                bitmap = Bitmap.createBitmap(10, 10, Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);
            // setBounds is required because a drawable paints only inside its bounds, which start
            // empty; without it nothing would be drawn.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Tries three sources in order and returns the first hit: a file under APP_FOLDER_NAME on
     * external storage, decoded by decodeFile; the same relative path inside assets; then a
     * drawable resource named after the file. For "images/tabbar00.png" the last step looks up
     * "drawable/tabbar00". Returns null when all three fail.
     */
    public static Drawable getDrawable(Context mContext, String name) {
        //建立圖片檔案路徑
        String imgFilePath = Environment.getExternalStorageDirectory()
                .toString() + "/" + ConstantClass.APP_FOLDER_NAME + "/" + name;
        InputStream iStr = null;
        AssetManager am = null;
        Drawable icon = null;
        try {
            //讀取外部圖片檔
            icon = decodeFile(imgFilePath, mContext);
            // decodeFile returns null when the file cannot be opened, which moves the search on to
            // assets.
            if (icon == null) {
                //讀取assets folder圖片檔
                am = mContext.getAssets();
                imgFilePath = ConstantClass.APP_FOLDER_NAME + "/" + name;
                // A missing asset throws FileNotFoundException, caught below, which leaves icon
                // null so the resource lookup still runs; the stream is closed only when opening
                // and decoding succeed.
                iStr = am.open(imgFilePath);
                icon = Drawable.createFromStream(iStr, null);
                iStr.close();
            }
        } catch (FileNotFoundException e) {
            icon = null;
        } catch (IOException e) {
            icon = null;
        }

        if (icon == null) {

            //讀取本機資源圖片檔
            if (name != null && name.endsWith(".png")) {
                String drawableUri = "drawable/"
                        + name.substring(name.lastIndexOf("/") + 1,
                        name.length() - 4);
                try {
                    // getIdentifier returns 0 when no such resource exists; getDrawable(0) then
                    // throws, and the empty catch keeps icon null.
                    int imageResource = mContext.getResources().getIdentifier(
                            drawableUri, null, mContext.getPackageName());
                    icon = mContext.getResources().getDrawable(imageResource);
                } catch (Exception ex) {
                }
            }

            // Logged whenever the file and asset steps both failed, whether or not the resource
            // step then succeeded.
            Log.d("ConstantClass", "getDrawable(mContext, " + name + ")");
        }
        return icon;
    }

    /**
     * Decodes the file in two passes over two separate streams: the first reads only the image
     * size, the second decodes it with a power-of-two sample size. Returns null when the file
     * cannot be opened.
     */
    public static Drawable decodeFile(String url, Context mContext) {
        Drawable img = null;
        try {
            FileInputStream in1 = new FileInputStream(url);
            FileInputStream in2 = new FileInputStream(url);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in1, null, options);
            int Distancewidth = 400;
            int Distanceheight = 400;
            int scale = 1;
            // Doubles scale while both halved dimensions stay at least 400. Example: for
            // 1600×1200, 800≥400 and 600≥400 make scale 2; next 400≥400 but 300<400 stops, so the
            // image decodes at 800×600. A 700×700 image keeps scale 1.
            while (true) {
                if ((options.outWidth / scale / 2 >= Distancewidth)
                        && (options.outHeight / scale / 2 >= Distanceheight)) {
                    scale *= 2;
                } else {
                    break;
                }
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inPurgeable = true;
            // inSampleSize divides each dimension by scale, so memory use drops by roughly scale
            // squared.
            options2.inSampleSize = scale;
            Bitmap bitmap = BitmapFactory.decodeStream(in2, null, options2);
            ImageView iv = new ImageView(mContext);
            iv.setImageBitmap(bitmap);
            try {
                in1.close();
                in2.close();
                System.gc();
            } catch (IOException e) {
                e.printStackTrace();
            }
            img = iv.getDrawable();
        } catch (FileNotFoundException e) {
            img = null;
        }

        return img;
    }

    /**
     * Resource-id overload used by getPicBackdroungDrawable; unlike the String version it has no
     * fallback, and an unknown id throws Resources.NotFoundException.
     */
    public static Drawable getDrawable(Context mContext, int name) {
        return mContext.getResources().getDrawable(name);
    }

    /**
     * Does nothing for a null Bundle. A menutype of list wins over any targetType; otherwise the
     * targetType chain picks a fragment. When no branch sets one, as with an unknown targetType or
     * the Setting module, nothing is committed.
     */
    public static void gotoClass(FragmentActivity activity, Bundle b, int position) {
        if (b != null) {
            // The transaction is begun before a fragment is known; when none is chosen it is left
            // uncommitted.
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            Fragment newFragment = null;

            if (b.getString(ConstantClass.XML_ATTRIBUTE_MENUTYPE) != null && b.getString(ConstantClass.XML_ATTRIBUTE_MENUTYPE).equals(ConstantClass.MENUTYPE_LIST)) {
                newFragment = new MenuTypeList();

            } else if (b.getString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE) != null) {

                String targetType = b.getString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE);
                if (targetType.equals(ConstantClass.TARGETTYPE_LP)) {

                    // displayTwoLevels: true or false
                    //   when true: give a previous step for lp
                    String displayTwoLevelsStr = b.getString(ConstantClass.XML_ATTRIBUTE_DISPLAY_TWO_LEVELS);
                    boolean displayTwoLevels = false;

                    // "true" in any casing counts; a missing key or any other text gives the
                    // single-level list.
                    if (displayTwoLevelsStr != null && displayTwoLevelsStr.equalsIgnoreCase("true"))
                        displayTwoLevels = true;

                    if (displayTwoLevels)
                        newFragment = new TargetTypeTwoLevelsLP();
                    else
                        newFragment = new TargetTypeLp();

                } else if (targetType.equals(ConstantClass.TARGETTYPE_HTML)) {

                    newFragment = new TargetTypeHtml();

                } else if (targetType.equals(ConstantClass.TARGETTYPE_CP)) {

                    newFragment = new TargetTypeCp();

                } else if (targetType.equals(ConstantClass.TARGETTYPE_URL)) {

                    newFragment = new TargetTypeUrl();

                } else if (targetType.equals(ConstantClass.TARGETTYPE_RSS)) {

                    newFragment = new TargetTypeRss();

                } else if (targetType.equals("map")) {

                    newFragment = new TargetTypeMap();

                } else if (targetType.equals("myFavorites")) {

                    newFragment = new TargetTypeMyFavorites();

                } else if (targetType.equals(ConstantClass.TARGETTYPE_HYLIB) && b.getString(ConstantClass.XML_ATTRIBUTE_METHOD) != null && b.getString(ConstantClass.XML_ATTRIBUTE_METHOD).equals("GetBookDetail") && ConstantClass.APP_FOLDER_NAME.equals("tpml")) {

                    // Checked ahead of the general hylib branch. The tpml variant is picked only
                    // when APP_FOLDER_NAME equals "tpml", so init must have run first or this
                    // throws NullPointerException.
                    newFragment = new TargetTypeHyLibGetBookDetailForTMPL();

                } else if (targetType.equals(ConstantClass.TARGETTYPE_HYLIB) && b.getString(ConstantClass.XML_ATTRIBUTE_METHOD) != null && b.getString(ConstantClass.XML_ATTRIBUTE_METHOD).equals("GetBookDetail")) {

                    newFragment = new TargetTypeHyLibGetBookDetail();

                } else if (targetType.equalsIgnoreCase("customized")) {

                    // The controller attribute names a string resource, not a class. That
                    // resource's text, joined to PACKAGE_NAME with a dot, forms the class name:
                    // for a controller whose resource text is Y, the class loaded is
                    // PACKAGE_NAME.Y.
                    Log.d("mydebug", "targetType = customized in gotoClass");
                    // we use customized tag to display 'customized' module
                    // ex,
                    //   controller=StudentClass
                    String controller = b.getString(ConstantClass.XML_ATTRIBUTE_CONTROLLER);

                    Log.d("mydebug", "controller = " + b.getString(ConstantClass.XML_ATTRIBUTE_CONTROLLER));
                    if (controller != null) {
                        // getIdentifier returns 0 for an unknown name, which skips class loading
                        // and leaves no fragment.
                        int resId = activity.getResources().getIdentifier(controller, "string", PACKAGE_NAME);
                        if (resId > 0) {
                            try {
                                Class<?> myActivityClass = Class.forName(PACKAGE_NAME + "." + activity.getResources().getString(resId));
                                try {
                                    // newInstance needs an accessible no-argument constructor; its
                                    // failures are only printed and leave newFragment null. A
                                    // class that is not a Fragment throws ClassCastException,
                                    // which none of these catches handles.
                                    newFragment = (Fragment) myActivityClass.newInstance();
                                    Log.d("mydebug", "got class for controller:" + controller);
                                } catch (InstantiationException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }

                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (targetType.equals(ConstantClass.TARGETTYPE_HYLIB)) {

                    // Repeats the GetBookDetail checks, then matches on module and, for
                    // BookSearchModel, on method. Any combination without its own fragment,
                    // including an empty module, falls back to TargetTypeHyLibLp below.
                    Log.d("mydebug", "targetTypeHyLib");
                    if (b.getString(ConstantClass.XML_ATTRIBUTE_METHOD) != null && b.getString(ConstantClass.XML_ATTRIBUTE_METHOD).equals("GetBookDetail") && ConstantClass.APP_FOLDER_NAME.equals("tpml")) {
                        newFragment = new TargetTypeHyLibGetBookDetailForTMPL();
                    } else if (b.getString(ConstantClass.XML_ATTRIBUTE_METHOD) != null && b.getString(ConstantClass.XML_ATTRIBUTE_METHOD).equals("GetBookDetail")) {
                        newFragment = new TargetTypeHyLibGetBookDetail();
                    } else if (b.getString(ConstantClass.XML_ATTRIBUTE_MODULE) != null) {

                        if (b.getString(ConstantClass.XML_ATTRIBUTE_MODULE).equals("BookQueryModule")) {
                            newFragment = new TargetTypeHyLibSpecialClassInfo();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_MODULE).equals("LbsBranchModule")) {
                            newFragment = new TargetTypeHyLibLbsAllBranch();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_MODULE).equals("LbsBranchModule")) {
                            newFragment = new TargetTypeHyLibLbsAllBranch();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_MODULE).equals("EResource")) {
                            newFragment = new TargetTypeHyLibEResource();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_MODULE).equals("MyQRCode")) {
                            newFragment = new TargetTypeHyLibMyQRCode();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_MODULE).equals("BorrowModule")) {
                            newFragment = new TargetTypeHyLibBorrowEntry();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_MODULE).equals("BookSearchModel") &&
                                b.getString(ConstantClass.XML_ATTRIBUTE_METHOD) != null) {

                            // BookSearchModel also needs a method: ReaderRegistrationForm and
                            // NewBookQueryItems have fragments, and other methods fall back to
                            // TargetTypeHyLibLp.
                            if (b.getString(ConstantClass.XML_ATTRIBUTE_METHOD).equals("ReaderRegistrationForm")) {
                                newFragment = new TargetTypeHyLibUserInfoFunctions();
                            } else if (b.getString(ConstantClass.XML_ATTRIBUTE_METHOD).equals("NewBookQueryItems")) {
                                newFragment = new TargetTypeHyLibNewBookItem();
                            }
                        }
                    }

                    if (newFragment == null) {
                        newFragment = new TargetTypeHyLibLp();
                    }
                } else if (targetType.equals(ConstantClass.TARGETTYPE_MODULE)) {
                    // Only exact targetModule names match; an unknown name leaves no fragment, so
                    // nothing happens.
                    if (b.getString(ConstantClass.XML_ATTRIBUTE_TARGETMODULE) != null) {
                        if (b.getString(ConstantClass.XML_ATTRIBUTE_TARGETMODULE).equals("KaohsiungBus")) {
                            newFragment = new TargetTypeModuleKaohsiungBus();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_TARGETMODULE).equals("KaohsiungBusNearestStop")) {
                            newFragment = new TargetTypeModuleKaohsiungBusNearestStop();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_TARGETMODULE).equals("KaohsiungFoods")) {
                            newFragment = new KaohsiungFoods();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_TARGETMODULE).equals("StudentClass")) {
                            newFragment = new StudentClass();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_TARGETMODULE).equals("AbsenceClass")) {
                            newFragment = new AbsenceClass();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_TARGETMODULE).equals("LanguageSetup")) {
                            newFragment = new LanguageSetup();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_TARGETMODULE).equals("AllCodeChinaCopyQuery")) {
                            newFragment = new AllCodeChinaCopyQuery();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_TARGETMODULE).equals("AllCodeChinaCopyQueryWithCert")) {
                            newFragment = new AllCodeChinaCopyQueryWithCert();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_TARGETMODULE).equals("AllCodeChinaCopyQueryWithoutApply")) {
                            newFragment = new AllCodeChinaCopyQueryWithoutApply();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_TARGETMODULE).equals("AllCodeTWCopyQuery")) {
                            newFragment = new AllCodeTWCopyQuery();
                        } else if (b.getString(ConstantClass.XML_ATTRIBUTE_TARGETMODULE).equals("Setting")) {
                            // Setting opens an Activity rather than a Fragment, so newFragment
                            // stays null and no transaction is committed.
                            activity.startActivity(new Intent(activity, TargetTypeSetting.class));
                        }
                    }
                } else if (targetType.equals(ConstantClass.TARGETTYPE_SYNCABLE_LP)) {
                    newFragment = new TargetTypeHyLibLpForCommonLp();
                } else if (targetType.equals(ConstantClass.TARGETTYPE_READERLP)) {
                    newFragment = new TargetTypeLpForBookReader();
                } else if (targetType.equals(ConstantClass.XML_ATTRIBUTE_PUSHNOTIFICATION) &&
                        b.getString(ConstantClass.XML_ATTRIBUTE_TARGETFUNCTION) != null &&
                        b.getString(ConstantClass.XML_ATTRIBUTE_TARGETFUNCTION).equals("receivedMessages")) {
                    newFragment = new targetTypePushNotification();
                }
            }

            // The same Bundle becomes the fragment's arguments, so fragments read the node
            // attributes stored by getNodeAttrs; addToBackStack lets Back restore the previous
            // content of realtabcontent.
            if (newFragment != null) {
                newFragment.setArguments(b);
                ft.replace(R.id.realtabcontent, newFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }

    /**
     * 判斷手機是否有網路連線(會有可用網路為false的狀況)
     */
    public static boolean haveInternet(Context mContext) {
        // Returns true only when an active network exists, is connected and is also available.
        ConnectivityManager connManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (!info.isAvailable()) {
            return false;
        }

        return true;
    }

    /**
     * 取得當前軟體版本號
     */
    public static int getSoftwareVersion(Context mContext) {
        // Returns 0 when the package cannot be found; the error is logged, not thrown.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getSoftwareVersion", "Package name not found", e);
        }
        return versionCode;
    }

    /**
     * 顯示Toast提示訊息
     *
     * @param mContext
     * @param text
     */
    public static void showToast(Context mContext, CharSequence text) {
        // Shows a short toast; Toast requires the caller to be on a thread with a Looper, normally
        // the main thread.
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 判斷是否插入SD卡
     */
    public static final boolean haveSdCard() {
        // True only for MEDIA_MOUNTED; a read-only mount reports a different state and returns
        // false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public static void showLog(String tag, String msg) {
        // Only the exact string "true" enables output, and messages go out at error level; "" +
        // msg turns a null message into "null".
        if (isShowLog.equals("true"))
            Log.e(tag, "" + msg);
    }


}
