/*
 * Builds a budget dashboard when the fragment is created. It sums income per income category for
 * the past month and for the current period, and sums balances and today's expenses over accounts
 * counted in balance. It then subtracts unpaid planned expenses and spreads what remains over the
 * days left until the income day. onCreate fills the int fields from the content resolver and the
 * inherited settings, and onCreateView only renders those fields, so it relies on onCreate having
 * run first. A menu item starts two background report requests, whose results come back through a
 * Handler that stores them in preferences and overwrites the income labels.
 */
package ncom.analytics.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ncom.analytics.R;
import ncom.analytics.component.AppFragment;
import ncom.analytics.component.StatsMiner;
import ncom.analytics.helper.DateTimeHelper;
import ncom.analytics.helper.FuelHelper;
import ncom.analytics.helper.NetworkHelper;
import ncom.analytics.model.Account;
import ncom.analytics.model.Category;
import ncom.analytics.model.Model;
import ncom.analytics.model.PlannedTransaction;
import ncom.analytics.model.Transaction;
import ncom.analytics.util.C;
import ncom.analytics.util.URLHandler;

import org.json.JSONObject;

public class Dashboard extends AppFragment
{
	/**
	 * Preference keys under which the handler stores the time_total values returned for the
	 * current and the past month.
	 */
	private static final String KEY_THIS_MONTH = "this_month";
	private static final String KEY_PAST_MONTH = "past_month";

	private int incomePastMonthPayed = 0;
	private int incomeThisMonthPayed = 0;
	private int balanceTotal = 0;
	private int balanceAvailable = 0;
	private int expensesToday = 0;
	private int todayAvailable = 0;
	private int todayAvailableActual = 0;
	/**
	 * Divisor for the daily allowance, counted from now until the date derived from incomeDay.
	 */
	private int daysLeft;
	private int plannedMonthlyExpenses = 0;
	private List<PlannedTransaction> plannedTransactions = new ArrayList<>();
	private int firstIncomeDay;
	private int incomeDay;
	private int incomeProjectId = 27;

	private TextView vBalanceTotal;
	private TextView vBalanceAvailable;
	private TextView vNumberOfDays;
	private TextView vAvailableToday;
	private TextView vIncomeThisMonth;
	private TextView vIncomePastMonth;
	private TextView vPlannedExpenses;
	private TextView vTodayExpenses;

	private LinearLayout vSection1;
	private LinearLayout vPlannedSection;
	private CardView vPlannedCard;
	private ProgressBar vProgress;

	private static final String MESSAGE = "message";
	private static final String DESCRIPTION = "description";
	private static final int MENU_REFRESH_INCOME = 10;


	public static Dashboard newInstance()
	{
		return newInstance(null,null);
	}


	public static Dashboard newInstance(String message)
	{
		return newInstance(message,null);
	}


	/**
	 * Both values may be null, as the shorter overloads pass; they travel in the argument bundle
	 * under MESSAGE and DESCRIPTION.
	 */
	public static Dashboard newInstance(String message, String description)
	{
		Dashboard fragment = new Dashboard();
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		args.putString(DESCRIPTION, description);
		fragment.setArguments(args);

		return fragment;
	}


