/*
 * Drives the transfer dialog from the main activity's menu by picking the source and target
 * accounts by spinner title, typing an amount and pressing the button. A good transfer writes a
 * debit row and a credit row that point at each other. An empty or zero amount, two currencies, or
 * a missing source or target account each shows a toast and writes nothing.
 */
package ncom.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Installs AppTest's DeviceSpinner shadow for every test in this class.
 */
@Config(shadows = AppTest.DeviceSpinner.class)
public class TransferTest extends AppTest {

    /**
     * Selects each item whose text equals title and idles the main looper after each selection so
     * that queued selection work runs. With no match the spinner keeps its current item, and with
     * duplicates the last match stays selected.
     */
    private static void choose(Dialog dialog, int spinnerId, String title) {
        Spinner spinner = dialog.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(title)) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static void transfer(MainActivity activity, String from, String to, String sum) {
        shadowOf(activity).clickMenuItem(R.id.action_transfer);
        // Idling lets the dialog show before getLatestDialog fetches it, so each call acts on the
        // new dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        choose(dialog, R.id.account_from, from);
        choose(dialog, R.id.account_to, to);
        ((EditText) dialog.findViewById(R.id.sum)).setText(sum);
        dialog.findViewById(R.id.transfer).performClick();
    }

    @Test
    public void aTransferWritesTwoLinkedRowsAndRefusesEmptyAmountsAndTwoCurrencies() {
        allowAlpha();
        account(1, "Wallet", "cash", "EUR", true, true);
        account(2, "Card", "card", "EUR", true, true);
        account(3, "Dollars", "bank", "USD", true, true);
        MainActivity activity = launch().get();

        transfer(activity, "Wallet", "Card", "2.10");
        Cursor rows = FormTest.rows();
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        int fromId = rows.getInt(rows.getColumnIndex("_id"));
        assertEquals(1, rows.getInt(rows.getColumnIndex("account_id")));
        // The amount 2.10 is stored as hundredths: −210 on the source account and +210 on the
        // target.
        assertEquals(-210, rows.getInt(rows.getColumnIndex("sum")));
        int fromLink = rows.getInt(rows.getColumnIndex("transfer_id"));
        rows.moveToNext();
        assertEquals(fromLink, rows.getInt(rows.getColumnIndex("_id")));
        assertEquals(fromId, rows.getInt(rows.getColumnIndex("transfer_id")));
        assertEquals(2, rows.getInt(rows.getColumnIndex("account_id")));
        assertEquals(210, rows.getInt(rows.getColumnIndex("sum")));

        transfer(activity, "Wallet", "Card", "");
        assertEquals("Entered amount is empty!", ShadowToast.getTextOfLatestToast());
        transfer(activity, "Wallet", "Card", "0");
        assertEquals("Entered amount is empty!", ShadowToast.getTextOfLatestToast());
        transfer(activity, "Wallet", "Dollars", "5");
        assertEquals("Currency conversion not supported!", ShadowToast.getTextOfLatestToast());
        // None of the three refused attempts added a row.
        assertEquals(2, FormTest.rows().getCount());
    }

    @Test
    public void withoutTwoAccountsTheDialogOpensAndAsksWhereFromOrWhereTo() {
        allowAlpha();
        transfer(launch().get(), "Wallet", "Wallet", "5");
        assertEquals("Where from transfer?", ShadowToast.getTextOfLatestToast());
        account(1, "Wallet", "cash", "EUR", true, true);
        transfer(launch().get(), "Wallet", "Wallet", "5");
        assertEquals("Where to transfer?", ShadowToast.getTextOfLatestToast());
        assertEquals(0, FormTest.rows().getCount());
    }
}
