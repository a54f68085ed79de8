/*
 * Fills account cards in a cursor-backed list. newView inflates the card layout, and bindView
 * reads the cursor's current row into an Account. It then sets the type label and icon from the
 * icon name, the balance coloured by sign, the update time and this month's income-against-expense
 * bar. Child views are cached in a ViewHolder stored as the view's tag, and getItem moves the
 * cursor to a position to build an Account from that row.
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
import ncom.analytics.helper.DateTimeHelper;
import ncom.analytics.helper.FuelHelper;
import ncom.analytics.model.Account;
import ncom.analytics.util.C;

public class AccountsAdapter extends CursorAdapter {
	/**
	 * These are kept alongside CursorAdapter's own state; getItem positions this cursor, the one
	 * given to the constructor.
	 */
	Context		 context	= null;
	Cursor		 cursor		= null;
	LayoutInflater inflater;
		
	public AccountsAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.context = context;
		this.cursor = c;
		this.inflater = LayoutInflater.from(context);
	}	
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder;
		// A tag is absent only on a freshly inflated card, so the child views are looked up once
		// and reused on each later bind of the recycled view.
		if (view.getTag()==null){
			holder = new ViewHolder();
			holder.icon = (ImageView)view.findViewById(R.id.icon);
			holder.top = (TextView)view.findViewById(R.id.top);
			holder.center = (TextView)view.findViewById(R.id.center);
			holder.right = (TextView)view.findViewById(R.id.right);
			holder.bottom = (TextView)view.findViewById(R.id.bottom);
			holder.active_icon = (ImageView)view.findViewById(R.id.active_icon);
			holder.right_center = (TextView)view.findViewById(R.id.right_center);
			holder.progress = (ProgressBar)view.findViewById(R.id.progress);
			holder.progress_text = (TextView)view.findViewById(R.id.progress_text);
			view.setTag(holder);
		} else holder = (ViewHolder) view.getTag();

		final Account account = new Account(cursor);		
		// Branch order matters: "card_visa" starts with "card" and is handled by the second test,
		// while "credit_card" does not, so it reaches the third. matches needs the whole name to
		// equal "card_visa", so "card_visa_gold" gets the generic card icon. Any other name falls
		// to the "other" type.
		if (account.getIcon().startsWith("bank")) {
			holder.top.setText(R.string.account_type_bank);
			holder.icon.setImageResource(R.drawable.account_type_bank);
		} else if (account.getIcon().startsWith("card")) {
			holder.top.setText(R.string.account_type_credit_card);
			if (account.getIcon().matches("card_visa")) holder.icon.setImageResource(R.drawable.account_type_card_visa);
			else holder.icon.setImageResource(R.drawable.account_type_credit_card);
		} else if (account.getIcon().startsWith("credit_card")) {
			holder.top.setText(R.string.account_type_credit_card);
			holder.icon.setImageResource(R.drawable.account_type_credit_card);
		} else if (account.getIcon().startsWith("cash")) {
			holder.top.setText(R.string.account_type_cash);
			holder.icon.setImageResource(R.drawable.account_type_cash);
		} else if (account.getIcon().startsWith("paypal")) {
			holder.top.setText(R.string.account_type_paypal);
			holder.icon.setImageResource(R.drawable.account_type_paypal);
		} else {
			holder.top.setText(R.string.account_type_other);
			holder.icon.setImageResource(R.drawable.account_type_other);
		}
		holder.center.setText(account.getTitle());

		holder.right.setText(FuelHelper.formatCurrency(account.getBalance(), account.getCurrency()));
		// The balance is green when positive, orange when negative and grey when exactly zero.
		if (account.getBalance()>0) holder.right.setTextColor(Color.parseColor("#39b54a"));
		else if (account.getBalance()<0) holder.right.setTextColor(Color.parseColor("#f26522"));
		else holder.right.setTextColor(Color.parseColor("#737373"));

		holder.bottom.setText(account.getUpdated(true)); 
		holder.active_icon.setVisibility(View.INVISIBLE);
				
		// Both branches set the visibility because cards are recycled; otherwise a card could keep
		// the label from a previous row.
		if (account.isInBalance()) {
			holder.right_center.setText(R.string.balance);
			holder.right_center.setAllCaps(true);
			holder.right_center.setTextColor(context.getResources().getColor(R.color.colorPrimary));
			holder.right_center.setVisibility(View.VISIBLE);
		} else holder.right_center.setVisibility(View.GONE);

		// Both totals cover the current month as bounded by DateTimeHelper and are queried again
		// on each bind.
		int income = account.getIncome(DateTimeHelper.getThisMonthStart(), DateTimeHelper.getThisMonthEnd(), true);
		int expense = account.getExpenses(DateTimeHelper.getThisMonthStart(), DateTimeHelper.getThisMonthEnd(), true);

		C.log(account.getTitle()+": "+income+"/"+expense);

		// The progress bar is scaled to income, so it shows only when income is above zero. With
		// income 100 and expense 30 the bar shows 70 of 100. Once expense reaches income, the bar
		// is empty.
		if (income>0){
			holder.progress.setMax(income);
			
			if (income>expense) {
				holder.progress.setProgress(income-expense);
			} else {
				holder.progress.setProgress(0);
			} 
			
			// The text reads as expense over income, e.g. 30 / 100 after currency formatting.
			holder.progress_text.setText(FuelHelper.formatCurrency(expense)+" / "+FuelHelper.formatCurrency(income));
			holder.progress.setVisibility(View.VISIBLE);
			holder.progress_text.setVisibility(View.VISIBLE);
		} else {
			// Zero or negative income hides both the bar and its text.
			holder.progress.setVisibility(View.GONE);
			holder.progress_text.setVisibility(View.GONE);
		}
		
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
	}

	/**
	 * Moves the adapter's cursor to the requested row and leaves it there, then builds the Account
	 * from that row.
	 */
	@Override
	public Account getItem(int position) {
		cursor.moveToPosition(position);
		return new Account(cursor);
	}

	@Override
	public View newView(Context c, Cursor cursor, ViewGroup viewGroup) {
		// With a null root the attach flag has no effect, so the card is returned unattached and
		// the list adds it.
		return inflater.inflate(R.layout.generic_list_card, null, true);
	}

}
