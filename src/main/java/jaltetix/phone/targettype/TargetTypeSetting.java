/*
 * Settings screen whose list shows the rows of SettingManager.settingItems, followed by extra
 * navigation rows defined in resource arrays. Tapping a setting opens a single- or multi-choice
 * dialog. OK writes the choice into the shared SettingItem and saves it through
 * SettingManager.saveSetting, with extra steps for the language and notification settings. Cancel
 * or back restores the single-choice index. Tapping an extra row whose id starts with "cp" opens a
 * TargetTypeCp fragment in this activity.
 */
package jaltetix.phone.targettype;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import jaltetix.phone.gcm.GCMServerUtilities;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.object.SettingItem;
import jaltetix.phone.template.SettingListAdapter;
import jaltetix.phone.utils.SettingManager;

import java.util.List;

public class TargetTypeSetting extends SherlockFragmentActivity {

	public List<SettingItem> settingItems = null;

	private Context mContext;

	private SettingListAdapter adapter;

	private static FragmentActivity mActivity = null;

	private ListView listView;

	private String[] additionalNodeIds;
	private String[] additionalNodeTexts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.Theme_Styleds);

		mContext = this;

		mActivity = this;

		
		setContentView(R.layout.targettype_setting);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("設定");

		// The two arrays are read in parallel: id i goes with text i, and the id array's length
		// decides how many extra rows can be clicked.
		additionalNodeIds = mContext.getResources().getStringArray(R.array.setting_additional_node_id);
		additionalNodeTexts = mContext.getResources().getStringArray(R.array.setting_additional_node_text);

		setListView();
		
	}

	private void setListView() {
		listView = (ListView) findViewById(R.id.listView);
		adapter = new SettingListAdapter(mContext);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Positions below the size of settingItems are settings; the next
				// additionalNodeIds.length positions are extra rows.
				if (position < SettingManager.settingItems.size()) {
					final SettingItem settingItem = SettingManager.settingItems.get(position);
					Log.d("mydebug", "is multiple:" + settingItem.multiple);

					AlertDialog.Builder builder = new AlertDialog.Builder(TargetTypeSetting.this);
					builder.setTitle(settingItem.getDisplayName());
					final int optionsCount = settingItem.options.size();
					String[] items = new String[optionsCount];

					// itemsChecked only sets the boxes the dialog opens with. oriItemsChecked is
					// the working copy that each click updates and that OK copies back, so Cancel
					// simply discards it.
					final boolean[] itemsChecked = new boolean[optionsCount];
					final boolean[] oriItemsChecked = new boolean[optionsCount];

					// Saved because single-choice clicks write selectedIndex into the shared item
					// at once, so Cancel and back need the old value to undo them.
					final int oriSelectedIndex = settingItem.selectedIndex;
					for (int i = 0; i < optionsCount; i++) {
						items[i] = settingItem.options.get(i).getDisplayText();
						itemsChecked[i] = settingItem.options.get(i).selected;
						oriItemsChecked[i] = itemsChecked[i];
					}
					if (settingItem.multiple) {
						builder.setMultiChoiceItems(items, itemsChecked, new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								oriItemsChecked[which] = isChecked;
							}
						});
					} else {
						builder.setSingleChoiceItems(items, settingItem.selectedIndex, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								SettingManager.settingItems.get(position).selectedIndex = which;
							}
						});
					}
					builder.setPositiveButton(ConstantClass.getLocalizedText("OK"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The item is fetched from the shared list again instead of using the
							// one captured when the dialog opened.
							SettingItem settingItem = SettingManager.settingItems.get(position);
							if (settingItem.multiple) {
								for (int i = 0; i < optionsCount; i++) {
									settingItem.options.get(i).selected = oriItemsChecked[i];
								}
							}

							// selectedValue comes from selectedIndex even for multi-choice items.
							// With selectedIndex 2, it takes options.get(2).value.
							settingItem.selectedValue = settingItem.options
									.get(settingItem.selectedIndex).value;
							
							SettingManager.saveSetting(position);

							// Changing the language refreshes ConstantClass.curLang; changing the
							// notification nodes reports them through GCMServerUtilities.
							if (settingItem.name.equals("supports_languages")) {
								ConstantClass.curLang = SettingManager.getCurLang();
							} else if(settingItem.name.equals("notification_nodes")){
								Log.d("mydebug","report notification nodes");
								
								GCMServerUtilities.registerFavoriteNodes(mContext);
								
							}
							
							adapter.notifyDataSetChanged();

						}
					});
					builder.setNegativeButton(ConstantClass.getLocalizedText("Cancel"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SettingItem settingItem = SettingManager.settingItems.get(position);
							if (!settingItem.multiple) {
								settingItem.selectedIndex = oriSelectedIndex;
							}
							adapter.notifyDataSetChanged();

						}
					});

					// Dismissing the dialog with back or an outside touch takes the same restore
					// path as the Cancel button.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							SettingItem settingItem = SettingManager.settingItems.get(position);
							if (!settingItem.multiple) {
								settingItem.selectedIndex = oriSelectedIndex;
							}
							adapter.notifyDataSetChanged();
						}
					});

					builder.show();
				} else if(position < SettingManager.settingItems.size() + additionalNodeIds.length){
					String nodeId = additionalNodeIds[position - SettingManager.settingItems.size()];
					String title = additionalNodeTexts[position - SettingManager.settingItems.size()];
                	Bundle additionalNodeBundle = new Bundle();
                	// node ids have the form "targetType:targetId"
                	String[] nodeInfo = nodeId.split(":");	
            		if(nodeInfo != null && nodeInfo.length >= 2) {
            			additionalNodeBundle.putString("targetType", nodeInfo[0]);
            			additionalNodeBundle.putString("targetId", nodeInfo[1]);
            			
            			if(nodeInfo[0].equalsIgnoreCase("cp")){
							FragmentManager fragmentManager = getSupportFragmentManager();
					        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					      
					        
					        TargetTypeCp fragment = new TargetTypeCp();
					        fragment.setArguments(additionalNodeBundle);       
					                
					        fragmentTransaction.replace(R.id.fragment_container, fragment);
					        // Adding to the back stack lets Back return from the fragment to the
					        // settings list.
					        fragmentTransaction.addToBackStack(null);
					        fragmentTransaction.commit();

            			}
            		}	                	              
				}
			}

		});
	}
}
