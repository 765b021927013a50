/*
 * Binds a list of string-keyed maps to rows inflated from lp_template_for_tmpl, one map per row.
 * The constructor reads the cell colour, cell image and a serialized map from the optional Bundle.
 * getView then reuses each row's cached ItemView, paints the background selector, and pushes each
 * map entry into its view through setViewContentWithAttrs and setViewImageWithAttrs. Per-field
 * text colour and prefix come from the map given to setFieldListAttrs, which is read again on
 * every bind.
 */
package jaltetix.phone.template;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;

import java.util.List;
import java.util.Map;

public class ListPageAdapterForTMPL extends BaseAdapter
{

    private Context            context;
    /**
     * Row data kept by reference, one map per row; getCount and getItem read it directly.
     */
    private List<Map<String ,Object>> listItemsData;
    private LayoutInflater     layoutInflater;
    private Bundle listBackgroundBundle;
    private Map<Integer, Object> bundleItem;
    
    /**
     * Both stay null when no Bundle is given, and are passed to ConstantClass on every bind to
     * build the row background.
     */
    private String background_cellColor;
    private String background_cellImage;
    /**
     * Keyed by the same field keys as the row maps; each value may hold "textcolor" and "prefix"
     * entries, which setViewAttrs reads.
     */
    private Map<String, Map<String, String>> fieldListAttrs;
    /**
     * Keys looked up in each row map; ITEM_IMG_MORE reads "targetType", and its value is shown
     * through the more icon.
     */
    final private String ITEM_ID = "itemId";
    final private String ITEM_TITLE = "title";
    final private String ITEM_SUB_TITLE = "subtitle";  
    final private String ITEM_RIGHT_FOOTER = "rightFooter";
    final private String ITEM_LEFT_FOOTER = "leftFooter";
	final private String ITEM_COUNT = "count";
    final private String ITEM_IMG_FRONT_TITLE = "image";
    final private String ITEM_IMG_MORE = "targetType";
    final private String ITEM_IMG_BG = "backgroundimage";
    
    
    public ListPageAdapterForTMPL(Context context, List<Map<String ,Object>> listItems, Bundle listBackgroundBundle)
    {
        this.context = context;
        this.listItemsData = listItems;
        this.listBackgroundBundle = listBackgroundBundle;
        layoutInflater = LayoutInflater.from(context);
        
        // Without a Bundle, the background strings and bundleItem stay null.
        if(listBackgroundBundle != null)
        {
            background_cellColor = listBackgroundBundle.getString(ConstantClass.XML_BACKGROUND_CELLCOLOR);
            background_cellImage = listBackgroundBundle.getString(ConstantClass.XML_BACKGROUND_CELLIMAGE);
            bundleItem = (Map<Integer, Object>) listBackgroundBundle.getSerializable("bundleItem");
        }
    }

    @Override
    public int getCount() {
        return listItemsData.size(); // 返回數組的長度
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return listItemsData.get(position);// 根據item的位置返回相應的item
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids follow list order rather than the data.
        return position;// 返回item的id，這裡根據需求返回位置即可
    }

    @SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ItemView item = null;
		
		// Child views are inflated and looked up only for a new row; the holder stored as the tag
		// lets recycled rows skip findViewById.
		if (convertView == null)
		{
		    convertView = layoutInflater.inflate(R.layout.lp_template_for_tmpl, null);

			LinearLayout itemLayout = (LinearLayout) convertView
					.findViewById(R.id.itemLayout);
			RelativeLayout listItem = (RelativeLayout) convertView
					.findViewById(R.id.listItem);
            ImageView colorImage = (ImageView) convertView.findViewById(R.id.frontItemColorImg);
            TextView numberTextView = (TextView) convertView
                    .findViewById(R.id.numberTextView);
            ImageView frontTitleImg = (ImageView) convertView
                    .findViewById(R.id.frontTitleImg);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            TextView leftFooter = (TextView) convertView.findViewById(R.id.leftFooterTextView);
            TextView rightFooter = (TextView) convertView.findViewById(R.id.rightFooterTextView);
            TextView bubble = (TextView) convertView.findViewById(R.id.bubble);
	         ImageView frontMoreIcon = (ImageView) convertView.findViewById(R.id.more_icon);
            
            item = new ItemView(itemLayout, listItem, colorImage, numberTextView, frontTitleImg, title, subtitle, leftFooter, rightFooter, bubble, frontMoreIcon);
		    convertView.setTag(item);
		}
		else
		{
			
			item = (ItemView) convertView
					.getTag();
		}
		

