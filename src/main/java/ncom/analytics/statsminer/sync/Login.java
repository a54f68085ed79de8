/*
 * Headless activity that registers the "Stats Miner Data" sync account, marks it syncable and
 * schedules an hourly periodic sync for it. It then logs and closes itself.
 */
package ncom.analytics.statsminer.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;

import ncom.analytics.provider.DataContentProvider;
import ncom.analytics.util.C;

public class Login extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		Account newAccount = new Account( "Stats Miner Data", "ncom.analytics.statsminer.account.transaction" );
		AccountManager accountManager = AccountManager.get( getApplicationContext() );
		
		// addAccountExplicitly returns false when the account already exists, so the sync setup
		// runs only on first registration. The 3600 passed below is in seconds.
		if (accountManager.addAccountExplicitly( newAccount, null, null)) {
			ContentResolver.setIsSyncable ( newAccount, "ncom.analytics.provider.data", 1 );
			
			Bundle extras = new Bundle();
			ContentResolver.addPeriodicSync( newAccount, DataContentProvider.getAuthority(), extras, 3600 );
			
		}
		
		C.log("Account added!", this );
		finish();
				 
	}
}
