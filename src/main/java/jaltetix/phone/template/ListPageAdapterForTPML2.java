/*
 * Adapts a list of LibraryNews entries into rows from lp_template_for_tpml2. Each row shows the
 * tab name and its icon, the title, the division name, and the post date split into month, day and
 * weekday. Every row is one seventh of the screen height, computed once in the constructor.
 * Entries arrive through setLibraryNewsList, which getCount and getView use, while the map list
 * and Bundle given to the constructor feed getItem and the field helpers. getWeek changes one
 * shared Calendar on each call.
 */
package jaltetix.phone.template;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.lbs.LibraryNews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ListPageAdapterForTPML2 extends BaseAdapter
{

    private Context            context;
    private List<Map<String ,Object>> listItemsData;
    private LayoutInflater     layoutInflater;
    private Bundle listBackgroundBundle;
    private Map<Integer, Object> bundleItem;
    
    private String background_cellColor;
    private String background_cellImage;
    private Map<String, Map<String, String>> fieldListAttrs;
    final private String ITEM_ID = "itemId";
    final private String ITEM_TITLE = "title";
    final private String ITEM_SUB_TITLE = "subtitle";  
    final private String ITEM_RIGHT_FOOTER = "rightFooter";
    final private String ITEM_LEFT_FOOTER = "leftFooter";
	final private String ITEM_COUNT = "count";
    final private String ITEM_IMG_FRONT_TITLE = "image";
    final private String ITEM_IMG_MORE = "targetType";
    final private String ITEM_IMG_BG = "backgroundimage";
    /**
     * Row height in pixels, fixed at construction; a 1920-pixel-tall display gives 1920 / 7 = 274.
     */
    private int ITEM_HEIGHT;
    /**
     * Drawable ids for the four tab kinds, filled by initIconList and picked by getTabIcon.
     */
    private int[] iconList = new int[4];
    private List<LibraryNews> libraryNewsList;
    /**
     * Reused by getWeek for every row instead of creating a Calendar per bind.
     */
    private Calendar c = Calendar.getInstance();
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is Sunday.
     */
    private String[] week = {"日", "一", "二", "三", "四", "五", "六"};
    
    
    public ListPageAdapterForTPML2(Context context, List<Map<String ,Object>> listItems, Bundle listBackgroundBundle)
    {
        this.context = context;
        this.listItemsData = listItems;
        this.listBackgroundBundle = listBackgroundBundle;
        layoutInflater = LayoutInflater.from(context);
        
        if(listBackgroundBundle != null)
        {
        	background_cellColor = listBackgroundBundle.getString(ConstantClass.XML_BACKGROUND_CELLCOLOR);
            background_cellImage = listBackgroundBundle.getString(ConstantClass.XML_BACKGROUND_CELLIMAGE);
            bundleItem = (Map<Integer, Object>) listBackgroundBundle.getSerializable("bundleItem");
        }
        
        // The height comes from the display metrics at construction and is not recomputed
        // afterwards.
        int height = context.getResources().getDisplayMetrics().heightPixels;
        ITEM_HEIGHT = height / 7;
        // Starts empty, so getCount returns 0 until setLibraryNewsList is called.
        libraryNewsList = new ArrayList<LibraryNews>();
        
        initIconList();
    }
    
    /**
     * The previous list object is cleared before being replaced, so any other holder of that
     * object sees it emptied; the new list is kept by reference.
     */
    public void setLibraryNewsList(List<LibraryNews> libNewsList){
        if(libraryNewsList != null)
            libraryNewsList.clear();
        libraryNewsList = libNewsList;
    }
    
    private void initIconList(){
        iconList[0] = R.drawable.tpml_list_tab_activity_icon;
        iconList[1] = R.drawable.tpml_list_tab_course_icon;
        iconList[2] = R.drawable.tpml_list_tab_learning_icon;
        iconList[3] = R.drawable.tpml_list_tab_service_msg_icon;
    }
    
    /**
     * Matches the tab name exactly against three labels, and any other name falls back to
     * iconList[0]. tabName must not be null.
     */
    private int getTabIcon(String tabName){
        
        if(tabName.equals("服務訊息"))
            return iconList[3];
        else if(tabName.equals("研習課程"))
            return iconList[2];
        else if(tabName.equals("講座"))
            return iconList[1];
        else
            return iconList[0];
    }

    @Override
    public int getCount() {
        // Counts the news list, not the map list from the constructor.
        return libraryNewsList.size(); // 返回數組的長度
    }

    @Override
    public Map<String, Object> getItem(int position) {
        // Reads the map list from the constructor, whose indices are not tied to libraryNewsList;
        // getLibraryNews returns the entry actually shown at a position.
        return listItemsData.get(position);// 根據item的位置返回相應的item
    }

    @Override
    public long getItemId(int position) {
        return position;// 返回item的id，這裡根據需求返回位置即可
    }
    
    public LibraryNews getLibraryNews(int position){
        return libraryNewsList.get(position);
    }

    @SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        ViewHolder holder = null;
		// New rows inflate the layout and cache their child views in a ViewHolder tag; recycled
		// rows reuse that holder.
		if (convertView == null)
		{
		    convertView = layoutInflater.inflate(R.layout.lp_template_for_tpml2, null);
            holder = new ViewHolder();
            holder.tabName = (TextView)convertView.findViewById(R.id.tabNameTV);
            holder.title = (TextView)convertView.findViewById(R.id.titleTV);
            holder.devisionName = (TextView)convertView.findViewById(R.id.devisionNameTV);
            holder.month = (TextView)convertView.findViewById(R.id.month);
            holder.day = (TextView)convertView.findViewById(R.id.day);
            holder.week = (TextView)convertView.findViewById(R.id.week);
            holder.tabIcon = (ImageView)convertView.findViewById(R.id.tabIcon);
            holder.moreIcon = (ImageView)convertView.findViewById(R.id.moreIcon); 		
            convertView.setTag(holder);
		}
		else
		{
		    holder = (ViewHolder)convertView.getTag();
		}
		

        // postDate must split on "/" into at least three numeric parts in year, month, day order.
        // A month part of "03" shows as "03月" and becomes Calendar month 2, because Calendar
        // months start at 0.
        LibraryNews libraryNews = libraryNewsList.get(position);
        ConstantClass.showLog("mydebug", "libraryNews.getPostDate() = " + libraryNews.getPostDate());
        // postDate 格式為 年/月/日
        String[] postDate = libraryNews.getPostDate().split("/");
        
        holder.tabName.setText(libraryNews.getTabName());
        holder.tabIcon.setImageResource(getTabIcon(libraryNews.getTabName()));
        holder.title.setText(libraryNews.getTitle());
        holder.month.setText(postDate[1]+"月");
        holder.day.setText(postDate[2]);
        holder.week.setText(getWeek(Integer.parseInt(postDate[0]), Integer.parseInt(postDate[1])-1, Integer.parseInt(postDate[2])));
        // The division row is shown only for a non-empty division name and hidden otherwise, so a
        // recycled row doesn't keep it.
        if(libraryNews.getDevisionName() != null && libraryNews.getDevisionName().length() != 0){
            convertView.findViewById(R.id.devisionNameLL).setVisibility(View.VISIBLE);
            holder.devisionName.setText(libraryNews.getDevisionName());
        }else{
            convertView.findViewById(R.id.devisionNameLL).setVisibility(View.GONE);
        }
        // The more icon is hidden on every bind in this layout.
        holder.moreIcon.setVisibility(View.GONE);
        // Layout params are replaced on every bind, so each row, new or recycled, is full width
        // and ITEM_HEIGHT pixels tall.
        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ITEM_HEIGHT));

		return convertView;
	}
	
	/**
	 * Sets the shared Calendar to the given date, with mm zero-based, and returns a fixed label, a
	 * newline and that day's entry from week. DAY_OF_WEEK runs from 1 for Sunday to 7 for
	 * Saturday, hence w-1.
	 */
	private String getWeek(int yy, int mm, int dd){
	       c.set(yy, mm, dd);;
	       int w = c.get(Calendar.DAY_OF_WEEK);
	       return "週\n"+week[w-1];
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
     * Same field set as the holder used for lp_template_for_tmpl rows; getView in this class binds
     * through ViewHolder instead.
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
    
    public void setFieldListAttrs(Map<String, Map<String, String>> fieldListAttrs)
	{ this.fieldListAttrs = fieldListAttrs; }
	
	
	/**
	 * The text becomes the optional "prefix" attribute followed by the content, e.g. "No." and "7"
	 * give "No.7". This relies on the caller having cleared the text first. A non-empty
	 * "textcolor" is parsed with Color.parseColor.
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
	
	/**
	 * Child views of one row, stored as the row's tag so lookups happen once per inflation; the
	 * division container is not cached and is found on each bind.
	 */
	private class ViewHolder{
	    TextView tabName;
        TextView title;
        TextView devisionName;
        TextView month;
        TextView day;
        TextView week;
        ImageView tabIcon;
        ImageView moreIcon;
	}
	
}
