/*
 * Fills the provider through the AppTest helpers, launches MainActivity and reads the dashboard's
 * text views. Each expected figure is worked out by hand from the inserted rows. The tests also
 * check which planned entries the planned card lists under its two preferences, and how
 * DateTimeHelper words a time span.
 */
package ncom.analytics;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.Test;

import ncom.analytics.helper.DateTimeHelper;
import ncom.analytics.model.PlannedTransaction;

public class DashboardTest extends AppTest {

    /**
     * Stores one planned entry with the given title, category, sum in hundredths and status, so
     * the dashboard can read it back.
     */
    private static void planned(String title, int categoryId, int sum, int status) {
        PlannedTransaction planned = new PlannedTransaction();
        planned.setTitle(title);
        planned.setCategory(categoryId).setSum(sum).setStatus(status).save();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Accounts 1 and 2 count in the balance and account 3 does not. So the wallet holds 100000 +
     * 70000 - 10000 - 3000 = 157000, the card -90000, and the total is 67000. Account 3's -700
     * appears in no expected figure. Today's expenses come to 10000 + 3000 + 90000 = 103000, and
     * this month's income is 100000.
     */
    @Test
    public void figuresFollowFromTheRowsAndThePlannedCardListsActiveEntries() {
        account(1, "Wallet", "cash", "EUR", true, true);
        account(2, "Card", "card", "EUR", true, true);
        account(3, "Off", "bank", "EUR", true, false);
        ContentValues income = new ContentValues();
        income.put("is_income", 1);
        category(10, "Salary", 0, 0, income);
        category(11, "Food", 0, 1, new ContentValues());
        category(12, "Rent", 0, 2, new ContentValues());
        // One millisecond past each period's start, so each row falls inside today or the past
        // month.
        long today = DateTimeHelper.getTodayStart().getTimeInMillis() + 1;
        long pastMonth = DateTimeHelper.getPastMonthStart().getTimeInMillis() + 1;
        transaction(1, 10, 100000, today, new ContentValues());
        transaction(1, 10, 70000, pastMonth, new ContentValues());
        transaction(1, 12, -10000, today, new ContentValues());
        transaction(1, 11, -3000, today, new ContentValues());
        transaction(2, 11, -90000, today, new ContentValues());
        transaction(3, 11, -700, today, new ContentValues());
        planned("Rent plan", 12, 40000, PlannedTransaction.STATUS_ACTIVE);
        planned("Old plan", 11, 500, PlannedTransaction.STATUS_INACTIVE);

        MainActivity activity = launch().get();

        LocalDate now = LocalDate.now();
        // Income day is the 11th. On or after the 11th it moves to next month's 11th, so daysLeft
        // is never 0 and the division below cannot fail. On the 20th, for example, it counts to
        // the 11th of next month.
        LocalDate incomeDay = now.getDayOfMonth() >= 11 ? now.plusMonths(1).withDayOfMonth(11) : now.withDayOfMonth(11);
        int daysLeft = (int) ChronoUnit.DAYS.between(now, incomeDay);
        // in balance: 157000 on the wallet, -90000 on the card; planned rent left to pay: 40000 - 10000
        int available = 67000 - 30000;
        // Integer division drops the remainder: 37000 over 20 days gives 1850.
        int perDay = available / daysLeft;
        assertEquals("670.00", text(activity, R.id.balanceTotal));
        assertEquals("370.00", text(activity, R.id.balanceAvailable));
        assertEquals(String.valueOf(daysLeft), text(activity, R.id.info_numberofdays));
        // Today's allowance is shown as perDay minus the 103000 spent today, then perDay itself,
        // both as hundredths formatted in the default locale.
        assertEquals(String.format("%.2f of %.2f", (perDay - 103000) / 100f, perDay / 100f), text(activity, R.id.availableToday));
        assertEquals("1000.00", text(activity, R.id.incomeThisMonth));
        assertEquals("700.00", text(activity, R.id.incomePastMonth));
        // The planned rent of 40000 less the 10000 rent already spent gives 30000.
        assertEquals("300.00", text(activity, R.id.plannedExpenses));
        assertEquals("1030.00", text(activity, R.id.todayExpenses));

        ViewGroup plannedSection = activity.findViewById(R.id.plannedSection);
        // Only the active plan is listed, and it shows its full planned sum, 400.00, not the
        // remainder.
        assertEquals(1, plannedSection.getChildCount());
        assertEquals("Rent plan", ((TextView) plannedSection.getChildAt(0).findViewById(R.id.center)).getText().toString());
        assertEquals("400.00", ((TextView) plannedSection.getChildAt(0).findViewById(R.id.right_center)).getText().toString());
    }

    /**
     * Today's -500 on Rent matches the Paid plan, so the only-pending setting drops it. Open,
     * which has no category, and Gone, whose project 9 is not stored, stay listed.
     */
    @Test
    public void plannedCardShowsOnlyPendingEntriesOrHidesAsSet() {
        category(12, "Rent", 0, 0, new ContentValues());
        account(1, "Wallet", "cash", "EUR", true, true);
        transaction(1, 12, -500, DateTimeHelper.getTodayStart().getTimeInMillis() + 1, new ContentValues());
        planned("Paid", 12, 500, PlannedTransaction.STATUS_ACTIVE);
        planned("Open", 0, 800, PlannedTransaction.STATUS_ACTIVE);
        // a plan whose project is no longer stored
        PlannedTransaction gone = new PlannedTransaction();
        gone.setTitle("Gone");
        gone.setProject(9).setSum(300).save();

        // commit writes synchronously, so the launched activity already sees the setting.
        prefs().edit().putBoolean("dashboard_planned_show_only_pending", true).commit();
        ViewGroup plannedSection = launch().get().findViewById(R.id.plannedSection);
        assertEquals(2, plannedSection.getChildCount());
        assertEquals("Open", ((TextView) plannedSection.getChildAt(0).findViewById(R.id.center)).getText().toString());
        assertEquals("Gone", ((TextView) plannedSection.getChildAt(1).findViewById(R.id.center)).getText().toString());

        prefs().edit().putBoolean("dashboard_show_planned", false).commit();
        // With the planned card switched off, a fresh launch hides the whole card.
        assertEquals(View.GONE, launch().get().findViewById(R.id.plannedCard).getVisibility());
    }

    @Test
    public void timeSinceAMomentFortyDaysAgoCountsOneMonth() {
        // The expected text splits 40 days as 30 + 7 + 3, and the short form keeps only the
        // largest unit.
        long fortyDaysAgo = DateTimeHelper.getNowTime() - 40L * 24 * 60 * 60 * 1000;
        assertEquals("1 month, 1 week, 3 days", DateTimeHelper.dateTimeDiff(fortyDaysAgo));
        assertEquals("1 month", DateTimeHelper.timeDiffHuman(fortyDaysAgo));
    }
}
