/*
 * Adapts a list of maps to a ListView, drawing each row as a TableLayout of plain text rather than
 * through bound views. getView builds a header row from the "thListhead" list. It then adds one
 * data row for each list stored under "tdList0", "tdList1" and so on, up to the count in
 * "tdListCount". Every value comes from the first map in the list. refresh swaps in a new list and
 * triggers a redraw, and getCount, getItem and getItemId follow whichever list is current.
 */
package jaltetix.phone.template;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import jaltetix.phone.gip.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListAbsenceClassAdapter extends BaseAdapter {
	private LayoutInflater adapterLayoutInflater;
	private List<Map<String, Object>> listItemsData;
	private Bundle listbundle;

	private Bundle listBackgroundBundle = null;
	private String background_cellColor = null;
	private String background_cellImage = null;
	private Context mContext;
	private String textColor = "#000000";
	private String newTextColor = "#999999";
	private int pos = 0;
	TableLayout tl = null;

	/**
	 * The caller's list is stored as the same object, so edits to it appear after
	 * notifyDataSetChanged or refresh.
	 */
	public ListAbsenceClassAdapter(Context C,
			List<Map<String, Object>> listItemData, Bundle listBackgroundBundle) {
		mContext = C;
		adapterLayoutInflater = LayoutInflater.from(C);
		listItemsData = listItemData;
		listbundle = listBackgroundBundle;

	}

	public List<Map<String, Object>> getListItemsData() {
		return this.listItemsData;
	}

	@Override
	public int getCount() {
		return listItemsData.size();
	}

	/**
	 * Replaces the backing list and asks attached views to redraw; getCount then reports the new
	 * size.
	 */
	public void refresh(List<Map<String, Object>> list) {
		listItemsData = list;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return listItemsData.get(position);
	}

	/**
	 * The id is the position, so an item's id changes if the list is reordered or replaced.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when no recycled view is offered; only then is a new holder
		// attached as the tag.
		if (convertView == null) {
			convertView = adapterLayoutInflater.inflate(
					R.layout.absenceclass_adapter, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		// The table is built again on every call, so a recycled view shows the current data.
		tl = (TableLayout) convertView.findViewById(R.id.main_table);
		// Clearing first keeps rows from the previous bind from piling up under the new ones.
		tl.removeAllViews();

		List<String> thListhead = new ArrayList<String>();
		// Table data is read from the first map, not the one at position; get(0) exists whenever a
		// view is requested, since getCount is then at least 1. A missing key leaves the header
		// list empty, giving a blank header row.
		if (listItemsData.get(0).containsKey("thListhead")) {
			thListhead = (List<String>) listItemsData.get(0).get(
					"thListhead");
		}

		StringBuilder th_head = new StringBuilder();

		// Each heading is followed by a space and two tabs, so ["Date","Class"] gives "Date
		// \t\tClass \t\t".
		for (int j = 0; j < thListhead.size(); j++) {
			th_head.append(thListhead.get(j).toString());
			th_head.append(" \t\t");
		}
		// The whole header is one TextView in one TableRow, so columns line up only through the
		// tab characters, not through table cells.
		TableRow th_row = new TableRow(mContext);
		TextView th = new TextView(mContext);
		th.setLayoutParams(new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		th.setText(th_head.toString());
		th.setTextSize(16);
		th.setTextColor(Color.BLACK);
		th_row.addView(th);
		tl.addView(th_row);

		int tdListCount = 0;
		// The count is parsed from its toString, so both "3" and Integer 3 give 3; a non-numeric
		// value throws NumberFormatException, and a missing key gives no data rows.
		if (listItemsData.get(0).containsKey("tdListCount")) {
			tdListCount = Integer.parseInt(listItemsData.get(0)
					.get("tdListCount").toString());
		}
		for (int i = 0; i < tdListCount; i++) {
			List<String> tempTdList = new ArrayList<String>();
			// Row i reads key "tdList" + i, such as tdList0 or tdList1; each must be present for
			// every i below the count, since its size() is read next.
			tempTdList = (List<String>) listItemsData.get(0).get(
					"tdList" + Integer.toString(i));

			StringBuilder td_head = new StringBuilder();

			// Cells are joined with single spaces, so ["Mon","2"] gives "Mon 2 ".
			for (int h = 0; h < tempTdList.size(); h++) {

				td_head.append(tempTdList.get(h).toString());
				td_head.append(" ");
			}

			TableRow td_row = new TableRow(mContext);
			TextView td = new TextView(mContext);
			td.setLayoutParams(new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// The trailing newline adds a blank line of space below each data row.
			td.setText(td_head.toString() + "\n");
			td.setTextSize(16);
			td.setTextColor(Color.BLACK);
			td_row.addView(td);
			tl.addView(td_row);
		}

		return convertView;
	}

	private class ViewHolder {

		TextView Option;
		TextView Title;
		TextView Status;
		TextView Content_MediaType_text;
		TextView Content_Category_text;
		TextView Content_Title_text;
		TextView Author;
		TextView Content_Author_text;
		TextView Content_LibraryName_text;
		TextView Content_Publisher_text;
		TextView Content_PublishYear_text;
		TextView Content_MediaType;
		TextView Content_Category;
		TextView Content_Title;
		TextView Content_Author;
		TextView Content_LibraryName;
		TextView Content_Publisher;
		TextView Content_PublishYear;
		TextView CollectionLibraryText;
		TextView PublishYear;
		ImageView Favorite;
		ImageView icon;
		TextView value;

	}
}
