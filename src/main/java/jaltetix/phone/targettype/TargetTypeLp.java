/*
 * Shows a list page whose content comes from an XML file. Fragment arguments set the target,
 * template and background options. A background AsyncTask may download fresh XML to external
 * storage, and its onPostExecute parses that file, or the copy shipped in assets, with a SAX
 * handler. The parse result drives setListView, which either lists categories that reopen this
 * screen with a category code, or builds Article rows filtered by catCode and routes taps to a
 * map, a browser or the next screen. A swipe listener and a search bar rerun the task with a new
 * page or keyword, and every task callback reads views from contentView, so onCreateView must have
 * inflated it first.
 */
package jaltetix.phone.targettype;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.TrackerManager;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.parser.SAXListPageXmlHandler;
import jaltetix.phone.search.ISearchStrategy;
import jaltetix.phone.search.SearchBar;
import jaltetix.phone.template.ListPageAdapter8;
import jaltetix.phone.utils.Article;
import jaltetix.phone.utils.ArticleDAO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import taobe.tec.jcc.JChineseConvertor;

/**
 * 進行 XML 解析
 *
 */
public class TargetTypeLp extends SherlockFragment {
	private static Element listPageRoot;
	// 標籤的放置題目
	private String Node1Id;
	private ArrayList<Map<String, Object>> listItemsData_CSU;
	/**
	 * Rows of the current page. It may first come from the DocumentElement argument, is reset to
	 * an empty list in onPreExecute and is filled again from the handler in onPostExecute, so it
	 * is complete only after a load finishes.
	 */
	private ArrayList<Map<String, Object>> listItemsData;
	/**
	 * Category code that articles are filtered by; null shows every row. It comes from the
	 * CAT_CODE argument, is cleared when filter is nearest, and is passed on when a category row
	 * is tapped.
	 */
	protected String catCode;

	private ProgressDialog locatingDialog;

	private Location selfLocation;

	private String menutype = "";

	/**
	 * Joined with targetId to name the XML file, so targetType lp and targetId 12 give lp12.xml
	 * both in external storage and in assets.
	 */
	private String targetType;

	private String targetId;
	/**
	 * Total item count reported by the server as allItemCount; the swipe listener compares it with
	 * the items paged through so far to decide whether another page exists.
	 */
	protected int dataCount;

	/**
	 * Adapter template name. CompareXmlData first takes it from the XML, then lets the phone or
	 * default argument override it, and falls back to t1 when nothing is set.
	 */
	private String template;

	private String promotion_count;
	private String promotion_default;
	private String promotion_androidPhone;
	// 預設值：Pad 版推廣文字。
	private String promotion_androidPad;
	// 預設值：版型。
	private String template_default;
	// 預設值：Phone 版版型。
	private String template_androidPhone;
	// 預設值：Pad 版版型。
	private String template_androidPad;
	/**
	 * Only the value updatable makes the task download the XML; any other value parses the stored
	 * or asset copy without contacting the server.
	 */
	protected String updateMode;
	protected String title;
	private String filter;
	private String filterPanel;

	// 取 TargetId 此單元下之次分類
	private String getLPCategory;

	// 取此單元明細之目標分類，此參數有帶值時下列二項功能有效︰
	// 1. 本單元之次分類說明之取用
	// 2. 明細內容僅顯示目標分類者
	private String targetCategory;

	/**
	 * The fragment's own argument bundle. Category taps write new keys into this same object
	 * before navigating, so later reads of it see those changes.
	 */
	protected Bundle fistLevelBundle;
	/**
	 * Categories from the last parse; the category click handler indexes it by list position.
	 */
	private List<Map<String, Object>> catList;
	private String background_color;
	private String background_image;
	private String background_cellColor;
	private String background_cellImage;

	private static final String TAG = "TargetTypeLp";

	// define progressBar
	protected ProgressBar myProgressBar;
	// xml copy失敗
	private boolean copyXmlServerState = true;
	// 產生網路錯誤
	private boolean errorCausedByNetwork = false;
	/**
	 * SAX handler holding the last parse result. It is replaced through createXmlHandler before
	 * each parse, so its data always describes the most recent XML.
	 */
	protected SAXListPageXmlHandler dataHandler = new SAXListPageXmlHandler();

	/**
	 * Search keyword sent as curKeyword on the next download; set by the search bar's strategy.
	 */
	private String curKeyword;

	// 分頁相關

	AsyncTask<Void, Integer, Void> task;
	/**
	 * Items per server page. With nowpage it gives fromItemIndex, so page 3 starts at item 41.
	 */
	protected int pagesize = 20;
	protected int nowpage = 1;
	/**
	 * Direction of the last swipe-triggered load: true when paging back, false when paging
	 * forward.
	 */
	protected boolean isLoadUp = false;
	/**
	 * True only when the parsed XML reports allItemCount; the swipe listener is attached only
	 * then, and only when no category filter is set.
	 */
	protected boolean isSupportPartialLoading = false;

	protected SearchBar searchBar;

