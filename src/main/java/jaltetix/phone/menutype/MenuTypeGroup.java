package jaltetix.phone.menutype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.GetXmlRoot;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

/**
 * An expandable list: the groups are the element children of the Node whose id is the argument id,
 * and the rows of a group are that child's own element children. A row tap opens its target.
 */
public class MenuTypeGroup extends Fragment {

	private static final String KEY_TEXT = "text";

	private String Node1Id, text;
	private final List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
	private final List<List<Map<String, String>>> childs = new ArrayList<List<Map<String, String>>>();
	private final List<List<Element>> childElements = new ArrayList<List<Element>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		Node1Id = bundle.getString(ConstantClass.XML_ATTRIBUTE_ID);
		text = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);

		for (Element group : elementChildren(menuNode(getActivity(), Node1Id))) {
			groups.add(textMap(group));
			List<Map<String, String>> child = new ArrayList<Map<String, String>>();
			List<Element> rows = elementChildren(group);
			for (Element row : rows) {
				child.add(textMap(row));
			}
			childs.add(child);
			childElements.add(rows);
		}
	}

	/** The menu.xml Node with this id, or null. */
	static Element menuNode(Context context, String id) {
		NodeList nodes = GetXmlRoot.getInstance().getRoot(context).getElementsByTagName("Node");
		for (int i = 0; i < nodes.getLength(); i++) {
			if (((Element) nodes.item(i)).getAttribute(ConstantClass.XML_ATTRIBUTE_ID).equals(id)) {
				return (Element) nodes.item(i);
			}
		}
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.expandlist, container, false);
		ExpandableListView listView = (ExpandableListView) contentView.findViewById(R.id.mExpandableListView);
		listView.setAdapter(new SimpleExpandableListAdapter(getActivity(),
				groups, R.layout.expandlist_group, new String[] { KEY_TEXT }, new int[] { R.id.group_tv },
				childs, R.layout.expandlist_child, new String[] { KEY_TEXT }, new int[] { R.id.child_tv }));
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				Bundle b = ConstantClass.getNodeAttrs(new Bundle(),
						childElements.get(groupPosition).get(childPosition));
				ConstantClass.gotoClass(getActivity(), b, childPosition);
				return true;
			}
		});
		MainTabActivity.setNavBarTitle(text);
		return contentView;
	}

	/** The element children of a node (none for null). */
	static List<Element> elementChildren(Element parent) {
		List<Element> list = new ArrayList<Element>();
		if (parent == null) {
			return list;
		}
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) children.item(i));
			}
		}
		return list;
	}

	private static Map<String, String> textMap(Element el) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(KEY_TEXT, el.getAttribute(ConstantClass.XML_ATTRIBUTE_TEXT));
		return map;
	}
}
