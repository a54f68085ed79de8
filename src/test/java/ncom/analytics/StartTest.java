package ncom.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ncom.analytics.fragment.Dashboard;
import ncom.analytics.model.Account;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsDrawerAccountsTotalSloganAndDashboard() {
        ContentValues wallet = new ContentValues();
        wallet.put("_id", 1);
        wallet.put("title", "Wallet");
        wallet.put("icon", "cash");
        wallet.put("show_on_main", 1);
        Account.save(wallet);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ncom.analytics");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        NavigationView nav = activity.findViewById(R.id.nav_view);
        Menu menu = nav.getMenu();
        assertEquals("Wallet", menu.findItem(0).getTitle().toString());
        TextView slogan = nav.findViewById(R.id.slogan);
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.app_slogans)).contains(slogan.getText().toString()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof Dashboard);
    }
}
