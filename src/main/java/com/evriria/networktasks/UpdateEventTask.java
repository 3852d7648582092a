/*
 * Sends an edited event to the server in the background and hands the outcome to a registered
 * delegate. onPreExecute builds an HTTP client with a 25-second read timeout. doInBackground waits
 * two seconds, then has makeConnection post the record ID, event info, a timestamp and the sync ID
 * as a form, getting back the response body or null. doInBackground sorts that body into a
 * connection failure, a server error, a parse error or a success carrying a record ID.
 * onPostExecute passes the response to the delegate and closes the client, while onCancelled only
 * closes it.
 */
package com.evriria.networktasks;

import android.os.AsyncTask;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;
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

//pass three params: record id, event info and sync id
public class UpdateEventTask extends AsyncTask<String, Integer, IETaskResponseObject> {

	/**
	 * Stays null unless setDelegate is called before the task finishes, in which case the result
	 * is built but never delivered.
	 */
	private IEResponseDelegate delegate = null;
	private String LOG_TAG = "UpdateEventTask";
	private DefaultHttpClient httpClient;
	/**
	 * Appended to the base URL in makeConnection to form the endpoint path.
	 */
	private String SERVLET_NAME = "Svt_UpdateEvent";
	
	public void setDelegate(IEResponseDelegate _delegate)
	{
		delegate = _delegate;
	}

	protected void onPreExecute() {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"onPreExecute");
		
		// Each task instance owns one client, created here on the UI thread and shut down in
		// onPostExecute or onCancelled, whichever runs.
		httpClient = new DefaultHttpClient();
	  	// Bounds each wait for response data at 25000 ms; no connection timeout is set, so
	  	// connecting uses the client default.
	  	HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
	}

	protected IETaskResponseObject doInBackground(String... params) {
		//params: "recid", String that is parsed for a save event, sync id
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"doInBackground:" + params[0]);
		
		// a cancel that interrupts the pause ends the task unsent
		try{
		    Thread.sleep(2000);
		    }catch(Exception ex){
		    return null;
		}
		
		IETaskResponseObject responseObject = new IETaskResponseObject();
		
		// Positions follow the class comment: params[0] is the record ID, params[1] the event
		// info, params[2] the sync ID.
		String results = makeConnection(params[0], params[1], params[2]);
		
		// Starts as success and is overwritten by whichever branch below applies.
		int responseType = IETaskResponseObject.TASK_SUCCEEDED;
		// For example, null gives TASK_FAILED_CONNECTING, "ERROR: bad id" gives
		// TASK_ERROR_CONNECTING with that text as the message, "42" gives success with rec ID 42,
		// and "abc" falls to TASK_PARSING_ERROR.
		if (null == results)
		{
			responseType = IETaskResponseObject.TASK_FAILED_CONNECTING;
			responseObject.setResponseType(responseType);
		}
		else if (results.indexOf("ERROR:") >= 0)
		{
			responseType = IETaskResponseObject.TASK_ERROR_CONNECTING;
			responseObject.setResponseType(responseType);
			responseObject.setMessage(results);
		}
		else{
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Successfully updated: "+ results);
			
			// The success type is set first so that a failed parse below can replace it.
			responseObject.setResponseType(responseType);
			
			try{
				responseObject.setRecID(Integer.parseInt(results));
			}
			catch(Exception ex)
			{
				if (IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Error parsing int");
				
				responseType = IETaskResponseObject.TASK_PARSING_ERROR;
				responseObject.setResponseType(responseType);
			}			
		}		
		
		return responseObject;
	}

	protected void onPostExecute(IETaskResponseObject result) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"onPostExecute: " + result);
		
		if (delegate != null)
		{
			delegate.responseReceived(result);		
		}
		// Runs after the delegate returns, so the delegate's work cannot rely on this client.
		shutdownHttpClient();
	}
	
	protected void onCancelled() {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"onCancelled:");
		shutdownHttpClient();
	}
	
	private String makeConnection(String _recID, String _eventInfo, String _hhSyncID)
	{
		String result = null;
		BufferedReader in = null;
		try {
	        HttpPost httppost = new HttpPost("http://backend.example:8080/iedb3/" + SERVLET_NAME);	        
		     	        
	        // Capacity 4 matches the four form fields added below.
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	        nameValuePairs.add(new BasicNameValuePair("EventInfo", _eventInfo));
		    nameValuePairs.add(new BasicNameValuePair("RecordID", _recID));
		    nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss")));
		    nameValuePairs.add(new BasicNameValuePair("HHSyncID", _hhSyncID));
		    
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        
	        // Only the body is read after this; the HTTP status code plays no part in the outcome.
	        HttpResponse response = httpClient.execute(httppost);
	        
	        in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        StringBuilder sb = new StringBuilder();
	        String line = "";
	        // readLine drops line breaks, so "42\n" arrives as "42" and multi-line bodies are
	        // joined with no separator; a cancel stops reading early.
	        while (((line = in.readLine()) != null) && !isCancelled()) {
	        	sb.append(line);
	        }
	        
	        result = sb.toString();
	        
	        if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Length: " + result.length() + " result: " + result);
	    } 
	    catch (Exception ex)
		{
	    	if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Exception: " + ex.getLocalizedMessage());
	    	// Any failure while building, sending or reading ends up as null, which doInBackground
	    	// reports as TASK_FAILED_CONNECTING.
	    	result = null;
		}
		finally {
            // The reader is closed on every path, and an error while closing is logged without
            // changing the result.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
		
		return result;
	}
	
	/**
     * Close connection completely
     */
    private void shutdownHttpClient() {
        if (httpClient != null & httpClient.getConnectionManager() != null) {
        	httpClient.getConnectionManager().shutdown();
        }
    }

}
