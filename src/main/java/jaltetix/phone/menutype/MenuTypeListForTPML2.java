/*
 * Shows a list of library news items, and each row opens its target URL in an outside viewer.
 * onCreateView inflates the layout, builds the list, sets the titles from the argument text, then
 * hands this fragment to the DateChooser in the layout. updateNewsListView fetches news for a
 * given first day of week in a GetLibraryNewsListTask and swaps the result into the adapter when
 * the task finishes.
 */
package jaltetix.phone.menutype;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.hylib.lbs.GetLibraryNewsListTask;
import jaltetix.phone.template.ListPageAdapterForTPML2;
import jaltetix.phone.utils.DateChooser;

import java.io.Serializable;

/**
 * This class extends MenuTypeList class and is used to show library news
 *
 */
public class MenuTypeListForTPML2 extends MenuTypeList {
	private String text;
	private DateChooser dateChooser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Clears whatever the container still holds before inflating; the inflated view is not
		// attached here (false) but returned for the fragment to use.
		container.removeAllViews();
		contentView = inflater.inflate(R.layout.list_tpml2, container, false);
		Bundle bundle = getArguments();
		// getArguments must be non-null; this text becomes both the nav bar title and the action
		// bar title.
		text = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);

		// Must follow the inflate, since setListView looks up the ListView inside contentView.
		setListView();
		MainTabActivity.setNavBarTitle(text);
		getSherlockActivity().setTitle(text);
		getSherlockActivity().getSupportActionBar().setSubtitle(null);
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

		dateChooser = (DateChooser) contentView.findViewById(R.id.dateChooser);
		dateChooser.setMenuTypeListForTPML2(this);
		return contentView;
	}

	//Call ListpageAdapter to convert listItemsData into contentView.
	protected void setListView(){
		Bundle adapterBundle = new Bundle();
		adapterBundle.putSerializable("bundleItem", (Serializable) bundleItem);
		ListView listView = (ListView) contentView.findViewById(R.id.listView);
		adapter = new ListPageAdapterForTPML2(getActivity(), listItemsData, adapterBundle);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The news item at the tapped position supplies the URL; ACTION_VIEW lets the
				// system pick an app to open it.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(((ListPageAdapterForTPML2) adapter).getLibraryNews(position).getTargetUrl()));
				startActivity(intent);
			}
		});

	}

	/**
	 * This function is used to update news library list
	 * @param firstDayOfWeek, firstDayOfWeek
	 */
	public void updateNewsListView(String firstDayOfWeek) {
		// Declared final so the listener can read the task's result once it completes.
		final GetLibraryNewsListTask task = new GetLibraryNewsListTask(getActivity(), firstDayOfWeek);
		task.addAsyncListener(new IAsyncTaskListener() {

			@Override
			public void onPostExecute() {
				((ListPageAdapterForTPML2)(adapter)).setLibraryNewsList(task.getLibraryNewsList());
				// The ListView redraws with the replaced list only after this notification.
				adapter.notifyDataSetChanged();
			}

		});
		task.execute();
	}
}
