/*
 * Shows planned transactions from a cursor in the generic list item layout. newView only inflates
 * the layout. bindView builds and caches the ViewHolder on a row's first bind, then wraps the
 * cursor's current row in a PlannedTransaction and fills project, category, rule, completion state
 * and sum. getItem wraps the row at a given position the same way, moving the stored cursor.
 */
package ncom.analytics.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ncom.analytics.R;
import ncom.analytics.helper.FuelHelper;
import ncom.analytics.model.PlannedTransaction;

public class PlannedAdapter extends CursorAdapter {

    private Context context;
    /**
     * Only getItem uses this field; bindView receives its cursor from the framework.
     */
    private Cursor cursor;
    private LayoutInflater inflater = null;

    private static class ViewHolder {
        TextView top;
        TextView bottom;
        TextView center;
        TextView right_center;
        TextView right;
        TextView indicator;
        TextView progress_text;
        ProgressBar progress;
        ImageView icon;
        ImageView active_icon;
        ImageView right_top;
    }

    public PlannedAdapter(Context mContext, Cursor c, boolean autoRequery) {
        super(mContext, c, autoRequery);
        context = mContext;
        cursor = c;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // With no parent given, the inflated root is returned unattached; its holder is set up
        // later in bindView.
        return inflater.inflate(R.layout.generic_list_item, null, true);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // newView sets no tag, so the first bind of each row builds the holder and later binds of
        // a recycled row reuse it.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();

            viewHolder.top = (TextView) view.findViewById(R.id.top);
            viewHolder.center = (TextView) view.findViewById(R.id.center);
            viewHolder.right_center = (TextView) view.findViewById(R.id.right_center);
            viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
            viewHolder.active_icon = (ImageView) view.findViewById(R.id.active_icon);
            viewHolder.bottom = (TextView) view.findViewById(R.id.bottom);
            viewHolder.right = (TextView) view.findViewById(R.id.right);
            viewHolder.right_top = (ImageView) view.findViewById(R.id.right_top);
            viewHolder.indicator = (TextView) view.findViewById(R.id.indicator);
            viewHolder.progress = (ProgressBar) view.findViewById(R.id.progress);
            viewHolder.progress_text = (TextView) view.findViewById(R.id.progress_text);

            view.setTag(viewHolder);
        }

        PlannedTransaction transaction = new PlannedTransaction(cursor);

        viewHolder.top.setText(transaction.getProjectTitle());
        // Hidden on every bind, so this adapter never shows these three views.
        viewHolder.active_icon.setVisibility(View.GONE);
        viewHolder.progress.setVisibility(View.GONE);
        viewHolder.progress_text.setVisibility(View.GONE);
        // Expects non-null project title and comment, since isEmpty is called on them; with a
        // project set the center reads e.g. "PROJECT: Car", otherwise the category.
        viewHolder.center.setText(transaction.getProjectTitle().isEmpty() ? transaction.getCategoryTitle() : "PROJECT: " + transaction.getProjectTitle());
        // Inactive plans get the money_off icon and grey tint and text.
        if (transaction.isActive()) {
            viewHolder.icon.setImageResource(R.drawable.ic_attach_money_black_48dp);
            viewHolder.icon.setColorFilter(Color.BLACK);
            viewHolder.center.setTextColor(Color.BLACK);
        }
        else {
            viewHolder.icon.setImageResource(R.drawable.ic_money_off_black_48dp);
            viewHolder.icon.setColorFilter(Color.GRAY);
            viewHolder.center.setTextColor(Color.GRAY);
        }
        if (transaction.getComment().isEmpty()) {
            viewHolder.bottom.setText(transaction.getTitle());
        } else {
            // Title Rent with comment monthly reads "Rent (Rule: monthly)".
            viewHolder.bottom.setText(transaction.getTitle() + " (" + "Rule: " + transaction.getComment() + ")");
        }
        // Completed plans get green text and a green strip; all others read pending in orange with
        // a red strip.
        if (transaction.isCompleted()) {
            viewHolder.right_center.setText(R.string.completed);
            viewHolder.right_center.setTextColor(Color.parseColor("#39b54a"));
            viewHolder.indicator.setBackgroundColor(Color.GREEN);
        }
        else {
            viewHolder.right_center.setText(R.string.pending);
            viewHolder.right_center.setTextColor(Color.parseColor("#f26522"));
            viewHolder.indicator.setBackgroundColor(Color.RED);
        }
        viewHolder.right_center.setTypeface(null, Typeface.BOLD);
        // Formatted from the sum alone, with no currency argument.
        viewHolder.right.setText(FuelHelper.formatCurrency(transaction.getSum()));
    }

    @Override
    public PlannedTransaction getItem(int position) {
        // Repositions the constructor's cursor and builds a new PlannedTransaction from that row
        // on each call.
        cursor.moveToPosition(position);

        return new PlannedTransaction(cursor);
    }
}
