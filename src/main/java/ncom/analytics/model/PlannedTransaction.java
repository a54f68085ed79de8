/*
 * Models a planned spending target stored in the planned table and reached through the app's
 * content provider. Static finders and the all and allPending lists query the provider and build
 * instances from cursor rows through updateAttributes, which also looks up the linked category and
 * project. Setters and make copy each value into attributes, and save writes those attributes with
 * fresh timestamps, inserting or updating depending on isNewRecord. isCompleted instead opens the
 * database directly and sums matching transactions over a time window to decide whether the
 * planned sum has been reached.
 */
package ncom.analytics.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ncom.analytics.component.StatsMiner;
import ncom.analytics.helper.DatabaseHelper;
import ncom.analytics.helper.DateTimeHelper;

public class PlannedTransaction extends Entity {

    public static final String TABLE_NAME = "planned";

    public static final String CATEGORY_ID = "category_id";
    public static final String CATEGORY_TITLE = "category_title";
    public static final String PROJECT_ID = "project_id";
    public static final String PROJECT_TITLE = "project_title";
    public static final String SUM = "sum";
    public static final String COMMENT = "comment";
    public static final String STATUS_ID = "status_id";

    /**
     * Stored in status_id; all(int) and allPending treat a filter of 0 as no filter, so passing
     * STATUS_INACTIVE, which is 0, returns every row.
     */
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_INACTIVE = 0;

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.statsminer.planned";

    public int categoryId = 0;
    public String categoryTitle = "";
    public int projectId = 0;
    public String projectTitle = "";
    public String title = "";
    /**
     * Integer amount; make stores its float argument times 100, so 12.5 becomes 1250.
     */
    public int sum = 0;
    public String comment = "";
    public int statusId = STATUS_ACTIVE;

    /**
     * Sets only the content URI; unlike the cursor constructor, it does not assign attributes or
     * context here.
     */
    public PlannedTransaction() {
        CONTENT_URI = getContentUri();
    }

    /**
     * Reads the cursor's current row without moving the cursor, so the caller must position it
     * first, as find and the list methods do.
     */
    public PlannedTransaction(Cursor cursor) {
        CONTENT_URI = getContentUri();
        attributes = new ContentValues();
        context = StatsMiner.getAppContext();
        updateAttributes(cursor);
    }

    public String getDisplayName() {
        // Uses the plan's own title when it is set; otherwise it falls back to the category title,
        // with the project title in parentheses when there is one. For example, an empty title,
        // category Food and project Trip give Food (Trip).
        return !getTitle().isEmpty() ? getTitle() : (!getProjectTitle().isEmpty() ? getCategoryTitle() + " (" + getProjectTitle() + ")" : getCategoryTitle());
    }

    public int getCategoryId () {
        return categoryId;
    }

    public String getCategoryTitle () {
        return categoryTitle;
    }

    @Override
    public String getTitle () {
        return title;
    }

    public String getComment () {
        // A NULL comment column is loaded as null by updateAttributes, so this returns an empty
        // string instead.
        return comment == null ? "" : comment;
    }

    public int getStatusId () {
        return statusId;
    }

    public int getProjectId () {
        return projectId;
    }

    public String getProjectTitle () {
        return projectTitle;
    }

    public int getSum () {
        return sum;
    }

    /**
     * Each setter updates both the field and attributes, because save() writes only attributes;
     * setting a field directly is not persisted.
     */
    public PlannedTransaction setCategory(int value) {
        categoryId = value;
        attributes.put(CATEGORY_ID, value);
        return this;
    }

    public PlannedTransaction setProject(int value) {
        projectId = value;
        attributes.put(PROJECT_ID, value);
        return this;
    }

    public PlannedTransaction setSum(int value) {
        sum = value;
        attributes.put(SUM, value);
        return this;
    }

    public PlannedTransaction setComment(String value) {
        comment = value;
        attributes.put(COMMENT, value);
        return this;
    }

