/*
 * Builds a list from the child elements of the XML Node whose id arrives in the fragment
 * arguments, and opens a new fragment when a row is tapped. onCreate loads the shared XML root and
 * all of its Node elements. onCreateView then calls getListData, which fills listItemsData with
 * row titles and bundleItem with one argument bundle per row, and setListView binds them. The row
 * position is the shared key: row n in listItemsData matches key n in bundleItem, and the click
 * handler uses it to choose and configure the next fragment.
 */
package jaltetix.phone.menutype;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.GetXmlRoot;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.TargetTypeHtml;
import jaltetix.phone.targettype.TargetTypeLp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MenuTypeSegmentPage extends Fragment {

	/**
	 * Static, so every instance holds the same root; each onCreate reassigns it from GetXmlRoot.
	 */
	private static Element root;
	private GetXmlRoot getRoot;
	private String Node1Id,menutype,targetType,targetId,text;
	private NodeList nodes;
	private View contentView;
	private Bundle bundle = new Bundle();
	List<Map<String, Object>> listItemsData;
	/**
	 * Keys run 0, 1, 2, and so on in the order rows are added, matching the positions in
	 * listItemsData.
	 */
	Map<Integer,Object> bundleItem = new HashMap<Integer, Object>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		Node1Id = bundle.getString(ConstantClass.XML_ATTRIBUTE_ID);
		menutype = bundle.getString(ConstantClass.XML_ATTRIBUTE_MENUTYPE);
		targetType = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE);
		targetId = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETID);
		text = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);

		getRoot = GetXmlRoot.getInstance();
		root = getRoot.getRoot(getActivity());
		// Collects Node elements anywhere under the root, not only direct children; getListData
		// filters them by id.
		nodes = root.getElementsByTagName("Node");
		ConstantClass.showLog("MenuTypeList", "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		container.removeAllViews();
		contentView = inflater.inflate(R.layout.segment_list, container, false);

		listItemsData = getListData();
		// getListData must run first, since setListView hands listItemsData to the adapter.
		setListView();

		return contentView;
	}
	private List<Map<String, Object>> getListData(){
		int cnt1 = 0;
		// The row list starts empty on each call while bundleItem is kept; cnt1 restarts at 0, so
		// a rebuild from the same XML overwrites the same keys.
		listItemsData = new ArrayList<Map<String, Object>>();
		for(int i = 0 ; i < nodes.getLength() ; i ++){
			if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE){
				Element el = (Element) nodes.item(i);
				// DOM getAttribute returns an empty string for a missing attribute, so a null
				// Node1Id matches nothing. If several Node elements share the id, their children
				// are appended in document order.
				if(el.getAttribute(ConstantClass.XML_ATTRIBUTE_ID).equals(Node1Id)){
					NodeList MenuNode = el.getChildNodes();	
					
					for(int j = 0; j < MenuNode.getLength(); j ++){
						// Text and whitespace nodes are skipped, so only element children become
						// rows and advance cnt1.
						if(MenuNode.item(j).getNodeType() == Node.ELEMENT_NODE){
							Map<String, Object> item = new HashMap<String, Object>();
							Bundle bundle = new Bundle();
							Element el2 = (Element) MenuNode.item(j);
							item.put("title", el2.getAttribute(ConstantClass.XML_ATTRIBUTE_TEXT));
							bundle.putString(ConstantClass.XML_ATTRIBUTE_ID,el2.getAttribute(ConstantClass.XML_ATTRIBUTE_ID));
							bundle.putString(ConstantClass.XML_ATTRIBUTE_TEXT, el2.getAttribute(ConstantClass.XML_ATTRIBUTE_TEXT));
							bundle.putString(ConstantClass.XML_ATTRIBUTE_MENUTYPE, el2.getAttribute(ConstantClass.XML_ATTRIBUTE_MENUTYPE));
							bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE,el2.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETTYPE));
							bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETID,el2.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETID));
							bundle.putString(ConstantClass.XML_ATTRIBUTE_TARGETPATH,el2.getAttribute(ConstantClass.XML_ATTRIBUTE_TARGETPATH));
							bundle.putString(ConstantClass.XML_ARTICLE_IMAGE,el2.getAttribute(ConstantClass.XML_ATTRIBUTE_ICON));
							// Nested Title, Promotion and Template elements add more keys to the
							// same row bundle; other tags are ignored.
							NodeList Node1 = MenuNode.item(j).getChildNodes();
							for(int k = 0; k < Node1.getLength(); k ++){
								if(Node1.item(k).getNodeType() == Node.ELEMENT_NODE){

									Element el3 = (Element) Node1.item(k);
									if(el3.getNodeName().equals(ConstantClass.XML_TAG_TITLE)){
										bundle.putString(ConstantClass.XML_TAG_TITLE,el3.getTextContent());
									}else if(el3.getNodeName().equals(ConstantClass.XML_TAG_PROMOTION)){
										bundle.putString(ConstantClass.XML_PROMOTION_ATTRIBUTE_COUNT,el3.getAttribute(ConstantClass.XML_PROMOTION_ATTRIBUTE_COUNT));
										bundle.putString(ConstantClass.XML_PROMOTION_ATTRIBUTE_DEFLAUT,el3.getAttribute(ConstantClass.XML_PROMOTION_ATTRIBUTE_DEFLAUT));
										bundle.putString(ConstantClass.XML_PROMOTION_ATTRIBUTE_PHONE,el3.getAttribute(ConstantClass.XML_PROMOTION_ATTRIBUTE_PHONE));
										bundle.putString(ConstantClass.XML_PROMOTION_ATTRIBUTE_PAD,el3.getAttribute(ConstantClass.XML_PROMOTION_ATTRIBUTE_PAD));
									}else if(el3.getNodeName().equals(ConstantClass.XML_TAG_TEMPLATE)){
										bundle.putString(ConstantClass.XML_TEMPLATE_ATTRIBUTE_DEFLAUT,el3.getAttribute(ConstantClass.XML_TEMPLATE_ATTRIBUTE_DEFLAUT));
										bundle.putString(ConstantClass.XML_TEMPLATE_ATTRIBUTE_PHONE,el3.getAttribute(ConstantClass.XML_TEMPLATE_ATTRIBUTE_PHONE));
										bundle.putString(ConstantClass.XML_TEMPLATE_ATTRIBUTE_PAD,el3.getAttribute(ConstantClass.XML_TEMPLATE_ATTRIBUTE_PAD));
										bundle.putString(ConstantClass.XML_PROMOTION_ATTRIBUTE_PAD,el3.getAttribute(ConstantClass.XML_PROMOTION_ATTRIBUTE_PAD));
									}
								}
							}
							// cnt1 and listItemsData grow together, so for three rows the keys are
							// 0, 1 and 2, each equal to its row's position.
							bundleItem.put(cnt1++, bundle);
							listItemsData.add(item);		
						}
					}
				}
			}
		}
		return listItemsData;
	}
	private void setListView(){					
		ListView listView = (ListView) contentView.findViewById(R.id.listView);		
		// The adapter comes from ConstantClass for the key "t1" and gets only listItemsData;
		// bundleItem is read only by the click handler.
		BaseAdapter adapter = ConstantClass.getListPageAdapter(getActivity(), "t1", listItemsData,null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = (Bundle) bundleItem.get(position);		
				// Every key was filled from getAttribute, so none of these values is null; an
				// absent attribute is "" and just fails the match. The menu type is tested first,
				// so a list row opens MenuTypeList whatever its target type, and a row matching
				// none of the three cases does nothing on tap.
				if(bundle.getString(ConstantClass.XML_ATTRIBUTE_MENUTYPE).equals(ConstantClass.MENUTYPE_LIST)){
					Fragment newFragment = new MenuTypeList();
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					newFragment.setArguments((Bundle) bundleItem.get(position));
					// The new fragment takes over the tab content area, and the back stack entry
					// lets Back return to this list.
					ft.replace(R.id.realtabcontent, newFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				}else if(bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE).equals(ConstantClass.TARGETTYPE_LP)){
					Fragment newFragment = new TargetTypeLp();
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					newFragment.setArguments((Bundle) bundleItem.get(position));
					ft.replace(R.id.realtabcontent, newFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				}else if(bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE).equals(ConstantClass.TARGETTYPE_HTML)){
					Fragment newFragment = new TargetTypeHtml();
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					newFragment.setArguments((Bundle) bundleItem.get(position));
					ft.replace(R.id.realtabcontent, newFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				}
			}
		});
	}
}
