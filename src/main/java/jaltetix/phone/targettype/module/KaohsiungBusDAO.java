/*
 * Stores Kaohsiung bus data in local SQLite tables opened through a single helper, and hands rows
 * back and forth as lists of string-keyed maps. Each insert method writes a whole list of maps to
 * one table inside a single transaction, keyed by the same column names that the matching find
 * method reads back. The find methods scan a whole table, filter by id and direction, or filter by
 * a latitude/longitude box around a given location. Two lookups return a single ID from the
 * related table. The table-setup methods call the helper's create, upgrade and delete hooks
 * directly, so tables can be rebuilt on demand before new data is inserted.
 */
package jaltetix.phone.targettype.module;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KaohsiungBusDAO {
	
	/**
	 * Table names used by every insert and query below; the keys each insert reads from its maps
	 * must match the columns of these tables.
	 */
	private static final String TABLE_NAME_KSBUS_STOP = "KaohsiungBusSTOP";
	private static final String TABLE_NAME_KSBUS_ESTIMATETIME = "KaohsiungBusEstimateTime";
	private static final String TABLE_NAME_KSBUS_NEAREST_STOP = "KaohsiungBusnearestSTOP";
	private static final String TABLE_NAME_KSBUS_RELATED = "KSBUS_RELATED";
	private static final String TABLE_NAME_KSBUSnearestSTOP_RESULT = "ResultKaohsiungBusnearestSTOP";
    /**
     * Created once in the constructor; every method gets its database handle from this helper, so
     * all reads and writes share the same underlying file.
     */
    private KaohsiungBusDBHelper kaohsiungbusdbhelper;
    
    public KaohsiungBusDAO(Context context)
    {
    	kaohsiungbusdbhelper=new KaohsiungBusDBHelper(context);
    }
    
    /**
     * Calls the helper's upgrade hook by hand with fixed versions 1 and 2, whatever version the
     * stored database is at, so each call repeats whatever that hook does.
     */
    public void CreateKSBUS_RELATEDDB()
    {
    	SQLiteDatabase db =kaohsiungbusdbhelper.getWritableDatabase();
    	
    	kaohsiungbusdbhelper.onUpgrade(db, 1, 2);
    }
    
    /**
     * Same as the method above but runs the helper's onUpgrade_test hook with the same fixed
     * versions.
     */
    public void CreateKSBUS_RELATEDDB_test()
    {
    	SQLiteDatabase db =kaohsiungbusdbhelper.getWritableDatabase();
    	
    	kaohsiungbusdbhelper.onUpgrade_test(db, 1, 2);
    }
    
    public void CreateAllTable()
    {
    	SQLiteDatabase db =kaohsiungbusdbhelper.getWritableDatabase();
    	// Runs the helper's create hook on an already opened database; the helper framework
    	// otherwise calls it only when the database file is first made.
    	kaohsiungbusdbhelper.onCreate(db);
    }
    
    public void DeleteAllTable()
    {
    	SQLiteDatabase db =kaohsiungbusdbhelper.getWritableDatabase();
    	// Passes the same fixed versions 1 and 2 to the helper's table-deletion hook.
    	kaohsiungbusdbhelper.onDeleteTable(db, 1, 2);
    }
    
    /**
     * Writes one stop row per map; each map must hold all seven keys read below, and every value
     * is stored as its toString text.
     */
    public void insertKaohsiungBusSTOPDB(List<Map<String,Object>>insert_objects)
    {
    	SQLiteDatabase db =kaohsiungbusdbhelper.getWritableDatabase();
    	ContentValues cv =new ContentValues();
    	
		try
		{
			
    		// One transaction around the whole batch lets the rows commit together and avoids a
    		// separate disk commit per insert.
    		db.beginTransaction();
			
			for(int i=0;i<insert_objects.size();i++)
			{
				
				// A missing key makes get return null, so toString throws; the catch below then
				// skips setTransactionSuccessful and the whole batch is rolled back, not just that
				// row.
				cv.put("ID", insert_objects.get(i).get("ID").toString());
				cv.put("ProviderId", insert_objects.get(i).get("ProviderId").toString());
				cv.put("nameZh", insert_objects.get(i).get("nameZh").toString());
				cv.put("gxcode", insert_objects.get(i).get("gxcode").toString());
				cv.put("ddesc", insert_objects.get(i).get("ddesc").toString());
				cv.put("departureZh", insert_objects.get(i).get("departureZh").toString());
				cv.put("destinationZh", insert_objects.get(i).get("destinationZh").toString());
				
				// insert reports a failure such as a constraint violation by returning -1 rather
				// than throwing, so such a row is dropped quietly while the rest of the batch
				// still commits.
				db.insert(TABLE_NAME_KSBUS_STOP, null, cv);
				
				// The ContentValues object is reused for every row, so it is emptied before the
				// next map is copied in.
				cv.clear();
			}
			// Reached only when every map converted without an exception; only then does
			// endTransaction commit.
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			Log.e("de","Insert TABLE_NAME_KSBUS_STOP exception");
		}
		finally
		{
			// Runs on success and failure alike, committing or rolling back depending on whether
			// the transaction was marked successful.
			db.endTransaction();
			SQLiteDatabase.releaseMemory();
		}
    }
    
    /**
     * Same batch pattern for the estimate-time table, with eleven required keys per map; one
     * missing key rolls back the whole list.
     */
    public void insertKaohsiungBusEstimateTimeDB(List<Map<String,Object>>insert_objects)
    {
    	SQLiteDatabase db =kaohsiungbusdbhelper.getWritableDatabase();
    	ContentValues cv =new ContentValues();
    	
		try
		{
			
			db.beginTransaction();
			
			for(int i=0;i<insert_objects.size();i++)
			{
				cv.put("Id", insert_objects.get(i).get("Id").toString());
				cv.put("StopID", insert_objects.get(i).get("StopID").toString());
				cv.put("SID", insert_objects.get(i).get("SID").toString());
				cv.put("StopName", insert_objects.get(i).get("StopName").toString());
				cv.put("GoBack", insert_objects.get(i).get("GoBack").toString());
				cv.put("seqNo", insert_objects.get(i).get("seqNo").toString());
				cv.put("Value", insert_objects.get(i).get("Value").toString());
				cv.put("comeTime", insert_objects.get(i).get("comeTime").toString());
				cv.put("IVRNO", insert_objects.get(i).get("IVRNO").toString());
				cv.put("carId", insert_objects.get(i).get("carId").toString());
				cv.put("EXTVoiceNo", insert_objects.get(i).get("EXTVoiceNo").toString());
				
				
				db.insert(TABLE_NAME_KSBUS_ESTIMATETIME, null, cv);
				cv.clear();
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			Log.e("de","Insert TABLE_NAME_KSBUS_ESTIMATETIME exception");
		}
		finally
		{
			db.endTransaction();
			SQLiteDatabase.releaseMemory();
		}
    }
    
    /**
     * Same batch pattern for the result table; distance and comeTime are stored as the text of
     * whatever objects the caller put in, so numeric formatting is the caller's choice.
     */
    public void insertKSBUS_NearestSTOPResultDB(List<Map<String,Object>>insert_results)
    {
    	SQLiteDatabase db =kaohsiungbusdbhelper.getWritableDatabase();
    	ContentValues cv =new ContentValues();
    	
		try
		{
			
			db.beginTransaction();
			
			for(int i=0;i<insert_results.size();i++)
			{
				cv.put("Id", insert_results.get(i).get("Id").toString());
				cv.put("routeId", insert_results.get(i).get("routeId").toString());
				cv.put("nameZh", insert_results.get(i).get("nameZh").toString());
				cv.put("seqNo", insert_results.get(i).get("seqNo").toString());
				cv.put("GoBack", insert_results.get(i).get("GoBack").toString());
				cv.put("latitude", insert_results.get(i).get("latitude").toString());
				cv.put("longitude", insert_results.get(i).get("longitude").toString());
				cv.put("EXTVoiceNO", insert_results.get(i).get("EXTVoiceNO").toString());
				cv.put("distance", insert_results.get(i).get("distance").toString());
				cv.put("comeTime", insert_results.get(i).get("comeTime").toString());
				
				db.insert(TABLE_NAME_KSBUSnearestSTOP_RESULT, null, cv);
				cv.clear();
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			Log.e("de","Insert TABLE_NAME_KSBUSnearestSTOP_RESULT exception");
		}
		finally
		{
			db.endTransaction();
			SQLiteDatabase.releaseMemory();
		}
    }
    
    /**
     * Changes the given columns on every result row whose Id equals _id and returns true when at
     * least one row changed; false means no row had that Id.
     */
    public boolean update_KSBUSnearestSTOPRESULTDB(String _id,ContentValues values)
    {
    	SQLiteDatabase db = kaohsiungbusdbhelper.getReadableDatabase();
    	String where = "Id=?";//更新的條件
        return db.update(TABLE_NAME_KSBUSnearestSTOP_RESULT, values, where, new String[]{ _id})>0;
    }
    
    /**
     * Returns every row of the result table as a map of column name to string, in whatever order
     * SQLite yields with no ORDER BY.
     */
    public List<Map<String, Object>>findKSBUS_NearestSTOPResultDB()
    {
    	List<Map<String,Object>> result_KSBUSnearestSTOPResult =new ArrayList<Map<String,Object>>();
    	SQLiteDatabase db = kaohsiungbusdbhelper.getReadableDatabase();
    	Cursor c =db.query(TABLE_NAME_KSBUSnearestSTOP_RESULT, null, null, null,
    			null, null, null);
    	try
    	{
    		// An empty table fails moveToFirst, so the method returns an empty list rather than
    		// null.
    		if(c.moveToFirst())
    		{
			
    			// The loop runs getCount times and advances with moveToNext, so the cursor visits
    			// each row exactly once after moveToFirst.
    			for(int i=0;i<c.getCount();i++)
    			{
    				Map<String, Object> result_KSBusnearestSTOP_Temp =new HashMap<String,Object>();
					// getColumnIndex returns -1 for a missing column, which makes getString throw;
					// the catch then returns the rows already collected.
					result_KSBusnearestSTOP_Temp.put("Id",c.getString(c.getColumnIndex("Id")));
					result_KSBusnearestSTOP_Temp.put("routeId",c.getString(c.getColumnIndex("routeId")));
					result_KSBusnearestSTOP_Temp.put("nameZh",c.getString(c.getColumnIndex("nameZh")));
					result_KSBusnearestSTOP_Temp.put("seqNo",c.getString(c.getColumnIndex("seqNo")));
					result_KSBusnearestSTOP_Temp.put("GoBack",c.getString(c.getColumnIndex("GoBack")));
					result_KSBusnearestSTOP_Temp.put("latitude",c.getString(c.getColumnIndex("latitude")));
					result_KSBusnearestSTOP_Temp.put("longitude",c.getString(c.getColumnIndex("longitude")));
					result_KSBusnearestSTOP_Temp.put("EXTVoiceNO",c.getString(c.getColumnIndex("EXTVoiceNO")));
					result_KSBusnearestSTOP_Temp.put("distance",c.getString(c.getColumnIndex("distance")));
					result_KSBusnearestSTOP_Temp.put("comeTime",c.getString(c.getColumnIndex("comeTime")));
					result_KSBUSnearestSTOPResult.add(result_KSBusnearestSTOP_Temp);
					c.moveToNext();
    			}
    	
    		}
    	}
			
		catch(Exception e)
		{
			Log.d("de","findKaohsiungBusnearestSTOPResult exception..."+e.getMessage());
		}
		finally
		{
			if(c !=null)
			{
				c.close();
			}
			// The database is closed after every read, so the next call gets a fresh handle from
			// the helper.
			db.close();
			SQLiteDatabase.releaseMemory();
		}
    	
    	return result_KSBUSnearestSTOPResult;
    }
    
    /**
     * Returns all stop rows with the seven columns that insertKaohsiungBusSTOPDB writes.
     */
    public List<Map<String, Object>>findKaohsiungBusSTOP()
    {
    	List<Map<String,Object>> result_KSBUSSTOP =new ArrayList<Map<String,Object>>();
    	SQLiteDatabase db = kaohsiungbusdbhelper.getReadableDatabase();
    	Cursor c =db.query(TABLE_NAME_KSBUS_STOP, null, null, null,
    			null, null, null);
    	try
    	{
    		if(c.moveToFirst())
    		{
			
    			for(int i=0;i<c.getCount();i++)
    			{
					Map<String, Object> result_KSBusSTOP_Temp =new HashMap<String,Object>();
					result_KSBusSTOP_Temp.put("ID",c.getString(c.getColumnIndex("ID")));
					result_KSBusSTOP_Temp.put("ProviderId",c.getString(c.getColumnIndex("ProviderId")));
					result_KSBusSTOP_Temp.put("nameZh",c.getString(c.getColumnIndex("nameZh")));
					result_KSBusSTOP_Temp.put("gxcode",c.getString(c.getColumnIndex("gxcode")));
					result_KSBusSTOP_Temp.put("ddesc",c.getString(c.getColumnIndex("ddesc")));
					result_KSBusSTOP_Temp.put("departureZh",c.getString(c.getColumnIndex("departureZh")));
					result_KSBusSTOP_Temp.put("destinationZh",c.getString(c.getColumnIndex("destinationZh")));
					result_KSBUSSTOP.add(result_KSBusSTOP_Temp);
					c.moveToNext();
						
    			}
    	
    		}
    	}
			
		catch(Exception e)
		{
			Log.d("de","findKaohsiungBusSTOPByID exception..."+e.getMessage());
		}
		finally
		{
			if(c !=null)
			{
				c.close();
			}
			db.close();
			SQLiteDatabase.releaseMemory();
		}
    	
    	return result_KSBUSSTOP;
    }
    
    /**
     * Returns estimate-time rows whose Id column equals searchID and whose GoBack column equals
     * GoBack_param, with every column read back as a string.
     */
    public List<Map<String, Object>>findKaohsiungBusEstimateTimeByID(String searchID,String GoBack_param)
    {
    	String GoBack_temp="";
    	List<Map<String,Object>> result =new ArrayList<Map<String,Object>>();
    	String[] Select_args=new String[2];
    	
    	// Both accepted direction values, "1" and "2", build the same selection and bind the same
    	// two arguments.
    	if(GoBack_param.equals("1"))
    	{
    	 GoBack_temp="Id=? and GoBack=? " ;
    	 Select_args[0]=searchID;
    	 Select_args[1]=GoBack_param;
    	}
    	if(GoBack_param.equals("2"))
    	{
        GoBack_temp="Id=? and GoBack=? " ;
        Select_args[0]=searchID;
        Select_args[1]=GoBack_param;
    	}
     	
    	// The query runs before the try block, so an error raised by query itself reaches the
    	// caller instead of being logged.
    	SQLiteDatabase db = kaohsiungbusdbhelper.getReadableDatabase();
    	Cursor c =db.query(TABLE_NAME_KSBUS_ESTIMATETIME, null,  GoBack_temp, 
    			Select_args,
    			null, null, null);
    	try
    	{
    		if(c.moveToFirst())
    		{
			
    			for(int i=0;i<c.getCount();i++)
    			{
					Map<String, Object> result_temp =new HashMap<String,Object>();
					
					result_temp.put("Id",c.getString(c.getColumnIndex("Id")));
					result_temp.put("StopID",c.getString(c.getColumnIndex("StopID")));
					result_temp.put("SID",c.getString(c.getColumnIndex("SID")));
					result_temp.put("StopName",c.getString(c.getColumnIndex("StopName")));
					result_temp.put("GoBack",c.getString(c.getColumnIndex("GoBack")));
					result_temp.put("seqNo",c.getString(c.getColumnIndex("seqNo")));
					result_temp.put("Value",c.getString(c.getColumnIndex("Value")));
					result_temp.put("comeTime",c.getString(c.getColumnIndex("comeTime")));
					result_temp.put("IVRNO",c.getString(c.getColumnIndex("IVRNO")));
					result_temp.put("carId",c.getString(c.getColumnIndex("carId")));
					result_temp.put("EXTVoiceNo",c.getString(c.getColumnIndex("EXTVoiceNo")));
					result.add(result_temp);
					c.moveToNext();
    			}
    	
    		}
    	}
			
		catch(Exception e)
		{
			Log.d("de","findKaohsiungBusEstimateTimeByID exception..."+e.getMessage());
		}
		finally
		{
			if(c !=null)
			{
				c.close();
			}
			db.close();
			SQLiteDatabase.releaseMemory();
		}
    	
    	return result;
    }
    
    /**
     * Returns every row of the nearest-stop table with no location filter, for use when no
     * position is available.
     */
    public List<Map<String, Object>>findKaohsiungBusnearestSTOPWithOutGPS()
    {
    	List<Map<String,Object>> result_KSBUSnearestSTOP =new ArrayList<Map<String,Object>>();
    	SQLiteDatabase db = kaohsiungbusdbhelper.getReadableDatabase();
    	Cursor c =db.query(TABLE_NAME_KSBUS_NEAREST_STOP, null, null, null, null, null, null);
    	try
    	{
    		if(c.moveToFirst())
    		{
			
    			for(int i=0;i<c.getCount();i++)
    			{
    				Map<String, Object> result_KSBusnearestSTOP_Temp =new HashMap<String,Object>();
					result_KSBusnearestSTOP_Temp.put("Id",c.getString(c.getColumnIndex("Id")));
					result_KSBusnearestSTOP_Temp.put("routeId",c.getString(c.getColumnIndex("routeId")));
					result_KSBusnearestSTOP_Temp.put("nameZh",c.getString(c.getColumnIndex("nameZh")));
					result_KSBusnearestSTOP_Temp.put("seqNo",c.getString(c.getColumnIndex("seqNo")));
					result_KSBusnearestSTOP_Temp.put("pgp",c.getString(c.getColumnIndex("pgp")));
					result_KSBusnearestSTOP_Temp.put("terminal",c.getString(c.getColumnIndex("terminal")));
					result_KSBusnearestSTOP_Temp.put("districtId",c.getString(c.getColumnIndex("districtId")));
					result_KSBusnearestSTOP_Temp.put("GoBack",c.getString(c.getColumnIndex("GoBack")));
					result_KSBusnearestSTOP_Temp.put("latitude",c.getString(c.getColumnIndex("latitude")));
					result_KSBusnearestSTOP_Temp.put("longitude",c.getString(c.getColumnIndex("longitude")));
					result_KSBusnearestSTOP_Temp.put("EXTVoiceNO",c.getString(c.getColumnIndex("EXTVoiceNO")));
					result_KSBUSnearestSTOP.add(result_KSBusnearestSTOP_Temp);
					c.moveToNext();
    			}
    		}
    	}
			
		catch(Exception e)
		{
			Log.d("de","findKaohsiungBusnearestSTOP exception..."+e.getMessage());
		}
		finally
		{
			if(c !=null)
			{
				c.close();
			}
			db.close();
			SQLiteDatabase.releaseMemory();
		}
    	
    	return result_KSBUSnearestSTOP;
    }
    
    /**
     * Batch insert for the nearest-stop table; latitude and longitude are stored as text, and
     * findKaohsiungBusnearestSTOP later compares them numerically.
     */
    public void insert_KSBUS_NearestSTOPDB(List<Map<String,Object>>insert_objects)
    {
    	SQLiteDatabase db =kaohsiungbusdbhelper.getWritableDatabase();
    	ContentValues cv =new ContentValues();
    	
		try
		{
			
			db.beginTransaction();
			
			for(int i=0;i<insert_objects.size();i++)
			{
				cv.put("Id", insert_objects.get(i).get("Id").toString());
				cv.put("routeId", insert_objects.get(i).get("routeId").toString());
				cv.put("nameZh", insert_objects.get(i).get("nameZh").toString());
				cv.put("seqNo", insert_objects.get(i).get("seqNo").toString());
				cv.put("pgp", insert_objects.get(i).get("pgp").toString());
				cv.put("terminal", insert_objects.get(i).get("terminal").toString());
				cv.put("districtId", insert_objects.get(i).get("districtId").toString());
				cv.put("GoBack", insert_objects.get(i).get("GoBack").toString());
				cv.put("latitude", insert_objects.get(i).get("latitude").toString());
				cv.put("longitude", insert_objects.get(i).get("longitude").toString());
				cv.put("EXTVoiceNO", insert_objects.get(i).get("EXTVoiceNO").toString());
				
				db.insert(TABLE_NAME_KSBUS_NEAREST_STOP, null, cv);
				cv.clear();
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			
			Log.e("de","Insert TABLE_NAME_KSBUS_NEAREST_STOP exception");
		}
		finally
		{
			db.endTransaction();
			SQLiteDatabase.releaseMemory();
		}
    }
    
    /**
     * Returns stops whose stored coordinates lie within Lat_scale degrees of the location's
     * latitude and within Lon_scale degrees of its longitude, a rectangle rather than a true
     * distance radius.
     */
    public List<Map<String, Object>>findKaohsiungBusnearestSTOP(Location comp_location,String Lat_scale,String Lon_scale)
    {
    	List<Map<String,Object>> result_KSBUSnearestSTOP =new ArrayList<Map<String,Object>>();
    	SQLiteDatabase db = kaohsiungbusdbhelper.getReadableDatabase();
    	// The coordinates and both scale strings are placed directly into the SQL text, so the
    	// scales must be numeric text; for example latitude 22.63 with Lat_scale "0.005" keeps
    	// stops from 22.625 to 22.635.
    	String comp_Latitude =Double.toString(comp_location.getLatitude());
    	String comp_Longitude =Double.toString(comp_location.getLongitude());
    	// stops within the given latitude/longitude range, grouped by stop name and route
    	Cursor c =db.query(TABLE_NAME_KSBUS_NEAREST_STOP, null, 
    			"ABS("+comp_Latitude+"-latitude)<="+Lat_scale+" AND "+"ABS("+comp_Longitude+"-longitude)<="+Lon_scale, 
    			null,
    			"nameZh, routeId", null, null);
    	// With GROUP BY and no aggregate, SQLite returns one row per nameZh and routeId pair,
    	// taking the other columns from one of the grouped rows, so duplicate stop entries for a
    	// route collapse into one result.
    	try
    	{
    		if(c.moveToFirst())
    		{
			
    			for(int i=0;i<c.getCount();i++)
    			{
    				Map<String, Object> result_KSBusnearestSTOP_Temp =new HashMap<String,Object>();
					result_KSBusnearestSTOP_Temp.put("Id",c.getString(c.getColumnIndex("Id")));
					result_KSBusnearestSTOP_Temp.put("routeId",c.getString(c.getColumnIndex("routeId")));
					result_KSBusnearestSTOP_Temp.put("nameZh",c.getString(c.getColumnIndex("nameZh")));
					result_KSBusnearestSTOP_Temp.put("seqNo",c.getString(c.getColumnIndex("seqNo")));
					result_KSBusnearestSTOP_Temp.put("pgp",c.getString(c.getColumnIndex("pgp")));
					result_KSBusnearestSTOP_Temp.put("terminal",c.getString(c.getColumnIndex("terminal")));
					result_KSBusnearestSTOP_Temp.put("districtId",c.getString(c.getColumnIndex("districtId")));
					result_KSBusnearestSTOP_Temp.put("GoBack",c.getString(c.getColumnIndex("GoBack")));
					result_KSBusnearestSTOP_Temp.put("latitude",c.getString(c.getColumnIndex("latitude")));
					result_KSBusnearestSTOP_Temp.put("longitude",c.getString(c.getColumnIndex("longitude")));
					result_KSBusnearestSTOP_Temp.put("EXTVoiceNO",c.getString(c.getColumnIndex("EXTVoiceNO")));
					result_KSBUSnearestSTOP.add(result_KSBusnearestSTOP_Temp);
					c.moveToNext();
    			}
    	
    		}
    	}
			
		catch(Exception e)
		{
			Log.d("de","findKaohsiungBusnearestSTOP exception..."+e.getMessage());
		}
		finally
		{
			if(c !=null)
			{
				c.close();
			}
			db.close();
			SQLiteDatabase.releaseMemory();
		}
    	
    	return result_KSBUSnearestSTOP;
    }
    
    /**
     * Returns the ID of the first related row whose routeId matches, or an empty string when none
     * matches or the read fails; with no ORDER BY, which match counts as first is not fixed.
     */
    public String findID_FromKSBUSRELATEDB_ByRouteId(String routeId)
    {
     String result_ID="";
	 SQLiteDatabase db = kaohsiungbusdbhelper.getReadableDatabase();
	 Cursor c =db.query(TABLE_NAME_KSBUS_RELATED, new String[]{"ID"}, 
			 "routeId=? ", 
			 new String[]{routeId}, 
			 null, null, null);
	 
	 try
	 {
	  
		 if(c.moveToFirst())
		 {
			 result_ID=c.getString(c.getColumnIndex("ID"));
		 }
	 }
	 catch(Exception e)
	 {
		 Log.d("de"," findKSBUSRELATEDByRouteId exception..."+e.getMessage());
	 }
	 finally
	 {
		 if(c !=null)
		 {
			c.close();
		 }
		db.close();
		SQLiteDatabase.releaseMemory();
	}
	 // This log line is written whether or not an ID was found.
	 Log.d("findKSBUSRELATEDByRouteId","get ID");
	 return result_ID;
     }
    
    /**
     * Looks up the related table by three equal matches, with search_Id compared against the Id_1
     * column, and returns the first ID found or an empty string.
     */
    public String findID_KSBUSRELATEDB_ByRouteIdwithEXTVoiceNO(String search_Id,String search_routeId,String searchEXTVoiceNO)
    {
     String result_ID="";
 	 SQLiteDatabase db = kaohsiungbusdbhelper.getReadableDatabase();
	 Cursor c =db.query(TABLE_NAME_KSBUS_RELATED, new String[]{"ID"}, 
			 "Id_1=? and routeId=? and EXTVoiceNO=? ", 
			 new String[]{search_Id,search_routeId,searchEXTVoiceNO}, 
			 null, null, null);
	 try
	 {
		 if(c.moveToFirst())
		 {
			 result_ID=c.getString(c.getColumnIndex("ID"));
		 }
	 }
	 catch(Exception e)
	 {
		 Log.d("de"," findKSBUSRELATEDByRouteId exception..."+e.getMessage());
	 }
	 finally
	 {
		 if(c !=null)
		 {
			c.close();
		 }
		 db.close();
		 SQLiteDatabase.releaseMemory();
	 }
	 // As above, the log line is written even when the result is empty.
	 Log.d("find_KSBUSRELATEDB_ByRouteIdwithEXTVoiceNO....","get ID");
	 return result_ID;
     }
    
}
