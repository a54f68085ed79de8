/*
 * Checks search over transactions in two ways. A search intent opens a history page listing the
 * rows that match every word of the query. The provider's suggestion Uri returns the texts for
 * matching rows. Four transactions cover a match by comment, a match by project title, a row with
 * only one word in its comment and a row that does not match at all.
 */
package ncom.analytics;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SearchTest extends AppTest {

    private static final String QUERY = "fuel may";

    /**
     * The -3.00 row has may in its comment and Fuel as its category, yet it is not listed, so
     * category titles are not searched; the -4.00 row, lunch, matches nothing.
     */
    private void rows() {
        account(1, "Wallet", "cash", "EUR", true, true);
        category(1, "Fuel", 0, 0, new ContentValues());
        category(2, "Food", 0, 1, new ContentValues());
        ContentValues project = new ContentValues();
        project.put("_id", 1);
        project.put("title", "May fuel run");
        ncom.analytics.model.Project.save(project);
        ContentValues byComment = new ContentValues();
        byComment.put("comments", "Fuel in May");
        transaction(1, 2, -100, 1000, byComment);
        ContentValues byProject = new ContentValues();
        byProject.put("project_id", 1);
        transaction(1, 2, -200, 2000, byProject);
        ContentValues split = new ContentValues();
        split.put("comments", "may");
        transaction(1, 1, -300, 3000, split);
        ContentValues other = new ContentValues();
        other.put("comments", "lunch");
        transaction(1, 2, -400, 4000, other);
    }

    @Test
    public void searchIntentOpensHistoryOfRowsMatchingEveryWord() {
        rows();
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, QUERY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, search).setup().get();

        // The subtitle shows the search query after a fixed prefix.
        assertEquals("Search: " + QUERY, ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle());
        ListView list = ListPagesTest.shown(activity);
        // Newest first: the row at time 2000 comes before the one at 1000.
        assertEquals(2, list.getCount());
        assertEquals("-2.00", ListPagesTest.text(list.getChildAt(0), R.id.right));
        assertEquals("-1.00", ListPagesTest.text(list.getChildAt(1), R.id.right));
    }

    @Test
    public void providerSuggestsTheMatchingRows() {
        rows();
        Cursor suggestions = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://ncom.analytics.provider.data/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[] {QUERY}, null);
        Set<String> texts = new HashSet<>();
        while (suggestions.moveToNext()) {
            texts.add(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        // Each suggestion is the category title, followed by the comment in brackets when the row
        // has one. A set is compared, so order and duplicates are not checked.
        assertEquals(Set.of("Food (Fuel in May)", "Food"), texts);
    }
}
