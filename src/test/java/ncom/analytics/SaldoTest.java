/*
 * Checks the running-balance refresh. A menu item recomputes every account's running total into
 * saldo_sum_total, while an item on one account's history page fills saldo_sum for that account
 * only. Results come back through the main looper, so the tests run it one task at a time, with
 * short sleeps when it is idle, until the progress view has been shown and then hidden.
 */
package ncom.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class SaldoTest extends AppTest {

    /**
     * Four rows in creation order: Wallet +100.00 at time 1000, Wallet -30.00 at 2000, Card -2.00
     * at 1500 and Wallet +5.00 at 3000.
     */
    private static void rows() {
        account(1, "Wallet", "cash", "EUR", true, true);
        account(2, "Card", "card", "EUR", true, true);
        transaction(1, 0, 10000, 1000, new ContentValues());
        transaction(1, 0, -3000, 2000, new ContentValues());
        transaction(2, 0, -200, 1500, new ContentValues());
        transaction(1, 0, 500, 3000, new ContentValues());
    }

    /** The column for the rows in created order. */
    private static int[] saldo(String column) {
        // Values are placed by cursor position, so the array follows the order of the cursor from
        // FormTest.rows.
        Cursor rows = FormTest.rows();
        int[] values = new int[rows.getCount()];
        while (rows.moveToNext()) {
            values[rows.getPosition()] = rows.getInt(rows.getColumnIndex(column));
        }
        return values;
    }

    /** Runs the main looper a message at a time until the progress bar hides, having shown. */
    private static void progressShowsThenHides(MainActivity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.progress);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean shown = false;
        // The loop stops after 400 rounds, or once the bar has been seen visible and is gone
        // again. GONE on its own could also mean the work has not started yet.
        for (int i = 0; i < 400 && !(shown && progress.getVisibility() == View.GONE); i++) {
            if (looper.isIdle()) {
                Thread.sleep(25);
            } else {
                looper.runOneTask();
            }
            shown |= progress.getVisibility() == View.VISIBLE;
        }
        assertTrue(shown && progress.getVisibility() == View.GONE);
    }

    @Test
    public void menuRefreshStoresEachAccountsRunningBalanceAsTotal() throws InterruptedException {
        allowAlpha();
        rows();
        MainActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.action_saldo);
        progressShowsThenHides(activity);
        // Wallet's totals run 10000, then 10000 - 3000 = 7000, then 7000 + 500 = 7500; Card's only
        // row gives -200.
        assertArrayEquals(new int[] {10000, -3000 + 10000, -200, 7500}, saldo("saldo_sum_total"));
    }

    @Test
    public void historyItemRefreshesOneAccountsRunningBalance() throws InterruptedException {
        allowAlpha();
        rows();
        MainActivity activity = launch().get();
        activity.showHistory(ncom.analytics.model.Account.find(1));
        shadowOf(Looper.getMainLooper()).idle();
        // Menu item 123 is clicked on the history page opened for account 1.
        shadowOf(activity).clickMenuItem(123);
        progressShowsThenHides(activity);
        // Only Wallet's rows get saldo_sum; the Card row keeps 0.
        assertArrayEquals(new int[] {10000, 7000, 0, 7500}, saldo("saldo_sum"));
    }
}
