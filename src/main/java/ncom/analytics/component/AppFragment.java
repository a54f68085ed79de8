package ncom.analytics.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

/**
 * Base fragment that keeps the hosting activity as context and loads the default shared
 * preferences before subclasses continue onCreate, as AppActivity does for activities.
 */
public class AppFragment extends Fragment {
    protected Context context;
    protected SharedPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected void setPreference(String key, int value) {
        settings.edit().putInt(key, value).apply();
    }

    protected void setPreference(String key, String value) {
        settings.edit().putString(key, value).apply();
    }
}
