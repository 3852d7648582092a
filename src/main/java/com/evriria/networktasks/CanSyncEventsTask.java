package com.evriria.networktasks;

import android.os.AsyncTask;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;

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

/**
 * Task to ask the server whether events can be synced.
 * 
 */
public class CanSyncEventsTask extends AsyncTask<String, Integer, IETaskResponseObject>
{
	// Log tag
	private final String LOG_TAG = "CanSyncEventsTask";

	// Delegate to communicate result
	private IEResponseDelegate delegate = null;

	// Servlet name
	protected String SERVLET_NAME = "Svt_CanSyncEvents";
	
	// HTTP Client
	private DefaultHttpClient httpClient;

	/**
	 * Assign the response delegate
	 * 
	 * @param _delegate
	 *            the response delegate
	 */
	public void setDelegate(IEResponseDelegate _delegate)
	{
		delegate = _delegate;
	}

	/**
	 * Handle some initialization for the task: set up the HTTP client
	 */
	@Override
	protected void onPreExecute()
	{
		// This is a debug method call
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onPreExecute");

		// Initialize the network connection
		httpClient = new DefaultHttpClient();
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
	}

	/**
	 * Handle the network connection in the background. Catch any server
	 * responses and file them.
	 * 
	 * @return the response object holding the result type and the server's
	 *         answer as additional data
	 */
	protected IETaskResponseObject doInBackground(String... params)
	{
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "doInBackground:");

		// Pause before connecting
		try
		{
			Thread.sleep(2000);
		}
		catch(Exception exception)
		{
		}

		IETaskResponseObject result = new IETaskResponseObject();

		// Ask the server whether events can be synced
		String connectionResults = makeConnection(params[0]);
		
		if(connectionResults == null || connectionResults.indexOf("ERROR:") >= 0)
			result.setResponseType(IETaskResponseObject.TASK_FAILED_CONNECTING);
		else
		{
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Successfully updated: " + connectionResults);
			try
			{
				result.setResponseType(IETaskResponseObject.TASK_SUCCEEDED);
				result.setAdditionalData(connectionResults);				
			}
			catch(Exception exception)
			{
				result.setResponseType(IETaskResponseObject.TASK_FAILED);
			}
		}

		return result;
	}
	
	/**
	 * Log the progress value
	 */
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// This is a debug method call
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onProgressUpdate: GetAllEventsTask: " + values[0]);
	}

	/**
	 * Send the returned results from doInBackground to the delegate
	 * 
	 * @param result
	 *            the object passed back to the delegate
	 */
	@Override
	protected void onPostExecute(IETaskResponseObject result)
	{
		// This is a debug method call
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onPostExecute: " + result);

		// Pass up to anyone listening
		if(delegate != null)
			delegate.responseReceived(result);

		// Shut down the HttpConnection
		shutdownHttpClient();
	}

	/**
	 * Called when the task is cancelled
	 */
	@Override
	protected void onCancelled()
	{
		// This is a debug method call
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onCancelled:");
		shutdownHttpClient();
	}

	/**
	 * Post the request to the servlet and return its response
	 */
	private String makeConnection(String _baseURL)
	{
		String result = null;

		HttpPost httpPost = null;
		HttpResponse response = null;
		BufferedReader reader = null;
		StringBuilder stringBuilder = null;

		try
		{
			// Get the server socket address
			String postURL = _baseURL + SERVLET_NAME;
			httpPost = new HttpPost(postURL);
			
			// Add your data
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>(1);
			postParameters.add(new BasicNameValuePair("Email", "YOUR_ACCOUNT_ID|iphone"));
	        httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
	        
	        // Execute HTTP Post Request
	        response = httpClient.execute(httpPost);

	        // Execute and get the response
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = "";
			stringBuilder = new StringBuilder();
			while((line = reader.readLine()) != null && !isCancelled() == true)
				stringBuilder.append(line);
			result = stringBuilder.toString();
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Length: " + result.length() + " result: " + result);

		}
		catch(Exception exception)
		{
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Exception: " + exception.getLocalizedMessage());
		}
		finally
		{
			try
			{
				if(reader != null)
				{
					reader.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Method to close up the http client connection
	 */
	private void shutdownHttpClient()
	{
		if(httpClient != null & httpClient.getConnectionManager() != null)
			httpClient.getConnectionManager().shutdown();
	}
}
