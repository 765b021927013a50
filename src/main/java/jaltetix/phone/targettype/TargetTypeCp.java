/*
 * Shows one content page in a web view: a background task downloads the page's XML into a per-page
 * folder on external storage, parses it with the shared dataHandler, and writes one HTML file per
 * tab (or a single index.html). onCreate reads the fragment arguments and creates the task.
 * onCreateView either runs the task or, if it already finished, loads the saved HTML straight
 * away. When the task ends, onPostExecute loads the page, draws the tab strip and favourite
 * button, and replaces the options menu with the page's actions, whose item ids are 5000 plus
 * their index in the actions list. Favourites are a JSON object in the "MyFavorites" preferences,
 * stored under the action's NodeType and keyed by the URL-encoded targetId.
 */
package jaltetix.phone.targettype;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.TrackerManager;
import jaltetix.phone.menutype.MenuTypePage;
import jaltetix.phone.parser.SAXContentPageXmlHandler;
import jaltetix.phone.utils.ActionField;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import taobe.tec.jcc.JChineseConvertor;

public class TargetTypeCp extends MenuTypePage {
	private static Element ContentPageRoot;
	private View contentView;
	private ProgressBar myProgressBar;
	private String serviceRoot;
	/**
	 * URL-encoded in onCreate. On disk it names the page folder, with every "." replaced by "_2E",
	 * and it is also the key under which the page is stored in favourites.
	 */
	private String targetId;
	private String Node1Id;
	private String targetType;
	private String title;
	private ArrayList<Map<String, String>> actionAttr;
	private String actionTargetUrl = "";
	private String actionName = "";
	/**
	 * Starts true and is only ever set to false, by getWebSiteXml. In updatable mode it decides
	 * whether XmltoHtml runs after a download.
	 */
	private boolean xmlSuccess = true;
	private boolean htmlSuccess = true;
	private Menu actionMenu;
	private int actionItemCount = 0;
	
	/**
	 * Option ids for the sharing entries. They stay clear of the placeholder id 0 and of the
	 * 5000-based ids that onPostExecute gives to page actions.
	 */
	private final int ACTION_SHARING_FACEBOOK = 3001;
	private final int ACTION_SHARING_PLURK = 3002;
	private final int ACTION_SHARING_TWITTER = 3003;
	private final int ACTION_SHARING_GOOGLE_PLUS = 3004;
	private final int ACTION_PRINTING = 3005;
	private String webViewPath;
	
	/**
	 * Cached base64 PNG data for the icons in buildHTML, filled on first use. A failed lookup
	 * stores "", which is not null, so the lookup is not retried.
	 */
	private String googlePlayIconBase64;
	private String officialWebSiteBase64;
	
	/**
	 * Filled by XmltoHtml from the parser. Null or empty means the page has no tabs and is
	 * rendered from index.html instead of tab_N.html files.
	 */
	private ArrayList<SAXContentPageXmlHandler.CPTab> tabs;
	/**
	 * Created only when targetId is present and encodes. Otherwise it stays null and tracker
	 * events are sent with null params.
	 */
	private HashMap<String, String> trackerEventParams;
	/**
	 * Read by the background task: "offline" skips the network, "online" downloads and converts,
	 * and "updatable", empty or null downloads and converts only if the download succeeded.
	 */
	private String updateMode;
	
	/**
	 * Action maps from the parser, each with at least "type" and usually "ActionName". A list
	 * index i becomes option id i + 5000, so the order must not change between building the menu
	 * and handling a selection.
	 */
	private ArrayList<HashMap<String, Object>> actions;
	private ArrayList<ActionField> totalActionFieldList;
	
	/* 友善列印 */
	private Boolean enableCPPrinting = false;		// 裁剪server有無開放友善列印
	private String curThemeBackground ;
	/**
	 * One parser instance for the life of the fragment. The background thread fills it, and
	 * UI-thread code reads it only after the task has finished (onPostExecute, or onCreateView
	 * when the task is already FINISHED).
	 */
	SAXContentPageXmlHandler dataHandler = new SAXContentPageXmlHandler();
	private String webUrl;
	private MyWebView web;
	private String menutype = ""; 
	private Context mContext;
	private ImageButton btnAddToFavorite;
	private ImageButton btnAddToCalendar;
	AsyncTask<Void, Integer, Void> task;
	// 接收裁剪XML檔
	public static byte[] getXML(String path) throws Exception {
		// Reads the whole response body into memory in 1 KB chunks and returns it. The connect
		// timeout is 30 s and no read timeout is set. Any HTTP or I/O failure is thrown to the
		// caller, which only sets xmlSuccess to false.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(30 * 1000);
		InputStream inStream = conn.getInputStream();// 通過輸入流獲取網頁數據
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		return outStream.toByteArray();// 網頁資料
	}

