/*
 * Adapts the same kind of item maps to title-only rows inflated from lp_template3, laid on a cell
 * background built from the colour and image read once from the optional Bundle. getView inflates
 * a row only when none is offered for reuse, caches its views in an ItemView holder kept as the
 * row's tag, and then restyles it and sets its title on each call.
 */
package jaltetix.phone.template;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;

import java.util.List;
import java.util.Map;

public class ListPageAdapter3 extends MyBaseAdapter {
	private Context mContext;
	private LayoutInflater adapterLayoutInflater;
	private List<Map<String, Object>> listItemsData;
	private Bundle listBackgroundBundle;
	private String background_cellColor;
	private String background_cellImage;
	
	public ListPageAdapter3(Context c,List<Map<String, Object>> listItemsData,Bundle listBackgroundBundle){
		mContext = c;
		adapterLayoutInflater = LayoutInflater.from(c);
		this.listItemsData = listItemsData;
		this.listBackgroundBundle = listBackgroundBundle;
		if(this.listBackgroundBundle!=null){
			background_cellColor=listBackgroundBundle.getString(ConstantClass.XML_BACKGROUND_CELLCOLOR);
			background_cellImage=listBackgroundBundle.getString(ConstantClass.XML_BACKGROUND_CELLIMAGE);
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

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView holder;
		// The tag set on a newly inflated row is what the recycled branch casts back to ItemView,
		// so the two branches depend on each other.
		if (convertView == null) {
			convertView = adapterLayoutInflater.inflate(R.layout.lp_template3, null);
			holder = new ItemView((LinearLayout)convertView.findViewById(R.id.listItem),
					(TextView)convertView.findViewById(R.id.title),
					(TextView)convertView.findViewById(R.id.subtitle));
			convertView.setTag(holder);
		}
		else {
			holder = (ItemView) convertView.getTag();
		}
        
		// Null cell colour and image fields, left that way when no Bundle was given, are passed on
		// to the helper unchanged.
		StateListDrawable selector = ConstantClass.getPicOrColorBackdroungDrawable(mContext, background_cellImage, background_cellColor);
		holder.listItem.setBackgroundDrawable(selector);
		
		// No try surrounds this, so an item without a "title" value makes getView throw.
		holder.title.setText(listItemsData.get(position).get("title").toString());
				
		
		return convertView;
	}

	@Override
	public void updateTextColor(String color, int color2, Bundle listBackgroundBundle) {
		
	}
	
	public class ItemView{
		LinearLayout listItem;
		TextView title;
		TextView subtitle;
		
		public ItemView(LinearLayout listItem,TextView title,
				TextView subtitle){
			this.listItem=listItem;
			this.title=title;
			this.subtitle=subtitle;
		}

	}
}
