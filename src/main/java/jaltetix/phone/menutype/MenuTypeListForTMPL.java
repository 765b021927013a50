/*
 * Wires the inherited list data to a ListPageAdapterForTMPL and opens each tapped row's target
 * through ConstantClass.gotoClass, handing over that row's bundle and position.
 */
package jaltetix.phone.menutype;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;
import jaltetix.phone.template.ListPageAdapterForTMPL;

import java.io.Serializable;

public class MenuTypeListForTMPL extends MenuTypeList{
		
	//Call ListpageAdapter to convert listItemsData into contentView.
	protected void setListView(){
		Bundle adapterBundle = new Bundle();
		// The cast requires bundleItem to be Serializable at runtime; the adapter gets the whole
		// map under the key "bundleItem".
		adapterBundle.putSerializable("bundleItem", (Serializable) bundleItem);							
		ListView listView = (ListView) contentView.findViewById(R.id.listView);			
		adapter = new ListPageAdapterForTMPL(getActivity(),listItemsData, adapterBundle);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// bundleItem is keyed by row position, so tapping row 0 looks up key 0; the bundle
				// and position go to gotoClass unchanged.
				Bundle bundle = (Bundle) bundleItem.get(position);
				ConstantClass.gotoClass(getActivity(), bundle, position);
			}
		});

	}
}
