/*
 * Drives MainActivity's drawer through its NavigationView menu and checks which fragment sits in
 * the flContent frame. It also checks that the toolbar title follows the activity title and how
 * back presses unwind. The helpers tap and page idle the main looper, so fragment transactions
 * started by a tap finish before the frame is read; other tests reuse both helpers.
 */
package ncom.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import org.junit.Test;

import ncom.analytics.fragment.Accounts;
import ncom.analytics.fragment.Categories;
import ncom.analytics.fragment.Dashboard;
import ncom.analytics.fragment.History;
import ncom.analytics.fragment.Planned;
import ncom.analytics.fragment.chart.BarChart;

public class NavigationTest extends AppTest {

    /**
     * Idles first because fragment commits are posted to the main looper; without the idle,
     * findFragmentById could still return the previous page.
     */
    static Fragment page(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    static void tap(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerItemsSwitchPagesAndBackReturnsToTheMainPageThenLeaves() {
        account(1, "Wallet", "cash", "EUR", true, true);
        MainActivity activity = launch().get();

        // The two arrays pair up by index: the i-th item has to open the i-th page class.
        int[] items = {R.id.nav_accounts, R.id.nav_history, R.id.nav_planned, R.id.nav_categories, R.id.nav_report, R.id.nav_planner};
        Class<?>[] pages = {Accounts.class, History.class, Planned.class, Categories.class, BarChart.class, Dashboard.class};
        for (int i = 0; i < items.length; i++) {
            tap(activity, items[i]);
            assertEquals(pages[i], page(activity).getClass());
            // also for the pages opened after the report, which sets its own title
            assertEquals(activity.getTitle().toString(), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        }

        // Item id 0 is not one of the drawer items above; the checks show it opens a page for
        // account 1 with the account's title, Wallet, as the toolbar subtitle.
        tap(activity, 0);
        assertEquals(1, page(activity).getArguments().getInt("accountId"));
        assertEquals("Wallet", ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle());

        // The first back press returns to the default main page, Dashboard, without finishing; a
        // back press on the main page finishes the activity.
        activity.onBackPressed();
        assertTrue(page(activity) instanceof Dashboard);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainPageSettingOpensThatPageFirstAndBackReturnsToIt() {
        // A main_page value of categories makes the app start on Categories, and back from another
        // page returns there instead of to Dashboard.
        prefs().edit().putString("main_page", "categories").commit();
        MainActivity activity = launch().get();
        assertTrue(page(activity) instanceof Categories);

        tap(activity, R.id.nav_history);
        activity.onBackPressed();
        assertTrue(page(activity) instanceof Categories);
        assertFalse(activity.isFinishing());
    }
}
