/*
 * Reports whether the connectivity service has an active network. It returns false only when there
 * is none; having one says nothing about whether it can reach anything.
 */
package ncom.analytics.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {

	public static boolean isAvailable(Context mContext) {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
	    if (ni == null) 
	    	return false;
	    else 
	    	return true;
	}
	
}
