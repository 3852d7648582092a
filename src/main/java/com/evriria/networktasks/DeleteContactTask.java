/*
 * Asks the server to delete one contact record, through the Svt_DeleteAddress servlet, and reports
 * the outcome to a delegate. execute expects three strings in order: record ID, HHSyncID, and base
 * URL. onPreExecute creates the HTTP client with a 25-second socket timeout, doInBackground posts
 * Email, RecordID, Timestamp and HHSyncID as form fields, and the reply is sorted into one of
 * three result types before onPostExecute hands it to the delegate on the UI thread. The client's
 * connection manager is shut down after delivery, or from onCancelled when the task is cancelled.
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

public class DeleteContactTask 	extends AsyncTask<String, Integer, IETaskResponseObject> {

	private IEResponseDelegate 		delegate = null;
	private DefaultHttpClient 		httpClient;
	private String 					LOG_TAG = "DeleteContactTask";
	private String					SERVLET_NAME = "Svt_DeleteAddress";
	
	public DeleteContactTask() {
	}
	
	public void setDelegate(IEResponseDelegate _delegate) {
		delegate = _delegate;
	}
	
	@Override
	protected void onPreExecute() {
		
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onPreExecute");
		httpClient = new DefaultHttpClient();
		// The timeout must be set before the request is sent in doInBackground; 25000 ms is the
		// limit for one blocking read.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
	}
	
	@Override
	protected IETaskResponseObject doInBackground(String... data) {
		
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "doInBackground:" + data[0]);
		
		IETaskResponseObject 	response = new IETaskResponseObject();
		// data[2] is the base URL even though it is listed last; calling execute with fewer than
		// three strings throws at this line.
		String results = makeConnection(data[0], data[1], data[2]);
		
		// null means makeConnection caught an exception, so no reply text exists to store.
		if(results == null) {
			response.setResponseType(IETaskResponseObject.TASK_FAILED_CONNECTING);
		} else if(results.indexOf("ERROR:") >= 0) {
			response.setResponseType(IETaskResponseObject.TASK_ERROR_CONNECTING);
			response.setMessage(results);
		} else {
			response.setResponseType(IETaskResponseObject.TASK_SUCCEEDED);
			// On success the raw reply text is passed on unparsed as additional data.
			response.setAdditionalData(results);
		}
		
		return response;
		
	}
	 	
	@Override
	protected void onPostExecute(IETaskResponseObject result) {
		 
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onPostExecute: ");
		 
		 if(delegate != null) {
			 delegate.responseReceived(result);
		 }
		 
		 shutdownHttpClient();
		
	}
	 	
	@Override
	protected void onCancelled() {
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onCancelled:");
		// Needed because a cancelled AsyncTask never reaches onPostExecute, where the client is
		// otherwise closed.
		shutdownHttpClient();
	}
	 	
	
	/**
	 * Builds and sends the POST, then joins every reply line with no separator; it returns null if
	 * anything in the try block throws, and partial text if the task is cancelled between lines.
	 */
	private String makeConnection(String _data, String _hhSyncID, String _baseURL) {
		
    	String 	responseString = null;
		BufferedReader br = null;
		
		try {
		    
			HttpPost myHttpPost = new HttpPost(_baseURL + SERVLET_NAME);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			
			nameValuePairs.add(new BasicNameValuePair("Email", "ACCOUNT_ID_PLACEHOLDER|iphone"));
			nameValuePairs.add(new BasicNameValuePair("RecordID", _data));
			nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss")));
		    nameValuePairs.add(new BasicNameValuePair("HHSyncID", _hhSyncID));
		    		
			// Form encoding escapes each value, so the "|" in the Email field goes out as %7C.
			myHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse myResponse = httpClient.execute(myHttpPost);
			br = new BufferedReader(new InputStreamReader(myResponse.getEntity().getContent()));
	        StringBuilder myStringBuilder  = new StringBuilder();
	
	         while (true){
	                 final String nextLine = br.readLine();
	                 if (nextLine == null) { break; }
	                 if(isCancelled()) { break; }
	                 myStringBuilder.append(nextLine);
	         }
	         
	         responseString = myStringBuilder.toString();
	         
	         if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Length: " + responseString.length() + " result: " + responseString);
	
		} catch (Exception e) {
	    	
	    	if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
	    	
		} finally {
		  
			// br stays null when the request fails before a reply stream is opened, so there is
			// nothing to close.
			if (br != null) {
		  	    try { 
		  	    	br.close();
		  	    } catch (Exception e) {
		  	    	e.printStackTrace();
		  	    }
			}
		}
    	
    	return responseString;
     }
	 
	private void shutdownHttpClient() {
		
		if(httpClient != null & httpClient.getConnectionManager() != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}
	 
}
