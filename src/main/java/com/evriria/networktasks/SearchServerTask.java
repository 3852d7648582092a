/*
 * Sends a search string to the server as an encrypted form POST on a background thread, and hands
 * the decrypted reply to a delegate on the UI thread. onPreExecute builds the shared HTTP client.
 * doInBackground calls makeConnection with the base URL and search text and wraps the outcome in
 * an IETaskResponseObject, which onPostExecute passes to the delegate. The client's connection
 * manager is shut down in onPostExecute, or in onCancelled when the task is cancelled. The task
 * must be started through execute so that the client exists before the request runs.
 */
package com.evriria.networktasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;
import com.evriria.utility.Utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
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
 * This class sends a search request
 * to the server
 * 
 * It requires the base URL and the
 * search text
 * 
 **************************************/

public class SearchServerTask extends AsyncTask<String, Integer, IETaskResponseObject> {
	
	/***************************************
	 * Member Variables
	 **************************************/
	private IEResponseDelegate delegate = null;
	private String LOG_TAG = "SearchServerTask";
	/**
	 * Used only to look up the user ID that is encrypted into the Email field.
	 */
	private Context context = null;
	private DefaultHttpClient httpClient;
	
	
	
	/**
	 * Appended straight to the base URL with no separator, so the base URL passed in must already
	 * end with one, such as a path ending in "/".
	 */
	private String SERVLET_NAME = "Svt_SearchAddresses";

	
	
	/***************************************
	 * Methods
	 **************************************/
	public SearchServerTask(Context _context){
		this.context = _context;
	}
	
	
	/**
	 * Optional: if no delegate is set, the result is still built but is delivered nowhere.
	 */
	public void setDelegate(IEResponseDelegate _delegate){
		this.delegate = _delegate;
	}
	

	@Override
	protected void onPreExecute() {
    	if( IEApplication.PRINT_OUTPUT )
    		Log.d(LOG_TAG, "onPreExecute");    
    	
    	httpClient = new DefaultHttpClient();
    	// Sets a 25000 ms (25 second) read timeout on the client's socket; no connection timeout
    	// is set here, so that keeps the client default.
    	HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);

	}
	
	
	
	
	
	
	
	///////////////////////////////////////////////////////
	// BACKGROUND THREAD METHOD
	@Override
	protected IETaskResponseObject doInBackground(String... _params) {
	    
		if( IEApplication.PRINT_OUTPUT )
    		Log.d(LOG_TAG, "doInBackground:" + _params[0]);
		


		IETaskResponseObject responseObject = new IETaskResponseObject();
		responseObject.setResponseType(IETaskResponseObject.TASK_SUCCEEDED);

		
		// Expects _params[0] to be the base URL and _params[1] the search text; with fewer than
		// two arguments this throws before any request is made.
		String results = makeConnection(_params[0], _params[1]);
		
		// A reply containing "ERROR:" anywhere fails: "ERROR: none" gives indexOf 0, which is not
		// below 0. An empty reply passes this check and succeeds with empty additional data.
		if(results != null && results.indexOf("ERROR:") < 0){
			if( IEApplication.PRINT_OUTPUT )
	    		Log.d(LOG_TAG, "Connection Results:" + results);
			responseObject.setAdditionalData(results);
		}else{
			responseObject.setResponseType(IETaskResponseObject.TASK_FAILED_CONNECTING);
		}
		
		
			   
	    return responseObject;
	}

	@Override
    protected void onCancelled() {
    	if( IEApplication.PRINT_OUTPUT )
    		Log.d(LOG_TAG, "onCancelled:");
    	// AsyncTask runs this instead of onPostExecute after cancellation, so the delegate hears
    	// nothing and only the connection is released.
    	shutdownHttpClient();
	}


	@Override
	protected void onPostExecute(IETaskResponseObject _responseObject) {
    	if( IEApplication.PRINT_OUTPUT )
    		Log.d(LOG_TAG, "onPostExecute: ");
    	

    	
    	if(delegate != null){
			delegate.responseReceived(_responseObject);
		}
    	
    	shutdownHttpClient();
    	
	}

	
	/***************************************
	 * Utility Methods
	 **************************************/
	private String makeConnection(String _baseURL, String _searchText){
		
		
		BufferedReader reader = null;
		String responseString = null;
		
		try {
		   
		    if( IEApplication.PRINT_OUTPUT )
		    	Log.d(LOG_TAG, "SearchText: " + _searchText.replace("%", " ") + "Encrypted:" +  Utility.encrypt(Utility.getEncryptionKey(), _searchText));

		// Create the Post Header
		  
		    String sortOrder = "0";

			
			HttpPost httppost = new HttpPost(_baseURL + SERVLET_NAME);
		    // Add your data
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		    // Percent signs in the search text become spaces before encryption, so "main%st" is
		    // sent as the encryption of "main st". All three fields are encrypted with the key
		    // returned by Utility.getEncryptionKey.
		    nameValuePairs.add(new BasicNameValuePair("SearchText", Utility.encrypt(Utility.getEncryptionKey(), _searchText.replace("%", " ")) ));
		    nameValuePairs.add(new BasicNameValuePair("SortOrder", Utility.encrypt(Utility.getEncryptionKey(), sortOrder)));
		    nameValuePairs.add(new BasicNameValuePair("Email", Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(this.context )  )));
		    
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		    // Execute HTTP Post Request
		    HttpResponse response = httpClient.execute(httppost);
		    
		    reader = new BufferedReader(  
		            new InputStreamReader(response.getEntity().getContent()));  
		      
			StringBuilder builder = new StringBuilder();  
			
		    String line;  
		    // Lines are joined without line breaks, and the loop stops as soon as the task is
		    // cancelled, which can leave a partial body.
		    while ((line = reader.readLine()) != null && !isCancelled()) {  
		        builder.append(line);  
		    }  
		      
		    responseString = builder.toString();
		    
		    if( IEApplication.PRINT_OUTPUT )
		    	Log.d(LOG_TAG, "Length: " + responseString.length() + " result: " + responseString);

		} catch (Exception e) {
			if( IEApplication.PRINT_OUTPUT )
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			// Any failure while building the request, sending it or reading the reply ends here
			// with a null result.
			responseString = null;
		} finally{
			if(reader != null)
				try {reader.close();} catch (Exception e) {e.printStackTrace();}  
		}
	
		try{
			// Decryption runs even after a failed request. Any exception it throws also yields
			// null, which doInBackground reports as TASK_FAILED_CONNECTING.
			responseString = Utility.decrypt(Utility.getEncryptionKey(), responseString);
		}catch(Exception e){
			responseString = null;
		}
		if( IEApplication.PRINT_OUTPUT && responseString != null )
			Log.d(LOG_TAG, "Length: " + responseString.length() + " result: " + responseString);
		
		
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
