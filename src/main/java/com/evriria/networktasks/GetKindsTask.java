/*
 * Fetches a kind-order string from the Svt_GetKinds servlet on a background thread and stores it
 * with Utility.setKindOrder. onPreExecute builds the HTTP client with a 25-second socket timeout.
 * doInBackground then has makeConnection post the encrypted user ID, read the reply and decrypt
 * it, before checking the text and saving it. The result object reaches the delegate in
 * onPostExecute on the UI thread, and the client's connection manager is shut down there or in
 * onCancelled. setDelegate must be called before execute for a caller to hear of the result.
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

public class GetKindsTask extends AsyncTask<String, Integer, IETaskResponseObject>
{
	/**
	 * Created in onPreExecute and used by makeConnection; each task execution has its own client
	 * and connection manager.
	 */
	private DefaultHttpClient httpClient; //used for async tasks
	private IEResponseDelegate delegate = null; //Call back interface
	private String LOG_TAG = "GetKindsTask";
	private String SERVLET_NAME = "Svt_GetKinds";
	private Context context= null;
	
	public GetKindsTask(Context _context)
	{
		context = _context;
	}

	public void setDelegate(IEResponseDelegate _delegate) 
	{
		delegate = _delegate; //Assigned the delegate
	}

	@Override
	protected void onPreExecute() 
	{
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onPreExecute");

		httpClient = new DefaultHttpClient();
		// Only the socket read timeout is set, so 25000 ms with no data from the server raises an
		// exception that makeConnection turns into null.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);		
	}

	@Override
	protected IETaskResponseObject doInBackground(String... params)
	{
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "doInBackground:" + params[0]);//baseURL: [0]

		IETaskResponseObject response = new IETaskResponseObject();
		int result = IETaskResponseObject.TASK_SUCCEEDED;
		String connectionResults = makeConnection(params[0]);//baseURL 

		// A reply counts as success only if it is non-null, non-empty and has no "ERROR:" marker
		// anywhere; network and decrypt failures arrive here as null and take the failure branch.
		if (connectionResults != null && connectionResults.indexOf("ERROR:") < 0 && connectionResults.length() != 0)
		{
			//Success
			response.setResponseType(result);
			response.setAdditionalData(connectionResults);
			
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "kindOrder: " + connectionResults);
			
			// The value is saved on the background thread before onPostExecute runs, so it is
			// already stored when the delegate is told.
			Utility.setKindOrder(context, connectionResults);
		}
		else
		{
			//Failure
			result = IETaskResponseObject.TASK_FAILED_CONNECTING;
	    	response.setResponseType(result);
		}	
		
		return response;
	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onProgressUpdate: GetAllEventsTask: " + progress[0]);
	}

	@Override
	protected void onPostExecute(IETaskResponseObject result) 
	{
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onPostExecute: ");

		if(delegate != null)
		{
			delegate.responseReceived(result); //Trigger an action on the delegate which is the controller activity.    	
		}
		
		shutdownHttpClient();
	}
	
	@Override
	protected void onCancelled()
	{
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onCancelled:");
		shutdownHttpClient();
	}

	private String makeConnection(String _baseURL)
	{
		String result = null;
		
		BufferedReader buffer = null;

		try
		{
			// The servlet name is appended with no separator, so the base URL must supply any
			// trailing slash.
			HttpPost httppost = new HttpPost(_baseURL + SERVLET_NAME); //Get Kinds service
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// The user ID is encrypted with the shared key before posting; an exception from
			// encrypt or getUserID is caught below and yields null.
			nameValuePairs.add(new BasicNameValuePair("Email", Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(context))));//user name
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));  //set your post data here
					
			HttpResponse response = httpClient.execute(httppost); //make request
			buffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent())); //Get data from server

			StringBuilder builderResult = new StringBuilder();
			String line = "";   
			
			// readLine drops line breaks, so a body with lines "ab" and "cd" becomes "abcd"; if
			// the task is cancelled mid-read, the loop stops and the partial text is still
			// decrypted.
			while ((line = buffer.readLine()) != null && !isCancelled()) //put result into a StringBuilder
			{
				builderResult.append(line);
			}
				
			result = builderResult.toString(); //Convert result to a string
			
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Length: " + result.length() + " result: " + result);
			 
		}
		catch (Exception e)
		{
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			result = null;
		}
		finally
		{

			 if (buffer != null)
	         {
	             try
	             {
	            	 buffer.close();
	             }
	             catch (Exception ex)
	             {
	               ex.printStackTrace();
	             }
	         }
			
		}

		try {
			// Any exception thrown by decrypt becomes null, which doInBackground treats as a
			// connection failure.
			result = Utility.decrypt(Utility.getEncryptionKey(), result);
		} 
		catch (Exception e) 
		{
			result = null;
		}	

		if (IEApplication.PRINT_OUTPUT && result != null)
			Log.d(LOG_TAG, "Length: " + result.length() + " result: " + result);
		
		return result;
	}
	
	private void shutdownHttpClient() 
    {
        if(httpClient!=null & httpClient.getConnectionManager()!=null)
            httpClient.getConnectionManager().shutdown();
    }

}
