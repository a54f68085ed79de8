/*
 * Formats amounts held in hundredths as two-decimal currency strings and computes a discounted
 * fuel total in hundredths. When StatsMiner.getIsDisallowAlpha() returns true, every formatter
 * leaves out the currency sign; otherwise the sign comes from the currency code.
 */
package ncom.analytics.helper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ncom.analytics.component.StatsMiner;

public class FuelHelper {
	
	static final String FORMAT_DEFAULT = "%s%.2f €";
	static final String FORMAT_USD = "%s%.2f $";
	static final String FORMAT_LVL = "%s%.2f Ls";
	static final String FORMAT_EUR = "%s%.2f €";
	static final String FORMAT_EMPTY = "%s%.2f";
	
	/**
	 * number is in hundredths: 1234 gives "12.34 €", or "12.34" when the sign is suppressed. The
	 * decimal separator follows the default locale.
	 */
	public static String formatCurrency(int number) {
		if (StatsMiner.getIsDisallowAlpha())
			return String.format(FORMAT_EMPTY, "", (float) (number * 0.01));
		else 
			return String.format(FORMAT_EUR, "", (float) (number * 0.01));
	}
	
	public static String formatCurrency(float number) {
		if (StatsMiner.getIsDisallowAlpha()) 
			return String.format(FORMAT_EMPTY, "", number * 0.01);
		else 
			return String.format(FORMAT_EUR, "", number * 0.01);
	}
	
	public static String formatCurrency(int number, String currency) {
		return formatCurrency(number, currency, "");
	}
	
	/**
	 * Matching against fixed codes acts as an exact comparison. Any other code falls back to the
	 * euro sign, and prefix is written before the number.
	 */
	public static String formatCurrency(int number, String currency, String prefix) {
		if (StatsMiner.getIsDisallowAlpha()) {
			return String.format(FORMAT_EMPTY, prefix, (float) (number * 0.01));
		} else {
			String format = FORMAT_DEFAULT;
			if (currency.matches("USD")) {
				format = FORMAT_USD;
			} else if (currency.matches("LVL")) {
				format = FORMAT_LVL;
			} else if (currency.matches("EUR")) {
				format = FORMAT_EUR;
			}
			
			return String.format(format, prefix, (float) (number * 0.01));
		}
	}
	
	/**
	 * Returns (ppl minus discount) × volume in hundredths, truncated toward zero. The preference
	 * holds a percentage string that is divided by 100; a missing, zero, negative or unparsable
	 * value makes the discount 0.1. For ppl 2.5, volume 10 and preference "50", the discount is
	 * 0.5, giving 2.0 × 10 × 100 = 2000.
	 */
	public static int calculateVitaliksDiscount(float ppl, float volume, SharedPreferences sharedPrefs) {
		float vitaliksDiscount = 0.1f;
		try {
			vitaliksDiscount = Float.parseFloat(sharedPrefs.getString("vitaliks_discount", "0.00"));
			if (vitaliksDiscount > 0) {
				vitaliksDiscount = vitaliksDiscount / 100.0f;
			} else {
				vitaliksDiscount = 0.1f;
			}
		} catch (Exception e) {
			vitaliksDiscount = 0.1f;
		}
		return (int)((ppl - vitaliksDiscount) * volume * 100);
	}
	
	/**
	 * Reads the default SharedPreferences of StatsMiner.getAppContext() and delegates.
	 */
	public static int calculateVitaliksDiscount(float ppl, float volume) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
					StatsMiner.getAppContext()
				);
		
		return calculateVitaliksDiscount(ppl, volume, sharedPrefs);
	}

}
