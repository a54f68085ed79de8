/*
 * Shows a list of transactions, newest first. The list covers all accounts, a single account, or
 * the rows that match a search text. onCreate picks the query from the fragment arguments and
 * keeps the resulting cursor. onCreateView hands that cursor to HistoryAdapter, and onDestroy
 * closes it, so the cursor lives exactly as long as the fragment. Tapping a row opens a details
 * dialog. Its context menu edits the row, toggles its completion or planner flag, or deletes it,
 * refreshing the adapter after each change. When a single account is shown, an options item asks
 * the hosting MainActivity to refresh that account's balance.
 */
package ncom.analytics.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ncom.analytics.FormActivity;
import ncom.analytics.MainActivity;
import ncom.analytics.R;
import ncom.analytics.adapter.HistoryAdapter;
import ncom.analytics.component.AppFragment;
import ncom.analytics.component.StatsMiner;
import ncom.analytics.helper.FuelHelper;
import ncom.analytics.model.Account;
import ncom.analytics.model.Transaction;
import ncom.analytics.util.C;

public class History extends AppFragment {

	/**
	 * Argument keys read back in onCreate; ACCOUNT_ALL (0) means no account filter is applied.
	 */
	protected static final String ACCOUNT_ID = "accountId";
	protected static final String SEARCH_STRING = "search";
	protected static final int ACCOUNT_ALL = 0;

	private Cursor cursor;
	private ListView listView;
	private HistoryAdapter adapter;

	/**
	 * Stays null for the all-accounts list and for search results. It decides the adapter's total
	 * mode and whether the balance-refresh menu item is added.
	 */
	private Account account = null;

	public static History newInstance() {
		return newInstance(ACCOUNT_ALL);
	}

	/**
	 * Passing ACCOUNT_ALL here gives the same unfiltered list as the no-argument factory.
	 */
	public static History newInstance(int accountId) {
		History f = new History();
		Bundle args = new Bundle();
		args.putInt(ACCOUNT_ID, accountId);
		f.setArguments(args);
		return f;
	}

	/**
	 * Only SEARCH_STRING is stored, so onCreate reads accountId as 0 and never loads an Account
	 * for a search.
	 */
	public static History newInstance(String search) {
		History f = new History();
		Bundle args = new Bundle();
		args.putString(SEARCH_STRING, search);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// getInt returns 0 when the key is absent, so only a positive id loads an Account.
		int accountId = getArguments().getInt(ACCOUNT_ID);
		if (accountId > 0) {
			account = Account.find(accountId);
		}

		Bundle extras = getArguments();
		// A non-empty search string takes precedence over the account filter. matches("") is true
		// only for the empty string, so whitespace-only text still takes the search path.
		if (extras != null && extras.getString(SEARCH_STRING) != null
				&& !extras.getString(SEARCH_STRING).matches("")) {
			cursor = getCursorSearch(extras.getString(SEARCH_STRING));
		} else {
			cursor = getCursor(accountId);
		}

	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// 123 is the item id checked again in onOptionsItemSelected.
		if (!StatsMiner.getIsDisallowAlpha() && account != null) {
			menu.add(
					Menu.NONE,
					123,
					Menu.NONE,
					getString(R.string.saldo_refresh_x, account.getTitle())
						).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}

	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		// The item exists only when account is non-null, so account is set here. The cast requires
		// the hosting context to be a MainActivity.
		if (item.getItemId() == 123) {
			((MainActivity) context).onSaldoRefresh(account.getId());
		}
		return super.onOptionsItemSelected(item);
    }

	/**
	 * accountId is an int, so appending it straight into the selection can only add digits. For
	 * example, 5 gives the transfer clause followed by " AND t.account_id = 5".
	 */
	protected Cursor getCursor(int accountId) {
		StringBuilder criteria = new StringBuilder();
		// do not calculate sums for transfer from other account
		criteria.append("(t.transfer_id = 0 OR (t.transfer_id > 0 AND t.sum < 0))");
		if (accountId != ACCOUNT_ALL) {
			criteria.append(" AND t.account_id = " + accountId);
		}
		return context
			.getContentResolver()
			.query(
					Transaction.getContentUri(),
					null,
					criteria.toString(),
					null,
					"t.created DESC");
	}

	/**
	 * Each column must contain every word on its own, and a row matches if any one of the three
	 * columns does. For "fuel may" the args are "%fuel%","%may%" for comments, then the same pair
	 * for category, then for project: six in all.
	 */
	protected Cursor getCursorSearch(final String search) {
		// Search in comments, category titles and project titles; every word must match
		String[] words = search.split(" ", -1);
		// Arguments are appended in placeholder order: comment words, then category words, then
		// project words. The three likeAll calls must stay in the same order as where1..where3 in
		// the string.
		List<String> selectionArgs = new ArrayList<>();
		String where1 = likeAll("t.comments", words, selectionArgs);
		String where2 = likeAll("c.title", words, selectionArgs);
		String where3 = likeAll("p.title", words, selectionArgs);
		String where = "(" + where1 + " OR " + where2 + " OR " + where3 + ") COLLATE NOCASE";

		return context.getContentResolver()
			.query(
					Transaction.getContentUri(),
					null,
					where,
					selectionArgs.toArray(new String[0]),
					"t.created DESC");
	}

