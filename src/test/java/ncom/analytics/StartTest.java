/*
 * Seeds three accounts with transactions, launches the main activity and checks its navigation
 * drawer. It checks the account entries with their balances, the total, a slogan drawn from the
 * app_slogans array, and the Dashboard fragment in the content frame.
 */
package ncom.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import ncom.analytics.fragment.Dashboard;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsMainAccountsTheirTotalASloganAndTheDashboard() {
        // Hidden's false fifth argument gives it no drawer entry, and Visa's false sixth argument
        // keeps it out of the total.
        account(1, "Wallet", "cash", "EUR", true, true);
        account(2, "Visa", "card_visa", "EUR", true, false);
        account(3, "Hidden", "bank", "EUR", false, true);
        transaction(1, 0, 12000, 1000, new ContentValues());
        transaction(1, 0, -2000, 2000, new ContentValues());
        transaction(2, 0, 5000, 1000, new ContentValues());
        transaction(3, 0, 999, 1000, new ContentValues());

        MainActivity activity = launch().get();

        NavigationView nav = activity.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        // only the accounts marked show_on_main get an entry
        Set<String> entries = new HashSet<>();
        for (int i = 0; i < menu.size(); i++) {
            // Group 1 holds the account entries, so the other drawer items are skipped.
            if (menu.getItem(i).getGroupId() == 1) {
                entries.add(menu.getItem(i).getTitle().toString());
            }
        }
        // Sums are hundredths: Wallet is 12000 − 2000 = 10000, shown as 100.00, and Visa's 5000
        // shows as 50.00. A set is compared, so entry order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Visa (50.00)", "Wallet (100.00)")), entries);
        // the total adds only the accounts in balance
        assertEquals("100.00", ((TextView) nav.findViewById(R.id.balance)).getText().toString());
        TextView slogan = nav.findViewById(R.id.slogan);
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.app_slogans)).contains(slogan.getText().toString()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof Dashboard);
    }
}
