/*
 * Transaction models one row of the transactions table and reads and writes it through the content
 * provider at CONTENT_URI. An object starts empty, is loaded by id with a provider query, or is
 * built from a cursor row; updateAttributes copies the row's columns and the joined account,
 * category, project and transfer-account titles into fields and marks the object as stored. Writes
 * go through the ContentValues map attributes: setters queue values there, save inserts or updates
 * with the whole map, and setTransactionStatus and setInPlanner update the row at once. Static
 * helpers count and sum rows, some through the provider and some with raw SQL on a DatabaseHelper
 * database that each call opens and closes.
 */
package ncom.analytics.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.List;

import ncom.analytics.component.StatsMiner;
import ncom.analytics.helper.CategoryHelper;
import ncom.analytics.helper.DatabaseHelper;
import ncom.analytics.helper.DateTimeHelper;
import ncom.analytics.helper.FuelHelper;
import ncom.analytics.util.C;

public final class Transaction implements BaseColumns
{
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.statsminer.transaction";
    /**
     * Same address that getContentUri builds from TABLE_NAME; the id constructor, count, the
     * status and planner updates and delete use this constant, while save uses getContentUri.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://ncom.analytics.provider.data/transactions");
    public static final String TABLE_NAME = "transactions";
    public static final String ID = "_id";
    public static final String PROJECT_ID = "project_id";
    public static final String PROJECT_TITLE = "project_title";
    public static final String ACCOUNT_ID = "account_id";
    public static final String ACCOUNT_TITLE = "account_title";
    public static final String CATEGORY_ID = "category_id";
    public static final String CATEGORY_TYPE = "category_type";
    public static final String CATEGORY_TITLE = "category_title";
    public static final String TRANSFER_ID = "transfer_id";
    public static final String TRANSFER_ACCOUNT_TITLE = "transfer_account_title";
    public static final String SUM = "sum";
    public static final String CURRENCY = "currency";
    public static final String SALDO_SUM = "saldo_sum";
    public static final String SALDO_SUM_TOTAL = "saldo_sum_total";
    public static final String SALDO_CURRENCY = "saldo_currency";
    public static final String TYPE_ID = "type_id";
    public static final String TRANSACTION_STATUS_ID = "transaction_status_id";
    /**
     * Workflow state stored in TRANSACTION_STATUS_ID; a new object defaults to COMPLETE.
     */
    public static final int TRANSACTION_STATUS_PENDING = 0;
    public static final int TRANSACTION_STATUS_INCOMPLETE = 1;
    public static final int TRANSACTION_STATUS_COMPLETE = 2;
    public static final String STATUS_ID = "status_id";
    /**
     * Sync state stored in STATUS_ID; setTransactionStatus and setInPlanner set
     * STATUS_WAITING_SYNC unless they are called from synchronization.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_WAITING_SYNC = 1;
    public static final int STATUS_SYNCHRONIZED = 2;
    public static final String LOCATION_PROVIDER = "location_provider";
    public static final String ACCURACY = "accuracy";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    public static final String COMMENTS = "comments";
    public static final String EXTRA = "extra";
    public static final String IN_PLANNER = "in_planner";
    public static final String ACCOUNT_NAME = "Stats Miner Data";
	public static final String ACCOUNT_TYPE = "ncom.analytics.statsminer.account.transaction";
    
	private Context context = null;
	/**
	 * Column values waiting to be written. Fields loaded by updateAttributes are not copied here,
	 * so a save after loading writes only what setters queued plus the timestamps. The map is
	 * never cleared, so every later update sends all earlier queued values again.
	 */
	private ContentValues attributes = null;
    
    private int id = 0;
    private int accountId = 0;
    private int categoryId = 0;
    private int projectId = 0;
    private int _transferId = 0;
    private String _transferAccountTitle = "";
    private int sum = 0;
    private String currency = null;
    private int _saldo_sum = 0;
    private int saldoSumTotal = 0;
    private String _saldo_currency = null;
    private String locationProvider = "";
    private int accuracy = 0;
    private float longitude = 0;
    private float latitude = 0;
    private long created = 0;
    private long updated = 0;
    private String comments = null;
    private String extra = null;
    /**
     * The three fuel fields are filled only by updateAttributes, from the comma-separated extra
     * text of a row whose category type is "fuel".
     */
    private float fuel_price = 0;
    private int fuel_mileage = 0;
    private float fuel_litres = 0;
    private int statusId = 0;
    private boolean mInPlanner = true;
    private int transactionStatusId = Transaction.TRANSACTION_STATUS_COMPLETE;

