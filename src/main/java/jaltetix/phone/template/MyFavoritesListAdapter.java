/*
 * Turns a list of JSON articles into list rows that hold one article cell, or two when
 * articlesPerRow is above 1, each with a title, a downloaded background picture, a button that
 * opens the article and a check box. The check states live in checkBoxStateList, which is kept
 * parallel to articles by index. Toggling a box recounts the checked items, starts the action mode
 * if needed and shows the count, then finishes the mode once the count reaches zero. The action
 * mode offers delete, which hands the state list to the TargetTypeMyFavorites fragment, and clear
 * selection. Destroying the mode resets every flag and redraws the list; the constructor and
 * setArticles rebuild the state list so its size matches the articles.
 */
package jaltetix.phone.template;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeMyFavorites;
import jaltetix.phone.utils.DownloadWebPicture;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the list of MyFavorites, the columns will be only two : picture and text
 *
 */
public class MyFavoritesListAdapter extends BaseAdapter {

	private final String LOG_TAG = "MyFavoritesListAdapter";
	private LayoutInflater layoutInflater;
	/**
	 * Indexed the same way as checkBoxStateList, so any replacement must go through setArticles to
	 * keep the two lists the same length.
	 */
	private ArrayList<JSONObject> articles;
	/**
	 * Width and height come from setSize and are used both for the cell layout params and for the
	 * picture download size.
	 */
	private int couponWidth;
	private int couponHeight;
	private FragmentActivity activity;
	private String title;
	/**
	 * Null whenever no action mode is running; every path that finishes the mode also sets it back
	 * to null.
	 */
	private ActionMode mMode;//for long click select mode
	private SherlockFragment fragment;
	/**
	 * One flag per article, in article order; true means the article is selected.
	 */
	private List<Boolean> checkBoxStateList;//to record the selected article
	private int checkedCount;
	/**
	 * A value of 1 gives a single column and hides the right cell; any larger value pairs articles
	 * two to a row.
	 */
	private int articlesPerRow=1;
	/**
	 *
	 * @param activity
	 * @param fragment the TargetTypeMyFavorites, for we want to call its deleteItemsAccordingToCheckedList() in this class
	 * @param articles
	 * @param title
	 * @param mMode
	 */
	public MyFavoritesListAdapter(FragmentActivity activity,SherlockFragment fragment, ArrayList<JSONObject> articles,String title,ActionMode mMode){
		this.activity = activity;
		this.articles= articles;
		this.title = title;
		this.mMode = mMode;//for long click mode
		this.fragment = fragment;
		layoutInflater=LayoutInflater.from(activity);
		resetCheckedList();
		// Kept in a field so the action mode callback can call notifyDataSetChanged on this
		// adapter.
		adapter = this;
	}
	
	public void setArticlesPerRow(int articlesPerRow){
		this.articlesPerRow = articlesPerRow;
	}
	
	public void setArticles(ArrayList<JSONObject> articles){
		this.articles = articles;
		// Rebuilding the flags first keeps each index pointing at the new article; finishing a
		// running mode also runs its onDestroyActionMode.
		resetCheckedList();
		
		//finish the mode
		if(mMode!=null){
			mMode.finish();
			mMode = null;
		}
	}

	/**
	 * initiate or reset the list of checked item
	 */
	private void resetCheckedList(){
		// The count is zeroed even when articles is null, but in that case the flag list is left
		// as it was. For 3 articles the list becomes [false, false, false].
		checkedCount = 0;
		if(articles!=null){
			if(checkBoxStateList!=null)
				checkBoxStateList.clear();
			else
				checkBoxStateList = new ArrayList<Boolean>();

			for(int i=0;i<articles.size();i++){
				checkBoxStateList.add(false);
			}
		}
	}

	public void setSize(int width,int height){
		couponWidth=width;
		couponHeight=height;
	}

	public ActionMode getMode(){
		return mMode;
	}

