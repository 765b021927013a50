/*
 * Binds a list of string-keyed maps to rows of the lp_template8 layout, one map per row. getView
 * reuses each row's ItemView holder and fills five text fields through setViewContentWithAttrs and
 * setViewAttrs, which apply any per-field prefix and text color given through setFieldListAttrs.
 * It then picks the row image: a URL loads in the background through DownloadWebPicture and a
 * Handler, a plain name loads a local drawable, and an "imageId" resource id overrides either for
 * the front image. Last, it shows the more icon unless the row's target type is missing, empty or
 * "none".
 */
package jaltetix.phone.template;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.utils.DownloadWebPicture;

import java.util.List;
import java.util.Map;

public class ListPageAdapter8 extends MyBaseAdapter {
	private Context mContext;
	/**
	 * Keys looked up in each row map; fieldListAttrs uses the same keys to find that field's
	 * styling.
	 */
	private final String ITEM_ID = "itemId";
	private final String ITEM_TITLE = "title";
	private final String ITEM_SUB_TITLE = "subtitle";
	private final String ITEM_RIGHT_FOOTER = "rightFooter";
	private final String ITEM_LEFT_FOOTER = "leftFooter";
	private LayoutInflater adapterLayoutInflater;
	private List<Map<String, Object>> listItemsData;
	/**
	 * Outer key is a field key such as "title"; the inner map may hold "textcolor" and "prefix".
	 * It stays null until setFieldListAttrs is called, and then no styling is applied.
	 */
	private Map<String, Map<String, String>> fieldListAttrs;
	private String background_cellColor;
	private String background_cellImage;
 
	@SuppressWarnings("static-access")
	public ListPageAdapter8(Context context, List<Map<String, Object>> listItems, Bundle listBackgroundBundle) {
		this.mContext = context;
		adapterLayoutInflater = LayoutInflater.from(mContext);
		this.listItemsData = listItems;
		if(listBackgroundBundle!= null){
			background_cellColor = listBackgroundBundle.getString(ConstantClass.XML_BACKGROUND_CELLCOLOR);
			background_cellImage = listBackgroundBundle.getString(ConstantClass.XML_BACKGROUND_CELLIMAGE);
			Log.d("ListPageAdapter8","background_cellColor = "+background_cellColor+", background_cellImage = "+background_cellImage);
			Log.d("ListPageAdpater8", "themeBG in bound is "+ listBackgroundBundle.getString(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND));
			// A theme background replaces the cell color with "#00000000", a fully transparent
			// ARGB color, so the theme shows through the rows.
			if(listBackgroundBundle.getString(ConstantClass.XML_ATTRIBUTE_THEMEBACKGROUND) != null){
				background_cellColor = "#00000000";
			}
		}
	}

	public int getCount() {
		return listItemsData.size();
	}