	public Dashboard()
	{
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without this flag the framework would not call onCreateOptionsMenu, and the refresh item
		// would never appear.
		setHasOptionsMenu(true);

		// Get planned transactions
		if (settings.getBoolean("dashboard_planned_show_only_pending", false))
			plannedTransactions = PlannedTransaction.allPending(1);
		else
			plannedTransactions = PlannedTransaction.all(1);


		// Day-of-month bounds read from settings, with defaults 1 and 11; incomeDay decides where
		// the current income period and the day countdown end.
		firstIncomeDay = settings.getInt("dashboard_income_day_from", 1);
		incomeDay = settings.getInt("dashboard_income_day_till", 11);

		Calendar endDate = Calendar.getInstance();
		endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
		endDate.set(Calendar.HOUR_OF_DAY,23);
		endDate.set(Calendar.MINUTE,59);
		endDate.set(Calendar.SECOND,59);

		Calendar start = DateTimeHelper.getThisMonthStart();
		Calendar today = Calendar.getInstance();
		Calendar till = DateTimeHelper.getNextTimeByDay(incomeDay);
		Calendar startPast = DateTimeHelper.getPastMonthStart();
		Calendar tillPast = DateTimeHelper.getPastMonthEnd();
		Calendar fromPast = DateTimeHelper.getPastTimeByDay(firstIncomeDay);
		daysLeft = DateTimeHelper.getDaysBetweenTwoDates(today, till);

		// Only income categories are read, in their stored pos order; a null cursor leaves both
		// income totals at 0.
		Cursor cursor = context.getContentResolver().query(
			Category.getContentUri(),
			null,
			"is_income = 1",
			null,
			"pos ASC"
		);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do {
					Category category = new Category(cursor);
					C.log("INCOME_BY_CATEGORY: " + category.getTitle() + " (" + category.getId() + ")");
					// Each category adds its income for the whole past month and for the range
					// from this month's start to the income day; categories with 100 and 50 in the
					// current range give incomeThisMonthPayed = 150.
					incomePastMonthPayed += category.getIncome(startPast,tillPast);
					incomeThisMonthPayed += category.getIncome(start,till);
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		///////////////////////////////////////////// What's left
		cursor = context.getContentResolver().query(
			Account.getContentUri(),
			null,
			"in_balance = 1",
			null,
			null
		);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do {
					// Only accounts flagged in_balance feed the total balance and today's
					// expenses.
					Account account = new Account(cursor);
					C.log("BALANCE_ACCOUNT: " + account.getTitle()+" ("+account.getBalance()+")");
					balanceTotal += account.getBalance();
					expensesToday += account.getExpenses(true);
				}
				while (cursor.moveToNext());
			}

			cursor.close();
		}

		// Available balance starts as the full total and then loses the unpaid planned amount, so
		// it can go negative.
		balanceAvailable = balanceTotal;
		C.log("BALANCE_TOTAL: " + FuelHelper.formatCurrency(balanceTotal));

		// With a total of 5000 and 2000 still planned, balanceAvailable becomes 3000.
		plannedMonthlyExpenses = getUnpaidMontlyExpenses();
		C.log("PLANNED EXPENSES: "+FuelHelper.formatCurrency(plannedMonthlyExpenses));
		balanceAvailable -= plannedMonthlyExpenses;
		C.log("BALANCE_AVAILABLE: " + FuelHelper.formatCurrency(balanceAvailable));

		C.log("EXPENSES_TODAY: "+FuelHelper.formatCurrency(expensesToday, StatsMiner.DEFAULT_CURRENCY));

		// Integer division truncates: 3005 available over 10 days gives 300 per day; zero or
		// negative availability gives 0 instead of a negative allowance.
		todayAvailable = balanceAvailable > 0? balanceAvailable / daysLeft : 0;
		C.log("BALANCE_TODAY1: "+FuelHelper.formatCurrency(todayAvailable, StatsMiner.DEFAULT_CURRENCY));

