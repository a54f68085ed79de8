/*
 * Opens the settings screen from the main activity's menu and checks that each edited text
 * preference's summary follows its value. Six keys show the text as set, two show it after one
 * fixed leading character, and vitaliks_discount shows a number or an "ERROR: " text.
 */
package ncom.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {

    @Test
    public void settingsOpenFromTheMenuAndSummariesFollowChanges() {
        MainActivity main = launch().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The intent that the menu click started is passed to buildActivity, so the settings
        // activity runs from what the menu sent, and setup() brings it to the resumed state.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        String[] keys = {"server", "access_token", "secret", "helpdesk_server", "helpdesk_access_token", "helpdesk_secret"};
        for (String key : keys) {
            ((EditTextPreference) settings.findPreference(key)).setText("v-" + key);
            assertEquals("v-" + key, settings.findPreference(key).getSummary());
        }
        ((EditTextPreference) settings.findPreference("planned_income")).setText("1500");
        assertEquals("\ufffd1500", settings.findPreference("planned_income").getSummary());
        ((EditTextPreference) settings.findPreference("income_rate")).setText("12");
        assertEquals("\ufffd12", settings.findPreference("income_rate").getSummary());

        EditTextPreference discount = (EditTextPreference) settings.findPreference("vitaliks_discount");
        discount.setText("250");
        // The entry is read as hundredths: 250 / 100 gives 2.50.
        assertEquals("2.50", discount.getSummary());
        discount.setText("ten");
        assertTrue(discount.getSummary().toString(), discount.getSummary().toString().startsWith("ERROR: "));
    }
}
