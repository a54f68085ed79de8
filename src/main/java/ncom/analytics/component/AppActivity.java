/*
 * Base activity: onCreate loads the default shared preferences into settings, readable by
 * subclasses after super.onCreate; menu selections go straight to the superclass.
 */
package ncom.analytics.component;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class AppActivity extends AppCompatActivity {
    protected SharedPreferences settings;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        settings = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