	/**
	 * Runs before any view exists, so it only stores argument values and creates the task;
	 * onCreateView decides whether to run the task. Each getString returns null when its key is
	 * absent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantClass.showLog("TargetTypeCp", "onCreate");
		mContext = this.getActivity();

		// Receive data.
		Bundle bundle = getArguments();
		Node1Id = bundle.getString(ConstantClass.XML_ATTRIBUTE_ID);
		menutype = bundle.getString(ConstantClass.XML_ATTRIBUTE_MENUTYPE);

		targetType = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE);
		targetId = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETID);
		if (targetId != null) {
			try {
				// Encoded so it can be appended directly to the request URL in getWebSiteXml. For
				// example, an id containing a space becomes one with "+". The same encoded form is
				// used as the folder name and the favourite key.
				targetId = URLEncoder.encode(targetId, "utf-8");
				trackerEventParams = new HashMap<String, String>();
				trackerEventParams.put("cpId", targetId);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		// Title falls back from the text attribute to the title tag, then to "". Later
		// concatenation and setTitle therefore never see null, though XmltoHtml and buildHTML may
		// overwrite it with parsed values.
		if (title == null) {
			title = bundle.getString(ConstantClass.XML_TAG_TITLE);
		}
		if (title == null) {
			title = "";
		}
		updateMode = bundle
				.getString(ConstantClass.XML_ATTRIBUTE_UPDATEMODE);
		serviceRoot = ConstantClass.APP_SERVICE_ROOT;
		Log.d("TargetTypeCp", "updateMode = " + updateMode + "@onCreate");
		Log.d("mydebug", "serviceRoot = " + serviceRoot);
		Log.e("de", "TargetTypeCp Node1Id=" + Node1Id);

		// An AsyncTask instance can execute only once. onCreateView checks this instance's status
		// and replaces it when needed.
		task = new asyncTaskUpdateProgress();

		curThemeBackground = bundle
				.getString(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND);
		// Without this call onCreateOptionsMenu is never invoked and actionMenu stays null, which
		// onPostExecute needs in order to add action items.
		setHasOptionsMenu(true);
		TrackerManager.reportNavigatingViewName(title);
	}

	/**
	 * Converts simplified to traditional characters with the shared converter. If the converter
	 * fails to load, the input is returned unchanged.
	 */
	public String changeGBToZh(String changeText) {
		try {
			JChineseConvertor jChineseConvertor = JChineseConvertor.getInstance();
			changeText = jChineseConvertor.s2t(changeText);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return changeText;
	}

	/**
	 * Converts traditional to simplified characters. As in changeGBToZh, an IOException leaves the
	 * text unchanged.
	 */
	public String changeZhToGB(String changeText) {
		try {
			JChineseConvertor jChineseConvertor = JChineseConvertor.getInstance();
			changeText = jChineseConvertor.t2s(changeText);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return changeText;
	}

	/**
	 * Must run after contentView is inflated. It silently does nothing when the theme name
	 * resolves to no drawable or the layout lacks the background ImageView.
	 */
	protected void setPageBackGround() {
		Drawable background = ConstantClass.getDrawable(mContext,
				curThemeBackground);
		if (background != null) {
			View bgView = contentView.findViewById(R.id.iv_background);
			Log.d("TargetTypeCP", "bgView = " + bgView);
			if (bgView != null) {
				ImageView iView = (ImageView) bgView;
				iView.setImageDrawable(background);
			}
		}
	}
	
	/**
	 * Keeps the menu in actionMenu so onPostExecute can later replace its items. One sharing item
	 * is added per recognised target name, compared case-insensitively, and unrecognised names are
	 * skipped. For example, targets {known, unknown} produce one item.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		actionMenu = menu;
		int itemCount = 0;

		if (ConstantClass.enableCpSharing	&& ConstantClass.cpSharingTargets != null) {
			int targetCount = ConstantClass.cpSharingTargets.length;
			for (int i = 0; i < targetCount; i++) {
				String target = ConstantClass.cpSharingTargets[i];
				if (target.equalsIgnoreCase(ConstantClass.CP_SHARING_TARGET_FACEBOOK)) {
					actionMenu.add(0, ACTION_SHARING_FACEBOOK, 0, "分享至Facebook");
					itemCount++;
				} else if (target.equalsIgnoreCase(ConstantClass.CP_SHARING_TARGET_PLURK)) {
					actionMenu.add(0, ACTION_SHARING_PLURK, 0, "分享至Plurk");
					itemCount++;
				} else if (target.equalsIgnoreCase(ConstantClass.CP_SHARING_TARGET_TWITTER)) {
					actionMenu.add(0, ACTION_SHARING_TWITTER, 0, "分享至Twitter");
					itemCount++;
				} else if (target.equalsIgnoreCase(ConstantClass.CP_SHARING_TARGET_GOOGLE_PLUS)) {
					actionMenu.add(0, ACTION_SHARING_GOOGLE_PLUS, 0, "分享至Google+");
					itemCount++;
				}
			}
		}

		// Placeholder with id 0 so the menu is never empty; onOptionsItemSelected returns false
		// for it. onPostExecute clears the whole menu, sharing items included, as soon as it adds
		// its first page action.
		if (itemCount == 0) {
			actionMenu.add(0, 0, 0, "無選項");
		}
		
		actionItemCount = itemCount;
	}

	/* 分頁籤 */
	private int curTabIndex = -1;
	
	/**
	 * Rebuilds the tab strip from scratch on every call, then appends the favourite toggle.
	 * curTabIndex (-1 until setWebView sets it to 0) decides which button is highlighted. Any
	 * exception is logged and drawing stops, leaving the strip partly built.
	 */
	private void drawCategoryTabs() {
		if((tabs == null) || (tabs.size() == 0)){
			return;
		}
		ConstantClass.showLog("TargetTypeCP", "drawCategoryTabs");
		try {
			//顯示分頁籤容器
			HorizontalScrollView scrTabContainer = (HorizontalScrollView) contentView.findViewById(R.id.scr_category_container);
			scrTabContainer.setVisibility(View.VISIBLE);
			
			//移除之前的分頁籤
			LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.category_container);
			ll.removeAllViews();	
			
			int categoryCount = tabs.size();
			for (int i = 0; i < categoryCount; i++) {
				Button btn = new Button(mContext);
				final String tabName = tabs.get(i).tabName;
				btn.setText(tabName);
				// Unselected tabs get the plain background and grey text; the selected tab gets
				// the selected background and black text.
				if(i != curTabIndex){
					btn.setBackgroundResource(R.drawable.rectangle_button_bg);
					btn.setTextColor(0xff666666);
				}
				else{
					btn.setBackgroundResource(R.drawable.selected_rectangle_button_bg);
					btn.setTextColor(0xff000000);
				}
				btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// The tab's index is stored as a string and parsed back in onClick, so each
				// listener knows its tab without capturing the loop variable.
				btn.setTag(String.valueOf(i));
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int tag = Integer.parseInt((String)view.getTag());
						// Tapping the tab that is already selected does nothing, so the page is
						// not reloaded.
						if(tag != curTabIndex){
							curTabIndex = tag;

							//GA
							TrackerManager.reportEvent("CP_Tab_" + tabName,	trackerEventParams);
							
							// Redraws the strip first so the highlight moves to the tapped tab
							// before its content loads.
							drawCategoryTabs();
							
							//開啟對應HTML檔
							String sdcardHtmlPath;
							StringBuilder html = new StringBuilder();
							try {
								// Reads the tab_N.html written by XmltoHtml for this index. If
								// reading fails, html stays empty and an empty page is loaded.
								sdcardHtmlPath = Environment.getExternalStorageDirectory().toString() + "/" +ConstantClass.APP_FOLDER_NAME + "/cp/" + targetId.replace(".", "_2E") + "/tab_" + curTabIndex + ".html";
								BufferedReader br = new BufferedReader(new FileReader(sdcardHtmlPath));
								String line;
								while ((line = br.readLine()) != null) {
									html.append(line);
									html.append('\n');
								}
								br.close();
							} catch (IOException e) {
								ConstantClass.showLog("TargetTypeCP", "error occured when read html file");
							}
							String htmlStr = html.toString();
							// The version placeholder is replaced at load time on the string read
							// from disk, so it applies to every page shown this way.
							htmlStr = htmlStr.replace("{$$version$$}", ConstantClass.CURRENT_VERSION_NAME);
							web.loadDataWithBaseURL("", htmlStr, "text/html", "UTF-8","");
						}
					}
				});
				ll.addView(btn);
			}
			
			//我的最愛按鈕
			LinearLayout.LayoutParams actionBtnLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			Log.d("TargetTypeCP", "favorite check point 0");
			// onPostExecute calls this method before it assigns actions, so on the first draw this
			// fallback is what supplies the list.
			if(actions == null){
				actions = dataHandler.getActions();
			}
			if(actions == null){
				return;
			}
			// Only the first myFavorite action counts. Without one, the strip has tabs but no
			// favourite button.
			int myFavoriteActionIndex = -1;
			for(int i = 0; i < actions.size(); i++){
				HashMap<String, Object> action = actions.get(i);
				if(action.get("type").equals("myFavorite")){
					myFavoriteActionIndex = i;
					break;
				}
			}
			if(myFavoriteActionIndex < 0){
				return;
			}
			
