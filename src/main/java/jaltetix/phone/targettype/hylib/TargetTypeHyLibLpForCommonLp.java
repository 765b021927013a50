/*
 * Fills a list page from a CommonLpSynchronizeTask result, reusing action, tmpParams, title,
 * contentView and listViewTouchListener inherited from TargetTypeHyLibLp. toLoadData starts the
 * task. When it finishes, its parsed handler supplies both the row data, shown through a "t8" list
 * adapter, and the per-row attributes used to open the next page. An empty result shows a dialog
 * that leaves the page through the back stack.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.CommonLpSynchronizeTask;
import jaltetix.phone.hylib.asyncTask.IAsyncTaskListener;
import jaltetix.phone.parser.SAXListPageXmlHandler;
import jaltetix.phone.template.ListPageAdapter8;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class TargetTypeHyLibLpForCommonLp extends TargetTypeHyLibLp{

	

	private SAXListPageXmlHandler dataHandler;
	private CommonLpSynchronizeTask task;
	private int imageId;
	private ArrayList<Map<String, Object>> listItemsData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// getInt yields 0 when "image" is absent, and 0 means no image is added to the rows.
		imageId = bundle.getInt("image");
	}

	protected void toLoadData() {
		Log.e("de", "TargetTypeHyLibLpForCommonLp toLoadData");
		String tmp = tmpParams;
		Log.d("EResource", "action = "+action +", tmp = "+ tmp);
		// The request string is action with tmpParams appended, such as the "&parameter=scId:"
		// suffix passed by the grouped list.
		task = new CommonLpSynchronizeTask(getActivity(), null, action+tmp);
		task.addAsyncTaskListener(new IAsyncTaskListener() {
			@SuppressWarnings("unchecked")
			public void onPostExecute() {
				dataHandler = (SAXListPageXmlHandler) task.getHandler();
				listItemsData = dataHandler.getArticles();
				final int hylibDataLength = listItemsData.size();
				if (hylibDataLength == 0 && getActivity() != null) {
					new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(R.string.hylib_lp_no_data)
							.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									FragmentManager fm = getActivity().getSupportFragmentManager();
									// Pops this page off the back stack, so confirming returns to
									// the previous screen.
									fm.popBackStack();
							    }}).show();
				};
				setListView();
			}
		});
		task.execute();
	}
	
	private void setListView(){
		FragmentActivity activity = getActivity();
		// Does nothing once the fragment is detached, since a late task result has no activity to
		// build views with.
		if (activity != null) {
			if (imageId != 0) {
				// Every row map gets the same imageId entry for the adapter to use.
				for (Map<String, Object> itemsData : listItemsData) {
					itemsData.put("imageId", imageId);
				}
			}
			ListView listView = (ListView)contentView.findViewById(R.id.listView);
			BaseAdapter adapterToListView = ConstantClass.getListPageAdapter(activity, "t8", listItemsData, null);
			// Only the t8 adapter class takes the handler's field attributes; other adapter types
			// are used as returned.
			if(adapterToListView instanceof ListPageAdapter8){
				((ListPageAdapter8) adapterToListView).setFieldListAttrs(dataHandler.getFieldListAttrs());
			}
			listView.setAdapter(adapterToListView);
			listView.setOnTouchListener(listViewTouchListener);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Taps do nothing when the handler returned no row attributes.
					if (dataHandler.getArticlesAttrs().isEmpty()) return;
					ConstantClass.showLog("onItemClick!!!", "onItemClick");
					Bundle bundle = new Bundle();
						// Each attribute of the tapped row is copied as a string into the next
						// page's bundle.
						Map<String, String> hmb = (Map) dataHandler.getArticlesAttrs().get(position);
						Iterator iter = hmb.keySet().iterator();

						while (iter.hasNext()) {
							Object key = iter.next();
							String para = hmb.get(key) ;
							bundle.putString((String) key,para);
						}
						String title = ((Map) dataHandler.getArticles().get(position)).get("title").toString();
						// A non-empty row title overrides any "text" attribute copied above.
						if(title!=null && title.length()>0){
							bundle.putString("text", title);
						}
					
					// A plain list-page target becomes a syncable one that reuses this page's
					// action, with the row's targetId as the nodeID parameter.
					if(bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE).equals(ConstantClass.TARGETTYPE_LP)){
						bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE, ConstantClass.TARGETTYPE_SYNCABLE_LP);
						bundle.putString("action", action);
						bundle.putString("tmpParams", "&parameter=nodeID:"+hmb.get("targetId").toString() );
					}
					ConstantClass.gotoClass(getActivity(), bundle,position);
				}
			});
		}
		
	}
	/**
	 * Adds nothing to the options menu.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		
	}
}
