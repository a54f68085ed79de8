/*
 * Renders category rows in a cursor-backed list, showing each category's title, nesting depth,
 * record count, parent and remaining monthly budget. bindView reads the current row into a
 * Category, then colours and indents its title. It queries Transaction for the record count and
 * month spending, and looks up the parent through Category.find. Child views are cached in a
 * ViewHolder kept as the view's tag, and getItem moves the cursor and builds a Category from that
 * row.
 */
package ncom.analytics.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ncom.analytics.R;
import ncom.analytics.helper.FuelHelper;
import ncom.analytics.model.Category;
import ncom.analytics.model.Transaction;

/**
 * The Class Categories2Adapter.
 */
public class Categories2Adapter extends CursorAdapter {
	Context context = null;
	Cursor cursor = null;
	LayoutInflater inflater;
	/**
	 * Display density, used to turn dp into pixels with +0.5f rounding; at density 1.5, 16 dp
	 * gives (int)(24 + 0.5) = 24 px.
	 */
	private float scale;

	/**
	 * Instantiates a new Categories2Adapter adapter for proper displaying list
	 * of categories
	 * 
	 * @param context
	 *            the ctx
	 * @param c
	 *            the cursor
	 * @param autoRequery
	 *            the auto requery
	 */
	public Categories2Adapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.context = context;
		this.cursor = c;
		this.inflater = LayoutInflater.from(context);
		scale = this.context.getResources().getDisplayMetrics().density;
	}

	static class ViewHolder {
		ImageView icon;
		TextView top;
		TextView center;
		TextView right;
		TextView bottom;
		TextView right_center;
		ImageView active_icon;
		ProgressBar progress;
		TextView progress_text;
		View divider;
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
		final ViewHolder holder;
		// Child views are looked up only on the first bind of a freshly inflated row, and recycled
		// rows reuse the cached holder.
		if (view.getTag() == null) {
			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.top = (TextView) view.findViewById(R.id.top);
			holder.center = (TextView) view.findViewById(R.id.center);
			holder.right = (TextView) view.findViewById(R.id.right);
			holder.bottom = (TextView) view.findViewById(R.id.bottom);
			holder.active_icon = (ImageView) view
					.findViewById(R.id.active_icon);
			holder.right_center = (TextView) view
					.findViewById(R.id.right_center);
			holder.progress = (ProgressBar) view.findViewById(R.id.progress);
			holder.progress_text = (TextView) view
					.findViewById(R.id.progress_text);
			holder.divider = view.findViewById(R.id.divider);
			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		final Category ce = new Category(cursor);

		// Income categories get a green title and all others black; both branches run so a
		// recycled row never keeps the old colour.
		if (ce.isIncome()) {
			holder.center.setTextColor(Color.GREEN);
		} else {
			holder.center.setTextColor(Color.BLACK);
		}
		holder.center.setText(ce.getTitle());
		if (ce.getInc() > 0) {
			// Indent grows with nesting depth. At density 2, depth 2 gives 2*64+32 = 160 px; the
			// added 16 dp is scaled as in the top-level branch.
			int padding = ce.getInc()
					* (int) (32 * scale + 0.5f)
					+ (int) (16 * scale + 0.5f);
			holder.center.setPadding(padding, 0, 0, 0);
			holder.bottom.setPadding(padding, 0, 0, 0);
			holder.progress.setPadding(padding, 0, 0, (int) (5 * scale + 0.5f));
		} else {
			// Top-level rows get a plain 16 dp indent, and both branches add 5 dp of bottom
			// padding below the progress bar.
			int padding = (int) (16 * scale + 0.5f);
			holder.center.setPadding(padding, 0, 0, 0);
			holder.bottom.setPadding(padding, 0, 0, 0);
			holder.progress.setPadding(padding, 0, 0, (int) (5 * scale + 0.5f));
		}

		// The record count is a query run for each bound row, keyed by the category id.
		holder.right_center.setText(String.valueOf(Transaction.count(ce.getId()))+" record(s)");
		// A positive parent id means the category is nested. When find gives back null, calling
		// getTitle throws NullPointerException, and the text says DELETED in place of the title.
		if (ce.getParentId() > 0) {
			Category parent = Category.find(ce.getParentId());
			try {
				holder.bottom.setText("Category ID: "+ce.getId()+"; Parent ID: "+parent.getTitle());
			} catch (NullPointerException e){
				holder.bottom.setText("Category ID: "+ce.getId()+"; Parent ID: DELETED");
			}
		} else holder.bottom.setText("Category ID: "+ce.getId());

		if (ce.getMonthlyLimit() > 0) {
			holder.progress.setMax(ce.getMonthlyLimit());
			// Spending is the monthly sum for this category. A negative sum is taken as money
			// spent and turned positive, while a zero or positive sum counts as nothing spent.
			// With limit 500 and sum -120, spent is 120 and balance 380, so the bar shows 380 of
			// 500 and the text 380 / 500. With sum -700 the balance is -200, the bar is empty and
			// the text shows the negative value.
			int spent = Transaction.sumMonthlyByCategory(ce.getId());
			if (spent < 0)
				spent = spent * -1;
			else
				spent = 0;

			int balance = ce.getMonthlyLimit() - spent;
			if (balance > 0)
				holder.progress.setProgress(balance);
			else
				holder.progress.setProgress(0);

			holder.top.setVisibility(View.GONE);
			holder.progress.setVisibility(View.VISIBLE);

			holder.right.setText(FuelHelper.formatCurrency(balance) + " / "
					+ FuelHelper.formatCurrency(ce.getMonthlyLimit()));
			holder.right.setVisibility(View.VISIBLE);
			holder.bottom.setVisibility(View.INVISIBLE);

		} else {
			// Without a limit, top stays invisible but keeps its space, while the bar, amount and
			// footer collapse.
			holder.top.setVisibility(View.INVISIBLE);
			holder.progress.setVisibility(View.GONE);
			holder.right.setVisibility(View.GONE);
			holder.bottom.setVisibility(View.GONE);
		}
		
		// The icon, active icon, progress text and divider are hidden on every row regardless of
		// its data.
		holder.icon.setVisibility(View.GONE);

		holder.active_icon.setVisibility(View.INVISIBLE);
		holder.progress_text.setVisibility(View.GONE);
		holder.divider.setVisibility(View.GONE);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.widget.CursorAdapter#getItem(int)
	 */
	@Override
	public Category getItem(int position) {
		// Moves the adapter's cursor to that row and leaves it there before building the Category.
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
	public View newView(Context c, Cursor cursor, ViewGroup viewGroup) {
		// With a null root the attach flag has no effect, so the row view is returned unattached
		// for the list to add.
		return inflater.inflate(R.layout.generic_list_item, null, true);
	}
}