	// Builds "(column LIKE ? AND column LIKE ? ...)" with one bound argument per word
	private static String likeAll(String column, String[] words, List<String> selectionArgs) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < words.length; i++) {
			if (i > 0) {
				sb.append(" AND ");
			}
			sb.append(column).append(" LIKE ?");
			// Wrapping each word in % makes it a substring match. A % or _ typed by the user is
			// not escaped, so it acts as a LIKE wildcard.
			selectionArgs.add("%" + words[i] + "%");
		}
		return sb.append(")").toString();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_history, container, false);

		listView = (ListView) v.findViewById(R.id.list);

		String[] from = new String[]{BaseColumns._ID, "updated"};
		adapter = new HistoryAdapter(
				context,
				R.layout.history_entry,
				cursor,
				from,
				new int[] {R.id.center, R.id.center}
				);

		// Total mode is on whenever no single account was loaded, meaning the all-accounts list or
		// a search.
		adapter.setIsTotal(account == null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
				final Transaction transaction = adapter.getItem(position);

				StringBuilder sb = new StringBuilder();
				sb.append(getString(R.string.account) + ": " + transaction.getAccountTitle());
				if (transaction.getProjectId() > 0) {
					sb.append("\n" + getString(R.string.project) + ": " + transaction.getProjectTitle());
				}
				// The balance after this transaction is appended in parentheses only when
				// StatsMiner.getIsDisallowAlpha() is false.
				sb.append(
						"\n" + getString(R.string.sum) + ": " + FuelHelper.formatCurrency(transaction.getSum())
							+ (StatsMiner.getIsDisallowAlpha()
									? ""
									: " ("
									+ FuelHelper.formatCurrency(transaction.getSaldoSum()) 
									+ ")")
							);
				
				// Comments are shown only when non-empty, and never for transfers.
				if (!transaction.getComments().matches("") && !transaction.isTransfer()) {
					sb.append("\n\n" + transaction.getComments() + "\n");
				}
				
				// Fuel rows add price and total lines, plus a discounted total that FuelHelper
				// computes from the stored price, litres and the shared settings.
				if (transaction.isFuel()) {
					float price = transaction.getFuelPrice();
					float litrest = transaction.getFuelLitres();
					float totalPrice = price * litrest;
					sb.append("\n\nPrice per litre: " + price);
					sb.append("\nTotal price: " + totalPrice);
					sb.append("\n\uFFFD" +
									settings.getString("vitaliks_discount", "0.00") +
									" discount price: " +
									FuelHelper.formatCurrency(
											FuelHelper.calculateVitaliksDiscount(
													transaction.getFuelPrice(),
													transaction.getFuelLitres(),
													settings
												)
										)
							);
					sb.append("\nMileage: <TODO>\n");
				}

				sb.append("\n" + transaction.getCreated(true));

				// The title is "#id", followed by the transaction title when one exists, e.g. "#42
				// Lunch".
				new AlertDialog.Builder(context)
					.setTitle("#" + transaction.getId() + (transaction.getTitle() != null ? " " + transaction.getTitle() : ""))
					.setMessage(sb)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
					}).create().show();
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
				adapter.getItem(position);
				return false;
			}

		});

		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// For a ListView item the menu info is an AdapterContextMenuInfo, whose position
				// picks the row.
				final AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// Captured as final so every menu action below works on the row the menu was
				// opened for.
				final Transaction entry = adapter.getItem(aMenuInfo.position);

				menu.setHeaderTitle(entry.getCategoryTitle());

				// Context menu item: "EDIT"
				menu
					.add(R.string.edit)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Intent intent = new Intent(context, FormActivity.class);
							intent.putExtra("transaction_id", entry.getId());
							startActivity(intent);
							return true;
						}
					});

				if (!StatsMiner.getIsDisallowAlpha()) {
					// Context menu item: set "READY" flag
					menu
						.add(entry.isComplete() 
								? 
								R.string.transaction_mark_as_incomplete
								:
								R.string.transaction_mark_as_complete
							)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Passes 1 when the entry is currently complete and 2 otherwise,
								// matching the label chosen just above.
								entry.setTransactionStatus(entry.isComplete()
										? Transaction.TRANSACTION_STATUS_INCOMPLETE
										: Transaction.TRANSACTION_STATUS_COMPLETE, false);
								adapter.notifyDataSetChanged();
								return true;
							}
						});
				}

				if (!StatsMiner.getIsDisallowAlpha()) {
					// Context menu item: set "attach OR exclude from PLANNER" flag
					menu
						.add(entry.isInPlanner() ? R.string.exclude_from_planner : R.string.include_to_planner)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Flips the planner flag, then refreshes the adapter so the list
								// redraws.
								entry.setInPlanner(!entry.isInPlanner(), false);
								adapter.notifyDataSetChanged();
								return true;
							}
						});
				}

				// Context menu item: DELETE
				menu.add(R.string.delete).setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {

								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								// Not cancelable, so the back key cannot dismiss it; only Yes or
								// No closes it.
								builder.setMessage(R.string.record_delete_confirm)
										.setCancelable(false)
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												// A successful delete logs and refreshes the
												// adapter. A failed one only logs and leaves the
												// list untouched.
												if (entry.delete()) {
													C.log("Record successfully deleted!");
													adapter.notifyDataSetChanged();
												}
												else {
													C.log("Error deleting record!");
												}
											}
										})
										.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
								AlertDialog alert = builder.create();
								alert.show();
								return true;
							}
					});
			}
		});

		return v;
	}

	@Override
	public void onDestroy() {
		// Closes the cursor that onCreate opened and the adapter read from.
		cursor.close();
		super.onDestroy();
	}

}