    public PlannedTransaction setStatus(int value) {
        statusId = value;
        attributes.put(STATUS_ID, value);
        return this;
    }

    public boolean isActive () {
        return statusId == STATUS_ACTIVE;
    }

    public boolean isCompleted () {
        // Checks the window from the start of the current month up to this moment.
        Calendar from = DateTimeHelper.getThisMonthStart();
        Calendar till = Calendar.getInstance();

        return isCompleted(from, till);
    }

    @Override
    public boolean save() {
        boolean result = true;
        long nowTime = DateTimeHelper.getNowTime();

        // Stamped on every save, so each update writes at least this column.
        attributes.put("updated", nowTime);

        if (isNewRecord) {
            // created is set only on insert, from the same nowTime, so a new row starts with equal
            // created and updated values.
            attributes.put("created", nowTime);

            Uri insertedRow = context.getContentResolver().insert(getContentUri(), attributes);

            if (insertedRow == null) {
                result = false;
            } else {
                // The new row id is the last path segment of the returned URI; clearing
                // isNewRecord makes the next save an update.
                id = (int) ContentUris.parseId(insertedRow);
                isNewRecord = false;
            }
        } else {
            // Matches the row by _ID; if no rows are affected, for example because the row was
            // deleted elsewhere, save returns false.
            int updatedRow = context.getContentResolver().update(getContentUri(), attributes, BaseColumns._ID + " = "+ getId(), null);

            if (updatedRow <= 0) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public boolean delete () {
        boolean result = false;

        // An id of 0 is treated as an unsaved record, so no delete is issued and false is
        // returned.
        if (this.getId() != 0) {
            int deletedRows = context.getContentResolver().delete(getContentUri(), BaseColumns._ID + " = " + this.getId(), null);

            if (deletedRows > 0) {
                result = true;
            }
        }

        return result;
    }

    public boolean isCompleted (Calendar from, Calendar till) {
        boolean result;
        // Reads the database directly through DatabaseHelper rather than the content provider, and
        // closes the helper before returning.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        // Only transactions with a positive status and the default currency count toward the
        // total.
        String sqlQuery = "SELECT SUM(sum) FROM transactions"
                + " WHERE transaction_status_id > 0"
                + " AND currency = \"" + StatsMiner.DEFAULT_CURRENCY + "\"";

        // A linked project takes precedence: when projectId is above 0 the category is ignored,
        // otherwise transactions are matched by categoryId.
        if (projectId > 0) {
            sqlQuery = sqlQuery.concat(" AND project_id = " + projectId);
        } else {
            sqlQuery = sqlQuery.concat(" AND category_id = " + categoryId);
        }

        // Both bounds are inclusive and are compared with created as epoch milliseconds.
        sqlQuery = sqlQuery.concat(" AND created >= " + from.getTimeInMillis() + " AND created <= " + till.getTimeInMillis());

        Cursor cursor = db.rawQuery(sqlQuery, null);

        cursor.moveToFirst();

        // Spent amount as a positive number
        int spent = (cursor.getInt(0) != 0 ? cursor.getInt(0) * -1 : 0);

        // Reaching the planned sum exactly counts as completed. For example, transactions of -1500
        // and -500 total -2000, so spent is 2000, and a sum of 2000 gives true.
        if (spent >= sum) {
            result = true;
        } else {
            result = false;
        }

        cursor.close();
        databaseHelper.close();

        return result;
    }

    public static PlannedTransaction find (int id) {
        PlannedTransaction plannedTransaction = null;
        Context context = StatsMiner.getAppContext();
        // The selection qualifies _id with t, so it relies on the provider's query using that
        // table alias; null is returned when no row matches.
        Cursor cursor = context.getContentResolver().query(getContentUri(), null, "t._id = "+ id, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            plannedTransaction = new PlannedTransaction(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }

        return plannedTransaction;
    }

    @Override
    protected void updateAttributes(Cursor cursor) {
        // Each row costs two more provider queries, one for the category and one for the project.
        Category category = Category.find(cursor.getInt(cursor.getColumnIndex(CATEGORY_ID)));
        Project project = Project.find(cursor.getInt(cursor.getColumnIndex(PROJECT_ID)));

        // categoryId becomes 0 when the category row no longer exists, while projectId is copied
        // from the cursor unchanged; projectTitle comes from the project lookup, not from the
        // cursor's project_title column.
        this.categoryId = category != null ? category.getId() : 0;
        this.categoryTitle = cursor.getString(cursor.getColumnIndex(CATEGORY_TITLE));
        this.projectId = cursor.getInt(cursor.getColumnIndex(PROJECT_ID));
        this.projectTitle = project != null ? project.getTitle() : "";
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        this.sum = cursor.getInt(cursor.getColumnIndex(PlannedTransaction.SUM));
        this.comment = cursor.getString(cursor.getColumnIndex(PlannedTransaction.COMMENT));
        this.statusId = cursor.getInt(cursor.getColumnIndex(PlannedTransaction.STATUS_ID));

        // Lets Entity load its own columns from the same row.
        super.updateAttributes(cursor);
    }

    public static PlannedTransaction make (String title, float sum, int categoryId) {
        PlannedTransaction plannedTransaction = new PlannedTransaction();

        // No setter exists for the title, so it is written to both the field and attributes by
        // hand.
        plannedTransaction.title = title;
        plannedTransaction.attributes.put(TITLE, title);
        // Converts to hundredths with float arithmetic, rounded, so a value such as 2.10 gives 210.
        plannedTransaction.setSum(Math.round(sum * 100));
        plannedTransaction.setCategory(categoryId);

        return plannedTransaction;
    }

    /**
     * Builds a project-based plan with a comment; categoryId keeps its default of 0, so
     * isCompleted matches by project whenever projectId is above 0.
     */
    public static PlannedTransaction make (String title, float sum, int projectId, String comment) {
        PlannedTransaction plannedTransaction = new PlannedTransaction();

        plannedTransaction.title = title;
        plannedTransaction.attributes.put(TITLE, title);
        plannedTransaction.setSum(Math.round(sum * 100));
        plannedTransaction.setProject(projectId);
        plannedTransaction.setComment(comment);

        return plannedTransaction;
    }

    public static Uri getContentUri() {
        // Builds a new Uri on each call from the provider authority and the table name.
        return Uri.parse("content://ncom.analytics.provider.data/" + TABLE_NAME);
    }

    public static List<PlannedTransaction> all () {
        // 0 means no status filter, so every planned row is returned.
        return all(0);
    }

    public static List<PlannedTransaction> all (int filterStatusId) {
        List<PlannedTransaction> plannedList = new ArrayList<PlannedTransaction>();
        Context context = StatsMiner.getAppContext();
        Cursor cursor = null;

        if (filterStatusId == 0) {
            cursor = context.getContentResolver().query(getContentUri(), null, null, null, null);
        } else {
            cursor = context.getContentResolver().query(getContentUri(), null, STATUS_ID + " = " + filterStatusId, null, null);
        }

        // A null or empty cursor gives an empty list, never null.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                PlannedTransaction planned = new PlannedTransaction(cursor);

                plannedList.add(planned);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return plannedList;
    }

    public static List<PlannedTransaction> allPending (int filterStatusId) {
        List<PlannedTransaction> plannedList = new ArrayList<PlannedTransaction>();
        Context context = StatsMiner.getAppContext();
        Cursor cursor = null;

        if (filterStatusId == 0) {
            cursor = context.getContentResolver().query(getContentUri(), null, null, null, null);
        } else {
            cursor = context.getContentResolver().query(getContentUri(), null, STATUS_ID + " = " + filterStatusId, null, null);
        }

        if (cursor != null && cursor.moveToFirst()) {
            do {
                PlannedTransaction planned = new PlannedTransaction(cursor);

                // Drops plans already reached this month; each check runs its own database query
                // per row.
                if (!planned.isCompleted()) {
                    plannedList.add(planned);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return plannedList;
    }

}
