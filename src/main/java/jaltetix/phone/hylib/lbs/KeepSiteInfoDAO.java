/*
 * Wraps the KeepSiteInfo SQLite table that caches branch libraries, with each row's coordinates
 * stored as text. Each instance opens a writable database in its constructor and creates the table
 * if it is absent. The methods then insert rows, clear the table, count rows and look up rows by
 * name, keep-site id, or a name and address search. The keep-site lookup and both list queries
 * close the database when they finish, so an instance serves only one such call and a new DAO is
 * needed afterwards. Failures are logged and turned into empty results, "-1", 0 or null.
 */
package jaltetix.phone.hylib.lbs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import jaltetix.phone.targettype.hylib.HylibDataBaseHelper;

import java.util.ArrayList;
import java.util.List;

public class KeepSiteInfoDAO
{
	private SQLiteDatabase db;

	private final String TABLE = "KeepSiteInfo";
	/**
	 * strokeCount is the only numeric column, and getObject converts it back to a String.
	 */
	private final String CREATE_TABLE = "create table if not exists KeepSiteInfo("
			+ "name varchar(50) not null, "
			+ "district varchar(200),"
			+ "strokeCount int, keepsiteId varchar(50) not null, "
			+ "longitude varchar(50), latitude varchar(50), address varchar(50), tel varchar(50), "
			+ "period varchar(50) " + ");";

	/**
	 * Running CREATE TABLE IF NOT EXISTS on every construction means any DAO can be used without a
	 * separate setup step.
	 */
	public KeepSiteInfoDAO(Context context)
	{
		HylibDataBaseHelper mHelper = new HylibDataBaseHelper(context);
		db = mHelper.getWritableDatabase();
		db.execSQL(CREATE_TABLE);
	}

	/**
	 * Clears every row. An error is only logged, so callers cannot tell whether the table was
	 * emptied.
	 */
	public void deleteAll()
	{
		try
		{
			db.delete(TABLE, null, null);
		} catch (Exception e)
		{
			Log.e("de", "delete all pen mark of page exception");
		} finally
		{
			db.releaseMemory();
		}
	}

	public void insert(BranchLibrary branchLibrary)
	{
		ContentValues cv = new ContentValues();
		cv.put("name", branchLibrary.getName());
		cv.put("district", branchLibrary.getDistrict());
		cv.put("strokeCount", branchLibrary.getStrokeCount());
		cv.put("keepsiteId", branchLibrary.getKeepsiteId());
		cv.put("longitude", branchLibrary.getLongitude());
		cv.put("latitude", branchLibrary.getLatitude());
		cv.put("address", branchLibrary.getAddress());
		cv.put("tel", branchLibrary.getTel());
		cv.put("period", branchLibrary.getPeriod());

		try
		{
			// insertOrThrow throws on failure instead of returning -1; the exception is caught
			// below and the row is silently skipped.
			long id = db.insertOrThrow(TABLE, null, cv);

			if (id != -1)
			{
				db.setTransactionSuccessful();
			}
		} catch (Exception e)
		{
			Log.e("de", "insert branch library exception");
		} finally
		{
			db.releaseMemory();
		}
	}

	public String findBranchLibraryIdByName(String name)
	{
		BranchLibrary branchLibrary = null;
		try
		{
			// Matches the name as a substring and takes only the first row the query returns.
			Cursor c = db.query(TABLE, null, "name like ?",
					new String[] { "%" + name + "%" }, null, null, null);
			if (c.moveToFirst())
			{
				branchLibrary = getObject(c);
			}
		} catch (Exception e)
		{
			Log.d("de",
					"findBranchLibraryIdByName exception..." + e.getMessage());
		}

		// "-1" marks both "no match" and "query failed".
		return branchLibrary != null ? branchLibrary.getKeepsiteId() : "-1";
	}

	public BranchLibrary findBranchLibraryByKeepSiteId(String keepSiteId)
	{
		BranchLibrary result = null;
		Cursor c = null;
		try
		{
			// If several rows share the id, the loop below keeps overwriting result, so the last
			// row returned wins. No row gives null.
			c = db.query(TABLE, null, "keepsiteId=?", new String[] { keepSiteId }, null, null,
					null);
			if (c.moveToFirst())
			{
				for (int i = 0; i < c.getCount(); i++)
				{
					result = getObject(c);
					c.moveToNext();
				}
			}
		} catch (Exception e)
		{
			Log.d("de", "findBranchLibraryByKeepSiteId exception..."
					+ e.getMessage());
		} finally
		{
			if (c != null)
			{
				c.close();
			}
			// Closing the database here ends this DAO's usefulness for further queries.
			db.close();
			db.releaseMemory();
		}
		return result;
	}

