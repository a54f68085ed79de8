/*
 * Serves an app's financial records (transactions, accounts, categories, projects and planned
 * items) from one SQLite database as an Android content provider. A UriMatcher turns each incoming
 * URI into a table and a mode: the whole collection, or one row picked by the numeric id at the
 * end of the path. Queries run through SQLiteQueryBuilder, and per-table projection maps turn
 * client column names into qualified or computed SQL. For transactions and planned items this
 * joins in titles from related tables, and a search-suggestion path builds its own filter from the
 * typed text. Writes notify the content resolver and query cursors watch their URI, so open lists
 * can refresh after a change.
 */
package ncom.analytics.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

import ncom.analytics.helper.DatabaseHelper;
import ncom.analytics.model.Account;
import ncom.analytics.model.Category;
import ncom.analytics.model.PlannedTransaction;
import ncom.analytics.model.Project;
import ncom.analytics.model.Transaction;
import ncom.analytics.util.C;

public class DataContentProvider extends ContentProvider {
	public static final String DATABASE_NAME = "statsdata.db";
	public static final int DATABASE_VERSION = 33;
	public static final String AUTHORITY = "ncom.analytics.provider.data";

	/**
	 * Created in onCreate, which Android calls before any other provider method, so every query
	 * and write can rely on it being set.
	 */
	private DatabaseHelper dbHelper;

	public static String getAuthority() {
		return AUTHORITY;
	}

	/**
	 * Each table has an odd code for its collection URI and the next even code for a single row;
	 * the switches below branch on these values.
	 */
	private static final int TRANSACTIONS_DATA = 1;
	private static final int TRANSACTIONS_DATA_ID = 2;
	private static final int ACCOUNTS_DATA = 3;
	private static final int ACCOUNTS_DATA_ID = 4;
	private static final int CATEGORIES_DATA = 5;
	private static final int CATEGORIES_DATA_ID = 6;
	private static final int PROJECTS_DATA = 7;
	private static final int PROJECTS_DATA_ID = 8;
	private static final int PLANNED_DATA = 9;
	private static final int PLANNED_DATA_ID = 10;

