/*
 * Sends new notes for one call record to the server as a plain form POST off the UI thread, then
 * passes the outcome to a delegate. onPreExecute creates the HTTP client. doInBackground pauses
 * two seconds, calls makeConnection and maps the reply to an IETaskResponseObject, and
 * onPostExecute delivers that object. The connection manager is shut down after delivery, or in
 * onCancelled when the task is cancelled. execute must be used to start the task, because
 * doInBackground relies on the client made in onPreExecute.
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
 * This class tries to update the notes 
 * for the selected call
 * 
 **************************************/

	public class UpdateCallNotesTask extends AsyncTask<String, Integer, IETaskResponseObject> {

		/***************************************
		 * Member Variables
		 **************************************/
		private IEResponseDelegate delegate = null;
		private String LOG_TAG = "UpdateCallNotesTask";
		private DefaultHttpClient httpClient;
		
		
		/**
		 * Joined to the base URL as is, so the base URL must end with a separator.
		 */
		private String SERVLET_NAME = "Svt_UpdateCallNotes";
		

		
		
		
		/***************************************
		 * Methods
		 **************************************/
		
		
		public void setDelegate(IEResponseDelegate _delegate){
			// Optional: without a delegate, the result is built and then discarded.
			this.delegate = _delegate;
		}
		

		@Override
		protected void onPreExecute() {
	    	if( IEApplication.PRINT_OUTPUT )
	    		Log.d(LOG_TAG, "onPreExecute");   
	    	
	    	 httpClient = new DefaultHttpClient(); 
	    	 // A 25000 ms socket read timeout; a server that stops answering causes an exception
	    	 // that makeConnection turns into null.
	    	 HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
		}
		
		
		
		
		/*
		 * Parameters
		 * 		_baseURL
		 * 		RecordID
		 * 		Notes
		 * 		HHSyncID 
		 * 
		 * 
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected IETaskResponseObject doInBackground(String... _params) {
		    
			if( IEApplication.PRINT_OUTPUT )
	    		Log.d(LOG_TAG, "doInBackground:" + _params[0] + " " + _params[1]);
			
			// Short delay before contacting the server
			try{Thread.sleep(2000);} catch (Exception e) {}
				

			IETaskResponseObject responseObject = new IETaskResponseObject();

			// Reads four arguments: base URL, record ID, notes and HHSyncID. Fewer than four
			// throws ArrayIndexOutOfBoundsException. It runs after the two-second sleep, whose
			// interruption is ignored.
			String results = makeConnection(_params[0], _params[1], _params[2], _params[3]); 
			
			// Both a null reply and an empty reply count as failure, as does any reply containing
			// "ERROR:". For example, "OK" succeeds and is stored as additional data.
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
	    	// Cancellation skips onPostExecute, so this is the only cleanup on that path and no
	    	// response reaches the delegate.
	    	shutdownHttpClient();
	    	
		}


		@Override
		protected void onPostExecute(IETaskResponseObject _responseObject) {
	    	if( IEApplication.PRINT_OUTPUT )
	    		Log.d(LOG_TAG, "onPostExecute: ");


	    	if(delegate != null){
				delegate.responseReceived(_responseObject);
			}
	    	
	    	// Runs only after a normal finish and frees the client's connections once the delegate
	    	// has been notified.
	    	shutdownHttpClient();
	    	
		}

		
		/***************************************
		 * Utility Methods
		 **************************************/
		private String makeConnection(String _baseURL, String _recID,  String _newNotes, String _hhSyncID){
			
			BufferedReader reader = null;
			String responseString = null;
			
			try {
			   
			// Create the Post Header
			  
				
				
				HttpPost httppost = new HttpPost(_baseURL + SERVLET_NAME);
			    // Add your data
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			    nameValuePairs.add(new BasicNameValuePair("RecordID", _recID));
			    // UrlEncodedFormEntity encodes the notes as a form field, so characters such as &
			    // or = stay inside the value. Nothing here is encrypted.
			    nameValuePairs.add(new BasicNameValuePair("Notes", _newNotes));
			    // The same fixed Email value is sent on every call.
			    nameValuePairs.add(new BasicNameValuePair("Email", "USER_ID_PLACEHOLDER|iphone"));
			    nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss")));
			    nameValuePairs.add(new BasicNameValuePair("HHSyncID", _hhSyncID));
			    
			    
			    
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			    // Execute HTTP Post Request
			    HttpResponse response = httpClient.execute(httppost);
			    
			    reader = new BufferedReader(  
			            new InputStreamReader(response.getEntity().getContent()));  
			      
				StringBuilder builder = new StringBuilder();  
				
			    String line;  
			    // Lines are appended without separators, and reading stops early if the task is
			    // cancelled.
			    while ((line = reader.readLine()) != null && !isCancelled()) {  
			        builder.append(line);  
			    }  
			      
			    responseString = builder.toString();
			    
			    if( IEApplication.PRINT_OUTPUT )
			    	Log.d(LOG_TAG, "Length: " + responseString.length() + " result: " + responseString);

			} catch (Exception e) {
				if( IEApplication.PRINT_OUTPUT )
					Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
				// Any failure in building the request, sending it or reading the reply ends with a
				// null result.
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
