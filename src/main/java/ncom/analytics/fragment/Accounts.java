/*
 * Lists every account with its balance, type and month progress through AccountsAdapter. Tapping
 * a row asks the hosting MainActivity to show that account's history. The cursor is opened in
 * onCreate and closed in onDestroy.
 */
package ncom.analytics.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ncom.analytics.MainActivity;
import ncom.analytics.R;
import ncom.analytics.adapter.AccountsAdapter;
import ncom.analytics.component.AppFragment;
import ncom.analytics.model.Account;

public class Accounts extends AppFragment {

	private Cursor cursor;
	private AccountsAdapter adapter;

	public static Accounts newInstance() {
		return new Accounts();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cursor = context.getContentResolver().query(Account.getContentUri(), null, null, null, "updated DESC");
		adapter = new AccountsAdapter(context, cursor, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the history layout, of which only the R.id.list view is looked up.
		View v = inflater.inflate(R.layout.fragment_history, container, false);

		ListView listView = (ListView) v.findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
				((MainActivity) context).onShowHistory(adapter.getItem(position));
			}
		});

		return v;
	}

	@Override
	public void onDestroy() {
		cursor.close();
		super.onDestroy();
	}
}
