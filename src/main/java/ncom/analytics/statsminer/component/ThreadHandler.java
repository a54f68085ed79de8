/*
 * Shows short on-screen notices from messages posted to this Handler. A message whose code is
 * SHOW_MESSAGE has its bundle's "message" string shown as a short toast on the application
 * context, and any other code is ignored.
 */
package ncom.analytics.statsminer.component;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import ncom.analytics.component.StatsMiner;

public class ThreadHandler extends Handler
{
	
	public final static int SHOW_MESSAGE = 99;
	
	
	@Override
	 public void handleMessage(Message msg)
	 {
		Bundle data = msg.getData();
	    switch (msg.what)
	    {
	    
	    	case SHOW_MESSAGE:
		    	Toast.makeText( StatsMiner.getAppContext(), data.getString("message"), Toast.LENGTH_SHORT ).show();

			break;
	      
	    }
	 }
	
};
