/*
 * Reads and writes project rows through the app's content provider and totals a project's
 * transactions over a time range. Instances are built from a cursor row, either passed in or
 * fetched by id, through the inherited updateAttributes. The static save takes a ContentValues
 * that must carry an _ID and chooses between update and insert by first looking that id up,
 * stamping updated every time and created only on insert.
 */
package ncom.analytics.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Calendar;

import ncom.analytics.component.StatsMiner;
import ncom.analytics.helper.DateTimeHelper;

public final class Project extends Entity {

    public static final String TABLE_NAME = "project";
    public static final String ACCOUNT_TYPE = "ncom.analytics.statsminer.account.project";
    public static final String ACCOUNT_NAME = "Stats Miner Project";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.statsminer.project";

    /**
     * Queries by id and fills attributes only when a row exists; for an unknown id, the object
     * keeps whatever state Entity gives it by default.
     */
    public Project(int id){
        CONTENT_URI = getContentUri();
        Context context = StatsMiner.getAppContext();
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, BaseColumns._ID + " = " + id, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                updateAttributes(cursor);
            }
            cursor.close();
        }

    }

    public Project(Cursor cursor) {
        CONTENT_URI = getContentUri();
        updateAttributes(cursor);
    }

    /**
     * Sums t.sum over this project's transactions that have a positive status and were created
     * within the inclusive window. When this project's id equals the correction project id, the
     * two project_id conditions cannot both hold, so no rows match.
     */
    public int getIncome (Calendar monthStart, Calendar now) {
        int income = 0;
        Context context = StatsMiner.getAppContext();
        Cursor cursor = context.getContentResolver().query(Transaction.CONTENT_URI, new String[]{"SUM(t.sum) AS \"sum\""}, "t."
                + "created >= " + monthStart.getTimeInMillis()
                + " AND t."
                + "created <= "
                + now.getTimeInMillis()
                + " AND t."
                + "project_id"
                + " = "
                + getId()
                + " AND t."
                + "transaction_status_id > 0"
                + " AND t."
                + "project_id"
                + " != "
                + StatsMiner.getCorrectionProjectId(), null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                income += cursor.getInt(0);
            }
            cursor.close();
        }
        return income;
    }

    /**
     * Runs the same query, but the bounds are plain ints compared directly with created, so they
     * are limited to values that fit in an int.
     */
    public int getIncome (int monthStart, int now) {
        int income = 0;
        Context context = StatsMiner.getAppContext();
        Cursor cursor = context.getContentResolver().query(Transaction.CONTENT_URI, new String[]{"SUM(t.sum) AS \"sum\""}, "t."
                + "created >= " + monthStart
                + " AND t."
                + "created <= "
                + now
                + " AND t."
                + "project_id"
                + " = "
                + getId()
                + " AND t."
                + "transaction_status_id > 0"
                + " AND t."
                + "project_id"
                + " != "
                + StatsMiner.getCorrectionProjectId(), null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                income += cursor.getInt(0);
            }
            cursor.close();
        }
        return income;
    }

    public static boolean save (ContentValues contentValues) {
        boolean result = true;
        Context context = StatsMiner.getAppContext();

        // Without an _ID the call fails at once, since the id decides between update and insert.
        if (!contentValues.containsKey(BaseColumns._ID)) {
            result = false;
        } else {
            long nowTime = DateTimeHelper.getNowTime();

            // contentValues is modified in place: the caller's object gains updated, and also
            // created when the row is inserted.
            contentValues.put("updated", nowTime);

            // The lookup only confirms that the row exists; the _ID read back from it then becomes
            // the update selection.
            Cursor cursor = context.getContentResolver().query(getContentUri(), null, BaseColumns._ID +" = "+ contentValues.getAsString(BaseColumns._ID), null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int updatedRow = context.getContentResolver().update(getContentUri(), contentValues, BaseColumns._ID +" = "+ cursor.getString(cursor.getColumnIndex(BaseColumns._ID)), null);

                    if (updatedRow <= 0) {
                        result = false;
                    }
                    cursor.close();
                    // Returns right after the update, so the insert path below, which adds
                    // created, runs only for ids that were not found.
                    return result;
                }
                cursor.close();
            }

            contentValues.put("created", nowTime);
            // Inserts with the caller's _ID included; a null URI result means failure.
            Uri insertedRow = context.getContentResolver().insert(getContentUri(), contentValues);

            if (insertedRow == null) {
                result = false;
            }
        }

        return result;
    }

    public static Project find (int id) {
        Project project = null;
        Context context = StatsMiner.getAppContext();
        // Returns null when no row has this id.
        Cursor cursor = context.getContentResolver().query(getContentUri(), null, BaseColumns._ID +" = "+ id, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                project = new Project(cursor);
            }
            cursor.close();
        }

        return project;
    }

    public static Uri getContentUri() {
        return Uri.parse("content://ncom.analytics.provider.data/" + TABLE_NAME);
    }

}
