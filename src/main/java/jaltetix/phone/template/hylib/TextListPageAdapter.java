/*
 * Renders each row of a list page from a row map, adding one text view per display tag, and runs
 * batch selection with checkboxes and an ActionBarSherlock action mode. Checking a row also checks
 * every row that shares its groupKey. The getView checkbox listeners, the action-mode callback and
 * sendDataToServer all share checkBoxStateList, checkBoxCount and mMode. A batch menu item either
 * opens a TargetTypeHyLibForm fragment for its input fields, or asks for confirmation and then
 * passes a parameter string built from the checked rows to the page fragment. setFragment must be
 * called before any batch action is confirmed.
 */
package jaltetix.phone.template.hylib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibForm;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibPage;
import jaltetix.phone.template.MyBaseAdapter;
import jaltetix.phone.utils.DownloadWebPicture;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each row is inflated fresh on every getView call. Per-row lists (checkbox flags, group keys,
 * batch notes, attributes, item actions) are all indexed by the same list position as
 * listItemsData.
 */
public class TextListPageAdapter extends MyBaseAdapter {

	private static final String TAG = TextListPageAdapter.class.getSimpleName();	
	private Context mContext;
	private List<Map<String, Object>> listItemsData;

	private LayoutInflater adapterLayoutInflater;

	/**
	 * Both background values come from the bundle and are turned into one selector drawable per
	 * row by ConstantClass.getPicOrColorBackdroungDrawable.
	 */
	private String background_cellColor = null;
	private String background_cellImage = null;	
	private boolean hasNext = true;
	/**
	 * When showCheckBox is true, getView reads checkBoxStateList, which exists only when the
	 * bundle carried batchAction.
	 */
	private boolean showCheckBox = false;
	private boolean CheckBoxEnable = true;
	private List<String> dispNames, dispTags, dispTagTypes;
	/**
	 * Started lazily on the first checkbox change and set back to null whenever the mode finishes,
	 * so the next check starts a new mode.
	 */
	private ActionMode mMode ;
	private String title,method,module;
	/**
	 * One map per row; a non-empty map is read for the keys "disabled" and "disabledMessage".
	 */
	private List<Map<String, String>> rowsBatchNote;
	private Bundle bundle;
	/**
	 * Each entry holds an "itemAction" map (name, submitModule, submitMethod, confirmText), a
	 * "param" key list and an optional "field" list; the entry's index plus one is its menu item
	 * id.
	 */
	private ArrayList<Map<String,Object>> batchAction;
	private List<Boolean> checkBoxStateList;
	private List<Map<String,String>> rowsAction;
	/**
	 * The number shown in the action-mode subtitle; the listeners raise and lower it, and clearing
	 * paths reset it to zero.
	 */
	private int checkBoxCount;

	/**
	 * Set in onActionItemClicked from the chosen entry's "param" and read later by
	 * sendDataToServer, so a menu click must come before sending.
	 */
	List<String> keyAttributeList;

	private TargetTypeHyLibPage fragment;
	private String rejectValue;
	private String rejectRegion;
	private View.OnClickListener onClickListener;
	private final String TAG_KEEP_SITE = "KeepSiteId";
	private final String TAG_REGION_ID = "RegionId";

	private Map<String,Object> ViewMap;
	private List<Map<String,Object>> ViewMapList;

	private List<Map<String, String>> inputList;


	private static int mDay;
	private static int mYear;
	private static int mMonth;
	ArrayList<Object> itemActions;
	List<Map<String,Object>> rowsAttributes;

