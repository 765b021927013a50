package jaltetix.phone.targettype;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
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
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.rss.DataBaseHelper;
import jaltetix.phone.rss.RSSFeed;
import jaltetix.phone.rss.RSSHandler;
import jaltetix.phone.rss.RSSItem;
import jaltetix.phone.rss.ShowRSSContent;
import jaltetix.phone.utils.HttpConnectionFactory;

/**
 * The items of the RSS feed at the argument targetFeed. The feed is fetched when there is a network
 * and kept in appdb.db (RSS_feeds, RSS_content), so the list also shows offline and remembers which
 * items were read. A tap opens the item in ShowRSSContent; a long press marks it read or favourite.
 */
public class TargetTypeRss extends Fragment {

	private static final String[] MARKS = { "標示為已讀", "加入我的最愛" };

	private String targetFeed, text;
	private View contentView;
	private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		targetFeed = bundle.getString(ConstantClass.XML_ATTRIBUTE_TARGETFEED);
		text = bundle.getString(ConstantClass.XML_ATTRIBUTE_TEXT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.list, container, false);
		MainTabActivity.setNavBarTitle(text);
		new LoadFeedTask().execute();
		return contentView;
	}

	private class LoadFeedTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			SQLiteDatabase db = new DataBaseHelper(getActivity()).getWritableDatabase();
			try {
				if (ConstantClass.haveInternet(getActivity())) {
					RSSFeed feed = fetch();
					if (feed != null) {
						store(db, feed);
					}
				}
				readRows(db);
			} finally {
				db.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (getActivity() != null) {
				setListView();
			}
		}
	}

	private RSSFeed fetch() {
		try {
			InputStream is = new HttpConnectionFactory().getHttpConnectionInputStream(targetFeed);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser saxParser = factory.newSAXParser();
			RSSHandler handler = new RSSHandler(getActivity(), true);
			InputSource inputSource = new InputSource(is);
			inputSource.setEncoding("UTF-8");
			saxParser.parse(inputSource, handler);
			is.close();
			return handler.getFeed();
		} catch (Exception e) {
			ConstantClass.showLog("TargetTypeRss", "fetch failed: " + e);
			return null;
		}
	}

	/** Keeps the feed and its new items; items already stored keep their read state. */
	private void store(SQLiteDatabase db, RSSFeed feed) {
		ContentValues feedValues = new ContentValues();
		feedValues.put("title", feed.getTitle());
		feedValues.put("description", feed.getDescription());
		feedValues.put("publisher", feed.getPublisher());
		feedValues.put("last_update", feed.getLastBuildDate());
		long rssid = findFeedId(db);
		if (rssid < 0) {
			feedValues.put("url", targetFeed);
			rssid = db.insert("RSS_feeds", null, feedValues);
		} else {
			db.update("RSS_feeds", feedValues, "rssid = ?", new String[] { String.valueOf(rssid) });
		}
		for (RSSItem item : feed.getItemList()) {
			ContentValues values = new ContentValues();
			values.put("rssid", rssid);
			values.put("guid", item.getGuid() != null ? item.getGuid() : item.getLink());
			values.put("title", item.getTitle());
			values.put("description", item.getDescription() != null ? item.getDescription() : "");
			values.put("link", item.getLink());
			values.put("pubdate", item.getPubDate());
			db.insertWithOnConflict("RSS_content", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	private long findFeedId(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT rssid FROM RSS_feeds WHERE url = ?", new String[] { targetFeed });
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	private void readRows(SQLiteDatabase db) {
		rows.clear();
		Cursor c = db.rawQuery("SELECT c.rssid, c.guid, c.title, c.description, c.pubdate, c.is_read"
				+ " FROM RSS_content c JOIN RSS_feeds f ON c.rssid = f.rssid WHERE f.url = ? ORDER BY c.rowid",
				new String[] { targetFeed });
		try {
			while (c.moveToNext()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("rssid", c.getString(0));
				row.put("guid", c.getString(1));
				row.put("title", c.getString(2));
				row.put("description", c.getString(3));
				row.put("right_footer", c.getString(4));
				row.put("is_read", c.getString(5));
				row.put("image", "");
				rows.add(row);
			}
		} finally {
			c.close();
		}
	}

	private void setListView() {
		ListView listView = (ListView) contentView.findViewById(R.id.listView);
		listView.setAdapter(ConstantClass.getListPageAdapter(getActivity(), "t1", rows, null));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> row = rows.get(position);
				row.put("is_read", "true");
				Bundle args = new Bundle();
				args.putString("title", (String) row.get("title"));
				args.putString("rssid", (String) row.get("rssid"));
				args.putString("guid", (String) row.get("guid"));
				args.putString("pubdate", (String) row.get("right_footer"));
				args.putString("description", (String) row.get("description"));
				Fragment newFragment = new ShowRSSContent();
				newFragment.setArguments(args);
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.realtabcontent, newFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(getActivity()).setItems(MARKS, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mark(rows.get(position), which == 0 ? "is_read" : "is_favorite");
					}
				}).show();
				return true;
			}
		});
	}

	/** Marks the item read or favourite, as ShowRSSContent writes the read state. */
	private void mark(Map<String, Object> row, String column) {
		SQLiteDatabase db = new DataBaseHelper(getActivity()).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(column, "true");
		db.update("RSS_content", values, "rssid = ? AND guid = ?",
				new String[] { (String) row.get("rssid"), (String) row.get("guid") });
		db.close();
		row.put(column, "true");
		((BaseAdapter) ((ListView) contentView.findViewById(R.id.listView)).getAdapter()).notifyDataSetChanged();
	}
}
