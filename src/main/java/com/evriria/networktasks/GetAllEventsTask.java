/*
 * Wipes and rebuilds the app's calendar on a background thread. It turns syncing off, deletes the
 * local event tables and the account's calendar, inserts a new calendar, and then requests events
 * until the server reports that all of them have been sent. Each reply is decrypted and cut into a
 * CDATA event payload plus the sentno and rno counters. It is then parsed, and its added events
 * are written in one applyBatch. The counters are shared through sentNum and totalNum:
 * stripEventDataAndRecordNumbers overwrites them, the do-while loop tests them, and the next
 * request sends sentNum back as Received.
 */
package com.evriria.networktasks;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;
import com.evriria.managers.IEEventManager;
import com.evriria.parsers.IEParser;
import com.evriria.providers.Event;
import com.evriria.types.IEEvent;
import com.evriria.utility.Utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads every event page by page and rebuilds the local calendar from scratch. params[0] is
 * the base URL that the servlet name is appended to. The result type stays TASK_SUCCEEDED unless a
 * step fails, and on failure the loop stops with whatever pages were already written.
 */
public class GetAllEventsTask extends AsyncTask<String, Integer, IETaskResponseObject>
{
	public static final String LOG_TAG = "GetAllEventsTask";
	private IEResponseDelegate delegate = null;
	private Context context = null;
	private DefaultHttpClient httpClient;
	private IEEventManager eventManager = null;
	private IEParser ieParser;
	/**
	 * Total record count from the last reply's rno element; together with sentNum it ends the page
	 * loop.
	 */
	private int totalNum;
	/**
	 * Count already sent, taken from the last reply's sentno element and posted back as Received
	 * on the next request; 0 for the first request.
	 */
	private int sentNum;
	private String SERVLET_NAME = "Svt_GetAllEvents";
	
	public GetAllEventsTask(Context _context, IEEventManager _eventManager)
	{
		super();
		this.context = _context;
		this.eventManager = _eventManager;
	}
	
	public void setDelegate (IEResponseDelegate _delegate)
	{
		this.delegate = _delegate;
	}
	
	//UI Thread
	@Override
	protected void onPreExecute() 
	{
		if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onPreExecute: GetAllEventsTask - " + Utility.getCalendarID(this.context));
        
        this.httpClient = new DefaultHttpClient(); 
        // Socket read timeout of 55 seconds for each page request.
        HttpConnectionParams.setSoTimeout(this.httpClient.getParams(), 55000); 
        
        this.ieParser = new IEParser();
        
        // Both counters start at 0, so the first POST sends Received=0, and the loop's exit test
        // uses the values parsed from the first reply.
        this.sentNum = 0;
        this.totalNum = 0;
	}

	@Override
	//Background Thread
	protected IETaskResponseObject doInBackground(String... params) 
	{		
		if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "doInBackground: GetAllEventsTask");
		
		//Turn off the sync adapter
		Utility.turnOffSyncing(this.context);
		
		IETaskResponseObject responseObject = new IETaskResponseObject();
		// Starts as success; each failure branch below overwrites the type and breaks out of the
		// loop, so the last one set is the result.
		responseObject.setResponseType(IETaskResponseObject.TASK_SUCCEEDED);
		
		//Delete the Events from the local database
		int rowsDeleted = this.context.getContentResolver().delete(Event.EventTableMetaData.CONTENT_URI.buildUpon().appendQueryParameter("syncadapter", "true").build(), null, null);
		if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Rows deleted: " + rowsDeleted);
		// This delete has no syncadapter query parameter, unlike the delete on the event table
		// just above.
		rowsDeleted = this.context.getContentResolver().delete(Event.EventListMetaData.CONTENT_URI, null, null);
		if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Rows deleted: " + rowsDeleted);
		
		//Delete the Calendar
		String calendarSelection = "(account_name = ?)";
	  	String calendarArgs[] = {this.context.getString(R.string.account_name)};
	  	// Removes every calendar row whose account_name matches this app's account string.
	  	rowsDeleted = this.context.getContentResolver().delete(CalendarContract.Calendars.CONTENT_URI, calendarSelection, calendarArgs);
	  	if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Rows deleted: " + rowsDeleted);
		
		//Set the calendar back to -1
		Utility.setCalendarID(this.context, -1);
		
