/*
 * Adapts a list of maps to a ListView whose rows, from lp_template1, show a title, an optional
 * icon, a right footer, a next-page arrow and an optional full-cell background image. The
 * constructor takes a cell colour and a position-to-Bundle map from an optional Bundle. getView
 * reads each row's "module" from that map and turns a row whose module is "AccountManager" into a
 * login or logout row built from User.getUser(). updateTextColor stores a clicked position, a
 * colour and the read state in the row's map, then redraws so getView can pick read or unread
 * title colours.
 */
package jaltetix.phone.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;

import java.util.List;
import java.util.Map;

public class ListPageAdapter1 extends MyBaseAdapter {
	private List<Map<String, Object>> listItemsData;
	private LayoutInflater adapterLayoutInflater;
	private Context mContext;
	private User user;
	private Bundle listBackgroundBundle = null;
	private String background_cellColor = null;
	private String background_cellImage = null;
	private String textColor = "#000000";
	private String newTextColor = "#999999";
	private int pos = 0;
	/**
	 * Maps a list position to that row's settings Bundle; getView reads only its "module" string.
	 * It stays null when no Bundle was given, which turns off module handling.
	 */
	private Map<Integer, Object> bundleItem;
	private Bundle libBundle = null;
		
	public ListPageAdapter1(Context c, List<Map<String, Object>> listItemsData,
			Bundle listBackgroundBundle) {
		mContext = c;
		adapterLayoutInflater = LayoutInflater.from(c);
		this.listItemsData = listItemsData;
		this.listBackgroundBundle = listBackgroundBundle;
		if (listBackgroundBundle != null) {
			Log.d("water", "use background bundle");
			background_cellColor = listBackgroundBundle
					.getString(ConstantClass.XML_BACKGROUND_CELLCOLOR);
			background_cellImage = listBackgroundBundle
					.getString(ConstantClass.XML_BACKGROUND_CELLIMAGE);
			// Unchecked cast: the stored object must be a Map with Integer keys, and getView casts
			// each value to Bundle.
			bundleItem = (Map<Integer, Object>) listBackgroundBundle.getSerializable("bundleItem");
			Log.d("water", "background_cellColor = " + background_cellColor);
		}
	}

	/**
	 * Only one clicked position and colour are remembered; a later call replaces both. Writing
	 * "is_read" into the item map makes the state last across redraws, so that map must accept
	 * put; a Bundle without the key stores null.
	 */
	@Override
	public void updateTextColor(String color, int position, Bundle bundle) {
		this.textColor = color;
		this.pos = position;
		String value = bundle.getString("is_read");
		// bundle是否為true 或是 false，如果項目被點了，就會變成true
		// 可以由is_read的值做判斷，目前是先由textcolor切換顏色
		listItemsData.get(position).put("is_read", value);
		notifyDataSetChanged();
		super.updateTextColor(color, position, bundle);
	}

	@Override
	public int getCount() {
		return listItemsData.size();
	}

