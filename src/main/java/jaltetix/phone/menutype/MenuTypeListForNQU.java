/*
 * Turns the inherited list page into a news list filled from the network instead of from the XML
 * menu. onCreateView inflates the same layout, skipping the theme background and getListData.
 * setListView installs a ListPageAdapterForNQU and starts GetNQULibraryNewsListTask. When that
 * task finishes, the adapter gets the fetched news list and redraws. Tapping a row opens that
 * item's target URL in an ACTION_VIEW intent.
 */
package jaltetix.phone.menutype;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.GetNQULibraryNewsListTask;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.template.ListPageAdapterForNQU;
import jaltetix.phone.utils.DateChooser;

import java.io.Serializable;

public class MenuTypeListForNQU extends MenuTypeList {

	/**
	 * Hides the parent's private text. The title here is the raw argument, with no Chinese
	 * conversion.
	 */
	private String text;
	private DateChooser dateChooser;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.removeAllViews();
		contentView = inflater.inflate(R.layout.list, container, false);
		Log.d("de", "111");
		Bundle bundle = getArguments();
		text = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		setListView();
		MainTabActivity.setNavBarTitle(text);
		getSherlockActivity().setTitle(text);
		getSherlockActivity().getSupportActionBar().setSubtitle(null);
		getSherlockActivity()
				.setSupportProgressBarIndeterminateVisibility(false);
		return contentView;
	}

	@Override
	protected void setListView() {
		Bundle adapterBundle = new Bundle();
		// Passes the inherited position-to-Bundle map to the adapter in the same form the parent
		// uses.
		adapterBundle.putSerializable("bundleItem", (Serializable) bundleItem);
		ListView listView = (ListView) contentView.findViewById(R.id.listView);
		adapter = new ListPageAdapterForNQU(getActivity(), listItemsData, adapterBundle);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the adapter's news list; ACTION_VIEW lets the system choose an
				// app for the parsed URL.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((ListPageAdapterForNQU) adapter).getLibraryNews(position)
									.getTargetUrl()));
				startActivity(intent);
			}
		});
		// A fresh fetch starts every time the view is created, because setListView runs from
		// onCreateView.
		updateNewsListView();
	}

	/**
	 * Runs the news task and, when it completes, replaces the adapter's list and notifies the
	 * ListView.
	 */
	public void updateNewsListView() {
		final GetNQULibraryNewsListTask task = new GetNQULibraryNewsListTask(
				getActivity());
		task.addAsyncListener(new IAsyncTaskListener() {

			@Override
			public void onPostExecute() {
				((ListPageAdapterForNQU) adapter).setLibraryNewsList(task
						.getLibraryNewsList());
				adapter.notifyDataSetChanged();
			}
		});
		task.execute();
	}
}
