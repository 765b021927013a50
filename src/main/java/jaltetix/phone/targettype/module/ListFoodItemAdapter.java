/*
 * Binds each map in a list of item maps to a recycled row view. getView inflates the row layout
 * once, keeps its child views in an ItemView stored as the row's tag, and fills the text fields
 * through setViewContentWithAttrs. That method hides a field whose value is missing or empty, and
 * otherwise passes it to setViewAttrs, which applies an optional color and prefix taken from
 * fieldListAttrs. The row image is first set from an "image" name and then replaced by an
 * "imageId" resource when one is present. The trailing icon shows only when the target type is
 * neither empty nor "none".
 */
package jaltetix.phone.targettype.module;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.template.MyBaseAdapter;

import java.util.List;
import java.util.Map;

public class ListFoodItemAdapter extends MyBaseAdapter{
	/**
	 * Keys looked up in each item map; the same keys select the style attributes for the matching
	 * TextView in fieldListAttrs.
	 */
	private final String ITEM_ID 			= "itemId";
	private final String ITEM_TITLE 		= "title";
	private final String ITEM_SUB_TITLE 	= "subtitle";  
	private final String ITEM_DISTANCE  	= "distance";  
	private final String ITEM_RIGHT_FOOTER  = "rightFooter";
	private final String ITEM_LEFT_FOOTER   = "leftFooter";

	private	Context mContext;
	private	LayoutInflater adapterLayoutInflater;
	private	List<Map<String,Object>>	listItemsData;
	/**
	 * Cell background image and color read from the optional bundle; both stay null when no bundle
	 * is given, and are passed unchanged to the background helper for every row.
	 */
	private	String  background_cellImage;
	private	String	background_cellColor;

    /**
     * Per-field style attributes keyed by the item keys above, each inner map read for "textcolor"
     * and "prefix"; while null, values are shown without styling.
     */
    private	Map<String, Map<String, String>>  fieldListAttrs;
    
	public ListFoodItemAdapter(Context context, List<Map<String,Object>>	listItemsData,Bundle listBackgroundBundle){
		this.mContext	=	context;
		this.adapterLayoutInflater	=	LayoutInflater.from(context);
		// The list is held by reference, so getCount and getView see later changes made to it by
		// the caller.
		this.listItemsData	=	listItemsData;
		if(listBackgroundBundle!=null){
			this.background_cellColor	=	listBackgroundBundle.getString(ConstantClass.XML_BACKGROUND_CELLCOLOR);
			this.background_cellImage	=	listBackgroundBundle.getString(ConstantClass.XML_BACKGROUND_CELLIMAGE);
		}
	}

