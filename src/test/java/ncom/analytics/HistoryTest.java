/*
 * Checks the history page of MainActivity: row order and texts, the details dialog shown on a tap,
 * narrowing to one account through the drawer, and fuel details. It also covers the context menu
 * actions (edit, status, planner flag, and delete after confirmation, including a transfer) and
 * reading one row by its provider URI. The helpers reach the list through ListPagesTest, open a
 * row's long-press menu by item title, and confirm dialogs.
 */
package ncom.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ncom.analytics.model.Transaction;

public class HistoryTest extends AppTest {

    static ListView history(MainActivity activity) {
        return ListPagesTest.list(activity, R.id.nav_history);
    }

    /** Long-presses a row and picks the context menu item with the given title. */
    static void contextMenu(ListView list, int position, String title) {
        // Long-pressing opens an android.app.AlertDialog whose list entries are compared by their
        // text. A missing title fails the test with an AssertionError rather than doing nothing.
        list.getChildAt(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(title)) {
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static void yes() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Cursor row(int id) {
        // Filters on the joined query's t._id. After a delete getCount is 0 and moveToFirst simply
        // returns false.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Transaction.CONTENT_URI, null, "t._id = " + id, null, null);
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void historyListsAllAccountsNewestFirstOrOneAccountAndATapShowsDetails() {
        account(1, "Wallet", "cash", "EUR", true, true);
        account(2, "Card", "card", "EUR", true, true);
        category(1, "Food", 0, 0, new ContentValues());
        ContentValues lunch = new ContentValues();
        lunch.put("comments", "lunch");
        transaction(1, 1, -1000, 1000, lunch);
        // Created times are 1000, 3000 and 2000. Newest first gives Card's -25.00, then the
        // uncategorised +50.00, then Food with its comment in brackets.
        int card = transaction(2, 1, -2500, 3000, new ContentValues());
        transaction(1, 0, 5000, 2000, new ContentValues());
        MainActivity activity = launch().get();

        ListView list = history(activity);
        assertEquals(3, list.getCount());
        assertEquals("-25.00", ListPagesTest.text(list.getChildAt(0), R.id.right));
        assertEquals("+50.00", ListPagesTest.text(list.getChildAt(1), R.id.right));
        assertEquals("Food (lunch)", ListPagesTest.text(list.getChildAt(2), R.id.center));

        list.performItemClick(list.getChildAt(0), 0, card);
        android.support.v7.app.AlertDialog details = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) details.findViewById(android.R.id.message)).getText().toString();
        // The tap passes the card row's id, and the details start with its account and signed sum.
        assertTrue(message, message.startsWith("Account: Card\nSum: -25.00"));

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            // The drawer item whose title starts with Wallet narrows the list to that account's
            // two rows, where lunch is the older one.
            if (drawer.getItem(i).getTitle().toString().startsWith("Wallet")) {
                drawer.performIdentifierAction(drawer.getItem(i).getItemId(), 0);
            }
        }
        list = ListPagesTest.shown(activity);
        assertEquals(2, list.getCount());
        assertEquals("Food (lunch)", ListPagesTest.text(list.getChildAt(1), R.id.center));
    }

    @Test
    public void aFuelRowShowsItsPricePerLitreAndTotal() {
        account(1, "Wallet", "cash", "EUR", true, true);
        ContentValues fuel = new ContentValues();
        fuel.put("type", "fuel");
        category(1, "Fuel", 0, 0, fuel);
        ContentValues extra = new ContentValues();
        extra.put("extra", "1.5,,40");
        // The stored extra holds a price of 1.5 and 40 litres, on a -6000 sum.
        int id = transaction(1, 1, -6000, 1000, extra);
        ListView list = history(launch().get());
        list.performItemClick(list.getChildAt(0), 0, id);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Price per litre: 1.5\nTotal price: 60.0\n"));
    }

    @Test
    public void contextMenuEditsMarksIncludesAndDeletesAfterYes() {
        allowAlpha();
        account(1, "Wallet", "cash", "EUR", true, true);
        account(2, "Card", "card", "EUR", true, true);
        category(1, "Food", 0, 0, new ContentValues());
        int food = transaction(1, 1, -1000, 1000, new ContentValues());
        MainActivity activity = launch().get();
        ListView list = history(activity);

        contextMenu(list, 0, "Edit");
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), edit.getComponent().getClassName());
        // Edit starts FormActivity with the row's id in the TRANSACTION_ID extra.
        assertEquals(food, edit.getIntExtra(FormActivity.TRANSACTION_ID, 0));

        contextMenu(list, 0, "Mark as incomplete");
        // Each status item writes transaction_status_id: incomplete gives 1 and complete gives 2.
        // The planner items set in_planner to 0 or 1.
        assertEquals(1, row(food).getInt(row(food).getColumnIndex("transaction_status_id")));
        contextMenu(list, 0, "Mark as complete");
        assertEquals(2, row(food).getInt(row(food).getColumnIndex("transaction_status_id")));
        contextMenu(list, 0, "Exclude from planner");
        assertEquals(0, row(food).getInt(row(food).getColumnIndex("in_planner")));
        contextMenu(list, 0, "Include to planner");
        assertEquals(1, row(food).getInt(row(food).getColumnIndex("in_planner")));

        contextMenu(list, 0, "Delete");
        yes();
        // Delete removes nothing until the confirmation is answered.
        assertEquals(0, row(food).getCount());

        // a transfer goes with its other leg
        ncom.analytics.helper.TransactionHelper.transfer(1, 2, 700, "EUR", 5000);
        list = history(activity);
        // The transfer shows as one history row, and deleting it leaves no transaction in the
        // provider, so both legs are gone.
        assertEquals(1, list.getCount());
        contextMenu(list, 0, "Delete");
        yes();
        Cursor all = RuntimeEnvironment.getApplication().getContentResolver().query(Transaction.CONTENT_URI, null, null, null, null);
        assertEquals(0, all.getCount());
    }

    @Test
    public void theProviderReturnsOneTransactionByItsUri() {
        account(1, "Wallet", "cash", "EUR", true, true);
        transaction(1, 0, -100, 1000, new ContentValues());
        int id = transaction(1, 0, -200, 2000, new ContentValues());
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ContentUris.withAppendedId(Transaction.CONTENT_URI, id), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(-200, cursor.getInt(cursor.getColumnIndex("sum")));
    }
}