		// Subtracts what was already spent today: 300 minus 120 gives 180, while spending 350
		// gives -50.
		todayAvailableActual = todayAvailable - expensesToday;
		C.log("BALANCE_TODAY2: "+FuelHelper.formatCurrency(todayAvailableActual, StatsMiner.DEFAULT_CURRENCY));

	}


	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_dashboard, container, false);

		vBalanceTotal = (TextView) root.findViewById(R.id.balanceTotal);
		vBalanceAvailable = (TextView) root.findViewById(R.id.balanceAvailable);
		vNumberOfDays = (TextView) root.findViewById(R.id.info_numberofdays);
		vAvailableToday = (TextView) root.findViewById(R.id.availableToday);
		vIncomeThisMonth = (TextView) root.findViewById(R.id.incomeThisMonth);
		vIncomePastMonth = (TextView) root.findViewById(R.id.incomePastMonth);
		vPlannedExpenses = (TextView) root.findViewById(R.id.plannedExpenses);
		vTodayExpenses = (TextView) root.findViewById(R.id.todayExpenses);
		vProgress = (ProgressBar) root.findViewById(R.id.progress);

		vSection1 = (LinearLayout) root.findViewById(R.id.section1);
		vPlannedSection = (LinearLayout) root.findViewById(R.id.plannedSection);
		vPlannedCard = (CardView) root.findViewById(R.id.plannedCard);

		if (settings.getBoolean("dashboard_show_planned", true))
		{
			for (int i = 0; i < plannedTransactions.size(); i++)
			{
				addSectionPlanned(plannedTransactions.get(i));
			}
		}
		else {
			vPlannedCard.setVisibility(View.GONE);
		}

		// A positive remainder is shown alone in the positive colour, a negative one as "remainder
		// from allowance" in the negative colour, and exactly zero as a formatted 0.
		if (todayAvailableActual > 0)
		{
			vAvailableToday.setText(FuelHelper.formatCurrency(todayAvailableActual));
			vAvailableToday.setTextColor(getResources().getColor(R.color.colorSumPositive));
		}
		else if (todayAvailableActual < 0)
		{
			vAvailableToday.setText(getString(R.string.x_from_y,FuelHelper.formatCurrency(todayAvailableActual),FuelHelper.formatCurrency(todayAvailable)));
			if (todayAvailableActual < 0)
				vAvailableToday.setTextColor(getResources().getColor(R.color.colorSumNegative));
		}
		else
			vAvailableToday.setText(FuelHelper.formatCurrency(0));

		// The bar spans the daily allowance and shows what is left, clamped at 0; 180 left of 300
		// fills it to 60 percent.
		vProgress.setMax(todayAvailable);
		vProgress.setProgress(todayAvailableActual > 0? todayAvailableActual : 0);

		vBalanceTotal.setText(FuelHelper.formatCurrency(balanceTotal));
		vBalanceAvailable.setText(FuelHelper.formatCurrency(balanceAvailable));
		// Concatenation turns the count into a String, because TextView.setText(int) would treat
		// the number as a resource id.
		vNumberOfDays.setText(""+daysLeft);
		vPlannedExpenses.setText(FuelHelper.formatCurrency(plannedMonthlyExpenses));
		vTodayExpenses.setText(FuelHelper.formatCurrency(expensesToday));
		vIncomeThisMonth.setText(FuelHelper.formatCurrency(incomeThisMonthPayed));
		vIncomePastMonth.setText(FuelHelper.formatCurrency(incomePastMonthPayed));

		return root;
	}

	/**
	 * Adds, for every planned transaction not yet completed, its planned sum plus the category's
	 * monthly sum from Transaction.sumMonthlyByCategory; a plan of 500 whose monthly sum comes
	 * back as -200 contributes 300. Completed plans add nothing.
	 */
	private int getUnpaidMontlyExpenses()
	{
		int sum = 0;

		for (int i=0;i < plannedTransactions.size();i++)
		{
			if (! plannedTransactions.get(i).isCompleted())
			{
				int plannedSum = plannedTransactions.get(i).getSum();
				int spentThisMonth = Transaction.sumMonthlyByCategory(plannedTransactions.get(i).getCategoryId(), true);
				sum += (plannedSum + spentThisMonth);
			}
		}

		return sum;
	}


	/**
	 * Moves the current time from DateTimeHelper.getNowTime to the first day of the month at
	 * 00:00:00; the millisecond field is left as it was.
	 */
	private int getMonthFirstDate()
	{
		long time = DateTimeHelper.getNowTime();
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(time);
		date.set(Calendar.DAY_OF_MONTH,date.getActualMinimum(Calendar.DAY_OF_MONTH));
		date.set(Calendar.HOUR_OF_DAY,0);
		date.set(Calendar.MINUTE,0);
		date.set(Calendar.SECOND,0);

		return (int)date.getTimeInMillis();
	}


	/**
	 * Number of OverallReportTask instances in flight: onPreExecute increments it and
	 * onPostExecute decrements it, both on the UI thread.
	 */
	private int requestInstances = 0;


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The refresh item is added only while StatsMiner.getIsDisallowAlpha() returns false.
		if (! StatsMiner.getIsDisallowAlpha())
		{
			menu.add(Menu.NONE, MENU_REFRESH_INCOME, Menu.NONE, "REFRESH INCOME");
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handle item selection
		boolean result = false;

		switch (item.getItemId())
		{
			case MENU_REFRESH_INCOME:
				// Without a network the request is not started and only a toast is shown.
				if (! NetworkHelper.isAvailable(context))
				{
					Toast.makeText(context, R.string.error_no_network_connection, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Calendar todayDate = Calendar.getInstance();

					// Dates are built as year-month-day without zero padding; Calendar.MONTH is
					// zero-based, so month index 2 is written as 3.
					String now = todayDate.get(Calendar.YEAR)+"-"+(todayDate.get(Calendar.MONTH)+1)+"-"+todayDate.get(Calendar.DATE);
					// THIS MONTH
					String start = todayDate.get(Calendar.YEAR)+"-"+(todayDate.get(Calendar.MONTH)+1)+"-01";
					// Moves the calendar to the last day of this month to form the end of the
					// current range.
					int day = todayDate.getActualMaximum(Calendar.DATE);
					todayDate.set(Calendar.DATE,day);
					String end = todayDate.get(Calendar.YEAR)+"-"+(todayDate.get(Calendar.MONTH)+1)+"-"+todayDate.get(Calendar.DATE);

					// LAST MONTH
					todayDate.add(Calendar.MONTH, -1);
					// Subtracting a month while on the last day clamps the day to the earlier
					// month's length, so the day is reset to 1 only after the month shift to get
					// that month's first day.
					todayDate.set(Calendar.DATE,1);
					String lastMonthStart = todayDate.get(Calendar.YEAR) +"-"+(todayDate.get(Calendar.MONTH) + 1 ) +"-"+ todayDate.get(Calendar.DATE);
					day = todayDate.getActualMaximum(Calendar.DATE);
					todayDate.set(Calendar.DATE,day);
					String lastMonthEnd = todayDate.get(Calendar.YEAR) +"-"+(todayDate.get(Calendar.MONTH)+1)+"-"+todayDate.get(Calendar.DATE);

					// The first parameter carries the handler code, so each response updates the
					// right label no matter which task finishes first.
					new OverallReportTask().execute(new String[]{String.valueOf(HANDLER_DATA_OK_THIS_MONTH),start,end});
					new OverallReportTask().execute(new String[]{String.valueOf(HANDLER_DATA_OK_PAST_MONTH),lastMonthStart,lastMonthEnd});

					result = true;
				}
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}


	/**
	 * Posts one report request per instance and hands the outcome to the fragment's handler; the
	 * Integer result is not used for display.
	 */
	class OverallReportTask extends AsyncTask <String,String,Integer> {
		private ProgressDialog progressDialog = null;

		@Override
		protected Integer doInBackground(String... params)
		{
			// Expects params as handler code, range start and range end, in that order; a
			// non-numeric first value throws before the request is made.
			int handlerWhat = Integer.parseInt(params[0]);
			String from = params[1];
			String till = params[2];

			// The endpoint comes from the helpdesk_server setting, and the access token and secret
			// from settings, each defaulting to an empty string.
			URLHandler url = new URLHandler(context, settings.getString("helpdesk_server","") + "/api/report/overall");
			Bundle bundle = new Bundle();
			Message msg = new Message();

			try {
				url.addParam("accessToken", settings.getString("helpdesk_access_token", ""));
				url.addParam("secret", settings.getString("helpdesk_secret", ""));
				url.addParam("from",from);
				url.addParam("till",till);
				url.addParam("noData",1);
				String response = url.executeHttpPost();
				C.log(url.toString());
				C.log(response, "RAW");

				// A ready model supplies meta.time_total; a model that is not ready still reports
				// with the same handler code but with 0, so the label then shows zero income.
				Model model = new Model(response);
				bundle.putString("message", model.getMessage());

				if (model.isReady())
				{
					JSONObject meta = (JSONObject) model.getMeta();
					C.log(model.getMessage(), "AUTH");
					bundle.putInt("time_total",meta.getInt("time_total"));

					msg.what = handlerWhat;
				}
				else {
					C.log(model.getMessage(), "ERROR_REPORT_OVERALL");
					bundle.putInt("time_total",0);
					msg.what = handlerWhat;
				}
			} catch (Exception e) {
				// Any failure, including parsing or a missing time_total, is turned into
				// HANDLER_DATA_ERROR carrying the exception message for the toast.
				C.log(e.getMessage(), "ERROR4");
				bundle.putString("message", e.getMessage());
				msg.what = HANDLER_DATA_ERROR;
				e.printStackTrace();
			}

			msg.setData(bundle);
			// Views may only be touched on the UI thread, so the result goes through the handler
			// instead of being set here.
			handler.sendMessage(msg);

			return 2;
		}


		@Override
		public void onPreExecute()
		{
			if (requestInstances < 1)
			{
			}

			progressDialog = new ProgressDialog(context);

			// Each task blanks both income labels to placeholders before it runs; with two tasks
			// this happens twice.
			handler.sendEmptyMessage(HANDLER_DATA_PROCESSING);
			requestInstances++;
		}


		@Override
		protected void onPostExecute(Integer result)
		{
			requestInstances--;
			if (requestInstances < 1)
			{
			}
		}

	}




	/**
	 * Message codes shared by the tasks and the handler; the two OK codes are also passed to the
	 * task as strings.
	 */
	private final int HANDLER_DATA_PROCESSING = 1;
	private final int HANDLER_DATA_OK_THIS_MONTH = 4;
	private final int HANDLER_DATA_OK_PAST_MONTH = 5;
	private final int HANDLER_DATA_ERROR = 6;


	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle data = msg.getData();
			String message;
			SharedPreferences.Editor editor = settings.edit();

			switch (msg.what)
			{
				// Stores the received total under the month key and shows it right away.
				case HANDLER_DATA_OK_THIS_MONTH:
					editor.putInt(KEY_THIS_MONTH, data.getInt("time_total"));
					editor.commit();
					vIncomeThisMonth.setText(FuelHelper.formatCurrency(data.getInt("time_total")));
					break;

				case HANDLER_DATA_OK_PAST_MONTH:
					editor.putInt(KEY_PAST_MONTH, data.getInt("time_total"));
					editor.commit();
					vIncomePastMonth.setText(FuelHelper.formatCurrency(data.getInt("time_total")));
					break;

				// This case has no break and continues into the error branch; an empty message
				// carries no "message" string, so no toast follows.
				case HANDLER_DATA_PROCESSING:
					vIncomeThisMonth.setText("--,-- "+StatsMiner.DEFAULT_CURRENCY_SYMBOL);
					vIncomePastMonth.setText("--,-- "+StatsMiner.DEFAULT_CURRENCY_SYMBOL);

				case HANDLER_DATA_ERROR:
				default:
					message = data.getString("message");
					// Toasts only a message that is non-null and non-empty.
					if (message != null && !message.matches(""))
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};


	/**
	 * Converts density-independent pixels using the display metrics and truncates toward zero: 16
	 * dp at density 2.0 gives 32 px.
	 */
	private int dpToPx(float dp)
	{
		float pxvalue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
		return (int)pxvalue;
	}


	/**
	 * Appends a small-text row to vSection1; a non-empty caption gets a trailing ": ", and an
	 * empty caption shows nothing before the value.
	 */
	private void addSection1(String caption, String value)
	{
		LinearLayout linearLayout = new LinearLayout(context);

		TextView vCaption = new TextView(context);
		TextView vValue = new TextView(context);

		vCaption.setTextAppearance(context, android.R.style.TextAppearance_Small);
		vCaption.setText(caption.isEmpty()? "" : caption+": ");

		vValue.setTextAppearance(context, android.R.style.TextAppearance_Small);
		vValue.setText(value);

		linearLayout.addView(vCaption);
		linearLayout.addView(vValue);

		vSection1.addView(linearLayout);
	}


	/**
	 * Adds one inflated row per planned transaction to the planned card and skips null entries;
	 * the sum is coloured positive when completed and negative otherwise.
	 */
	private void addSectionPlanned(PlannedTransaction plannedTransaction)
	{
		if (plannedTransaction != null)
		{
			View itemView = getLayoutInflater(null).inflate(R.layout.item_planned, null, false);

			TextView center = (TextView)itemView.findViewById(R.id.center);
			center.setText(plannedTransaction.getDisplayName());

			TextView rightCenter = (TextView)itemView.findViewById(R.id.right_center);
			rightCenter.setText(FuelHelper.formatCurrency(plannedTransaction.getSum()));

			if (plannedTransaction.isCompleted())
			{
				rightCenter.setTextColor(getResources().getColor(R.color.colorSumPositive));
			}
			else
			{
				rightCenter.setTextColor(getResources().getColor(R.color.colorSumNegative));
			}

			vPlannedSection.addView(itemView);
		}
	}


	/**
	 * Spreads each open planner transaction (status 1, in_planner 1) over the days until its
	 * created time. When more days remain than are left in the month, the per-day price is scaled
	 * to the month's remaining days. Otherwise the per-day price itself is added: a sum of 600
	 * over 30 days is 20 per day, which with 10 days left adds 200. The float total is rounded at
	 * the end.
	 */
	private int getExpensesThisMonth()
	{
		Context context = StatsMiner.getAppContext();
		float total = 0;
		float totalPriceInUnit;
		long totalDays;
		Calendar thisDate = Calendar.getInstance();
		int lastDateInMonth = thisDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		int currentDateInMonth = thisDate.get(Calendar.DAY_OF_MONTH);
		// Counts today as well: day 21 of a 30-day month leaves 10 days.
		int daysLeftInThisMonth = lastDateInMonth - currentDateInMonth + 1;

		Cursor cursor = context.getContentResolver().query(
			Transaction.getContentUri(),
			null,
			"t.transaction_status_id = 1 AND " +
			"t.in_planner = 1",
			null,
			null
		);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do {
					Transaction transaction = new Transaction(cursor);

					totalDays = getDaysBetween(
						System.currentTimeMillis(),
						transaction.getCreated()
					);
					// getDaysBetween never returns less than 1, so this division cannot be by
					// zero.
					totalPriceInUnit = (float)transaction.getSum() / totalDays;

					C.log(transaction.getCategoryTitle() + ": " + transaction.getSum() + ", DAYS: " + totalDays + ", PRICE: " + totalPriceInUnit + ", PRICE/DAYS: "+(totalDays*totalPriceInUnit),"INCOMPLETE");
					C.log(transaction.getCategoryTitle() + ": " + (daysLeftInThisMonth*totalPriceInUnit),"INCOMPLETE");
					C.log("-----------------------------","INCOMPLETE");

					if (totalDays > daysLeftInThisMonth)
						totalPriceInUnit = totalPriceInUnit * daysLeftInThisMonth;
					total += totalPriceInUnit;
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		C.log("This id: "+total, "SAVINGS");

		return Math.round(total);
	}


	/**
	 * Divides the difference by 3600 and then by 24, and lifts any result of 1 or less, including
	 * negative ones when the end lies in the past, to 1. A difference of 172800 gives 2.
	 */
	private long getDaysBetween(long now, long endDateSeconds)
	{
		long result = ((endDateSeconds - now) / 3600) / 24;

		if (result <= 1)
			result = 1;

		return result;
	}

}
