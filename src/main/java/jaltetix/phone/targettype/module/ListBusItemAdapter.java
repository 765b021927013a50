/*
 * Shows a list of maps as list rows, putting each map's comeTime, StopName and carId into three
 * text views. The row's view lookups are cached in a holder stored as its tag.
 */
package jaltetix.phone.targettype.module;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jaltetix.phone.gip.R;

import java.util.List;
import java.util.Map;

public class ListBusItemAdapter extends BaseAdapter{
	
	private List<Map<String, Object>> listItemsData; // 存listview的所有資料
	private Bundle listBackgroundBundle = null;
	private String background_cellColor = null;
	private String background_cellImage = null;
	private String textColor = "#000000";
	private String newTextColor = "#999999";
	private LayoutInflater adapterLayoutInflater;
	private Bundle listbundle;
	private Context mContext;
	private int pos = 0;
	/**
	 * Keeps the caller's list reference, not a copy; the third argument goes to listbundle,
	 * because the parameter hides the field of the same name.
	 */
	public ListBusItemAdapter(Context context, List<Map<String, Object>> listItemData,Bundle listBackgroundBundle) {
		mContext = context;
		adapterLayoutInflater = LayoutInflater.from(context);
		listItemsData = listItemData;

		listbundle =listBackgroundBundle;
	
	}

	public List<Map<String, Object>> getListItemsData() {
		return listItemsData;
	}

	@Override
	public int getCount() {
		// The list must not be null.
		return listItemsData.size();
	}

	@Override
	public Object getItem(int position) {
		return listItemsData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they change whenever the list's order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder;
		// Inflates a row only when no recycled row is offered; a recycled row already carries its
		// holder in the tag.
		if (convertView == null) {
			convertView = adapterLayoutInflater.inflate(R.layout.kaohsiungbus_list_adapter, null);
			viewholder = new ViewHolder();
			viewholder.EstimateTime = (TextView) convertView.findViewById(R.id.ksbus_estimatetime);
			viewholder.BusStop = (TextView) convertView.findViewById(R.id.ksbus_stopname);
			viewholder.carId  = (TextView) convertView.findViewById(R.id.ksbus_carid);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}

		// Each map needs non-null values under all three keys, or toString throws.
		viewholder.EstimateTime.setText(listItemsData.get(position).get("comeTime").toString());
		viewholder.BusStop.setText(listItemsData.get(position).get("StopName").toString());
		viewholder.carId.setText(listItemsData.get(position).get("carId").toString());
		return convertView;
	}

	private class ViewHolder {
		TextView EstimateTime;
		TextView BusStop;
		TextView carId;
	}

}
