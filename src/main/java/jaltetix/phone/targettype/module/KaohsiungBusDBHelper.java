/*
 * Opens a local SQLite database and sets up its schema. On first creation it makes four tables,
 * for stops, arrival estimates, nearest stops and searched results. An upgrade adds KSBUS_RELATED,
 * a copy of nearest stops left-joined to stop rows. onDeleteTable drops the four base tables and
 * rebuilds them empty through onCreate.
 */
package jaltetix.phone.targettype.module;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KaohsiungBusDBHelper extends SQLiteOpenHelper {
	
	/**
	 * SQLite does not enforce varchar lengths, so longer values are stored whole; every column
	 * apart from _id has text affinity.
	 */
	private final String CREATE_KAOHSIUNGBUS_STOP_TABLE = "create table if not exists KaohsiungBusSTOP" +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"ID varchar(10), " +
			"ProviderId varchar(20), " +
			"nameZh varchar(50), " +
			"gxcode varchar(10), " +		
			"ddesc varchar(50), " +
			"departureZh varchar(50), " +
			"destinationZh varchar(50) );";
	
	private final String CREATE_KAOHSIUNGBUS_ESTIMATE_TIME_TABLE = "create table if not exists KaohsiungBusEstimateTime" +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"Id varchar(10), " +
			"StopID varchar(20), " +
			"SID varchar(20), " +
			"StopName varchar(20), " +
			"GoBack varchar(5), " +	
			"seqNo varchar(5), " +
			"Value varchar(5), " +
			"comeTime varchar(10), " +
			"IVRNO varchar(10)," +
			"carId varchar(10), " +
			"EXTVoiceNo varchar(10) );";

	private final String CREATE_KAOHSIUNGBUS_NEAREST_STOP_TABLE = "create table if not exists KaohsiungBusnearestSTOP" +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"Id varchar(10), " +
			"routeId varchar(10), " +
			"nameZh varchar(50), " +
			"seqNo varchar(5), " +		
			"pgp varchar(5), " +
			"terminal varchar(5), " +
			"districtId varchar(5), " +
			"GoBack varchar(5), " +
			"latitude varchar(30)," +
			"longitude varchar(30), " +
			"EXTVoiceNO varchar(20) );";
	
	/**
	 * The left join keeps every nearest-stop row, with ID null when no stop's nameZh equals its
	 * routeId and one row per match when several do. Because this is create-as-select with if not
	 * exists, rows are copied only when the table is first made, and later runs change nothing.
	 */
	private final String CREATE_KSBUS_RELATED_TABLE = "create table if not exists KSBUS_RELATED as "
		  	      + "select B.ID, A.Id as Id_1,  A.routeId, A.nameZh, A.EXTVoiceNo  "
		  	      + "from KaohsiungBusnearestSTOP A "
		  	      + " left join KaohsiungBusSTOP B On A.routeId=B.nameZh; ";
	
	/**
	 * Same copy, but routeId is matched against the stop ID column; whichever of the two
	 * statements runs first decides the table's contents.
	 */
	private final String CREATE_KSBUS_RELATED_TABLE_test = "create table if not exists KSBUS_RELATED as "
		  	      + "select B.ID, A.Id as Id_1,  A.routeId, A.nameZh, A.EXTVoiceNo  "
		  	      + "from KaohsiungBusnearestSTOP A "
		  	      + " left join KaohsiungBusSTOP B On A.routeId=B.ID; ";

	
	private final String CREATE_SEARCHED_KAOHSIUNGBUS_NEAREST_STOP_TABLE = "create table if not exists ResultKaohsiungBusnearestSTOP" +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"Id varchar(10), " +
			"routeId varchar(10), " +
			"nameZh varchar(50), " +
			"seqNo varchar(5), " +		
			"GoBack varchar(5), " +
			"latitude varchar(30)," +
			"longitude varchar(30), " +
			"EXTVoiceNO varchar(20), " +
			"distance varchar (20)," +
			"comeTime varchar(20) );";

	
	private static final String _DB_DATABASE_NAME = "KaohsiungBus.db";
	/**
	 * With version 1, a fresh install runs onCreate alone; SQLiteOpenHelper calls onUpgrade only
	 * when a version higher than the stored one is requested.
	 */
	private static final int _DB_VERSION		  = 1;

	public KaohsiungBusDBHelper(Context context) {
		super(context, _DB_DATABASE_NAME, null, _DB_VERSION);

	}
	
	public KaohsiungBusDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		
	}

	/**
	 * SQLiteOpenHelper runs this once, when the database file is first created; KSBUS_RELATED is
	 * not made here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(CREATE_KAOHSIUNGBUS_ESTIMATE_TIME_TABLE);
		db.execSQL(CREATE_KAOHSIUNGBUS_STOP_TABLE);
		db.execSQL(CREATE_KAOHSIUNGBUS_NEAREST_STOP_TABLE);
		db.execSQL(CREATE_SEARCHED_KAOHSIUNGBUS_NEAREST_STOP_TABLE);

	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(CREATE_KSBUS_RELATED_TABLE);

	}
	
	public void onUpgrade_test(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(CREATE_KSBUS_RELATED_TABLE_test);

	}

	/**
	 * Dropping must come first, because the if-not-exists creates in onCreate would otherwise keep
	 * the old tables and their rows; the version arguments are ignored.
	 */
	public void onDeleteTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// 刪除舊有的資料表
		db.execSQL("DROP TABLE IF EXISTS KaohsiungBusSTOP");
		db.execSQL("DROP TABLE IF EXISTS KaohsiungBusEstimateTime");
		db.execSQL("DROP TABLE IF EXISTS KaohsiungBusnearestSTOP");
		db.execSQL("DROP TABLE IF EXISTS ResultKaohsiungBusnearestSTOP");
		
		//重建新的資料表  
		onCreate(db);
	}


}
