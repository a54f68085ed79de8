/*
 * Recomputes running balances of transactions in the background and writes each one back. Callers
 * set a ThreadHandler and, optionally, an account id before execute. doInBackground then walks the
 * accounts in title order, sums each account's qualifying transactions in creation order and saves
 * the running value on every transaction. Progress goes to the handler as Messages: a maximum per
 * account, a position per transaction, and a completion message from onPostExecute on the UI
 * thread.
 */
package ncom.analytics.statsminer.task;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import ncom.analytics.MainActivity;
import ncom.analytics.R;
import ncom.analytics.helper.FuelHelper;
import ncom.analytics.model.Account;
import ncom.analytics.model.Transaction;
import ncom.analytics.statsminer.component.ThreadHandler;
import ncom.analytics.util.C;

public class SaldoRefreshTask extends AsyncTask<Context, Uri, Integer> {

	/**
	 * Taken from the first execute argument and only read inside doInBackground.
	 */
	private Context mContext = null;

	private ThreadHandler mHandler = null;

	/**
	 * Zero or less selects every account and the total-balance field; a positive id restricts the
	 * run to that account and the per-account balance field.
	 */
	private int mAccountId = 0;

	public SaldoRefreshTask() {
		super();
	}

	public void useHandler(ThreadHandler handler) {
		mHandler = handler;
	}

	public void setAccount(int accountId) {
		mAccountId = accountId;
	}

	public void setAccount(Account account) {
		mAccountId = account.getId();
	}

	@Override
	protected Integer doInBackground(Context... context) {

		C.log("SALDO: start");

		// execute must be given at least one Context; only the first one is used.
		mContext = context[0];

		// AccountId
		Cursor cursorAccounts;
		if (mAccountId > 0) {
			C.log("SALDO_ACCOUNT: " + mAccountId);
			cursorAccounts = mContext.getContentResolver().query(
					Account.getContentUri(), null, "_id = "
							+ mAccountId, null, "title ASC");
		} else {
			C.log("SALDO_ACCOUNT: all");
			cursorAccounts = mContext.getContentResolver().query(
					Account.getContentUri(), null, null, null,
					"title ASC");
		}

		if (cursorAccounts == null) {
			// Status.FINISHED.ordinal() is 2, the same value returned after a full run, and
			// onPostExecute does not read it.
			return AsyncTask.Status.FINISHED.ordinal();
		}

		if (cursorAccounts.moveToFirst()) {
			do {
				// START Account
				{
					Account account = new Account(cursorAccounts);

					C.log(cursorAccounts.getPosition() + "/"
							+ cursorAccounts.getCount() + ": "
							+ account.getTitle(), "ACCOUNT");

					// The balance restarts at zero for every account, so even in the all-accounts
					// run each stored value covers only its own account.
					int saldo = 0;

					// Own transactions plus the outgoing side of transfers only
					Cursor cursorTransactions = mContext.getContentResolver()
							.query(
									Transaction.getContentUri(),
									null,
									"t.account_id = "
											+ account.getId()
											+ " AND (t.transfer_id = 0 OR (t.transfer_id > 0 AND t.sum < 0))",
									null,
									"t.created ASC");

					// Rows arrive oldest first, so the sum is chronological: sums of +100, -30 and
					// -20 store 100, 70 and 50. The progress maximum is reset for each account
					// that has rows.
					if (cursorTransactions.moveToFirst()) {
						setMaxProgress(cursorTransactions.getCount());

						// START Transactions
						do {
							{
								Transaction transaction = new Transaction(
										cursorTransactions);

								saldo += transaction.getSum();

								// The field written depends on the run mode, not on the row: a
								// single-account run fills saldo, an all-accounts run fills
								// saldoTotal.
								if (mAccountId > 0) {
									C.log(transaction.getCreated(true) + " "
											+ transaction.getId() + " " + saldo
											+ " "
											+ transaction.getAccountTitle()
											+ ": "
											+ transaction.getCategoryTitle()
											+ " (" + transaction.getComments()
											+ ") "
											+ FuelHelper.formatCurrency(transaction
													.getSum(), transaction
													.getCurrency())
											+ " | AccountID: "
											+ transaction.getAccountId());
									transaction.setSaldo(saldo);
								} else {
									C.log(transaction.getCreated(true) + " "
											+ transaction.getId() + " " + saldo
											+ " ALL: "
											+ transaction.getCategoryTitle()
											+ " (" + transaction.getComments()
											+ ") "
											+ FuelHelper.formatCurrency(transaction
													.getSum(), transaction
													.getCurrency())
											+ " | AccountID: "
											+ transaction.getAccountId());
									transaction.setSaldoTotal(saldo);
								}

								// Each transaction is written back one at a time while the
								// transaction cursor is still open.
								transaction.save();

								// The position is zero-based, so the last row reports the count
								// minus one.
								publishProgress(cursorTransactions
										.getPosition(), account.getTitle());
							}
						} while (cursorTransactions.moveToNext());
						// END Transactions
					}

					cursorTransactions.close();
				}
				// END Account
			} while (cursorAccounts.moveToNext());
		}
		cursorAccounts.close();

		return AsyncTask.Status.FINISHED.ordinal();
	}

	@Override
	public void onPreExecute() {
		C.log("onPreExecute");
	}

	@Override
	protected void onPostExecute(Integer status) {
		// Runs on the UI thread after doInBackground and sends an empty bundle, so the receiver
		// learns only that the run ended.
		if (mHandler != null) {
			Bundle bundle = new Bundle();
			Message msg = new Message();
			msg.what = MainActivity.HANDLER_COMPLETE_PROGRESS;
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Sends the row count for the current account; here "title" holds a string resource id stored
	 * as an int.
	 */
	private void setMaxProgress(int number) {

		if (mHandler != null) {
			Bundle bundle = new Bundle();

			bundle.putInt("title", R.string.saldo_refresh);

			bundle.putInt("value", number);
			Message msg = new Message();
			msg.what = MainActivity.HANDLER_SET_MAX_PROGRESS;
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * This private overload bypasses AsyncTask's own progress channel and messages the handler
	 * straight from the worker thread. Here "title" is the account name as a String, unlike the
	 * int in setMaxProgress.
	 */
	private void publishProgress(int number, String message) {
		if (mHandler == null) {
			return;
		}
		Bundle bundle = new Bundle();

		bundle.putInt("value", number);
		bundle.putString("title", message);
		Message msg = new Message();
		msg.what = MainActivity.HANDLER_PUBLISH_PROGRESS;
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
}
