/*
 * Covers planned entries: adding through the dialog on the Planned page, switching status with a
 * tap, deleting after a confirmed long press, saving the model twice, storing blank or non-numeric
 * sums, and querying one entry by its Uri. Rows are read back through the content resolver ordered
 * by t._id, so the oldest entry comes first. Both the add helper and the delete step end with
 * HistoryTest.yes, which confirms the dialog that is open.
 */
package ncom.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ncom.analytics.model.PlannedTransaction;

public class PlannedTest extends AppTest {

    /**
     * Returns the cursor already moved to its first row. On an empty table moveToFirst fails and
     * the cursor stays before the first row, which is fine for callers that only use getCount.
     */
    private static Cursor planned() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(PlannedTransaction.getContentUri(), null, null, null, "t._id ASC");
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Clicks menu item 99 and fills the dialog shown most recently: the sum goes into the edittext
     * field and the title into the field with id monthly_limit. The project argument is a spinner
     * position, not an id; in the first test, position 1 stores project_id 4, the only saved
     * project.
     */
    private static void add(MainActivity activity, String sum, String title, int project) {
        shadowOf(activity).clickMenuItem(99);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.project)).setSelection(project);
        ((EditText) dialog.findViewById(R.id.edittext)).setText(sum);
        ((EditText) dialog.findViewById(R.id.monthly_limit)).setText(title);
        // Runs posted work, such as the spinner's selection callback, before the confirming click.
        shadowOf(Looper.getMainLooper()).idle();
        HistoryTest.yes();
    }

    @Test
    public void addSavesAnEntryATapTogglesItAndALongPressDeletesIt() {
        allowAlpha();
        category(1, "Rent", 0, 0, new ContentValues());
        ContentValues project = new ContentValues();
        project.put("_id", 4);
        project.put("title", "Home");
        ncom.analytics.model.Project.save(project);
        MainActivity activity = launch().get();
        NavigationTest.tap(activity, R.id.nav_planned);
        // The sum 2.10 is stored as 210 hundredths. The category stored is 1, Rent, the only
        // category that exists when the dialog opens.
        add(activity, "2.10", "Flat", 1);

        Cursor row = planned();
        assertEquals(1, row.getCount());
        assertEquals(210, row.getInt(row.getColumnIndex("sum")));
        assertEquals("Flat", row.getString(row.getColumnIndex("title")));
        assertEquals(1, row.getInt(row.getColumnIndex("category_id")));
        assertEquals(4, row.getInt(row.getColumnIndex("project_id")));
        assertEquals(PlannedTransaction.STATUS_ACTIVE, row.getInt(row.getColumnIndex("status_id")));

        ListView list = ListPagesTest.shown(activity);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Reuses the column index from the first cursor; both queries use a null projection, so
        // the columns match.
        assertEquals(PlannedTransaction.STATUS_INACTIVE, planned().getInt(row.getColumnIndex("status_id")));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // No idle runs before this check, so the second toggle's write has to happen inside the
        // click itself.
        assertEquals(PlannedTransaction.STATUS_ACTIVE, planned().getInt(row.getColumnIndex("status_id")));

        // the long press is consumed, so no tap follows it, and Cancel leaves the entry as it was
        assertTrue(list.getChildAt(0).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(PlannedTransaction.STATUS_ACTIVE, planned().getInt(row.getColumnIndex("status_id")));
        // This long press is confirmed, so the entry is deleted and the table ends up empty.
        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        HistoryTest.yes();
        assertEquals(0, planned().getCount());
    }

    @Test
    public void aMadePlanSavedTwiceIsOneRowWithItsFields() {
        // The float 2.10f comes back as 210, so the model converts sums to hundredths. The second
        // save has to update the same row rather than insert a second one.
        PlannedTransaction plan = PlannedTransaction.make("Gym", 2.10f, 1);
        assertTrue(plan.save());
        assertTrue(plan.save());

        Cursor row = planned();
        assertEquals(1, row.getCount());
        assertEquals("Gym", row.getString(row.getColumnIndex("title")));
        assertEquals(210, row.getInt(row.getColumnIndex("sum")));
        assertEquals(1, row.getInt(row.getColumnIndex("category_id")));
    }

    @Test
    public void aSumThatIsEmptyOrNotANumberIsStoredAsZeroAndNoCategoryAsNone() {
        MainActivity activity = launch().get();
        NavigationTest.tap(activity, R.id.nav_planned);
        // This entry is added before any category exists, so its category_id is 0; Rent only
        // appears after it.
        add(activity, "5", "Nothing yet", 0);
        category(1, "Rent", 0, 0, new ContentValues());
        // An empty sum and the text abc both store 0, as the two moveToNext checks below show.
        add(activity, "", "Empty", 0);
        add(activity, "abc", "Text", 0);

        Cursor rows = planned();
        assertEquals(3, rows.getCount());
        assertEquals(0, rows.getInt(rows.getColumnIndex("category_id")));
        // All three entries, the zero sums included, appear as rows of the list.
        assertEquals(3, ListPagesTest.shown(activity).getCount());
        rows.moveToNext();
        assertEquals(0, rows.getInt(rows.getColumnIndex("sum")));
        rows.moveToNext();
        assertEquals(0, rows.getInt(rows.getColumnIndex("sum")));
    }

    @Test
    public void theProviderReturnsOneEntryByItsUri() {
        category(1, "Rent", 0, 0, new ContentValues());
        ContentValues values = new ContentValues();
        values.put("title", "Gym");
        // The first insert has no category_id. The same ContentValues then gets a new title and
        // category 1 for the second insert, whose Uri is the one queried.
        RuntimeEnvironment.getApplication().getContentResolver().insert(PlannedTransaction.getContentUri(), values);
        values.put("title", "Flat");
        values.put("category_id", 1);
        Uri flat = RuntimeEnvironment.getApplication().getContentResolver().insert(PlannedTransaction.getContentUri(), values);
        // A query on an item Uri returns just that row, with its category's title joined in as
        // category_title.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(flat, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Rent", cursor.getString(cursor.getColumnIndex("category_title")));
    }
}