	/**
	 * Chooses between the category list and the article list in setListView; recomputed in
	 * onPostExecute from the parse result and the arguments.
	 */
	protected boolean showCatList = true;

	/**
	 * True when this screen was opened from a category row, which keeps the category list hidden
	 * so the articles of that category show.
	 */
	private boolean comeFromCat = false;

	// 判斷是否為第一次讀取
	private boolean isFirst = true;

	private boolean isDestory = false;

	/**
	 * Root view inflated in onCreateView; the task callbacks and setListView look up every widget
	 * through it.
	 */
	protected View contentView;

	/**
	 * Theme background resource name. When set, the image is drawn behind the whole page and the
	 * list's own background is made transparent.
	 */
	private String curThemeBackground = null;
	
	private boolean hideMenu = false;

	/**
	 * Extra options passed to every list adapter; it carries the theme background only when that
	 * value is non-empty.
	 */
	private Bundle listBackgroundBundle = new Bundle();

	Map<Integer, Object> bundleItem = new HashMap<Integer, Object>();

	/**
	 * Copies the fragment arguments into fields, dereferencing getArguments directly, so the
	 * fragment must be created with arguments. A CAT_CODE argument also replaces title with the
	 * Title argument, and a zipcode filter panel turns on the options menu and hides the category
	 * list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ConstantClass.showLog(TAG, "onCreate");

		Bundle bundle = getArguments();
		fistLevelBundle = bundle;
		// 放置題目
		Node1Id = bundle.getString(ConstantClass.XML_ATTRIBUTE_ID);
		menutype = bundle.getString(ConstantClass.XML_ATTRIBUTE_MENUTYPE);
		// TaregtType
		targetType = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE);
		Log.i("mydebug", "targetType = " + targetType);
		// getTargetId
		targetId = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETID);
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		if (title == null) {
			title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		}

		// 篩選
		filter = bundle.getString("filter");
		filterPanel = bundle.getString("filterPanel");

		// 推廣文字相關。
		promotion_count = bundle.getString(ConstantClass.XML_PROMOTION_ATTRIBUTE_COUNT);
		promotion_default = bundle.getString(ConstantClass.XML_PROMOTION_ATTRIBUTE_DEFLAUT);
		promotion_androidPhone = bundle
				.getString(ConstantClass.XML_PROMOTION_ATTRIBUTE_PHONE);
		promotion_androidPad = bundle.getString(ConstantClass.XML_PROMOTION_ATTRIBUTE_PAD);

		template_default = bundle.getString(ConstantClass.XML_TEMPLATE_ATTRIBUTE_DEFLAUT);

		template_androidPhone = bundle.getString(ConstantClass.XML_TEMPLATE_ATTRIBUTE_PHONE);
		template_androidPad = bundle.getString(ConstantClass.XML_TEMPLATE_ATTRIBUTE_PAD);

		// 是否要做即時更新
		updateMode = bundle.getString(ConstantClass.XML_ATTRIBUTE_UPDATEMODE);

		// 取 TargetId 此單元下之次分類
		getLPCategory = bundle.getString(ConstantClass.XML_ATTRIBUTE_GETLPCATEGORY);

		// 取此單元明細之目標分類，此參數有帶值時下列二項功能有效︰
		// 1. 本單元之次分類說明之取用
		// 2. 明細內容僅顯示目標分類者
		targetCategory = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETCATEGORY);
		// 佈景主題形象
		curThemeBackground = bundle
				.getString(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND);
		Log.d("TargetTypeLP", "curThemeBackground = " + curThemeBackground);
		// An empty theme name is not forwarded, so adapters treat it like no theme.
		if (curThemeBackground != null && curThemeBackground.length() > 0) {
			listBackgroundBundle.putString(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND, curThemeBackground);
		}
		createXmlHandler();

		Log.e("de", "TargetTypeLp template_default:" + template_default);
		// init title for tabhost

		if (bundle.containsKey("CAT_CODE")) {
			catCode = bundle.getString("CAT_CODE");
			title = bundle.getString("Title");

		}

		// Rows handed over by the previous screen, if any; onPreExecute replaces them with an
		// empty list once loading starts.
		listItemsData = (ArrayList<Map<String, Object>>) bundle
				.getSerializable("DocumentElement");

		if (bundle.containsKey("COME_FROM_CAT")) {
			comeFromCat = bundle.getBoolean("COME_FROM_CAT");
		}

		template = bundle.getString("TEMPLATE");

		background_cellColor = bundle.getString("BACKGROUND_CELL_COLOR");
		background_cellImage = bundle.getString("BACKGROUND_CELL_IMAGE");
		Log.d("TargetTypeLP", "background_cellImage = " + background_cellImage);

		ArticleDAO articleDAO = new ArticleDAO(getActivity());
		articleDAO.isEmpty(targetId);
		if (filterPanel != null && filterPanel.equalsIgnoreCase("zipcode")) {
			setHasOptionsMenu(true);
			showCatList = false;
		}

		TrackerManager.reportNavigatingViewName(title);
	}

	/*
	 * 轉換總函數
	 */
	public String changeGBToZh(String changeText) {
		// Converts simplified characters to traditional with the shared converter instance; if
		// getting the instance fails with IOException, the input is returned unchanged.
		try {
			JChineseConvertor jChineseConvertor = JChineseConvertor
					.getInstance();
			// 簡體轉繁體
			changeText = jChineseConvertor.s2t(changeText);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return changeText;
	}

	/*
	 * 轉換總函數
	 */
	public String changeZhToGB(String changeText) {
		// Converts traditional characters to simplified; on IOException the input is returned
		// unchanged.
		try {
			JChineseConvertor jChineseConvertor = JChineseConvertor
					.getInstance();
			// 繁體轉簡體
			changeText = jChineseConvertor.t2s(changeText);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return changeText;
	}

	/**
	 * Inflates the list layout and starts loading. contentView is assigned before toLoadData
	 * because onPreExecute reads the progress bar from it. container is dereferenced, so the
	 * fragment needs a parent view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// make sure container is empty
		container.removeAllViews();
		ConstantClass.showLog(TAG, "onCreateView");
		contentView = (View) inflater.inflate(R.layout.list, container, false);

		// The nearest filter lists every article, so both the category code and the category list
		// are dropped.
		if (filter != null && filter.equalsIgnoreCase("nearest")) {
			catCode = null;
			showCatList = false;
		}

		toLoadData();
		

		// Sets the navigation bar title at once with the argument title; onPostExecute sets it
		// again after the XML may have supplied one.
		if (title != null && title.length() > 0) {
			MainTabActivity.setNavBarTitle(title);
			getSherlockActivity().setTitle(title);
		}

		Log.d("de", "title is " + title);

		isFirst = false;
		
		if (curThemeBackground != null) {
			setPageBackGround(contentView);
		}

		return contentView;
	}

	/**
	 * Sizes the background ImageView to the full display in pixels, for example 1080 by 1920, and
	 * sets the theme drawable on it. setBackground needs API 16, so older devices use the older
	 * setter. The layout must contain wrapperLayout and iv_background.
	 */
	protected void setPageBackGround(View recContentView) {
		RelativeLayout rLayout = (RelativeLayout) recContentView
				.findViewById(R.id.wrapperLayout);
		Drawable drawable = ConstantClass.getDrawable(getActivity(), curThemeBackground);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		ImageView iView = (ImageView)rLayout.findViewById(R.id.iv_background);
		if (Build.VERSION.SDK_INT < 16) {
			//noinspection deprecation
			iView.setBackgroundDrawable(drawable);
		} else {
			iView.setBackground(drawable);
		}
		iView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}

	/**
	 * Subclasses can override this to supply another handler; CompareXmlData calls it just before
	 * parsing, so each parse starts from an empty handler.
	 */
	protected void createXmlHandler() {
		dataHandler = new SAXListPageXmlHandler();
	}

	/**
	 * Each call creates a new task, so the status check always passes for it. The field keeps only
	 * the newest task, which is the one onStop cancels.
	 */
	protected void toLoadData() {
		task = new asyncTaskUpdateProgress();
		if (task.getStatus() != AsyncTask.Status.FINISHED) {
			task.execute();
		}
	}

	/***
	 * 創建接收連線狀態的對象
	 *
	 * @return byte[] 回傳值
	 * @throws Exception
	 */
	protected byte[] getXML(String path) throws Exception {
		// Reads the whole response body of an HTTP GET into memory in 1024-byte chunks. Connecting
		// and reading each time out after 5000 ms. getInputStream throws for error status codes,
		// and the caller counts any exception as a network error.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		// inputstream 會造成記憶體不夠用，這邊用bytearrayoutputstream 自動擴充空間

		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// HttpURL Get Request method
		conn.setRequestMethod("GET");
		// Set HttpURLConnection Connect Time Out
		conn.setConnectTimeout(5000);
		// HttpURLConnection Read Time Out
		conn.setReadTimeout(5000);

		conn.setUseCaches(false);

		// 因為Server 會給應答，所以要取得應答狀態
		int responseCode = conn.getResponseCode();

		Log.e("de", "getXML getResponseCode=" + responseCode);

		InputStream inputStream = conn.getInputStream();
		// 如果要輸出其中內容，作inputstream 字串處理
		// 使用ByteArrayOutputStream 來做為辨識
		byte[] data = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(data)) != -1) {
			outputStream.write(data, 0, len);
		}

		return outputStream.toByteArray();

	}

