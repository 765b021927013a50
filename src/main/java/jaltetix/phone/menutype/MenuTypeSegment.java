package jaltetix.phone.menutype;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

/**
 * A row of segment buttons, one for each element child of the Node whose id is the argument id.
 * The chosen segment's own children are listed below by MenuTypeSegmentPage.
 */
public class MenuTypeSegment extends Fragment {

	private String Node1Id, text;
	private final List<Element> segments = new ArrayList<Element>();
	private final List<Button> segmentButtons = new ArrayList<Button>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		Node1Id = bundle.getString(ConstantClass.XML_ATTRIBUTE_ID);
		text = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);

		segments.addAll(MenuTypeGroup.elementChildren(MenuTypeGroup.menuNode(getActivity(), Node1Id)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.segment_tab, container, false);
		LinearLayout segmentBar = (LinearLayout) contentView.findViewById(R.id.segment_bar);
		segmentButtons.clear();
		for (int i = 0; i < segments.size(); i++) {
			final int position = i;
			Button button = new Button(getActivity());
			button.setText(segments.get(i).getAttribute(ConstantClass.XML_ATTRIBUTE_TEXT));
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showSegment(position);
				}
			});
			segmentBar.addView(button);
			segmentButtons.add(button);
		}
		if (savedInstanceState == null && !segments.isEmpty()) {
			showSegment(0);
		}
		MainTabActivity.setNavBarTitle(text);
		return contentView;
	}

	private void showSegment(int position) {
		for (int i = 0; i < segmentButtons.size(); i++) {
			segmentButtons.get(i).setBackgroundResource(i == position
					? R.drawable.selected_rectangle_button_bg : R.drawable.rectangle_button_bg);
		}
		Element segment = segments.get(position);
		Bundle args = new Bundle();
		args.putString(ConstantClass.XML_ATTRIBUTE_ID, segment.getAttribute(ConstantClass.XML_ATTRIBUTE_ID));
		args.putString(ConstantClass.XML_ATTRIBUTE_TEXT, segment.getAttribute(ConstantClass.XML_ATTRIBUTE_TEXT));
		Fragment page = new MenuTypeSegmentPage();
		page.setArguments(args);
		getChildFragmentManager().beginTransaction().replace(R.id.segment_content, page).commit();
	}
}
