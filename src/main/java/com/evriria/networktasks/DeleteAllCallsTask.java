/*
 * Deletes every row of the call table through the content resolver while syncing is switched off,
 * then switches syncing back on and reports the result to the delegate on the UI thread. The
 * delete URI carries syncadapter=true. The task takes no input, and any arguments passed to
 * execute are ignored.
 */
package com.evriria.networktasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;
import com.evriria.providers.Call;
import com.evriria.utility.Utility;

public class DeleteAllCallsTask extends AsyncTask<String, Integer, IETaskResponseObject> {

	public static final String		LOG_TAG = "DeleteAllCallsTask";
	private Context					context = null;
	private IEResponseDelegate 		delegate = null;
	

	public DeleteAllCallsTask(Context _context) {
		context = _context;
	}
	
	public void setDelegate(IEResponseDelegate _delegate) {
		delegate = _delegate;
	}
	 	
	@Override
	protected IETaskResponseObject doInBackground(String... str) {
		
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "doInBackground:");
		
		IETaskResponseObject 	response = new IETaskResponseObject();
		// Set before the delete runs and never changed by the row count, so deleting zero rows
		// still reports TASK_SUCCEEDED.
		response.setResponseType(IETaskResponseObject.TASK_SUCCEEDED);
		
		Utility.turnOffSyncing(context);
		
		Uri uri = Call.CallTableMetaData.CONTENT_URI.buildUpon()
				.appendQueryParameter("syncadapter", "true")
				.build();
		
		int rowsDeleted;

		rowsDeleted = context.getContentResolver().delete(uri, null, null);
		
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Rows deleted: " + rowsDeleted);
		
		// Runs only when the delete returns normally; if delete throws, this line is never
		// reached.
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