	    // A selector is built from the Bundle's cell image and colour on every bind and set on
	    // both the outer layout and the inner item.
	    StateListDrawable selector = ConstantClass.getPicOrColorBackdroungDrawable(context, background_cellImage, background_cellColor);	
	    item.itemLayout.setBackgroundDrawable(selector);
	    item.listItem.setBackgroundDrawable(selector);

		Map<String, Object> itemData = getItem(position);
		// Each text field is cleared and hidden first, then filled only when the map has a
		// non-empty value, so recycled rows don't keep stale text.
		try    { 
			setViewContentWithAttrs(item.numberTextView, ITEM_ID, itemData);
			setViewContentWithAttrs(item.title, ITEM_TITLE, itemData);
	    	setViewContentWithAttrs(item.subtitle, ITEM_SUB_TITLE, itemData);
	        setViewContentWithAttrs(item.leftFooter, ITEM_LEFT_FOOTER, itemData);
	        setViewContentWithAttrs(item.rightFooter, ITEM_RIGHT_FOOTER, itemData);
			setViewContentWithAttrs(item.bubble, ITEM_COUNT, itemData);
			
			int lp_left_color1 = context.getResources().getColor(R.color.lp_left_color1);
			int lp_left_color2 = context.getResources().getColor(R.color.lp_left_color2);
			// When the first stripe colour resource resolves to -1, the colour stripe is hidden.
			// Otherwise even positions get lp_left_color2 and odd ones lp_left_color1, e.g.
			// position 0 uses color2 and position 3 uses color1.
			if (lp_left_color1 == -1)
			{
				item.frontItemColorImg.setVisibility(View.INVISIBLE);
			}
			else
			{
				if ( (position % 2) == 0 )
				{
					item.frontItemColorImg.setBackgroundColor(lp_left_color2);
				}
				else
				{
					item.frontItemColorImg.setBackgroundColor(lp_left_color1);
				}
			}
			
	        // Image fields run after the text fields. The background image branch below must
	        // follow them, because it hides the more icon that setViewImageWithAttrs may just have
	        // shown.
	        setViewImageWithAttrs(item.frontTitleImg, ITEM_IMG_FRONT_TITLE, itemData);
	        setViewImageWithAttrs(item.moreIcon, ITEM_IMG_MORE, itemData);
			String imgBg = (String) itemData.get(ITEM_IMG_BG);
			// A non-empty backgroundimage replaces the selector: the inner item's background is
			// removed and the more icon and stripe are hidden. The outer layout gets the image
			// only when ConstantClass resolves it; on null it keeps the selector.
			if(imgBg != null && imgBg.length() >0)
			{
				item.listItem.setBackgroundDrawable(null);
				item.moreIcon.setVisibility(View.INVISIBLE);
				item.frontItemColorImg.setVisibility(View.INVISIBLE);
				Drawable backDrawble = ConstantClass.getDrawable(context, imgBg);
		        if(backDrawble != null) item.itemLayout.setBackgroundDrawable(backDrawble);
			}
		} catch (NullPointerException e)
		{
			ConstantClass.showLog("more_icon", "listItems少了某些資訊");
		}
		