  		//Create the calendar
		if (Utility.getCalendarID(this.context) == -1)
		{
			if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Creating Calendar ");
			ContentValues cv = new ContentValues();
			cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, this.context.getString(R.string.account_type));
			cv.put(CalendarContract.Calendars.ACCOUNT_NAME, this.context.getString(R.string.account_name));
			cv.put(CalendarContract.Calendars.NAME, this.context.getString(R.string.calendar_name));
			cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, this.context.getString(R.string.calendar_display_name));
			cv.put(CalendarContract.Calendars.VISIBLE, 1);
			cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
			cv.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
			cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
			cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, this.context.getString(R.string.calendar_owner_account));
  		
			// CalendarContract needs caller_is_syncadapter plus the account name and type in the
			// URI for inserting into Calendars; the new row's id is parsed from the returned URI
			// and stored as the calendar id.
			Uri calURI = this.context.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
		  			.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, this.context.getString(R.string.account_name))
		  			.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, this.context.getString(R.string.account_type)).build(), cv);  		
			
  			long calID = ContentUris.parseId(calURI);
  			Utility.setCalendarID(this.context, calID);
  			if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Cal ID: " + calID);
		}
  		
		// A do-while, so at least one request is made even though both counters start equal at 0.
		do
		{
			String connectionResults = this.makeConnection(params[0], this.sentNum);
			
			if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Connection Results:" + connectionResults);
			

			if (connectionResults == null)
			{
				if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Connection Results Null");
				responseObject.setResponseType(IETaskResponseObject.TASK_FAILED_CONNECTING);
				break;
			}
			else
			{
				// Also overwrites sentNum and totalNum from this reply, which the while condition
				// reads.
				String eventData = this.stripEventDataAndRecordNumbers(connectionResults);
				if (eventData == null)
				{
					if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Event Data Null");
					responseObject.setResponseType(IETaskResponseObject.TASK_PARSING_ERROR);
					break;
				}
				else
				{
					// The parser returns three lists: index 0 holds events to add, and indexes 1
					// and 2 are only counted in the logs below.
					ArrayList<ArrayList<IEEvent>> events = this.parseXML(eventData);
					if (events == null)
					{
						if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Events Null");
						responseObject.setResponseType(IETaskResponseObject.TASK_PARSING_ERROR);
						break;
					}
					else
					{
						if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "add Count:" + events.get(0).size());		      		
						ArrayList<IEEvent> eventsToAdd = events.get(0);
						if (!eventsToAdd.isEmpty())
						{
							ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
							for (IEEvent aEvent : eventsToAdd)
							{
								if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, aEvent.toString());
								
						      	// ops.size() is the index at which this event's operations start
						      	// within the batch, because earlier events' operations are already
						      	// in the list.
						      	ops.addAll(this.eventManager.createInsertOperation(aEvent, ops.size(), true));
					      	}
							
							if (context != null)
							{
								try
								{
									// The whole page goes in one batch under the Calendar
									// authority.
									context.getContentResolver().applyBatch(CalendarContract.AUTHORITY, ops);
								}
								catch (Exception e)
								{
									if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "applyBatch Exception:" + e.getLocalizedMessage());
									responseObject.setResponseType(IETaskResponseObject.TASK_FAILED);
									// Exits the do-while, not just the try, so pages already
									// applied stay written.
									break;
								}
							}
						}
						
						if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "update Count:" + events.get(1).size());
						
						if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "delete Count:" + events.get(2).size());
			      		
						// Percent is computed in float then truncated, e.g. sentno 50 of rno 120
						// gives 41.66, published as 41, along with this page's add count and the
						// total.
						this.publishProgress((int)(((float)this.sentNum/(float)this.totalNum) * 100), events.get(0).size(), this.totalNum);
					}
				}
			}
		}
		while (this.sentNum < this.totalNum);
		
		//Set sync date
		Utility.setEventSyncDate(context, new Date().getTime());
		
		//Turn on the sync adapter
		Utility.turnOnSyncing(this.context);
		// The sync date and turnOnSyncing run after every break as well as on normal completion.
		return responseObject;
	}

	@Override
	//UI Thread call publishProgress to trigger this task
	protected void onProgressUpdate(Integer... values) 
	{
		if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onProgressUpdate: GetAllEventsTask: " + values[0]);		      
		IETaskResponseObject responseObject = new IETaskResponseObject();
		// TASK_UPDATE_PROGRESS marks a progress update rather than a final result. The values are
		// percent, the number added in this page, and the total.
		responseObject.setResponseType(IETaskResponseObject.TASK_UPDATE_PROGRESS);
		responseObject.setProgress(values[0]);	
		responseObject.setSentNum(values[1].intValue());
		responseObject.setTotalNum(values[2].intValue());
		if (this.delegate != null)
			this.delegate.responseReceived(responseObject);
	}
	
	@Override
	//UI Thread
	protected void onPostExecute(IETaskResponseObject result) 
	{
		if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onPostExecute: GetAllEventsTask: " + result);
		// The same delegate receives progress updates and this final result; the response type
		// tells them apart.
		if (this.delegate != null)
			this.delegate.responseReceived(result);
		
		//Shut down the HTTP Client
		this.shutdownHttpClient();
	}
	
	@Override
	//UI Thread
	protected void onCancelled() 
	{
		if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onCancelled: GetAllEventsTask");
		// onPostExecute is not called after cancellation, so the client is shut down here instead.
		this.shutdownHttpClient();
	}	
	
	private String makeConnection(String _baseURL, int _received)
	{
		BufferedReader httpInput = null;
		String responseString;
		
		try 
		{
			// The servlet name is appended directly, so the base URL must end with the separator
			// the server expects.
			HttpPost httpPost = new HttpPost(_baseURL + SERVLET_NAME);
			
			//Add name value pairs to the post
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			// All three form fields are encrypted with the same key before being URL-encoded.
			nameValuePairs.add(new BasicNameValuePair("Email", Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(this.context))));
			// aa hh gives a 12-hour clock with an AM/PM marker.
			String timeStamp = Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss");
			if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Email:" + Utility.getUserID(this.context) + " Timestamp:" + timeStamp + " Receivied:" + _received);
			nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility.encrypt(Utility.getEncryptionKey(), timeStamp)));
			nameValuePairs.add(new BasicNameValuePair("Received", Utility.encrypt(Utility.getEncryptionKey(), String.valueOf(_received))));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
			if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"NVP: " + nameValuePairs.toString());
	    
			//Make post
			HttpResponse response = this.httpClient.execute(httpPost); 
        
			//Read response
			httpInput = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder result = new StringBuilder();
			String line = null;
			// Lines are joined with no separators, so the decrypted text is the reply with its
			// line breaks removed.
			while ((line = httpInput.readLine()) != null)
			{
				// On cancellation, reading stops and the partial text is still passed on to
				// decryption.
				if (this.isCancelled()) break;
        			
				result.append(line);         
			} 
			responseString = result.toString();
			if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "responseString: " + responseString);
		}
		catch (Exception e)
		{
			if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			// A network or read failure leaves null, which the caller reports as a connection
			// failure.
			responseString = null;
		}
		finally
		{
			if (httpInput != null)
			{
				try
				{
					httpInput.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
      	
		//Decode the response
		try
		{
			// The whole response body is one encrypted string; any exception here also makes the
			// result null.
			responseString = Utility.decrypt(Utility.getEncryptionKey(), responseString);
		}
		catch (Exception e)
		{
			responseString = null;
		}
		return responseString;
	}
	
	private String stripEventDataAndRecordNumbers(String _xml)
	{
		String eventData;		
		try
		{
			// Only the first occurrence of each marker is used; a missing marker makes indexOf
			// return -1, and the resulting substring or parse exception is caught below.
			int startIndex = _xml.indexOf("<E><![CDATA[");
			int stopIndex = _xml.indexOf("]]></E>");
			// Example: <E><![CDATA[x]]></E><sentno>50</sentno><rno>120</rno> yields x, with
			// sentNum 50 and totalNum 120.
			eventData = _xml.substring(startIndex + "<E><![CDATA[".length(), stopIndex);
			
			//Get the record number info
			startIndex = _xml.indexOf("<sentno>");
			stopIndex = _xml.indexOf("</sentno>");
			// If this parse or the rno parse fails, eventData is set to null even though the CDATA
			// was already extracted.
			this.sentNum = Integer.parseInt(_xml.substring(startIndex + "<sentno>".length(), stopIndex));
			
			startIndex = _xml.indexOf("<rno>");
			stopIndex = _xml.indexOf("</rno>");
			this.totalNum = Integer.parseInt(_xml.substring(startIndex + "<rno>".length(), stopIndex));
			
			if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "sentNum: " + this.sentNum + " totalNum: " + this.totalNum);
		}
		catch (Exception e)
		{
			if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			// The counters may already have been overwritten by the time an exception lands here.
			eventData = null;
		}
		return eventData;
	}
	
	private ArrayList<ArrayList<IEEvent>> parseXML(String _xml)
	{
		if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "parseXML");
		
		// Returns null on a parse failure, which doInBackground treats as TASK_PARSING_ERROR.
		return this.ieParser.parseGetAllEventsXML(_xml);
	}
	
	private void shutdownHttpClient()
	{
		if (this.httpClient != null & this.httpClient.getConnectionManager() != null)
			this.httpClient.getConnectionManager().shutdown();
	}
}