	public Object getItem(int position) {
		return listItemsData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemView itemView;
		if (convertView == null) {
			// The holder is stored in the view's tag, so a recycled row skips the findViewById
			// lookups.
			convertView = adapterLayoutInflater.inflate(R.layout.lp_template8, null);
			itemView = new ItemView( 
					(RelativeLayout) convertView.findViewById(R.id.listItem),
					(TextView) convertView.findViewById(R.id.numberTextView),
					(ImageView) convertView.findViewById(R.id.frontTitleImg),
					(TextView) convertView.findViewById(R.id.title), 
					(TextView) convertView.findViewById(R.id.subtitle),
					(TextView) convertView.findViewById(R.id.leftFooterTextView),
					(TextView) convertView.findViewById(R.id.rightFooterTextView),
					(ImageView) convertView
							.findViewById(R.id.more_icon));
			convertView.setTag(itemView);
		} else {
			itemView = (ItemView) convertView.getTag();
		}
		
		// A new selector is built on every bind from the cell image or color read in the
		// constructor.
		StateListDrawable selector = ConstantClass.getPicOrColorBackdroungDrawable(mContext, background_cellImage, background_cellColor);
		itemView.listItem.setBackgroundDrawable(selector);
		
		Map<String, Object> listItem = (Map<String, Object>) listItemsData.get(position);
		try{
			// Each call first clears and hides its view, so a field missing from this row's map
			// leaves no text from the row that used this view before.
			setViewContentWithAttrs(itemView.numberTextView,ITEM_ID, listItem);
			setViewContentWithAttrs(itemView.title,ITEM_TITLE, listItem);
			setViewContentWithAttrs(itemView.subtitle,ITEM_SUB_TITLE, listItem);
			setViewContentWithAttrs(itemView.leftFooter, ITEM_LEFT_FOOTER, listItem);
			setViewContentWithAttrs(itemView.rightFooter, ITEM_RIGHT_FOOTER, listItem);
			
			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			// These colors are applied after the field styling, so they override any "textcolor"
			// given for the title or subtitle fields.
			title.setTextColor(mContext.getResources().getColor(R.color.lp_title_text_color));
			title.setShadowLayer(5.0f, 3.0f, 3.0f, mContext.getResources().getColor(R.color.lp_text_shadow_color));
			subtitle.setTextColor(mContext.getResources().getColor(R.color.lp_subtitle_text_color));
			subtitle.setShadowLayer(5.0f, 3.0f, 3.0f, mContext.getResources().getColor(R.color.lp_text_shadow_color));

		}catch(NullPointerException e){
			ConstantClass.showLog("more_icon", "listItems少了某些資訊");
		}
		boolean hasImageId = false;
		View webImage = convertView.findViewById(R.id.image);
		if (webImage != null) {
			// Clearing the tag makes a download still pending for this recycled row fail its url
			// check in the handler, so a stale picture is never shown here.
			webImage.setTag(null);
		}
		try{
			Log.d("mydebug", "try to find image");
			Log.d("mydebug", "itemDataMap.get('image') = " + listItem.get("image"));
			// Accepts only a non-null image value whose text is not empty.
			if(listItem.get("image")!= null && !(listItem.get("image")!= null
					&& listItem.get("image").toString().equals(""))){
				Log.d("mydebug", "image is a URL:"+listItem.get("image"));
				// Values starting with "http" are fetched from the web. Anything else is treated
				// as a local drawable name in the else branch below.
				if(listItem.get("image").toString().startsWith("http")){
					final String url = listItem.get("image").toString();
					if (convertView.findViewById(R.id.image) != null) {
						final ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
						if(!url.contains("http")){
							Drawable myDrawable = ConstantClass.getDrawable(mContext, url);
							imageView.setImageDrawable(myDrawable);
							imageView.setVisibility(View.VISIBLE);
						}
						else{
							// Converts the configured dp size to pixels with the display density.
							// For example, 60 at density 2.0 gives 120.
							int width = mContext.getResources().getInteger(R.integer.lib_list_image_width);
							float scale = mContext.getResources().getDisplayMetrics().density;
							int px_width = (int) (width * (scale));
							int height = mContext.getResources().getInteger(R.integer.lib_list_image_height);
							int px_height = (int) (height * (scale));
							final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
							progressBar.setVisibility(View.VISIBLE);
							final DownloadWebPicture loadPic = new DownloadWebPicture();
							
							final ItemView itemForHandler = itemView;
							
							// Created during getView, so it is bound to that thread's looper and
							// handleMessage runs there. Message 1 means the download finished: if the
							// row still shows this url, the progress bar hides, the web image shows,
							// and the front title image is hidden.
							Handler mHandler = new Handler() {
								public void handleMessage(Message msg) {
									switch (msg.what) {
									// picture downloaded
									case 1:
										if (!url.equals(imageView.getTag())) {
											break;
										}
										progressBar.setVisibility(View.GONE);
										imageView.setImageBitmap(loadPic.getImg());
										imageView.setVisibility(View.VISIBLE);
										itemForHandler.frontTitleImg.setVisibility(View.GONE);
										break;
									}
									super.handleMessage(msg);
								}
							};
							
							// The tag is set before the download starts, so the handler can
							// compare it with its own url when message 1 arrives.
							imageView.setTag(url);
							loadPic.handleWebPic(url, mHandler);
						}
					}
				}else{
					try{
						// A local image goes in the front title image, and the web image and its
						// progress bar are hidden for this row.
						Drawable myDrawable = ConstantClass.getDrawable(mContext, listItem.get("image").toString());
						itemView.frontTitleImg.setImageDrawable(myDrawable);
						itemView.frontTitleImg.setVisibility(View.VISIBLE);
						if (webImage != null) {
							webImage.setVisibility(View.GONE);
							convertView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
						}
					}catch(NullPointerException e){
						itemView.frontTitleImg.setVisibility(View.GONE);	
					}
				}
			}else{
				itemView.frontTitleImg.setVisibility(View.GONE);
			}
			Log.d("mydebug", "check 4");
			// Read after the image branch, so an "imageId" resource replaces whatever the front
			// image got from a name above.
			hasImageId = listItem.get("imageId") != null;
		}catch(NullPointerException e){
			itemView.frontTitleImg.setVisibility(View.GONE);
		}
		if(hasImageId){
			try{
				Log.d("mydebug", "check 5");
				Drawable image = ConstantClass.getDrawable(mContext, ((Integer) listItem.get("imageId")).intValue());
				itemView.frontTitleImg.setImageDrawable(image);
				itemView.frontTitleImg.setVisibility(View.VISIBLE);
			}catch(NullPointerException e){
			}
		}

		try{
			// A missing target type makes toString throw NullPointerException, and the outer catch
			// hides the icon. An empty value or "none" also hides it, and any other value shows
			// it.
			String targetType = listItem.get(ConstantClass.XML_ATTRIBUTE_TARGETTYPE).toString();
			itemView.moreIcon.setVisibility(View.VISIBLE);
			try{
				if(targetType.equals("")||targetType.equals("none")){
					itemView.moreIcon.setVisibility(View.GONE);
				}
			}
			catch(NullPointerException e){
				ConstantClass.showLog("more_icon", "listItemsData無targetType資訊");
			}
			
		}
		catch(NullPointerException e){
			itemView.moreIcon.setVisibility(View.GONE);
			ConstantClass.showLog("more_icon", "targettype is null");
		}
		
		return convertView;
	}
	
