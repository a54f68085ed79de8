/*
 * Maps rows of the account table to objects and works out per-account figures from the
 * transactions table. An instance is filled from a cursor row by updateAttributes, either by id or
 * from a cursor the caller supplies. Setters change both a field and the attributes map that the
 * inherited save writes. Income and expenses are summed with raw SQL through a fresh
 * DatabaseHelper, while transaction counts and the recency check go through the content resolver
 * with the transaction URI. The static save inserts or updates from a ContentValues map keyed by
 * its _id.
 */
package ncom.analytics.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Calendar;

import ncom.analytics.component.StatsMiner;
import ncom.analytics.helper.DatabaseHelper;
import ncom.analytics.helper.DateTimeHelper;

public final class Account extends Entity
{
    public static final String TABLE_NAME = "account";
    public static final String ACCOUNT_NAME = "Stats Miner Account";
    public static final String ACCOUNT_TYPE = "ncom.analytics.statsminer.account.account";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.statsminer.account";
    public static final String CURRENCY = "currency";
    public static final String BALANCE = "balance";
    public static final String ICON = "icon";
    public static final String SHOW_ON_MAIN = "show_on_main";
    public static final String IN_BALANCE = "in_balance";

    private String currency = StatsMiner.DEFAULT_CURRENCY;
    private int balance = 0;
    private String icon = "";
    private boolean showOnMain = false;
    private boolean inBalance = true;

    public Account() {
        // Only the URI is set here; context and attributes come from the implicit Entity
        // constructor.
        CONTENT_URI = getContentUri();
    }