    private String _account_title = "";
    private String category_title = "";
    private String categoryType = "";
    private String project_title = "";
    /**
     * Chooses insert or update in save; it stays true until updateAttributes fills the object or
     * an insert succeeds.
     */
    private boolean _isNewRecord = true;
    
    /**
     * Constructor
     */
    public Transaction() {
    	attributes = new ContentValues();
    	context = StatsMiner.getAppContext();
    }
    
    /**
     * Constructor by ID
     */
    public Transaction(int transactionId)
    {
    	context = StatsMiner.getAppContext();
    	attributes = new ContentValues();
		// The filter uses the alias t, so it depends on the provider's query naming the
		// transactions table t. If no row matches, every field keeps its default and _isNewRecord
		// stays true, so a later save inserts a new row.
		Cursor c = context.getContentResolver()
				.query(CONTENT_URI, null, "t._id = " + transactionId, null,
						null);
		if (c != null) {
			if (c.moveToFirst()) {
				updateAttributes(c);
			}
			c.close();
		}
    }

    /**
     * Constructor by cursor
     */
    public Transaction(Cursor c)
    {
        context = StatsMiner.getAppContext();
    	attributes = new ContentValues();
    	// Reads the row the cursor is currently on, so the caller must position it first; the
    	// cursor must also carry the joined title and type columns.
    	updateAttributes(c);
    }

    public int getId() {
        return this.id;
    }

    public int getAccountId() {
        return this.accountId;
    }

    public int getCategoryId() {
        return this.categoryId;
    }
    
    public String getCategoryType() {
        return this.categoryType;
    }

    public int getProjectId() {
        return this.projectId;
    }

    public int getTransferId() {
        return this._transferId;
    }

    public String getTransferAccountTitle() {
        return this._transferAccountTitle;
    }
    
    public long getCreated() {
        return this.created;
    }
    
    public String getCreated(boolean isFormatted) {
    	String created = "";
    	if (isFormatted) {
    		// Rows from the current year print without the year, as "HH:mm, dd MMM"; rows from
    		// other years print as "HH:mm, dd.MM.yyyy". The year is compared by formatting both
    		// times with the "yyyy" pattern.
    		created = DateTimeHelper.formatTime(this.getCreated(), "yyyy").equals(DateTimeHelper.formatTime(DateTimeHelper.getNowTime(), "yyyy")) ? DateTimeHelper.formatTime(this.getCreated(), "HH:mm, dd MMM") : DateTimeHelper.formatTime(this.getCreated(), "HH:mm, dd.MM.yyyy");
    	} else {
    		// The unformatted form is the raw millisecond value as a decimal string.
    		created = this.getCreated() + "";
    	}
        return created;
    }

    public int getSum() {
        // A fuel row saved with a zero sum reports a derived amount instead:
        // FuelHelper.calculateVitaliksDiscount over the parsed fuel price and litres, negated. Any
        // nonzero stored sum, and every non-fuel row, returns the stored value.
        if (this.sum == 0 && this.isFuel()) {
          return FuelHelper.calculateVitaliksDiscount(this.getFuelPrice(), this.getFuelLitres()) * -1;
        }
    	return this.sum;
    }

    public String getCurrency() {
        return this.currency;
    }
    
    public int getSaldoSum() {
        return this._saldo_sum;
    }
    
    public int getSaldoSumTotal() {
        return this.saldoSumTotal;
    }
    
    public String getSaldoCurrency() {
        return this._saldo_currency;
    }

    /**
     * Returns transaction title
     * @return String
     */
    public String getTitle() {
    	// Transfers are titled by the other account, everything else by its category.
    	return this.isTransfer()==true ? this.getTransferAccountTitle() : this.getCategoryTitle();
    }


    public String getComments() {
        return this.comments;
    }

    public String getExtra() {
        return this.extra;
    }

    public int getTransactionStatusId() {
        return this.transactionStatusId;
    }

    public int getStatusId() {
        return this.statusId;
    }

    public float getFuelPrice() {
        return this.fuel_price;
    }

