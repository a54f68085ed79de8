/*
 * Talks to a SOAP server at BASE_URL through ksoap2. submitData uploads stored transactions with
 * status 0 as one JSON array, along with the device's ANDROID_ID and the app language, then marks
 * every id the server confirms as synchronized. checkIsLatestVersion asks the server for the
 * newest app version and saves its number and URL in the default shared preferences. The class
 * also adds or removes the sync account with an hourly periodic sync. When a Handler is supplied,
 * submitData first posts the server's message text to it and then the result code
 * THREAD_HANDLER_OK or THREAD_HANDLER_ERROR. The SOAP calls block until the server answers or
 * times out.
 */
package ncom.analytics.statsminer.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Vector;

import ncom.analytics.component.StatsMiner;
import ncom.analytics.model.Transaction;
import ncom.analytics.provider.DataContentProvider;
import ncom.analytics.util.C;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SyncProcessor {
	public static final String BASE_SERVICE_URL = "http://192.168.1.103:8083";
	/**
	 * Both service URLs are built from BASE_URL each time a call runs, so a new value assigned
	 * here affects every later request.
	 */
	public static String BASE_URL = "http://192.168.1.103:8083";
	public static final String SERVICE_URL = BASE_SERVICE_URL + "";
	
	public static final int THREAD_HANDLER_OK = 1;
	public static final int THREAD_HANDLER_ERROR = 2;
	
	public static final String TAG = "SYNC_PROCESSOR";
	
	/**
	 * Preference keys that checkIsLatestVersion writes the server's version number and download
	 * URL under.
	 */
	public static final String KEY_APP_REPOSITORY_VERSION = "app_repository_version";
	public static final String KEY_APP_REPOSITORY_URL = "app_repositiory_url";
	
	/**
	 * Read once in the constructor and sent as "uid" with submitted data.
	 */
	private String ANDROID_ID = null;
	Context context = null;
	/**
	 * Stays null with the one-argument constructor, and then no messages are posted.
	 */
	Handler handler = null;
	
	public SyncProcessor( Context context ) {
		
		ANDROID_ID = Settings.Secure.getString( context.getContentResolver(), 
				  Settings.Secure.ANDROID_ID); 
		this.context = context;
	}
	
	public SyncProcessor( Context context, Handler handler ) {
		
		ANDROID_ID = Settings.Secure.getString( context.getContentResolver(), 
				  Settings.Secure.ANDROID_ID); 
		this.context = context;
		this.handler = handler;
		
	}
	
	
	/**
	 * Registers the account only if it does not exist yet. On first registration it turns on
	 * syncing, automatic sync and an hourly sync with empty extras for the provider authority.
	 */
	public void accountRegister(){

		Account newAccount = new Account( "Stats Miner Data", "ncom.analytics.statsminer.account.transaction" );
		AccountManager accountManager = AccountManager.get(context);
		
		if (accountManager.addAccountExplicitly( newAccount, null, null)) {
			ContentResolver.setIsSyncable ( newAccount, DataContentProvider.getAuthority(), 1 );
			ContentResolver.setSyncAutomatically( newAccount, DataContentProvider.getAuthority(), true );
			
			Bundle extras = new Bundle();
			ContentResolver.addPeriodicSync( newAccount, DataContentProvider.getAuthority(), extras, 3600 );
			C.log("Account added from Main!", TAG );
		}
		
		
	}
	
	/**
	 * removeAccount returns a future, so true means the removal request was issued, not that it
	 * has finished.
	 */
	public Boolean accountUnregister(){

		Account newAccount = new Account( "Stats Miner Data", "ncom.analytics.statsminer.account.transaction" );
		AccountManager accountManager = AccountManager.get( context );
		
		if( accountManager.removeAccount( newAccount, null, null ) != null ){
			return true;
		}
		
		return false;
	}
	
	
	public void submitData() {
		C.log("Updating comments..", TAG );
		String NAMESPACE = "urn:FuelControllerwsdl";
		String METHOD_NAME = "submitData";
		String SOAP_ACTION = NAMESPACE + "#" + METHOD_NAME;
		String URL = BASE_URL + "/services/fuel/client.html?ws=1";
		C.log(URL, "SOAP" );
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		JSONArray jsonTransactionsArray = new JSONArray();
		// Selects transactions whose status_id is 0. Rows the server confirms are set to
		// STATUS_SYNCHRONIZED below, so they drop out of later uploads.
		Cursor transactionCursor = context.getContentResolver().query(
				Transaction.getContentUri(),
				null, 
				"t.status_id = 0", 
				null, 
				null
		);
		
		// Each row becomes a JSON object with its id, the three foreign keys, sum, created (as a
		// long), comments and extra. If a JSONException occurs, the partly filled object is still
		// appended.
		if( transactionCursor.moveToFirst()  ) {
			do{
				JSONObject jsData = new JSONObject();
				try {
					jsData.put("id", transactionCursor.getInt( transactionCursor.getColumnIndex( "_id" )) );
					jsData.put("account_id", transactionCursor.getInt( transactionCursor.getColumnIndex( "account_id" )) );
					jsData.put("category_id", transactionCursor.getInt( transactionCursor.getColumnIndex( "category_id" )) );
					jsData.put("project_id", transactionCursor.getInt( transactionCursor.getColumnIndex( "project_id" )) );
					jsData.put("sum", transactionCursor.getInt( transactionCursor.getColumnIndex( "sum" )) );
					jsData.put("created", transactionCursor.getLong( transactionCursor.getColumnIndex( "created" )) );
					jsData.put("comments", transactionCursor.getString( transactionCursor.getColumnIndex( "comments" )) );
					jsData.put("extra", transactionCursor.getString( transactionCursor.getColumnIndex( "extra" )) );
					
				} catch (JSONException e) {
					 e.printStackTrace();
					 C.log(e.getMessage(), "ERROR");
				}
				jsonTransactionsArray.put( jsData );
				
			} while( transactionCursor.moveToNext() );
		}
		transactionCursor.close();
		
		C.log( jsonTransactionsArray.toString() );
		
		// The whole array is sent as one JSON string in the "data" property.
		request.addProperty("data", jsonTransactionsArray.toString());
		request.addProperty("uid", ANDROID_ID);
		request.addProperty("language", StatsMiner.getAppLanguage() );
		
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope( SoapEnvelope.VER11 ); 
	    soapEnvelope.setOutputSoapObject(request);
		soapEnvelope.setOutputSoapObject(request);
		// Allows up to 120000 ms, that is two minutes, for the server to answer.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 120000 );
		
		int ret_code = 0;
		try {
			androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
			SoapObject response = null;
			
			response = (SoapObject) soapEnvelope.getResponse();
			
			// The response is read by position: item 0 holds the boolean status under "value",
			// item 1 the message text, and item 2 (read only on success) the confirmed ids.
			SoapObject result = (SoapObject)response.getProperty(0);
			SoapObject message = (SoapObject)response.getProperty(1);
			
			Boolean status = (Boolean) result.getProperty("value");
			String setupMessage = message.getProperty("value").toString();
			// The message is posted before the result code, whether the status is true or false.
			setMessage(setupMessage);
			if( status ){
				/**
				 * Getting inserted ids back
				 */
				SoapObject conf_ids = (SoapObject)response.getProperty(2);
				// Each confirmed id is marked synchronized by its _id. An id the server leaves out
				// keeps status 0 and is sent again on the next run.
				Vector ids = (Vector)conf_ids.getProperty("value");

				for(int i =0; i<ids.size(); i++){
					C.log("Updating comment #"+ids.get(i) );
					ContentValues contentValues = new ContentValues();
					contentValues.put( "status_id", Transaction.STATUS_SYNCHRONIZED );
					String where = "( _id = ?\t)";
					int affected = context.getContentResolver().update(Transaction.getContentUri(), contentValues, where, new String[] { ids.get(i).toString() } );
				
					C.log("..affected: " + affected, context );
				}
				ret_code=THREAD_HANDLER_OK;
			}else{
				C.log("SOAP Response: " + setupMessage, context );
				ret_code=THREAD_HANDLER_ERROR;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			C.log( e.getMessage(), "ERROR" );
			ret_code=THREAD_HANDLER_ERROR;
		}
		sendHandlerMessage(ret_code);
	}
	
	public void checkIsLatestVersion() {
		C.log("Checking is latest version..", TAG );
		String NAMESPACE = "urn:RiderControllerwsdl";
		String METHOD_NAME = "checkForUpdates";
		String SOAP_ACTION = NAMESPACE + "#" + METHOD_NAME;
		String URL = BASE_URL + "/services/rider/app.html?ws=1";
		C.log(URL, "SOAP" );
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

		request.addProperty("namespace", StatsMiner.getAppPackageName() );
		request.addProperty("version", StatsMiner.getAppVersionCode() );
		request.addProperty("language", StatsMiner.getAppLanguage() );
		
		SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope( SoapEnvelope.VER11 ); 
	    soapEnvelope.setOutputSoapObject(request);
		soapEnvelope.setOutputSoapObject(request);
		// No timeout argument is given here, so ksoap2's default applies.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL );
		
		Boolean ret_versions = false;
		try {
			androidHttpTransport.call(SOAP_ACTION, soapEnvelope);

			SoapObject response = (SoapObject) soapEnvelope.getResponse();
			
			SoapObject result = (SoapObject)response.getProperty(0);
			SoapObject msg = (SoapObject)response.getProperty(1);
			Boolean status = (Boolean) result.getProperty("value");
			String message = msg.getProperty("value").toString();
			
			if( status ){
				SoapObject data = (SoapObject)response.getProperty(2);
				// The "value" list holds the version number at index 0, parsed as an int, and the
				// download URL at index 1.
				SoapObject items = (SoapObject)data.getProperty("value");
				
				SoapObject item = (SoapObject)items.getProperty(0);
				
				int version = Integer.parseInt( item.getProperty("value").toString() );
				item = (SoapObject)items.getProperty(1);
				String url = item.getProperty("value").toString();
				
				C.log("version: " + version );
				C.log("url: " + url );

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( StatsMiner.getAppContext() );
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putInt(KEY_APP_REPOSITORY_VERSION, version);
				prefsEditor.putString(KEY_APP_REPOSITORY_URL, url );
				// commit() writes the preferences synchronously before returning.
				prefsEditor.commit();
			}else{
				C.log("SOAP Response: " + message, context );
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			C.log( e.getMessage(), "ERROR" );
		}
		
	}
	
	/**
	 * Posts an empty message whose code is ret_code, if a handler was supplied.
	 */
	private void sendHandlerMessage( int ret_code ){
		if( handler != null ){
			handler.sendEmptyMessage(ret_code);
		}
	}
	
	/**
	 * The text travels in the bundle under "message", the key that ThreadHandler reads.
	 */
	private void setMessage( String message ){
		if( handler != null ){
		    Message msg = new Message();
		    Bundle bundle = new Bundle();
		    
		    bundle.putString("message", message);
		    
		    msg.setData(bundle);
		    handler.sendMessage(msg);
		}
	}
}
