/*
 * Binds item maps to rows from lp_template4 showing a title, a subtitle and a trailing icon that
 * appears only for items with a real target type. Its cell background uses the colour from the
 * optional Bundle and never the cell image. getView creates the row and its ItemView holder when
 * none can be reused, then fills the text and icon state on every call.
 */
package jaltetix.phone.template;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;

import java.util.List;
import java.util.Map;

public class ListPageAdapter4 extends MyBaseAdapter {
	private Context mContext;
	private LayoutInflater adapterLayoutInflater;
	private List<Map<String, Object>> listItemsData;
	private Bundle listBackgroundBundle;
	private String background_cellColor;
	private String background_cellImage;
	
	public ListPageAdapter4(Context c,List<Map<String, Object>> listItemsData,Bundle listBackgroundBundle){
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
		if (convertView == null) {
			convertView = adapterLayoutInflater.inflate(R.layout.lp_template4, null);
			holder = new ItemView((LinearLayout)convertView.findViewById(R.id.listItem),
					(TextView)convertView.findViewById(R.id.title),
					(TextView)convertView.findViewById(R.id.subtitle),
					(ImageView)convertView.findViewById(R.id.more_icon));
			// The background is built only here, when the row is first inflated, so a recycled row
			// keeps the drawable it was given then.
			convertView.setTag(holder);
			
			// The image argument is null, so only the cell colour shapes the background, even if
			// the Bundle supplied a cell image.
			StateListDrawable selector = ConstantClass.getPicOrColorBackdroungDrawable(mContext, null, background_cellColor);    		
			holder.listItem.setBackgroundDrawable(selector);
		}
		else {
			holder = (ItemView) convertView.getTag();
		}        
		
		try{
			// If "title" is missing the exception skips the subtitle too, so both views keep the
			// text of the item the row last showed and a log line is written.
			holder.title.setText(listItemsData.get(position).get("title").toString());
			
			holder.subtitle.setText(listItemsData.get(position).get("subtitle").toString());
		}catch(NullPointerException e){
			ConstantClass.showLog("more_icon","listItems少了某些資訊");
		}
		
		
		
		
		try{
			// A missing target-type key throws on toString and is only logged, so the icon keeps
			// its previous visibility. An empty value or "none" hides it with GONE, and any other
			// value shows it.
			String more_icon = listItemsData.get(position).get(ConstantClass.XML_ATTRIBUTE_TARGETTYPE).toString();
			try{
				if(more_icon.equals("")||more_icon.equals("none")){
					holder.more_icon.setVisibility(ImageView.GONE);
				}else{
					holder.more_icon.setVisibility(ImageView.VISIBLE);
				}
			}catch(NullPointerException e){
				ConstantClass.showLog("more_icon","listItemsData無targetType資訊");
			}
		}catch(NullPointerException e){
			ConstantClass.showLog("more_icon","targettype is null");
		}
		
		return convertView;
	}

	@Override
	public void updateTextColor(String color, int color2, Bundle listBackgroundBundle) {
		
	}
	
	public class ItemView{
		LinearLayout listItem;
		TextView title;
		TextView subtitle;
		ImageView more_icon;
		
		public ItemView(LinearLayout listItem,TextView title,
				TextView subtitle,ImageView more_icon){
			this.listItem=listItem;
			this.title=title;
			this.subtitle=subtitle;
			this.more_icon=more_icon;
		}
	}
}
