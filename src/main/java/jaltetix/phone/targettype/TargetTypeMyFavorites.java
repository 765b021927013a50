/*
 * Lists the user's saved favorites for one node type and deletes the ones the user has checked.
 * Favorites are kept in the "MyFavorites" SharedPreferences file under the nodeType key, as one
 * JSON object mapping each targetId to an item object. onCreate reads nodeType, layout settings
 * and the title from the arguments. onCreateView inflates the page, calls loadFavorites to fill
 * favoriteList, and binds a MyFavoritesListAdapter sized to the screen.
 * deleteItemsAccordingToCheckedList rewrites the stored object and refreshes that adapter, and
 * onStop finishes any action mode the adapter holds.
 */
package jaltetix.phone.targettype;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.template.MyFavoritesListAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetTypeMyFavorites extends SherlockFragment {
	private final String LOG_TAG="TargetTypeMyFavorites";
	
	protected View contentView;
	
	private ArrayList<JSONObject> favoriteList;
	private ListView listView;	
	private ProgressBar progressBar;
	
	private Context mContext;
	private ActionMode mMode;	
	private MyFavoritesListAdapter listAdapter;
	private int itemsPerRow;
	private double whRatio;
	private String nodeType;
	private int viewWidth;
	private String title;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
		ConstantClass.showLog(LOG_TAG, "onCreate");
		Bundle b = getArguments();
		nodeType = b.getString("nodeType");		
		// Defaults are one item per row and an item height of 0.33 times the screen width.
		itemsPerRow = b.getInt("itemsPerRow", 1);
		whRatio = b.getDouble("whRatio", 0.33);		
		ConstantClass.showLog(LOG_TAG, "nodeType = " + nodeType);
		mContext = getSherlockActivity();		
		title = b.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		if(title == null){
			title = b.getString("title");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		container.removeAllViews();
		ConstantClass.showLog(LOG_TAG, "onCreateView");
		contentView = inflater.inflate(R.layout.two_level_list_page, container, false);		
		
		ConstantClass.showLog(LOG_TAG, "title = " + title);
		if(title != null && title.length() > 0){
			MainTabActivity.setNavBarTitle(title);
			getSherlockActivity().setTitle(title);
		}
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getSherlockActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		viewWidth = displaymetrics.widthPixels;
		
		ConstantClass.showLog(LOG_TAG, "onCreateView, contentView = " + contentView);		
		
		// The category scroller is hidden on this page. The null checks let the page work with a
		// layout that lacks any of these views.
		if(contentView.findViewById(R.id.scr_category_container) != null){
			HorizontalScrollView subCateView = (HorizontalScrollView) contentView.findViewById(R.id.scr_category_container);
        	subCateView.setVisibility(View.GONE);
		}
		
		if(contentView.findViewById(R.id.main_list_view) != null){
			listView = (ListView) contentView.findViewById(R.id.main_list_view);
		}
		if(contentView.findViewById(R.id.progress_bar) != null){
			progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
		}	
		
		loadFavorites();
		
		// favoriteList stays null when nothing usable is stored, and then no adapter is set and
		// the list shows nothing.
		if(favoriteList != null){
			listAdapter = new MyFavoritesListAdapter(getActivity(), this, favoriteList, title, mMode);		
			listAdapter.setArticlesPerRow(itemsPerRow);
			
			if(listView != null){
				ConstantClass.showLog(LOG_TAG, "set listview adapter");
				// Integer division happens before Math.round, so the remainder is dropped. For
				// example, 1080 px with 2 per row gives w = 540, and h = (int)(1080 * 0.33) = 356.
				int w = Math.round(viewWidth / itemsPerRow);
				int h = (int)(viewWidth * whRatio);
				listAdapter.setSize(w, h);					
				listView.setAdapter(listAdapter);
			}
		}
		
		return contentView;
	}
	
	public void deleteItemsAccordingToCheckedList(List<Boolean> checkedList){
		SharedPreferences settings = mContext.getSharedPreferences("MyFavorites", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The stored object is read again here rather than reused from loadFavorites, so the copy
		// written back matches what is currently saved.
		String myFavStr = settings.getString(nodeType, null);
		
		JSONObject myFavoritesObj = null;		
		if(myFavStr != null){			 
			try {
				myFavoritesObj = new JSONObject(myFavStr);
			} catch (Exception e) {}
		}
		
		ConstantClass.showLog(LOG_TAG, "before deleting, favoriteList size = "+favoriteList.size());
		// The loop runs backwards so that removing index i does not shift entries not yet checked.
		// Entry i of checkedList must belong to entry i of favoriteList, and checkedList needs at
		// least as many entries.
		for(int i=favoriteList.size()-1; i>=0; i--){
			ConstantClass.showLog(LOG_TAG, "checkedList("+i+") = " + checkedList.get(i));
			if(checkedList.get(i) == true){
				JSONObject obj = favoriteList.get(i);				
				try {					
					// Entries are stored under their targetId key, so removing that key drops the
					// entry from storage.
					String targetId = obj.getString("targetId");
					if(myFavoritesObj != null){
						myFavoritesObj.remove(targetId);
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The entry leaves the displayed list even when it has no targetId and so could
				// not be removed from storage.
				favoriteList.remove(i);
				ConstantClass.showLog(LOG_TAG, "checkedList("+i+") removed");				
				ConstantClass.showLog(LOG_TAG, "favoriteList = "+favoriteList);				
			}
		}
		ConstantClass.showLog(LOG_TAG, "after deleting, favoriteList size = "+favoriteList.size());
		
		editor.putString(nodeType, myFavoritesObj.toString());
		// apply commits the edit in memory at once and writes it to disk in the background.
		editor.apply();
		
		// The adapter is handed the trimmed list and redrawn, so the deleted rows disappear at
		// once.
		listAdapter.setArticles(favoriteList);
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onStop() {		
		if(listAdapter != null){
        	// Any action mode the adapter holds is ended when the fragment stops, and the field is
        	// cleared.
        	mMode = listAdapter.getMode();
        	if(mMode != null){
        		mMode.finish();
        		ConstantClass.showLog("TargetTypeHyLibLp onStop", "finish");
        	}
           	mMode = null;
        }
		super.onStop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		ConstantClass.showLog(LOG_TAG, "item.getItemId()" + item.getItemId());
		
        switch (item.getItemId()) {
        case android.R.id.home:
        	break;
        default:        	
        	ConstantClass.showLog(LOG_TAG, "item.getItemId()" + item.getItemId());
        }
        // Every item is reported as handled, home included, although none of them triggers an
        // action here.
        return true;
    }
	
	private void loadFavorites(){
		SharedPreferences settings = mContext.getSharedPreferences("MyFavorites", Context.MODE_PRIVATE);
		String myFavStr = settings.getString(nodeType, null);
		
		JSONObject myFavoritesObj = null;		
		if(myFavStr != null){			 
			try {
				myFavoritesObj = new JSONObject(myFavStr);
			} catch (Exception e) {}			
		}
		
		if(myFavoritesObj != null && myFavoritesObj.length() > 0){    		
    		favoriteList = new ArrayList<JSONObject>();			
    		Iterator<?> keys = myFavoritesObj.keys();
            while(keys.hasNext() ){
                String key = (String)keys.next();            
                try {
                    // A value that is not a JSON object fails the cast and is skipped.
                    JSONObject obj = (JSONObject)myFavoritesObj.get(key);
                    favoriteList.add(obj);
                } catch (Exception e) {}                
            }            
            ConstantClass.showLog(LOG_TAG, "favoriteList size = " + favoriteList.size());            	
    	}     	    	
		
		// Loading runs synchronously, so the progress bar is hidden as soon as parsing ends.
		if(progressBar != null){
			progressBar.setVisibility(View.GONE);
		}
	}
}
