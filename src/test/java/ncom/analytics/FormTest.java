/*
 * Drives FormActivity as a user would: it opens the form from the main page's floating button,
 * picks spinner entries, types into the amount field and presses save. Results are read back
 * through the transaction provider. The DeviceSpinner shadow makes a selection reach its listener
 * only on the next layout, so every selection, dialog answer and save is followed by idling the
 * main looper. The tests cover a full insert, save-and-new, category defaults and drafts, missing
 * data, fuel fields, comment suggestions, and editing by id or view URI.
 */
package ncom.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ncom.analytics.helper.DateTimeHelper;
import ncom.analytics.model.Project;
import ncom.analytics.model.Transaction;

@Config(shadows = AppTest.DeviceSpinner.class)
public class FormTest extends AppTest {

    /**
     * Creates one account, the categories Food (with the given default sum) at position 0 and
     * Salary at position 1, and a project Home with id 1.
     */
    private static void data(int defaultSum) {
        account(1, "Wallet", "cash", "EUR", true, true);
        ContentValues sum = new ContentValues();
        sum.put("default_sum", defaultSum);
        category(1, "Food", 0, 0, sum);
        category(2, "Salary", 0, 1, new ContentValues());
        ContentValues home = new ContentValues();
        home.put("_id", 1);
        home.put("title", "Home");
        Project.save(home);
    }

    /** The form as the main page's floating button opens it. */
    static FormActivity newForm() {
        MainActivity main = launch().get();
        main.findViewById(R.id.fab).performClick();
        // The click only records the intent it started; form() builds that activity from it.
        return form(shadowOf(main).getNextStartedActivity());
    }