		return convertView;
	}
	
	@SuppressWarnings("deprecation")
    private void setViewImageWithAttrs(ImageView imageView, String itemKey , Map<String, Object> itemData) {
        Object imgObject = itemData.get(itemKey);
        imageView.setVisibility(View.GONE);
        if(imgObject == null || imgObject.toString().equals("")) return;
        
        // 如果取到图片，imageView端显示图片
    	imageView.setVisibility(View.VISIBLE);
    	try
    	{
        Drawable frontTitleImgDrawable = ConstantClass.getDrawable(context, imgObject.toString());
        // 如果Drawable不为空，使用setImageDrawable设置圖片
        if(frontTitleImgDrawable != null) imageView.setImageDrawable(frontTitleImgDrawable);
    	} catch(Exception e) {
    	}
    }
	
	@SuppressWarnings("deprecation")
    private void setViewContentWithAttrs(TextView tv, String itemKey , Map<String, Object> itemData)
	{
	    Object valueObject = itemData.get(itemKey);
        tv.setText("");
	    tv.setVisibility(View.GONE);
	    if(valueObject == null ) return;
	    
	    String viewContent = valueObject.toString();
		if(!viewContent.equals(""))
		{
    	    setViewAttrs (itemKey, tv, viewContent);
    	    
			if(ITEM_COUNT.equals(itemKey)) {
				tv.setGravity(android.view.Gravity.CENTER);
				tv.setVisibility(View.VISIBLE);
				tv.setTextColor(Color.WHITE);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_count));

				GradientDrawable bgShape = new GradientDrawable();
				bgShape.setCornerRadius(10); // 調整圓角
				bgShape.setColor(Color.GRAY);
				// The count must parse as an int. "0" leaves a grey badge with white text, while
				// "5" turns it yellow with black text.
				if (Integer.parseInt(viewContent) > 0)
				{
					bgShape.setColor(Color.YELLOW);
					tv.setTextColor(Color.BLACK);
				}
				tv.setBackgroundDrawable(bgShape);

			}
		}
	}
	

    /**
     * Holds one row's child views and is stored as the row's tag, so each view is looked up once
     * per inflation.
     */
    public class ItemView
    {
        LinearLayout itemLayout;
        RelativeLayout listItem;
        ImageView frontItemColorImg;
        TextView numberTextView;
        ImageView frontTitleImg;
        TextView title;
        TextView subtitle;
        TextView leftFooter;
        TextView rightFooter;
        TextView bubble;
        ImageView moreIcon;

        public ItemView(LinearLayout itemLayout, RelativeLayout listItem, ImageView colorImage, TextView numberTextView, ImageView frontTitleImg, 
                TextView title, TextView subtitle, TextView leftFooter, TextView rightFooter, TextView bubble, ImageView moreIcon){
        	this.itemLayout = itemLayout;
        	this.listItem = listItem;
            this.frontItemColorImg = colorImage;
            this.numberTextView = numberTextView;
            this.frontTitleImg = frontTitleImg;
            this.title = title;
            this.subtitle = subtitle;
            this.leftFooter = leftFooter;
            this.rightFooter = rightFooter;
            this.bubble = bubble;
            this.moreIcon = moreIcon;
        }
    }
    
    /**
     * Read on each bind, so a new map affects rows bound after the call.
     */
    public void setFieldListAttrs(Map<String, Map<String, String>> fieldListAttrs)
	{ this.fieldListAttrs = fieldListAttrs; }
	
	
	/**
	 * Builds the text as an optional prefix plus the content, then makes the view visible. The
	 * caller has already cleared the text, so getText() yields just the prefix or nothing: prefix
	 * "$" and content "12" give "$12". A textcolor value goes through Color.parseColor.
	 */
	private void setViewAttrs (String key, TextView textView, String viewContent)
	{	
	    if(fieldListAttrs != null && fieldListAttrs.get(key) != null) {
	        Map<String, String> fieldAttrsMap = fieldListAttrs.get(key);
	        String textcolor = fieldAttrsMap.get("textcolor");
	        String prefix =  fieldAttrsMap.get("prefix");
	        if(textcolor != null && textcolor.length() > 0) {
	            textView.setTextColor(Color.parseColor(textcolor));
	        }
	        if(prefix != null && prefix.length() > 0) {
	            textView.setText(prefix);
	        }
	    }
	    
        textView.setText(textView.getText() + viewContent);
        textView.setVisibility(View.VISIBLE);
	}
	
}
