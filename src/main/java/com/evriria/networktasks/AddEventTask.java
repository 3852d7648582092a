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

/**
 * Task to add an event to the database and acknowledge receipt of data for sync
 * to the server
 * 
 */
public class AddEventTask extends AsyncTask<String, Integer, IETaskResponseObject>
{
	// Delegate to communicate result
	private IEResponseDelegate delegate = null;

	// Log tag
	private String LOG_TAG = "AddEventTask";

	// Servlet that adds the event
	private String SERVLET_NAME = "Svt_AddNewEvent";
	
	// Servlet that acknowledges the sync
	private String SYNC_NAME = "Svt_NotifyServerSyncCompleted";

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
	 * @params (0) the record to add as a comma delimited string (1) the
	 *         handheld sync ID
	 * 
	 * @return the response object holding the result type and any recID
	 */
	protected IETaskResponseObject doInBackground(String... params)
	{
		int returnValue = IETaskResponseObject.TASK_SUCCEEDED;
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "doInBackground:" + params[0]);

		// Pause before connecting; a cancel that interrupts the pause ends the task unsent
		try
		{
			Thread.sleep(2000);
		}
		catch(Exception exception)
		{
			return null;
		}

		IETaskResponseObject results = new IETaskResponseObject();

		// Make the servlet connection
		String connectionResults = makeConnection(params[0], params[1]);
		if(connectionResults == null)
			results.setResponseType(IETaskResponseObject.TASK_FAILED_CONNECTING);
		else
		{
			if(connectionResults.indexOf("ERROR:") < 0)
			{
				String acknowledgmentResults = acknowledgeEventConnection("A#" + connectionResults + "#3");
				if(acknowledgmentResults != null && acknowledgmentResults.indexOf("ERROR:") < 0)
				{
					try
					{
						int acknowledgmentResult = Integer.parseInt(acknowledgmentResults);
						if(acknowledgmentResult == 0)
						{
							if(IEApplication.PRINT_OUTPUT)
								Log.d(LOG_TAG, "AcknowledgmentFailed");
							returnValue = IETaskResponseObject.TASK_FAILED_ACKNOWLEDGE;
							results.setResponseType(returnValue);
							results.setRecID(Integer.parseInt(connectionResults));
						}
						else
						{
							results.setResponseType(returnValue);
							results.setRecID(Integer.parseInt(connectionResults));
						}
					}
					catch(Exception exception)
					{
						if(IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "AcknowledgmentFailed");
						results.setResponseType(IETaskResponseObject.TASK_PARSING_ERROR);
						results.setConnectionResult(connectionResults);
					}
				}
				else
				{
					returnValue = IETaskResponseObject.TASK_ERROR_ACKNOWLEDGE;
					results.setResponseType(returnValue);
					try
					{
						results.setRecID(Integer.parseInt(connectionResults));
					}
					catch(Exception exception)
					{
						if(IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "ERROR Parsing Rec ID");
					}

				}
			}
			else
			{
				results.setResponseType(IETaskResponseObject.TASK_ERROR_CONNECTING);
				results.setMessage(connectionResults);
			}
		}

		return results;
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
			Log.d(LOG_TAG, "onPostExecute: ");

		// Pass up to anyone listening
		if(delegate != null)
			delegate.responseReceived(result);

		// Shut down the HttpConnection
		shutdownHttpClient();
	}

	/**
	 * Connecting to the server is the actual "background" since this is the
	 * unbounded activity
	 * 
	 * @param _data
	 *            the record to add as a comma delimited string
	 * @param _hhSyncID
	 *            the handheld sync ID
	 * @return possibly the ID of the newly added record
	 */
	private String makeConnection(String _data, String _hhSyncID)
	{
		String result = null;

		HttpPost httpPost = null;
		HttpResponse response = null;
		BufferedReader reader = null;
		StringBuilder stringBuilder = null;

		try
		{
			// Get the server socket address
			String postURL = "http://sync-server.example:8080/iedb3/" + SERVLET_NAME;
			httpPost = new HttpPost(postURL);

			// Add your data
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>(3);
			postParameters.add(new BasicNameValuePair("EventInfo", _data));
			postParameters.add(new BasicNameValuePair("Timestamp", Utility.getFormattedDate(
					new Date(), "yyyy-MM-dd aa hh:mm:ss")));
			postParameters.add(new BasicNameValuePair("HHSyncID", _hhSyncID));
			httpPost.setEntity(new UrlEncodedFormEntity(postParameters));

			// Execute HTTP Post Request
			response = httpClient.execute(httpPost);

			// Execute and get the response
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = "";
			stringBuilder = new StringBuilder();
			while((line = reader.readLine()) != null && !isCancelled())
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
	 * Tell the server that the sync of the new event has completed
	 * 
	 * @param _syncArgument
	 *            the arguments for the sync servlet
	 * @return the acknowledgment result from the server
	 */
	private String acknowledgeEventConnection(String _syncArgument)
	{
		String result = null;

		HttpPost httpPost = null;
		HttpResponse response = null;
		BufferedReader reader = null;
		StringBuilder stringBuilder = null;

		try
		{
			// Get the server socket address
			String postURL = "http://sync-server.example:8080/iedb3/" + SYNC_NAME;
			httpPost = new HttpPost(postURL);

			// Add your data
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>(3);
			postParameters.add(new BasicNameValuePair("Email",
					"YOUR_ACCOUNT_ID|iphone"));
			postParameters.add(new BasicNameValuePair("SyncData", _syncArgument));
			postParameters.add(new BasicNameValuePair("SyncType", "3"));
			httpPost.setEntity(new UrlEncodedFormEntity(postParameters));

			// Execute HTTP Post Request
			response = httpClient.execute(httpPost);

			// Execute and get the response
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = "";
			stringBuilder = new StringBuilder();
			while((line = reader.readLine()) != null && !isCancelled())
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