	/**
	 * 對xml做解析的動作
	 */
	@SuppressWarnings("unchecked")
	private void CompareXmlData() {
		// Parses the downloaded file when it exists and is non-empty, otherwise the copy in assets
		// with the same folder and name. Any parse or I/O failure is only logged, leaving
		// dataHandler with whatever it collected, and the template fallback below still runs.
		InputStream is;
		try {
			Log.e("de", "~~~~CompareXmlData~~~~");
			String xmlFile = targetType + targetId + ".xml";
			String sdcardXMLPath = Environment.getExternalStorageDirectory()
					+ "/" + ConstantClass.APP_FOLDER_NAME + "/" + xmlFile;
			File file = new File(sdcardXMLPath);
			ConstantClass.showLog("sdcardXMLPath", sdcardXMLPath);
			// 若沒有資料則從assets中來取得此檔案
			if (file.isFile() && file.length() > 0) {
				is = new FileInputStream(sdcardXMLPath);
			} else {
				is = getActivity().getAssets().open(
						ConstantClass.APP_FOLDER_NAME + "/" + xmlFile);
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// 停用外部實體，解析器不支援時維持預設
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			SAXParser saxParse;
			saxParse = factory.newSAXParser();
			InputSource inputSource = new InputSource(is);
			// Tells the parser to decode the bytes as UTF-8.
			inputSource.setEncoding("UTF-8");
			// A new handler for each parse keeps rows from an earlier page or search out of this
			// result.
			createXmlHandler();
			saxParse.parse(inputSource, dataHandler);
			// The XML unit name fills the title only when the arguments gave none.
			if (dataHandler.getUnitName() != null
					&& dataHandler.getUnitName().length() > 0
					&& (title == null || title.length() == 0)) {
				title = dataHandler.getUnitName();
			}
			// getTemplate and getBackground are dereferenced directly, so the handler must return
			// maps even when the XML lacks those elements.
			if (dataHandler.getTemplate().get("default") != null) {
				template = dataHandler.getTemplate().get("default").toString();
			}
			if (dataHandler.getBackground().get("color") != null) {
				background_color = dataHandler.getBackground().get("color")
						.toString();
			}
			if (dataHandler.getBackground().get("image") != null) {
				background_image = dataHandler.getBackground().get("image")
						.toString();
			}

			if (dataHandler.getBackground().get("cellColor") != null) {
				background_cellColor = dataHandler.getBackground()
						.get("cellColor").toString();
			}

			if (dataHandler.getBackground().get("cellImage") != null) {
				background_cellImage = dataHandler.getBackground()
						.get("cellImage").toString();
			}
			Log.d("TargetTypeLP", "background_cellImage = "
					+ background_cellImage + "@2");

		} catch (Exception e) {
			e.getMessage();
			Log.e("de", e.getMessage());
		}
		// 預設版型為 Phone 版，若沒有設定則以預設值顯示。
		if (template_androidPhone != null) {
			template = template_androidPhone;
		} // 若無此參數，則以預設值顯示。
		else if (template_default != null) {
			template = template_default;
		}

		if (template == null || template.length() == 0) {
			template = "t1";
		}

	}

	// 進行動作事件以及畫面刷新
	protected void setListView() {
		// With showCatList it lists the handler's categories. Otherwise each parsed row becomes an
		// Article, rows are filtered by catCode, and the rows are shown with the resolved
		// template.
		ListView listView = (ListView) contentView.findViewById(R.id.listView);

		if (background_cellImage != null ? !(background_cellImage.length() > 0)
				: false) {

		}

		Log.e("de", "TargetTypeLp setListView background_image="
				+ background_image);
		// A theme image sits behind the list, so the list's own image is dropped and its color is
		// made fully transparent.
		if (curThemeBackground != null) {
			background_image = null;
			background_color = "#00000000";
		}

		// An image background wins over a color. The drawable is cast to BitmapDrawable so it can
		// tile in both directions, and a missing drawable ends in the caught NullPointerException.
		if ((background_image != null) && (background_image.length() > 0)) {
			try {
				ConstantClass.showLog("background_image", background_image);
				Drawable icon = ConstantClass.getDrawable(getActivity(),
						background_image);
				BitmapDrawable bgImage = (BitmapDrawable) icon;
				bgImage.setTileModeX(Shader.TileMode.REPEAT);
				bgImage.setTileModeXY(Shader.TileMode.REPEAT,
						Shader.TileMode.REPEAT);
				bgImage.setDither(true);
				listView.setBackgroundDrawable(bgImage);
			} catch (NullPointerException e) {
				// 空指標例外
				ConstantClass.showLog("listView.setBackgroundDrawable",
						"NullPointerException");
			}

		} else if ((background_color != null) && (background_color.length() > 0)) {
			// Color.parseColor takes #RRGGBB or #AARRGGBB and throws IllegalArgumentException for
			// anything else.
			listView.setBackgroundColor(Color.parseColor(background_color));

		}

		Log.d("TargetTypeLP", " background_color = " + background_color + "@3");

		// 設定adapter
		Log.e("de", "TargetTypeLp setListView listItemsData="
				+ listItemsData.size());
		Log.e("de", "TargetTypeLp setListView template=" + template);

		if (showCatList) {
			Log.e("de", "showCatList=" + showCatList);
			// Category mode uses the XML's default template rather than the resolved template
			// field, so the XML must declare one.
			BaseAdapter adapter = ConstantClass.getListPageAdapter(getActivity(), dataHandler.getTemplate()
					.get("default").toString(), dataHandler.getCatList(),listBackgroundBundle);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Writes into the shared argument bundle and reopens the page for the tapped
					// category. COME_FROM_CAT keeps the next screen from showing categories again,
					// and catList was set from the same handler list that the adapter shows.
					fistLevelBundle.putSerializable("ARTICLES", listItemsData);
					fistLevelBundle.putSerializable("Title",
							(String) (catList.get(position).get("title")));
					fistLevelBundle.putSerializable("TEMPLATE", template);
					fistLevelBundle.putSerializable("BACKGROUND_CELL_COLOR",
							background_cellColor);
					fistLevelBundle.putSerializable("BACKGROUND_CELL_IMAGE",
							background_cellImage);
					fistLevelBundle.putBoolean("COME_FROM_CAT", true);
					fistLevelBundle.putString("CAT_CODE", (String) (catList.get(position).get("CatCode")));
					Log.d("mydebug", "catcode = "
							+ (String) (catList.get(position).get("CatCode"))
							+ ", title = "
							+ (String) (catList.get(position).get("title")));
					ConstantClass.gotoClass(getActivity(), fistLevelBundle, position);

				}
			});
		} else {
			final List<Article> articles = new ArrayList<Article>();
			if (listItemsData != null) {
				int i = 0;
				Log.d("de", "catCode is " + catCode);
				// A row is kept when no filter is set, when it has no CatCode, or when its CatCode
				// equals the filter. i counts every row, matched or not, so attributes stay
				// aligned by original index: if row 0 is skipped, row 1 still reads attributes at
				// index 1.
				for (Map<String, Object> data : listItemsData) {
					if (catCode == null
							|| ((data.get("CatCode")== null) || data.get("CatCode").equals(catCode))) {
						Map<String, String> attr = dataHandler.getArticlesAttrs().get(i);
						String latitude = attr.get("latitude");
						String longitude = attr.get("longitude");
						double _latitude = 0;
						double _longitude = 0;
						// 處理targetType為點查詢
						String targetType = attr.get("targetType");
						// Coordinates are read only for map targets. An empty string gives 0, and
						// a missing or unparsable value also leaves 0 because the exception is
						// caught.
						if (targetType != null
								&& targetType.equalsIgnoreCase("map")) {
							try {
								_latitude = latitude.equalsIgnoreCase("") ? 0
										: Double.parseDouble(latitude);
								_longitude = longitude.equalsIgnoreCase("") ? 0
										: Double.parseDouble(longitude);
							} catch (Exception e) {
								// 有可能解析不到
							}
						}
						// These locals shadow fields with the same names: targetId and targetType
						// here belong to the row, while this.targetId below is the page's own id.
						String targetId = attr.get("targetId");
						String targetUrl = attr.get("targetUrl");
						String targetPath = attr.get("targetPath");
						String targetFeed = attr.get("targetFeed");
						String getCategory = attr.get("getLPCategory");
						String openWithBrowserStrVal = attr.get("openWithBrowser");
						// 把拿到的Node到的資料放入
						Article article = new Article(this.targetId,
								(String) data.get("CatCode"), (String) data
										.get("title"), (String) data
										.get("subtitle"), targetType,
								_latitude, _longitude, targetId, updateMode,
								targetUrl, targetPath, targetFeed, getCategory);
						Log.d("TargetTypeLP", "openWithBrowserStrVal = " + openWithBrowserStrVal);
						article.setTargetCategory(attr.get("targetCategory"));
						if (openWithBrowserStrVal != null && openWithBrowserStrVal.equalsIgnoreCase("true")) {
							article.setOpenWithBrowser(true);
						}
						if (data.get("image") != null) {
							Log.d("mydebug", "image = " + data.get("image"));
							article.setImage(data.get("image").toString());
						}
						articles.add(article);
					}
					i++;
				}
				// Flattens each Article into a map with the keys the item adapters read, in the
				// same order as articles, so a list position indexes both.
				List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
				for (Article article : articles) {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("title", article.getTitle());
					data.put("subtitle", article.getSubtitle());
					data.put("image", article.getImage());
					data.put("catCode", article.getCatCode());
					data.put("targetType", article.getTargetType());
					data.put("updateMode", article.getUpdateMode());
					data.put("targetId", article.getTargetId());
					data.put("longitude", article.getLongitude());
					data.put("latitude", article.getLatitude());
					data.put("targetPath", article.getTargetPath());
					data.put("targetUrl", article.getTargetUrl());
					data.put("targetFeed", article.getTargetFeed());
					data.put("getCategory", article.getGetCategory());
					datas.add(data);
				}
				BaseAdapter adapter = ConstantClass.getListPageAdapter(getActivity(), template, datas,listBackgroundBundle);
				// An empty result shows a toast and returns before any click listener is set or
				// scroll position is restored.
				if (adapter.getCount() == 0) {
					Toast.makeText(getActivity(), "本頁目前無資料", Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (adapter instanceof ListPageAdapter8) {
						((ListPageAdapter8) adapter).setFieldListAttrs(dataHandler.getFieldListAttrs());
					}
					listView.setAdapter(adapter);
					// Swipe paging is used only for the unfiltered list, because its counts come
					// from the server's full item total.
					if (isSupportPartialLoading && catCode == null) {
						listView.setOnTouchListener(listViewTouchListener);
					}
				}

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Stores the scroll position in a static field so it can be restored when
						// a list page is rebuilt.
						ConstantClass.lastLpPosition = listView.getFirstVisiblePosition();
						Article article = articles.get(position);
						// Rows without a targetType do nothing when tapped.
						if (article.getTargetType() != null) {
							if (article.getTargetType().equalsIgnoreCase("map")) {
								Bundle bundle = new Bundle();
								bundle.putDouble("latitude",
										article.getLatitude());
								bundle.putDouble("longitude",
										article.getLongitude());
								bundle.putString(ConstantClass.XML_ATTRIBUTE_TEXT,
										article.getTitle());
								bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE,
										"map");
								ConstantClass.gotoClass(getActivity(), bundle, position);
							} else if (article.getTargetType().equalsIgnoreCase("url") &&
									article.getOpenWithBrowser() &&
									article.getTargetUrl() != null) {
								// A url row opens in an outside browser only when it is flagged
								// openWithBrowser and has a URL; any other url row falls through
								// to the generic screen below.
								Log.d("TargetTypeLP", "open with browser");
								Intent browserIntent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(article.getTargetUrl()));
								startActivity(browserIntent);
							} else {
								// Passes every row field to the next screen, which gotoClass
								// chooses from targetType.
								Bundle bundle = new Bundle();

								bundle.putString(ConstantClass.XML_ATTRIBUTE_TEXT, article.getTitle());
								bundle.putString("subtitle",
										article.getSubtitle());
								bundle.putString("image", article.getImage());
								bundle.putString("catCode",
										article.getCatCode());
								bundle.putString("targetType",
										article.getTargetType());
								bundle.putString("updateMode",
										article.getUpdateMode());
								bundle.putString("targetId",
										article.getTargetId());
								bundle.putDouble("longitude",
										article.getLongitude());
								bundle.putDouble("latitude",
										article.getLatitude());
								bundle.putString("targetPath",
										article.getTargetPath());
								bundle.putString("targetUrl",
										article.getTargetUrl());
								bundle.putString("targetFeed",
										article.getTargetFeed());
								bundle.putString(ConstantClass.XML_ATTRIBUTE_GETLPCATEGORY,
										article.getGetCategory());
								bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETCATEGORY,
										article.getTargetCategory());

								// Passes the theme on so the next list page draws the same
								// background.
								if (curThemeBackground != null 
										&& curThemeBackground.length() > 0) {
									bundle.putString(
											ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND,
											curThemeBackground);
									Log.d("TargetTypeLP", "put curThemeBackground:" + curThemeBackground + " on item "+ position);
								}

								Log.e("de", "onClick article=>");
								Log.e("de",
										"getTargetType = "
												+ article.getTargetType());
								Log.e("de",
										"getCatCode = " + article.getCatCode());
								Log.e("de",
										"getTargetUrl = "
												+ article.getTargetUrl());
								Log.e("de",
										"getTargetId = "
												+ article.getTargetId());
								Log.e("de",
										"getTargetFeed = "
												+ article.getTargetFeed());

								ConstantClass.gotoClass(getActivity(), bundle, position);
							}

						}

					}
				});
				// Restores the position saved by the last tap. The field is static, so it is
				// shared by every list page.
				listView.setSelection(ConstantClass.lastLpPosition);

			} else {
				// Shown when no rows exist at all, as opposed to the empty-adapter toast when
				// every row was filtered out.
				Toast.makeText(getActivity(), "此頁暫時無資料", Toast.LENGTH_SHORT).show();

			}
		}
	}

	/**
	 * 啟用搜索工具列，且實作傳入的搜索策略
	 *
	 * @param hint
	 *            在搜索欄與透明色標示
	 * @param searchStrategy
	 *            傳入的搜索策略
	 */
	protected void enableSearchBar(String hint, ISearchStrategy searchStrategy) {
		// Shows the search layout and wires the strategy, keeping the bar's own hint when hint is
		// null; contentView must already be inflated.
		LinearLayout searchLayout = (LinearLayout) contentView
				.findViewById(R.id.searchLayout);
		searchLayout.setVisibility(View.VISIBLE);
		searchBar = (SearchBar) contentView.findViewById(R.id.cabinetSearchBar);
		searchBar.init();
		if (hint != null) {
			searchBar.setHint(hint);
		}
		searchBar.setSearchStrategy(searchStrategy);
	}

	@Override
	public void onDestroy() {
		ConstantClass.showLog(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onStop() {

		// Cancels an unfinished load so onPostExecute skips its UI work; cancel(true) also
		// interrupts the background thread, including its sleep.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			boolean result = task.cancel(true);
			ConstantClass.showLog(TAG, "onPause:" + result);
		}

		ConstantClass.showLog(TAG, "onPause");
		super.onPause();
	}

	/**
	 * Pages by swipe. A finger lifted more than 200 pixels above where it went down, with the last
	 * row visible, loads the next page. One lifted more than 200 pixels below, with the first row
	 * visible and nowpage above 1, loads the previous page. Returning false lets the list scroll
	 * normally.
	 */
	protected View.OnTouchListener listViewTouchListener = new View.OnTouchListener() {
		// Y position of the last ACTION_DOWN; each swipe is measured from it.
		private float touchY = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ListView listView = (ListView) v;
			// 手指觸碰ListView
			if (event.getAction() == MotionEvent.ACTION_UP
					&& event.getY() < touchY - 200) {
				if (listView.getAdapter().getCount() == listView.getLastVisiblePosition() + 1) {
					// 判斷已載入幾行
					int nowCount = (nowpage - 1) * pagesize
							+ listView.getAdapter().getCount();
					if (dataCount > nowCount) {
						ConstantClass.showLog("de", "load next partial data");
						nowpage++;
						isLoadUp = false;
						toLoadData();
					} else if (dataCount == nowCount) {
						ConstantClass.showLog("de", "no next partial data");

					}
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP
					&& (event.getY() - 200 > touchY)) {
				ConstantClass.showLog("de",
						"listView.getFirstVisiblePosition()="
								+ listView.getFirstVisiblePosition());
				if (listView.getFirstVisiblePosition() == 0 && nowpage > 1) {
					ConstantClass.showLog("de", "need to load pre partial data");
					nowpage--;
					isLoadUp = true;
					toLoadData();
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchY = event.getY();
			}
			return false;
		}
	};

	/**
	 * Loads one page. onPreExecute clears rows and shows the progress bar, doInBackground may
	 * download the XML to external storage, and onPostExecute parses it and builds the list on the
	 * UI thread. Added listeners are notified only after a parse.
	 */
	public class asyncTaskUpdateProgress extends AsyncTask<Void, Integer, Void> {

		private ArrayList<IAsyncTaskListener> asyncTaskListenerList = new ArrayList<IAsyncTaskListener>();

		public void addAsyncTaskListener(IAsyncTaskListener asyncTaskListener) {
			asyncTaskListenerList.add(asyncTaskListener);
		}

		@Override
		protected Void doInBackground(Void... params) {
			ConstantClass.showLog("asyncTaskUpdateProgress", "doInBackground");
			// Cleared on every run so an earlier failure does not block this load.
			errorCausedByNetwork = false;
			if (!isCancelled()) {

				Log.e("de", "asyncTaskUpdateProgress doInBackground updateMode="
						+ updateMode);
				// Downloads only for updatable pages when a network and a storage card are
				// present; otherwise the background step only sleeps, and the stored or asset XML
				// is parsed.
				if (updateMode != null && updateMode.equals("updatable")
						&& ConstantClass.haveInternet(getActivity()) && ConstantClass.haveSdCard()) {

					ConstantClass.showLog(TAG, updateMode);
					String url_path = "";
					byte[] data = new byte[1024];
					if (getLPCategory != null
							&& getLPCategory.equals("true")) {
						url_path = ConstantClass.APP_WEBSITE_LP + targetId + "&showXCat=Y";
					} else {
						url_path = ConstantClass.APP_WEBSITE_LP + targetId;
					}

					if (targetCategory != null && targetCategory.length() > 0) {
						url_path += "&xCat=" + targetCategory;
					}
					if (curKeyword != null && curKeyword.length() > 0) {
						url_path += "&curKeyword="
								+ URLEncoder.encode(curKeyword);
					}
					Log.e("de", "nowpage=" + nowpage);
					// fromItemIndex is 1-based: page 1 starts at item 1, and page 2 of 20 starts
					// at item 21.
					url_path += "&fromItemIndex=" + ((nowpage - 1) * pagesize + 1) + "&pageSize=" + pagesize;
					ConstantClass.showLog("asyncTaskUpdateProgress", "url_path=" + url_path);
					if (ConstantClass.curLang != null) {
						url_path += "&xlan=" + ConstantClass.curLang;
					}
					// 例外處理
					try {
						data = getXML(url_path);
					} catch (Exception e) {
						// 如果發生網路錯誤
						errorCausedByNetwork = true;
					}
					if (!errorCausedByNetwork) {
						try {
							String path = Environment
									.getExternalStorageDirectory().toString()
									+ "/"
									+ ConstantClass.APP_FOLDER_NAME
									+ "/"
									+ targetType
									+ targetId + ".xml";
							ConstantClass.showLog("path", path);
							File xml_file = new File(path);
							// 是否己存在
							if (xml_file.exists()) {
								xml_file.delete();

							}
							xml_file = new File(path);
							// 準備寫入這個目的檔
							FileOutputStream fileOutputStream = new FileOutputStream(
									xml_file);
							// 寫入下載的資料
							fileOutputStream.write(data);
							// 關閉
							fileOutputStream.close();
						} catch (FileNotFoundException e) {
							// 如果找不到sd卡
						} catch (IOException e) {
							// 發生IO 錯誤
							copyXmlServerState = false;
							// Once an IOException sets copyXmlServerState to false, onPostExecute
							// shows the storage-space message instead of parsing.
							Log.e("de", "IOException=" + e.toString());

						} catch (Exception e) {
						}
					}
				}
				try {
					Thread.sleep(100);

				} catch (InterruptedException e) {

					ConstantClass.showLog("!!!!!!!!!!!", e.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			ConstantClass.showLog("asyncTaskUpdateProgress", "onCancelled");

			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {

			// A cancelled run skips all UI work, including hiding the progress bar.
			if (!isCancelled()) {
				ConstantClass.showLog("onPostExecute", targetType + targetId
						+ ".xml");
				if (errorCausedByNetwork) {

					ConstantClass.showToast(getActivity(), getString(R.string.without_network));

				} else if (copyXmlServerState) {
					// Parses even when no download happened, using the stored file or the asset.
					CompareXmlData();
					listItemsData = dataHandler.getArticles();
					Log.d("TargetTypeLP", "listItemsData.length = " + listItemsData.size() + "@1");
					// allItemCount marks server-side paging; without it the list is shown whole
					// and swipe paging stays off. Integer.parseInt throws NumberFormatException
					// for a non-numeric count.
					if (dataHandler.getPartialLoadInfoMap().get("allItemCount") != null) {
						isSupportPartialLoading = true;
						dataCount = Integer.parseInt((String) dataHandler
								.getPartialLoadInfoMap().get("allItemCount"));
					} else {
						isSupportPartialLoading = false;
					}
					ConstantClass.showLog("asyncTaskUpdateProgress", "onPostExecute");

					if (listItemsData.size() >= 0) {
						// The category list shows only when the XML has categories and the screen
						// was not opened from a category, with the nearest filter or with a
						// zipcode panel.
						catList = dataHandler.getCatList();
						if (catList != null) {
							showCatList = true;

							if (comeFromCat) {
								showCatList = false;

							}

							if (filter != null
									&& filter.equalsIgnoreCase("nearest")) {
								showCatList = false;

							}

							if (filterPanel != null
									&& filterPanel.equalsIgnoreCase("zipcode")) {
								showCatList = false;

							}
						} else {
							showCatList = false;
						}

						// The list is skipped only when filter is nearest and the category list is
						// hidden.
						if (filter == null
								|| !filter.equalsIgnoreCase("nearest")
								|| showCatList) {
							setListView();

						}
					} else {
						if (updateMode != null && updateMode.equals("updatable")
								&& !ConstantClass.haveInternet(getActivity())) {
							ConstantClass.showToast(getActivity(), getString(R.string.common_networkDisconnectkMsg));

						}
					}
					// A search element whose enabled value is true shows the bar; each search
					// restarts at page 1 and reloads with the keyword.
					if ((dataHandler.getSearchInfoMap().get("enabled") != null)
							&& dataHandler.getSearchInfoMap().get("enabled").equals("true")) {
						LinearLayout searchLayout = (LinearLayout) contentView
								.findViewById(R.id.searchLayout);
						searchLayout.setVisibility(View.VISIBLE);
						SearchBar searchBar = (SearchBar) contentView
								.findViewById(R.id.cabinetSearchBar);
						searchBar.init();
						searchBar.setHint((String) dataHandler.getSearchInfoMap().get("hint"));
						searchBar.setSearchStrategy(new ISearchStrategy() {

							@Override
							public void doSearch(final String word) {
								curKeyword = word;
								nowpage = 1;
								toLoadData();
							}
						});

					}

					// Hidden only after a parse; network and storage errors leave the progress bar
					// showing.
					myProgressBar.setVisibility(View.GONE);
					MainTabActivity.setNavBarTitle(title);
					getSherlockActivity().setTitle(title);

					// Listeners run after the list is built, so they see the parsed handler data.
					for (IAsyncTaskListener asyncTaskListener : asyncTaskListenerList) {
						asyncTaskListener.onPostExecute();
					}

				} else {
					ConstantClass.showToast(getActivity(), getString(R.string.sdcard_no_space));
				}

				MainTabActivity.setNavBarTitle(title);
				getSherlockActivity().setTitle(title);
				super.onPostExecute(result);

			}
		}

		@Override
		protected void onPreExecute() {

			ConstantClass.showLog("onPreExecute", "onPreExecute");

			// Clears the rows before loading so a failed parse does not leave the previous page's
			// rows behind.
			listItemsData = new ArrayList<Map<String, Object>>();
			// contentView must exist here, which holds because toLoadData is called only after
			// onCreateView assigns it.
			myProgressBar = (ProgressBar) contentView
					.findViewById(R.id.progress_bar);
			myProgressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (!isCancelled()) {

				super.onProgressUpdate(values);
			}

		}

	}

}