	/**
	 * when an item's check box is checked, this method will be called to change the state of the column,
	 * if no item remains checked, the mMode is going to be terminated 
	 * @param index
	 * @param value
	 */
	private void setCheckBoxNewState(int index,boolean value){
		// The count is rebuilt with a full pass instead of being incremented, so it always equals
		// the number of true flags.
		checkBoxStateList.set(index,value);
		ConstantClass.showLog(LOG_TAG, "after setting, checkBoxStateList = " + checkBoxStateList);
		//recount the total number of checked item
		int tmpCheckedCount = 0;
		for(int i=0;i<checkBoxStateList.size();i++){
			if(checkBoxStateList.get(i)==true)
				tmpCheckedCount++;
		}
		checkedCount = tmpCheckedCount;

		ConstantClass.showLog(LOG_TAG, "set " + index + " "+value);
		ConstantClass.showLog(LOG_TAG, "checkedCount = " + checkedCount);

		//show the count of the state in the title
		if(mMode == null){
			//start the action mode when it is not running yet
			SherlockFragmentActivity sherlockActivity = (SherlockFragmentActivity) activity;
			// The first checked box starts the mode; this cast requires the activity to be a
			// SherlockFragmentActivity.
			mMode = sherlockActivity.startActionMode(new AnActionModeOfEpicProportions());
		}
		mMode.setTitle(title);
		mMode.setSubtitle("選"+checkedCount+"筆");

		//finish the mode when no item is checked
		if(checkedCount == 0){
			mMode.finish();
			mMode = null;
		}
	}


	@Override
	public int getCount() {
		// Returns the number of rows, not articles. The float division keeps the remainder: 5
		// articles at 2 per row give ceil(2.5) = 3 rows.
		return (int) Math.ceil((float) articles.size() / articlesPerRow);
	}

