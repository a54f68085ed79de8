/*
 * Application subclass whose onCreate fills static fields with the application context, package
 * name, version code and name, and the alpha flag. Static getters expose these fields. Until
 * onCreate runs they return null, 0 or false. The history list reads the flag through
 * getIsDisallowAlpha.
 */
package ncom.analytics.component;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Locale;
import java.util.StringTokenizer;

import ncom.analytics.util.C;

public class StatsMiner extends Application
{
    private static int VERSION_CODE;
    private static String VERSION_NAME;
    private static String PACKAGE_NAME;
    private static boolean DISALLOW_ALPHA;

    private static Context context;
    public static String SERVER_URL = "http://192.168.0.100:8088";
    public static String HELPDESK_URL = "http://helpdesk.example";
    public static String DEFAULT_CURRENCY = "EUR";
    public static String DEFAULT_CURRENCY_SYMBOL = "€";

    public void onCreate(){
        super.onCreate();
        context = getApplicationContext();

        // If the lookup fails, version code stays 0 and version name null, while the package name
        // is already set.
        try {
            PACKAGE_NAME = this.getPackageName();
            VERSION_CODE = this.getPackageManager().getPackageInfo(PACKAGE_NAME, 0).versionCode;
            VERSION_NAME = this.getPackageManager().getPackageInfo(PACKAGE_NAME, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            C.log(e.getMessage(), this);
        }

        // based on settings
        DISALLOW_ALPHA = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allow_alpha", false);
        C.log("DEBUG_STATUS: " + (DISALLOW_ALPHA ? "no" : "yes"));
    }

    public static Context getAppContext() {
        return context;
    }

    public static int getAppVersionCode() {
        return VERSION_CODE;
    }

    public static String getAppVersionName() {
        return VERSION_NAME;
    }

    public static String getAppPackageName() {
        return PACKAGE_NAME;
    }

    /**
     * Keeps the default locale's text before the first underscore, so en_US gives en.
     */
    public static String getAppLanguage() {
        String tmpLocale = "" + Locale.getDefault();
        StringTokenizer tokens = new StringTokenizer(tmpLocale, "_");
        return (String) tokens.nextElement();
    }

    // project for accounts correction
    public static int getCorrectionProjectId() {
        return 5;
    }

    /**
     * True unless the allow_alpha preference was on at startup; it is set only in onCreate, so
     * later preference changes are not seen.
     */
    public static boolean getIsDisallowAlpha() {
        return DISALLOW_ALPHA;
    }

    public static String getAdMobId() {
        return "YOUR_ADMOB_AD_UNIT_ID";
    }
}