			HashMap<String, Object> actionAttrs = actions.get(myFavoriteActionIndex);
			String nodeType = (String) actionAttrs.get("NodeType");
			// Mode 0 is Context.MODE_PRIVATE. The stored value for a NodeType is a JSON object
			// whose keys are page ids.
			SharedPreferences preferences = mContext.getSharedPreferences("MyFavorites", 0); 
			String jsonObjStr = preferences.getString(nodeType, null);
			boolean addedToFavorite = false;
			// The page counts as a favourite when its targetId is a key. A missing or unparsable
			// value means not added, so the button shows the empty icon.
			if(jsonObjStr != null){
				try {
					JSONObject favorites = new JSONObject(jsonObjStr);
					addedToFavorite = favorites.has(targetId);
				} catch (Exception e) {
					Log.e("TargetTypeCP", "favorite exception 1");
				}
			}
			btnAddToFavorite = new ImageButton(mContext);
			btnAddToFavorite.setImageDrawable(mContext.getResources().getDrawable(addedToFavorite ? R.drawable.btn_favorite_added : R.drawable.btn_favorite)); 
			btnAddToFavorite.setBackgroundResource(R.drawable.rectangle_button_bg);
			btnAddToFavorite.setLayoutParams(actionBtnLayoutParams);
			// On tap, finds the first myFavorite action again and toggles it, matching the action
			// used to draw the icon.
			btnAddToFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(actions != null){
						for(int i = 0; i < actions.size(); i++){
							HashMap<String, Object> action = actions.get(i);
							if(action.get("type").equals("myFavorite")){
								saveToMyFavorites(action);
								break;
							}
						}
					}
				}
			});
			ll.addView(btnAddToFavorite);
			
		} 
		catch (Exception ex) {
			ConstantClass.showLog("TargetTypeCP", "drawCategoryTabs ex:" + ex.getLocalizedMessage());
		}
		
		
	}
	
	
	
	/**
	 * Toggles this page in favourites. If targetId is absent, it stores an object built from the
	 * action attributes plus targetType, targetId, title and every fragment argument; if present,
	 * it removes it. It then commits and updates the button icon. For example, stored {"p1":{...}}
	 * toggled with targetId "p1" becomes {} and the icon returns to not-added.
	 */
	private void saveToMyFavorites(HashMap<String, Object> actionAttrs){
		String actionText = null;		

		// The action name is looked up only to label the tracker event; a missing name just skips
		// the event.
		if(actions != null){
			for(int i = 0; i < actions.size(); i++){
				HashMap<String, Object> action = actions.get(i);
				if(action.get("type").equals("myFavorite")){
					actionText = action.get("ActionName").toString();
					break;
				}
			}
		}
		
		// NodeType selects which preferences entry holds the favourites, so without it nothing can
		// be stored and the call returns.
		if((actionAttrs == null) || !actionAttrs.containsKey("NodeType")){
			return;
		}

		String nodeType = (String) actionAttrs.get("NodeType");				
		SharedPreferences preferences = mContext.getSharedPreferences("MyFavorites", 0); 
		String jsonObjStr = preferences.getString(nodeType, null);		
		JSONObject favorites = null;
		// A missing or unparsable stored value starts a fresh object. An unparsable old value is
		// replaced when the commit below runs.
		if(jsonObjStr == null){
			favorites = new JSONObject();
		}
		else{
			try {
				favorites = new JSONObject(jsonObjStr);
			} catch (Exception e) {
				favorites = new JSONObject();
			}
		}

		boolean added = false;
		if(!favorites.has(targetId)){
			JSONObject obj = new JSONObject();
			for(Iterator<Map.Entry<String, Object>> it = actionAttrs.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, Object> pair = it.next();
				String key = pair.getKey().toString();
				String value = (String)pair.getValue();
				try{
					obj.put(key, value);				
				}
				catch(Exception e){}
			}
			try{
				obj.put("targetType", targetType);				
				obj.put("targetId", targetId);
				// The favourites list shows each card under this name.
				obj.put("title", title);
				Bundle args = getArguments();
				// Arguments are copied last, so they overwrite same-named keys set above. An
				// exception in this block stops the copying, but the partly filled object is still
				// stored.
				for(Iterator<String> it = args.keySet().iterator(); it.hasNext();){	                	
					String key = it.next();
					String value = args.getString(key);			
					obj.put(key, value);				
				}                
			}
			catch(Exception e){}

			try {
				favorites.put(targetId, obj);
				added = true;
				if(actionText != null){
					TrackerManager.reportEvent("CP_Action_" + actionText, trackerEventParams);					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			// added stays false on this branch, so the icon below switches back to the not-added
			// image.
			favorites.remove(targetId);
			if(actionText != null){
				TrackerManager.reportEvent("CP_Action_" + actionText + "(取消收藏)", trackerEventParams);
			}
		}

		try{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(nodeType, favorites.toString());
			// commit writes synchronously on the UI thread before the icon is updated.
			editor.commit();
			if(btnAddToFavorite != null){
				btnAddToFavorite.setImageDrawable(mContext.getResources().getDrawable(added ? R.drawable.btn_favorite_added :  R.drawable.btn_favorite)); 
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Dispatches by item id: 0 is the placeholder, 3001 to 3004 build a share link, and 5000 plus
	 * index maps back to an entry in actions. Every "url" case is opened at the end with
	 * ACTION_VIEW. Ids outside these ranges fall through and return true without doing anything.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		String webURL = null;
		String encodedWebURL = null;
		// The page's web URL is encoded once up front so it can be used as a query value in every
		// share link below.
		if (dataHandler.getWebURL() != null) {
			try {
				encodedWebURL = URLEncoder.encode(dataHandler.getWebURL(),
						"UTF-8");
			} catch (Exception ex) {
			}
		}

		String type = "";
		int itemId = item.getItemId();
		if(itemId == 0 ){ // 無可用選項
			return false;
		}
		else if (itemId == ACTION_SHARING_FACEBOOK) {
			Log.d("mydebug", "share to fb for:" + dataHandler.getWebURL());
			type = "url";
			webURL = "https://www.facebook.com/sharer/sharer.php?u=" + encodedWebURL;
		} else if (itemId == ACTION_SHARING_PLURK) {
			type = "url";
			webURL = "http://www.plurk.com/m?qualifier=shares&content="	+ encodedWebURL;
		} else if (itemId == ACTION_SHARING_TWITTER) {
			type = "url";
			webURL = "http://twitter.com/home/?status=" + encodedWebURL;
		} else if (itemId == ACTION_SHARING_GOOGLE_PLUS) {
			type = "url";
			webURL = "https://plus.google.com/share?url=" + encodedWebURL;
		} 
		else if((actions != null) && (itemId >= 5000) && (itemId < actions.size() + 5000)){
			HashMap<String, Object> action = actions.get(itemId - 5000);
			type = action.get("type").toString();
			String actionText = action.get("ActionName").toString();
			if (type.equals("url")) {
				webURL = action.get("targetUrl").toString();
				TrackerManager.reportEvent("CP_Action_" + actionText, trackerEventParams);
			} 
			else if(type.equals("addToCalendar")){
				String eventTitle = action.get("EventTitle").toString();
				String eventDate = action.get("EventTime").toString();
				ConstantClass
						.showLog("targetTypeCP", "eventDate = " + eventDate
								+ ", eventTitle = " + eventTitle);
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("title", eventTitle);
				intent.putExtra("description", eventTitle);
				// EventTime is expected as yyyy-MM-dd. The event is set from 08:00 to 17:00 on
				// that day. If parsing fails, the start is now and no end time is sent.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date d = null;
				Date d2 = null;
				try {
					d = sdf.parse(eventDate + " 08:00");
					d2 = sdf.parse(eventDate + " 17:00");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (d != null) {
					intent.putExtra("beginTime", d.getTime());
				} else
					intent.putExtra("beginTime", new Date().getTime());
				if (d2 != null) {
					intent.putExtra("endTime", d2.getTime());
				}
				TrackerManager.reportEvent("CP_Action_" + actionText, trackerEventParams);
				startActivity(intent);
			}
		} // End if.

		// The check is case-insensitive, so a sharing link and an action of type "url" both open
		// in an external viewer here.
		if ((type.equalsIgnoreCase("url")) && (webURL != null)) {
			Intent i = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(webURL));
			startActivity(i);
		}

		Log.d("mydebug", "itemId = " + item.getItemId());
		return true;
	}

	/**
	 * Handles the three task states: PENDING is executed; RUNNING (the view was recreated
	 * mid-download) is replaced by a fresh instance and executed, since a task runs only once;
	 * FINISHED reuses the parsed data and loads the page directly. Only the first two paths draw
	 * tabs and rebuild the menu, via onPostExecute.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		container.removeAllViews();
		contentView = inflater.inflate(R.layout.targettype_html, container, false);
		ConstantClass.showLog("state", task.getStatus().toString());
		if (task.getStatus() == AsyncTask.Status.RUNNING){
			task = new asyncTaskUpdateProgress();
		}
		if (task.getStatus() != AsyncTask.Status.FINISHED){
			task.execute();
		}
		else{
			setWebView();
		}
		// This sets the argument-derived title. onPostExecute sets the navigation title again once
		// XmltoHtml may have replaced it with the unit name.
		MainTabActivity.setNavBarTitle(title);
		getSherlockActivity().setTitle(title);
		//Nuke the subtitle field.
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		if(actionBar != null){
			actionBar.setSubtitle(null);
		}
		
		Log.d("TargetTypeCP", "curThemeBackground = " + curThemeBackground);
		if (curThemeBackground != null && curThemeBackground.length() > 0) {
			setPageBackGround();
		}
		return contentView;
	}

	// 檢查動作欄位，記錄是否有友善列印及其目標網址
	private void CheckActionFieldList() {
		totalActionFieldList = new ArrayList<ActionField>();
		totalActionFieldList = dataHandler.getTotalActionFieldList();
		if ((totalActionFieldList == null) || (totalActionFieldList.size() == 0)) {
			return;
		}

		for (int j = 0; j < totalActionFieldList.size(); j++) {
			ActionField temp = new ActionField();
			if (totalActionFieldList.get(j) == null) {
			} else {
				temp = totalActionFieldList.get(j);
				actionName = temp.getActionName();
				if (actionName.equals("友善列印")) {
					enableCPPrinting = true;
				}
				actionAttr = new ArrayList<Map<String, String>>();
				actionAttr = temp.getActionAttr();
				for (int i = 0; i < actionAttr.size(); i++) {
					Map<String, String> temp2 = actionAttr.get(i);
					if (temp2.containsKey("targetUrl")) {
						actionTargetUrl = temp2.get("targetUrl");
						break;
					}
				}
			}
		}
		Log.d("targetTypeCP友善列印", "CheckActionFieldList");
	}

	// 讀取裁剪XML檔並存放手機
	private void getWebSiteXml() {
		// Downloads the page XML first and only then creates the folders and replaces cp.xml, so a
		// network failure leaves any previously saved file untouched. Any exception only sets
		// xmlSuccess to false.
		String url_path = ConstantClass.APP_WEBSITE_CP + targetId;
		
		if(ConstantClass.curLang != null){
			// The language is appended as an extra query parameter after the encoded id.
			url_path += "&xlan=" + ConstantClass.curLang;
		}
		Log.e("de", "url_path=" + url_path);

		try {
			byte[] data = getXML(url_path);

			/* Create folder if not present. */
			String path = Environment.getExternalStorageDirectory().toString() + "/" + ConstantClass.APP_FOLDER_NAME + "/cp";
			File folder = new File(path);
			ConstantClass.showLog("cp!!!", folder.exists() + "");
			if (!folder.exists()) {
				// mkdir creates a single level, so the app folder must already exist. If it does
				// not, the file write below throws and xmlSuccess becomes false.
				folder.mkdir();
			}
			ConstantClass.showLog("folder.listFiles()", folder.listFiles().length + "");

			/* Create CP ID folder if not present. */
			path = Environment.getExternalStorageDirectory().toString() + "/" + ConstantClass.APP_FOLDER_NAME + "/cp/" + targetId.replace(".", "_2E");
			File folder1 = new File(path);
			ConstantClass.showLog("targetId!!!", folder1.exists() + "");
			if (!folder1.exists()) {
				folder1.mkdir();
			}
			path = Environment.getExternalStorageDirectory().toString() + "/" + ConstantClass.APP_FOLDER_NAME + "/cp/"+ targetId.replace(".", "_2E") + "/cp.xml";
			ConstantClass.showLog("TargetTypeCp", "cp.xml path = " + path);
			File xml_file;
			xml_file = new File(path);
			if (xml_file.exists()) {
				// The old file is deleted only after the new data is in memory. A failure during
				// the write after this point leaves no cp.xml.
				xml_file.delete();
			}

			// Get XML file.
			File xml_file1 = new File(path);
			FileOutputStream fileOutputStream;
			fileOutputStream = new FileOutputStream(xml_file1);
			fileOutputStream.write(data);
			fileOutputStream.close();
			
		} catch (FileNotFoundException e) {
			xmlSuccess = false;
			Log.e("mydebug", "error @ download cp xml:" + e.getLocalizedMessage());
		} catch (IOException e) {
			xmlSuccess = false;
		} catch (Exception e) {
			xmlSuccess = false;
		}
	}

	// 解析XML轉成HTML並存入手機
	@SuppressWarnings("unchecked")
	private void XmltoHtml() {
		// Parses the saved cp.xml, falling back to the bundled asset at the same relative path
		// when the file is missing or empty. It fills dataHandler, takes the unit name as the
		// title, and writes tab_i.html for each tab or a single index.html. Any parse failure is
		// logged and no HTML is written.
		ConstantClass.showLog("TargetTypeCp XmltoHtml()", "cp:"+targetType+"/"+targetId+"/cp.xml");
		try {
			// The folder here is targetType, while getWebSiteXml always writes under "cp", so the
			// downloaded file is found here when targetType is "cp".
			String xmlFile = targetType+"/"+targetId.replace(".", "_2E")+"/cp.xml";
			String sdcardXMLPath = Environment.getExternalStorageDirectory() + "/" + ConstantClass.APP_FOLDER_NAME + "/" + xmlFile;
			File file = new File(sdcardXMLPath);
			ConstantClass.showLog("TargetTypeCp", "sdcardXMLPath = " + sdcardXMLPath);
			InputStream is;
			if (file.isFile() && (file.length() > 0)) {
				is = new FileInputStream(sdcardXMLPath); // 讀取SD卡內的CP資料
			} else {
				// Read from assets folder.
				is = getActivity().getAssets().open(ConstantClass.APP_FOLDER_NAME + "/" + xmlFile); // 讀取assets內的CP資料
			}

			// Android提供的SAX解析器方法.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// External entity features are turned off so entity references are not fetched while
			// parsing. If the reader rejects a feature, the exception is ignored and parsing goes
			// ahead.
			factory.setNamespaceAware(true);
			SAXParser saxParse = factory.newSAXParser();
			// 不解析外部實體
			try {
				saxParse.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParse.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			InputSource inputSource = new InputSource(is);
			// Forces UTF-8, overriding any encoding the parser would otherwise infer.
			inputSource.setEncoding("UTF-8");
			saxParse.parse(inputSource, dataHandler);

			if (dataHandler.getUnitName() != null
					&& dataHandler.getUnitName().length() > 0) {
				title = dataHandler.getUnitName();
			}

			//Set the JavaScript
			StringBuffer jsStr = new StringBuffer();
			StringBuilder jsStrBd = new StringBuilder();
			jsStrBd.append("<script>");
			jsStrBd.append("var serviceRoot = '" + serviceRoot + "';");
			jsStrBd.append("window.onload = function(){");
			jsStrBd.append("\tvar imageTags = document.getElementsByTagName('img');");
			jsStrBd.append("\tfor(var i = 0; i < imageTags.length; i++){");
			jsStrBd.append("\t\tvar imgTag = imageTags[i];");
			jsStrBd.append("\t\tvar src = imgTag.getAttribute('src');");
			jsStrBd.append("\t\tsrc=src.trim();");
			if(serviceRoot.length() > 0){
				jsStrBd.append("\t\tif(src.indexOf('http') != 0){");			
				jsStrBd.append("\t\t\tsrc = serviceRoot + src;");
				jsStrBd.append("\t\t\timgTag.setAttribute('src', src);");
				jsStrBd.append("\t\t}");
			}
			jsStrBd.append("\t\timgTag.removeAttribute('width');imgTag.removeAttribute('height');imgTag.style.maxWidth = '98%';");
			jsStrBd.append("\t}");
			jsStrBd.append("\tvar linkTags = document.getElementsByTagName('a');");
			jsStrBd.append("\tfor(var i = 0; i < linkTags.length; i++){");
			jsStrBd.append("\t\tvar linkTag = linkTags[i];");
			jsStrBd.append("\t\tvar href = linkTag.getAttribute('href');");
			jsStrBd.append("\t\thref=href.trim();");
			jsStrBd.append("\t\tif((href.indexOf('http') != 0) && (href.indexOf('tel') != 0)){");			
			jsStrBd.append("\t\t\thref = serviceRoot + href;");
			jsStrBd.append("\t\t\tlinkTag.setAttribute('href', href);");
			jsStrBd.append("\t\t}");
			jsStrBd.append("\t}");
			jsStrBd.append("};");
			jsStrBd.append("</script>");
			jsStr.append(jsStrBd.toString());
						
			// A null tabs list selects the single-page branch. An empty list writes no files, and
			// setWebView then falls back to index.html.
			tabs = dataHandler.getTabs();
			ConstantClass.showLog("TargetTypeCP", "tabs = " + tabs);
			if(tabs != null){ // With tabs.
				for(int i = 0; i < tabs.size(); i++){
					SAXContentPageXmlHandler.CPTab tab = tabs.get(i);
					// File names use the tab's list index, the same index the tab buttons and
					// setWebView use to read them back.
					String path = Environment.getExternalStorageDirectory().toString() + "/" + ConstantClass.APP_FOLDER_NAME + "/cp/"+ targetId.replace(".", "_2E") + "/tab_" + i + ".html";
					try {
						BufferedWriter out = new BufferedWriter(new FileWriter(path));			
						ArrayList<SAXContentPageXmlHandler.ContentField> contentFieldList = tab.fieldList;
						// Tabs pass null for the title/image/description lists, so only their
						// content fields are rendered.
						String outText = buildHTML(contentFieldList, null, null);
						outText.replace("{$$version$$}", ConstantClass.CURRENT_VERSION_NAME);			
						out.write(outText);
						out.close();
						Log.d("TargetTypeCp", "write html to " + path);
					} 
					catch (IOException e) {
						ConstantClass.showLog("TargetTypeCp XmltoHtml() Exception", e.getMessage());						
					}
				} // End for.
			}
			else{ // Without tabs. 
				String path = Environment.getExternalStorageDirectory().toString() + "/" + ConstantClass.APP_FOLDER_NAME + "/cp/"+ targetId.replace(".", "_2E") + "/index.html";
				try {
					// In the single-page branch, the attribute list and the value list are
					// parallel: entry i of one describes entry i of the other.
					ArrayList<Map<String, String>> fieldListAttrs = dataHandler.getFieldListAttrs(); //屬性
					ArrayList<String> fieldList = dataHandler.getFieldList(); //值
					ArrayList<SAXContentPageXmlHandler.ContentField> contentFieldList = dataHandler.getContentFieldList();
					BufferedWriter out = new BufferedWriter(new FileWriter(path));			
					String outText = buildHTML(contentFieldList, fieldListAttrs, fieldList);
					outText.replace("{$$version$$}", ConstantClass.CURRENT_VERSION_NAME);			
					out.write(outText);
					out.close();
					Log.d("TargetTypeCp", "write html to " + path);
				} 
				catch (IOException e) {
					ConstantClass.showLog("TargetTypeCp XmltoHtml() Exception", e.getMessage());
					htmlSuccess = false;
				}				
			}
		} catch (Exception e) {
			Log.e("e", "e = " + e.getMessage());
		}
	}

	/**
	 * Assembles a complete XHTML page as a string: header, an onload script, the title,
	 * description and image, then each content field by type. Returns "" if anything throws, for
	 * example when contentFieldList is null.
	 */
	private String buildHTML(ArrayList<SAXContentPageXmlHandler.ContentField> contentFieldList, 
		ArrayList<Map<String, String>> fieldListAttrs, ArrayList<String> fieldList){
		StringBuffer htmlData = new StringBuffer();
		try{
			String image = "";
			String description = "";
			String header = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">";
			String footer = "</body></html>";
			
			//Set the JavaScript
			StringBuilder jsStrBd = new StringBuilder();
			jsStrBd.append("<script>");
			// The onload script prefixes serviceRoot to every img src and a href that does not
			// start with "http" (and, for links, "tel"). For example, src "/a.png" with
			// serviceRoot "R" becomes "R/a.png". It also removes image width and height and caps
			// image width at 98%.
			jsStrBd.append("var serviceRoot = '" + serviceRoot + "';");
			jsStrBd.append("window.onload = function(){");
			jsStrBd.append("\tvar imageTags = document.getElementsByTagName('img');");
			jsStrBd.append("\tfor(var i = 0; i < imageTags.length; i++){");
			jsStrBd.append("\t\tvar imgTag = imageTags[i];");
			jsStrBd.append("\t\tvar src = imgTag.getAttribute('src');");
			jsStrBd.append("\t\tsrc=src.trim();");
			// With an empty serviceRoot the image rewrite is left out. The link rewrite still
			// runs, but prefixing "" leaves hrefs unchanged.
			if(serviceRoot.length() > 0){
				jsStrBd.append("\t\tif(src.indexOf('http') != 0){");			
				jsStrBd.append("\t\t\tsrc = serviceRoot + src;");
				jsStrBd.append("\t\t\timgTag.setAttribute('src', src);");
				jsStrBd.append("\t\t}");
			}
			jsStrBd.append("\t\timgTag.removeAttribute('width');imgTag.removeAttribute('height');imgTag.style.maxWidth = '98%';");
			jsStrBd.append("\t}");
			jsStrBd.append("\tvar linkTags = document.getElementsByTagName('a');");
			jsStrBd.append("\tfor(var i = 0; i < linkTags.length; i++){");
			jsStrBd.append("\t\tvar linkTag = linkTags[i];");
			jsStrBd.append("\t\tvar href = linkTag.getAttribute('href');");
			jsStrBd.append("\t\thref=href.trim();");
			jsStrBd.append("\t\tif((href.indexOf('http') != 0) && (href.indexOf('tel') != 0)){");			
			jsStrBd.append("\t\t\thref = serviceRoot + href;");
			jsStrBd.append("\t\t\tlinkTag.setAttribute('href', href);");
			jsStrBd.append("\t\t}");
			jsStrBd.append("\t}");
			jsStrBd.append("};");
			jsStrBd.append("</script>");			
			
			String javascript = jsStrBd.toString();			

			// fieldList must have at least as many entries as fieldListAttrs. A "title" entry also
			// overwrites the fragment's title field as a side effect.
			if (fieldListAttrs != null) {
				for (int i = 0; i < fieldListAttrs.size(); i++) {
					if (fieldList.get(i) != null) {
						if (fieldListAttrs.get(i).get("type").equals("title")) {
							title = fieldList.get(i);
						} else if (fieldListAttrs.get(i).get("type").equals("image")) {
							image = fieldList.get(i);
							Log.d("mydebug", "image gotten:" + image);
						} else if (fieldListAttrs.get(i).get("type").equals("description")) {
							description = fieldList.get(i);
						}
					}
				} // End for.
			}
			htmlData.append(header);
			htmlData.append(javascript);
			// The title is inserted as-is; the stylesheet is referenced relative to the page's
			// folder.
			htmlData.append("<title>"+title+"</title><link href=\"../style.css\" rel=\"stylesheet\" type=\"text/css\" /></head><body>");
			htmlData.append(description);
			if (image.length() > 0) {
				htmlData.append("<p><img src=\"" + image + "\" /></p>");
			}
			
			if (!contentFieldList.isEmpty()) {
				for (int i = 0; i < contentFieldList.size(); i++) {
					SAXContentPageXmlHandler.ContentField field = contentFieldList.get(i);
					Log.d("TargetTypeCp", "field.fieldType = " + field.fieldType);
					// Field types are compared case-insensitively. Types other than title, text,
					// image and html are dropped from the page.
					if(field.fieldType.equalsIgnoreCase("title")){
						htmlData.append("<H3>"+field.fieldContent+"</H3>");					
					}
					else if(field.fieldType.equalsIgnoreCase("text")){
						boolean useIcon = false;
						if(field.urlType != null){
							// A link of type GooglePlay or OfficialWebsite becomes a linked icon
							// image. If the icon cannot be loaded, useIcon stays false and the
							// field falls back to a plain paragraph.
							if(field.urlType.equalsIgnoreCase("GooglePlay")){
								if(googlePlayIconBase64 == null){
									googlePlayIconBase64 = getPNGBase64StringByDrawableName("btn_googleplay");
								}
								//Google play圖示
								if((googlePlayIconBase64 != null) && (googlePlayIconBase64.length() > 0)){
									ConstantClass.showLog("TargetTypeCP", "Google play url:" + field.fieldContent.trim());
									htmlData.append("<p><a href=\"" + field.fieldContent.trim() + "\"><img src=\"data:image/png;base64," + googlePlayIconBase64 + "\" style=\"width:50%;max-width:50%;\"></a></p>");
									useIcon = true;
								}
							}
							else if(field.urlType.equalsIgnoreCase("OfficialWebsite")){
								//官方網站圖示
								if(officialWebSiteBase64 == null){
									officialWebSiteBase64 = getPNGBase64StringByDrawableName("btn_official_website");
								}
								if((officialWebSiteBase64 != null) && (officialWebSiteBase64.length() > 0)){
									ConstantClass.showLog("TargetTypeCP", "Google play url:" + field.fieldContent.trim());
									htmlData.append("<p><a href=\"" + field.fieldContent.trim() + "\" target=\"_blank\"><img src=\"data:image/png;base64," + officialWebSiteBase64 + "\" style=\"width:50%;max-width:50%;\"></a></p>");
									useIcon = true;
								}								
							}
						}

						if(!useIcon){
							// Plain text keeps its line breaks by turning each newline into a br
							// tag.
							htmlData.append("<P>"+field.fieldContent.replace("\n", "<br/>\n")+"</P>");
						}					
					}
					else if(field.fieldType.equalsIgnoreCase("image")){
						htmlData.append("<P><img src=\"" + field.fieldContent + "\"/></P>");
					}
					else if(field.fieldType.equalsIgnoreCase("html")){
						// Fields of type html are wrapped in a paragraph and inserted without
						// escaping.
						htmlData.append("<P>"+field.fieldContent+"</P>");					
					}
					
				} // End for.
			} // End if.

			htmlData.append(footer);
			return htmlData.toString();
		}
		catch(Exception e){
			ConstantClass.showLog("TargetTypeCP", "");
			return "";
		}
	}
	

	/**
	 * Resolves the drawable by name in the app's package, re-encodes it as PNG (the quality
	 * argument does not affect PNG) and returns base64 text. Returns "" when the name resolves to
	 * no resource or decoding fails.
	 */
	private String getPNGBase64StringByDrawableName(String drawableName){
		// 取得圖示的資源 ID				
		String guideImgResName = "drawable/" + drawableName;
		int imageResourceId = getResources().getIdentifier(guideImgResName, null, this.getSherlockActivity().getPackageName());
		if(imageResourceId != 0){
			try{						
				Bitmap bitmap = BitmapFactory.decodeResource(this.getSherlockActivity().getResources(), imageResourceId);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			}
			catch(Exception e){
				ConstantClass.showLog("TargetTypeCP", "error @ getting png base 64:" + drawableName);
			}
		}
		return "";
	}

	/**
	 * Picks tab_0.html or index.html, sets webViewPath only if that file exists on mounted
	 * storage, installs the link-routing client and loads the page. Without connectivity it shows
	 * a toast and returns before the web view is set up, even if saved HTML exists.
	 */
	private void setWebView() {
		boolean useToolbar = false;
		Bundle bundle = getArguments();
		String displayTool = bundle.getString(ConstantClass.XML_ATTRIBUTE_DISPLAYTOOL);
		// The toolbar is shown only when displayTool equals the with-toolbar constant; in every
		// other case, including null, it is hidden.
		if((displayTool != null) && displayTool.equals(ConstantClass.DISPLAYTOOL_WEBVIEW_WITH_TOOLBAR)){
			useToolbar = true;			
		}
		if(!useToolbar){
			LinearLayout webToolbar = (LinearLayout) contentView.findViewById(R.id.webToolbar);
			webToolbar.setVisibility(LinearLayout.GONE);
		}
		if (!ConstantClass.haveInternet(getActivity())) {
			ConstantClass.showToast(getActivity(), getString(R.string.common_networkDisconnectkMsg));
			return;
		}

		web = (MyWebView) contentView.findViewById(R.id.web);
		web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultFontSize(getActivity().getResources().getInteger(R.integer.html_default_size));
		settings.setSupportZoom(true); // 允許縮放
		settings.setBuiltInZoomControls(true); // 可选线型图标缩放控制
		// Any download the page starts is handed to another app through ACTION_VIEW.
		web.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Log.d("mydebug", "onDownloadStart");
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		web.requestFocus(View.FOCUS_DOWN);
		// On touch down and up the web view takes focus if it lacks it. Returning false lets the
		// WebView still handle scrolling and clicks itself.
		web.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		
		//覆蓋HTML檔案路徑
		String sdcardHtmlPath;
		// With tabs, tab 0 is shown first, and curTabIndex is set here so drawCategoryTabs, which
		// runs after this method in onPostExecute, highlights it.
		if(tabs != null && tabs.size() > 0){
			curTabIndex = 0;
			sdcardHtmlPath = Environment.getExternalStorageDirectory().toString()
					+ "/" + ConstantClass.APP_FOLDER_NAME + "/cp/" + targetId.replace(".", "_2E") + "/tab_"+curTabIndex+".html";
		}
		else{ // Without tabs.
			sdcardHtmlPath = Environment.getExternalStorageDirectory()
					+ "/" + ConstantClass.APP_FOLDER_NAME + "/cp/" + targetId.replace(".", "_2E") + "/index.html";			
		}
			

		// Check if the HTML file of content page is exist.
		File sdcardHtmlFile = new File(sdcardHtmlPath);
		ConstantClass.showLog("TargetTypeCp", "sdcardHtmlPath = " + sdcardHtmlPath);
		// webViewPath is set only when storage is mounted and the file exists; otherwise a toast
		// is shown and the path keeps its earlier value.
		if (ConstantClass.haveSdCard()) {
			if (sdcardHtmlFile.isFile()) {
				webViewPath = "file://" + sdcardHtmlPath;				
			} else { // 壞掉或有缺漏(防呆)
				ConstantClass.showToast(getActivity(), getResources().getText(R.string.sdcard_file_notfound));
			}
		} else {
			ConstantClass.showToast(getActivity(), getResources().getText(R.string.sdcard_unmounted));
		}

		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
				Log.e("mydebug", "download for url=" + urlString);
				// **********裁剪XMLtoHTML專用連結區段 Start**********
				if (urlString.toLowerCase().contains("filename=") ){
					DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE); 
					// 解析下載連結
					Uri srcUri = Uri.parse(urlString);    
					// 目錄
					File destinationFile = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);    
					// 檢查目錄
					if (!destinationFile.exists()) {    
					    destinationFile.mkdir();    
					}  
					// 開始下載
					DownloadManager.Request request = new DownloadManager.Request(srcUri);     	
					// 獲取 ? 後的 param
					String fileName = null;
					for (String paramName : srcUri.getQueryParameterNames()) {
						if (paramName.equalsIgnoreCase("filename")) {
							fileName = srcUri.getQueryParameter(paramName);
							break;
						}
					}
					// 存放的位置
					File localFile = new File(destinationFile, fileName);
					// A name that resolves outside Downloads, such as "../x.pdf", is refused: the
					// link is consumed and nothing is downloaded.
					if (!isInsideFolder(destinationFile, localFile)) {
						return true;
					}
			        request.setDestinationUri(Uri.fromFile(localFile));  
	    
			        manager.enqueue(request);  
			        Toast.makeText(mContext, "開始下載至: " + Environment.DIRECTORY_DOWNLOADS + "/" + fileName, Toast.LENGTH_SHORT).show();		
					// end download section
					return true;
				}
				// **********裁剪XMLtoHTML專用連結區段 End**********
				// **********打電話專用連結區段 Start**********
				else if (urlString.startsWith("tel:")) {
					// tel links start a call directly through ACTION_CALL rather than opening the
					// dialer.
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse(urlString));
					getActivity().startActivity(intent);
					return true;
				}	
				// **********打電話專用連結區段 End**********
				// **********Google Play連結區段 Start**********
				else if (urlString.startsWith("https://play.google.com/store/apps/details")) {
					// Store detail pages are opened through the market scheme. If no app handles
					// it, the original web address is opened instead.
					String marketUrlStr = urlString.replace("https://play.google.com/store/apps/details", "market://details");
					try {
						getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrlStr)));
					} catch (ActivityNotFoundException anfe) {
						getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
					}
					return true;
				}	
				// **********Google Play連結區段 End**********
				// **********裁剪/地圖/客製化 Start**********
				else if (urlString.startsWith("mobilegip://")) {
					Log.d("mydebug", "mobilegip URL" + urlString);
					Uri uri = Uri.parse(urlString);
					String host = uri.getHost();
					if(host.equalsIgnoreCase("lp")){
						String nodeId = uri.getQueryParameter("nodeId");
						if(nodeId != null){
							Bundle bundle = new Bundle();
							bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE, "lp");
							bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETID, nodeId);
							bundle.putString(ConstantClass.XML_ATTRIBUTE_UPDATEMODE, "updatable");
							ConstantClass.gotoClass(getActivity(), bundle, 0);
						}
					}
					else if(host.equalsIgnoreCase("cp")){
						String icuitem = uri.getQueryParameter("icuitem");
						if(icuitem != null){
							Bundle bundle = new Bundle();
							bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE, "cp");
							bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETID, icuitem);
							bundle.putString(ConstantClass.XML_ATTRIBUTE_UPDATEMODE, "updatable");
							ConstantClass.gotoClass(getActivity(), bundle, 0);
						}
					}
					else if(host.equalsIgnoreCase("map")){
						String coordinate = uri.getQueryParameter("coordinate");
						if(coordinate != null){
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir//" + coordinate + "/@" + coordinate + ",18z"));
							startActivity(intent);
						}
					}
					else if(host.equalsIgnoreCase("customized")){
						String controller = uri.getQueryParameter("controller");
						if(controller != null){
							Bundle bundle = new Bundle();
							bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE, "customized");
							bundle.putString(ConstantClass.XML_ATTRIBUTE_CONTROLLER, controller);
							ConstantClass.gotoClass(getActivity(), bundle, 0);
						}						
					}
					return true;
				}	
				// **********裁剪/地圖/客製化 End**********
				else{				
					if (shouldBeDownload(urlString)) {
						return false;
					} else {
						return super.shouldOverrideUrlLoading(view, urlString);
					}
				}
			}
		});
		Log.d("TargetTypeCp", "webViewPath = " + webViewPath);		
		// The saved file is read into a string so the version placeholder can be replaced before
		// loading. It is loaded with an empty base URL.
		if(webViewPath != null && webViewPath.startsWith("file://") ) { //For JavaScript execution.
			if(sdcardHtmlFile != null){			
				StringBuilder html = new StringBuilder();
				try {
					BufferedReader br = new BufferedReader(new FileReader(sdcardHtmlFile));
					String line;
					while ((line = br.readLine()) != null) {
						html.append(line);
						html.append('\n');
					}
					br.close();
				} catch (IOException e) {
				}
				String htmlStr = html.toString();
				htmlStr = htmlStr.replace("{$$version$$}", ConstantClass.CURRENT_VERSION_NAME);
				web.loadDataWithBaseURL("", htmlStr, "text/html", "UTF-8","");
			}
			else{
				web.loadUrl(webViewPath);
				Log.d("mydebug", "sdcardHtmlFile is null");
			}
		}
		else{ //For JavaScript not being executed.
			web.loadUrl(webViewPath);
		}
		
		Log.d("mydebug", "add action Menu items when actionMenu is " + actionMenu);
				
		if (curThemeBackground != null && curThemeBackground.length() > 0) {
			// Colour 0 is fully transparent, so the theme image behind the web view shows through.
			web.setBackgroundColor(0);
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. A
	 * separator is appended to the base so a sibling such as "Download2/a" does not match
	 * "Download". Any IOException counts as outside.
	 */
	private boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Takes the text after the last dot of the lower-cased URL and checks it against the list. For
	 * example, "a/report.PDF" gives "pdf" and returns true, while "a/report.pdf?x=1" gives
	 * "pdf?x=1" and returns false. A string made only of dots splits to an empty array and returns
	 * false.
	 */
	private boolean shouldBeDownload(String urlString) {
		boolean ret = false;
		String url = urlString.toLowerCase();
		String[] downloadableExtNames = new String[]{"pdf", "xls", "xlsx", "doc", "docx", "mp3"};
		String pattern = "\\.";
		String[] patterns = url.split(pattern);
		if(patterns.length > 0){
			String ext = patterns[patterns.length - 1];
			ret = Arrays.asList(downloadableExtNames).contains(ext);
		}
		return ret;
	}
	
	/**
	 * Background refresh of the page. onPreExecute needs contentView for the progress bar, so the
	 * task must run after inflation, which onCreateView guarantees. Download and parsing run off
	 * the UI thread. All view work, including setWebView, happens in onPostExecute.
	 */
	public class asyncTaskUpdateProgress extends AsyncTask<Void, Integer, Void> {
		/**
		 * In "online" mode the XML is converted even after a failed download, using the earlier
		 * file or the asset. In updatable mode a failed download skips conversion. In "offline"
		 * mode, with no network, or with an unknown mode nothing is parsed, so tabs and actions
		 * stay empty and a previously written index.html is looked for.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			ConstantClass.showLog("doInBackground", "doInBackground");
			Log.d("TargetTypeCp", "updateMode = " + updateMode);
			if (updateMode == null
					|| !updateMode.equals("offline")) {
				if (updateMode != null
						&& updateMode.equals("online")) {
					if (ConstantClass.haveSdCard()
							&& ConstantClass.haveInternet(mContext)) {
						getWebSiteXml();
						XmltoHtml();
					}
				} else if (updateMode == null
						|| (updateMode != null
								&& (updateMode
										.equals("updatable") || updateMode
										.length() == 0))) {
					Log.d("TargetTypeCp", "updateMode = updatable");
					if (ConstantClass.haveSdCard()) {
						Log.d("TargetTypeCp", "haveSdCard");
						if (ConstantClass.haveInternet(mContext)) {
							Log.d("TargetTypeCp", "haveInternet");
							getWebSiteXml();
							ConstantClass.showLog("xmlSuccess",
									xmlSuccess + "");
							if (xmlSuccess) {
								XmltoHtml();
							}
						}
					}
				}
			}
			try {
				// Short pause before returning. An interrupt from cancel(true) in onPause lands
				// here and is only logged.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				ConstantClass.showLog("!!!!!!!!!!!", e.getMessage());
			}
			return null;
		}

		/**
		 * After cancel, AsyncTask calls this instead of onPostExecute, so a cancelled task neither
		 * loads the page nor builds the menu.
		 */
		@Override
		protected void onCancelled() {
			ConstantClass.showLog("onCancelled", "onCancelled");
			super.onCancelled();
		}

		/**
		 * Runs on the UI thread after a successful background run. setWebView runs before
		 * drawCategoryTabs so curTabIndex is already 0 when the strip is drawn. The page actions
		 * then replace the options menu.
		 */
		@Override
		protected void onPostExecute(Void result) {
			ConstantClass.showLog("onPostExecute", "onPostExecute");
			myProgressBar.setVisibility(View.GONE);
			setWebView();
			drawCategoryTabs();
			MainTabActivity.setNavBarTitle(title);
			super.onPostExecute(result);
			
			actions = dataHandler.getActions();			
			
			int menuActionCount = 0;
			if(actions != null){
				for(int i = 0; i < actions.size(); i++){
					HashMap<String, Object> action = actions.get(i);
					// Favourite actions get the strip button instead of a menu item, so they are
					// skipped here.
					if(action.get("type").equals("myFavorite")){
						continue;
					}
					// The first real action clears the menu, dropping both the sharing items and
					// the placeholder; later actions are appended.
					if(menuActionCount == 0)
						actionMenu.clear();
					if(action.get("type").equals("addToCalendar")){
						// Ids use the action's list index even when favourites are skipped. For
						// example, actions [myFavorite, url, addToCalendar] give ids 5001 and
						// 5002, which onOptionsItemSelected maps back to the right entries.
						// Calendar actions are shown in the action bar when there is room.
						actionMenu.add(0, i + 5000, 0, (String)action.get("ActionName")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);						
					}
					else{
						actionMenu.add(0, i + 5000, 0, (String)action.get("ActionName"));
					}
					menuActionCount++;
					
				}
			}			
		}

		/**
		 * Finds the progress bar in the freshly inflated view and shows it; onPostExecute hides it
		 * again.
		 */
		@Override
		protected void onPreExecute() {
			ConstantClass.showLog("onPreExecute", "onPreExecute");
			myProgressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
			myProgressBar.setVisibility(ProgressBar.VISIBLE);
			super.onPreExecute();
		}
	}

	/**
	 * An unfinished task is cancelled with interruption when the page is left. Its onPostExecute
	 * is then skipped, so a later onCreateView decides from the task's status whether to start a
	 * new one.
	 */
	@Override
	public void onPause() {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			boolean result = task.cancel(true); // 防呆：回上頁時仍在執行，強制主動停止
			ConstantClass.showLog("TargetTypeCp", "onPause:" + result);
		}
		ConstantClass.showLog("TargetTypeCp", "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		ConstantClass.showLog("TargetTypeCp", "onStop");
		super.onStop();
	}
}
