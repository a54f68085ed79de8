/*
 * Shows the preference screen loaded from the preferences XML and keeps the summary line under
 * certain entries in step with their stored values. onCreate loads the hierarchy, registers the
 * activity as a listener on the default SharedPreferences and looks up the Preference objects by
 * key. onSharedPreferenceChanged then receives each write, picks the entry by its key and sets its
 * summary from the new string value. onDestroy removes the listener. The public key constants are
 * the names under which these values are stored in the default SharedPreferences.
 */
package ncom.analytics;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import ncom.analytics.component.StatsMiner;
import ncom.analytics.helper.FuelHelper;
import ncom.analytics.util.C;

/**
 * The Class SettingsActivity.
 */
public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The default server address is the same value as StatsMiner.SERVER_URL, so both follow any
	 * change to that constant.
	 */
	public static final String DEFAULT_SERVER = StatsMiner.SERVER_URL;

	/**
	 * Each key must equal the key of an entry in the preferences XML, since findPreference looks
	 * entries up by it and the change listener compares incoming keys against it.
	 */
	public static final String PREFERENCE_ACCESS_TOKEN = "access_token";
	public static final String PREFERENCE_SECRET = "secret";
	public static final String PREFERENCE_SERVER = "server";
	public static final String PREFERENCE_HELPDESK_ACCESS_TOKEN = "helpdesk_access_token";
	public static final String PREFERENCE_HELPDESK_SECRET = "helpdesk_secret";
	public static final String PREFERENCE_HELPDESK_SERVER = "helpdesk_server";
	public static final String PREFERENCE_PLANNED_INCOME = "planned_income";
	public static final String PREFERENCE_DASHBOARD_PLANNED_PENDING_ONLY = "dashboard_planned_show_only_pending";
	public static final String PREFERENCE_DASHBOARD_SHOW_PLANNED = "dashboard_show_planned";
	public static final String PREFERENCE_DASHBOARD_INCOME_DAY_FROM = "dashboard_income_day_from";
	public static final String PREFERENCE_DASHBOARD_INCOME_DAY_TILL = "dashboard_income_day_till";
	public static final String PREFERENCE_INCOME_RATE = "income_rate";
	public static final String PREFERENCE_VITALIKS_RATE = "vitaliks_discount";
	public static final String PREFERENCE_MAIN_VIEW = "main_page";
	public static final String PREFERENCE_HISTORY_SHOW_PENDING = "history_show_pending";
	public static final String PREFERENCE_ALLOW_SYNC = "allow_sync";

	private SharedPreferences settings;

	/**
	 * These are filled by findPreference in onCreate and written to by the change listener;
	 * findPreference yields null for a key absent from the loaded XML.
	 */
	private Preference accessToken;
	private Preference secret;
	private Preference server;
	private Preference helpdeskAccessToken;
	private Preference helpdeskSecret;
	private Preference helpdeskServer;
	private Preference plannedIncome;
	private Preference incomeRate;
	private Preference vitaliksDiscount;

	/**
	 * The preferences listener is registered here and unregistered in onDestroy.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must be loaded before the findPreference calls below, since they search only the
		// hierarchy added here.
		addPreferencesFromResource(R.xml.preferences);
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);

		settings = PreferenceManager.getDefaultSharedPreferences(this);

		accessToken = findPreference(PREFERENCE_ACCESS_TOKEN);
		secret = findPreference(PREFERENCE_SECRET);
		server = findPreference(PREFERENCE_SERVER);
		helpdeskAccessToken = findPreference(PREFERENCE_HELPDESK_ACCESS_TOKEN);
		helpdeskSecret = findPreference(PREFERENCE_HELPDESK_SECRET);
		helpdeskServer = findPreference(PREFERENCE_HELPDESK_SERVER);
		plannedIncome = findPreference(PREFERENCE_PLANNED_INCOME);
		incomeRate = findPreference(PREFERENCE_INCOME_RATE);
		vitaliksDiscount = findPreference(PREFERENCE_VITALIKS_RATE);
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops later writes to the shared preferences from calling back into this
		// activity once it is gone.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private void renderPreferences() {
		addPreferencesFromResource(R.xml.preferences);
	}

	private void renderExtendedPreferences() {
	}

	/**
	 * Only the keys tested below update a summary, and any other key is ignored. Values are read
	 * back as strings, with "0.00" or an empty string as the default when none is stored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		if (key.equals(PREFERENCE_VITALIKS_RATE)) {
			// The discount is parsed as a float and formatted as currency, so "12.5" becomes 12.5
			// passed to FuelHelper.formatCurrency. If parsing fails, as for text that is not a
			// number, the summary shows the upper-cased error string and the exception message
			// instead, and the message is logged.
			try {
				vitaliksDiscount
						.setSummary(FuelHelper.formatCurrency(Float
								.parseFloat(sharedPreferences.getString(
										PREFERENCE_VITALIKS_RATE, "0.00"))));
			} catch (Exception e) {
				vitaliksDiscount.setSummary(getString(R.string.error)
						.toUpperCase() + ": " + e.getMessage());
				C.log(e.getMessage(), "ERROR_PREFERENCES");
				e.printStackTrace();
			}
		} else if (key.equals(PREFERENCE_PLANNED_INCOME)) {
			// Planned income and income rate are shown as their raw stored text after a fixed
			// prefix, without parsing, so any text appears as entered.
			plannedIncome.setSummary("\ufffd"
					+ sharedPreferences.getString(PREFERENCE_PLANNED_INCOME,
							"0.00"));
		} else if (key.equals(PREFERENCE_INCOME_RATE)) {
			incomeRate.setSummary("\ufffd"
					+ sharedPreferences.getString(PREFERENCE_INCOME_RATE,
							"0.00"));
		} else if (key.equals(PREFERENCE_ACCESS_TOKEN)) {
			accessToken.setSummary(sharedPreferences.getString(
					PREFERENCE_ACCESS_TOKEN, ""));
		} else if (key.equals(PREFERENCE_SECRET)) {
			secret.setSummary(sharedPreferences.getString(PREFERENCE_SECRET,
					""));
		} else if (key.equals(PREFERENCE_SERVER)) {
			server.setSummary(sharedPreferences.getString(PREFERENCE_SERVER, ""));
		} else if (key.equals(PREFERENCE_HELPDESK_ACCESS_TOKEN)) {
			helpdeskAccessToken.setSummary(sharedPreferences.getString(
					PREFERENCE_HELPDESK_ACCESS_TOKEN, ""));
		} else if (key.equals(PREFERENCE_HELPDESK_SECRET)) {
			helpdeskSecret.setSummary(sharedPreferences.getString(
					PREFERENCE_HELPDESK_SECRET, ""));
		} else if (key.equals(PREFERENCE_HELPDESK_SERVER)) {
			// The helpdesk server falls back to StatsMiner.HELPDESK_URL when nothing is stored,
			// whereas the other text entries fall back to an empty string.
			helpdeskServer.setSummary(sharedPreferences.getString(
					PREFERENCE_HELPDESK_SERVER, StatsMiner.HELPDESK_URL));
		}
	}

}
