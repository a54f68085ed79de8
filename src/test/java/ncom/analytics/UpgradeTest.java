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

    @Test
    public void aVersion29DatabaseOpensAsVersion33WithItsRowsAndTheTypeColumn() {
        Context app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("statsdata.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        new DatabaseHelper(app).onCreate(old);
        old.execSQL("ALTER TABLE category DROP COLUMN type");
        old.execSQL("INSERT INTO category (_id, title, pos) VALUES (7, 'Food', 0)");
        old.execSQL("INSERT INTO account (_id, title, show_on_main) VALUES (1, 'Wallet', 1)");
        old.setVersion(29);
        old.close();

        MainActivity activity = launch().get();

        assertEquals("Wallet", ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(0).getTitle().toString());
        assertEquals("Food", Category.find(7).getTitle());
        assertEquals("", Category.find(7).getType());
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(33, upgraded.getVersion());
        upgraded.close();
    }

    @Test
    public void aVersion18DatabaseStartsAsVersion33WithEveryTable() {
        Context app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("statsdata.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        new DatabaseHelper(app).onCreate(old);
        // less what the steps from version 19 on add
        for (String column : new String[]{"category DROP COLUMN parent_id", "category DROP COLUMN monthly_limit",
                "category DROP COLUMN is_income", "category DROP COLUMN type", "account DROP COLUMN show_on_main",
                "account DROP COLUMN in_balance"}) {
            old.execSQL("ALTER TABLE " + column);
        }
        old.execSQL("DROP TABLE planned");
        old.setVersion(18);
        old.close();

        launch();

        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(33, upgraded.getVersion());
        assertEquals(5, DatabaseUtils.longForQuery(upgraded, "SELECT count(*) FROM sqlite_master WHERE name IN "
                + "('transactions', 'account', 'category', 'project', 'planned')", null));
        upgraded.close();
    }
}
