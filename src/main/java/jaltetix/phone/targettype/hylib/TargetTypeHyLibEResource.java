/*
 * This electronic-resources page shows three category labels and two layouts that select an inner
 * or outer variant. Tapping a layout sets isSelectOuter and swaps the selected and unselected
 * backgrounds. Tapping a label opens a TargetTypeHyLibLpForCommonLp list fragment with module
 * GIPInfoModel, method LP, the label text, an icon and a node id. The node id is the label's tag,
 * plus one when the outer variant is selected.
 */
package jaltetix.phone.targettype.hylib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.R;

public class TargetTypeHyLibEResource extends SherlockFragment {

	private View contentView;
	private LinearLayout typeLayout1;
	private LinearLayout typeLayout2;
	private TextView dbTextView;
	private TextView volumnTextView;
	private TextView ebookTextView;
	private boolean isSelectOuter = false;
	private String module;
	private String method;
	private String logoImg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is set in onCreate, so the fragment must already be attached to a Sherlock
		// activity.
		getSherlockActivity().setTitle("電子資源");
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

		Bundle bundle = getArguments();
		module = bundle.getString(ConstantClass.XML_ATTRIBUTE_MODULE);
		method = bundle.getString(ConstantClass.XML_ATTRIBUTE_METHOD);
		logoImg = bundle.getString(ConstantClass.XML_ATTRIBUTE_LOGO_IMG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.hylib_e_resource, container, false);

		ImageView logoImageView = (ImageView) contentView.findViewById(R.id.logoImageView);
		logoImageView.setBackgroundResource(R.drawable.logo_name);

		// The tag holds the node id of each resource category
		dbTextView = (TextView) contentView.findViewById(R.id.dbTextView);
		// The tags are the odd ids 1, 3 and 5, so adding one for the outer variant gives 2, 4 and
		// 6 without overlapping another category.
		dbTextView.setTag(1);
		volumnTextView = (TextView) contentView.findViewById(R.id.volumnTextView);
		volumnTextView.setTag(3);
		ebookTextView = (TextView) contentView.findViewById(R.id.ebookTextView);
		ebookTextView.setTag(5);

		dbTextView.setOnClickListener(onClickListener);
		volumnTextView.setOnClickListener(onClickListener);
		ebookTextView.setOnClickListener(onClickListener);

		typeLayout1 = (LinearLayout) contentView.findViewById(R.id.typeLayout1);
		typeLayout1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				isSelectOuter = false;
				typeLayout1.setBackgroundDrawable(ConstantClass.getDrawable(getActivity(), R.drawable.e_resource_selected));
				typeLayout2.setBackgroundDrawable(ConstantClass.getDrawable(getActivity(), R.drawable.e_resource_unselected));
			}
		});

		typeLayout2 = (LinearLayout) contentView.findViewById(R.id.typeLayout2);
		typeLayout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				isSelectOuter = true;
				typeLayout2.setBackgroundDrawable(ConstantClass.getDrawable(getActivity(), R.drawable.e_resource_selected));
				typeLayout1.setBackgroundDrawable(ConstantClass.getDrawable(getActivity(), R.drawable.e_resource_unselected));
			}
		});

		// isSelectOuter lives in the fragment, not the view. When the view is rebuilt, for example
		// after returning from the back stack, a click on the outer layout is replayed to restore
		// its highlight.
		if (isSelectOuter) {
			typeLayout2.performClick();
		}
		return contentView;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			TextView textView = (TextView) v;
			// The tag must be an Integer, as set in onCreateView. Any other tag type would fail
			// this cast.
			int nodeId = (Integer) textView.getTag();

			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Bundle bundle = new Bundle();
			bundle.putString("method", "LP");
			bundle.putString("module", "GIPInfoModel");
			// The outer category's node id follows the inner one
			if (isSelectOuter) {
				// E.g. the volume tag 3 with the outer variant selected gives
				// "&parameter=nodeID:4".
				bundle.putString("tmpParams", "&parameter=nodeID:" + (nodeId + 1));
			} else {
				bundle.putString("tmpParams", "&parameter=nodeID:" + nodeId);
			}
			bundle.putString("text", textView.getText().toString());
			// Inner and outer ids share an icon: 1 or 2 gives the database icon, 3 or 4 the volume
			// icon, and 5 or 6 the ebook icon.
			if (nodeId == 1 || nodeId == 2) {
				bundle.putInt("image", R.drawable.e_resource_db_icon);
			} else if (nodeId == 3 || nodeId == 4) {
				bundle.putInt("image", R.drawable.e_resource_volumn_icon);
			} else if (nodeId == 5 || nodeId == 6) {
				bundle.putInt("image", R.drawable.e_resource_ebook_icon);
			}

			Fragment newFragment = new TargetTypeHyLibLpForCommonLp();
			if (newFragment != null) {
				newFragment.setArguments(bundle);
				// The list replaces the shared tab content and is added to the back stack, so Back
				// returns here with the variant choice kept.
				ft.replace(R.id.realtabcontent, newFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.addToBackStack(null);
				ft.commit();
			}
		}
	};
}
