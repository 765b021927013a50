/*
 * Shows the rows of the local SpecifiedBook table as an expandable list, grouped by the column
 * named in the "type" argument. onCreate copies the fragment arguments into fields. onCreateView
 * inflates the layout and calls toLoadData, which fills the shared groups and childs lists from
 * the database and then hands them to TargetTypeHyLibGroupAdapter. The two lists run in parallel:
 * entry i of childs holds the rows under group i. Tapping a row opens TargetTypeHyLibLp in the tab
 * content area, with that row's scId as the query parameter.
 */
package jaltetix.phone.targettype.hylib;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.SearchView;

import jaltetix.phone.domain.hylib.User;
import jaltetix.phone.gip.ConstantClass;
import jaltetix.phone.gip.GetXmlRoot;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.hylib.asyncTask.SpecialClassInfoSynchronizeTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TargetTypeHyLibGroup extends TargetTypeHyLibPage {

	private GetXmlRoot getRoot;
	private static Element root;
	private NodeList nodes;
	private String targetId, Node1Id, menutype, targetType, text;
	/**
	 * Column used for grouping, pasted straight into the SQL text, so it must name a column of
	 * SpecifiedBook. Only "courseName", "department" and "teacherName" give groups an image and
	 * children a title and subtitle.
	 */
	String type;
	private View contentView = null;
	private Bundle bundle = new Bundle();
	private User user;
	private SpecialClassInfoSynchronizeTask tsk;
	Map<Integer, Object> item = new HashMap<Integer, Object>();
	/**
	 * Each load method builds these again; index i of groups matches index i of childs, and both
	 * the adapter and the child click handler rely on that.
	 */
	List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
	List<List<Map<String, String>>> childs = new ArrayList<List<Map<String, String>>>();
	SearchView searchView;
	private HylibDataBaseHelper mHelper;
	private SQLiteDatabase mDB;
	private Cursor cursor;
	private Cursor childCursor;
	String groupQuery;
	String childQuery;

	/**
	 * Reads every display and query setting from the fragment arguments, so the fragment must be
	 * created with setArguments; text becomes the title and type picks the grouping column.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConstantClass.showLog("TargetTypeHyLibGroup", "onCreate");
		Bundle bundle = getArguments();
		Node1Id = bundle.getString(ConstantClass.XML_ATTRIBUTE_ID);// 接收按鈕指定ID
		menutype = bundle.getString(ConstantClass.XML_ATTRIBUTE_MENUTYPE);
		targetType = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETTYPE);
		targetId = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETID);
		text = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
		type = bundle.getString("type");
		ConstantClass.showLog("type",type);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Clears what the container already shows so this page takes its place; the view is
		// inflated unattached because the fragment manager attaches the returned view.
		container.removeAllViews();
		contentView = inflater.inflate(R.layout.expandlist, container, false);
		// Loads synchronously before returning; contentView must already be inflated, because
		// setExpandableListView looks up the list inside it.
		toLoadData();
		MainTabActivity.setNavBarTitle(text); // 設定Top Bar 文字
		getSherlockActivity().setTitle(text); // 設定ActionBar 文字
		getSherlockActivity().getSupportActionBar().setSubtitle(null);// 關閉Subtitle
		return contentView;

	}

	// 從資料庫取得Group以及Child資料
	private void getXmlGroupData() {
		// Fresh lists on each call, so a reload never appends to earlier results.
		groups = new ArrayList<Map<String, String>>();
		childs = new ArrayList<List<Map<String, String>>>();
		mHelper = new HylibDataBaseHelper(getActivity());
		mDB = mHelper.getWritableDatabase();
		// One group per distinct value of the grouping column; with type "department" there is one
		// group for each department in the table.
		groupQuery = "SELECT DISTINCT " + type + " FROM SpecifiedBook";
		cursor = mDB.rawQuery(groupQuery, null);
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			Map<String, String> group_data = new HashMap<String, String>();
			ConstantClass.showLog("groupName", cursor.getString(0) + "");
			String groupName = cursor.getString(0);
			group_data.put("group", groupName);

			if (type.equals("courseName")) {
				group_data.put("image", "images/class.gif");
			} else if (type.equals("department")) {
				group_data.put("image", "images/department.gif");
			} else if (type.equals("teacherName")) {
				group_data.put("image", "images/teacher.gif");
			}
			groups.add(group_data);
			// The outer cursor moves on before the child query runs, but groupName was already
			// read, so the query still uses the current group.
			cursor.moveToNext();

			// Children are all rows whose grouping column equals the group name, bound as a
			// parameter.
			childQuery = "SELECT * FROM SpecifiedBook WHERE " + type + "=?";
			ConstantClass.showLog("childQuery",childQuery);
			childCursor = mDB.rawQuery(childQuery, new String[] { String.valueOf(groupName) });
			childCursor.moveToFirst();
			List<Map<String, String>> child = new ArrayList<Map<String, String>>();
			while (childCursor.isAfterLast() == false) {
				Map<String, String> child_data = new HashMap<String, String>();
				ConstantClass.showLog("childName",childCursor.getString(0)+"");
				String childName = childCursor.getString(1) + ","
						+ childCursor.getString(2);
				// Column 0 is stored as scId and column 4 as numOfBooks for every type. Which of
				// columns 1 to 3 become title and subtitle depends on type: courseName uses 2 and
				// 3, department 1 and 3, teacherName 1 and 2. Any other type leaves children
				// without them.
				if (type.equals("courseName")) {
					child_data.put("title", childCursor.getString(2));
					child_data.put("subtitle", childCursor.getString(3));
				} else if (type.equals("department")) {
					child_data.put("title", childCursor.getString(1));
					child_data.put("subtitle", childCursor.getString(3));
				} else if (type.equals("teacherName")) {
					child_data.put("title", childCursor.getString(1));
					child_data.put("subtitle", childCursor.getString(2));
				}
				child_data.put("scId", childCursor.getString(0));
				child_data.put("numOfBooks", childCursor.getString(4));
				child.add(child_data);
				childCursor.moveToNext();
			}
			// Added after the inner loop even when it found no rows, which keeps childs the same
			// length as groups.
			childs.add(child);
			childCursor.close();
		}
		cursor.close();
		// Closing here means each load opens its own helper and connection.
		mDB.close();
	}

	/**
	 * Groups the same way as getXmlGroupData, but only over rows whose courseName, department or
	 * teacherName contains keyword; "math" becomes the pattern "%math%", bound three times. Groups
	 * built here carry no image entry. The cursors are locals, so the cursor fields closed in
	 * onDestroy are not these.
	 */
	private void getSearchGroupData(String keyword) {
		groups = new ArrayList<Map<String, String>>();
		childs = new ArrayList<List<Map<String, String>>>();
		mHelper = new HylibDataBaseHelper(getActivity());
		mDB = mHelper.getWritableDatabase();
		String likeKeyword = "%" + keyword + "%";
		groupQuery = "SELECT DISTINCT " + type + " FROM SpecifiedBook "
				+ "WHERE courseName LIKE ?"
				+ " or department LIKE ?"
				+ " or teacherName LIKE ?";
		Cursor cursor = mDB.rawQuery(groupQuery, new String[] { likeKeyword, likeKeyword, likeKeyword });
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			Map<String, String> group_data = new HashMap<String, String>();
			ConstantClass.showLog("groupName", cursor.getString(0) + "");
			String groupName = cursor.getString(0);
			group_data.put("group", groupName);
			groups.add(group_data);
			cursor.moveToNext();

			// The child filter repeats the keyword test, so a group lists only matching rows, not
			// every row that shares its value.
			childQuery = "SELECT * FROM SpecifiedBook WHERE " + type + "=?"
					+ " and (courseName LIKE ?"
					+ " or department LIKE ?"
					+ " or teacherName LIKE ?)";
			ConstantClass.showLog("childQuery",childQuery);
			Cursor childCursor = mDB.rawQuery(childQuery,
					new String[] { String.valueOf(groupName), likeKeyword, likeKeyword, likeKeyword });
			childCursor.moveToFirst();
			List<Map<String, String>> child = new ArrayList<Map<String, String>>();
			while (childCursor.isAfterLast() == false) {
				Map<String, String> child_data = new HashMap<String, String>();
				ConstantClass.showLog("childName",childCursor.getString(0)+"");
				String childName = childCursor.getString(1) + ","
						+ childCursor.getString(2);
				if (type.equals("courseName")) {
					child_data.put("title", childCursor.getString(2));
					child_data.put("subtitle", childCursor.getString(3));
				} else if (type.equals("department")) {
					child_data.put("title", childCursor.getString(1));
					child_data.put("subtitle", childCursor.getString(3));
				} else if (type.equals("teacherName")) {
					child_data.put("title", childCursor.getString(1));
					child_data.put("subtitle", childCursor.getString(2));
				}
				child_data.put("scId", childCursor.getString(0));
				child_data.put("numOfBooks", childCursor.getString(4));
				child.add(child_data);
				childCursor.moveToNext();
			}
			childs.add(child);
			childCursor.close();
		}

		cursor.close();
		mDB.close();
	}

	/**
	 * Multiplies by the screen density and adds 0.5 before truncating, which rounds to the nearest
	 * pixel; at density 2.0, 35 gives 70.5 and returns 70.
	 */
	public int GetDipsFromPixel(float pixels) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (pixels * scale + 0.5f);
	}

	// 將取得的資料加入到TargetTypeHyLibGroupAdapter
	private void setExpandableListView() {
		// Expects contentView to hold the inflated layout and groups and childs to be loaded
		// already.
		ExpandableListView elv = (ExpandableListView) contentView.findViewById(R.id.mExpandableListView);
		TargetTypeHyLibGroupAdapter viewAdapter = new TargetTypeHyLibGroupAdapter(
				getActivity(), groups, childs);

		elv.setAdapter(viewAdapter);
		// 調整image Group位置
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// Puts the expand indicator near the right edge, from 35 to 5 density units in from it; on
		// a 1080-pixel screen at density 2.0 that is 1010 to 1070.
		elv.setIndicatorBounds(screenWidth - GetDipsFromPixel(35), screenWidth
				- GetDipsFromPixel(5));

		int groupCount = viewAdapter.getGroupCount();

		// Only the first group starts expanded; the count check keeps expandGroup(0) from running
		// on an empty list.
		if (groupCount > 0) {
			for (int i = 0; i < 1; i++) {
				elv.expandGroup(i);
			}
		}

		elv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
			}
		});
		// 點選child時，開啟該scId的書目查詢結果頁
		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				ConstantClass.showLog("group",
						"" + String.valueOf(childs.get(groupPosition)));
				ConstantClass.showLog(
						"childs",
						""
								+ String.valueOf(childs.get(groupPosition).get(
										childPosition)));
				// Replaces the tab content and records the change on the back stack, so Back
				// returns to this grouped list.
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putString(ConstantClass.XML_ATTRIBUTE_NEEDLOGIN, "false");
				bundle.putString("method", "SClassBookSearchHoldResult");
				bundle.putString("module", "BookSearchModel");
				// The results page receives the row's scId in the form "&parameter=scId:<scId>".
				bundle.putString("tmpParams", "&parameter=scId:"+ childs.get(groupPosition).get(childPosition).get("scId"));
				// The tapped row's title becomes the heading text of the next page.
				bundle.putString("text", childs.get(groupPosition).get(childPosition).get("title"));

				Fragment newFragment = new TargetTypeHyLibLp();

				if (newFragment != null) {
					newFragment.setArguments(bundle);
					ft.replace(R.id.realtabcontent, newFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				}

				// Returning false reports the click as not consumed.
				return false;

			}
		});

	}

	protected void toLoadData() {
		getXmlGroupData();
		setExpandableListView();
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d("mydebug", "getSherlockActivity().getSupportActionBar()"+getSherlockActivity().getSupportActionBar());
		Log.d("mydebug", "getSherlockActivity().getSupportActionBar().getThemedContext()"+getSherlockActivity().getSupportActionBar().getThemedContext());
	}

	/**
	 * Closes the cursor fields if a load left them set, before the framework teardown in
	 * super.onDestroy.
	 */
	public void onDestroy() {
		if (childCursor != null)
			childCursor.close();
		if (cursor != null)
			cursor.close();
		super.onDestroy();
	}

}
