/*
 * Clears event data in three deletes while syncing is switched off: every row of the event table
 * through a sync-adapter URI, every row behind the event list URI, and each CalendarContract
 * calendar whose account name equals this app's account name. It then stores -1 as the saved
 * calendar ID, turns syncing back on and reports TASK_SUCCEEDED to the delegate on the UI thread.
 */
package com.evriria.networktasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;
import com.evriria.providers.Event;
import com.evriria.utility.Utility;

public class DeleteAllEventsTask extends AsyncTask<String, Integer, IETaskResponseObject> {

	public static final String		LOG_TAG = "DeleteAllEventsTask";
	private Context					context = null;
	private IEResponseDelegate 		delegate = null;
	

	public DeleteAllEventsTask(Context _context) {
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
		
		Uri uri = Event.EventTableMetaData.CONTENT_URI.buildUpon()
				.appendQueryParameter("syncadapter", "true")
				.build();
		
		int rowsDeleted;

		rowsDeleted = context.getContentResolver().delete(uri, null, null);
		
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Rows deleted: " + rowsDeleted);
		
		// rowsDeleted is reused, so each log line shows only the count from its own delete.
		rowsDeleted = context.getContentResolver().delete(Event.EventListMetaData.CONTENT_URI, null, null);
		
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Rows deleted: " + rowsDeleted);
		
		// The selection checks account name alone; the account type is not part of the match.
		String selection = "(" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?)";
		
		String [] args = {context.getString(R.string.account_name)};
		
		rowsDeleted = context.getContentResolver().delete(CalendarContract.Calendars.CONTENT_URI, selection, args);
		
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Rows deleted: " + rowsDeleted);
		
		// Stored after the calendar rows are deleted, replacing an ID that may have pointed at one
		// of them.
		Utility.setCalendarID(context, -1L);
		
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
