/*
 * Removes the raw contacts that belong to this app's account, matching both the account type and
 * the account name read from string resources, with syncing switched off around the delete. The
 * URI marks the caller as a sync adapter through ContactsContract.CALLER_IS_SYNCADAPTER, so the
 * contacts provider removes the rows outright instead of flagging them for a later sync. The
 * delegate receives TASK_SUCCEEDED on the UI thread whatever the number of rows deleted.
 */
package com.evriria.networktasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;
import com.evriria.utility.Utility;

public class DeleteAllContactsTask extends AsyncTask<String, Integer, IETaskResponseObject> {
	
	public static final String		LOG_TAG = "DeleteAllContactsTask";
	private Context					context = null;
	private IEResponseDelegate 		delegate = null;
	

	public DeleteAllContactsTask(Context _context) {
		context = _context;
	}
	
	public void setDelegate(IEResponseDelegate _delegate) {
		delegate = _delegate;
	}
	 	
	@Override
	protected IETaskResponseObject doInBackground(String... str) {
		
		Utility.turnOffSyncing(context);
		
		IETaskResponseObject 	response = new IETaskResponseObject();
		response.setResponseType(IETaskResponseObject.TASK_SUCCEEDED);
		
		String where = ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ?";
		// The order must match the placeholders in where: the type fills the first "?", the name
		// the second.
		String[] args = {context.getString(R.string.account_type), context.getString(R.string.account_name)};
		
		Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
				.build();
		
		int rowsDeleted = context.getContentResolver().delete(uri, where, args);
		
		if(IEApplication.PRINT_OUTPUT) { 
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Rows deleted: " + rowsDeleted);
		}
		
		Utility.turnOnSyncing(context);

		return response;
	}
	 	
	@Override
	protected void onPostExecute(IETaskResponseObject result) {
		 
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onPostExecute: " + result);
		 
		 if(delegate != null) {
			 delegate.responseReceived(result);
		 }
	}
}
