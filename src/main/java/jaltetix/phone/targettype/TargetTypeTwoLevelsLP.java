/*
 * Shows a list page fetched for one target id, either as category tab buttons above a list or as
 * titled sections that each hold a horizontally paged row of articles. onCreate reads the title,
 * target id and search flag from the arguments, onCreateView inflates the layout, and onResume
 * looks up the views, starts loading through ListPageDAO (or redraws data already loaded) and
 * starts a timer. The DAO calls back listDataGotten, which draws the tab or section form that the
 * DAO reports. Timer ticks reach the handler, which advances every section pager. The selected tab
 * index, the list adapter and the pager list are shared by the tab buttons, the search box and the
 * item clicks.
 */
package jaltetix.phone.targettype;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.TrackerManager;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibForm;
import jaltetix.phone.targettype.module.ListPageDAO;
import jaltetix.phone.targettype.module.ListPageDAODelegate;
import jaltetix.phone.template.TwoLevelListPageTabStyleAdapater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * target type of two levels list page
 * support TAB display style and SECTION display style
 */
public class TargetTypeTwoLevelsLP extends SherlockFragment implements ListPageDAODelegate{
	
	private final String LOG_TAG = "TargetTypeTwoLevelsLP";
	/**
	 * Set in onCreate to the hosting activity and used to build every view this fragment creates
	 * in code.
	 */
	public Context context;
	protected View contentView;
	private List<ListPageDAO.Category> categories;
	private ProgressBar progressBar;
	private ScrollView sectionStyleScrollView;
	private LinearLayout sectionStyleViewsContainer;

	/**
	 * Compared with the id passed to listDataGotten, so callbacks for other targets are ignored; a
	 * value set before onCreate is kept over the argument.
	 */
	public String targetId;//str targetId
	/**
	 * Index of the selected tab; tab clicks, search refreshes and list item clicks all read
	 * articles from this tab.
	 */
	private int curCategoryIndex = 0;
	/**
	 * Created once on the first tab draw and then reused; tab changes and search only swap its
	 * article list.
	 */
	private TwoLevelListPageTabStyleAdapater adapter;
	private List<Map<String, Object>> listItemsData;
	private String  title;
	/**
	 * One pager per section category, in category order; the handler walks this list on each timer
	 * tick.
	 */
	private List<ViewPager> viewPagers;
	/**
	 * Screen width in pixels, read in onResume; section height is derived from it.
	 */
	private int viewWidth=0;
	
	//Search layout
	private boolean enableLocalSearch; //enable local search if it is true
	private Button btnClearSearchText; //Button for clear search text
	private EditText txtSearchText; //EditText for category search text
	
	private ListPageDAO listPageDAO;
	private ListView listView;
	
	private Timer timer;
	private boolean timerTaskCancelled = true;
	private boolean timerShouldRun;
	
