/*
 * Draws the groups and childs lists built by TargetTypeHyLibGroup, reading each row's values from
 * its map by key: group and image for headers, and title, subtitle and numOfBooks for children. It
 * holds the given lists directly, so their index order decides what appears where. Each call
 * inflates a new view, and positions serve as ids.
 */
package jaltetix.phone.targettype.hylib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;

import java.util.List;
import java.util.Map;

public class TargetTypeHyLibGroupAdapter extends BaseExpandableListAdapter {
	List<Map<String, String>> groups;
	List<List<Map<String, String>>> childs;
	private Context context;


	/**
	 * Stores the lists as given; childs needs one list per group, since getChildrenCount and
	 * getChild index it by group position.
	 */
	public TargetTypeHyLibGroupAdapter(Context context,
			List<Map<String, String>> groups,
			List<List<Map<String, String>>> childs) {
		this.groups = groups;
		this.childs = childs;
		this.context = context;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return childs.get(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		String childText = ((Map<String, String>) getChild(groupPosition, childPosition))
				.get("child");
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new layout is inflated for every child and convertView goes unused, so the two
		// TextViews below are added to a freshly inflated dataLayout each time.
		LinearLayout childLinearLayout = (LinearLayout) layoutInflater.inflate(R.layout.lp_hylib_expandlist_child, null);
		LinearLayout dataLayout = (LinearLayout) childLinearLayout.findViewById(R.id.dataLayout);
		
		String title = ((Map<String, String>) getChild(groupPosition, childPosition)).get("title");
		ConstantClass.showLog("title", ((Map<String, String>) getChild(groupPosition, childPosition)).toString());
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(Color.parseColor("#000000"));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_normal));
		dataLayout.addView(titleView);
		
		TextView subtitleView = new TextView(context);
		subtitleView.setText(((Map<String, String>) getChild(groupPosition, childPosition)).get("subtitle"));
		subtitleView.setTextColor(Color.parseColor("#000000"));
		subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_normal));
		dataLayout.addView(subtitleView);
		
		// numOfBooks must parse as an int, or parseInt throws; a count above zero reveals the more
		// icon, which otherwise keeps its layout visibility.
		if(Integer.parseInt(((Map<String, String>) getChild(groupPosition, childPosition)).get("numOfBooks"))>0){
			ImageView iconView = (ImageView)childLinearLayout.findViewById(R.id.more_icon);
			iconView.setVisibility(View.VISIBLE);
		}
		
		TextView bubbleView = (TextView) childLinearLayout.findViewById(R.id.bubble);
		// The count is padded with one space on each side inside the bubble.
		bubbleView.setText(" "+((Map<String, String>) getChild(groupPosition, childPosition)).get("numOfBooks")+" ");
		bubbleView.setGravity(Gravity.CENTER);
		bubbleView.setVisibility(View.VISIBLE);
		bubbleView.setTextColor(Color.WHITE);
		bubbleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_count));
		// Rounded bubble, gray with white text by default and yellow with black text when the
		// count is above zero: "0" stays gray and "3" turns yellow.
		GradientDrawable gd = new GradientDrawable();  
        gd.setCornerRadius(10.0f);
        gd.setColor(Color.GRAY);
        if(Integer.parseInt(((Map<String, String>) getChild(groupPosition, childPosition)).get("numOfBooks"))>0){
    		gd.setColor(Color.YELLOW);
    		bubbleView.setTextColor(Color.BLACK);
    	}
        bubbleView.setBackgroundDrawable(gd);  

		return childLinearLayout;
	}

	public int getChildrenCount(int groupPosition) {
		return childs.get(groupPosition).size();
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String text = groups.get(groupPosition).get("group");
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout groupLinearLayout = (LinearLayout) layoutInflater.inflate(R.layout.lp_hylib_expandlist_group, null);
		// Header background comes from ConstantClass's shared selector, so group rows match the
		// app's other list styling.
		StateListDrawable selector = ConstantClass.getPicOrColorBackdroungDrawable(context, null, null);
		groupLinearLayout.setBackgroundDrawable(selector);
		TextView textView = (TextView) groupLinearLayout.findViewById(R.id.group_tv);
		textView.setText(text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_title));
		
		String image = groups.get(groupPosition).get("image");
		ImageView imageView = (ImageView)groupLinearLayout.findViewById(R.id.image);
		// The header image appears only when ConstantClass returns a drawable for the stored path;
		// otherwise the image view keeps its layout visibility.
		Drawable normalDrawable = ConstantClass.getDrawable(context, image);
		if (normalDrawable != null) {
		    imageView.setImageDrawable(normalDrawable);
		    imageView.setVisibility(View.VISIBLE);
		}

		return groupLinearLayout;
	}

	/**
	 * Ids are only positions, so they are reported as not stable.
	 */
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Every child reports selectable, which lets the list deliver child taps to the click listener
	 * set in TargetTypeHyLibGroup.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