	/**
	 * A path ending in "/#" matches only a numeric segment, so in the single-row cases
	 * getLastPathSegment() returns digits that are appended to the WHERE clause as the row id.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, "transactions", TRANSACTIONS_DATA);
		sUriMatcher.addURI(AUTHORITY, "transactions/#", TRANSACTIONS_DATA_ID);
		sUriMatcher.addURI(AUTHORITY, "account", ACCOUNTS_DATA);
		sUriMatcher.addURI(AUTHORITY, "account/#", ACCOUNTS_DATA_ID);
		sUriMatcher.addURI(AUTHORITY, "category", CATEGORIES_DATA);
		sUriMatcher.addURI(AUTHORITY, "category/#", CATEGORIES_DATA_ID);
		sUriMatcher.addURI(AUTHORITY, "project", PROJECTS_DATA);
		sUriMatcher.addURI(AUTHORITY, "project/#", PROJECTS_DATA_ID);
		sUriMatcher.addURI(AUTHORITY, "planned", PLANNED_DATA);
		sUriMatcher.addURI(AUTHORITY, "planned/#", PLANNED_DATA_ID);
	}

	/**
	 * The aliases t, a, c, p and ta must match those in the join set up in query(). Columns are
	 * qualified because several joined tables share names such as _id, title and created. The
	 * SUGGEST_* entries give the column names that the Android search framework reads from
	 * suggestion cursors.
	 */
	private static HashMap<String, String> statsDataProjectionMap;
	static {
		statsDataProjectionMap = new HashMap<String, String>();
		statsDataProjectionMap.put("_id", "t._id");
		statsDataProjectionMap.put("account_id", "t.account_id");
		statsDataProjectionMap.put("category_id", "t.category_id");
		statsDataProjectionMap.put("project_id", "t.project_id");
		statsDataProjectionMap.put("transfer_id", "t.transfer_id");
		statsDataProjectionMap.put("transfer_account_title",
				"ta.title AS transfer_account_title");
		statsDataProjectionMap.put("sum", "t.sum");
		statsDataProjectionMap.put("currency", "t.currency");
		statsDataProjectionMap.put("saldo_sum", "t.saldo_sum");
		statsDataProjectionMap.put("saldo_sum_total", "t.saldo_sum_total");
		statsDataProjectionMap.put("saldo_currency", "t.saldo_currency");
		statsDataProjectionMap.put("location_provider", "t.location_provider");
		statsDataProjectionMap.put("accuracy", "t.accuracy");
		statsDataProjectionMap.put("latitude", "t.latitude");
		statsDataProjectionMap.put("longitude", "t.longitude");
		statsDataProjectionMap.put("created", "t.created");
		statsDataProjectionMap.put("updated", "t.updated");
		statsDataProjectionMap.put("comments", "t.comments");
		statsDataProjectionMap.put("extra", "t.extra");
		statsDataProjectionMap.put("in_planner", "t.in_planner");
		statsDataProjectionMap.put("transaction_status_id",
				"t.transaction_status_id");
		statsDataProjectionMap.put("status_id", "t.status_id");
		statsDataProjectionMap.put("account_title",
				"a.title AS account_title");
		statsDataProjectionMap.put("category_title",
				"c.title AS category_title");
		statsDataProjectionMap.put("category_type", "c.type AS category_type");
		statsDataProjectionMap.put("project_title",
				"p.title AS project_title");
		statsDataProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
				"(c.title || (CASE WHEN t.comments != \"\" THEN \" (\" || t.comments || \")\" ELSE \"\" END)) AS suggest_text_1");
		// Divides the stored sum by 100 and rounds it to two decimals. If the text has only one
		// digit after the point, a "0" is added. The value is then left-padded with ten spaces and
		// its last ten characters kept, which right-aligns it. Example: sum 1230 gives ROUND =
		// 12.3, lengths 4 - 2 = 2, so "12.30". Sum 1234 gives 12.34, lengths 5 - 2 = 3, so no zero
		// is added. The result reads "<account>:     12.30 EUR".
		statsDataProjectionMap
				.put(SearchManager.SUGGEST_COLUMN_TEXT_2,
						"a.title || \":\" || CASE WHEN (LENGTH(ROUND(t.sum*1.0/100,2))) - (LENGTH(CAST(t.sum*1.0/100 AS INTEGER)) ) =2 THEN SUBSTR(\"          \"||(ROUND(t.sum*1.0/100,2))||\"0\", -10,10) ELSE SUBSTR(\"          \"||(ROUND(t.sum*1.0/100,2 )),-10,10) END || \" \" || t.currency AS suggest_text_2");
		// Both intent columns carry the transaction id, so choosing a suggestion hands the row id
		// to the activity that handles it.
		statsDataProjectionMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
				"t._id AS suggest_intent_data_id");
		statsDataProjectionMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA,
				"t._id AS suggest_intent_data");
	}

	/**
	 * An identity map: clients ask for plain column names and get them unchanged, since the
	 * account table is queried alone.
	 */
	private static HashMap<String, String> accountsProjectionMap;
	static {
		accountsProjectionMap = new HashMap<String, String>();
		accountsProjectionMap.put("_id", "_id");
		accountsProjectionMap.put("title", "title");
		accountsProjectionMap.put("currency", "currency");
		accountsProjectionMap.put("balance", "balance");
		accountsProjectionMap.put("icon", "icon");
		accountsProjectionMap
				.put("show_on_main", "show_on_main");
		accountsProjectionMap.put(
				"in_balance", "in_balance");
		accountsProjectionMap.put("created", "created");
		accountsProjectionMap.put("updated", "updated");
	}

	private static HashMap<String, String> categoriesProjectionMap;
	static {
		categoriesProjectionMap = new HashMap<String, String>();
		categoriesProjectionMap.put("_id", "_id");
		categoriesProjectionMap.put("title", "title");
		categoriesProjectionMap.put(
				"default_sum", "default_sum");
		categoriesProjectionMap.put("monthly_limit",
				"monthly_limit");
		categoriesProjectionMap.put("is_income", "is_income");
		categoriesProjectionMap.put("created", "created");
		categoriesProjectionMap.put("updated", "updated");
		categoriesProjectionMap.put("parent_id", "parent_id");
		categoriesProjectionMap.put("type", "type");
		categoriesProjectionMap.put("inc", "inc");
		categoriesProjectionMap.put("pos", "pos");
	}

	private static HashMap<String, String> projectsProjectionMap;
	static {
		projectsProjectionMap = new HashMap<String, String>();
		projectsProjectionMap.put("_id", "_id");
		projectsProjectionMap.put("title", "title");
		projectsProjectionMap.put("created", "created");
		projectsProjectionMap.put("updated", "updated");
	}

	/**
	 * Uses the same t, c and p aliases as the planned-item join in query(); a planned row has no
	 * account or transfer columns, so those are absent here.
	 */
	private static HashMap<String, String> plannedProjectionMap;
	static {
		plannedProjectionMap = new HashMap<String, String>();
		plannedProjectionMap.put("_id", "t._id");
		plannedProjectionMap.put("category_id", "t.category_id");
		plannedProjectionMap.put("project_id", "t.project_id");
		plannedProjectionMap.put("sum", "t.sum");
		plannedProjectionMap.put("title", "t.title");
		plannedProjectionMap.put("comment", "t.comment");
		plannedProjectionMap.put("created", "t.created");
		plannedProjectionMap.put("updated", "t.updated");
		plannedProjectionMap.put("status_id", "t.status_id");
		plannedProjectionMap.put("category_title",
				"c.title AS category_title");
		plannedProjectionMap.put("project_title",
				"p.title AS project_title");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Row-id URIs AND the id onto any caller selection. For example, "sum > 0" on
		// .../transactions/5 becomes "sum > 0 AND _id = 5". A null or empty selection becomes just
		// "_id = 5". A collection URI with no selection passes null to SQLiteDatabase.delete,
		// which removes every row in the table.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String table = null;
		switch (sUriMatcher.match(uri)) {
		case TRANSACTIONS_DATA:
			table = "transactions";
			break;
		case TRANSACTIONS_DATA_ID:
			table = "transactions";
			selection = (selection == null || selection.isEmpty() ? ""
					: selection + " AND ") + "_id = "
					+ uri.getLastPathSegment();
			break;
		case ACCOUNTS_DATA:
			table = "account";
			break;
		case ACCOUNTS_DATA_ID:
			table = "account";
			selection = (selection == null || selection.isEmpty() ? ""
					: selection + " AND ") + "_id = "
					+ uri.getLastPathSegment();
			break;
		case CATEGORIES_DATA:
			table = "category";
			break;
		case CATEGORIES_DATA_ID:
			table = "category";
			selection = (selection == null || selection.isEmpty() ? ""
					: selection + " AND ") + "_id = "
					+ uri.getLastPathSegment();
			break;
		case PROJECTS_DATA:
			table = "project";
			break;
		case PROJECTS_DATA_ID:
			table = "project";
			selection = (selection == null || selection.isEmpty() ? ""
					: selection + " AND ") + "_id = "
					+ uri.getLastPathSegment();
			break;
		case PLANNED_DATA:
			table = "planned";
			break;
		case PLANNED_DATA_ID:
			table = "planned";
			selection = (selection == null || selection.isEmpty() ? ""
					: selection + " AND ") + "_id = "
					+ uri.getLastPathSegment();
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = db.delete(table, selection, selectionArgs);
		// Notifies the exact URI that was passed in, so cursors whose notification URI matches it,
		// or sits beneath it, can re-query.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (sUriMatcher.match(uri)) {
		case TRANSACTIONS_DATA:
			type = Transaction.getContentUri().toString();
			break;
		case ACCOUNTS_DATA:
			type = Account.getContentUri().toString();
			break;
		case CATEGORIES_DATA:
			type = Category.getContentUri().toString();
			break;
		case PROJECTS_DATA:
			type = Project.getContentUri().toString();
			break;
		case PLANNED_DATA:
			type = PlannedTransaction.getContentUri().toString();
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	/**
	 * Only collection URIs are accepted. The new row's URI is built from the model's content URI
	 * plus the generated id, not from the incoming URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		String table = null;
		Uri contentUri = null;
		switch (sUriMatcher.match(uri)) {
		case TRANSACTIONS_DATA:
			table = "transactions";
			contentUri = Transaction.getContentUri();
			break;
		case ACCOUNTS_DATA:
			table = "account";
			contentUri = Account.getContentUri();
			break;
		case CATEGORIES_DATA:
			table = "category";
			contentUri = Category.getContentUri();
			break;
		case PROJECTS_DATA:
			table = "project";
			contentUri = Project.getContentUri();
			break;
		case PLANNED_DATA:
			table = "planned";
			contentUri = PlannedTransaction.getContentUri();
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues values;
		if (initialValues != null) {
			// The caller's values are copied, and a null argument becomes an empty set.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// "created" is the null-column hack. When values is empty, SQLite still inserts a row,
		// setting that column to NULL.
		long rowId = db.insert(table, "created", values);
		// SQLiteDatabase.insert returns -1 when the insert fails. Any non-positive id ends in the
		// SQLException below instead of a row URI.
		if (rowId > 0) {
			Uri rowUri = ContentUris.withAppendedId(contentUri, rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		// Returning true reports that the provider loaded.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String q = uri.getLastPathSegment();
		// The search framework's suggestion path is tested before the matcher because no pattern
		// for it is registered; such URIs would otherwise hit the default branch and throw.
		if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(q)) {
			qb.setTables("transactions t LEFT JOIN account a ON (t.account_id = a._id) LEFT JOIN category c ON (t.category_id = c._id) LEFT JOIN project p ON (t.project_id = p._id) LEFT JOIN transactions tt ON (tt._id = t.transfer_id) LEFT JOIN account ta ON (ta._id = tt.account_id)");
			qb.setProjectionMap(statsDataProjectionMap);
			// double quotes are doubled so the search text stays inside the string literals
			String term = selectionArgs[0].toString().replace("\"", "\"\"");
			// Each space splits the term into words, and every word must appear in the same field.
			// For example, "lunch cafe" becomes (t.comments LIKE "%lunch%" AND t.comments LIKE
			// "%cafe%"). The three field groups are then joined with OR.
			String commentsMatch = "(t.comments LIKE \"%"
					+ (term.replace(" ",
							"%\" AND t.comments LIKE \"%")) + "%\")";
			String categoryMatch = "(c.title LIKE \"%"
					+ (term.replace(" ",
							"%\" AND c.title LIKE \"%")) + "%\")";
			String projectMatch = "(p.title LIKE \"%"
					+ (term.replace(" ",
							"%\" AND p.title LIKE \"%")) + "%\")";
			selection = "(" + commentsMatch + " OR " + categoryMatch + " OR " + projectMatch + ")"
					+ " COLLATE NOCASE";
			// The term is now inlined into the selection, so the caller's arguments are cleared.
			// Otherwise the builder would bind them to placeholders that no longer exist.
			selectionArgs = null;
			// The LIMIT is placed inside the ORDER BY text because the builder's query call used
			// here takes no limit argument. Suggestions come newest first, at most 100 rows.
			sortOrder = "t.created DESC LIMIT 100";
			C.log(selection, "SELECTION");
		} else {
			switch (sUriMatcher.match(uri)) {
			case TRANSACTIONS_DATA:
				// The second copy of transactions (tt) is the transfer's counterpart row, and ta
				// is that row's account. A LEFT JOIN keeps transactions with no transfer, and
				// ta.title is then NULL.
				qb.setTables("transactions t LEFT JOIN account a ON (t.account_id = a._id) LEFT JOIN category c ON (t.category_id = c._id) LEFT JOIN project p ON (t.project_id = p._id) LEFT JOIN transactions tt ON (tt._id = t.transfer_id) LEFT JOIN account ta ON (ta._id = tt.account_id)");
				qb.setProjectionMap(statsDataProjectionMap);
				break;
			case TRANSACTIONS_DATA_ID:
				qb.setTables("transactions t LEFT JOIN account a ON (t.account_id = a._id) LEFT JOIN category c ON (t.category_id = c._id) LEFT JOIN project p ON (t.project_id = p._id) LEFT JOIN transactions tt ON (tt._id = t.transfer_id) LEFT JOIN account ta ON (ta._id = tt.account_id)");
				qb.setProjectionMap(statsDataProjectionMap);
				// The id filter is written as t._id because _id exists in every joined table and
				// would be ambiguous unqualified.
				selection = (selection == null || selection.isEmpty() ? ""
						: selection + " AND ") + "t._id = "
						+ uri.getLastPathSegment();
				break;
			case ACCOUNTS_DATA:
				qb.setTables("account");
				qb.setProjectionMap(accountsProjectionMap);
				break;
			case ACCOUNTS_DATA_ID:
				qb.setTables("account");
				qb.setProjectionMap(accountsProjectionMap);
				selection = (selection == null || selection.isEmpty() ? ""
						: selection + " AND ") + "_id = "
						+ uri.getLastPathSegment();
				break;
			case CATEGORIES_DATA:
				qb.setTables("category");
				qb.setProjectionMap(categoriesProjectionMap);
				break;
			case CATEGORIES_DATA_ID:
				qb.setTables("category");
				qb.setProjectionMap(categoriesProjectionMap);
				selection = (selection == null || selection.isEmpty() ? ""
						: selection + " AND ") + "_id = "
						+ uri.getLastPathSegment();
				break;
			case PROJECTS_DATA:
				qb.setTables("project");
				qb.setProjectionMap(projectsProjectionMap);
				break;
			case PROJECTS_DATA_ID:
				qb.setTables("project");
				qb.setProjectionMap(projectsProjectionMap);
				selection = (selection == null || selection.isEmpty() ? ""
						: selection + " AND ") + "_id = "
						+ uri.getLastPathSegment();
				break;
			case PLANNED_DATA:
				// LEFT JOINs keep planned rows whose category or project id has no matching row;
				// their titles come back NULL.
				qb.setTables("planned t LEFT JOIN category c ON (t.category_id = c._id) LEFT JOIN project p ON (t.project_id = p._id)");
				qb.setProjectionMap(plannedProjectionMap);
				break;
			case PLANNED_DATA_ID:
				qb.setTables("planned t LEFT JOIN category c ON (t.category_id = c._id) LEFT JOIN project p ON (t.project_id = p._id)");
				qb.setProjectionMap(plannedProjectionMap);
				selection = (selection == null || selection.isEmpty() ? ""
						: selection + " AND ") + "t._id = "
						+ uri.getLastPathSegment();
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
		// A null projection makes the builder select every value in the active projection map.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Links the cursor to the requested URI so notifyChange calls from delete, insert and
		// update on that URI or beneath it mark it as changed.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Only collection URIs are matched, so updating one row needs a selection such as "_id =
		// ?" from the caller. A row URI throws. A null selection updates every row of the table.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case TRANSACTIONS_DATA:
			count = db.update("transactions", values, selection,
					selectionArgs);
			break;
		case ACCOUNTS_DATA:
			count = db.update("account", values, selection,
					selectionArgs);
			break;
		case CATEGORIES_DATA:
			count = db.update("category", values, selection,
					selectionArgs);
			break;
		case PROJECTS_DATA:
			count = db.update("project", values, selection,
					selectionArgs);
			break;
		case PLANNED_DATA:
			count = db.update("planned", values, selection,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notification fires even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	/**
	 * The SQL string runs with no bound arguments on the writable database. The Cursor is returned
	 * typed as Object, so callers must cast it and close it. Unlike query(), no notification URI
	 * is set on it.
	 */
	public Object rawQuery(String query) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.rawQuery(query, null);
	}
}
