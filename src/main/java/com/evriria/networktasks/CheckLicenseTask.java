/*
 * Checks with a server whether this device's license holds and stores the answer through
 * Utility.setLicenseStatus. onPreExecute builds an HTTP client with a 50-second socket timeout.
 * doInBackground posts one encrypted DeviceType form field to the first argument plus the servlet
 * name, then reads the whole reply as one string. A reply of "1" in any case, or no reply at all,
 * sets the status true and keeps response type 1000; any other reply sets it false with type 1001.
 * onPostExecute passes the response to the delegate, if one is set, and then shuts down the
 * client's connection manager.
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

public class CheckLicenseTask extends AsyncTask<String, Integer, IETaskResponseObject> {
	
	private String 					LOG_TAG = "CheckLicenseTask";
	private Context					context = null;
	private IEResponseDelegate 		delegate = null;
	private DefaultHttpClient 		httpClient;
	/**
	 * Appended to the base URL with no separator, so a base URL ending in "/" yields
	 * ".../Svt_DeviceLicense" and one without it runs the two together.
	 */
	private String					SERVLET_NAME = "Svt_DeviceLicense";
	
	
	public CheckLicenseTask(Context _context) {
		context = _context;
	}
	
	public void setDelegate(IEResponseDelegate _delegate) {
		delegate = _delegate;
	}

	@Override
	protected void onPreExecute() {

		httpClient = new DefaultHttpClient();
	 	// onPreExecute runs on the UI thread before doInBackground, so httpClient exists before
	 	// makeConnection uses it; 50000 ms caps how long one read may wait for data.
	 	HttpConnectionParams.setSoTimeout(httpClient.getParams(), 50000);
	}
	 	
	@Override
	protected IETaskResponseObject doInBackground(String... urls) {
		
		IETaskResponseObject 	response = new IETaskResponseObject();
		// Starts as 1000 and changes to 1001 only when the server answers with text other than
		// "1".
		response.setResponseType(1000);
		// Only urls[0] is read, so execute needs at least one argument or this line throws on the
		// worker thread.
		String results = makeConnection(urls[0]);
		
		// A missing server response is treated as a valid license
		if(results == null) {
			Utility.setLicenseStatus(context, true);
		} else {
			// Lines are joined without separators, so a reply of "1" followed by a newline still
			// reads as "1" and counts as licensed, while " 1" with a leading space does not.
			if(results.equalsIgnoreCase("1")) {
				Utility.setLicenseStatus(context, true);
			} else {
				response.setResponseType(1001);
				Utility.setLicenseStatus(context, false);
			}
		}
		
		return response;
		
	}
	 	
	@Override
	protected void onPostExecute(IETaskResponseObject result) {
		 
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onPostExecute: ");
		 
		 if(delegate != null) {
			 delegate.responseReceived(result);
		 }
		 
		 // Runs after the delegate call, so the client is closed only once the result has been
		 // delivered.
		 shutdownHttpClient();
		
	}
	 	
	@Override
	protected void onCancelled() {
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onCancelled:");
	}
	 	
	
	/**
	 * Returns the reply body with its line breaks removed, an empty string for an empty body, or
	 * null when any exception, such as a read timeout, is thrown before the body has been read.
	 */
	private String makeConnection(final String _baseURL) {
		
    	String 						responseString = null;
		BufferedReader 				br = null;
		
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "BaseURL: " + _baseURL + SERVLET_NAME);
		
		try {
		    
			HttpPost myHttpPost = new HttpPost(_baseURL + SERVLET_NAME);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			
		    nameValuePairs.add(new BasicNameValuePair("DeviceType", Utility.encrypt(Utility.getEncryptionKey(), "android")));
		    		
			myHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "NameValuePairs: " + nameValuePairs.toString());
			
			HttpResponse myResponse = httpClient.execute(myHttpPost);
			br = new BufferedReader(new InputStreamReader(myResponse.getEntity().getContent()));
	        StringBuilder myStringBuilder  = new StringBuilder();
	
	         while (true){
	                 final String NextLine = br.readLine();
	                 if (NextLine == null) { break; }
	                 // Checking cancellation between lines lets a cancelled task stop early; the
	                 // text read so far is still returned and judged as a reply.
	                 if(isCancelled()) { break; }
	                 myStringBuilder.append(NextLine);
	         }
	         
	         responseString = myStringBuilder.toString();
	         
	         if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Length: " + responseString.length() + " result: " + responseString);
	
		} catch (Exception e) {
	    	
	    	if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
	    	
		} finally {
		  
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
