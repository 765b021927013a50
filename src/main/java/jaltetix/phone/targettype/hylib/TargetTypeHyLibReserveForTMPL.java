/*
 * Fragment screen for reserving one or more items of a title: onCreate reads the title, hint,
 * action URL and a serialized list of field descriptors from its arguments, and setView fills the
 * labels, a pickup spinner and a multi-choice item list from those descriptors. Choosing menu item
 * 1 gathers the title id, the chosen pickup option and the selected items into a parameter string,
 * which sendDataToServer appends to the action and passes to onClickMoreAction. The spinner
 * listener writes ksCodeSelect and sendDataToServer reads it. The checkbox listener relabels
 * menuItem, which onCreateOptionsMenu creates.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.template.MultiChoiceListViewAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TargetTypeHyLibReserveForTMPL extends TargetTypeHyLibPage {
	/**
	 * Keys compared with the "name" entry of each field map by getFieldMap and getOptionList. They
	 * are also used as the parameter names in the request.
	 */
	private final String FIEILD_TITLEID = "titleId";
	private final String FIEILD_TITLE = "title";
	private final String FIEILD_AUTHOR = "anthor";
	private final String FIEILD_PICKUPKSCODE = "pickupksCode";
	private final String FIEILD_ITEMID = "itemId";

	private final String FIELD_OPERATION_HINT = "operationHint";

	/**
	 * Each element holds a "field" map (name, defaultValue and, for items, multiValueSeperator)
	 * and may hold an "option" list of maps with "text" and "value".
	 */
	private ArrayList<Map<String, Object>> data;
	private String action;
	private View contentView;
	private String title, operationHint;
	private TextView txtOperationHint, reservBookGetsite;
	private String defaultCode;
	private List<Map<String, String>> itemOptionList;
	private List<Map<String, String>> ksCodeOptionList;
	private ArrayList<String> ksCodeOptionListText;
	private ArrayList<String> ksCodeOptionListValue;
	protected Spinner ksCodeSpinner;
	/**
	 * ksCodeDefault is the option index whose value matches the default code, and ksCodeSelect is
	 * the spinner's current index. Both start at 0, so when no option matches, the first option
	 * counts as the default.
	 */
	private int ksCodeDefault = 0, ksCodeSelect = 0;
	private MultiChoiceListViewAdapter multiChoiceListViewAdapter;
	private ActionMode mMode;
	private MenuItem menuItem;
	/**
	 * Lets the list height be computed once per created view. onCreateView resets it so a
	 * recreated view is measured again.
	 */
	private boolean listViewHeightAdjusted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		title = bundle.getString("title");
		operationHint = bundle.getString("operationHint");
		action = bundle.getString(ConstantClass.XML_ATTRIBUTE_ACTION);
		// Unchecked cast. The lookup helpers treat a null list as having no fields.
		data = (ArrayList<Map<String, Object>>) bundle.getSerializable("data");
		setHasOptionsMenu(true);
		getSherlockActivity().getSupportActionBar().setSubtitle(null);
		MainTabActivity.setNavBarTitle(title);
		getSherlockActivity().setTitle(title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Clears any views the container already holds before this layout is inflated into it.
		container.removeAllViews();

		contentView = inflater.inflate(R.layout.hylib_reserve_for_tpml,
				container, false);

		listViewHeightAdjusted = false;
		setView();

		return contentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The title is the selection count followed by the page title. It starts at "0", and the
		// checkbox listener rewrites it, so 3 selected items with title "X" give "3X".
		menuItem = menu.add(Menu.NONE, 1, Menu.NONE, "0" + title);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(Menu.NONE, 2, Menu.NONE, "取消").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Submitting needs the item adapter to exist and at least one checked item. If the pickup
		// index differs from the default index, a dialog asks whether to make the choice the
		// default, and "yes" sends updateDefault.
		if (item.getItemId() == 1) {
			if (multiChoiceListViewAdapter != null
					&& multiChoiceListViewAdapter.getSelectCount() != 0) {
				if (ksCodeSelect != ksCodeDefault) {
					new AlertDialog.Builder(getActivity())
							.setMessage(
									"您選擇的取書館與預設取書館不相同，是否設定為預設取書館？")
							.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											sendDataToServer(true);
										}
									})
							.setNegativeButton("否",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											sendDataToServer(false);
										}
									}).show();
				} else {
					sendDataToServer(false);
				}
			} else {
				// Reached when there were no item options (the adapter stays null) or nothing is
				// checked.
				new AlertDialog.Builder(getActivity())
						.setMessage("請選擇需要的卷期")
						.setPositiveButton(R.string.common_confirm, null).show();
			}
		} else if (item.getItemId() == 2) {
			// Restores the header image first, because the checkbox listener may have replaced the
			// action bar background before the page is popped.
			resetNavigationBar();
			getActivity().getSupportFragmentManager().popBackStack();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Precondition: the titleId field and a non-empty pickup option list must be present, since
	 * their values are read without null checks. The updateDefault pair, when requested, comes
	 * before the other pairs.
	 */
	private void sendDataToServer(boolean isUpdateDefault) {
		StringBuffer parameter = new StringBuffer();
		if (isUpdateDefault) {
			parameter.append("&parameter=updateDefault:T");
		}
		Map<String, String> titleIdMap = getFieldMap(FIEILD_TITLEID);
		parameter.append("&parameter=" + FIEILD_TITLEID + ":"
				+ titleIdMap.get("defaultValue").toString());
		parameter.append("&parameter=" + FIEILD_PICKUPKSCODE + ":"
				+ ksCodeOptionList.get(ksCodeSelect).get("value").toString());
		parameter.append("&parameter=" + FIEILD_ITEMID + ":"
				+ multiChoiceListViewAdapter.getSelectResult());

		// Each value is appended as its own "&parameter=name:value" pair to the action URL. With
		// titleId 123, pickup code A and result "1,2" this gives action +
		// "&parameter=titleId:123&parameter=pickupksCode:A&parameter=itemId:1,2".
		String actionUrl = action + parameter.toString();
		// Hands the built URL and the page title to the inherited onClickMoreAction.
		this.onClickMoreAction(actionUrl, title);
	}

	private void setView() {
		GradientDrawable getGradientDrawable;
		LinearLayout infoWrapper = (LinearLayout) contentView
				.findViewById(R.id.infoWrapper);
		// Rounded light-gray box with a 20-pixel corner radius behind the info block.
		getGradientDrawable = new GradientDrawable();
		getGradientDrawable.setCornerRadius(20);
		getGradientDrawable.setStroke(1, Color.LTGRAY);
		getGradientDrawable.setColor(Color.LTGRAY);
		infoWrapper.setBackgroundDrawable(getGradientDrawable);

		txtOperationHint = (TextView) contentView
				.findViewById(R.id.txt_operation_hint);
		// With no hint argument, the layout's own text stays.
		if (operationHint != null) {
			txtOperationHint.setText(operationHint);
		}

		TextView reservBookTitle = (TextView) contentView
				.findViewById(R.id.reserv_book_title);
		Map<String, String> titleMap = getFieldMap(FIEILD_TITLE);
		if (titleMap != null && titleMap.get("defaultValue") != null) {
			reservBookTitle.setText(titleMap.get("defaultValue"));
		}

		TextView reservBookAuth = (TextView) contentView
				.findViewById(R.id.reserv_book_auth);
		Map<String, String> authMap = getFieldMap(FIEILD_AUTHOR);
		if (authMap != null && authMap.get("defaultValue") != null) {
			reservBookAuth.setText(authMap.get("defaultValue"));
		}

		reservBookGetsite = (TextView) contentView
				.findViewById(R.id.reserv_book_getsite);
		// If the field or its default is missing, defaultCode keeps its earlier value (null at
		// first), and no option will match it.
		Map<String, String> ksCodeMap = getFieldMap(FIEILD_PICKUPKSCODE);
		if (ksCodeMap != null && ksCodeMap.get("defaultValue") != null) {
			defaultCode = ksCodeMap.get("defaultValue");
		}
		String dispDefaultCodeText = "";
		ksCodeOptionListText = new ArrayList<String>();
		ksCodeOptionListValue = new ArrayList<String>();
		Map<String, String> opt;
		ksCodeOptionList = getOptionList(FIEILD_PICKUPKSCODE);
		if (ksCodeOptionList != null) {
			// Builds the text and value lists in option order so that a spinner position indexes
			// ksCodeOptionList directly. If several options match the default, the last one wins.
			// Options [A, B, C] with default B give ksCodeDefault 1, and B's text is shown.
			for (int j = 0; j < ksCodeOptionList.size(); j++) {
				opt = ksCodeOptionList.get(j);
				// Every option must carry a "value" entry or this call fails.
				if (opt.get("value").equals(defaultCode)) {
					dispDefaultCodeText = opt.get("text");
					ksCodeDefault = j;
				}
				ksCodeOptionListText.add(opt.get("text").toString());
				ksCodeOptionListValue.add(opt.get("value").toString());
			}
		}
		reservBookGetsite.setText(dispDefaultCodeText);

		ksCodeSpinner = (Spinner) contentView
				.findViewById(R.id.reserv_book_choose_spinner);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				ksCodeOptionListText.toArray(new String[0]));
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ksCodeSpinner.setAdapter(dataAdapter);
		ksCodeSpinner.setSelection(ksCodeDefault);
		ksCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// sendDataToServer reads this index, and onOptionsItemSelected compares it with
				// ksCodeDefault.
				ksCodeSelect = position;
				Map<String, String> opt = ksCodeOptionList.get(position);
				reservBookGetsite.setText(opt.get("text").toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		Button reservBookChooseSiteBtn = (Button) contentView
				.findViewById(R.id.reserv_book_choose_site_btn);
		reservBookChooseSiteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Gives a second control that opens the spinner's choice list.
				ksCodeSpinner.performClick();
			}
		});

		// When item options exist, this field must also exist and carry multiValueSeperator,
		// because both are read without null checks.
		Map<String, String> itemMap = getFieldMap(FIEILD_ITEMID);
		itemOptionList = getOptionList(FIEILD_ITEMID);
		if (itemOptionList != null) {
			final ListView chooseVolumnListView = (ListView) contentView
					.findViewById(R.id.chooseVolumnListView);
			multiChoiceListViewAdapter = new MultiChoiceListViewAdapter(
					getActivity());
			multiChoiceListViewAdapter.setDataList(itemOptionList);
			multiChoiceListViewAdapter.setMultiValueSeperator(itemMap.get(
					"multiValueSeperator").toString());
			multiChoiceListViewAdapter
					.setOnCheckBoxClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							menuItem.setTitle(multiChoiceListViewAdapter
									.getSelectCount() + title);
							// Any selection paints the action bar a solid dark color. Clearing all
							// selections brings back the header image.
							if (multiChoiceListViewAdapter.getSelectCount() > 0) {
								getSherlockActivity()
										.getSupportActionBar()
										.setBackgroundDrawable(
												getColorGradientDrawable(
														"#002e3e", "#002e3e",
														0, 0));
							} else {
								resetNavigationBar();
							}
						}
					});

			chooseVolumnListView.setAdapter(multiChoiceListViewAdapter);
			LinearLayout layout = (LinearLayout) contentView
					.findViewById(R.id.hylib_reserve_for_tpml_layout);
			// Height adjustment waits for a layout pass because it needs contentView's width. The
			// listener removes itself after its first call, and the version check picks the
			// removal method name available on the running API level.
			ViewTreeObserver vto = chooseVolumnListView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (!listViewHeightAdjusted) {
						listViewHeightAdjusted = true;
						adjustListViewHeight(chooseVolumnListView);
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						chooseVolumnListView.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					} else {
						chooseVolumnListView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				}
			});
		}
	}

	/**
	 * Sums the measured height of every row and adds 40dp plus the dividers, then sets that as the
	 * list's height so all rows fit. With density 2, a width of 720, three 100px rows and a 2px
	 * divider: desiredWidth = 620 and height = 300 + 80 + 4 = 384.
	 */
	private void adjustListViewHeight(ListView chooseVolumnListView) {
		int totalHeight = 0;
		double magicNumber = 40;
		double paddingNumber = 50;
		double density = getResources().getDisplayMetrics().density;
		Log.d("mydebug", "contentView.getWidth() = " + contentView.getWidth());
		int desiredWidth = contentView.getWidth();
		Log.d("mydebug",
				"multiChoiceListViewAdapter.getCount() = "
						+ multiChoiceListViewAdapter.getCount());
		Log.d("mydebug", "desiredWidth = " + desiredWidth);
		// The 50dp of padding is converted to pixels before it is subtracted from the available
		// width.
		desiredWidth -= (int) (paddingNumber * density);

		for (int i = 0; i < multiChoiceListViewAdapter.getCount(); i++) {
			// Passing a null convertView makes the adapter build a fresh row each time.
			View listItem = multiChoiceListViewAdapter.getView(i, null,
					chooseVolumnListView);
			// Gives each row wrap-content layout params before it is measured.
			if (listItem instanceof ViewGroup) {
				listItem.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			listItem.setId(i);
			// An exact width lets wrapped text report its real height, and an unspecified height
			// lets the row take its natural size.
			listItem.measure(
					View.MeasureSpec.makeMeasureSpec(desiredWidth,
							View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int itemHeight = listItem.getMeasuredHeight();
			Log.d("mydebug", "itemHeight = " + itemHeight);
			totalHeight += itemHeight;
		}
		
		// Compound assignment casts the double result back to int, so fractional pixels are
		// dropped.
		totalHeight += magicNumber * density;
		// Count minus one dividers. With zero rows this term is minus one divider height.
		totalHeight += chooseVolumnListView.getDividerHeight()
				* (multiChoiceListViewAdapter.getCount() - 1);
		Log.d("mydebug", "finally, totalHeight = " + totalHeight);
		ViewGroup.LayoutParams params = chooseVolumnListView.getLayoutParams();
		params.height = totalHeight;

		chooseVolumnListView.setLayoutParams(params);
	}

	/**
	 * Loads the header image from assets. On IOException it only logs, and the bar keeps its
	 * current background.
	 */
	private void resetNavigationBar() {
		try {
			getSherlockActivity().getSupportActionBar().setBackgroundDrawable(
					Drawable.createFromStream(getActivity().getAssets().open(
							"tpml/images/header.png"), null));
		} catch (IOException e) {
			Log.e("de", "" + e.toString());
		}
	}

	/**
	 * Builds a top-to-bottom gradient from col1 to col2 with the stroke drawn in col2. Same colors
	 * with zero corner and stroke, as used above, give a flat fill. Color.parseColor throws
	 * IllegalArgumentException on strings it cannot parse.
	 */
	public static GradientDrawable getColorGradientDrawable(String col1,
			String col2, int corner, int stroke) {
		int cl1 = Color.parseColor(col1);
		int cl2 = Color.parseColor(col2);
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { cl1, cl2 });
		grad.setCornerRadius(corner);
		grad.setStroke(stroke, cl2);
		return grad;
	}

	/**
	 * Linear search returning the first field map whose name matches. It skips entries without a
	 * field and returns null for null data or no match. Every field map must have a "name".
	 */
	private Map<String, String> getFieldMap(String name) {
		Map<String, String> m;
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				m = (Map<String, String>) data.get(i).get("field");
				if (m != null) {
					if (((String) m.get("name")).toString().equals(name)) {
						return m;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same search as getFieldMap, but returns that entry's "option" list, which may itself be
	 * null.
	 */
	private List<Map<String, String>> getOptionList(String name) {
		List<Map<String, String>> optionList;
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				Map<String, String> m = (Map<String, String>) data.get(i).get(
						"field");
				if (m != null) {
					if (m.get("name").toString().equals(name)) {
						optionList = (List<Map<String, String>>) data.get(i)
								.get("option");
						return optionList;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Hides the soft keyboard if a view has focus, then leaves the page by popping the back stack.
	 */
	@Override
	protected void toLoadData() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getActivity().getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		getActivity().getSupportFragmentManager().popBackStack();
	}
}
