/*
 * A title-less dialog, half the screen wide, lists the given option strings, and only the row at
 * the starting index shows its check box ticked. Tapping a row passes its position to onItemClick,
 * which stores it, sets a flag and dismisses the dialog. Closing by touching outside leaves
 * isItemClick false and getItemClick at the starting index, so after dismissal the two getters
 * tell a chosen row from a cancel.
 */
package jaltetix.phone.targettype.hylib;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import jaltetix.phone.gip.R;

public class NotificationSettingDialog extends Dialog {

	private Context context;
	private int itemClick;
	private String[] notificationArray;
	private boolean isItemClick = false;

	public NotificationSettingDialog(Context context, String[] notificationArray, int itemClick) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_setting_dialog);
		WindowManager.LayoutParams wAttrs = getWindow().getAttributes();
		// Half the display width in pixels. For example, a 1080-pixel-wide screen gives a
		// 540-pixel dialog.
		wAttrs.width = context.getResources().getDisplayMetrics().widthPixels / 2;
		setCanceledOnTouchOutside(true);
		this.context = context;
		this.notificationArray = notificationArray;
		this.itemClick = itemClick;
		// This runs after setContentView, because initListView looks up the list inside that
		// layout.
		initListView();
	}

	private void initListView() {
		ListView notificationListView = (ListView) findViewById(R.id.notificationSettingLV);
		NotificationSettingItemAdapter adapter = new NotificationSettingItemAdapter(context, notificationArray,
				itemClick, this);
		notificationListView.setAdapter(adapter);
	}

	public int getItemClick() {
		return itemClick;
	}

	/**
	 * Called from a row's click listener. The flag is set before dismiss so that anything reading
	 * isItemClick once the dialog closes sees the pick.
	 */
	public void onItemClick(int item) {
		itemClick = item;
		isItemClick = true;
		dismiss();
	}

	public boolean isItemClick() {
		return isItemClick;
	}

	/**
	 * Each row is bound to a position in settingArray. The row that matches focusItem is ticked,
	 * and a tap is routed back to the owning dialog.
	 */
	private class NotificationSettingItemAdapter extends BaseAdapter {

		private Context context;
		private int focusItem;
		private String[] settingArray;
		private LayoutInflater inflater;
		private int ITEM_HEIGHT;
		private NotificationSettingDialog dialog;

		public NotificationSettingItemAdapter(Context context, String[] settingArray, int focusItem,
				NotificationSettingDialog dialog) {
			this.context = context;
			this.settingArray = settingArray;
			this.focusItem = focusItem;
			this.dialog = dialog;
			inflater = LayoutInflater.from(context);
			// Every row is one fifteenth of the screen height. For example, 1920 pixels gives
			// 128-pixel rows.
			ITEM_HEIGHT = context.getResources().getDisplayMetrics().heightPixels / 15;
		}

		@Override
		public int getCount() {
			return settingArray != null ? settingArray.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on each call and convertView is never reused, so each row's
			// check state comes only from focusItem.
			final View view = inflater.inflate(R.layout.notification_setting_item_layout, null);
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM_HEIGHT);
			view.setLayoutParams(layoutParams);
			((TextView) view.findViewById(R.id.settingName)).setText(settingArray[position]);
			((CheckBox) view.findViewById(R.id.checkBox)).setChecked(position == focusItem);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The position is captured as a final value, so each row reports its own
					// index.
					dialog.onItemClick(position);
				}
			});
			return view;
		}
	}
}