	public int getCount() {
		return listItemsData.size();
	}
	public Object getItem(int position) {
		return listItemsData.get(position);
	}
	/**
	 * The id is just the row position, so it follows position rather than item content.
	 */
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View view, ViewGroup parent) {
		ItemView it;
		// A null view means there is no row to recycle, so the layout is inflated and its child
		// views are looked up once and kept in the tag; recycled rows reuse that tag.
		if(view==null){
			view = adapterLayoutInflater.inflate(R.layout.kaohsiung_foods, null);
			it = new ItemView(
				(RelativeLayout)view.findViewById(R.id.listItem),
				(TextView)		view.findViewById(R.id.numberTextView),
				(ImageView)		view.findViewById(R.id.frontTitleImg),
				(TextView)		view.findViewById(R.id.title),
				(TextView)		view.findViewById(R.id.subtitle),
				(TextView)		view.findViewById(R.id.distance),
                (TextView)      view.findViewById(R.id.leftFooterTextView),
                (TextView)      view.findViewById(R.id.rightFooterTextView),
                (ImageView)     view.findViewById(R.id.more_icon)
			);
			
			view.setTag(it);
		}else{
			it = (ItemView)view.getTag();
		}
		
		// 處理每個item的背景
		StateListDrawable listItemBG = ConstantClass.getPicOrColorBackdroungDrawable(mContext, background_cellImage, background_cellColor);
		// The background is rebuilt and set on every call, for new and recycled rows alike.
		it.listItem.setBackgroundDrawable(listItemBG);
		
		Map<String,Object>	itemDataMap;
		itemDataMap = listItemsData.get(position);
		
		// Each field is cleared before it is filled, so a recycled row does not keep text from its
		// previous item; if one call throws NullPointerException, the later fields are skipped and
		// only a log line is written.
		try{
			setViewContentWithAttrs( it.numberTextView, ITEM_ID, itemDataMap );
			setViewContentWithAttrs( it.title, ITEM_TITLE, itemDataMap );
			setViewContentWithAttrs( it.subtitle, ITEM_SUB_TITLE, itemDataMap );
			setViewContentWithAttrs( it.distance, ITEM_DISTANCE, itemDataMap );
			setViewContentWithAttrs( it.leftFooter, ITEM_LEFT_FOOTER, itemDataMap );
			setViewContentWithAttrs( it.rightFooter, ITEM_RIGHT_FOOTER, itemDataMap );
		}
		catch(NullPointerException e){
		    ConstantClass.showLog("more_icon", "listItems少了某些資訊");
		}
		
		try{
	
			// 設定取得image的順序: 1. itemDataMap內有image: 取得圖片；2.itemDataMap內有imageId: 取得圖片；3.  都沒有則不顯示圖片
			if(itemDataMap.get("image")!=null && (itemDataMap.get("image")==null || !itemDataMap.get("image").toString().equals(""))){
				try{
					Drawable bgdrawable;
					bgdrawable	=	ConstantClass.getDrawable(mContext, itemDataMap.get("image").toString());
					it.frontTitleImg.setImageDrawable(bgdrawable);
					it.frontTitleImg.setVisibility(View.VISIBLE);
				}catch(NullPointerException e){
					it.frontTitleImg.setVisibility(View.GONE);
				}
			}else{
				it.frontTitleImg.setVisibility(View.GONE);
			}
			
		}catch(NullPointerException e){
			it.frontTitleImg.setVisibility(View.GONE);
		}
		
		try{
			
			// This step runs after the name step, so when both "image" and "imageId" exist the
			// resource id decides the picture; a NullPointerException while loading leaves the
			// image as the name step set it.
			if(itemDataMap.get("imageId") != null)
			{
				try{
					Drawable bgdrawable2 	= 	ConstantClass.getDrawable(mContext, ((Integer)itemDataMap.get("imageId")).intValue() );
					it.frontTitleImg.setImageDrawable(bgdrawable2);
					it.frontTitleImg.setVisibility(View.VISIBLE);
				}
				catch(NullPointerException e){

				}
			}
		}catch(NullPointerException e){
			it.frontTitleImg.setVisibility(View.GONE);
		}	
		
		try{
			// A missing target type makes toString throw NullPointerException, which hides the
			// icon; any value other than "" or "none" shows it.
			String more_icon = itemDataMap.get( ConstantClass.XML_ATTRIBUTE_TARGETTYPE ).toString();
			try{
				if(more_icon.equals("") || more_icon.equals("none"))
					it.moreIcon.setVisibility(View.GONE);
				else
					it.moreIcon.setVisibility(View.VISIBLE);
			}
			catch(NullPointerException e){
			    ConstantClass.showLog("more_icon", "listItemsData無targetType資訊");
			}
		}
		catch(NullPointerException e){
			it.moreIcon.setVisibility(View.GONE);
			ConstantClass.showLog("more_icon", "targettype is null");
		}
		return	view;
	}
	
	/**
	 * Keeps the child views of one row so that getView does not search the layout again when the
	 * row is recycled.
	 */
	public class ItemView{		
		RelativeLayout	listItem;
		TextView 		numberTextView;
		ImageView 		frontTitleImg;
		TextView		title;
		TextView		subtitle;
		TextView		distance;
		TextView 		rightFooter;
		TextView 		leftFooter;
		ImageView 		moreIcon;
		
		public ItemView(RelativeLayout listItem, TextView numberTextView, ImageView frontTitleImg, TextView title, TextView subtitle, TextView distance, TextView leftFooter, TextView rightFooter, ImageView moreIcon){
			this.listItem   = listItem;
			this.numberTextView 	= numberTextView;
			this.frontTitleImg 		= frontTitleImg;
			this.title 				= title;
			this.subtitle 			= subtitle;
			this.distance 			= distance;
			this.leftFooter         = leftFooter;
			this.rightFooter 		= rightFooter;
			this.moreIcon 			= moreIcon;
		}
	}
	
	public void setFieldListAttrs( Map<String, Map<String, String>> fieldListAttrs ){
        this.fieldListAttrs =   fieldListAttrs;
    }
	
	
	/**
	 * Clears and hides the view first, then shows it only when the map holds a non-null value
	 * whose string form is non-empty; e.g. a distance of 0 becomes "0" and is shown, while ""
	 * stays hidden.
	 */
	private	void setViewContentWithAttrs( TextView view, String viewTag, Map<String,Object>	itemDataMap ){
	    
	    Object  obj     =   itemDataMap.get(viewTag);
	    String  strVal;
	    view.setText("");
        view.setVisibility( View.GONE );
        
	    if(obj != null){
            strVal  =   obj.toString();
            if(!strVal.equals("")){
                setViewAttrs( viewTag, view, strVal );
            }
        }
	}
	
	/**
	 * The prefix is written first and the value is appended to the current text, which relies on
	 * the caller having cleared it; with prefix "$" and value "120" the view reads "$120".
	 * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
	 */
	private void setViewAttrs( String viewTag, TextView view, String finText ){
	    if(fieldListAttrs!=null && fieldListAttrs.get(viewTag)!=null ){
	        Map<String, String> fieldAttrsMap   =   fieldListAttrs.get(viewTag);
	        String  textcolor   =   fieldAttrsMap.get( "textcolor" );
            String  prefix      =   fieldAttrsMap.get( "prefix" );
            
            if(textcolor!=null && textcolor.length()>0){
                view.setTextColor( Color.parseColor( textcolor ) );
            }
	        
	        if(prefix!=null && prefix.length()>0){
	            view.setText(prefix);
	        }
	    }
	    
	    view.setText( view.getText() + finText );
	    view.setVisibility( View.VISIBLE );
	}

}
