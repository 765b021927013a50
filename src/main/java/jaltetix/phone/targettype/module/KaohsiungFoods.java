/*
 * Shows a distance-sorted, paged list of food places, or a category list, built from a list-page
 * XML feed. onCreate reads the fragment arguments and the device's last known location, and
 * onCreateView starts toLoadData. The asyncTaskUpdateProgress task downloads the feed page through
 * getXML and saves it to external storage. Its onPostExecute step calls CompareXmlData, which
 * parses the saved file, or an asset of the same name, into dataHandler. setListView then builds
 * either the category list or the article list, sorting the articles with compareLocation and
 * DistanceCompare. Searching and the touch listener change curKeyword and nowpage and call
 * toLoadData again, and onStop cancels any task that is still running.
 */
package jaltetix.phone.targettype.module;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.lbs.GPSDistanceComputing;
import jaltetix.phone.parser.SAXListPageXmlHandler;
import jaltetix.phone.search.ISearchStrategy;
import jaltetix.phone.search.SearchBar;
import jaltetix.phone.targettype.TargetTypeMap;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class KaohsiungFoods extends Fragment{
	private ProgressDialog locatingDialog;
	private boolean isFirst = true; 
	private boolean isDestory = false;
	protected String title;
	private String catCode;
	private String Node1Id;
	private String targetId;
	private String targetType;	
	
	/* support partial loading mechanism */
	protected int dataCount;
	/**
	 * Items requested per page. Together with nowpage it gives the request's fromItemIndex: page 3
	 * starts at (3-1)*20+1 = 41.
	 */
	protected int pagesize = 20;
	/**
	 * A 1-based page index. The touch listener raises or lowers it, a search resets it to 1, and
	 * the next doInBackground reads it.
	 */
	protected int nowpage = 1;
	/**
	 * Records the direction of the last page change: true when the previous page was requested,
	 * false for the next page.
	 */
	protected boolean isLoadUp = false;
	/**
	 * Set in onPostExecute only when the parsed feed reports allItemCount. Only then is the paging
	 * touch listener attached.
	 */
	protected boolean isSupportPartialLoading = false;

	private String template;
	private String background_cellColor;
	private String background_cellImage;
	private String promotion_count;
	private String promotion_androidPad;
	private String promotion_androidPhone;   
	private String promotion_default;    
	private String template_androidPad;
	private String template_androidPhone;   
	private String template_default; 
	private String filter;
	private String filterPanel;
	private String background_color;
	private String background_image;
	/**
	 * onPreExecute replaces this with an empty list, and onPostExecute replaces it with the parsed
	 * articles. A value passed in the arguments under DocumentElement is therefore overwritten
	 * before it is read.
	 */
	private ArrayList<Map<String, Object>> listItemsData;
	private ArrayList<Map<String, Object>> listItemsData_CSU;
	protected ProgressBar myProgressBar;
	private String menutype = "";
	/**
	 * The fragment's own arguments bundle. Tapping a category row adds keys to this same bundle
	 * and passes it on.
	 */
	private Bundle fistLevelBundle;
	private Bundle listBackgroundBundle = new Bundle();
	Map<Integer, Object> bundleItem = new HashMap<Integer, Object>();
	/**
	 * The most recent load. Every toLoadData call replaces it, and onStop cancels it if it has not
	 * finished.
	 */
	AsyncTask<Void, Integer, Void> task;
	/**
	 * Reset to true in onPreExecute and cleared when the download or the file write throws an
	 * IOException. When it is false, onPostExecute shows a storage toast instead of parsing.
	 */
	private boolean copyXmlServerState = true;
	/**
	 * Replaced by a fresh handler on every parse in CompareXmlData. Category data, articles,
	 * article attributes, search and paging info are all read from it afterwards.
	 */
	protected SAXListPageXmlHandler dataHandler = new SAXListPageXmlHandler();
	/**
	 * The base of every request. targetId is appended with no separator, and each further
	 * parameter starts with an ampersand.
	 */
	private static String foods_url = ConstantClass.EXTERNAL_API_KAOHSIUNG_FOODS_LP;
	private List<Map<String, Object>> catList;
	private static Element listPageRoot;
	protected View contentView;
	private String updateMode;
	private String getLPCategory;
	private String targetCategory;
	/**
	 * The search word from the search bar. It is URL-encoded into the next request until another
	 * search changes it.
	 */
	private String curKeyword;

	/**
	 * Chooses between the category list and the article list in setListView. The zipcode panel,
	 * the nearest filter and the rules in onPostExecute can all clear it.
	 */
	private boolean showCatList = true;
	/**
	 * True when this screen was opened from a category row. onPostExecute then never shows the
	 * category list again.
	 */
	private boolean comeFromCat = false;
	/**
	 * The last known fix, from GPS first and then from the network provider. It may stay null if
	 * neither has one.
	 */
	protected Location mLocation;
	/**
	 * Receives a location only when one was found in onCreate. compareLocation measures every
	 * row's distance through it.
	 */
	private GPSDistanceComputing gpsDistanceComputing;
	private Location selfLocation;
	/**
	 * getArguments must be non-null, because the bundle is dereferenced without a check. Every
	 * setting read here is used later by the background task and by setListView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantClass.showLog("TargetTypeLp", "onCreate");
		Bundle bundle = getArguments();
		fistLevelBundle = bundle;
		Node1Id = bundle.getString(ConstantClass.XML_ATTRIBUTE_ID); 
		menutype = bundle.getString(ConstantClass.XML_ATTRIBUTE_MENUTYPE);
		targetType = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE);
		Log.i("mydebug", "targetType = " + targetType);
		targetId = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETID);
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		if(title == null){
			title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		}
		filter = bundle.getString("filter");
		filterPanel = bundle.getString("filterPanel");
		promotion_count = bundle.getString(ConstantClass.XML_PROMOTION_ATTRIBUTE_COUNT);
		promotion_default = bundle.getString(ConstantClass.XML_PROMOTION_ATTRIBUTE_DEFLAUT);
		promotion_androidPhone = bundle.getString(ConstantClass.XML_PROMOTION_ATTRIBUTE_PHONE);
		promotion_androidPad = bundle.getString(ConstantClass.XML_PROMOTION_ATTRIBUTE_PAD);
		template_default = bundle.getString(ConstantClass.XML_TEMPLATE_ATTRIBUTE_DEFLAUT);
		template_androidPhone = bundle.getString(ConstantClass.XML_TEMPLATE_ATTRIBUTE_PHONE);
		template_androidPad = bundle.getString(ConstantClass.XML_TEMPLATE_ATTRIBUTE_PAD);
		updateMode = bundle.getString(ConstantClass.XML_ATTRIBUTE_UPDATEMODE);
		getLPCategory = bundle.getString(ConstantClass.XML_ATTRIBUTE_GETLPCATEGORY);
		targetCategory = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETCATEGORY);
		Log.e("de", "TargetTypeLp template_default:" + template_default);	
		gpsDistanceComputing = new GPSDistanceComputing(getActivity()); 
		// Tries the GPS provider's last fix first and falls back to the network provider. If both
		// are null, a long toast is shown and the distance helper gets no location.
		LocationManager locationManager = (LocationManager) getActivity()
		.getSystemService(Context.LOCATION_SERVICE);
		mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(mLocation != null){
			gpsDistanceComputing.setLocation(mLocation);
		}else{
			mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(mLocation != null){
				gpsDistanceComputing.setLocation(mLocation);
			}else{
				Toast.makeText(getActivity(), "請開啟定位服務", Toast.LENGTH_LONG).show();
			}
		} 
		// CAT_CODE and COME_FROM_CAT are the keys a category tap writes into the bundle. A screen
		// opened that way therefore filters its articles by that code.
		if(bundle.containsKey("CAT_CODE")){
			catCode = bundle.getString("CAT_CODE");
		}
		listItemsData = (ArrayList<Map<String,Object>>) bundle.getSerializable("DocumentElement"); 
		if(bundle.containsKey("COME_FROM_CAT")){
			comeFromCat = bundle.getBoolean("COME_FROM_CAT");
		}
		template = bundle.getString("TEMPLATE");
		
		background_cellColor = bundle.getString("BACKGROUND_CELL_COLOR");
		background_cellImage = bundle.getString("BACKGROUND_CELL_IMAGE");
		
		ArticleDAO articleDAO = new ArticleDAO(getActivity());
		articleDAO.isEmpty(targetId);
		// The zipcode filter panel turns on the options menu and starts with the category list
		// hidden.
		if(filterPanel!=null && filterPanel.equalsIgnoreCase("zipcode")){
			this.setHasOptionsMenu(true);
			showCatList = false;
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Clears whatever the shared container already shows before this layout is inflated into
		// it.
		container.removeAllViews();
		ConstantClass.showLog("TargetTypeLp", "onCreateView");
		contentView = inflater.inflate(R.layout.list, container, false);
		// The nearest filter drops any category code, so no article is filtered out, and hides the
		// category list.
		if(filter!=null && filter.equalsIgnoreCase("nearest")){
			catCode = null;
			showCatList = false;
		}	
		// The load has to start after contentView is assigned. execute runs onPreExecute on this
		// thread, and onPreExecute looks up the progress bar inside contentView.
		toLoadData();
		if(title != null && title.length()>0){
			MainTabActivity.setNavBarTitle(title);
		}
			Log.d("de", "title is "+title);		
		isFirst = false;
		return contentView;
		
	}
	/**
	 * Each call makes a new task, because an AsyncTask instance can be executed only once. A new
	 * task is PENDING, so the status check lets it run every time.
	 */
	protected void toLoadData() {
		task = new asyncTaskUpdateProgress();
		if (task.getStatus() != AsyncTask.Status.FINISHED) {
			task.execute();
		}
	}	
	
	/**
	 * A blocking GET with 5-second connect and read timeouts that buffers the whole body in 1 KB
	 * chunks. The response code is only logged, but getInputStream throws an IOException for error
	 * statuses, which the caller turns into copyXmlServerState = false.
	 */
	protected byte[] getXML(String path) throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		// 連線timeout 和讀取timeout 各5秒
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		conn.setUseCaches(false);
		// getResponseCode is the call that actually sends the request.
		int responseCode = conn.getResponseCode();
		Log.e("de", "getXML getResponseCode="+responseCode);

		InputStream inputStream = conn.getInputStream();
		byte[] data = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(data)) != -1) {
			outputStream.write(data, 0, len);
		}
		return outputStream.toByteArray();
	}
	
	/*執行動作一：開始執行*/
    public class asyncTaskUpdateProgress extends AsyncTask<Void, Integer, Void> // <background job's parameter datatype, progress information's datatype, return value's datatype of doInBackground()>
    {		
		/**
		 * Listeners called at the end of a successful onPostExecute. toLoadData adds none itself.
		 */
		private ArrayList<IAsyncTaskListener> asyncTaskListenerList = new ArrayList<IAsyncTaskListener>();
		
		public void addAsyncTaskListener(IAsyncTaskListener asyncTaskListener)
		{
			this.asyncTaskListenerList.add(asyncTaskListener);
		}
		
		// This is for background thread matters, you CANNOT do any UI changes in this field.
		@Override
		protected Void doInBackground(Void... params)  // params: background job's input parameters. These parameters are passed when you call the asyncTask, eg. task.execute(param1, param2);
		{
			ConstantClass.showLog("asyncTaskUpdateProgress", "doInBackground");
			if (!isCancelled()) // if the task is still running
			{
				Log.e("de", "asyncTaskUpdateProgress doInBackground updateMode="+updateMode);
				// The download is attempted only when there is network and an SD card. Otherwise
				// copyXmlServerState stays true, and CompareXmlData parses whatever file or asset
				// already exists.
				if( ConstantClass.haveInternet(getActivity()) && ConstantClass.haveSdCard() ){
					ConstantClass.showLog("TargetTypeLp", updateMode);					

					//試著連server
					String url_path;
					// For example, with getLPCategory "true", targetCategory "A" and nowpage 2,
					// the URL becomes foods_url + targetId +
					// "&showXCat=Y&xCat=A&fromItemIndex=21&pageSize=20".
					if(getLPCategory!=null && getLPCategory.equals("true")){
						url_path = foods_url+targetId+"&showXCat=Y";
					}else{
						url_path = foods_url+targetId;
					}
					if(targetCategory!=null && targetCategory.length()>0 ){
						url_path += "&xCat=" + targetCategory;
					}

					if(curKeyword!=null && curKeyword.length()>0){
						// The one-argument URLEncoder.encode uses the platform's default charset.
						url_path += "&curKeyword=" + URLEncoder.encode(curKeyword);
					}
					
					/* support partial loading mechanism */
					Log.e("de", "nowpage="+nowpage);
					// fromItemIndex is 1-based: page 1 asks for items 1 to 20, and page 2 starts
					// at 21.
					url_path += "&fromItemIndex=" + ((nowpage-1)*pagesize+1) +
				                "&pageSize=" + pagesize;
					
					ConstantClass.showLog("asyncTaskUpdateProgress", "url_path="+url_path);
					//從伺服器上讀資料回來
					try {
						// The old file is deleted only after the download succeeds. A failed
						// request throws before this point, so the saved copy from the previous
						// load stays in place.
						byte[] data = getXML(url_path);
						//這裡進行儲存資料的動作
						String path = Environment.getExternalStorageDirectory().toString()+ 
						"/" + ConstantClass.APP_FOLDER_NAME + "/" + targetType+ targetId+ ".xml";
						// The file name is targetType+targetId+".xml", the same name
						// CompareXmlData looks for on external storage and in the assets.
						ConstantClass.showLog("path", path);					
						File xml_file = new File(path);
						//如果檔案已經存在的話先刪除資料
						if(xml_file.exists()){
							xml_file.delete();
						}
						//新增檔案
						File xml_file1 = new File(path);
						FileOutputStream fileOutputStream = new FileOutputStream(xml_file1);
						fileOutputStream.write(data);
						fileOutputStream.close();
					}
					catch (FileNotFoundException e) {	
					}catch (IOException e) {
						//copy失敗
						copyXmlServerState = false;
						Log.e("de", "IOException="+e.toString());
					}catch (Exception e) {
						
					}					
				}
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
					ConstantClass.showLog("!!!!!!!!!!!", e.getMessage());
				}
			}
			
			return null;
		}
		
		
		@Override
		protected void onCancelled()
		{
			ConstantClass.showLog("asyncTaskUpdateProgress", "onCancelled");			
			super.onCancelled();
		}
		
		// This is for UI controling matters, you CAN do any UI changes in this field.
		@Override
		protected void onPreExecute()
		{
			ConstantClass.showLog("onPreExecute", "onPreExecute");
			
			// Runs on the UI thread before the background work. It empties the list and resets the
			// copy state, so a new page never shows rows from the previous one.
			listItemsData = new ArrayList<Map<String, Object>>();
			copyXmlServerState = true;
			
			myProgressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
			myProgressBar.setVisibility(View.VISIBLE);
			
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Void result) // result: this is the return value, which is returned in doInBackground()
		{
			if(this.isCancelled())
				return;
			ConstantClass.showLog("onPostExecute", targetType+targetId+".xml");		

			{
				if(copyXmlServerState){		
					// Parsing replaces dataHandler, so the articles, paging info and category list
					// read below all come from the file that was just loaded.
					CompareXmlData();
					listItemsData = dataHandler.getArticles();
					/* support partial loading mechanism */
					if (dataHandler.getPartialLoadInfoMap().get("allItemCount") != null) {
						isSupportPartialLoading = true;
						dataCount = Integer.parseInt(dataHandler.getPartialLoadInfoMap().get("allItemCount"));
					}
					else {
						isSupportPartialLoading = false;
					}
					ConstantClass.showLog("asyncTaskUpdateProgress", "onPostExecute");
					if(listItemsData.size()>=0){
						// A category list in the feed is shown unless the screen came from a
						// category, uses the nearest filter or uses the zipcode panel. Without
						// one, the article list is used.
						catList = dataHandler.getCatList();
						if(catList != null){
							showCatList = true;
							
							if(comeFromCat){ //從其他清單進來, 不再顯示分類清單
								showCatList = false;
							}
							
							if(filter!=null && filter.equalsIgnoreCase("nearest")){
								showCatList = false;
							}
							if(filterPanel!=null && filterPanel.equalsIgnoreCase("zipcode")){
								showCatList = false;
							}
						}else{
							showCatList = false;
						}
						// With the nearest filter, showCatList has just been cleared on both
						// branches. The list is therefore built only when the filter is absent or
						// is not "nearest".
						if(filter==null || !filter.equalsIgnoreCase("nearest") || showCatList){
							setListView();
						}
					}else if(updateMode != null && updateMode.equals("updatable") && !ConstantClass.haveInternet(getActivity())){
						ConstantClass.showToast(getActivity(), getString(R.string.common_networkDisconnectkMsg));
					}
					
					// The search bar appears only when the feed's search info has enabled equal to
					// "true", and it takes its hint from the same map.
					if(dataHandler.getSearchInfoMap().get("enabled")!=null 
							&& dataHandler.getSearchInfoMap().get("enabled").equals("true")){
						LinearLayout searchLayout = (LinearLayout)contentView.findViewById(R.id.searchLayout);
						searchLayout.setVisibility(View.VISIBLE);
						SearchBar searchBar = (SearchBar)contentView.findViewById(R.id.cabinetSearchBar);
						searchBar.init();					
						searchBar.setHint(dataHandler.getSearchInfoMap().get("hint"));
						// A search returns to the first page and adds the keyword to the next
						// request.
						searchBar.setSearchStrategy(new ISearchStrategy(){
							@Override
							public void doSearch(String word) {
								curKeyword = word;
								nowpage = 1;
								// reload list data
								toLoadData();
							}
						});
					}				
					myProgressBar.setVisibility(View.GONE);			
					
					MainTabActivity.setNavBarTitle(title);
					// for the notify of asyncTask to AsyncTaskListener
					for (IAsyncTaskListener asyncTaskListener : asyncTaskListenerList)
					{
						asyncTaskListener.onPostExecute();
					}
				}else{
					// Reached when the download or the file write failed with an IOException. The
					// list is not rebuilt in this case.
					ConstantClass.showToast(getActivity(), getString(R.string.sdcard_no_space));
				}

				MainTabActivity.setNavBarTitle(title);
				super.onPostExecute(result);
			}
		}

		// This is for UI controling matters, you CAN do any UI changes in this field.
		@Override
		protected void onProgressUpdate(final Integer... values)
		{
			if (!isCancelled()) // if the task is still running
			{
				super.onProgressUpdate(values);				
			}
		}
    }
    
	
	/**
	 * Chooses the saved file only when it is a non-empty regular file, and otherwise opens the
	 * asset at the same relative path. It parses into a new handler and copies the unit name,
	 * template and background settings from it. Template arguments in the bundle then take
	 * priority over the parsed template.
	 */
	private void CompareXmlData(){
		try{
			Log.e("de", "~~~~CompareXmlData~~~~");
			InputStream is;
			String xmlFile = targetType+targetId+".xml";
			//這裡設定我SD卡上的路徑與檔名稱
			String sdcardXMLPath = Environment.getExternalStorageDirectory()+"/" +ConstantClass.APP_FOLDER_NAME + "/";
			sdcardXMLPath += xmlFile; 
			File file = new File(sdcardXMLPath);
			ConstantClass.showLog("sdcardXMLPath", sdcardXMLPath);
			//如果路徑正確、檔案存在的話，會使用SD卡上的檔案
			//如果路徑不正確或是檔案不存在會使用asset內的預設檔案
			if( file.isFile() && file.length()>0 ){
				is = new FileInputStream(sdcardXMLPath);
			}else{
				is = getActivity().getAssets().open(ConstantClass.APP_FOLDER_NAME + "/" + xmlFile);
			}		

			SAXParserFactory factory = SAXParserFactory.newInstance();  
			factory.setNamespaceAware(true);
			SAXParser saxParse = factory.newSAXParser();
			//xml encoding from byte
			InputSource inputSource = new InputSource(is);
			// UTF-8 is forced on the input source whatever the XML declaration says.
			inputSource.setEncoding("UTF-8");
			//init handler
			dataHandler = new SAXListPageXmlHandler();
			//開始剖析
			saxParse.parse(inputSource, dataHandler);  
			if ( (dataHandler.getUnitName()!=null) && dataHandler.getUnitName().length()>0 ){
				title = dataHandler.getUnitName();
			}
			if (dataHandler.getTemplate().get("default") != null){ 
				template = ((String)dataHandler.getTemplate().get("default")).toString(); 
			}
			if (dataHandler.getBackground().get("color") != null){ 
				background_color = ((String)dataHandler.getBackground().get("color")).toString(); 
			}
			if (dataHandler.getBackground().get("image") != null){ 
				background_image = ((String)dataHandler.getBackground().get("image")).toString(); 
			}	

			if (dataHandler.getBackground().get("cellColor") != null){
				background_cellColor = ((String)dataHandler.getBackground().get("cellColor")).toString(); 
			}

			if (dataHandler.getBackground().get("cellImage") != null){ 
				background_cellImage = ((String)dataHandler.getBackground().get("cellImage")).toString(); 
			}			
		}catch (Exception e) {
			e.getMessage();
			Log.e("de", e.getMessage());
		}
		
		// Priority is the phone template argument, then the default template argument, then the
		// parsed template, then "t1". For example, if only the parsed template "t3" exists,
		// template stays "t3".
		if(template_androidPhone != null ){
			template = template_androidPhone;
		}else if(template_default != null){
			template = template_default;
		}
		if(template == "" || template == null){
			template = "t1";
		}
	}
	/**
	 * Builds one of two lists. One is the category list from dataHandler's catList. The other is
	 * the article list, filtered by catCode, turned into row maps, sorted by distance and shown
	 * with the "food" template.
	 */
	protected void setListView(){
		final ListView listView = (ListView) contentView.findViewById(R.id.listView);

		if (background_cellImage != null && background_cellImage.length() > 0);			
			
		//if has bg list
		Log.e("de", "TargetTypeLp setListView background_image="+background_image);
		
		// The image is tiled in both directions. If getDrawable returns null, the cast yields null
		// and the NullPointerException is caught, so the list keeps its default background.
		if( background_image != null && background_image!="" ){
			try {
				ConstantClass.showLog("background_image", background_image);
				Drawable icon = ConstantClass.getDrawable(getActivity(), background_image);
				
				BitmapDrawable bgImage =(BitmapDrawable) icon;
				bgImage.setTileModeX(Shader.TileMode.REPEAT);
				bgImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				bgImage.setDither(true);			
				listView.setBackgroundDrawable(bgImage);
			}catch (NullPointerException e) {
				ConstantClass.showLog("listView.setBackgroundDrawable", "NullPointerException");
			}
		}else if( background_color!=null && background_color.length()>0 ){ //if has bg color
			// Color.parseColor accepts #RRGGBB, #AARRGGBB or a named colour.
			listView.setBackgroundColor(Color.parseColor(background_color));
			
		}
		Log.e("de", "TargetTypeLp setListView listItemsData="+listItemsData.size());
		Log.e("de", "TargetTypeLp setListView template="+template);
		if(showCatList){ //show category list
			Log.e("de", "showCatList="+showCatList);
			BaseAdapter adapter;
			// The category adapter uses the parsed default template and the handler's catList
			// directly, so the row positions match catList.
			adapter = ConstantClass.getListPageAdapter( getActivity(),
					((String)dataHandler.getTemplate().get("default")).toString(),
					dataHandler.getCatList(),
					listBackgroundBundle);

			listView.setAdapter(adapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// Adds the tapped category's title and code and COME_FROM_CAT to this
					// fragment's own arguments bundle. onCreate reads these same keys, so a screen
					// opened with them hides categories and filters articles by that code.
					fistLevelBundle.putSerializable("ARTICLES", listItemsData);
					fistLevelBundle.putSerializable("Title", (String)catList.get(position).get("title"));
					fistLevelBundle.putSerializable("TEMPLATE", template);
					fistLevelBundle.putSerializable("BACKGROUND_CELL_COLOR", background_cellColor);
					fistLevelBundle.putSerializable("BACKGROUND_CELL_IMAGE", background_cellImage);

					fistLevelBundle.putBoolean("COME_FROM_CAT", true);
					fistLevelBundle.putString("CAT_CODE", (String)catList.get(position).get("CatCode"));

					ConstantClass.gotoClass(getActivity(), fistLevelBundle, position);				 
				}
			});
			
		}else{ //show article list
			if(listItemsData != null){
				final List<Article> articles = new ArrayList<Article>();
				int i = 0;
				Log.d("de","catCode is "+catCode);			
				// i follows the position in listItemsData, including skipped rows, because the
				// article attributes list runs parallel to it. For example, with catCode "B" and
				// rows coded A then B, the first row is skipped and the second uses the attributes
				// at index 1.
				for(Map<String, Object> data : listItemsData){
				
					// Rows without a CatCode are kept even when catCode is set.
					if(catCode!=null && data.get("CatCode")!=null && !data.get("CatCode").equals(catCode)){i++;continue;}
					
					Map<String, String> attr = dataHandler.getArticlesAttrs().get(i);
						
					String latitude = (String)attr.get("latitude");
					String longitude = (String)attr.get("longitude");
					double _latitude = 0.0;
					double _longitude = 0.0;
					String targetType = (String)attr.get("targetType");
					// Coordinates are parsed only for map targets. Other rows, and rows that fail
					// to parse, keep 0.0 and 0.0, and the distance sort still uses those values.
					if(targetType!=null && targetType.equalsIgnoreCase("map")){
						try{
							_latitude = latitude.equalsIgnoreCase("") ? 0.0 : Double.parseDouble(latitude);
							_longitude = longitude.equalsIgnoreCase("") ? 0.0 : Double.parseDouble(longitude);
						}catch (Exception e) {}
					}
					
					// This local targetId is the row's own target. The list's targetId field is
					// passed separately as this.targetId in the first argument below.
					String targetId = (String)attr.get("targetId");
					String targetUrl = (String)attr.get("targetUrl");
					String targetPath = (String)attr.get("targetPath");
					String targetFeed = (String)attr.get("targetFeed");
					String getCategory = (String)attr.get("getLPCategory");
					
					Article article = new Article( this.targetId, 
							(String)data.get("CatCode"), 
							(String)data.get("title"),
							(String)data.get("subtitle"),
							targetType, _latitude, _longitude, targetId, updateMode,
							targetUrl, targetPath, targetFeed, getCategory); 
										
					articles.add(article);
					i++;
				}

				// The articles are flattened into the key-value rows the list adapters read. Rows
				// keep the filtered order until the distance sort.
				final List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
				for(final Article article : articles){
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("title", article.getTitle());
					data.put("subtitle", article.getSubtitle());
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
					// The rows are sorted by distance below, so each row keeps its own article.
					data.put("article", article);
					
				datas.add(data);
				}
				BaseAdapter adapter = ConstantClass.getListPageAdapter( getActivity(),
						template,
						datas,
						listBackgroundBundle);
				// An empty result shows a toast and returns before any adapter or listener is set
				// on the list.
				if (adapter.getCount() == 0){
					Toast.makeText(getActivity(), "本頁目前無資料", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// set template list
				if (adapter instanceof ListPageAdapter8) 
					((ListPageAdapter8) adapter).setFieldListAttrs(dataHandler.getFieldListAttrs());
				
				//compare nearest 
				template = "food";
				// compareLocation sorts the rows in place from nearest to farthest. The adapter
				// set on the list is rebuilt from that order with the fixed "food" template.
				final List<Map<String, Object>> datas_AfterSort = compareLocation(datas);
				
				adapter = ConstantClass.getListPageAdapter( getActivity(),
				template,	
				datas_AfterSort,
				listBackgroundBundle);
								
				listView.setAdapter(adapter);
				
				//set listener for partial loading
				if (isSupportPartialLoading && catCode==null) //需具備部分讀取功能且不是從類別清單顯示的文章清單
					listView.setOnTouchListener(this.listViewTouchListener);
				
				// The position refers to datas_AfterSort, the same order the adapter shows. Map
				// rows open TargetTypeMap with their coordinates, and other rows are passed to
				// gotoClass with the article's fields.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {									
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{
						Map<String, Object> item = new HashMap<String, Object>();
						// The first visible row is saved before leaving, so setSelection below can
						// restore the scroll position when the list is rebuilt.
						ConstantClass.lastLpPosition = listView.getFirstVisiblePosition();
						Map<String, Object> tmp = datas_AfterSort.get( position );
						Article article = (Article) tmp.get("article");
						if(tmp.get("targetType")!= null ){
							if(tmp.get("targetType").toString().equalsIgnoreCase("map")){
								Bundle bundle = new Bundle();
								// The coordinates were stored as Double objects, so toString and
								// parseDouble return the same values.
								bundle.putDouble("latitude", Double.parseDouble(tmp.get("latitude").toString()));
								bundle.putDouble("longitude", Double.parseDouble(tmp.get("longitude").toString()));
								bundle.putString(ConstantClass.XML_ATTRIBUTE_TEXT, tmp.get("title").toString());
								bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE, "MAP");
								FragmentActivity fragmentActivity = getActivity();
								FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
								Fragment newFragment = new TargetTypeMap();
						        if (newFragment != null) {
						           newFragment.setArguments(bundle);   
						           ft.replace(R.id.realtabcontent, newFragment);  
						           ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						           ft.addToBackStack(null);
						           ft.commit();	
						        }
							}else{
								Bundle bundle = new Bundle();				
								bundle.putString("Title", article.getTitle());//title
								bundle.putString("subtitle", article.getSubtitle());
								bundle.putString("catCode", article.getCatCode());
								bundle.putString("targetType", article.getTargetType());
								bundle.putString("updateMode", article.getUpdateMode());
								bundle.putString("targetId", article.getTargetId());
								bundle.putDouble("longitude", article.getLongitude());
								bundle.putDouble("latitude", article.getLatitude());							
								bundle.putString("targetPath", article.getTargetPath());
								bundle.putString("targetUrl", article.getTargetUrl());
								bundle.putString("targetFeed", article.getTargetFeed());
								bundle.putString("getCategory", article.getGetCategory());
								
					        	Log.e("de", "onClick article=>");
					        	Log.e("de", "getTargetType = "+article.getTargetType());
					        	Log.e("de", "getCatCode = "+article.getCatCode());	
					        	Log.e("de", "getTargetUrl = "+article.getTargetUrl());	
					        	Log.e("de", "getTargetId = "+article.getTargetId());
					        	Log.e("de", "getTargetFeed = "+article.getTargetFeed());
								ConstantClass.gotoClass(getActivity(), bundle, position);
							}
						}
					}
				});					
				// lastLpPosition is static on ConstantClass, so the position is shared by every
				// list that writes it.
				listView.setSelection(ConstantClass.lastLpPosition);

			}else{
				Toast.makeText(getActivity(), "此頁暫時無資料", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/* 監聽列表觸碰事件 */
	protected View.OnTouchListener listViewTouchListener = new View.OnTouchListener() {
		// touchY is recorded on ACTION_DOWN. On ACTION_UP, a move of more than 200 pixels either
		// way can change the page, and false is returned so the ListView still scrolls normally.
		private float touchY = 0; //觸碰Y軸座標
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ListView listView = (ListView)v;
			if(event.getAction()==MotionEvent.ACTION_UP) { //單次觸碰後放開
				if (event.getY()<(touchY-200)) { //下拉
					if ( listView.getAdapter().getCount() == listView.getLastVisiblePosition() + 1 ) { //列表已拉至最末項目
						// The number of items shown up to the end of this page. For example, page
						// 2 with 20 rows gives (2-1)*20+20 = 40, so a dataCount of 45 loads page
						// 3.
						int nowCount = (nowpage - 1) * pagesize + listView.getAdapter().getCount(); //目前顯示有幾個資料量
						if (dataCount > nowCount) { //若實際資料量尚未全部顯示
							ConstantClass.showLog("de", "load next partial data");
							nowpage++; //頁次往下+1
							isLoadUp = false;
							toLoadData(); //讀取資料
						}
						else if (dataCount == nowCount) { //若實際資料已全部顯示
							ConstantClass.showLog("de", "no next partial data");
						}
					}
				}
				else if ((event.getY()-200)>touchY) { //上捲
					ConstantClass.showLog("de", "listView.getFirstVisiblePosition()="+listView.getFirstVisiblePosition());
					// The previous page is loaded only when the first row is visible and this is
					// not page 1.
					if (listView.getFirstVisiblePosition() == 0) { //列表已捲至最頂項目
						if (nowpage > 1) { //若目前已不是第一頁
							ConstantClass.showLog("de", "need to load pre partial data");
							nowpage--; //頁次往上-1
							isLoadUp = true;
							toLoadData(); //讀取資料
						}
					}
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_DOWN) { //單次觸碰
				touchY = event.getY(); //記錄觸碰位置
			}
			
			return false;
		}
	};
	/**
	 * Each row map gets a "distance" string, measured from the device location through
	 * gpsDistanceComputing. The same map objects are put into the result, so the input rows change
	 * as well.
	 */
	private List<Map<String, Object>> compareLocation( List<Map<String, Object>> items_readyToCompareNearestSTOP_temp){
		
				List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
				List<Map<String, String>> result_nearestSTOP = new ArrayList<Map<String, String>>();
				
				for( int q=0; q< items_readyToCompareNearestSTOP_temp.size() ; q++){
					Map<String, Object> map = new HashMap<String, Object>();
					// The latitude and longitude values are Doubles stored by setListView, and
					// toString then parseDouble turn them back into numbers.
					String centerLat = items_readyToCompareNearestSTOP_temp.get(q).get("latitude").toString();
					String centerLon = items_readyToCompareNearestSTOP_temp.get(q).get("longitude").toString();
					double tmpDis = gpsDistanceComputing.distanceComputing(
							Double.parseDouble(centerLat), 
							Double.parseDouble(centerLon));
					
					Map<String, Object> compare_object = items_readyToCompareNearestSTOP_temp.get(q);
					compare_object.put("distance", Double.toString(tmpDis));
					result.add(compare_object);					
				}
							
				return DistanceCompare(result);
	}
	/**
	 * Sorts the given list in place by ascending parsed distance and returns that same list.
	 * Collections.sort is stable, so rows at equal distances keep their order.
	 */
	private List<Map<String, Object>> DistanceCompare(List<Map<String, Object>> result) {

		Comparator<  Map<String, Object>  > comparator = new Comparator< Map<String, Object>  >( ) {	
		@Override
		public int compare( Map<String, Object> lhs, Map<String, Object>  rhs ) {
				// -1 - less than, 1 - greater than, 0 - equal
					return Double.compare( Double.parseDouble( lhs.get("distance").toString() ),
										   Double.parseDouble( rhs.get("distance").toString() ) );
				}
		};
		Collections.sort(result, comparator);

		return result;
	} 
	
	
	@Override
	public void onDestroy() {
		ConstantClass.showLog("KaohsiungFoods", "onDestroy");
		super.onDestroy();
	}

	  /**
	   * A task still running is cancelled with interruption. Its onPostExecute then returns
	   * without building the list, and a new toLoadData call is needed to load again.
	   */
	  @Override
	  public void onStop() {
		  if ( ( task != null ) && ( task.getStatus() != AsyncTask.Status.FINISHED ) ) {
			  boolean result = task.cancel(true);
			  ConstantClass.showLog("KaohsiungFoods", "onPause:"+result);
		  }
	    ConstantClass.showLog("KaohsiungFoods", "onPause");
	    super.onPause();
	  }
}