    private static FormActivity form(Intent intent) {
        FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        // Idling runs the posted spinner callbacks so the form has settled before the test reads
        // or changes it.
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    /**
     * The view is taken as a group whose second child is the editable amount. In AmountInput the
     * sign TextView is added first and the EditText second, so this index depends on that order.
     */
    static void type(FormActivity form, String amount) {
        ((EditText) ((ViewGroup) form.findViewById(R.id.sum2)).getChildAt(1)).setText(amount);
    }

    /**
     * Without the idle, the DeviceSpinner shadow would not yet have told the form about the new
     * selection.
     */
    private static void select(FormActivity form, int spinner, int position) {
        ((Spinner) form.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void save(FormActivity form) {
        form.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sorted by ascending row id through the provider's t alias.
     */
    static Cursor rows() {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(Transaction.CONTENT_URI, null, null, null, "t._id ASC");
    }

    /**
     * Integer columns come back as Long, so expectations are written as 1L. Other columns come
     * back as String; a NULL column gives null from getString.
     */
    private static Object column(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        return cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(index) : cursor.getString(index);
    }

    @Test
    public void aCompleteFormInsertsTheTypedRow() {
        allowAlpha();
        data(0);
        FormActivity form = newForm();
        // Position 1 of each spinner is Salary (id 2) and Home (id 1), as the saved row's ids
        // show.
        select(form, R.id.category2, 1);
        select(form, R.id.project, 1);
        type(form, "12.50");
        ((EditText) form.findViewById(R.id.comments)).setText("Coffee");
        form.findViewById(R.id.date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so 2 is March, matching -03- in the expected created
        // value.
        date.updateDate(2026, 2, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        save(form);

        assertEquals("Record added", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        Cursor row = rows();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(1L, column(row, "account_id"));
        assertEquals(2L, column(row, "category_id"));
        assertEquals(1L, column(row, "project_id"));
        // 12.50 typed in the default expense mode is stored as -1250 hundredths.
        assertEquals(-1250L, column(row, "sum"));
        assertEquals("Coffee", column(row, "comments"));
        assertEquals(DateTimeHelper.dateTimeToUnix("2026-03-07 08:05:00"), column(row, "created"));
    }

    @Test
    public void saveAndNewKeepsTheFormOpenAndTheToggleGivesTheSign() {
        data(0);
        FormActivity form = newForm();
        // Menu item id 3 is picked before saving; after each save the form stays open, where a
        // plain save finishes it.
        shadowOf(form).clickMenuItem(3);
        type(form, "3");
        save(form);
        assertFalse(form.isFinishing());
        ((ToggleButton) form.findViewById(R.id.toggle)).setChecked(true);
        type(form, "40");
        save(form);
        assertFalse(form.isFinishing());

        Cursor rows = rows();
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        // 3 typed in expense mode gives -300. With the toggle checked, 40 gives a positive 4000.
        assertEquals(-300L, column(rows, "sum"));
        rows.moveToNext();
        assertEquals(4000L, column(rows, "sum"));
    }

    @Test
    public void anEmptyAmountTakesTheCategoryDefaultAndWithoutOneKeepsADraftForTheNextForm() {
        allowAlpha();
        data(-700);
        FormActivity form = newForm();
        // Nothing is typed, so the saved sum is Food's default of -700.
        save(form);
        Cursor rows = rows();
        rows.moveToFirst();
        assertEquals(-700L, column(rows, "sum"));

        form = newForm();
        select(form, R.id.category2, 1);
        select(form, R.id.project, 1);
        ((EditText) form.findViewById(R.id.comments)).setText("Later");
        // Salary has no default and no amount is typed. The save reports success, but the row
        // count stays 1 and the entries come back in the next form as a draft.
        save(form);
        assertEquals("Record saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows().getCount());

        form = newForm();
        assertEquals("Later", ((EditText) form.findViewById(R.id.comments)).getText().toString());
        assertEquals(1, ((Spinner) form.findViewById(R.id.project)).getSelectedItemPosition());

        // a complete save clears the draft, and the next form opens on the account just used
        account(2, "Visa", "card_visa", "EUR", true, true);
        form = newForm();
        select(form, R.id.account, 1);
        // Keeps the account's label rather than its position for the later comparison.
        String used = ((Spinner) form.findViewById(R.id.account)).getSelectedItem().toString();
        type(form, "5");
        save(form);
        assertEquals(2, rows().getCount());
        form = newForm();
        // After a complete save the comment and project reset, while the account spinner opens on
        // the last one used.
        assertEquals("", ((EditText) form.findViewById(R.id.comments)).getText().toString());
        assertEquals(0, ((Spinner) form.findViewById(R.id.project)).getSelectedItemPosition());
        assertEquals(used, ((Spinner) form.findViewById(R.id.account)).getSelectedItem().toString());
    }

    @Test
    public void withoutACategoryOrAnAccountNothingIsSaved() {
        // Without any data the category check fires first. With a category but no account, the
        // account message follows and no row is written.
        FormActivity form = newForm();
        save(form);
        assertEquals("Please, create category first", ShadowToast.getTextOfLatestToast());
        category(1, "Food", 0, 0, new ContentValues());
        form = newForm();
        type(form, "1");
        save(form);
        assertEquals("Please, create account first", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().getCount());
    }
    @Test
    public void aFuelCategoryShowsTheFuelRowsTheirDiscountedTotalAndKeepsThemInExtra() {
        data(0);
        ContentValues fuel = new ContentValues();
        fuel.put("type", "fuel");
        category(3, "Fuel", 0, 2, fuel);
        FormActivity form = newForm();
        // The fuel rows stay hidden until a category of type fuel is selected.
        assertEquals(View.GONE, form.findViewById(R.id.priceRow).getVisibility());
        select(form, R.id.category2, 2);
        assertEquals(View.VISIBLE, form.findViewById(R.id.priceRow).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.amountRow).getVisibility());

        ((EditText) form.findViewById(R.id.price)).setText("1.5");
        ((EditText) form.findViewById(R.id.amount)).setText("40");
        // Focus leaves the amount field before the computed display is read.
        form.findViewById(R.id.amount).requestFocus();
        form.findViewById(R.id.price).requestFocus();
        // without a discount setting, 0.10 comes off each litre
        assertEquals("56.00", ((TextView) form.findViewById(R.id.formDisplay)).getText().toString());
        type(form, "56");
        save(form);

        Cursor row = rows();
        row.moveToFirst();
        // extra holds the price, an empty middle field and the amount, joined by commas. A new
        // form then comes back with the last price.
        assertEquals("1.5,,40", column(row, "extra"));
        assertEquals("1.5", ((EditText) newForm().findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void typedCommentsComeBackAsSuggestions() {
        data(0);
        ContentValues comment = new ContentValues();
        comment.put("comments", "Coffee beans");
        // Two rows share one comment, yet the filter returns a single suggestion. The match
        // ignores letter case, since cof finds Coffee.
        transaction(1, 1, -100, 1000, comment);
        transaction(1, 1, -200, 2000, comment);
        FormActivity form = newForm();
        CursorAdapter suggestions = (CursorAdapter) ((AutoCompleteTextView) form.findViewById(R.id.comments)).getAdapter();
        // Runs the adapter's query directly rather than through the text view's own filtering.
        Cursor found = suggestions.runQueryOnBackgroundThread("cof");
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals("Coffee beans", suggestions.convertToString(found).toString());
    }

    @Test
    public void editingFromAnIdOrAViewUriUpdatesTheRow() {
        data(0);
        ContentValues values = new ContentValues();
        values.put("comments", "Old");
        int id = transaction(1, 2, 5000, DateTimeHelper.dateTimeToUnix("2026-01-02 10:30:00"), values);

        FormActivity form = form(new Intent(RuntimeEnvironment.getApplication(), FormActivity.class).putExtra(FormActivity.TRANSACTION_ID, id));
        assertEquals("Old", ((EditText) form.findViewById(R.id.comments)).getText().toString());
        // Salary, the row's category, sits at spinner position 1.
        assertEquals(1, ((Spinner) form.findViewById(R.id.category2)).getSelectedItemPosition());
        type(form, "60");
        save(form);
        assertEquals("Record saved", ShadowToast.getTextOfLatestToast());

        form = form(new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(Transaction.CONTENT_URI, String.valueOf(id)),
                RuntimeEnvironment.getApplication(), FormActivity.class));
        ((EditText) form.findViewById(R.id.comments)).setText("New");
        save(form);

        Cursor rows = rows();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        // The expected 6000 is positive like the stored 5000, and created keeps its stored value
        // across both edits.
        assertEquals(6000L, column(rows, "sum"));
        assertEquals("New", column(rows, "comments"));
        assertEquals(DateTimeHelper.dateTimeToUnix("2026-01-02 10:30:00"), column(rows, "created"));
    }
}