	@Override
	public Object getItem(int position) {
		return listItemsData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Groups a row's views for getView; it is set as the row's tag.
	 */
	public class ItemView {
		LinearLayout listItem;
		ImageView image;
		TextView title;
		ImageView more_icon;
		TextView rightFooter;
		public ImageView backgroundImage;

		public ItemView(LinearLayout li, ImageView img, TextView tx,
				ImageView img2, TextView tx2 ) {
			this.listItem = li;
			this.image = img;
			this.title = tx;
			this.more_icon = img2;
			this.rightFooter = tx2;

		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		String module = null;
		if(bundleItem != null){
			// getString is called on the looked-up value without a check, so when bundleItem is
			// set it needs a Bundle for each position shown.
			libBundle = (Bundle) bundleItem.get(position);
			module = libBundle.getString("module");
		}
		
		// A new row is inflated on every call and the recycled view is ignored, so nothing carries
		// over from another position, such as the login button added below.
		view = adapterLayoutInflater.inflate(R.layout.lp_template1, null);

		ItemView item = new ItemView(
				(LinearLayout) view.findViewById(R.id.listItem),
				(ImageView) view.findViewById(R.id.image),
				(TextView) view.findViewById(R.id.title),
				(ImageView) view.findViewById(R.id.more_icon),
				(TextView) view.findViewById(R.id.right_footer));
		view.setTag(item);

		TextView titleTextView = (TextView) view.findViewById(R.id.title);
		TextView view2 = (TextView) view.findViewById(R.id.subtitle);
		titleTextView.setTextColor(mContext.getResources().getColor(
				R.color.mp_text_color));
		// Shadow with a 5 px radius and a 3 px offset right and down, in the resource shadow
		// colour.
		titleTextView.setShadowLayer(5, 3, 3, mContext.getResources()
				.getColor(R.color.mp_text_shadow_color));

		// 單頁式項目背景色
		if (background_cellColor != null) {
			// The cell colour becomes a state-list background with no picture argument, and every
			// row gets the same one.
			StateListDrawable selector = ConstantClass
					.getPicOrColorBackdroungDrawable(mContext, null,
							background_cellColor);

			item.listItem.setBackgroundDrawable(selector);
		}
		
		String cellBackgroundImage;
		boolean useBackgroundImage = false;
		ImageView backgroundImageView = (ImageView)view.findViewById(R.id.itemBGImg);
		// A non-empty per-item cell image is loaded and cast to BitmapDrawable, so that resource
		// must be a bitmap; it then covers the row and blanks the title.
		if(listItemsData.get(position).get(ConstantClass.XML_ATTRIBUTE_CELLIMAGE) != null){
			ConstantClass.showLog("mydebug", "item bg = "+listItemsData.get(position).get(ConstantClass.XML_ATTRIBUTE_CELLIMAGE).toString());
			cellBackgroundImage = listItemsData.get(position).get(ConstantClass.XML_ATTRIBUTE_CELLIMAGE).toString();
			if (cellBackgroundImage != null && cellBackgroundImage.length()>0) {
				Drawable bgImg = (Drawable)ConstantClass.getDrawable(mContext, cellBackgroundImage);
				
				Bitmap bitmap = ((BitmapDrawable)bgImg).getBitmap();
				Log.d("mydebug", "bitmap width = "+bitmap.getWidth());
				backgroundImageView.setImageBitmap(bitmap);
				
				useBackgroundImage = true;
				backgroundImageView.setVisibility(View.VISIBLE);
			}
		}
		// The row is freshly inflated, so hiding here keeps an empty image view from taking up
		// space.
		if(!useBackgroundImage){
			backgroundImageView.setVisibility(View.GONE);
		}
		
		// The button is neither focusable nor clickable, so taps reach the list row. Its text is
		// 登出 when a user name is set and 登入 otherwise. The more_icon visibility set here is
		// replaced below by the next-page-indicator step.
		if (module != null && module.equals("AccountManager")) {
			user = User.getUser();
			Button loginBtn = new Button(mContext);
			loginBtn.setFocusable(false);
			loginBtn.setClickable(false);
			LinearLayout.LayoutParams loginBtnLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			loginBtnLp.gravity = Gravity.CENTER_VERTICAL;
			loginBtn.setLayoutParams(loginBtnLp);
			
			if (user.getUserName() != null) {
				item.title.setText(user.getUserName());
				loginBtn.setText("登出");
				item.more_icon.setVisibility(View.INVISIBLE);
			} else {
				item.title.setText("使用者帳號");
				loginBtn.setText("登入");
				item.more_icon.setVisibility(View.INVISIBLE);
			}
			item.listItem.addView(loginBtn);
		} else { // 有背景圖時不顯示標題文字
			if(!useBackgroundImage){
				// Rows outside the account module must carry a "title", since toString is called
				// on it directly.
				item.title.setText(listItemsData.get(position).get("title")
						.toString());
			} else {
				item.title.setText("");
			}
			
		}

		// Only rows with an "is_read" entry are recoloured; the clicked-position colour is set
		// first, then the read or unread resource colour is set in either case, chosen by whether
		// the value is "true".
		Object readState = listItemsData.get(position).get("is_read");
		if (readState != null) {
			if (pos == position) {
				// 使用者點了之後textColor才會改變
				item.title.setTextColor(Color.parseColor(textColor));
			}
			if (readState.toString().equals("true")) {
				item.title.setTextColor(mContext.getResources().getColor(
						R.color.rss_read_title_color));
			} else {
				item.title.setTextColor(mContext.getResources().getColor(
						R.color.rss_title_color));
			}
		}

		Object rightFooter = listItemsData.get(position).get("right_footer");
		if (rightFooter != null) {
			// The footer value must be a String because of this cast.
			String strRightFooter = (String) rightFooter;

			item.rightFooter.setVisibility(View.VISIBLE);
			item.rightFooter.setTextColor(mContext.getResources().getColor(
					R.color.rss_date_color));
			item.rightFooter.setText(strRightFooter);
		} else {
			item.rightFooter.setVisibility(View.GONE);
		}
	    
	    Object displayNextPageIndicatorObj = listItemsData.get(position).get("display_next_page_indicator");
	    // The arrow shows by default and is hidden only for "false" in any letter case, such as
	    // "FALSE".
	    boolean displayNextPageIndicator = true;
	    if(displayNextPageIndicatorObj != null) {
	    	String strDisplayNextPageIndicator = (String)displayNextPageIndicatorObj;
	    	if(strDisplayNextPageIndicator.equalsIgnoreCase("false")) displayNextPageIndicator = false;
	    }
	    if(displayNextPageIndicator) {
	    	item.more_icon.setVisibility(View.VISIBLE);
	    } else {
	    	item.more_icon.setVisibility(View.GONE);
	    }
	   
		try {
			// A missing "image" throws at toString and is caught by the outer handler; that, an
			// empty string, or an exception from loading the drawable all hide the icon.
			if (listItemsData.get(position).get("image").toString().equals("")) {
				item.image.setVisibility(View.GONE);
				ConstantClass.showLog("1", "1");
			} else {
				try {
					Drawable image = ConstantClass.getDrawable(mContext, listItemsData
							.get(position).get("image").toString());
					item.image.setImageDrawable(image);
					item.image.setVisibility(View.VISIBLE);
					ConstantClass.showLog("1", "2");
				} catch (NullPointerException e) {
					
					item.image.setVisibility(View.GONE);
					ConstantClass.showLog("1", "3");
				}
			}
		} catch (java.lang.NullPointerException e ) {
			ConstantClass.showLog("1", "4");
			item.image.setVisibility(View.GONE);
		}
		try {
			// The arrow is also hidden when both types are empty or "none"; targetType "none" with
			// menuType "" hides it, but targetType "page" keeps it. A missing key throws at
			// toString and the outer catch leaves the arrow as set above.
			String targetType = listItemsData.get(position).get(ConstantClass.XML_ATTRIBUTE_TARGETTYPE).toString();
			String menuType = listItemsData.get(position).get(ConstantClass.XML_ATTRIBUTE_MENUTYPE).toString();
			try {
				if((targetType.equals("") || targetType.equals("none"))&&(menuType.equals("") || menuType.equals("none"))){
		    		item.more_icon.setVisibility(View.GONE);
		    	}
			} catch(java.lang.NullPointerException e ) {
				ConstantClass.showLog("more_icon", "listItemsData無targetType資訊");
			}
		} catch(java.lang.NullPointerException e ) {
			ConstantClass.showLog("more_icon", "targettype is null");
		}
		
		return view;
	}

}
