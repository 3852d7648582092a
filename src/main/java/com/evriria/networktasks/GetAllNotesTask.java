/*
 * Fetches notes for one record. After a two-second pause it POSTs the record id and the encrypted
 * user email to the notes servlet, then hands the reply text to the delegate without decoding it.
 * doInBackground reads params[0] as the base URL and params[1] as the record id. onPreExecute
 * creates the HTTP client that the request uses, and onPostExecute or onCancelled shuts it down.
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

public class GetAllNotesTask extends AsyncTask<String, Integer, IETaskResponseObject>
{
	private IEResponseDelegate delegate = null;
	private DefaultHttpClient httpClient;
	private String LOG_TAG = "GetAllNotesTask";
	private String SERVLET_NAME = "Svt_GetAllNotes";
	private Context context = null;
	
	public GetAllNotesTask(Context _context)
	{
		this.context = _context;
	}
	
	public void setDelegate (IEResponseDelegate _delegate)
	{
		this.delegate = _delegate;
	}
	
	//UI Thread
	@Override
	protected void onPreExecute() 
	{
		if (IEApplication.PRINT_OUTPUT) Log.d(this.LOG_TAG, "onPreExecute");
        
        this.httpClient = new DefaultHttpClient(); 
        // Socket read timeout of 25 seconds, shorter than the events task's.
        HttpConnectionParams.setSoTimeout(this.httpClient.getParams(), 25000);
	}

	@Override
	//Background Thread
	protected IETaskResponseObject doInBackground(String... params) 
	{		
		if (IEApplication.PRINT_OUTPUT) Log.d(this.LOG_TAG, "doInBackground:" + params[0]);
		
      	// An interrupt during the pause is swallowed, and the request goes ahead anyway.
      	try
      	{
      		//Wait before making the request
      		Thread.sleep(2000); 		
      	}
      	catch (Exception e){}
      	
      	IETaskResponseObject responseObject = new IETaskResponseObject();
      	String connectionResults = this.makeConnection(params[0], params[1]);
		
		// Three cases count as a connection failure: a null result from an exception, a reply
		// containing ERROR: anywhere, or an empty reply.
		if (connectionResults == null || connectionResults.indexOf("ERROR:") >= 0 || connectionResults.length() == 0)
		{
			responseObject.setResponseType(IETaskResponseObject.TASK_FAILED_CONNECTING);
		}
		else
		{
			responseObject.setResponseType(IETaskResponseObject.TASK_SUCCEEDED);
			// The raw response text is passed through as additional data for the delegate to
			// parse.
			responseObject.setAdditionalData(connectionResults);
		}		
		return responseObject;
	}

	@Override
	//UI Thread call publishProgress to trigger this task
	protected void onProgressUpdate(Integer... values) 
	{
		if (IEApplication.PRINT_OUTPUT) Log.d(this.LOG_TAG, "onProgressUpdate: GetAllEventsTask: " + values[0]);		      			
	}
	
	@Override
	//UI Thread
	protected void onPostExecute(IETaskResponseObject result) 
	{
		if (IEApplication.PRINT_OUTPUT) Log.d(this.LOG_TAG, "onPostExecute: ");
		if (this.delegate != null)
			this.delegate.responseReceived(result);
		
		//Shut down the HTTP Client
		this.shutdownHttpClient();
	}
	
	@Override
	//UI Thread
	protected void onCancelled() 
	{
		if (IEApplication.PRINT_OUTPUT) Log.d(this.LOG_TAG, "onCancelled:");
		this.shutdownHttpClient();
	}	
	
	private String makeConnection(String _baseURL, String _data)
	{
		BufferedReader httpInput = null;
		String responseString;
		
		try 
		{
			HttpPost httpPost = new HttpPost(_baseURL + SERVLET_NAME);
			
			//Add name value pairs to the post
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// RecordID is sent as given, while Email is encrypted as in the events task.
			nameValuePairs.add(new BasicNameValuePair("RecordID", _data));
			nameValuePairs.add(new BasicNameValuePair("Email", Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(this.context))));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
	    
			//Make post
			HttpResponse response = this.httpClient.execute(httpPost); 
        
			//Read response
			httpInput = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder result = new StringBuilder();
			String line = null;
			while ((line = httpInput.readLine()) != null)
			{
				// Cancellation stops reading but still returns the text read so far.
				if (this.isCancelled()) break;
        			
				result.append(line);         
			} 
			responseString = result.toString();
			if (IEApplication.PRINT_OUTPUT) Log.d(this.LOG_TAG, "Length: " + responseString.length() + " result: " + responseString);
		}
		catch (Exception e)
		{
			if (IEApplication.PRINT_OUTPUT) Log.d(this.LOG_TAG, "Exception: " + e.getLocalizedMessage());
			// The finally block still closes the reader before this null is returned.
			return null;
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
      	
		return responseString;
	}
	
	private void shutdownHttpClient()
	{
		// Runs from both onPostExecute and onCancelled.
		if (this.httpClient != null & this.httpClient.getConnectionManager() != null)
			this.httpClient.getConnectionManager().shutdown();
	}
}