	/**
	 * Parallel to the rows; a row without a groupKey gets "null" plus its index (row 3 becomes
	 * "null3"), so it only matches itself.
	 */
	ArrayList<String> groupKeyList;
	/**
	 * Self reference so the inner action-mode callback can call notifyDataSetChanged.
	 */
	TextListPageAdapter adpater;
	/**
	 * 建構子
	 */
	public TextListPageAdapter(Context context,
			List<Map<String, Object>> listItemsData, List<String> dispNames, List<String> dispTags,List<String> dispTagTypes,ActionMode Mode,Bundle bundle,ListView listview) {
		super();
		// The list view is kept so listeners can reach other rows' on-screen views.
		this.listView = listview ;
		this.mContext = context;
		this.adapterLayoutInflater = LayoutInflater.from(context);
		// Must be assigned before the loop below, which sizes the state lists with getCount.
		this.listItemsData = listItemsData;
		this.dispNames = dispNames;
		this.dispTagTypes = dispTagTypes;
		this.dispTags = dispTags;
		this.mMode = Mode;
		this.bundle = bundle;
		// Without a bundle, all defaults stay in place and no checkbox state list is created.
		if(bundle != null){
			background_cellColor = bundle.getString(ConstantClass.XML_BACKGROUND_CELLCOLOR);
			background_cellImage = bundle.getString(ConstantClass.XML_BACKGROUND_CELLIMAGE);
			this.hasNext = bundle.getBoolean("hasNext");
			this.showCheckBox = bundle.getBoolean("showCheckBox");
			this.CheckBoxEnable = bundle.getBoolean("CheckBoxEnable");
			this.title = bundle.getString("title");
			this.method = bundle.getString("method");
			this.module = bundle.getString("module");
			this.batchAction = (ArrayList<Map<String,Object>>)bundle.getSerializable("batchAction");
			this.rowsBatchNote = (ArrayList<Map<String,String>>)bundle.getSerializable("batchNote");
			this.rowsAttributes = (List<Map<String,Object>>)bundle.getSerializable("rowsAttributes");
			this.itemActions = (ArrayList<Object>)bundle.getSerializable("itemActions");
			// Selection state is built only for pages with batch actions; rowsAttributes must then
			// hold at least one entry per row.
			if(batchAction != null) {
				ConstantClass.showLog("batchAction",batchAction.toString());
				checkBoxStateList = new ArrayList<Boolean>();
				groupKeyList = new ArrayList<String>();
				for(int i = 0; i< getCount();i++){
					checkBoxStateList.add(false);
					// A row's groupKey ties it to every other row with the same key for checking
					// and unchecking.
					if((String)rowsAttributes.get(i).get("groupKey")!=null){
						groupKeyList.add((String)rowsAttributes.get(i).get("groupKey"));
					}else{
						groupKeyList.add("null"+i);
					}

				}
				Log.d("mydebug","checkBoxStateList.length = " +checkBoxStateList.size()+", groupKeyList.size = "+groupKeyList.size());
				ConstantClass.showLog("checkBoxStateList",checkBoxStateList.size()+"");
			}

		}

		ConstantClass.showLog("TextListPageAdapter2","TextListPageAdapter2");
		ConstantClass.showLog("getCount",getCount()+"");
		// Kept for the callback's notifyDataSetChanged calls.
		adpater = this;

	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		ConstantClass.showLog("position",position+"");
		// The convertView is ignored, so no listener or added TextView carries over from an
		// earlier row.
		View view = adapterLayoutInflater.inflate(R.layout.lp_hylib_template, null);

		//for CheckBox
		if(showCheckBox){
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkBox);
			checkbox.setVisibility(View.VISIBLE);

			// A disabled checkbox stays INVISIBLE, keeping its space, while the disabled image is
			// shown in its place.
			if(!CheckBoxEnable){
				checkbox.setVisibility(View.INVISIBLE);
				ImageView checkBoxDisable = (ImageView) view.findViewById(R.id.checkBoxDisable);
				checkBoxDisable.setVisibility(View.VISIBLE);
			}

			// A row is disabled on its own only when its note's "disabled" value equals "true".
			if(rowsBatchNote != null){
				if(rowsBatchNote.get(position).size()>0){
					if(rowsBatchNote.get(position).get("disabled").equals("true")){
						checkbox.setVisibility(View.INVISIBLE);
						ImageView checkBoxDisable = (ImageView) view.findViewById(R.id.checkBoxDisable);
						checkBoxDisable.setVisibility(View.VISIBLE);
					}
				}
			}

			// Once the count is zero, this row's stored flag is cleared too, so rows drawn after a
			// mode ends come up unchecked.
			if (checkBoxCount==0){
				checkbox.setChecked(false);
				checkBoxStateList.set(position,false);
			}
			// The state is restored before the listener is attached, so this setChecked does not
			// trigger the listener.
			if(checkBoxStateList.get(position)){
				checkbox.setChecked(true);
			}else{
				checkbox.setChecked(false);
			}

			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Checking adds one for this row, then spreads the check to the rest of its
					// group.
					if(isChecked) {
						checkBoxCount++;
						Log.d("mydebug","checkBoxCount++ @1, checkBoxCount = "+checkBoxCount);
						checkBoxStateList.set(position,true);

						// check the other rows of the same group as well
						for(int j=0; j<checkBoxStateList.size();j++) {
							if(j!=position){
								if(groupKeyList.get(j).equals(groupKeyList.get(position))){
									if(!checkBoxStateList.get(j)){
										checkBoxStateList.set(j,true);
										View anotherItemView = listView.getChildAt(j - listView.getFirstVisiblePosition());
										if(anotherItemView!=null){
											if (anotherItemView.findViewById(R.id.checkBox) != null){
												CheckBox checkbox = (CheckBox) anotherItemView.findViewById(R.id.checkBox);
												checkbox.setChecked(true);
											}
										}else{
											checkBoxCount++;
										}
									}
								}
							}
						}

					} else  {
						// Unchecking mirrors the checking path, lowering the count once per group
						// row.
						checkBoxCount--;
						checkBoxStateList.set(position,false);

						// uncheck the other rows of the same group as well
						for(int j=0; j<checkBoxStateList.size();j++) {
							if(j!=position){
								if(groupKeyList.get(j).equals(groupKeyList.get(position))){
									if(checkBoxStateList.get(j)){
										checkBoxStateList.set(j,false);
										View anotherItemView = listView.getChildAt(j - listView.getFirstVisiblePosition());
										if(anotherItemView!=null){
											if (anotherItemView.findViewById(R.id.checkBox) != null){
												CheckBox checkbox = (CheckBox) anotherItemView.findViewById(R.id.checkBox);
												checkbox.setChecked(false);
											}
										}else{
											checkBoxCount--;
										}
									}
								}
							}
						}

					}
					// The first change starts the mode; mContext must be a
					// SherlockFragmentActivity for this cast.
					if(mMode == null) {
						SherlockFragmentActivity sherlockActivity = (SherlockFragmentActivity)mContext;
						mMode = sherlockActivity.startActionMode(new AnActionModeOfEpicProportions());
					}
					mMode.setTitle(title);
					mMode.setSubtitle("選" + checkBoxCount + "筆");
					// Finishing the mode runs onDestroyActionMode, which clears every flag and
					// refreshes the list.
					if(checkBoxCount==0){
						mMode.finish();
						mMode = null;
					}

				}

			});

		}

		//set the background color of the front ColorImg
		ImageView frontItemColorImg = (ImageView) view.findViewById(R.id.frontItemColorImg);

		int lp_left_color1_id = R.color.lp_left_color1;
		int lp_left_color2_id = R.color.lp_left_color2;
		int lp_left_color1 = mContext.getResources().getColor(lp_left_color1_id);
		int lp_left_color2 = mContext.getResources().getColor(lp_left_color2_id);


		// When the first left color resolves to opaque white, the strip is hidden; otherwise even
		// positions get color 2 and odd positions get color 1, so position 0 gets color 2.
		if(lp_left_color1 == 0xffffffff){
			frontItemColorImg.setVisibility(View.INVISIBLE);
		}else{
			if (position % 2 == 0) {
				frontItemColorImg.setBackgroundColor(lp_left_color2);
			}else{
				frontItemColorImg.setBackgroundColor(lp_left_color1);
			}
		}

		//set the background of list item
		LinearLayout listItem = (LinearLayout) view.findViewById(R.id.listItem);
		// The same selector is applied to both the outer row layout and the inner text layout.
		StateListDrawable selector = ConstantClass.getPicOrColorBackdroungDrawable(mContext, background_cellImage, background_cellColor);
		listItem.setBackgroundDrawable(selector);
		//set the background of text item
		LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
		itemLayout.setBackgroundDrawable(selector);


		ImageView moreView = (ImageView)view.findViewById(R.id.more_icon);
		ImageView content_edit = (ImageView)view.findViewById(R.id.content_edit);
		// Rows with no targetType hide the more icon; in that branch an empty item-action list
		// leaves the edit icon at its layout default.
		if (rowsAttributes != null && rowsAttributes.get(position).get("targetType")==null){
			moreView.setVisibility(View.GONE);
			Log.d("mydebug","position = "+position+", itemActions = "+itemActions);

			if(itemActions != null){
				if(((ArrayList<String>)itemActions.get(position)).size()>0){
					content_edit.setVisibility(View.VISIBLE);
				}
			}
		}else{

			moreView.setVisibility(View.VISIBLE);
			if(itemActions != null){
				if(((ArrayList<String>)itemActions.get(position)).size()>0){
					content_edit.setVisibility(View.VISIBLE);
				}else{
					content_edit.setVisibility(View.GONE);
				}
			}

		}

		//set the text of list
		LinearLayout descriptItem = (LinearLayout) view.findViewById(R.id.descript);
		// dispNames, dispTags and dispTagTypes are parallel by index. An empty name shows only the
		// value, otherwise "name:value". A tag missing from the row map makes toString throw
		// NullPointerException, and that tag is skipped.
		for (int i = 0; i < dispTags.size(); i++) {
			String name = "";
			String tag = dispTags.get(i).toString();
			String value;
			if (dispNames.get(i).length() > 0){
				name = dispNames.get(i) + ":";
			}
			try {
				value = getItem(position).get(tag).toString();
			} catch (NullPointerException e) {
				continue;
			}

			// A null type is drawn like "normal".
			if (dispTagTypes.get(i) ==null){
				TextView titleView = new TextView(mContext);
				titleView.setText(name + value);
				titleView.setTextColor(Color.parseColor("#000000"));
				titleView.setTextSize( TypedValue.COMPLEX_UNIT_SP ,mContext.getResources().getInteger(R.integer.lib_list_normal));
				descriptItem.addView(titleView);
			}else if (dispTagTypes.get(i).equals("title")){
				TextView titleView = new TextView(mContext);
				titleView.setText(name + value);
				titleView.setTextColor(Color.parseColor("#000000"));
				titleView.setTextSize( TypedValue.COMPLEX_UNIT_SP , mContext.getResources().getInteger(R.integer.lib_list_title));
				if(method != null){
					// BookQuery titles get both a bold typeface and fake-bold paint.
					if(method.equals("BookQuery")){
						titleView.setTypeface(null, Typeface.BOLD);
						TextPaint tp = titleView.getPaint();
						tp.setFakeBoldText(true);
					}
				}
				descriptItem.addView(titleView);
			}else if (dispTagTypes.get(i).equals("normal")){
				TextView normalView = new TextView(mContext);
				normalView.setText(name + value);
				normalView.setTextColor(Color.parseColor("#000000"));
				normalView.setTextSize( TypedValue.COMPLEX_UNIT_SP ,mContext.getResources().getInteger(R.integer.lib_list_normal));
				descriptItem.addView(normalView);
			}else if (dispTagTypes.get(i).equals("notice")){
				TextView noticeView = new TextView(mContext);
				noticeView.setText(name + value);
				noticeView.setTextColor(Color.parseColor("#228b22"));
				noticeView.setTextSize( TypedValue.COMPLEX_UNIT_SP ,mContext.getResources().getInteger(R.integer.lib_list_notice));
				descriptItem.addView(noticeView);
			}else if (dispTagTypes.get(i).equals("warning")){
				TextView warningView = new TextView(mContext);
				warningView.setText(name + value);
				warningView.setTextColor(Color.parseColor("#dc143c"));
				warningView.setTextSize( TypedValue.COMPLEX_UNIT_SP ,mContext.getResources().getInteger(R.integer.lib_list_warning));
				descriptItem.addView(warningView);
			}else if (dispTagTypes.get(i).equals("bubble")||dispTagTypes.get(i).equals("count")){
				TextView bubbleView = (TextView) view.findViewById(R.id.bubble);
				bubbleView.setText(" "+value+" ");
				bubbleView.setGravity(Gravity.CENTER);
				bubbleView.setVisibility(View.VISIBLE);
				bubbleView.setTextColor(Color.WHITE);
				bubbleView.setTextSize(TypedValue.COMPLEX_UNIT_SP ,mContext.getResources().getInteger(R.integer.lib_list_count));

				GradientDrawable gd = new GradientDrawable();
				gd.setCornerRadius(10);
				gd.setColor(Color.GRAY);
				//The bubble is gray by default, yellow when the count is larger than 0
				if(Integer.parseInt(value)>0){

					moreView.setVisibility(View.VISIBLE);
					gd.setColor(Color.YELLOW);
					bubbleView.setTextColor(Color.BLACK);
				}
				bubbleView.setBackgroundDrawable(gd);
			}else if (dispTagTypes.get(i).equals("image")){
				String url = value;

				if( view.findViewById(R.id.image) != null)
				{

					final ImageView imageView = (ImageView) view.findViewById(R.id.image);
					// A value without "http" is treated as a local drawable name; anything else is
					// downloaded.
					if(!url.contains("http")){
						
						Drawable normalDrawable = ConstantClass.getDrawable(mContext, url);
						imageView.setImageDrawable(normalDrawable);
						imageView.setVisibility(View.VISIBLE);
						
					}else {

						// The integer resources are in dp and are scaled by display density; for
						// example, a width of 60 at density 2.0 gives 120 pixels.
						int width = mContext.getResources().getInteger(R.integer.lib_list_image_width);
						float d = mContext.getResources().getDisplayMetrics().density;
						width = (int) (width * d);
						int height = (int) (mContext.getResources().getInteger(R.integer.lib_list_image_height) * d);

						//set LinearLayout
						RelativeLayout imageLayout = (RelativeLayout) view.findViewById(R.id.imageLayout);
						LinearLayout.LayoutParams relativeLp = new LinearLayout.LayoutParams(width, height);
						relativeLp.gravity = Gravity.CENTER_VERTICAL;
						imageLayout.setLayoutParams(relativeLp);

						//set ImageView
						RelativeLayout.LayoutParams imageViewlayout = new RelativeLayout.LayoutParams(width, height);
						imageView.setLayoutParams(imageViewlayout);

						//set ProgressBar
						final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
						progressBar.setVisibility(View.VISIBLE);

						final DownloadWebPicture loadPic = new DownloadWebPicture();
						// The handler reacts only to message 1: it hides the progress bar and
						// shows loadPic's image.
						Handler mHandler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								switch (msg.what) {
									case 1:
										progressBar.setVisibility(View.GONE);
										imageView.setImageBitmap(loadPic.getImg());
										imageView.setVisibility(View.VISIBLE);
										break;
								}
								super.handleMessage(msg);
							}
						};

						loadPic.handleWebPic(url, mHandler);

					}


				}
			}
		}
		// After the fields, a non-empty disabledMessage from the row's note is added as one more
		// line.
		if(rowsBatchNote != null){
			if(rowsBatchNote.get(position).size()>0){
				if(rowsBatchNote.get(position).get("disabledMessage").length()>0){
					TextView titleView = new TextView(mContext);
					titleView.setText(rowsBatchNote.get(position).get("disabledMessage"));
					titleView.setTextColor(Color.parseColor("#ffa500"));
					titleView.setTextSize( TypedValue.COMPLEX_UNIT_SP ,mContext.getResources().getInteger(R.integer.lib_list_normal));
					descriptItem.addView(titleView);
				}
			}
		}
		return view;
	}

	/**
	 * Lets the owner check or end the active selection mode.
	 */
	public ActionMode getMode(){
		return mMode;
	}

	@Override
	public int getCount() {
		// Also sizes the checkbox and group lists in the constructor.
		return listItemsData.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return listItemsData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions.
		return position;
	}


	/**
	 * Builds the batch menu from batchAction and runs the chosen action on the checked rows.
	 */
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback {

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			String name ;

			// Menu ids start at 1: index 0 gets id 1, and onActionItemClicked subtracts 1 to find
			// the entry again.
			for(int i=0;i<batchAction.size();i++){
				name = ((Map<String,Object>)batchAction.get(i).get("itemAction")).get("name").toString();
				menu.add(0,i+1, 0, name).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}

			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the mode that the menu was not changed.
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			ViewMapList = new ArrayList<Map<String,Object>>();

			ConstantClass.showLog(TAG,"onActionItemClicked");
			ConstantClass.showLog(TAG,"onActionItemClicked checkBoxStateList size:"+ checkBoxStateList.toString());
			ConstantClass.showLog(TAG,"onActionItemClicked batchAction.size():"+batchAction.size());
			ConstantClass.showLog(TAG,"onActionItemClicked item.getItemId():"+item.getItemId());

			// Only ids from 1 through batchAction.size() reach an entry; the method still returns
			// true for other ids.
			if(batchAction.size() > item.getItemId()-1){

				Map<String,Object> data = batchAction.get(item.getItemId()-1);  //item ids follow the order of batchAction
				ConstantClass.showLog("data",data.toString());
				// Saved in a field because sendDataToServer reads it after the dialog is
				// confirmed.
				keyAttributeList = (List<String>)data.get("param");
				Map<String, String> Attribute = (Map<String, String>)data.get("itemAction");
				// The server action is "module:method"; submitModule "A" and submitMethod "b" give
				// "A:b".
				final String action = Attribute.get("submitModule") + ":"+Attribute.get("submitMethod");
				final String nameString = Attribute.get("name")  ;

				final String confirmText = Attribute.get("confirmText");
				if(confirmText != null)
					ConstantClass.showLog("confirmText", confirmText);
				ConstantClass.showLog("action", action);
				List<Map<String, String>> inputFields = (List<Map<String, String>>)data.get("field");
				List<String> param = (List<String>)data.get("param");


				// With input fields, a form fragment takes over the tab content and goes on the
				// back stack, receiving the fields, key names, checked flags and all rows.
				if(inputFields!=null && inputFields.size()>0){
					FragmentTransaction ft = ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction();
					Bundle bundle = new Bundle();

					bundle.putString("title", nameString);
					bundle.putString("action", action);
					bundle.putString("confirmText", confirmText);
					bundle.putString("name",nameString);
					bundle.putSerializable("data", (Serializable)inputFields);
					bundle.putSerializable("KeyAttribute",(Serializable)param);

					// Bundle stores a primitive array. The copy must be made before the mode is
					// finished below, because finishing clears every flag.
					boolean[] checkBoxStateListArray = new boolean[checkBoxStateList.size()];

					int index = 0;
					for(Boolean j: checkBoxStateList) {
						checkBoxStateListArray[index++] = j;
					}
					bundle.putBooleanArray("checkBoxStateList", checkBoxStateListArray);

					bundle.putSerializable("rows", (Serializable)listItemsData);
					Fragment newFragment = new TargetTypeHyLibForm();
					newFragment.setArguments(bundle);
					ft.replace(R.id.realtabcontent, newFragment);

					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
					//finish and recycle mMode
					if(mMode != null){

						mMode.finish();
						mMode = null;
					}

				} else {
					// With no input fields, a confirmation dialog uses confirmText when it is
					// non-empty and a generic question with the action name otherwise; only the
					// confirm button sends, and cancel keeps the selection.
					ConstantClass.showLog("no input","no input");
					if(confirmText!= null&&confirmText.length()>0){
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("訊息");
						builder.setMessage(confirmText);
						builder.setCancelable(false);

						builder.setNegativeButton(R.string.common_cancel, null);
						builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,	int which) {
								sendDataToServer(action,nameString);
							}
						});
						builder.show();
					} else {
						Log.e("123","123");
						new AlertDialog.Builder(mContext)
								.setTitle("訊息")
								.setMessage("您確定要"+nameString+"嗎？")
								.setNegativeButton(R.string.common_cancel, null)
								.setPositiveButton(R.string.common_confirm,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {

												sendDataToServer(action,nameString);
											}
										}).show();

					}

				}
			}

			return true;
		}



		public void onDestroyActionMode(ActionMode mode) {

			// Ending the mode, by the user or by finish(), drops all selections and redraws
			// visible rows unchecked.
			checkBoxCount = 0;
			ConstantClass.showLog("!!!", "clear list");
			for(int i=0; i< getCount();i++){
				checkBoxStateList.set(i,false);
			}
			checkBoxCount = 0 ;

			adpater.notifyDataSetChanged();
			// Cleared so the next checkbox change starts a new mode.
			mMode = null;
		}
	}

	public ListView listView;
	public void setActionAdpater(List<Map<String, String>> rowsAction) {
		this.rowsAction = rowsAction;

	}
	/**
	 * sendDataToServer hands its result to this fragment, so it must be set before a batch action
	 * is confirmed.
	 */
	public void setFragment(TargetTypeHyLibPage fragment) {
		this.fragment = fragment;

	}
	public void setRejectValue(String rejectValue) {
		this.rejectValue = rejectValue  ;

	}
	public void setRejectRegion(String rejectRegion) {
		this.rejectRegion = rejectRegion;

	}

	public void setOnClickListener(View .OnClickListener onClickListener){
		this.onClickListener =  onClickListener;
	}

	/**
	 * Joins the checked rows' key values into the action string and passes it to the fragment.
	 * Example: keys [id, site] and checked rows with id 5, 7 and site a, b give
	 * "&parameter=id:5,7site:a,b".
	 */
	private void sendDataToServer(String action,String nameString) {
		StringBuffer parameterBuffer = new StringBuffer();
		ConstantClass.showLog("checkBoxStateList",checkBoxStateList.toString());


		// builds "&parameter=key1:v1,v2key2:v1,v2" from the checked rows
		parameterBuffer.append("&parameter=");
		ConstantClass.showLog("BatchDebug","keyAttributeList.size() = "+keyAttributeList.size());
		for(int i =0 ;i < keyAttributeList.size(); i++){
			// The first checked value for each key is written without a leading comma.
			boolean addSeperator = true ;
			parameterBuffer.append(keyAttributeList.get(i)+":");
			for(int j =0 ;j < checkBoxStateList.size(); j++){

				if(checkBoxStateList.get(j)){
					if(addSeperator){
						addSeperator = false;
						parameterBuffer.append(listItemsData.get(j).get(keyAttributeList.get(i)));
					}else
						parameterBuffer.append(","+listItemsData.get(j).get(keyAttributeList.get(i)));

					ConstantClass.showLog("BatchDebug","listItemsData.get(j="+j+") = "+listItemsData.get(j));
				}
				ConstantClass.showLog("BatchDebug","keyAttributeList.get(i="+i+") = "+keyAttributeList.get(i));
				ConstantClass.showLog("BatchDebug","listItemsData.get(j).get(keyAttributeList.get(i)) = "+listItemsData.get(j).get(keyAttributeList.get(i)));

			}
		}


		ConstantClass.showLog("parameterBuffer",parameterBuffer.toString());
		// The parameter string is appended directly after "module:method".
		String actionUrl = action + parameterBuffer.toString();

		ConstantClass.showLog("actionUrl", actionUrl);
		fragment.onClickMoreAction(actionUrl, nameString);

		// After the hand-off, the selection is cleared, the list is refreshed and the mode is
		// ended; finishing the mode runs onDestroyActionMode, which clears the flags again.
		checkBoxCount = 0 ;
		ConstantClass.showLog("!!!", "clear list");
		for(int i=0; i< getCount();i++){
			checkBoxStateList.set(i,false);
		}
		adpater.notifyDataSetChanged();
		mMode.finish();
		mMode = null;

	}

}
