/*
 * Records a transfer as a pair of transaction rows through the content resolver, then links each
 * row to the other through transfer_id. The outgoing row gets the negated sum and the incoming row
 * the positive sum. Both rows share the currency, timestamps and the other fixed columns.
 */
package ncom.analytics.helper;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import ncom.analytics.component.StatsMiner;
import ncom.analytics.model.Transaction;
import ncom.analytics.util.C;

public class TransactionHelper {
	
	/**
	 * Returns false if either insert yields no URI; if the first insert succeeded, that row stays.
	 * Once both rows exist it returns true, even when the link updates change nothing.
	 */
	public static boolean transfer(int fromAccountId, int toAccountId, int sum, String currency, long created) {
		Context context = StatsMiner.getAppContext();
		ContentValues values = new ContentValues();
		
		values.put("account_id"	, fromAccountId);
		values.put("category_id"	, 0);
		values.put("project_id"	, 0);
		values.put("sum"			, sum * -1);
		values.put("currency"		, currency);
		values.put("comments"		, "transfer");
		values.put("created"		, created);
		values.put("updated"		, created);
		values.put("type_id"		, 2);
		values.put("status_id"	, Transaction.STATUS_WAITING_SYNC);
		
		// Insert a new transaction (from)
		Uri newTransaction = context.getContentResolver().insert(Transaction.getContentUri(), values);
		// A null URI means the insert failed. Otherwise the new row id is the text after the last
		// '/', so ".../42" gives 42; a non-numeric tail throws NumberFormatException.
		if (newTransaction == null) {
			return false;
		} else {
			// This will extract ID from URI
			int fromId = Integer.parseInt(
					(String)newTransaction.toString().subSequence(
							(newTransaction.toString().lastIndexOf("/") + 1), 
							(newTransaction.toString().length())
							)
					);
			C.log("FROM ID #" + fromId, "TRANSFER");
			
			// Insert a new transaction (to)
			values.put("account_id"	, toAccountId);
			values.put("sum"			, sum);
			
			newTransaction = context.getContentResolver().insert(Transaction.getContentUri(), values);
			if (newTransaction == null) {
				return false;
			} else {
				// This will extract ID from URI
				int toId = Integer.parseInt(
						(String)newTransaction.toString().subSequence(
								(newTransaction.toString().lastIndexOf("/") + 1), 
								(newTransaction.toString().length())
								)
						);
				C.log("TO ID #" + toId, "TRANSFER");
				
				// Now update FROM transaction with TO_TRANSFER value!
				values.clear();
				// Clearing values first makes the update write only transfer_id; the where clause
				// picks the row by the id taken from its URI.
				values.put("transfer_id", toId);
				if (context.getContentResolver().update(Transaction.getContentUri(), values, "_id = " + fromId, null) > 0) {
					C.log("Transfer ID written to FROM_TRANSFER", "TRANSFER");
				} else {
					C.log("ERROR: Transfer ID NOT written to FROM_TRANSFER", "TRANSFER");
				}
				
				// Now update TO transaction with FROM_TRANSFER value!
				values.clear();
				values.put("transfer_id", fromId);
				if (context.getContentResolver().update(Transaction.getContentUri(), values, "_id = " + toId, null) > 0) {
					C.log("Transfer ID written to TO_TRANSFER", "TRANSFER");
				} else {
					C.log("ERROR: Transfer ID NOT written to TO_TRANSFER", "TRANSFER");
				}
				
				// Reached even when an update touched no rows; those failures are only logged
				// through C.log.
				return true;
			}
		}
	}

}
