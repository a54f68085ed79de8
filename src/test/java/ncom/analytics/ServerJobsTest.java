/*
 * Runs the app's server-facing jobs against a StandInServer built from a JSON data file. The jobs
 * cover fetching accounts, categories and projects, synchronising waiting transactions, refreshing
 * income totals, adding a sync account by logging in, and SyncProcessor's submit, version check
 * and account handling. Each server test starts its own server with serve, which also points the
 * app at it, and stopServer shuts it down afterwards. Assertions compare the requests the server
 * recorded and rows read back through the content resolver; waitFor covers jobs that finish on
 * other threads.
 */
package ncom.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ncom.analytics.helper.FuelHelper;
import ncom.analytics.model.Account;
import ncom.analytics.model.Category;
import ncom.analytics.model.Transaction;
import ncom.analytics.provider.DataContentProvider;
import ncom.analytics.statsminer.sync.Login;
import ncom.analytics.statsminer.sync.SyncProcessor;
import standin.StandInServer;

/** Jobs 4, 14, 15, 18 and 19: the jobs that talk to the servers, run against the stand-in. */
public class ServerJobsTest extends AppTest {
    /**
     * Relative to the working directory: the data the server answers with unless a test writes its
     * own file.
     */
    private static final File DATA = new File("stubs/server/data.json");
    /**
     * The account type under which sync accounts are looked up in AccountManager.
     */
    private static final String SYNC_TYPE = "ncom.analytics.statsminer.account.transaction";
    /**
     * Null until serve runs; a test that stops the server itself sets it back to null so
     * stopServer does nothing.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        // Runs after every test, including those that never started a server.
        if (server != null) server.stop();
    }

    private void serve(File data) throws Exception {
        server = new StandInServer(data, 0);
        pointAt(server);
    }

    /**
     * Builds the status columns for a transaction. In these tests, status_id 1 with
     * transaction_status_id 2 marks a row waiting to be sent, 1 with 1 a draft, 2 with 2 a row
     * sent before, and 0 a new row for SyncProcessor.
     */
    private static ContentValues status(int statusId, int transactionStatusId, String comments) {
        ContentValues values = new ContentValues();
        values.put("status_id", statusId);
        values.put("transaction_status_id", transactionStatusId);
        values.put("comments", comments);
        return values;
    }

    /**
     * Reads each adapter item's toString in adapter order; the view has to be a Spinner.
     */
    private static List<String> items(View spinner) {
        List<String> items = new ArrayList<>();
        Spinner view = (Spinner) spinner;
        for (int i = 0; i < view.getAdapter().getCount(); i++) items.add(view.getAdapter().getItem(i).toString());
        return items;
    }