	public void closeDB()
	{
		if (db != null)
		{
			db.close();
		}
	}

	/**
	 * Returns 0 both for an empty table and on a query error.
	 */
	public int findBranchLibrarySize()
	{
		int result = 0;
		Cursor c = null;
		try
		{
			c = db.query(TABLE, null, null, null, null, null, null);
			if (c.moveToFirst())
			{
				result = c.getCount();
			}
		} catch (Exception e)
		{
			Log.d("de", "findBranchLibrarySize exception..." + e.getMessage());
		} finally
		{
			if (c != null)
			{
				c.close();
			}
			db.releaseMemory();
		}
		return result;
	}

	public List<BranchLibrary> findAllBranchLibraryByStroke(String searchText)
	{
		List<BranchLibrary> result = new ArrayList<BranchLibrary>();
		Cursor c = null;
		try
		{
			// Without search text, all rows are returned ordered by strokeCount and then name.
			c = db.query(TABLE, null, null, null, null, null,
					"strokeCount, name");
			// Text that is blank after trimming counts as no search. For example, "  " returns
			// every row, while "東" keeps rows whose name or address contains it, in the same
			// order.
			if (searchText != null && searchText.trim().length() > 0)
			{
				c.close();
				c = db.query(TABLE, null, "name like ? or address like ?",
						new String[] { "%" + searchText + "%", "%" + searchText + "%" },
						null, null, "strokeCount, name");
			}

			if (c.moveToFirst())
			{
				for (int i = 0; i < c.getCount(); i++)
				{
					result.add(getObject(c));
					c.moveToNext();
				}
			}
		} catch (Exception e)
		{
			Log.d("de", "findAllBranchLibraryByStroke exception..."
					+ e.getMessage());
		} finally
		{
			if (c != null)
			{
				c.close();
			}
			db.close();
			db.releaseMemory();
		}
		return result;
	}

	public List<BranchLibrary> findAllBranchLibraryByDistrict(String searchText)
	{
		List<BranchLibrary> result = new ArrayList<BranchLibrary>();
		Cursor c = null;
		try
		{
			// The same filter as the stroke search, but sorted by district first and strokeCount
			// second.
			c = db.query(TABLE, null, null, null, null, null, "district,strokeCount");
			if (searchText != null && searchText.trim().length() > 0)
			{
				c.close();
				c = db.query(TABLE, null, "name like ? or address like ?",
						new String[] { "%" + searchText + "%", "%" + searchText + "%" },
						null, null, "district,strokeCount");
			}

			if (c.moveToFirst())
			{
				for (int i = 0; i < c.getCount(); i++)
				{
					result.add(getObject(c));
					c.moveToNext();
				}
			}
		} catch (Exception e)
		{
			Log.d("de", "findAllBranchLibraryByDistrict exception..."
					+ e.getMessage());
		} finally
		{
			if (c != null)
			{
				c.close();
			}
			db.close();
			db.releaseMemory();
		}
		return result;
	}

	/**
	 * Builds one BranchLibrary from the cursor's current row, looking columns up by name, so
	 * column order in the table does not matter.
	 */
	private BranchLibrary getObject(Cursor c)
	{
		BranchLibrary lib = new BranchLibrary();
		lib.setAddress(c.getString(c.getColumnIndex("address")));
		lib.setDistrict(c.getString(c.getColumnIndex("district")));
		lib.setKeepsiteId(c.getString(c.getColumnIndex("keepsiteId")));
		lib.setLatitude(c.getString(c.getColumnIndex("latitude")));
		lib.setLongitude(c.getString(c.getColumnIndex("longitude")));
		lib.setName(c.getString(c.getColumnIndex("name")));
		lib.setPeriod(c.getString(c.getColumnIndex("period")));
		// Read as an int, so a NULL strokeCount becomes "0".
		lib.setStrokeCount(String.valueOf(c.getInt(c.getColumnIndex("strokeCount"))));
		lib.setTel(c.getString(c.getColumnIndex("tel")));

		return lib;
	}
}
