package ncom.analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;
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
}
