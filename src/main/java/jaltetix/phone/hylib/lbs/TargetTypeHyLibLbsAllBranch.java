/*
 * Lists library branches from the local KeepSiteInfoDAO, filtered by the submitted search text
 * through one of two DAO queries chosen by a menu item. Pressing Enter or tapping the search icon
 * stores the text and reruns toLoadData, which pushes the query result into the adapter. Tapping a
 * row opens the branch detail fragment for the keepsite id kept in that row's view tag.
 */
package jaltetix.phone.hylib.lbs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.hylib.TargetTypeHyLibPage;

public class TargetTypeHyLibLbsAllBranch extends TargetTypeHyLibPage {
	private final String TAG = TargetTypeHyLibLbsAllBranch.class.getSimpleName();
	private LbsAllBranchAdapter lbsAllBranchAdapter;
	private ImageView searchIcon;
	private EditText searchEditText;

	private ListView branchListView;
	/**
	 * 0 selects findAllBranchLibraryByStroke and any other value selects
	 * findAllBranchLibraryByDistrict; toLoadData also passes it to the adapter.
	 */
	private int mode = 0;
	/**
	 * Last submitted search text. It starts empty and changes only when the search icon is
	 * clicked, so typing alone does not filter.
	 */
	private String searchText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantClass.showLog(TAG, "onCreate");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.hylib_lbs_all_branch, container, false);
		searchEditText = (EditText) contentView.findViewById(R.id.lbs_search_edit);
		searchEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// On key down, Enter and D-pad center run the search through the icon's click
				// handler and consume the key; other keys fall through to the EditText.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						searchIcon.performClick();
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});
		searchIcon = (ImageView) contentView.findViewById(R.id.lbs_search_icon);
		searchIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// hide keyboard
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before reloading so the refreshed list is not covered.
				inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				searchText = searchEditText.getEditableText().toString();
				toLoadData();
			}
		});

		lbsAllBranchAdapter = new LbsAllBranchAdapter(getActivity());
		branchListView = (ListView) contentView.findViewById(R.id.lbs_branch_list);
		branchListView.setAdapter(lbsAllBranchAdapter);
		branchListView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, // The AdapterView where the click happened
			View view, // The view within the AdapterView that was clicked
			int position, // The position of the view in the adapter
			long id) // The row id of the item that was clicked
			{
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

				Bundle bundle = new Bundle();
				// Depends on the adapter storing each row's keepsite id as the view tag; isFromLbs
				// "0" marks entry from this list, while the map's bridge passes "1".
				bundle.putString("keepSiteId", view.getTag().toString());
				bundle.putString("isFromLbs", "0");
				Fragment newFragment = new TargetTypeHyLibLbsCp();
				newFragment.setArguments(bundle);

				ft.replace(R.id.realtabcontent, newFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.addToBackStack(null);
				ft.commit();

			}

		});

		// Loads the first list while the view is built, with mode 0 and the current search text.
		toLoadData();

		getSherlockActivity().setTitle("分館資訊");
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		return contentView;

	}

	@Override
	protected void toLoadData() {
		lbsAllBranchAdapter.setMode(mode);
		KeepSiteInfoDAO keepSiteInfoDAO = new KeepSiteInfoDAO(getActivity());
		if (mode == 0) {
			lbsAllBranchAdapter.setBranchLibraryList(keepSiteInfoDAO.findAllBranchLibraryByStroke(searchText));
		} else {
			lbsAllBranchAdapter
					.setBranchLibraryList(keepSiteInfoDAO.findAllBranchLibraryByDistrict(searchText));
		}
		lbsAllBranchAdapter.notifyDataSetChanged();
		// Scrolls back to the first row so a new result is not shown at the old scroll position.
		branchListView.setSelection(0);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, 100, Menu.NONE, "依行政區").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 100) {

			// Flips mode between 0 and 1, retitles the item to name the other query, then reloads
			// with the current search text.
			if (mode == 0) {
				item.setTitle("依筆順");
				mode = 1;
			} else {
				mode = 0;
				item.setTitle("依行政區");
			}

			toLoadData();

		}
		return super.onOptionsItemSelected(item);
	}

}
