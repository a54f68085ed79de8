/*
 * Maps rows of the category table to objects, sums a category's transactions over a date range,
 * and totals the monthly limits of all categories. It follows the same pattern as Account:
 * updateAttributes fills fields from a cursor row, setters update both a field and the attributes
 * map, and find and the static save look rows up by _id through the content resolver. Unlike
 * Account, it overrides save to write straight to the category URI. The total of monthly limits
 * reads the table directly with raw SQL.
 */
package ncom.analytics.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Calendar;

import ncom.analytics.component.StatsMiner;
import ncom.analytics.helper.DatabaseHelper;
import ncom.analytics.helper.DateTimeHelper;

public final class Category extends Entity
{
    public static final String TABLE_NAME = "category";
    public static final String ACCOUNT_NAME = "Stats Miner Category";
    public static final String ACCOUNT_TYPE = "ncom.analytics.statsminer.account.category";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.statsminer.category";
    public static final String DEFAULT_SUM = "default_sum";
    public static final String MONTHLY_LIMIT = "monthly_limit";
    public static final String IS_INCOME = "is_income";
    public static final String CATEGORY_PARENT_ID = "parent_id";
    public static final String TYPE = "type";
    public static final String POS = "pos";
    public static final String INC = "inc";
    public static final String TYPE_COMMUNAL = "communal";
    public static final String TYPE_FUEL = "fuel";

    private int defaultSum = 0;
    private int monthlyLimit = 0;
    private boolean isIncome = false;
    private int parentId = 0;
    private String type = "";
    private int inc = 0;
    private int mPos = 0;

    public Category() {
        CONTENT_URI = getContentUri();
    }

    /**
     * The implicit Entity constructor sets context and attributes first, then updateAttributes
     * fills the fields and clears isNewRecord.
     */
    public Category(Cursor cursor)
    {
        CONTENT_URI = getContentUri();
        this.updateAttributes(cursor);
    }

    public int getDefaultSum() {
        return this.defaultSum;
    }

    public int getMonthlyLimit() {
        return this.monthlyLimit;
    }

    public int getParentId() {
        return this.parentId;
    }

    public String getType() {
        return this.type;
    }

    public int getInc() {
        return this.inc;
    }

    public int getPos() {
        return this.mPos;
    }

    public boolean isIncome() {
        return this.isIncome;
    }

