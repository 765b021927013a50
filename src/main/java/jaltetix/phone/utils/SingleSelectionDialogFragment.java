/*
 * Shows a dialog that lists selection items, narrows them by the text typed into a filter box, and
 * reports a tapped item's text and index to the calling fragment before closing. newInstance puts
 * the title, id and items in the arguments bundle. onCreateDialog reads them back, builds the view
 * and fills the list. Every edit of the filter rebuilds the shown rows from the full item list.
 * The caller must implement SingleSelectionDialogListener, because the click handler casts it to
 * that type.
 */
package jaltetix.phone.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockFragment;

import jaltetix.phone.gip.R;
import jaltetix.phone.object.SelectionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleSelectionDialogFragment extends DialogFragment {

	/**
	 * Set by newInstance and then replaced in onCreateDialog by the target fragment; if it does
	 * not implement the listener, the cast in the click handler throws ClassCastException.
	 */
	public SherlockFragment caller;
	public interface SingleSelectionDialogListener {
		void onItemSelected(SingleSelectionDialogFragment dialog, String text, int index);
	}
	
	private ListView listView;
	private EditText txtFilter;
	private SimpleAdapter adapter;
	private ArrayList<SelectionItem> selectionItems;
	private String dialogId;
	/**
	 * Rows now on screen, each a map with "text", "value" and "oriIndex"; list view positions
	 * index straight into it, so it must be rebuilt together with the adapter.
	 */
	private List<Map<String, Object>> displayingList;
	
	private TextWatcher filterTextChangeListener = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {	
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			Log.d("SingleSelection", "text changed to " + txtFilter.getText().toString());
			// Each edit rebuilds the rows from all items, so deleting characters brings back rows
			// that were hidden.
			refreshDisplayingItem();
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d("SingleSelection", "click on item " + position);
			if (position < displayingList.size())
			{
				Map<String, Object> map = displayingList.get(position);
				String text = map.get("text").toString();
				// oriIndex is the item's index in the full list, not the row position: if the
				// filter leaves items 2 and 5, tapping row 1 reports 5.
				int oriIndex = Integer.parseInt(map.get("oriIndex").toString());
				Log.d("SingleSelection", "text = " + text + ", oriIndex = " + oriIndex);
				SingleSelectionDialogListener activity = (SingleSelectionDialogListener)caller;
				activity.onItemSelected(instance, text, oriIndex);
				dismiss();
			}
		}
	};
	
	/**
	 * Assigned in onCreateDialog and handed to the listener so it can tell which dialog fired.
	 */
	private SingleSelectionDialogFragment instance;
	
	/**
	 * Title, id and items go into the arguments bundle and the caller becomes the target fragment,
	 * so a dialog that the system re-creates gets them back.
	 */
	public static SingleSelectionDialogFragment newInstance(String title, ArrayList<SelectionItem> selectionItems, SherlockFragment caller, String id)
	{
		SingleSelectionDialogFragment frag = new SingleSelectionDialogFragment();
		frag.setSelectionItems(selectionItems);
		frag.caller = caller;
		
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("id", id);
		bundle.putSerializable("items", selectionItems);
		frag.setArguments(bundle);
		frag.setTargetFragment(caller, 0);
		
		return frag;
	}
	
	public void setSelectionItems(ArrayList<SelectionItem> selectionItems)
	{
		this.selectionItems = selectionItems;
	}
	
	/**
	 * Returns the id read from the arguments in onCreateDialog; it is null until that has run.
	 */
	public String id()
	{
		return dialogId;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		instance = this;
		// Items come from the arguments here, so after re-creation the list does not depend on
		// setSelectionItems having been called.
		selectionItems = (ArrayList<SelectionItem>) getArguments().getSerializable("items");
		caller = (SherlockFragment) getTargetFragment();
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.fragment_sigle_selection, null);
		
		txtFilter = (EditText)view.findViewById(R.id.txt_filter);
		txtFilter.addTextChangedListener(filterTextChangeListener);
		
		listView = (ListView)view.findViewById(R.id.list_items);
		//Create event for item click
		listView.setOnItemClickListener(itemClickListener);
		// Must run after txtFilter and listView are assigned, because refreshDisplayingItem reads
		// both.
		refreshDisplayingItem();
		
		Bundle bundle = getArguments();
		String title = bundle.getString("title");
		dialogId = bundle.getString("id");
		
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		// This button only dismisses; the listener is not called, so a cancel is never reported to
		// the caller.
		ab.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		
		ab.setTitle(title).setView(view);
		return ab.create();
	}
	
	private void refreshDisplayingItem()
	{
		displayingList = new ArrayList<Map<String, Object>>();
		String filterString = txtFilter.getText().toString();
		// An empty filter keeps every item in its original order.
		boolean hasFilter = filterString.length() > 0;
		for (int i=0; i < selectionItems.size(); ++i)
		{
			if (hasFilter)
			{
				// The match is a case-sensitive substring test: the filter "an" keeps "Banana" but
				// not "ANT".
				if (selectionItems.get(i).text.indexOf(filterString) >= 0)
				{
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("text", selectionItems.get(i).text);
					item.put("value", selectionItems.get(i).value);
					item.put("oriIndex", i);
					displayingList.add(item);
				}
			}
			else
			{
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("text", selectionItems.get(i).text);
				item.put("value", selectionItems.get(i).value);
				item.put("oriIndex", i);
				displayingList.add(item);	
			}
		}
		
		// The adapter binds only the "text" key to the row view; "value" is stored but not shown.
		adapter = new SimpleAdapter(getActivity(), displayingList,
				R.layout.single_selection_item,
				new String[] { "text" }, new int[] { R.id.txt_item_text });
		
		listView.setAdapter(adapter);
	}
}
