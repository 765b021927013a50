/*
 * Opens the app's SQLite database, creating a SpecifiedBook table on first open with an integer
 * scId primary key, course, department and teacher text columns, and an integer book count.
 */
package jaltetix.phone.targettype.hylib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HylibDataBaseHelper extends SQLiteOpenHelper {

	private static final int _DB_VERSION = 1;
	private static final String _DB_DATABASE_NAME = "appdb.db";

	/**
	 * Uses the fixed file name and version 1. SQLiteOpenHelper runs onCreate only when that
	 * database file does not exist yet.
	 */
	public HylibDataBaseHelper(Context context) {
		super(context, _DB_DATABASE_NAME, null, _DB_VERSION);
	}

	public HylibDataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE Table SpecifiedBook" + "(scId INTEGER PRIMARY KEY," + "courseName TEXT,"
				+ "department TEXT," + "teacherName TEXT," + "numOfBooks INTEGER" + ")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