    public int getFuelMileage() {
        return this.fuel_mileage;
    }

    public float getFuelLitres() {
        return this.fuel_litres;
    }

    public String getAccountTitle() {
        return this._account_title;
    }

    public String getCategoryTitle()
    {
        return this.category_title;
    }

    public String getProjectTitle()
    {
        return this.project_title;
    }

    public boolean getIsNewRecord() {
        return this._isNewRecord;
    }

	/**
     * Returns number of transaction records by category
     * 
     * @param categoryId
     * @return integer
     */
    public static int count(int categoryId) {
    	Context context = StatsMiner.getAppContext();
		// The filter uses the provider's alias t, as the id constructor does. A null cursor gives
		// 0.
		Cursor c = context.getContentResolver()
				.query(CONTENT_URI, null, "t.category_id = " + categoryId, null,
						null);
		int n = 0;
		if (c != null) {
			n = c.getCount();
			c.close();
		}
        return n;
    }

	/**
	 * Returns amount of transactions with the given status; for completed
	 * transactions it is the balance of accounts in the default currency
	 * 
	 * @param statusId
	 *            Transaction.TRANSACTION_STATUS_COMPLETE or another
	 *            transaction status
	 * @return int
	 */
	public static int sum(int statusId) {
		int sum = 0;
		Context context = StatsMiner.getAppContext();
		// For completed transactions the result does not add transaction rows. It adds the
		// balances of every account whose currency equals StatsMiner.DEFAULT_CURRENCY, each read
		// through an Account built from the cursor row.
		if (statusId == TRANSACTION_STATUS_COMPLETE) {
			Cursor c = context.getContentResolver().query(
					Account.getContentUri(), null,
					"currency = \"" + StatsMiner.DEFAULT_CURRENCY + "\"", null,
					null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						Account account = new Account(c);
						sum += account.getBalance();
					} while (c.moveToNext());
				}
				c.close();
			}
		} else {
			DatabaseHelper helper = new DatabaseHelper(context);
			SQLiteDatabase db = helper.getReadableDatabase();
			// Other statuses add raw row sums with that status. Rows in the correction project are
			// left out. A transfer row counts only when its sum is negative, so only the outgoing
			// side of a transfer is included.
			Cursor c = db.rawQuery("SELECT SUM(sum) FROM transactions WHERE transaction_status_id = " + statusId + 
					" AND " +
					"    (transfer_id = 0 OR (transfer_id > 0 AND sum < 0))" + 
					"    AND " + 
					"project_id != " + StatsMiner.getCorrectionProjectId(), null);
			// An aggregate query with no GROUP BY returns exactly one row, so moving to the first
			// row and reading column 0 gives the total.
			c.moveToFirst();
			sum = c.getInt(0);
			c.close();
			helper.close();
		}
		return sum;
	}
    /**
     * Returns amount of transactions by specified account
     * 
     * @param accountId
     * @return int
     */
    public static int sumByAccount(int accountId) {
    	Context context = StatsMiner.getAppContext();
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Unlike sum and sumMonthlyByCategory, this adds every row of the account, whatever its
        // status, project or transfer link.
        String sql = "SELECT SUM(sum) FROM transactions WHERE account_id = " + accountId;
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int sum = c.getInt(0);
        c.close();
        helper.close();
        return sum;
    }
    
    /**
     * Returns this month's amount of transactions by specified category
     * 
     * @param categoryId
     * @return int
     */
    public static int sumMonthlyByCategory(int categoryId)
    {
    	// Counts both incoming and outgoing rows; pass paidOnly to keep only negative sums.
    	return sumMonthlyByCategory(categoryId, false);
    }

    public static int sumMonthlyByCategory(int categoryId, boolean paidOnly){
    	int sum = 0;
    	// Both month bounds are inclusive in the query below.
    	long start = DateTimeHelper.getThisMonthStart().getTimeInMillis();
    	long end = DateTimeHelper.getThisMonthEnd().getTimeInMillis();
		String sql = "SELECT SUM(sum) FROM transactions WHERE created >= "
				+ start + " AND created <= " + end;
    	// put subcategories
    	List<Integer> subs = CategoryHelper.listSubs(categoryId, true);
    	// When the listing returns more than one id, the filter becomes an IN list; for example a
    	// list of 5, 7 and 9 gives "category_id IN(5, 7, 9)". Otherwise it matches categoryId
    	// alone. The IN list comes from a second call of the same listing.
    	if (subs.size() > 1)
    		sql = sql.concat(" AND category_id IN(" + TextUtils.join(", ", CategoryHelper.listSubs(categoryId, true).toArray()) + ")");
    	else 
    		sql = sql.concat(" AND category_id = " + categoryId);
        // get transaction without transfers
        sql = sql.concat(" AND (transfer_id = 0 OR (transfer_id > 0 AND sum < 0))");
        // Keeps only negative rows, so the result is zero or below.
        if (paidOnly) {
        	sql = sql.concat(" AND sum < 0");
        }
		Context context = StatsMiner.getAppContext();
		DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor rs = db.rawQuery(sql, null);
        rs.moveToFirst();
        sum = rs.getInt(0);
        rs.close();
        helper.close();
        return sum;
    }
    
    /**
     * Returns flag saying that transaction must be shown in planner
     * 
     * @return mInPlanner
     */
    public boolean isInPlanner() {
    	return this.mInPlanner;
    }
    
    /**
     * Returns flag saying that transaction completed
     * 
     * @return boolean
     */
    public boolean isComplete() {
    	return this.getTransactionStatusId() == Transaction.TRANSACTION_STATUS_COMPLETE;
    }
    
    /**
     * Returns flag saying that transaction incompleted
     * 
     * @return boolean
     */
    public boolean isIncomplete() {
    	return this.getTransactionStatusId() == Transaction.TRANSACTION_STATUS_INCOMPLETE;
    }

    /**
     * Returns flag saying that transaction pending
     * 
     * @return boolean
     */
    public boolean isPending() {
    	return this.getTransactionStatusId() == Transaction.TRANSACTION_STATUS_PENDING;
    }
    
    /**
     * Returns flag saying that transaction synchronized
     * 
     * @return boolean
     */
    public boolean isSynchronized() {
    	return this.getStatusId() == Transaction.STATUS_SYNCHRONIZED;
    }

    /**
     * Returns flag saying that transaction has fuel category
     * 
     * @return boolean
     */
    public boolean isFuel() {
    	// String.matches needs the whole string to match, so only a category type of exactly
    	// "fuel" counts. updateAttributes replaces a null type with "", so this call does not meet
    	// null on loaded objects.
    	return this.getCategoryType().matches("fuel");
    }

    /**
     * Returns flag saying that transaction is the transfer
     * 
     * @return boolean
     */
    public boolean isTransfer() {
    	// A transfer_id of 0 means the row is not linked to another row.
    	return this._transferId > 0;
    }

	/**
	 * Sets and save transaction status
	 * 
	 * @param status
	 *            Transaction.TRANSACTION_STATUS_COMPLETE or
	 *            TRANSACTION_STATUS_INCOMPLETE or TRANSACTION_STATUS_PENDING
	 * @param isUpdateFromSync
	 *            set true if method called during synchronization; otherwise
	 *            the row is marked as waiting for sync
	 * @return boolean true if transaction saved successfully
	 */
    public boolean setTransactionStatus(int status, boolean isUpdateFromSync)
    {
		boolean result = false;

		// Stored in the attributes map together with any values queued earlier; all of them are
		// written by the update below.
		attributes.put(TRANSACTION_STATUS_ID, status);

		context = StatsMiner.getAppContext();
		if (attributes == null) {
			C.log("Attributes are empty!", "WARNING");
		} else {
			// Edits made outside synchronization mark the row as waiting for sync. Sync-driven
			// calls leave STATUS_ID as it is, so they do not queue the row again.
			if (!isUpdateFromSync) {
				attributes.put(Transaction.STATUS_ID,
						Transaction.STATUS_WAITING_SYNC);
			}
			// Completing a transaction moves its created time to now.
			if (status == Transaction.TRANSACTION_STATUS_COMPLETE) {
				attributes.put(Transaction.CREATED,
						DateTimeHelper.getNowTime());
			}
			// Returns true only when at least one row with this id was changed; an unsaved object
			// with id 0 normally changes nothing and returns false.
			if (context.getContentResolver().update(CONTENT_URI, attributes,
					"_id = " + this.getId(), null) > 0) {
				result = true;
			}
		}
		return result;
    }

	/**
	 * Sets planner flag of transaction and save it to DB
	 * 
	 * @return boolean true if transaction saved successfully
	 */
	public boolean setInPlanner(boolean in_planner, boolean isUpdateFromSync) {
		boolean result = false;

		// Stored as 1 or 0; updateAttributes reads 1 as true and any other value as false.
		attributes.put(IN_PLANNER, in_planner ? 1 : 0);
		if (attributes == null) {
			C.log("Attributes are empty!", "WARNING");
		} else {
			// Same sync rule as in setTransactionStatus: only changes made outside synchronization
			// mark the row as waiting for sync.
			if (!isUpdateFromSync) {
				attributes.put(Transaction.STATUS_ID,
						Transaction.STATUS_WAITING_SYNC);
			}
			if (context.getContentResolver().update(CONTENT_URI, attributes,
					"_id = " + this.getId(), null) > 0) {
				result = true;
			}
		}
		return result;
	}

    
    /**
     * Sets transaction saldo and returns current objet
     */
    public Transaction setSaldo(int saldo)
    {
        // Changes the field and queues the column, but nothing reaches the database until save or
        // another update call. It returns this for chaining, as in
        // setSaldo(a).setSaldoTotal(b).save().
        this._saldo_sum = saldo;
        this.attributes.put(Transaction.SALDO_SUM, saldo);
    	return this;
    }

    /**
     * Sets transaction total saldo and returns current objet
     */
    public Transaction setSaldoTotal(int saldo)
    {
        this.saldoSumTotal = saldo;
        this.attributes.put(Transaction.SALDO_SUM_TOTAL, saldo);
    	return this;
    }
    
    /**
     * Saves transaction's attributes into DB
     * 
     * @return boolean true if transaction saved successfully
     */
    public boolean save()
    {
        boolean result = true;
        // One timestamp serves both columns, so a new row gets equal created and updated values.
        long accessDateTime = DateTimeHelper.getNowTime();
		attributes.put(Transaction.UPDATED, accessDateTime);

    	
        // This stays true until updateAttributes has filled the object from a row or the first
        // save has inserted it.
        if (this._isNewRecord) {
			attributes.put(Transaction.CREATED, accessDateTime);
			// On success the new id is the last path segment of the returned URI. A null URI
			// leaves the object marked as new, so a later save tries the insert again.
			Uri uri = this.context.getContentResolver().insert(
					this.getContentUri(), attributes);
        	if (uri == null) {
        		result = false;
        	} else {
        		this.id = (int) ContentUris.parseId(uri);
        		this._isNewRecord = false;
        	}
        } else {
			// The update fails when no row has this id, for example when the row was deleted
			// elsewhere.
			int updatedRows = this.context.getContentResolver().update(
					getContentUri(), attributes, "_id = " + this.getId(), null);
        	if (updatedRows <= 0) {
        		result = false;
        	}
        }
        return result;
    }

    /**
     * Removes transaction childrens (e.g. transfers) then remove it from
     * database
     * 
     * @return boolean true if transaction deleted successfully
     */
    public boolean delete()
    {
	        int result = 0;
	        // An id of 0 means the object was never stored; the method then returns false without
	        // any provider call.
	        if (this.getId() != 0) {
				// For a transfer, the linked row is deleted first. If that fails, this row is kept
				// and false is returned; if it succeeds, the result depends only on deleting this
				// row.
				if (this.isTransfer()) {
					result = this.context.getContentResolver().delete(
							CONTENT_URI, "_id = " + this.getTransferId(), null);
					if (result < 1) {
						C.log("Unable to delete transfer childe record #"
								+ this.getTransferId() + "!", "ERROR");
					} else {
						result = this.context.getContentResolver().delete(
								CONTENT_URI, "_id = " + this.getId(), null);
					}
				} else {
					result = this.context.getContentResolver().delete(
							CONTENT_URI, "_id = " + this.getId(), null);
				}
	        	
			}
			return result > 0 ? true : false;
    }

    /**
     * Sets cursor row values to transaction attributes
     * 
     * @param c
     */
    private void updateAttributes(Cursor c) {
		// Columns are looked up by name, so their order in the cursor does not matter.
		this.id = c.getInt(c.getColumnIndex(Transaction.ID));
		this.accountId = c.getInt(c.getColumnIndex(Transaction.ACCOUNT_ID));
		this.categoryId = c.getInt(c.getColumnIndex(Transaction.CATEGORY_ID));
		this.projectId = c.getInt(c.getColumnIndex(Transaction.PROJECT_ID));
		this._transferId = c.getInt(c.getColumnIndex(Transaction.TRANSFER_ID));
		this._transferAccountTitle = c.getString(c
				.getColumnIndex(Transaction.TRANSFER_ACCOUNT_TITLE));
		this.sum = c.getInt(c.getColumnIndex(Transaction.SUM));
		this.currency = c.getString(c.getColumnIndex(Transaction.CURRENCY));
		this._saldo_sum = c.getInt(c.getColumnIndex(Transaction.SALDO_SUM));
		this.saldoSumTotal = c.getInt(c
				.getColumnIndex(Transaction.SALDO_SUM_TOTAL));
		this._saldo_currency = c.getString(c
				.getColumnIndex(Transaction.SALDO_CURRENCY));
		this.locationProvider = c.getString(c
				.getColumnIndex(Transaction.LOCATION_PROVIDER));
		this.accuracy = c.getInt(c.getColumnIndex(Transaction.ACCURACY));
		this.longitude = c.getFloat(c.getColumnIndex(Transaction.LONGITUDE));
		this.latitude = c.getFloat(c.getColumnIndex(Transaction.LATITUDE));
		this.created = c.getLong(c.getColumnIndex(Transaction.CREATED));
		this.updated = c.getLong(c.getColumnIndex(Transaction.UPDATED));
		this.comments = c.getString(c.getColumnIndex(Transaction.COMMENTS));
		this.extra = c.getString(c.getColumnIndex(Transaction.EXTRA));
		this.mInPlanner = (c.getInt(c.getColumnIndex(Transaction.IN_PLANNER)) == 1 ? true
				: false);
		this.transactionStatusId = c.getInt(c
				.getColumnIndex(Transaction.TRANSACTION_STATUS_ID));
		this.statusId = c.getInt(c.getColumnIndex(Transaction.STATUS_ID));

		this._account_title = c.getString(c
				.getColumnIndex(Transaction.ACCOUNT_TITLE));
		this.category_title = c.getString(c
				.getColumnIndex(Transaction.CATEGORY_TITLE));
		this.categoryType = c.getString(c
				.getColumnIndex(Transaction.CATEGORY_TYPE));
		// A null type is replaced with "", so isFuel, which calls matches on it, also works for
		// rows without a category type.
		if (this.categoryType == null) {
			this.categoryType = "";
		}
		this.project_title = c.getString(c
				.getColumnIndex(Transaction.PROJECT_TITLE));
        
        // get fuel transactions extra data
        if (this.isFuel()) {
        	if (extra != null) {
	        	// The limit of 3 yields at most price, mileage and litres; for example
	        	// "45.9,120350,38.2" gives price 45.9, mileage 120350 and litres 38.2. With the
	        	// limit, any text after a third comma stays in the litres part.
	        	String[] extra_data = this.getExtra().split(",", 3);
	            for (int i=0; i<extra_data.length; i++) {
	            	// Empty parts are skipped and keep their default of 0; for example
	            	// "45.9,,38.2" leaves mileage 0. A non-numeric part throws
	            	// NumberFormatException from the parse call.
	            	if (!extra_data[i].matches("")) {
	            		switch (i) {
	            			case 0:
	            				this.fuel_price = Float.parseFloat(extra_data[i]);
	            				break;
	            			case 1:
	            				this.fuel_mileage = Integer.parseInt(extra_data[i]);
	            				break;
	            			case 2:
	            				this.fuel_litres = Float.parseFloat(extra_data[i]);
	            				break;
	                		default:
	                			break;
	            		}
	            	}
	            }
        	}
        }
        // A loaded object counts as stored, so save updates it by id instead of inserting it.
        this._isNewRecord = false;
    }
    
	/**
	 * Builds the same address as CONTENT_URI, as a new Uri on each call; save uses it for both
	 * insert and update.
	 */
	public static Uri getContentUri() {
		return Uri.parse("content://ncom.analytics.provider.data/"
				+ TABLE_NAME);
	}
}
