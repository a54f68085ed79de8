/*
 * Checks the report page's column chart, where each column is one month and the newest month is
 * last. The type, category, step-count and show-all menu choices change the values, and those
 * choices survive a new launch. After each menu click and main-looper idle, the chart data is read
 * straight from the ColumnChartView. A second check calls DateTimeHelper.getMonthRange directly
 * across a year boundary.
 */
package ncom.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import java.util.List;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ncom.analytics.helper.DateTimeHelper;
import ncom.analytics.helper.datetime.Month;

public class ReportTest extends AppTest {

    private static ColumnChartData chart(MainActivity activity) {
        return ((ColumnChartView) activity.findViewById(R.id.chart)).getColumnChartData();
    }

    /** The bars, newest month last. */
    private static float bar(MainActivity activity, int monthsAgo) {
        List<Column> columns = chart(activity).getColumns();
        // monthsAgo counts back from the last column: 0 is the final column and 1 the one before
        // it. Only the first value of each column is read.
        return columns.get(columns.size() - 1 - monthsAgo).getValues().get(0).getValue();
    }

    private static void menu(MainActivity activity, int id, int dialogRow) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
        // A negative dialogRow means the menu item acts on its own. Otherwise the row at that
        // position of the list dialog it opened is clicked, with a null view.
        if (dialogRow >= 0) {
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, dialogRow, dialogRow);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void barsAreMonthlySumsOfTheChosenTypeCategoryAndCountKeptInPreferences() {
        category(1, "Car", 0, 0, new ContentValues());
        category(2, "Fuel", 1, 1, new ContentValues());
        category(3, "Food", 0, 2, new ContentValues());
        account(1, "Wallet", "cash", "EUR", true, true);
        long thisMonth = DateTimeHelper.getThisMonthStart().getTimeInMillis() + 1;
        transaction(1, 2, -5000, thisMonth, new ContentValues());
        transaction(1, 3, -1000, thisMonth, new ContentValues());
        transaction(1, 3, 20000, thisMonth, new ContentValues());
        transaction(1, 1, -3000, DateTimeHelper.getPastMonthStart().getTimeInMillis() + 1, new ContentValues());

        MainActivity activity = launch().get();
        NavigationTest.tap(activity, R.id.nav_report);
        assertEquals(5, chart(activity).getColumns().size());
        // By default expenses show as positive values. This month's 5000 + 1000 hundredths give
        // 60, and last month's 3000 gives 30; the 20000 income is left out, and the total, 90.00,
        // is 60 + 30.
        assertEquals(60f, bar(activity, 0), 0.001);
        assertEquals(30f, bar(activity, 1), 0.001);
        assertEquals("Total: 90.00", chart(activity).getAxisXBottom().getName());

        // Each click of the type item moves to the next type without a dialog. The first click
        // shows income only, giving 200 this month. The next shows signed sums together: 200 - 50
        // - 10 = 140 this month and -30 for the month before.
        menu(activity, R.id.action_choose_type, -1);
        assertEquals(200f, bar(activity, 0), 0.001);
        menu(activity, R.id.action_choose_type, -1);
        assertEquals(140f, bar(activity, 0), 0.001);
        assertEquals(-30f, bar(activity, 1), 0.001);

        // Dialog row 0 picks Car. Its -50 this month is the Fuel row, so a parent category
        // includes its child's sums; last month's -30 is Car's own row.
        menu(activity, R.id.action_choose_category, 0);
        assertEquals(-50f, bar(activity, 0), 0.001);
        // Row 6 of the steps dialog gives twelve months.
        menu(activity, R.id.action_choose_steps, 6);
        assertEquals(12, chart(activity).getColumns().size());

        // a new start keeps the choices
        activity = launch().get();
        NavigationTest.tap(activity, R.id.nav_report);
        assertEquals(12, chart(activity).getColumns().size());
        assertEquals(-50f, bar(activity, 0), 0.001);
        assertEquals(-30f, bar(activity, 1), 0.001);

        // Show-all removes the category filter but keeps the signed type, so this month returns to
        // 140.
        menu(activity, R.id.action_show_all, -1);
        assertEquals(140f, bar(activity, 0), 0.001);
    }

    @Test
    public void monthRangeEndsWithTheGivenMonthOldestFirstAcrossTheYear() {
        // Three months ending with 2026-02-15 run December 2025, January and February, oldest
        // first. The first starts at midnight on its first day, and the last ends at the final
        // second of February 28.
        List<Month> months = DateTimeHelper.getMonthRange("2026-02-15", 3);
        assertEquals(3, months.size());
        assertEquals(12, months.get(0).id);
        assertEquals(2025, months.get(0).year);
        assertEquals(DateTimeHelper.dateTimeToUnix("2025-12-01 00:00:00"), months.get(0).millisFrom);
        assertEquals(2, months.get(2).id);
        assertEquals(DateTimeHelper.dateTimeToUnix("2026-02-28 23:59:59"), months.get(2).millisTill);
    }
}
