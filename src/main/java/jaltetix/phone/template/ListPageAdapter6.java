/*
 * Binds item maps to the richest row layout here, lp_template6, with image, title, subtitle, two
 * description views and a trailing icon over a cell background. The constructor reads the cell
 * colour and cell image once from the optional Bundle. getView inflates a row and its ItemView
 * holder only when nothing is recycled, then on every call rebuilds the background, sets title and
 * subtitle, resolves the image and shows the icon according to the target type.
 */
package jaltetix.phone.template;

import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class ListPageAdapter6 extends MyBaseAdapter{

	private Context mContext;
	private LayoutInflater adapterLayoutInflater;
	private List<Map<String, Object>> listItemsData;
	private Bundle listBackgroundBundle;
	private String background_cellColor;
	private String background_cellImage;
	
	/**
	 * With a null Bundle the cell colour and image fields stay null and the background helper
	 * receives null for both.
	 */
	public ListPageAdapter6(Context c,List<Map<String, Object>> listItemsData,Bundle listBackgroundBundle){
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
		// The id equals the position, so it follows the item's place in the list rather than the
		// item itself.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView holder;
		// The holder is attached as the row's tag only at inflation, and the else branch depends
		// on reading it back as an ItemView.
		if (convertView == null) {
			convertView = adapterLayoutInflater.inflate(R.layout.lp_template6 , null);
			holder = new ItemView((LinearLayout)convertView.findViewById(R.id.listItem),
					(ImageView)convertView.findViewById(R.id.image),
					(TextView)convertView.findViewById(R.id.title),
					(TextView)convertView.findViewById(R.id.subtitle),
					(TextView)convertView.findViewById(R.id.description),
					(TextView)convertView.findViewById(R.id.subdescription),
					(ImageView)convertView.findViewById(R.id.more_icon));
			convertView.setTag(holder);			
		}
		else {
			holder = (ItemView) convertView.getTag();
		}	
		// Rebuilding the background on every bind keeps recycled rows in this adapter's cell
		// style.
		StateListDrawable selector = ConstantClass.getPicOrColorBackdroungDrawable(mContext, background_cellImage, background_cellColor);    		
		holder.listItem.setBackgroundDrawable(selector);		
		
		try{
			// If "title" is absent the subtitle line is skipped too, and both views keep whatever
			// the recycled row last showed.
			holder.title.setText(listItemsData.get(position).get("title").toString());
			
			holder.subtitle.setText(listItemsData.get(position).get("subtitle").toString());
		}catch(NullPointerException e){
			ConstantClass.showLog("more_icon","listItems少了某些資訊");
		}
		
		try{
			// A missing "image" key throws on toString and ends in GONE, while an empty string
			// leaves a blank slot with INVISIBLE. Any other value is loaded as a drawable, and a
			// NullPointerException during that load or apply also gives GONE.
			if(listItemsData.get(position).get("image").toString().equals("")){
				holder.image.setVisibility(ImageView.INVISIBLE);
			}else{
				try{
					Drawable imgBmpD = ConstantClass.getDrawable(mContext, listItemsData.get(position).get("image").toString());
					holder.image.setImageDrawable(imgBmpD);
					holder.image.setVisibility(ImageView.VISIBLE);
				}catch(NullPointerException e){
					holder.image.setVisibility(ImageView.GONE);
				}
			}
		}catch(NullPointerException npe){
			holder.image.setVisibility(ImageView.GONE);
		}
		
		
		try{
			// A missing target-type key is only logged by the outer catch and leaves the icon as
			// the recycled row had it. Otherwise an empty value or "none" hides it and any other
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
	
	public class ItemView{
		LinearLayout listItem;
		ImageView image;
		TextView title;
		TextView subtitle;
		TextView description;
		TextView subdescription;
		ImageView more_icon;
		
		public ItemView(LinearLayout listItem,ImageView image,TextView title,
				TextView subtitle,TextView description,TextView subdescription,
				ImageView more_icon){
			this.listItem=listItem;
			this.image=image;
			this.title=title;
			this.subtitle=subtitle;
			this.description=description;
			this.subdescription=subdescription;
			this.more_icon=more_icon;
		}
	}
}