    public Account(int accountId)
    {
        CONTENT_URI = getContentUri();
        this.attributes = new ContentValues();
        this.context = StatsMiner.getAppContext();

        Context context = StatsMiner.getAppContext();
        // If no row matches, the fields keep their defaults and isNewRecord stays true, so a later
        // save inserts a new row.
        Cursor cursor = context.getContentResolver().query(
            CONTENT_URI, null, Account.ID + " = " + accountId, null, null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                updateAttributes(cursor);
            }
            cursor.close();
        }
    }

    /**
     * The cursor must already be positioned on a row; the caller keeps ownership and closes it.
     */
    public Account(Cursor cursor)
    {
        CONTENT_URI = getContentUri();

        this.attributes = new ContentValues();
        this.context = StatsMiner.getAppContext();

        updateAttributes(cursor);
    }

    public String getCurrency() {
        return this.currency;
    }

    /**
     * Ignores the balance column read in updateAttributes and re-sums this account's transactions
     * on every call.
     */
    public int getBalance() {
        return Transaction.sumByAccount(this.id);
    }

    /**
     * The window runs from the start of today, as DateTimeHelper defines it, up to the current
     * instant.
     */
    public int getIncome(boolean excludeTransfers)
    {
        Calendar dateFrom = DateTimeHelper.getTodayStart();
        Calendar dateTo = Calendar.getInstance();

        return this.getIncome(dateFrom, dateTo, excludeTransfers);
    }

    /**
     * Both date bounds are inclusive and compared as epoch millis against created; only rows in
     * the default currency with a status above zero count.
     */
    public int getIncome(Calendar dateFrom, Calendar dateTo, boolean excludeTransfers)
    {
        Context context = StatsMiner.getAppContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String query = "SELECT SUM(sum) FROM transactions " +
            "WHERE transaction_status_id > 0 AND currency = \"" + StatsMiner.DEFAULT_CURRENCY + "\"";
        // The positive-sum filter limits the total to incoming amounts.
        query = query.concat(" AND sum > 0 ");
        query = query.concat(" AND account_id = " + this.id);
        query = query.concat(" AND created >= " + dateFrom.getTimeInMillis() + " AND created <= " + dateTo.getTimeInMillis());
        // Rows of the correction project are left out of the total.
        query = query.concat(" AND project_id != " + StatsMiner.getCorrectionProjectId());

        if (excludeTransfers) {
            // With the flag set, only rows whose transfer_id is 0 are counted, so moves between
            // accounts drop out.
            query = query.concat(" AND transfer_id = 0");
        }

        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int income = Math.abs(cursor.getInt(0));
        cursor.close();
        dbHelper.close();

        return income;
    }

    public int getExpenses(boolean excludeTransfers)
    {
        Calendar dateFrom = DateTimeHelper.getTodayStart();
        Calendar dateTo = Calendar.getInstance();

        return this.getExpenses(dateFrom, dateTo, excludeTransfers);
    }

    public int getExpenses(Calendar dateFrom, Calendar dateTo, boolean excludeTransfers)
    {
        Context context = StatsMiner.getAppContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String query = "SELECT SUM(sum) FROM transactions " +
            "WHERE transaction_status_id > 0 AND currency = \"" + StatsMiner.DEFAULT_CURRENCY + "\"";
        // Only negative amounts are selected here, so this total is the outgoing side.
        query = query.concat(" AND sum < 0 ");
        query = query.concat(" AND account_id = " + this.id);
        query = query.concat(" AND created >= " + dateFrom.getTimeInMillis() + " AND created <= " + dateTo.getTimeInMillis());
        query = query.concat(" AND project_id != " + StatsMiner.getCorrectionProjectId());

        if (excludeTransfers) {
            query = query.concat(" AND transfer_id = 0");
        }

        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        // The negative total is turned positive, e.g. rows of -1000 and -500 give 1500.
        int expenses = Math.abs(cursor.getInt(0));
        cursor.close();
        dbHelper.close();

        return expenses;
    }

    public int getTransactionsCount()
    {
        Uri URI = Transaction.getContentUri();

        // Counts every row of this account whatever its status; the selection names columns
        // through the t alias.
        Cursor cursor = context.getContentResolver().query(
            URI, null, "t.account_id = " + this.getId(), null, null
        );

        int count;
        // A null cursor counts as zero transactions.
        if (cursor == null) {
            count = 0;
        }
        else {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    public String getIcon() {
        return this.icon;
    }

    public boolean getShowOnMain() {
        return this.showOnMain;
    }

    public boolean isInBalance() {
        return this.inBalance;
    }

    public Account setId(int value)
    {
        this.id = value;
        this.attributes.put(ID, value);

        return this;
    }

    public Account setIcon(String value)
    {
        this.icon = value;
        this.attributes.put(ICON, value);

        return this;
    }

    public Account setShowOnMain(boolean value)
    {
        this.showOnMain = value;
        // Stored as 1 or 0; updateAttributes reads it back with == 1, so any other stored value
        // becomes false.
        this.attributes.put(SHOW_ON_MAIN, value == true ? 1 : 0);

        return this;
    }

    public Account setIsInBalance(boolean value)
    {
        this.inBalance = value;
        this.attributes.put(IN_BALANCE, value == true ? 1 : 0);

        return this;
    }

    /**
     * True when no active transaction of this account has created strictly after time; a time
     * equal to the newest created value still gives true.
     */
    public boolean isLatestRecord(long time)
    {
        Context context = StatsMiner.getAppContext();

        Cursor cursor = context.getContentResolver().query(
            Transaction.getContentUri(),
            null,
            "t.account_id = " + this.getId()
                + " AND t.transaction_status_id > 0 AND t.created > " + time,
            null, null
        );

        // A null cursor is treated as though nothing newer exists.
        if (cursor == null) {
            return true;
        }

        if (cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        else {
            cursor.close();
            return true;
        }
    }

    /**
     * Reads the base columns first, then the account columns, so the cursor must hold all of them
     * on its current row.
     */
    protected void updateAttributes(Cursor cursor)
    {
        super.updateAttributes(cursor);

        int currencyInd = cursor.getColumnIndex(Account.CURRENCY);
        this.currency = cursor.getString(currencyInd);

        int balanceInd = cursor.getColumnIndex(Account.BALANCE);
        this.balance = cursor.getInt(balanceInd);

        int iconInd = cursor.getColumnIndex(Account.ICON);
        this.icon = cursor.getString(iconInd);

        int showOnMainInd = cursor.getColumnIndex(Account.SHOW_ON_MAIN);
        this.showOnMain = cursor.getInt(showOnMainInd) == 1;

        int inBalanceInd = cursor.getColumnIndex(Account.IN_BALANCE);
        this.inBalance = cursor.getInt(inBalanceInd) == 1;
    }

    public boolean save()
    {
        // Writes through Entity.save to CONTENT_URI, which every constructor here sets to the
        // account URI.
        return super.save();
    }

    /**
     * Returns false without touching the provider when values has no _id. An existing row with
     * that id is updated. Otherwise created is added and the row is inserted, e.g. _id 7 with no
     * row 7 is inserted with created equal to updated.
     */
    public static boolean save(ContentValues values)
    {
        boolean status = true;
        Context context = StatsMiner.getAppContext();

        if (!values.containsKey(Account.ID)) {
            status = false;
        }
        else {
            long time = DateTimeHelper.getNowTime();
            values.put(Account.UPDATED, time);

            Cursor cursor = context.getContentResolver().query(
                Account.getContentUri(), null, Account.ID + " = " + values.getAsString(Account.ID), null, null
            );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String id = cursor.getString(cursor.getColumnIndex(Account.ID));
                    status = (context.getContentResolver().update(Account.getContentUri(), values, Account.ID + " = "+id, null) > 0);
                    cursor.close();
                    // The cursor is closed before this early return so both paths release it.
                    return status;
                }
                cursor.close();
            }
            values.put(Account.CREATED, time);
            Uri uri = context.getContentResolver().insert(Account.getContentUri(), values);
            status = (uri != null);
        }
        return status;
    }

    /**
     * Takes an Account parameter, so it overloads rather than overrides Object.equals, and
     * compares ids only.
     */
    public boolean equals(Account obj) {
        return (this.getId() == obj.getId());
    }

    public void touch()
    {
        ContentValues values = new ContentValues();
        Context context = StatsMiner.getAppContext();

        // Only rows that were loaded or inserted get a new updated time; the update count is not
        // acted on.
        if (!isNewRecord) {
            values.put(UPDATED, DateTimeHelper.getNowTime());
            if (context.getContentResolver().update(CONTENT_URI, values, ID + " = " + this.getId(), null) > 0) {
            }
        }
    }

    /**
     * Returns null when the cursor is null or no row has that id.
     */
    public static Account find(int id)
    {
        Account res = null;
        Context context = StatsMiner.getAppContext();
        Cursor cursor = context.getContentResolver().query(getContentUri(), null, ID + " = " + id, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                res = new Account(cursor);
            }
            cursor.close();
        }
        return res;
    }

    public static Uri getContentUri() {
        return Uri.parse("content://ncom.analytics.provider.data/account");
    }

}
