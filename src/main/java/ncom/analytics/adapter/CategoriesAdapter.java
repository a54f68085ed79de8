package ncom.analytics.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ncom.analytics.R;
import ncom.analytics.model.Category;

/**
 * The Class CategoriesAdapter - Cursor adapter for providing proper list of
 * category entries
 */
public class CategoriesAdapter extends CursorAdapter {
	private Cursor		 cursor		= null;
	private LayoutInflater inflater;
	private float	 scale;

	/**
	 * Constructor - set up cursor and inflater for further rendering list of
	 * categories
	 * 
	 * @param context
	 *            the context
	 * @param c
	 *            the cursor
	 * @param autoRequery
	 *            autoRequery
	 */
	public CategoriesAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.cursor = c;
		this.inflater = LayoutInflater.from(context);
		scale = context.getResources().getDisplayMetrics().density;
	}

	static class ViewHolder {
		TextView title;
	}

	/**
	 * Bind data to user interface elements
	 * 
	 * @param view
	 *            the view
	 * @param context
	 *            the context
	 * @param cursor
	 *            the cursor
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder;
		if (view.getTag() == null) {
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();
		Category entry = new Category(cursor);
		holder.title.setText(entry.getTitle());
		// Nested categories are indented by depth. At density 1.5, depth 1 gives 48+16 = 64 px on
		// the left. The added 16 is raw pixels, and the right padding is 16 dp.
		if (entry.getInc() > 0) {
			int padding = entry.getInc()
					* (int) (32 * scale + 0.5f)
					+ 16;
			holder.title
					.setPadding(padding, 0, (int) (16 * scale + 0.5f), 0);
		} else {
			// Top-level entries get 16 dp on both sides. Values are rounded by adding 0.5 before
			// truncating.
			int padding = (int) (16 * scale + 0.5f);
			holder.title.setPadding(padding, 0, padding, 0);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.widget.CursorAdapter#getItem(int)
	 */
	@Override
	public Category getItem(int position) {
		// getItem repositions the adapter's own cursor before building the Category from it.
		cursor.moveToPosition(position);
		return new Category(cursor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context
	 * , android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		// Rows use the toolbar dropdown item layout, which matches this adapter's use as a spinner
		// source.
		return inflater
				.inflate(R.layout.toolbar_spinner_item_dropdown, null, true);
	}
}
