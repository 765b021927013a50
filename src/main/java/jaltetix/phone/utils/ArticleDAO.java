/*
 * Stores and reads article rows in the lp_article table through a DBHelper. insert writes a whole
 * collection in one transaction. The two finders rebuild Article objects from rows that match a
 * nodeId, and in one case also a catCode. isEmpty checks whether any row exists for a nodeId.
 * Finders return null rather than an empty list when nothing matches, so callers must test for
 * null.
 */
package jaltetix.phone.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArticleDAO {

    private static final String TABLE_NAME = "lp_article";
    private DBHelper dbHelper;

    public ArticleDAO(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * All rows go into one transaction. If any step throws, the exception is only logged,
     * setTransactionSuccessful is skipped and endTransaction rolls back the whole batch. A failing
     * db.insert returns -1 instead of throwing, and that value is not checked.
     */
    public void insert(Collection<Article> articleCollection) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One ContentValues is reused for every row and cleared after each insert.
        ContentValues cv = new ContentValues();

        try {
            db.beginTransaction();

            for (Article article : articleCollection) {
                cv.put("nodeId", article.getNodeId());
                cv.put("catCode", article.getCatCode());
                cv.put("title", article.getTitle());
                cv.put("subtitle", article.getSubtitle());
                cv.put("targetType", article.getTargetType());
                cv.put("latitude", article.getLatitude());
                cv.put("longitude", article.getLongitude());
                cv.put("targetId", article.getTargetId());
                cv.put("updateMode", article.getUpdateMode());
                cv.put("targetUrl", article.getTargetUrl());
                cv.put("targetPath", article.getTargetPath());
                cv.put("targetFeed", article.getTargetFeed());
                cv.put("getCategory", article.getGetCategory());
                db.insert(TABLE_NAME, null, cv);
                cv.clear();
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("de", "insert category exception " + e.toString());
        } finally {
            // Runs even after an exception; without the earlier setTransactionSuccessful this
            // rolls the batch back.
            db.endTransaction();
        }
    }

    // 取資料
    public List<Article> findByNodeIdAndCatCode(String nodeId, String catCode) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // 取資料SQL
        String columns[] = { "nodeId", "catCode", "title", "subtitle", "targetType", "latitude",
                "longitude", "targetId", "updateMode", "targetUrl", "targetPath", "targetFeed",
                "getCategory" };
        // Both values are bound as selection arguments, so each is matched as a literal value.
        Cursor cursor = db.query(TABLE_NAME, columns, "nodeId=? and catCode=?", new String[] {
                nodeId, catCode }, null, null, null);
        // 建立article並存入list
        if (cursor.moveToFirst()) {
            List<Article> list = new ArrayList<Article>();
            // The cursor already sits on the first row; the loop runs getCount times and advances
            // with moveToNext at the end of each pass.
            for (int i = 0; i < cursor.getCount(); i++) {
                String getTitle = cursor.getString(cursor.getColumnIndex("title"));
                String getSubtitle = cursor.getString(cursor.getColumnIndex("subtitle"));
                String getTargetType = cursor.getString(cursor.getColumnIndex("targetType"));
                // Coordinates are read as text and parsed to double, so a null or non-numeric
                // value in either column throws here.
                double getLatitude = Double.parseDouble(cursor.getString(cursor
                        .getColumnIndex("latitude")));
                double getLongitude = Double.parseDouble(cursor.getString(cursor
                        .getColumnIndex("longitude")));
                String getTargetId = cursor.getString(cursor.getColumnIndex("targetId"));
                String getUpdateMode = cursor.getString(cursor.getColumnIndex("updateMode"));
                String getTargetUrl = cursor.getString(cursor.getColumnIndex("targetUrl"));
                String getTargetPath = cursor.getString(cursor.getColumnIndex("targetPath"));
                String getTargetFeed = cursor.getString(cursor.getColumnIndex("targetFeed"));
                String getGetCategory = cursor.getString(cursor.getColumnIndex("getCategory"));

                // nodeId and catCode come from the arguments, not the row; the selection makes
                // them equal to the row's values.
                Article article = new Article(nodeId, catCode, getTitle, getSubtitle,
                        getTargetType, getLatitude, getLongitude, getTargetId, getUpdateMode,
                        getTargetUrl, getTargetPath, getTargetFeed, getGetCategory);

                list.add(article);

                cursor.moveToNext();
            }
            cursor.close();
            return list;
        }
        cursor.close();
        // Reached when no row matches: the result is null, not an empty list.
        return null;
    }

    // 取資料
    public List<Article> findByNodeId(String nodeId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // 取資料SQL
        String columns[] = { "catCode", "title", "subtitle", "targetType", "latitude", "longitude",
                "targetId", "updateMode", "targetUrl", "targetPath", "targetFeed", "getCategory" };
        // Matches on nodeId alone, so rows of every catCode come back and each row's catCode is
        // read from the cursor.
        Cursor cursor = db.query(TABLE_NAME, columns, "nodeId=?", new String[] { nodeId }, null,
                null, null);
        // 建立article並存入list
        if (cursor.moveToFirst()) {
            List<Article> list = new ArrayList<Article>();
            for (int i = 0; i < cursor.getCount(); i++) {
                String getCatCode = cursor.getString(cursor.getColumnIndex("catCode"));
                String getTitle = cursor.getString(cursor.getColumnIndex("title"));
                String getSubtitle = cursor.getString(cursor.getColumnIndex("subtitle"));
                String getTargetType = cursor.getString(cursor.getColumnIndex("targetType"));
                double getLatitude = Double.parseDouble(cursor.getString(cursor
                        .getColumnIndex("latitude")));
                double getLongitude = Double.parseDouble(cursor.getString(cursor
                        .getColumnIndex("longitude")));
                String getTargetId = cursor.getString(cursor.getColumnIndex("targetId"));
                String getUpdateMode = cursor.getString(cursor.getColumnIndex("updateMode"));
                String getTargetUrl = cursor.getString(cursor.getColumnIndex("targetUrl"));
                String getTargetPath = cursor.getString(cursor.getColumnIndex("targetPath"));
                String getTargetFeed = cursor.getString(cursor.getColumnIndex("targetFeed"));
                String getGetCategory = cursor.getString(cursor.getColumnIndex("getCategory"));

                // nodeId comes from the argument, which the selection makes equal to the row's
                // value.
                Article article = new Article(nodeId, getCatCode, getTitle, getSubtitle,
                        getTargetType, getLatitude, getLongitude, getTargetId, getUpdateMode,
                        getTargetUrl, getTargetPath, getTargetFeed, getGetCategory);

                list.add(article);

                cursor.moveToNext();
            }
            cursor.close();
            return list;
        }
        cursor.close();
        // No matching rows gives null, as in findByNodeIdAndCatCode.
        return null;
    }

    /**
     * Returns true when no row has this nodeId; only whether a first row exists is checked, and
     * its values are never read.
     */
    public boolean isEmpty(String nodeId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // 取資料SQL
        String columns[] = { "nodeId" };
        Cursor cursor = db.query(TABLE_NAME, columns, "nodeId=?", new String[] { nodeId }, null,
                null, null);
        if (cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

}
