/*
 * Renders one row per transaction from a cursor, reusing inflated rows through a ViewHolder kept
 * in each row's tag. getView asks getItem for a Transaction, which moves the shared cursor to that
 * position and wraps its row. getView then fills the title, description, balance, date, amount,
 * status strip and background. The chainable setIsTotal flag picks which running balance is shown,
 * and StatsMiner's alpha setting decides whether any balance appears.
 */
package ncom.analytics.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import ncom.analytics.R;
import ncom.analytics.component.StatsMiner;
import ncom.analytics.helper.FuelHelper;
import ncom.analytics.model.Transaction;

/**
 * getView is overridden without calling the superclass, so the from and to arrays passed to the
 * constructor never bind these rows; every view is filled by hand.
 */
public class HistoryAdapter extends SimpleCursorAdapter {
    Context context = null;
    int layoutResourceId = 0;
    Cursor cursor = null;
    private boolean isTotal = false;

    public HistoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.context = context;
        this.layoutResourceId = layout;
        this.cursor = c;
    }

    /**
     * Returns the adapter itself so the flag can be set in the creating expression, e.g. new
     * HistoryAdapter(...).setIsTotal(true).
     */
    public HistoryAdapter setIsTotal(boolean flag) {
        isTotal = flag;

        return this;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            // The context is cast to an Activity to reach its inflater, so the adapter must be
            // built with an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.top = (TextView) row.findViewById(R.id.top);
            holder.center = (TextView) row.findViewById(R.id.center);
            holder.right_center = (TextView) row.findViewById(R.id.right_center);
            holder.bottom = (TextView) row.findViewById(R.id.bottom);
            holder.right = (TextView) row.findViewById(R.id.right);
            holder.right_top = (ImageView) row.findViewById(R.id.right_top);
            holder.indicator = (TextView) row.findViewById(R.id.indicator);

            // Because a row is reused for other positions, every branch below sets each view's
            // text, colour and visibility; a skipped setter would leave the previous transaction's
            // value showing.
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        Transaction transaction = getItem(position);
        // first row
        if (transaction.isTransfer()) {
            holder.top.setText(R.string.transfer);
            // show the transfer direction depending on the sign of the sum
            if (transaction.getSum() < 0) {
                holder.center.setText(Html.fromHtml(transaction.getAccountTitle() + " &raquo; " + transaction.getTransferAccountTitle()));
            }
            else {
                holder.center.setText(Html.fromHtml(transaction.getTransferAccountTitle() + " &raquo; " + transaction.getAccountTitle()));
            }
            holder.center.setTextColor(Color.parseColor("#FFA500"));
        }
        else {
            holder.top.setText(transaction.getAccountTitle());

            // Category wins over project: a project shows only with no category, a project id
            // above zero and a non-empty title. A non-empty comment is appended, so category Food
            // with comment lunch reads "Food (lunch)".
            if (transaction.getCategoryTitle() != null) {
                holder.center.setText(transaction.getCategoryTitle());
                if (transaction.getComments() != null && !transaction.getComments().matches("")) {
                    holder.center.append(" (" + transaction.getComments() + ")");
                }
            } else if (transaction.getProjectId() > 0 && !transaction.getProjectTitle().matches("")) {
                holder.center.setText(transaction.getProjectTitle());
                if (transaction.getComments() != null && !transaction.getComments().matches("")) {
                    holder.center.append(" (" + transaction.getComments() + ")");
                }
            } else {
                if (transaction.getComments() != null && !transaction.getComments().matches("")) {
                    holder.center.setText(transaction.getComments());
                } else {
                    // Cleared explicitly so a recycled row does not keep the last entry's text.
                    holder.center.setText("");
                }
            }
            holder.center.setTextColor(Color.BLACK);
        }

        // only show saldo when alpha features are allowed and the entry is not incomplete
        if (!StatsMiner.getIsDisallowAlpha() && !transaction.isIncomplete()) {
            holder.right_center.setVisibility(View.VISIBLE);
            // isTotal picks the total balance over the entry's own; both are formatted in the
            // saldo currency, not the transaction currency.
            if (isTotal) {
                holder.right_center.setText(FuelHelper.formatCurrency(transaction.getSaldoSumTotal(), transaction.getSaldoCurrency()));
            } else {
                holder.right_center.setText(FuelHelper.formatCurrency(transaction.getSaldoSum(), transaction.getSaldoCurrency()));
            }
        } else {
            holder.right_center.setVisibility(View.GONE);
        }

        holder.bottom.setText(transaction.getCreated(true));

        // Transfers are yellow with no sign, income green with an explicit "+", expenses orange,
        // and a zero sum grey with the icon INVISIBLE so it still takes its space.
        if (transaction.isTransfer()) {
            holder.right_top.setVisibility(View.VISIBLE);
            holder.right_top.setImageResource(R.drawable.ic_blotter_transfer);
            holder.right.setTextColor(Color.parseColor("#fff200"));
            holder.right.setText(FuelHelper.formatCurrency(transaction.getSum(), transaction.getCurrency()));
        } else if (transaction.getSum() > 0) {
            holder.right_top.setVisibility(View.VISIBLE);
            holder.right_top.setImageResource(R.drawable.ic_blotter_income);
            holder.right.setTextColor(Color.parseColor("#39b54a"));
            holder.right.setText(FuelHelper.formatCurrency(transaction.getSum(), transaction.getCurrency(), "+"));
        } else if (transaction.getSum() < 0) {
            holder.right_top.setVisibility(View.VISIBLE);
            holder.right_top.setImageResource(R.drawable.ic_blotter_expense);
            holder.right.setTextColor(Color.parseColor("#f26522"));
            holder.right.setText(FuelHelper.formatCurrency(transaction.getSum(), transaction.getCurrency()));
        } else {
            holder.right_top.setVisibility(View.INVISIBLE);
            holder.right.setTextColor(Color.parseColor("#737373"));
            holder.right.setText(FuelHelper.formatCurrency(transaction.getSum(), transaction.getCurrency()));
        }

        // grey out amounts of entries that are not in the planner
        if (!transaction.isInPlanner()) {
            // Runs after the colour choice above, so it overrides it for every kind, transfers
            // included.
            holder.right.setTextColor(Color.parseColor("#737373"));
        }

        if (transaction.getStatusId() == Transaction.STATUS_SYNCHRONIZED) {
            holder.indicator.setBackgroundColor(Color.GREEN);
        }
        else if (transaction.getStatusId() == Transaction.STATUS_WAITING_SYNC) {
            holder.indicator.setBackgroundColor(Color.YELLOW);
        }
        else if (transaction.getStatusId() == Transaction.STATUS_PENDING) {
            holder.indicator.setBackgroundColor(Color.RED);
        } else {
            holder.indicator.setBackgroundColor(Color.GRAY);
        }

        // highlight rows that are not complete
        if (transaction.isComplete()) {
            // parseColor reads eight digits as alpha first, so #000000FF has zero alpha and is
            // transparent, while the 0x33 prefix below gives about 20 percent opacity; incomplete
            // entries with zero or negative sum get the red tint.
            row.setBackgroundColor(Color.parseColor("#000000FF"));
        } else if (transaction.getSum() > 0) {
            row.setBackgroundColor(Color.parseColor("#3300FF00"));
        } else {
            row.setBackgroundColor(Color.parseColor("#33FF0000"));
        }

        return row;
    }

    @Override
    public Transaction getItem(int position) {
        // Moves the shared cursor and allocates a new Transaction per call; narrowing the return
        // type lets getView use it without a cast.
        cursor.moveToPosition(position);

        return new Transaction(cursor);
    }

    static class ViewHolder {
        TextView top;
        TextView center;
        TextView right_center;
        TextView bottom;
        TextView right;
        TextView indicator;
        ImageView right_top;
    }
}
