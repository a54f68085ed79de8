/*
 * Checks the accounts and categories pages by reading rows from the page's ListView after forcing
 * a measure and layout, so that getChildAt returns real row views. The data comes from AppTest's
 * account, category and transaction helpers. The static helpers list, shown and text are reused by
 * the planned, search and server-job tests.
 */
package ncom.analytics;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ncom.analytics.helper.DateTimeHelper;

public class ListPagesTest extends AppTest {

    /**
     * Switches pages through NavigationTest.tap, which idles the looper, before the list of the
     * new page is looked up.
     */
    static ListView list(MainActivity activity, int drawerItem) {
        NavigationTest.tap(activity, drawerItem);
        return shown(activity);
    }

    /** The list of the page shown, laid out. */
    static ListView shown(MainActivity activity) {
        ListView list = NavigationTest.page(activity).getView().findViewById(R.id.list);
        // Without this measure and layout the ListView creates no child rows under Robolectric, so
        // getChildAt would return null. A 480 by 2000 pixel area leaves room for every row these
        // tests add.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * The cast makes an id that is missing or not a TextView fail with an exception rather than an
     * assertion.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void accountsPageListsEveryAccountWithItsBalanceAndARowOpensItsHistory() {
        account(1, "Wallet", "cash", "EUR", true, true);
        transaction(1, 0, 12345, 1000, new ContentValues());
        // The second account and its row are written after launch, yet two rows are expected, so
        // the page has to read the store when it opens.
        MainActivity activity = launch().get();
        account(2, "Visa", "card_visa", "USD", false, false);
        transaction(2, 0, -500, 1000, new ContentValues());

        ListView list = list(activity, R.id.nav_accounts);
        assertEquals(2, list.getCount());
        // newest first
        assertEquals("Visa", text(list.getChildAt(0), R.id.center));
        // Sums are kept in hundredths: -500 shows as -5.00 and 12345 as 123.45.
        assertEquals("-5.00", text(list.getChildAt(0), R.id.right));
        assertEquals("Credit card", text(list.getChildAt(0), R.id.top));
        assertEquals("Wallet", text(list.getChildAt(1), R.id.center));
        assertEquals("123.45", text(list.getChildAt(1), R.id.right));

        // Clicking position 1, Wallet, opens a page whose arguments carry accountId 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(1, NavigationTest.page(activity).getArguments().getInt("accountId"));
    }

    @Test
    public void categoriesPageShowsTheTreeInPosOrderWithCountsAndLimitsLeft() {
        ContentValues limit = new ContentValues();
        limit.put("monthly_limit", 20000);
        limit.put("inc", 1);
        category(1, "Car", 0, 0, new ContentValues());
        category(2, "Fuel", 1, 1, limit);
        category(3, "Home", 0, 2, new ContentValues());
        account(1, "Wallet", "cash", "EUR", true, true);
        // One millisecond past today's start puts the three rows inside today and so inside this
        // month.
        long today = DateTimeHelper.getTodayStart().getTimeInMillis() + 1;
        transaction(1, 2, -4500, today, new ContentValues());
        transaction(1, 2, -500, today, new ContentValues());
        transaction(1, 3, -100, today, new ContentValues());

        ListView list = list(launch().get(), R.id.nav_categories);
        assertEquals(3, list.getCount());
        assertEquals("Car", text(list.getChildAt(0), R.id.center));
        assertEquals("0 record(s)", text(list.getChildAt(0), R.id.right_center));
        assertEquals("Fuel", text(list.getChildAt(1), R.id.center));
        assertEquals("2 record(s)", text(list.getChildAt(1), R.id.right_center));
        // Fuel's two rows spend 4500 + 500 = 5000 hundredths; against its limit of 20000 that
        // leaves 15000, shown as 150.00 / 200.00.
        assertEquals("150.00 / 200.00", text(list.getChildAt(1), R.id.right));
        assertEquals("Home", text(list.getChildAt(2), R.id.center));
        // Home has no monthly_limit, so its limit field is hidden.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.right).getVisibility());
    }
}