	/**
	 * Takes effect on the next bind only, because styling is applied inside getView.
	 */
	public void setFieldListAttrs(Map<String, Map<String, String>> data){
		fieldListAttrs = data;
	}
	
	private void setViewContentWithAttrs(TextView textView, String key, Map<String, Object> listItemData){
		Object data = listItemData.get(key);
		
		// The text is reset and the view hidden first, so a null or empty value leaves the field
		// hidden and blank.
		textView.setText("");
		textView.setVisibility(View.GONE);
		
		if(data != null){
			String dataStr = data.toString();
			if (!dataStr.equals("")) {
				setViewAttrs(key, textView, dataStr);
			}
		}
	}
	
	/**
	 * Builds the text as an optional prefix followed by the value. For example, prefix "NT$" and
	 * value "100" give "NT$100". The color is parsed with Color.parseColor, which throws on a
	 * string it cannot parse.
	 */
	private void setViewAttrs(String key, TextView textView, String value){
		if(fieldListAttrs != null && fieldListAttrs.get(key) != null){
			Map<String, String> fieldAttrsMap = fieldListAttrs.get(key);
			String textcolor = fieldAttrsMap.get("textcolor");
			String prefix = fieldAttrsMap.get("prefix");
			
			if(textcolor != null && textcolor.length() > 0){
				textView.setTextColor(Color.parseColor(textcolor));
			}
			if(prefix != null && prefix.length() > 0){
				textView.setText(prefix);
			}
		}
		
		// When no prefix was set, the text is still empty from setViewContentWithAttrs, so only
		// the value remains.
		textView.setText(textView.getText()+value);
		textView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Row holder kept in the row view's tag. It caches the views getView fills on each bind.
	 */
	public class ItemView {
		public ItemView(RelativeLayout _listItem, TextView _numberTextView, ImageView _frontTitleImg, TextView _title,
				TextView _subtitle ,  TextView _leftFooter, TextView _rightFooter, ImageView _moreIcon) {
			listItem = _listItem;
			numberTextView = _numberTextView;
			frontTitleImg = _frontTitleImg;
			title = _title;
			subtitle = _subtitle;
			leftFooter = _leftFooter;
			rightFooter =_rightFooter;
			moreIcon = _moreIcon;
		}
		RelativeLayout listItem;
		TextView numberTextView;
		ImageView frontTitleImg;
		TextView title;
		TextView subtitle;
		TextView leftFooter;
		TextView rightFooter;
		ImageView moreIcon;
	}
}
