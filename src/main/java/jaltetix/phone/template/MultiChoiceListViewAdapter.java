/*
 * Shows a checkbox row per option map and keeps each map's "checked" entry ("1" or "0") in step
 * with clicks. After each click, refreshCheckValue rescans every option and rebuilds the selected
 * count and the separator-joined "value" string; then the optional outside listener runs.
 * setDataList and setMultiValueSeperator must be called before the list is shown or refreshed.
 */
package jaltetix.phone.template;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import jaltetix.phone.gip.R;

import java.util.List;
import java.util.Map;

public class MultiChoiceListViewAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, String>> itemOptionList;
	private String multiValueSeperator;
	private View.OnClickListener checkBoxClickListener;
	private int selectCount = 0;
	private String selectResult = "";

	public MultiChoiceListViewAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return itemOptionList.size();
	}

	@Override
	public Map<String, String> getItem(int position) {
		return itemOptionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String, String> itemDataMap = getItem(position);
		final View view;
		if (convertView == null) {
			view = inflater.inflate(R.layout.lp_template_multi_choice, null);
		} else {
			view = convertView;
		}
		TextView textView = (TextView) view.findViewById(R.id.textView);
		textView.setText(itemDataMap.get("text"));
		// Only the exact string "1" counts as checked; a missing or other value leaves the box
		// clear.
		boolean checked = false;
		if (itemDataMap.get("checked") != null
				&& itemDataMap.get("checked").equals("1")) {
			checked = true;
		}
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		checkBox.setChecked(checked);
		// A fresh listener is set on each bind, so a recycled checkbox writes to the map of the
		// row it now shows.
		checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkBox.isChecked()) {
					itemDataMap.put("checked", "1");
				} else {
					itemDataMap.put("checked", "0");
				}
				refreshCheckValue();
				if (checkBoxClickListener != null) {
					checkBoxClickListener.onClick(v);
				}
			}
		});

		return view;
	}

	public void setDataList(List<Map<String, String>> itemOptionList) {
		this.itemOptionList = itemOptionList;
	}

	/**
	 * With separator "," and checked values "a" and "c", the loop builds "a,c," and the trailing
	 * separator is cut to give "a,c" with count 2. With nothing checked, the result stays "" and
	 * the count 0.
	 */
	public void refreshCheckValue() {
		setSelectResult("");
		setSelectCount(0);
		for (Map<String, String> itemDataMap : itemOptionList) {
			if (itemDataMap.get("checked") != null
					&& itemDataMap.get("checked").equals("1")) {
				setSelectResult(getSelectResult() + itemDataMap.get("value")
						+ multiValueSeperator);
				setSelectCount(getSelectCount() + 1);
			}
		}
		// 去掉結尾多出的分隔字串
		if (selectResult.indexOf(multiValueSeperator) > -1) {
			selectResult = selectResult.substring(0, selectResult.length()
					- multiValueSeperator.length());
		}
	}

	public String getMultiValueSeperator() {
		return multiValueSeperator;
	}

	public void setMultiValueSeperator(String multiValueSeperator) {
		this.multiValueSeperator = multiValueSeperator;
	}

	public int getSelectCount() {
		return selectCount;
	}

	public void setSelectCount(int selectCount) {
		this.selectCount = selectCount;
	}

	public String getSelectResult() {
		return selectResult;
	}

	public void setSelectResult(String selectResult) {
		this.selectResult = selectResult;
	}

	public void setOnCheckBoxClickListener(View.OnClickListener clickListener) {
		this.checkBoxClickListener = clickListener;
	}

}