    /**
     * Sums signed amounts with no sign filter, so expenses reduce the result, e.g. +500 and -200
     * in range give 300. Bounds are inclusive, the status must be above zero, and the correction
     * project is left out.
     */
    public int getIncome(Calendar dateFrom, Calendar dateTo)
    {
        // The sum is given the alias sum in the projection but is read by column index 0.
        String[] projection = { "SUM(t.sum) AS \"sum\"" };

        Uri URI = Transaction.getContentUri();
        Cursor cursor = context.getContentResolver().query(
            URI,
            projection,
            "t.created >= " + dateFrom.getTimeInMillis()
                + " AND t.created <= " + dateTo.getTimeInMillis()
                + " AND t.category_id = " + this.getId()
                + " AND t.transaction_status_id > 0"
                + " AND t.project_id != " + StatsMiner.getCorrectionProjectId(),
            null,
            null
        );

        int income = 0;
        // A null cursor or an empty result leaves the total at 0.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                income += cursor.getInt(0);
            }
            cursor.close();
        }
        return income;
    }

    /**
     * Overrides the base setter only to return Category, so calls can be chained.
     */
    public Category setTitle(String value)
    {
        this.title = value;
        this.attributes.put(TITLE, value);

        return this;
    }

    public Category setDefaultSum(int value)
    {
        this.defaultSum = value;
        this.attributes.put(DEFAULT_SUM, value);

        return this;
    }

    public Category setMonthlyLimit(int value)
    {
        this.monthlyLimit = value;
        this.attributes.put(MONTHLY_LIMIT, value);

        return this;
    }

    public Category setIsIncome(boolean value)
    {
        this.isIncome = value;
        // Put as a Boolean, not as 1/0 as Account does; updateAttributes treats any stored value
        // above zero as true.
        this.attributes.put(IS_INCOME, value);

        return this;
    }

    public Category setParentId(int value)
    {
        this.parentId = value;
        this.attributes.put(CATEGORY_PARENT_ID, value);

        return this;
    }

    public Category setType(String value)
    {
        this.type = value;
        this.attributes.put(TYPE, value);

        return this;
    }

    public Category setInc(int value)
    {
        this.inc = value;
        this.attributes.put(INC, value);

        return this;
    }

    public Category setPos(int value)
    {
        this.mPos = value;
        this.attributes.put(POS, value);

        return this;
    }

    /**
     * Every category column must be in the cursor, besides the base ones read by the super call.
     */
    protected void updateAttributes(Cursor cursor)
    {
        super.updateAttributes(cursor);

        int defaultSumInd = cursor.getColumnIndex(Category.DEFAULT_SUM);
        this.defaultSum = cursor.getInt(defaultSumInd);

        int monthlyLimitInd = cursor.getColumnIndex(Category.MONTHLY_LIMIT);
        this.monthlyLimit = cursor.getInt(monthlyLimitInd);

        int isIncomeInd = cursor.getColumnIndex(Category.IS_INCOME);
        this.isIncome = cursor.getInt(isIncomeInd) > 0;

        int parentIdInd = cursor.getColumnIndex(Category.CATEGORY_PARENT_ID);
        this.parentId = cursor.getInt(parentIdInd);

        int typeInd = cursor.getColumnIndex(Category.TYPE);
        this.type = cursor.getString(typeInd);

        int incInd = cursor.getColumnIndex(Category.INC);
        this.inc = cursor.getInt(incInd);

        int posInd = cursor.getColumnIndex(Category.POS);
        this.mPos = cursor.getInt(posInd);
    }

    /**
     * Same flow as Entity.save, but it writes to getContentUri() instead of the CONTENT_URI field.
     * updated is stamped on every call and created only on insert.
     */
    public boolean save()
    {
        Uri uri = null;
        boolean status = true;
        long time = DateTimeHelper.getNowTime();
        this.attributes.put(Category.UPDATED, time);
        if (this.isNewRecord) {
            this.attributes.put(Category.CREATED, time);
            uri = context.getContentResolver().insert(getContentUri(), this.attributes);
            status = (uri != null);
            if (status) {
                // The new row id is parsed from the last segment of the returned URI and narrowed
                // to int.
                this.id = (int) ContentUris.parseId(uri);
                this.isNewRecord = false;
            }
        }
        else {
            status = (context.getContentResolver().update(getContentUri(), this.attributes, Category.ID + " = "+this.getId(), null) > 0);
        }

        return status;
    }

    /**
     * Returns false without an _id. A matching row is updated; otherwise created is added and the
     * row is inserted.
     */
    public static boolean save(ContentValues values)
    {
        boolean status = true;
        Context context = StatsMiner.getAppContext();

        if (!values.containsKey(Category.ID)) {
            status = false;
        }
        else {
            long time = DateTimeHelper.getNowTime();
            values.put(Category.UPDATED, time);

            Cursor cursor = context.getContentResolver().query(
                Category.getContentUri(), null, Category.ID + " = " + values.getAsString(Category.ID), null, null
            );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String id = cursor.getString(cursor.getColumnIndex(Category.ID));
                    status = (context.getContentResolver().update(Category.getContentUri(), values, Category.ID + " = "+id, null) > 0);
                    cursor.close();
                    return status;
                }
                cursor.close();
            }
            values.put(Category.CREATED, time);
            Uri uri = context.getContentResolver().insert(Category.getContentUri(), values);
            status = (uri != null);
        }
        return status;
    }

    public static Category find(int id)
    {
        Context context = StatsMiner.getAppContext();
        Cursor cursor = context.getContentResolver().query(
            getContentUri(), null, Category.ID + " = " + id, null, null
        );
        Category category;
        // Short-circuit evaluation means moveToFirst is only called on a non-null cursor.
        if (cursor != null && cursor.moveToFirst()) {
            category = new Category(cursor);
            cursor.close();
        }
        else {
            category = null;
            if (cursor != null) {
                cursor.close();
            }
        }

        return category;
    }

    /**
     * Adds the monthly limit of every category row, including zeros, e.g. limits of 100, 250 and 0
     * give 350. A new DatabaseHelper is opened and closed for each call.
     */
    public static int sumMonthlyAll()
    {
        String query = "SELECT SUM(" + Category.MONTHLY_LIMIT + ") FROM " + Category.TABLE_NAME;
        Context context = StatsMiner.getAppContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int total = cursor.getInt(0);
        cursor.close();
        dbHelper.close();

        return total;
    }

    public static Uri getContentUri() {
        return Uri.parse("content://ncom.analytics.provider.data/category");
    }

}
