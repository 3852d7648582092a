/*
 * Tells the server to change the kind of one call record by sending a plain form POST on a
 * background thread, then reports the outcome to a delegate on the UI thread. onPreExecute creates
 * the HTTP client. doInBackground waits two seconds, calls makeConnection and turns its reply into
 * an IETaskResponseObject, and onPostExecute hands that object to the delegate. The client's
 * connection manager is shut down after delivery, or in onCancelled. The task must be started
 * through execute so that the client exists before the request is sent.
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

/***************************************
 * ASYNCTASK
 * 
 * This class tries to update the kind 
 * for the selected call
 * 
 **************************************/

	public class UpdateCallKindTask extends AsyncTask<String, Integer, IETaskResponseObject> {

		/***************************************
		 * Member Variables
		 **************************************/
		private IEResponseDelegate delegate = null;
		private String LOG_TAG = "UpdateCallKindTask";
		private DefaultHttpClient httpClient;
		
		
		/**
		 * Appended to the base URL with no separator, so the caller's base URL must already end
		 * with one.
		 */
		private String SERVLET_NAME = "Svt_UpdateCallKind";
		

		
		
		
		/***************************************
		 * Methods
		 **************************************/
		
		
		public void setDelegate(IEResponseDelegate _delegate){
			// Optional: with no delegate, the finished result is simply dropped.
			this.delegate = _delegate;
		}
		

		@Override
		protected void onPreExecute() {
	    	if( IEApplication.PRINT_OUTPUT )
	    		Log.d(LOG_TAG, "onPreExecute");       
	    	
	    	 httpClient = new DefaultHttpClient(); 
	    	 // Gives socket reads a 25000 ms limit, so a stalled server makes execute or readLine
	    	 // throw and the task report failure; the connection timeout keeps the client default.
	    	 HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);

		}
		
		
		
		
		
		
		
		///////////////////////////////////////////////////////
		// BACKGROUND THREAD METHOD
		@Override
		protected IETaskResponseObject doInBackground(String... _params) {
		    
			if( IEApplication.PRINT_OUTPUT )
	    		Log.d(LOG_TAG, "doInBackground:" + _params[0] + " " + _params[1]);
			
			// Short delay before contacting the server
			try{Thread.sleep(2000);} catch (Exception e) {}
				

			IETaskResponseObject responseObject = new IETaskResponseObject();

			// Expects four arguments in this order: base URL, record ID, new kind and HHSyncID.
			// Fewer than four throws here. This line runs only after the fixed two-second pause
			// above, and any interruption of that pause is swallowed.
			String results = makeConnection(_params[0], _params[1], _params[2], _params[3]); 
			
			// An empty reply also fails here, so both "" and "ERROR: bad id" yield
			// TASK_FAILED_CONNECTING; any other text becomes the additional data.
			if(results != null && results.indexOf("ERROR:") < 0 && results.length() != 0){
				responseObject.setResponseType(IETaskResponseObject.TASK_SUCCEEDED);
				responseObject.setAdditionalData(results);
			}else{
				responseObject.setResponseType(IETaskResponseObject.TASK_FAILED_CONNECTING);
			}
			
			
				   
		    return responseObject;
		}
		
		
		@Override
	    protected void onProgressUpdate(Integer... values) {
			if( IEApplication.PRINT_OUTPUT )
	    		Log.d(LOG_TAG, "onProgressUpdate: GetAllEventsTask: " + values[0]);
	    	
	    	
		}
		


		@Override
	    protected void onCancelled() {
	    	if( IEApplication.PRINT_OUTPUT )
	    		Log.d(LOG_TAG, "onCancelled:");
	    	// Releases the connection when the task is cancelled; in that case the delegate
	    	// receives no response.
	    	shutdownHttpClient();
	    	
		}


		@Override
		protected void onPostExecute(IETaskResponseObject _responseObject) {
	    	if( IEApplication.PRINT_OUTPUT )
	    		Log.d(LOG_TAG, "onPostExecute: ");


	    	if(delegate != null){
				delegate.responseReceived(_responseObject);
			}
	    	
	    	// This runs only after a normal finish. A cancelled task skips onPostExecute and shuts
	    	// its connection manager down in onCancelled.
	    	shutdownHttpClient();
	    	
		}

		
		/***************************************
		 * Utility Methods
		 **************************************/
		private String makeConnection(String _baseURL, String _recID,  String _newKind, String _hhSyncID){
			
			BufferedReader reader = null;
			String responseString = null;
			
			try {
			   
			// Create the Post Header
			  
				
				
				HttpPost httppost = new HttpPost(_baseURL + SERVLET_NAME);
			    // Add your data
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			    // Unlike the search task, these values are sent unencrypted, and the Email value
			    // is the same fixed string on every call.
			    nameValuePairs.add(new BasicNameValuePair("RecordID", _recID));
			    nameValuePairs.add(new BasicNameValuePair("Kind", _newKind));
			    nameValuePairs.add(new BasicNameValuePair("Email", "USER_ID_PLACEHOLDER|iphone"));
			    // Stamps the request with the device's current time, formatted with the pattern
			    // string given to Utility.getFormattedDate.
			    nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss")));
			    nameValuePairs.add(new BasicNameValuePair("HHSyncID", _hhSyncID));
			    
			    
			    
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			    // Execute HTTP Post Request
			    HttpResponse response = httpClient.execute(httppost);
			    
			    reader = new BufferedReader(  
			            new InputStreamReader(response.getEntity().getContent()));  
			      
				StringBuilder builder = new StringBuilder();  
				
			    String line;  
			    // Joins lines with no separators and stops once the task is cancelled, so a
			    // cancelled task may hold a partial body.
			    while ((line = reader.readLine()) != null && !isCancelled()) {  
			        builder.append(line);  
			    }  
			      
			    responseString = builder.toString();
			    
			    if( IEApplication.PRINT_OUTPUT )
			    	Log.d(LOG_TAG, "Length: " + responseString.length() + " result: " + responseString);

			} catch (Exception e) {
				if( IEApplication.PRINT_OUTPUT )
					Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
				// Any exception from building the form, sending it or reading the reply leaves the
				// result null, which doInBackground treats as a connection failure.
				responseString = null;
			} finally{
				if(reader != null)
					try {reader.close();} catch (Exception e) {e.printStackTrace();}  
			}
		
			
			
			return responseString;
		    
		}
		
		
		/***************************************
		 * Utility Methods
		 **************************************/
		private void shutdownHttpClient(){
			if(httpClient != null & httpClient.getConnectionManager() != null){
				httpClient.getConnectionManager().shutdown();
			}
		}
		
	}
