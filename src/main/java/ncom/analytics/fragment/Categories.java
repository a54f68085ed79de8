/*
 * Lists the category tree in pos order through Categories2Adapter, with record counts and what is
 * left of each monthly limit. The cursor is opened in onCreate and closed in onDestroy.
 */
package ncom.analytics.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ncom.analytics.R;
import ncom.analytics.adapter.Categories2Adapter;
import ncom.analytics.component.AppFragment;
import ncom.analytics.model.Category;

public class Categories extends AppFragment {

	private Cursor cursor;
	private Categories2Adapter adapter;

	public static Categories newInstance() {
		return new Categories();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cursor = context.getContentResolver().query(Category.getContentUri(), null, null, null, "pos ASC");
		adapter = new Categories2Adapter(context, cursor, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the history layout, of which only the R.id.list view is looked up.
		View v = inflater.inflate(R.layout.fragment_history, container, false);

		ListView listView = (ListView) v.findViewById(R.id.list);
		listView.setAdapter(adapter);

		return v;
	}

	@Override
	public void onDestroy() {
		cursor.close();
		super.onDestroy();
	}
}
