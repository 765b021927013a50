/*
 * Shows a one-line summary of a multi-choice list and lets the user change the choice in a dialog.
 * setItems stores items, allText and listener, marks every entry selected and calls showSelection.
 * showSelection replaces the spinner's adapter with a single-entry one that holds the summary
 * text. performClick opens a dialog whose checkbox taps write straight into the shared selected
 * array. When the dialog is dismissed, it repaints the summary and hands that same array to the
 * listener. setItems must run before any tap or before getSelectedPositionList, since both read
 * the fields it fills.
 */
package jaltetix.phone.targettype.hylib;

import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * A spinner whose tap opens a multi-choice dialog. Every item starts selected. The spinner shows
 * allText while all are selected, else the selected texts joined by ", ". The listener hears the
 * choice each time the dialog closes.
 */
public class MultiSpinner extends Spinner {

	/**
	 * The listener receives the spinner's own selected array, not a copy, so any change it makes
	 * also changes what the spinner shows and reports.
	 */
	public interface MultiSpinnerListener {
		void onItemsSelected(boolean[] selected);
	}

	private List<String> items;
	private boolean[] selected;
	private String allText;
	private MultiSpinnerListener listener;

	public MultiSpinner(Context context) {
		super(context);
	}

	public void setItems(List<String> items, String allText, MultiSpinnerListener listener) {
		this.items = items;
		this.allText = allText;
		this.listener = listener;
		// The array length is fixed from items.size(), and showSelection reads items by the same
		// index, so the list must not change size afterwards.
		selected = new boolean[items.size()];
		for (int i = 0; i < selected.length; i++) {
			selected[i] = true;
		}
		showSelection();
	}

	/**
	 * Indices come back in ascending order: selected {true, false, true} gives [0, 2].
	 */
	public List<Integer> getSelectedPositionList() {
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				positions.add(i);
			}
		}
		return positions;
	}

	@Override
	public boolean performClick() {
		// The dialog starts with the current choice checked, because it is given the selected
		// array itself.
		new AlertDialog.Builder(getContext())
				.setMultiChoiceItems(items.toArray(new String[items.size()]), selected,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								// Each tap is stored at once, and no button rolls it back, so
								// closing the dialog any way keeps the changes.
								selected[which] = isChecked;
							}
						})
				.setPositiveButton(android.R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// The dismiss listener runs however the dialog closes (OK, back or an
						// outside tap), so the summary and the listener are updated after every
						// close.
						showSelection();
						listener.onItemsSelected(selected);
					}
				}).show();
		return true;
	}

	private void showSelection() {
		StringBuilder text = new StringBuilder();
		boolean all = true;
		// With items A, B and C where B is unchecked, the text is "A, C" and all is false. With
		// none checked it is the empty string. With an empty list or all checked, allText is
		// shown.
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(items.get(i));
			} else {
				all = false;
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, new String[] { all ? allText : text.toString() });
		setAdapter(adapter);
	}
}
