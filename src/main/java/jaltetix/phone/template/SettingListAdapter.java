package jaltetix.phone.template;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jaltetix.phone.gip.R;
import jaltetix.phone.object.SettingItem;
import jaltetix.phone.utils.SettingManager;

import java.util.HashMap;

/**
 * for showing the setting list
 */
public class SettingListAdapter extends BaseAdapter {
	private LayoutInflater adapterLayoutInflater;
	/**
	 * additionalNodeIds and additionalNodeTexts are paired by index, so the text array needs at
	 * least as many entries as the id array.
	 */
	private String[] additionalNodeIds;//some more additional setting nodes to show in the SettingList
	private String[] additionalNodeTexts;
	private Context context;

	/**
	 * initiate the objs
	 *
	 * @param context
	 */
	public SettingListAdapter(Context context)
	{
		this.context = context;
		adapterLayoutInflater = LayoutInflater.from(context);
		additionalNodeIds = context.getResources().getStringArray(R.array.setting_additional_node_id);
		additionalNodeTexts = context.getResources().getStringArray(R.array.setting_additional_node_text);
	}

	public int getCount()
	{
		//getting the count of settingItems plus getting the additional items from xml resources
		return SettingManager.settingItems.size()+additionalNodeIds.length;
	}

	/**
	 * Positions below the settings size map to a SettingItem. Later positions map to a map holding
	 * "nodeId" and "text". For example, with 3 settings, position 4 gives extra entry 1.
	 */
	public Object getItem(int position)
	{
		Object object;
		if(position<SettingManager.settingItems.size())//the query is for original setting item,return the SettingItem object direactly
			object  = SettingManager.settingItems.get(position);
		else//this query is for additional items, return hashmap of id and text
		{
			HashMap<String,String> node = new HashMap<String,String>();
			String id = additionalNodeIds[position-SettingManager.settingItems.size()];
			String text = additionalNodeTexts[position-SettingManager.settingItems.size()];
			node.put("nodeId", id);
			node.put("text", text);

			object = node;
		}

		return object;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ItemComponents item;
		if(convertView == null)
		{
			convertView = adapterLayoutInflater.inflate(R.layout.setting_list_item, null);
			item = new ItemComponents((TextView)convertView.findViewById(R.id.txt_item_name),(TextView)convertView.findViewById(R.id.txt_item_value));
			convertView.setTag(item);
		}else
			item = (ItemComponents)convertView.getTag();

		// The branch here must match the one in getItem, or the cast below fails.
		if(position<SettingManager.settingItems.size()){//to show original items
			SettingItem settingItem = (SettingItem) getItem(position);
			item.txtItemName.setText(settingItem.getDisplayName());
			item.txtItemText.setText(settingItem.getValueText());
			item.txtItemText.setVisibility(View.VISIBLE);
		}else if(position<SettingManager.settingItems.size() + additionalNodeIds.length){//to show additional added items
			@SuppressWarnings("unchecked")
			HashMap<String,String> node = (HashMap<String, String>) getItem(position);

			//setting textview and hide value textview
			item.txtItemName.setText(node.get("text"));
			// Extra nodes have no value, so only their name is shown.
			item.txtItemText.setVisibility(View.GONE);
		}
		return convertView;
	}

	public class ItemComponents
	{
		public TextView txtItemName;
		public TextView txtItemText;
		public ItemComponents(TextView txtItemName,TextView txtItemText){
			this.txtItemName = txtItemName;
			this.txtItemText = txtItemText;
		}
	}
}
