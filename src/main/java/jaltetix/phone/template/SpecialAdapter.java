/*
 * Colours each row by its position after SimpleAdapter has bound the row's data.
 */
package jaltetix.phone.template;

import java.util.List;
import java.util.Map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

/**
 * A SimpleAdapter whose rows alternate between two background colours.
 */
public class SpecialAdapter extends SimpleAdapter {

	private static final int[] ROW_COLORS = new int[] { 0xFFFFFFFF, 0xFFEAF2FB };

	public SpecialAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Row 0 gets the first colour, row 1 the second, and row 3 (3 % 2 = 1) the second again.
		// The colour is set on every call because a recycled convertView still carries the colour
		// of its previous position.
		view.setBackgroundColor(ROW_COLORS[position % ROW_COLORS.length]);
		return view;
	}
}
