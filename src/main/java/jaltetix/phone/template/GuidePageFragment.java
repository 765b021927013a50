/*
 * Shows one page of a start-up guide as a single image. The page number comes from setParams or
 * from the saved instance state. At view creation it picks a drawable named start_guide_NN, which
 * is looked up by name and not by a generated id.
 */
package jaltetix.phone.template;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;

import jaltetix.phone.gip.R;

public class GuidePageFragment extends SherlockFragment {

	private ViewGroup rootView;

	/**
	 * Page number used to build the drawable name; the default of 1 gives start_guide_01.
	 */
	private int guidePageNum = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the number written by onSaveInstanceState so a recreated fragment shows the
			// same page; the current value is the fallback when the key is absent.
			guidePageNum = savedInstanceState.getInt("guidePageNum", guidePageNum);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("guidePageNum", guidePageNum);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = (ViewGroup) inflater.inflate(R.layout.single_image_layout, container, false);

		String guideImgResName = "drawable/start_guide_" + addZero(guidePageNum);
		// getIdentifier resolves a name such as "drawable/start_guide_03" in this app's package
		// and returns 0 when no drawable has that name.
		int imageResourceId = getResources().getIdentifier(guideImgResName, null, getActivity().getPackageName());

		// With no match the ImageView keeps whatever the layout gives it, and the view is still
		// returned.
		if (imageResourceId != 0) {
			Drawable image = getResources().getDrawable(imageResourceId);

			ImageView imageView = (ImageView) rootView.findViewById(R.id.img_guide_page);
			imageView.setImageDrawable(image);
		}

		return rootView;
	}

	/**
	 * Must be called before the view is created, because onCreateView reads the page number.
	 */
	public void setParams(Context context, int pageNum) {

		this.guidePageNum = pageNum;

	}
	
	/**
	 * Pads one-digit numbers to two digits: 3 gives "03", while 12 stays "12".
	 */
	private String addZero(int num){
		return (num >= 10) ? String.valueOf(num) : "0"+ num;
	}

}