	@Override
	public Object getItem(int position) {
		return articles.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent){
		
		// Row 2 at 2 per row starts at article 4. With 5 articles, 4+1 equals the size, so the
		// right index becomes -1 and the row holds a lone left cell.
		int leftArticleIndex = articlesPerRow * position;
		int rightArticleIndex;
		if (articlesPerRow > 1 && (articlesPerRow*position+1) != articles.size())
			rightArticleIndex = articlesPerRow * position +1;
		else 
			rightArticleIndex = -1;
 		
		JSONObject leftArticle = articles.get(leftArticleIndex);
		boolean leftChecked = checkBoxStateList.get(articlesPerRow*position);
		JSONObject rightArticle = null;
		boolean rightChecked = false;
		if (rightArticleIndex >= 0) {
			rightArticle = articles.get(rightArticleIndex);
			rightChecked = checkBoxStateList.get(rightArticleIndex);
		}
		
		// The subtitle is never read from the JSON, so it always stays empty. If "title" is
		// missing, the exception leaves the empty defaults in place and the picture URL is not
		// read.
		String txt_left_title = "";
		String txt_left_subtitle = "";
		String img_left_url = "";
		try {
			txt_left_title = leftArticle.getString("title");
			// "image" takes priority over "ThemeImage" when both keys are present.
			if (leftArticle.has("image"))
				img_left_url = leftArticle.getString("image");
			else if (leftArticle.has("ThemeImage"))
				img_left_url = leftArticle.getString("ThemeImage");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		ListItemViewsContainer itemViewsContainer;

		// Views are looked up once, when a row is inflated, and the holder is stored in the tag.
		// Recycled rows reuse it without calling findViewById again.
		if (convertView == null){
			itemViewsContainer = new ListItemViewsContainer();
			convertView =layoutInflater.inflate(R.layout.favorite_list_item, null);
		
			itemViewsContainer.txtLeftTitle = (TextView) convertView.findViewById(R.id.left_txt_title);
			itemViewsContainer.txtLeftSubTitle = (TextView) convertView.findViewById(R.id.left_txt_subtitle);
			itemViewsContainer.txtRightTitle = (TextView) convertView.findViewById(R.id.right_txt_title);
			itemViewsContainer.txtRightSubTitle = (TextView) convertView.findViewById(R.id.right_txt_subtitle);
			itemViewsContainer.leftBackgroundImage = (ImageView) convertView.findViewById(R.id.left_img_article_background);
			itemViewsContainer.rightBackgroundImage = (ImageView) convertView.findViewById(R.id.right_img_article_background);
			itemViewsContainer.leftProgressBar = (ProgressBar) convertView.findViewById(R.id.left_progress_bar);
			itemViewsContainer.rightProgressBar = (ProgressBar) convertView.findViewById(R.id.right_progress_bar);
			
			itemViewsContainer.leftCouponContainer = (RelativeLayout) convertView.findViewById(R.id.left_coupon_container);
			itemViewsContainer.rightCouponContainer = (RelativeLayout) convertView.findViewById(R.id.right_coupon_container);
			
			// The size is applied only at inflation, so calling setSize after rows exist does not
			// resize rows that are recycled.
			LinearLayout.LayoutParams couponSize = new LinearLayout.LayoutParams(couponWidth, couponHeight);
			itemViewsContainer.leftCouponContainer.setLayoutParams(couponSize);
			itemViewsContainer.rightCouponContainer.setLayoutParams(couponSize);
			
			itemViewsContainer.rightTextBGImage = (ImageView) convertView.findViewById(R.id.right_img_text_bg);
			
			itemViewsContainer.leftButton = (Button) convertView.findViewById(R.id.left_btn_goto_target);
			itemViewsContainer.rightButton = (Button) convertView.findViewById(R.id.right_btn_goto_target);
			
			itemViewsContainer.chkLeft = (CheckBox) convertView.findViewById(R.id.chk_left);
			itemViewsContainer.chkRight = (CheckBox) convertView.findViewById(R.id.chk_right);

			convertView.setTag(itemViewsContainer);
		}else{//recycle
			itemViewsContainer = (ListItemViewsContainer) convertView.getTag();
		}

		itemViewsContainer.txtLeftTitle.setText(txt_left_title);
		itemViewsContainer.txtLeftSubTitle.setText(txt_left_subtitle);
		String bg = img_left_url;
		// Only values starting with "http" are downloaded; otherwise the image view keeps whatever
		// bitmap it showed before.
		if(bg!=null && bg.startsWith("http"))
		{
			final ProgressBar leftProgressBar = itemViewsContainer.leftProgressBar;
			final ImageView leftBackgroundImage = itemViewsContainer.leftBackgroundImage;
			final DownloadWebPicture loadPic = new DownloadWebPicture(couponWidth,couponHeight);//to get url and show in view and recyle the bitmap
			// The Handler is created on the thread that runs getView, so handleMessage runs there.
			// Message what 1 means the bitmap is ready: the progress bar is hidden, the image is
			// set and releaseImage is called.
			final Handler mHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1://got the pic bitmap
						leftProgressBar.setVisibility(View.GONE);
						leftBackgroundImage.setImageBitmap(loadPic.getImg());
						loadPic.releaseImage();
						break;
					}
					super.handleMessage(msg);
				}
			};
			loadPic.handleWebPic(bg, mHandler);
		}
		
		// On click, every key of the article is copied into a Bundle as a string and passed to
		// ConstantClass.gotoClass. A key whose getString throws is put with a null value.
		final JSONObject leftArticleCopy = leftArticle;
		itemViewsContainer.leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Bundle data = new Bundle();
				Iterator<String> keys = leftArticleCopy.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = null;
					try {
						value = leftArticleCopy.getString(key);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					data.putString(key, value);
				}
				ConstantClass.gotoClass(activity, data, 0);
			}
		});
		
		//set the check box to the value of checkBoxStateList
		itemViewsContainer.chkLeft.setOnCheckedChangeListener(null);
		itemViewsContainer.chkLeft.setChecked(leftChecked);
		final int leftIndex = leftArticleIndex;
		itemViewsContainer.chkLeft.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setCheckBoxNewState(leftIndex,isChecked);
			}
		});
		
		// In single-column mode the whole right cell is hidden and its views are not bound.
		if (articlesPerRow == 1) {
			itemViewsContainer.rightCouponContainer.setVisibility(View.GONE);
			
		} else {
			// With no right article, the texts are cleared, the pictures and check box are hidden,
			// and the click listener is removed so a recycled row cannot open its previous
			// article.
			if (rightArticle == null) {
				itemViewsContainer.txtRightTitle.setText("");
				itemViewsContainer.txtRightSubTitle.setText("");
				itemViewsContainer.rightProgressBar.setVisibility(View.GONE);
				itemViewsContainer.rightTextBGImage.setVisibility(View.GONE);
				itemViewsContainer.rightBackgroundImage.setVisibility(View.GONE);
				
				itemViewsContainer.rightButton.setOnClickListener(null);

				itemViewsContainer.chkRight.setVisibility(View.GONE);
			
			} else {
				
				String txt_right_title = "";
				String txt_right_subtitle = "";
				String img_right_url = "";
				
				try {
					txt_right_title = rightArticle.getString("title");
					if (rightArticle.has("image"))
						img_right_url = rightArticle.getString("image");
					else if (rightArticle.has("ThemeImage"))
						img_right_url = rightArticle.getString("ThemeImage");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				itemViewsContainer.txtRightTitle.setText(txt_right_title);
				itemViewsContainer.txtRightSubTitle.setText(txt_right_subtitle);
				
				bg = img_right_url;
				if(bg!=null && bg.startsWith("http"))
				{
					final ProgressBar rightProgressBar = itemViewsContainer.rightProgressBar;
					final ImageView rightBackgroundImage = itemViewsContainer.rightBackgroundImage;
					final DownloadWebPicture loadPic = new DownloadWebPicture(couponWidth,couponHeight);//to get url and show in view and recyle the bitmap
					final Handler mHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case 1://got the pic bitmap
								rightProgressBar.setVisibility(View.GONE);
								rightBackgroundImage.setImageBitmap(loadPic.getImg());
								loadPic.releaseImage();
								break;
							}
							super.handleMessage(msg);
						}
					};
					loadPic.handleWebPic(bg, mHandler);
				}
				
				// These views are shown again because this recycled row may have hidden them when
				// it last had no right article.
				itemViewsContainer.rightProgressBar.setVisibility(View.VISIBLE);
				itemViewsContainer.rightTextBGImage.setVisibility(View.VISIBLE);
				itemViewsContainer.rightBackgroundImage.setVisibility(View.VISIBLE);
				itemViewsContainer.chkRight.setVisibility(View.VISIBLE);
				
				final JSONObject rightArticleCopy = rightArticle;
				itemViewsContainer.rightButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						Bundle data = new Bundle();
						Iterator<String> keys = rightArticleCopy.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							String value = null;
							try {
								value = rightArticleCopy.getString(key);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							data.putString(key, value);
						}
						ConstantClass.gotoClass(activity, data, 0);
					}
				});

				// Same detach, restore and reattach order as the left check box, using the right
				// article's own index.
				if (rightArticleIndex >= 0) {
				//set the check box to the value of checkBoxStateList
				itemViewsContainer.chkRight.setOnCheckedChangeListener(null);
				itemViewsContainer.chkRight.setChecked(rightChecked);
				final int rightIndex = rightArticleIndex;
				itemViewsContainer.chkRight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						setCheckBoxNewState(rightIndex,isChecked);
					}
				});
				}
			}
		}
		return convertView;
	}
	MyFavoritesListAdapter adapter;

	/**
	 * the action mode callback for deleting or clearing the checked items
	 *
	 */
	private final class AnActionModeOfEpicProportions implements
	ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add(0,1, 0, "刪除").setShowAsAction(1);
			menu.add(0,2, 0, "清除選取").setShowAsAction(1);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed before the mode is shown
			// again.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			ConstantClass.showLog(LOG_TAG,"itemId = " + item.getItemId());

			if(item.getItemId() ==1){
				//delete button was clicked
				TargetTypeMyFavorites fragment1 = (TargetTypeMyFavorites) fragment;
				ConstantClass.showLog(LOG_TAG, "checkBoxStateList = " + checkBoxStateList);

				//call the TargetTypeMyFavorites.deleteItemsAccordingToCheckedList() to do the action
				//in TargetTypeMyFavorites.deleteItemsAccordingToCheckedList(), there will be action removing item from the list of MyFavorites (MyFavoritesListAdapter),
				//also in the method, there is calling other method to delete the item from DB
				fragment1.deleteItemsAccordingToCheckedList(checkBoxStateList);
				ConstantClass.showLog(LOG_TAG, "notifiDataSetChaged");

			}else if(item.getItemId()==2){
				//清除選取
				resetCheckedList();
				mMode.finish();
				mMode = null;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			//uncheck the items, clear the list, change the mode to null
			//but we are not deleting the items in data list
			ConstantClass.showLog(LOG_TAG,"clear list in onDestroyActionMode");
			// The flags are reset in place, so the list keeps its size and stays aligned with
			// articles.
			for(int i=0;i<checkBoxStateList.size();i++){
				checkBoxStateList.set(i,false);
			}
			checkedCount = 0;
			// Redraws the visible rows so their check boxes are shown unchecked.
			adapter.notifyDataSetChanged();
			mMode = null;
		}
	};

	/**
	 * the items in the list
	 *
	 */
	public class ListItemViewsContainer {
		public TextView txtLeftTitle;
		public TextView txtLeftSubTitle;
		public TextView txtRightTitle;
		public TextView txtRightSubTitle;
		public ImageView leftBackgroundImage;
		public ImageView rightBackgroundImage;
		public ProgressBar leftProgressBar;
		public ProgressBar rightProgressBar;
		public ImageView rightTextBGImage;
		public Button leftButton;
		public Button rightButton;
		public CheckBox chkLeft;
		public CheckBox chkRight;
		
		public RelativeLayout leftCouponContainer;
		public RelativeLayout rightCouponContainer;
	}

}
