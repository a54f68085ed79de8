/*
 * Builds a database file as an older app version would leave it, then launches the app and checks
 * that the file is upgraded to version 33 with its rows kept. The old file gets today's schema
 * from DatabaseHelper.onCreate, then statements drop what later versions add, and its version
 * number is set by hand.
 */
package ncom.analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ncom.analytics.helper.DatabaseHelper;
import ncom.analytics.model.Category;

public class UpgradeTest extends AppTest {

    /** The app's database file as the given version left it: today's schema changed by the statements. */
    private static File database(int version, String... statements) {
        Context app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("statsdata.db");
        // The database folder may not exist yet, and the file can only be created inside it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        new DatabaseHelper(app).onCreate(old);
        for (String statement : statements) {
            old.execSQL(statement);
        }
        // setVersion stores the number in the file's user_version, which getVersion reads back
        // after the upgrade.
        old.setVersion(version);
        old.close();
        return file;
    }

    @Test
    public void aVersion29DatabaseOpensAsVersion33WithItsRowsAndTheTypeColumn() {
        File file = database(29, "ALTER TABLE category DROP COLUMN type",
                "INSERT INTO category (_id, title, pos) VALUES (7, 'Food', 0)",
                "INSERT INTO account (_id, title, show_on_main) VALUES (1, 'Wallet', 1)");

        MainActivity activity = launch().get();

        assertEquals("Wallet", ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(0).getTitle().toString());
        assertEquals("Food", Category.find(7).getTitle());
        // The dropped type column is back, and the old row reads as an empty string in it.
        assertEquals("", Category.find(7).getType());
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(33, upgraded.getVersion());
        upgraded.close();
    }

    @Test
    public void aVersion18DatabaseStartsAsVersion33WithEveryTable() {
        // less what the steps from version 19 on add
        File file = database(18, "ALTER TABLE category DROP COLUMN parent_id", "ALTER TABLE category DROP COLUMN monthly_limit",
                "ALTER TABLE category DROP COLUMN is_income", "ALTER TABLE category DROP COLUMN type",
                "ALTER TABLE account DROP COLUMN show_on_main", "ALTER TABLE account DROP COLUMN in_balance",
                "DROP TABLE planned");

        launch();

        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(33, upgraded.getVersion());
        // A count of 5 means every one of the five tables exists, including planned, which the
        // version 18 file lacked.
        assertEquals(5, DatabaseUtils.longForQuery(upgraded, "SELECT count(*) FROM sqlite_master WHERE name IN "
                + "('transactions', 'account', 'category', 'project', 'planned')", null));
        upgraded.close();
    }
}
