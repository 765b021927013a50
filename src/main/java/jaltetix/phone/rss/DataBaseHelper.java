/*
 * Opens the SQLite file appdb.db at schema version 1 and defines two tables: RSS_feeds, one row
 * per feed with an autoincrement rssid, and RSS_content, one row per item keyed by the pair
 * (rssid, guid). onOpen looks for RSS_feeds in sqlite_master and runs onCreate itself when the
 * table is missing, so the tables exist even when the file was created without this helper's
 * onCreate.
 */
package jaltetix.phone.rss;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String _DB_DATABASE_NAME = "appdb.db";
	private static final int _DB_VERSION = 1;
	
	public DataBaseHelper(Context context) {
		super(context, _DB_DATABASE_NAME, null, _DB_VERSION);
	}

	public DataBaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL("CREATE TABLE RSS_feeds (rssid"
				+" integer  NOT NULL  PRIMARY KEY AUTOINCREMENT DEFAULT 0,url Varchar(255)  NOT NULL,"
				+"title Varchar(255),description Varchar(255),"
				+"last_update Timestamp  DEFAULT NULL,publisher Varchar(100) DEFAULT NULL)");
		
		// The composite key lets one guid appear under several feeds but only once per feed;
		// is_read and is_favorite start false.
		db.execSQL("CREATE TABLE RSS_content (rssid"
				+" integer  DEFAULT 0,guid Varchar(255) NOT NULL DEFAULT '',"
				+"title Varchar(255) DEFAULT '',description TEXT DEFAULT '',"
				+"link TEXT DEFAULT '',pubdate TEXT DEFAULT '',"
				+"is_read Boolean  DEFAULT false,  is_favorite Boolean DEFAULT false,  Primary Key("
				+"rssid, guid))");
	}

	/**
	 * HylibDataBaseHelper keeps its tables in the same appdb.db: when it made the file, onCreate
	 * never ran here, so the RSS tables are made on the first open instead.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { "RSS_feeds" });
		// moveToFirst is true only when the query returned a row, that is, when the table already
		// exists.
		boolean exists = cursor.moveToFirst();
		cursor.close();
		if (!exists) {
			// The check matters because the CREATE TABLE statements have no IF NOT EXISTS and
			// would throw if run on a file that already has the tables.
			onCreate(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
}
