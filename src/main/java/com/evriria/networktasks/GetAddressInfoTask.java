/*
 * Fetches address information for one record from a server, encrypting every form value it sends
 * and decrypting the reply, and hands the result to an optional delegate. onPreExecute creates the
 * HTTP client that doInBackground uses, and onPostExecute or onCancelled shuts it down.
 * doInBackground takes the base URL and the record ID, and only a decrypted reply without the
 * error marker is passed on, as additional data.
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

public class GetAddressInfoTask extends AsyncTask<String, Integer, IETaskResponseObject> {
	
	private IEResponseDelegate delegate = null;
	private String LOG_TAG = "GetAddressInfoTask";
	/**
	 * Used only to look up the user ID that is sent as the Email value.
	 */
	private Context context = null;
	
	private String SERVLET_NAME = "Svt_GetAddressInfo";
    private DefaultHttpClient httpClient;
	
	
	public GetAddressInfoTask(Context context) {
		this.context = context;
	}

	public void setDelegate(IEResponseDelegate _delegate) {
		delegate = _delegate;
	}
	
	@Override
	protected void onPreExecute() {		
		if (IEApplication.PRINT_OUTPUT) {
			
			Log.d(LOG_TAG, "onPreExecute");
		}
		
		httpClient = new DefaultHttpClient();
		// Set the socket timeout to 25 seconds
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25 * 1000);
	}
	
	@Override
	protected IETaskResponseObject doInBackground(String... urlParams) {
		if (IEApplication.PRINT_OUTPUT) {
			
			Log.d(LOG_TAG, "doInBackground:" + urlParams[0]);
		}
		IETaskResponseObject response = new IETaskResponseObject();
		// Preset to success; only the failure branch below overwrites it.
		response.setResponseType(IETaskResponseObject.TASK_SUCCEEDED);
		
		
		String result = makeConnection(urlParams[0], urlParams[1]);		
		// The marker check runs on the decrypted text, so a reply that fails to decrypt arrives
		// here as null and counts as a failed connection.
		if (result == null || result.indexOf("ERROR:") >= 0) {
			response.setResponseType(IETaskResponseObject.TASK_FAILED_CONNECTING);
		} else {
			if (IEApplication.PRINT_OUTPUT) {
				
				Log.d(LOG_TAG, "Connection Results:" + result);
			}
			response.setAdditionalData(result);
		}
			
			
		return response;
		
	
	}
	
	@Override
	protected void onPostExecute(IETaskResponseObject results) {
		if (IEApplication.PRINT_OUTPUT) {
			
			Log.d(LOG_TAG, "onPostExecute: ");
		}
		if (delegate != null) {
			delegate.responseReceived(results);
		}
		
		shutdownHttpClient();
	}

	@Override
	protected void onCancelled() {
		if (IEApplication.PRINT_OUTPUT) {
			
			Log.d(LOG_TAG, "onCancelled:");
		}
		shutdownHttpClient();
	}
	
	private String makeConnection(String _baseURL, String _data) {
		String responseString = null;
		BufferedReader in = null;
		try {
			// The servlet name is appended with no separator in between, so any slash has to be
			// part of the base URL.
			HttpPost request = new HttpPost(_baseURL + SERVLET_NAME);
			List<NameValuePair> params = new ArrayList<NameValuePair>(3);
			// Every value, including the fixed "true" flag, is encrypted with the same key from
			// Utility before form encoding.
			params.add(new BasicNameValuePair("RecordID", Utility.encrypt(Utility.getEncryptionKey(), _data)));
			params.add(new BasicNameValuePair("GetFullAddress", Utility.encrypt(Utility.getEncryptionKey(), "true")));
			params.add(new BasicNameValuePair("Email", Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(context))));

			
			
			request.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = null;
			response = httpClient.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null && !isCancelled()) {
				sb.append(line);
			}
			responseString = sb.toString();
			if (IEApplication.PRINT_OUTPUT) {
				
				Log.d(LOG_TAG, "Length: " + responseString.length() + " result: " + responseString);
			}
			
		} catch (Exception e) {
			if (IEApplication.PRINT_OUTPUT) {
				
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			}
			// A failure does not return here; control still reaches the decryption step, now with
			// a null string.
			responseString = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Decryption is attempted on every outcome, including the null string from a failed
		// request, and any exception it throws turns the result into null.
		try {
			responseString = Utility.decrypt(Utility.getEncryptionKey(), responseString);
			
		} catch(Exception ex) {
			responseString = null;
		}
		return responseString;
	}
	
	private void shutdownHttpClient()
	{
		if(httpClient!=null & httpClient.getConnectionManager()!=null)
		{
			httpClient.getConnectionManager().shutdown();
		}
	}
}