	/**
	 * A Handler made with no looper argument uses the looper of the thread that builds the
	 * fragment, so the timer thread's messages are handled there and not on the timer thread.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) //msg.what  ->Message type tag
            {
            	ConstantClass.showLog(LOG_TAG, "next page");
            	// Only section mode fills this list, so in tab mode a tick does nothing.
            	if(viewPagers!=null && viewPagers.size()>0)
            	{
            		for(int i=0;i<viewPagers.size();i++)
            		{
            			PagerAdapter adapter = viewPagers.get(i).getAdapter();
            			
            			int articleCount = adapter.getCount();
            			
            			// Pagers with zero or one page are left alone.
            			if( articleCount > 1 )
            			{
            				int curIndex = viewPagers.get(i).getCurrentItem();
            				// Wraps to the first page after the last: with 3 articles and current
            				// item 2, (2 + 1) % 3 gives 0, and that jump back is made without
            				// animation.
            				int newIndex = (curIndex + 1) % articleCount;
            				viewPagers.get(i).setCurrentItem(newIndex, (newIndex == 0)?false:true);//newIndex==0 no animation
            			}
            		}
            	}
            }
        }
    };
	
	@Override
	public void onStop() {
		ConstantClass.showLog(LOG_TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ConstantClass.showLog(LOG_TAG, "onCreate");

		// Arguments must be set before this fragment is created; with none, the getString calls
		// below would fail.
		Bundle bundle = getArguments();
		context = this.getSherlockActivity();
		
		// handle title of this page
		title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		if(title==null)
			title = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		// end of handling title
		
		//set targetId from arguments if it is not set yet
		if(targetId == null)
		{
			targetId = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETID);
		}
		
		//Set enableLocalSearch
		String enableLocalSearchStr = bundle.getString(ConstantClass.XML_ATTRIBUTE_ENABLE_LOCAL_SEARCH); //Enable local search
		// Only the value "true", in any letter case, turns search on; a missing or other value
		// leaves it off.
		if (enableLocalSearchStr != null && enableLocalSearchStr.equalsIgnoreCase("true")) {
			enableLocalSearch=true;
		}
		
		TrackerManager.reportNavigatingViewName(title);
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Clears whatever the container still holds before this page's layout is inflated without
		// attaching, leaving the fragment machinery to add it.
		container.removeAllViews();
		
		ConstantClass.showLog(LOG_TAG, "onCreateView");
		contentView = inflater.inflate(R.layout.two_level_list_page, container, false);
				
		// The search bar is wired here because it needs contentView to exist.
		if(enableLocalSearch)
			initSearchBarUI();
				
		ConstantClass.showLog(LOG_TAG, "onCreateView, contentView = " + contentView);
		
		return contentView;
	}
	
	@Override
	public void onPause() {

		ConstantClass.showLog(LOG_TAG, "onPause");
		// A cancelled Timer cannot be scheduled again, so onResume always builds a new one;
		// cancelling here stops page turns while the page is not shown.
		timerShouldRun = false;
		if(timer!=null)
		{
			timer.cancel();
		}
		super.onPause();
		
	}
	
	@Override
	public void onStart() {
		
		ConstantClass.showLog(LOG_TAG, "onStart");
		super.onStart();
		
	}

	@Override
	public void onResume() {
				
		super.onResume();
		ConstantClass.showLog(LOG_TAG, "onResume");
		// Views are looked up again on every resume because contentView may have been inflated
		// again since the last one.
		listView = (ListView)contentView.findViewById(R.id.main_list_view);
						
		sectionStyleScrollView = (ScrollView)contentView.findViewById(R.id.section_style_scrollview);
		sectionStyleViewsContainer = (LinearLayout)contentView.findViewById(R.id.section_style_views_container);
					
		if(title!=null && title.length()>0)
		{	
			MainTabActivity.setNavBarTitle(title);
			getSherlockActivity().setTitle(title);
		}
		
		progressBar = (ProgressBar)contentView.findViewById(R.id.progress_bar);
		
		//get display metrics to save the device display width
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getSherlockActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		this.viewWidth = displaymetrics.widthPixels;
		
		// When the DAO already delivered data, the page is drawn from it without a new fetch;
		// otherwise a fresh DAO is made with this fragment as delegate, so its result arrives
		// through listDataGotten.
		if(dataLoaded && listPageDAO!=null)
		{
			ConstantClass.showLog(LOG_TAG, "display loaded data directly");
			displayLoadedData();
		}
		else if(targetId!=null && targetId.length()>0)
		{
			listPageDAO = new ListPageDAO(targetId);
			listPageDAO.delegate = this;
			listPageDAO.getListData();
		}
			
		// Any earlier timer is cancelled first so two timers never tick at once; the new one runs
		// on a daemon thread.
		if(timer!=null)
		{
			timer.cancel();
		}
		timer = new Timer(true);
		try{
			// The first tick comes 3000 ms after scheduling and then one every 4000 ms, each
			// sending message type 1 to the handler.
			timer.schedule(new TimerTask() {
	 			@Override	
	 			public void run() {
	 				Message message = new Message();
	 				message.what = 1;
	 				handler.sendMessage(message);
	             }
	 		}, 3000, 4000);
			timerTaskCancelled = true;
		}catch(Exception e)
		{
			// scheduling errors are ignored
		}
	}

	/**
	 * Rebuilds every tab button on each call, so it is called again after a selection to restyle
	 * the buttons; it draws nothing unless the display type is TAB.
	 */
	private void drawCategoryTabs()
	{
		if(listPageDAO.getCategoryDisplayType() == ListPageDAO.CategoryDisplayType.TAB)
		{
			LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.category_container);
	        ll.removeAllViews();
			int categoryCount = listPageDAO.getCategoryCount();
			
			for(int i=0; i<categoryCount; i++)
			{            	
		    	final Button btn = new Button(context);
		    	btn.setText(listPageDAO.getCategoryAtIndex(i).catName);
		    	
		    	// The selected tab gets the selected background and black text; the rest get the
		    	// plain background and grey text.
		    	if(i != curCategoryIndex)
		    	{
		    		btn.setBackgroundResource(R.drawable.rectangle_button_bg);
		    		btn.setTextColor(0xff666666);
		    	}
		    	else
		    	{
		    		btn.setBackgroundResource(R.drawable.selected_rectangle_button_bg);
		    		btn.setTextColor(0xff000000);
		    	}
		    	ViewGroup.LayoutParams params = 
		    			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				btn.setLayoutParams(params);
		        // The tag keeps the button's index as a string; tapping the third button yields
		        // tag "2" and makes 2 the current index.
		        btn.setTag(String.valueOf(i));
		        
		        btn.setOnClickListener(new View.OnClickListener(){
		            @Override
		            public void onClick(View v) {
		            		            	      	
		            	String tag = (String) btn.getTag();
		            	int newIndex = Integer.parseInt(tag);
		            	// Tapping the tab already selected changes nothing; otherwise the tabs are
		            	// redrawn and the list gets the new tab's articles.
		            	if( newIndex != curCategoryIndex)
		            	{
		            		curCategoryIndex = newIndex;
		            		drawCategoryTabs();
		            		
		            		adapter.setArticles(listPageDAO.getArticlesAtTab(curCategoryIndex));
							adapter.notifyDataSetChanged();
		            	}
		            }
		        });
		        
		        ll.addView(btn);
			}
		}
	}
	
	private void initSearchBarUI(){
		
		LinearLayout searchPanel = (LinearLayout) contentView.findViewById(R.id.searchPanel);
		searchPanel.setVisibility(LinearLayout.VISIBLE);
		
		btnClearSearchText = (Button)contentView.findViewById(R.id.btnClearSearchText);
		// The clear button stays hidden until there is text to clear.
		btnClearSearchText.setVisibility(View.GONE);		
			
		txtSearchText = (EditText)contentView.findViewById(R.id.txtSearchText);
		
		btnClearSearchText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				// Setting empty text fires onTextChanged below, which clears the DAO filter, hides
				// this button and refreshes the list.
				txtSearchText.setText("");				
			}
		});
		
		txtSearchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String newSearchText = s.toString();

				Log.d("mydebug", "newSearchText = " + newSearchText);
				
				// The filter lives in the DAO, so the articles read back for the current tab are
				// already filtered.
				listPageDAO.setFilterText(newSearchText);
			    if (newSearchText.length() > 0) {
			    	btnClearSearchText.setVisibility(View.VISIBLE);
			    } else {
			    	btnClearSearchText.setVisibility(View.GONE);
			    }
				
				// the list adapter exists only once the tab list has been drawn
				if (adapter != null) {
					adapter.setArticles(listPageDAO.getArticlesAtTab(curCategoryIndex));
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {	
			}

			@Override
			public void afterTextChanged(Editable s) {	
			}
			
		});
	}
	
	private void drawListViewAtTab(int tabIndex)
	{
 		// The adapter is built only once, from the DAO's fields and the articles of the current
 		// tab; later calls reuse it.
 		if(adapter == null)
 		{
 			ConstantClass.showLog(LOG_TAG, "set adapter");
			adapter = new TwoLevelListPageTabStyleAdapater(context, 
					listPageDAO.getFields(),
					listPageDAO.getArticlesAtTab(curCategoryIndex)
					);

 		}
		listView.setAdapter(adapter);
		
		// The click position indexes the current tab's article list read again from the DAO, so it
		// relies on that list matching what the adapter shows.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
									
				//get clicked item
				ListPageDAO.ListArticle article = (ListPageDAO.ListArticle)listPageDAO.getArticlesAtTab(curCategoryIndex).get(position);
				String targetId = article.targetId;
				Bundle bundle = null;
				
				// A "cp" target (any letter case) only fills a bundle with the target type and id
				// for the navigation step below.
				if(article.targetType.equalsIgnoreCase("cp"))
				{
					bundle = new Bundle();
					bundle.putString("targetType", "cp");
					bundle.putString("targetId", targetId);
				}else if(article.targetType.equalsIgnoreCase("hylibForm"))
				{
					Iterator<Map.Entry<String, String>> itr = article.attributes.entrySet().iterator();
        			
        			// itr to get key-value pair
        			while(itr.hasNext())
        			{
						Map.Entry pairs = (Map.Entry)itr.next();

						String key = pairs.getKey().toString();
						String value = pairs.getValue().toString();
						
						ConstantClass.showLog(LOG_TAG, "hylibform with " + key + ":" + value);
        			}
        			
					// Both "module" and "method" attributes are needed; module "vote" with method
					// "list" gives action "vote:list". Without them no bundle is made and nothing
					// opens.
					if(article.attributes.containsKey("module") && article.attributes.containsKey("method"))
					{	
						//combine "module:method" into "action"
						String action = (String)article.attributes.get("module") + ":" + article.attributes.get("method");
						
						// The form replaces the contents of realtabcontent and is added to the
						// back stack, so Back returns to this list.
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();				
						
						bundle = new Bundle();
						bundle.putString("title", "票選活動");
						bundle.putString("action", action);
						bundle.putString("name", "票選活動");
						
						Fragment newFragment = new TargetTypeHyLibForm();
						newFragment.setArguments(bundle);
						
						ft.replace(R.id.realtabcontent, newFragment);	
						ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						
						ft.addToBackStack(null);
						ft.commit();
	
					}
				}else
				{
					ConstantClass.showLog(LOG_TAG, "article.targetType = " + article.targetType);
				}
				
				// The bundle is non-null for "cp" and for a "hylibForm" that opened the form, so
				// the form case also reaches this step. Each field value is stored as a string
				// under its own key, replacing an equal key such as "targetId", before gotoClass
				// is called with 0.
				if(bundle != null)
				{
					Iterator<Map.Entry<String, String>> itr = article.fieldValues.entrySet().iterator();
					
					// itr to get key-value pair
					while(itr.hasNext())
					{
						Map.Entry pairs = (Map.Entry)itr.next();

						String key = pairs.getKey().toString();
						String value = pairs.getValue().toString();
						
						bundle.putString(key, value);
					}
					
					ConstantClass.gotoClass(getActivity(), bundle, 0);
				}
			}
		});
	}

	private void drawSectionPagedUI()
	{
		categories = listPageDAO.getCategories();
		
		// Sections are 0.38 of the screen width tall; a 1080 px width gives round(410.4) = 410 px.
		int sectionHeight = (int)Math.round(this.viewWidth * 0.38);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Density turns dp sizes into pixels; at density 2.0 the 44 dp button height becomes 88
		// px.
		float density = metrics.density;
		LinearLayout.LayoutParams layoutParams;
		RelativeLayout.LayoutParams relativeParams;
		
		if(this.viewPagers!=null)
		{
			// Pagers left over from an earlier view are dropped so the sections are drawn into the
			// current container.
			if(!this.viewPagers.isEmpty() && this.viewPagers.get(0).getParent() != sectionStyleViewsContainer)
				this.viewPagers.clear();
			// When pagers already exist for every category, the sections are not drawn again, so a
			// resume with loaded data does not add duplicates.
			if(this.viewPagers.size() >= this.categories.size())
				return;
		}else
		{
			viewPagers = new ArrayList<ViewPager>();
		}
		
		for(int i=0; i<categories.size(); i++)
		{
			ConstantClass.showLog(LOG_TAG, "drawSectionPagedUI() -> category " + i);
			String categoryName = this.categories.get(i).catName;
			
			//Section Title
			RelativeLayout sectionTitle = new RelativeLayout(context);
			sectionTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			sectionTitle.setBackgroundColor(Color.parseColor("#FF000000"));
			sectionTitle.setPadding(5, 0, 0, 0);
			
			//Section Title Text
			TextView txtCategoryName = new TextView(context);
			txtCategoryName.setText(categoryName);
			txtCategoryName.setTextColor(Color.parseColor("#FFFFFFFF"));
			txtCategoryName.setTextSize(17);
			
			relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
			txtCategoryName.setLayoutParams(relativeParams);
			
			sectionTitle.addView(txtCategoryName);
			
			//Section Title Url button
			final String catUrl = this.categories.get(i).catUrl;
			// A link button is added only for a URL starting with "http"; tapping it opens the URL
			// in whatever activity handles ACTION_VIEW.
			if(catUrl!=null && catUrl.startsWith("http"))
			{			
				//Use Earth drawable by default
				boolean useTwoLevelsLPSectionUrlText = context.getResources().getBoolean(R.bool.use_two_levels_lp_section_url_text);
				// The text button is used only when the bool resource is true and the text
				// resource is non-empty; in every other case the earth image button is used.
				if(useTwoLevelsLPSectionUrlText)
				{
					String twoLevelsLPSecitonUrlText = context.getResources().getString(R.string.two_levels_lp_section_url_text);
				      
					if(twoLevelsLPSecitonUrlText.length()>0)
					{
						//Use text by config
						Button btnUrl= new Button(context);
			        	btnUrl.setText(twoLevelsLPSecitonUrlText); 
			        	relativeParams = new RelativeLayout.LayoutParams(
			        			RelativeLayout.LayoutParams.WRAP_CONTENT	 , (int)(44 * density));	        	
			        	relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			        	relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
			        	btnUrl.setLayoutParams(relativeParams);
			        	btnUrl.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			        	btnUrl.setBackgroundColor(Color.parseColor("#30FFFFFF"));
			        	btnUrl.setTextColor(Color.parseColor("#FFFFFFFF"));		
			        	
			        	btnUrl.setOnClickListener(new View.OnClickListener(){
			    			@Override
			    			public void onClick(View v) {	
			    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(catUrl));
			    				startActivity(browserIntent);
			    			}
			    		});
			        	
			        	sectionTitle.addView(btnUrl);
					}else
					{
						useTwoLevelsLPSectionUrlText = false;
					}
				}
				
				if(!useTwoLevelsLPSectionUrlText)
				{
					ImageButton btnUrl= new ImageButton(context); 
		        	btnUrl.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_earth));
		        	relativeParams = new RelativeLayout.LayoutParams((int)( 52 *density ),(int)( 44 *density ));
		        	relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		        	relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
		        	btnUrl.setScaleType(ImageView.ScaleType.FIT_XY);
		        	btnUrl.setLayoutParams(relativeParams);
		        	btnUrl.setBackgroundColor(Color.parseColor("#00000000"));
		        	
		        	btnUrl.setOnClickListener(new View.OnClickListener(){
		    			@Override
		    			public void onClick(View v) {	
		    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(catUrl));
		    				startActivity(browserIntent);
		    			}
		    		});
		        	
		        	sectionTitle.addView(btnUrl);
				}
			}
 
			sectionStyleViewsContainer.addView(sectionTitle);
			
			//Section Content
			ViewPager viewPager = new ViewPager(context);
				
			// each pager needs its own view id
			int mPagerId = new Random().nextInt(80000) + 10000;
			// nextInt(80000) + 10000 gives an id from 10000 to 89999; a FragmentStatePagerAdapter
			// needs an id on its pager to place page fragments in it.
			viewPager.setId(mPagerId);
				
			this.viewPagers.add(viewPager);
			
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			layoutParams.height = sectionHeight; //make height to section height
			viewPager.setLayoutParams(layoutParams);
			
			// Articles are picked by the category's code, not by its position in the list.
			List<ListPageDAO.ListArticle> articles = listPageDAO.getArticlesInCategoryCode(categories.get(i).catCode);
			
			// Page fragments are kept by the manager that holds this fragment, not by a child
			// manager.
			FragmentManager fragmentManager = this.getFragmentManager();
			ArticleSlidePagerAdapter pagerAdapter = new ArticleSlidePagerAdapter(fragmentManager);
			pagerAdapter.setArticles(articles);
			viewPager.setAdapter(pagerAdapter);
						
			sectionStyleViewsContainer.addView(viewPager);
		}
	}
	
	/**
	 * Builds one page fragment per article of a section, sized to the screen width and the section
	 * height.
	 */
	private class ArticleSlidePagerAdapter extends FragmentStatePagerAdapter {
		
		private List<ListPageDAO.ListArticle> articles;

		public void setArticles(List<ListPageDAO.ListArticle> articles)
		{
			this.articles = articles;
		}
		
        public ArticleSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	Log.d("mydebug","getItem("+position+")");
            ArticlePageFragment fragment = new ArticlePageFragment();
            
				// Uses the same 0.38 ratio as the section layout so each page fills its pager.
				int sectionHeight = (int)Math.round(viewWidth * 0.38);			
				fragment.setSize(viewWidth, sectionHeight);
            
            fragment.setArticle(articles.get(position));
            return fragment;
        }

        @Override
        public int getCount() {
            // An adapter whose articles were never set reports no pages.
            return articles != null ? articles.size() : 0;
        }
    }
	
	/**
	 * Only the variant carrying a target id reacts to loaded data.
	 */
	@Override
	public void listDataGotten(boolean isFromCache) {
	}
	
	/**
	 * Set on the first callback for this target and read in onResume to skip a refetch.
	 */
	private boolean dataLoaded = false;
	
	@Override
	public void listDataGotten(String targetId,boolean isFromCache) {
	
		// The DAO's id must be non-null; a result for another target leaves the page unchanged.
		if(targetId.equals(this.targetId))
		{	
			ConstantClass.showLog(LOG_TAG, "listDataGotten, isFromCache:" + isFromCache);
			
			dataLoaded = true;
			displayLoadedData();
		}
	}
	
	private void displayLoadedData()
	{
		ConstantClass.showLog(LOG_TAG, "displayLoadedData");
		if(progressBar!=null)
			progressBar  = (ProgressBar)contentView.findViewById(R.id.progress_bar);
		
		// Tab mode shows the list and hides the section scroll view; section mode hides the tab
		// bar and list instead. A display type that is neither draws nothing, and the progress bar
		// stays.
		if(listPageDAO.getCategoryDisplayType() == ListPageDAO.CategoryDisplayType.TAB )
		{
			this.listView.setVisibility(View.VISIBLE);
			sectionStyleScrollView.setVisibility(View.GONE);
			
			drawCategoryTabs();
			drawListViewAtTab(0);
			progressBar.setVisibility(View.GONE);

		}else if(listPageDAO.getCategoryDisplayType() == ListPageDAO.CategoryDisplayType.SECTION )
		{
			LinearLayout categoryContainer = (LinearLayout) contentView.findViewById(R.id.category_container);
			categoryContainer.setVisibility(View.GONE);
			this.listView.setVisibility(View.GONE);
			sectionStyleScrollView.setVisibility(View.VISIBLE);
			drawSectionPagedUI();
			progressBar.setVisibility(View.GONE);
		}
	}
}