    /**
     * Reads one account's balance column. The result of moveToFirst is not checked, so an unknown
     * id makes getLong throw.
     */
    private static long balance(int accountId) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Account.getContentUri(), null, "_id = ?", new String[]{"" + accountId}, null)) {
            c.moveToFirst();
            return c.getLong(c.getColumnIndex("balance"));
        }
    }

    /** Runs job 14 to its end: the bar shows while the server's answers are held, then hides. */
    private void requestEntities(MainActivity activity) throws InterruptedException {
        View bar = activity.findViewById(R.id.progress);
        // Because the check for the visible bar runs inside the block, while the server's answers
        // are held, the job cannot finish and hide the bar before the check sees it.
        synchronized (server) {
            shadowOf(activity).clickMenuItem(R.id.action_request_entities);
            waitFor(() -> bar.getVisibility() == View.VISIBLE);
        }
        // After the block releases the server, the job is left to finish and hide the bar.
        waitFor(() -> bar.getVisibility() == View.GONE);
    }

    /** Each row of the table as its columns' values joined by spaces, in _id order. */
    private static List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        // Values are read by projection position, so the i-th value is the i-th named column. A
        // null column value joins as the text null, while an empty one leaves only its space, as
        // in Food 0 20000 0 followed by a space.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, columns, null, null, "_id ASC")) {
            while (c.moveToNext()) {
                List<String> values = new ArrayList<>();
                for (int i = 0; i < columns.length; i++) values.add(c.getString(i));
                rows.add(String.join(" ", values));
            }
        }
        return rows;
    }

    /**
     * The toolbar's menu, where options items such as id 10 are either present or absent.
     */
    private static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static android.accounts.Account[] syncAccounts() {
        return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(SYNC_TYPE);
    }

    @Test
    public void requestEntitiesStoresTheServersEntitiesForTheFormAndDropsCategoriesItNoLongerLists() throws Exception {
        serve(DATA);
        // Category 9 is not in the server's list, so after the fetch only the server's four
        // categories remain.
        category(9, "Gone", 0, 9, new ContentValues());
        MainActivity activity = launch().get();
        requestEntities(activity);

        activity.findViewById(R.id.fab).performClick();
        // The fab only records the started intent under Robolectric; the form is built from that
        // intent here.
        FormActivity form = Robolectric.buildActivity(FormActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Accounts and projects are compared as sets, ignoring order.
        assertEquals(new HashSet<>(Arrays.asList("Wallet", "Visa", "Savings")), new HashSet<>(items(form.findViewById(R.id.account))));
        // Categories are compared in order: the child Groceries follows its parent Food and
        // carries a two-dash prefix.
        assertEquals(Arrays.asList("Food", "-- Groceries", "Fuel", "Salary"), items(form.findViewById(R.id.category2)));
        assertEquals(new HashSet<>(Arrays.asList("-- no project --", "Home", "Car")), new HashSet<>(items(form.findViewById(R.id.project))));
        // the fields that the drawer, the dashboard, the categories page and the form's fuel rows read
        assertEquals(Arrays.asList("Wallet 1 1", "Visa 1 1", "Savings 0 0"),
                rows(Account.getContentUri(), "title", "show_on_main", "in_balance"));
        // Each row lists title, is_income, monthly_limit, parent_id and type. Groceries is the
        // only row with a parent, and Fuel the only one with type fuel.
        assertEquals(Arrays.asList("Food 0 20000 0 ", "Groceries 0 0 1 ", "Fuel 0 0 0 fuel", "Salary 1 0 0 "),
                rows(Category.getContentUri(), "title", "is_income", "monthly_limit", "parent_id", "type"));
    }

    @Test
    public void requestEntitiesWithAWrongSecretShowsTheServersMessageAndKeepsLocalCategories() throws Exception {
        serve(DATA);
        // The wrong secret is stored before launch, so every request of the job uses it.
        prefs().edit().putString("secret", "wrong").commit();
        category(9, "Kept", 0, 0, new ContentValues());
        MainActivity activity = launch().get();
        View bar = activity.findViewById(R.id.progress);
        shadowOf(activity).clickMenuItem(R.id.action_request_entities);
        // a toast for each of the three requests, then the bar is hidden at the end
        waitFor(() -> ShadowToast.shownToastCount() == 3 && bar.getVisibility() == View.GONE);
        assertEquals("Wrong access token or secret", ShadowToast.getTextOfLatestToast());
        // Failed requests leave local data alone, so category 9 is still there.
        assertNotNull(Category.find(9));
    }

    @Test
    public void anEntitySavedTwiceIsOneRowAndACategoryDeletesItsOwnRow() {
        account(1, "Wallet", "cash", "EUR", true, true);
        category(1, "Gone", 0, 0, new ContentValues());
        Account cash = new Account();
        cash.setTitle("Cash");
        assertTrue(cash.save());
        // Saving the same new Account twice yields a single Cash row, so the first save has to
        // give the object the id that the second save updates.
        assertTrue(cash.save());
        // the removal pass loads a category while the drawer builds accounts
        Category gone = Category.find(1);
        new Account(1);
        // The delete has to remove category 1 even though an Account was loaded between finding
        // the category and deleting it.
        assertTrue(gone.delete());
        assertNull(Category.find(1));
        assertEquals(Arrays.asList("Wallet", "Cash"), rows(Account.getContentUri(), "title"));
    }

    @Test
    public void synchronizeSendsRowsWaitingForSyncAndStoresTheBalanceTheServerReturns() throws Exception {
        serve(DATA);
        // allow_sync is written before launch; without it the sync item only reports that it is
        // disabled, as the next test checks.
        prefs().edit().putBoolean("allow_sync", true).commit();
        MainActivity activity = launch().get();
        requestEntities(activity);
        // Of the four rows, only this one reaches server.added. The one for account 7 is refused,
        // and the draft and the row sent before are not sent.
        int waiting = transaction(1, 1, -500, 1000, status(1, 2, "Lunch"));
        int refused = transaction(7, 1, -300, 2000, status(1, 2, null));
        transaction(1, 1, -700, 3000, status(1, 1, null)); // a draft
        transaction(1, 1, -900, 4000, status(2, 2, null)); // sent before
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        // Waits until the most recently shown dialog is closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertEquals(1, server.added.size());
        assertEquals("" + waiting, server.added.get(0).getString("deviceTransactionId"));
        assertEquals("Lunch", server.added.get(0).getString("comments"));
        // A row the server accepts moves to status 2.
        assertEquals(2, new Transaction(waiting).getStatusId());
        // 11500 is the balance the server returned for account 1, which is the value stored.
        assertEquals(11500, balance(1));
        // the server refuses an unknown account: the row keeps waiting and its message is shown
        assertEquals(1, new Transaction(refused).getStatusId());
        assertEquals("Unknown account #7", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void synchronizeWhenNotAllowedSendsNothingAndSaysSo() throws Exception {
        serve(DATA);
        // With allow_sync unset, this waiting row stays at status 1 and nothing reaches the
        // server.
        int waiting = transaction(1, 1, -500, 1000, status(1, 2, null));
        MainActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Synchronization is disabled!", ShadowToast.getTextOfLatestToast());
        assertTrue(server.added.isEmpty());
        assertEquals(1, new Transaction(waiting).getStatusId());
    }

    @Test
    public void refreshIncomeShownOnlyInAlphaStoresAndShowsTheHelpdeskTotalsOfThisAndThePastMonth() throws Exception {
        LocalDate today = LocalDate.now();
        LocalDate past = today.minusMonths(1);
        // Copies the default data and replaces helpdesk.records with five dated records. The
        // result is written to a temporary file that is deleted when the JVM exits.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(DATA.toPath())));
        // Each month's sum shows which records count: this month's first and last days give 100 +
        // 20 = 120, and the past month's give 3 + 4000 = 4003. The record of 50000 two months back
        // falls outside both.
        data.getJSONObject("helpdesk").put("records", new JSONArray()
                .put(new JSONObject().put("date", "" + today.withDayOfMonth(1)).put("time", 100))
                .put(new JSONObject().put("date", "" + today.withDayOfMonth(today.lengthOfMonth())).put("time", 20))
                .put(new JSONObject().put("date", "" + past.withDayOfMonth(1)).put("time", 3))
                .put(new JSONObject().put("date", "" + past.withDayOfMonth(past.lengthOfMonth())).put("time", 4000))
                .put(new JSONObject().put("date", "" + past.minusMonths(1).withDayOfMonth(28)).put("time", 50000)));
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes());
        serve(file);
        // Without allowAlpha, the toolbar menu has no item 10.
        assertNull(menu(launch().get()).findItem(10));

        allowAlpha();
        MainActivity activity = launch().get();
        assertNotNull(menu(activity).findItem(10));
        shadowOf(activity).clickMenuItem(10);
        // Polls until the job has written both keys.
        waitFor(() -> prefs().contains("this_month") && prefs().contains("past_month"));
        assertEquals(120, prefs().getInt("this_month", 0));
        assertEquals(4003, prefs().getInt("past_month", 0));
        // The stored totals are also shown on screen, in the format FuelHelper.formatCurrency
        // gives them.
        assertEquals(FuelHelper.formatCurrency(120), ListPagesTest.text(activity.getWindow().getDecorView(), R.id.incomeThisMonth));
        assertEquals(FuelHelper.formatCurrency(4003), ListPagesTest.text(activity.getWindow().getDecorView(), R.id.incomePastMonth));
    }

    @Test
    public void loginAddsTheSyncAccountWithAPeriodicSyncAndFinishes() {
        // Setting up the Login activity is enough to add the sync account and finish the activity.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        android.accounts.Account[] accounts = syncAccounts();
        assertEquals(1, accounts.length);
        // The account is syncable for the provider's authority, with a periodic sync every 3600
        // seconds.
        assertEquals(1, ContentResolver.getIsSyncable(accounts[0], DataContentProvider.AUTHORITY));
        assertEquals(3600, ContentResolver.getPeriodicSyncs(accounts[0], DataContentProvider.AUTHORITY).get(0).period);
        assertTrue(login.isFinishing());
    }

    @Test
    public void syncProcessorSubmitsNewRowsWithTheirTextAndStoresTheLatestVersion() throws Exception {
        serve(DATA);
        ContentValues values = status(0, 2, "Lunch");
        // The extra column is sent unchanged, commas included.
        values.put("extra", "5,1.20,300");
        // Only status 0 rows are submitted, and they move to status 2; the row at status 1 is left
        // as it was.
        int fresh = transaction(1, 1, -500, 1000, values);
        int waiting = transaction(1, 1, -700, 2000, status(1, 2, null));
        SyncProcessor sync = new SyncProcessor(RuntimeEnvironment.getApplication());
        sync.submitData();
        assertEquals(1, server.submitted.size());
        assertEquals(fresh, server.submitted.get(0).getInt("id"));
        assertEquals("Lunch", server.submitted.get(0).getString("comments"));
        assertEquals("5,1.20,300", server.submitted.get(0).getString("extra"));
        assertEquals(2, new Transaction(fresh).getStatusId());
        assertEquals(1, new Transaction(waiting).getStatusId());

        // Stores the version number and download URL from the server's answer in preferences.
        sync.checkIsLatestVersion();
        assertEquals(2, prefs().getInt(SyncProcessor.KEY_APP_REPOSITORY_VERSION, 0));
        assertEquals("http://127.0.0.1:8088/statsminer-2.apk", prefs().getString(SyncProcessor.KEY_APP_REPOSITORY_URL, null));
    }

    @Test
    public void syncProcessorLeavesRowsNewAndReportsAnErrorWhenTheServerCannotBeReached() throws Exception {
        serve(DATA);
        // The server is stopped before the call so that no connection can succeed. Setting the
        // field to null keeps stopServer from stopping it a second time.
        server.stop();
        server = null;
        int fresh = transaction(1, 1, -500, 1000, status(0, 2, null));
        List<Integer> codes = new ArrayList<>();
        // A Handler on the main looper records every message code, and waitFor runs until the
        // error code appears.
        new SyncProcessor(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        }).submitData();
        waitFor(() -> codes.contains(SyncProcessor.THREAD_HANDLER_ERROR));
        // The failed submit leaves the row at status 0.
        assertEquals(0, new Transaction(fresh).getStatusId());
    }

    @Test
    public void syncProcessorRegistersAndUnregistersTheSyncAccount() {
        SyncProcessor sync = new SyncProcessor(RuntimeEnvironment.getApplication());
        // Registers one sync account, which syncs automatically and has the 3600-second periodic
        // sync. accountUnregister then returns true and removes it.
        sync.accountRegister();
        android.accounts.Account[] accounts = syncAccounts();
        assertEquals(1, accounts.length);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], DataContentProvider.AUTHORITY));
        assertEquals(3600, ContentResolver.getPeriodicSyncs(accounts[0], DataContentProvider.AUTHORITY).get(0).period);
        assertTrue(sync.accountUnregister());
        assertEquals(0, syncAccounts().length);
    }
}
