package ncom.analytics;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AbsSpinner;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.ForType;

import ncom.analytics.component.StatsMiner;
import ncom.analytics.model.Account;
import ncom.analytics.model.Category;
import ncom.analytics.model.Transaction;
import ncom.analytics.statsminer.sync.SyncProcessor;
import standin.StandInServer;

/**
 * Starts the app as the manifest joins it and puts data in through its own provider and models.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A spinner whose setSelection tells its listener on the next layout, as on a device, and not
     * at once as Robolectric's does, also when nothing changes or the spinner has no items.
     */
    @Implements(AbsSpinner.class)
    public static class DeviceSpinner extends ShadowAbsSpinner {
        @RealObject
        private AbsSpinner spinner;

        @Implementation
        @Override
        protected void setSelection(int position) {
            reflector(Direct.class, spinner).setSelection(position);
        }

        @ForType(AbsSpinner.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            void setSelection(int position);
        }
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Sets allow_alpha and starts the application again, as StatsMiner reads it once at start. */
    protected static void allowAlpha() {
        prefs().edit().putBoolean("allow_alpha", true).commit();
        ((StatsMiner) RuntimeEnvironment.getApplication()).onCreate();
    }

    /** Points the app at the stand-in server, with the credentials of its data file. */
    static void pointAt(StandInServer server) {
        StatsMiner.SERVER_URL = server.url();
        SyncProcessor.BASE_URL = server.url();
        prefs().edit().putString("server", server.url()).putString("access_token", "demo-token").putString("secret", "demo-secret")
                .putString("helpdesk_server", server.url()).putString("helpdesk_access_token", "desk-token")
                .putString("helpdesk_secret", "desk-secret").commit();
    }

    /** The launcher activity as a tap on the app's icon starts it. */
    protected static ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not reached");
    }

    protected static void account(int id, String title, String icon, String currency, boolean showOnMain, boolean inBalance) {
        ContentValues values = new ContentValues();
        values.put(Account.ID, id);
        values.put(Account.TITLE, title);
        values.put(Account.ICON, icon);
        values.put(Account.CURRENCY, currency);
        values.put(Account.SHOW_ON_MAIN, showOnMain ? 1 : 0);
        values.put(Account.IN_BALANCE, inBalance ? 1 : 0);
        Account.save(values);
    }

    protected static void category(int id, String title, int parentId, int pos, ContentValues extra) {
        ContentValues values = new ContentValues(extra);
        values.put(Category.ID, id);
        values.put(Category.TITLE, title);
        values.put(Category.CATEGORY_PARENT_ID, parentId);
        values.put(Category.POS, pos);
        Category.save(values);
    }

    protected static int transaction(int accountId, int categoryId, int sum, long created, ContentValues extra) {
        ContentValues values = new ContentValues(extra);
        if (!values.containsKey(Transaction.COMMENTS)) {
            values.put(Transaction.COMMENTS, "");
        }
        values.put(Transaction.ACCOUNT_ID, accountId);
        values.put(Transaction.CATEGORY_ID, categoryId);
        values.put(Transaction.SUM, sum);
        values.put(Transaction.CREATED, created);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(Transaction.CONTENT_URI, values);
        return Integer.parseInt(uri.getLastPathSegment());
    }
}
