/*
 * Deletes one event record on a sync server and then acknowledges that delete, running both form
 * POSTs off the UI thread and reporting the outcome to an optional delegate. onPreExecute builds
 * one HTTP client that both requests in doInBackground share, and onPostExecute or onCancelled
 * shuts it down once the work is over. doInBackground takes the event ID and a sync ID, turns the
 * delete reply into a response type, and sends the acknowledgement only when the server answered
 * with a nonzero number.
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

public class DeleteEventTask extends AsyncTask<String, Integer, IETaskResponseObject> {
	
	
	private IEResponseDelegate delegate = null;
	private String LOG_TAG = "DeleteEventTask";
	/**
	 * Shared by the delete and acknowledgement requests of one run, so it must stay open until
	 * both have finished.
	 */
	private DefaultHttpClient httpClient;
	private String SERVLET_NAME = "Svt_DeleteEvent";
	private String SYNC_NAME = "Svt_NotifyServerSyncCompleted";
	
	public void setDelegate(IEResponseDelegate _delegate) {
		delegate = _delegate;
	}
	
	@Override
	protected void onPreExecute() {		
		if (IEApplication.PRINT_OUTPUT) {
			
			Log.d(LOG_TAG, "onPreExecute");
		}
		
		// A read stalled past the timeout set below throws inside the request methods, which then
		// return null and so produce TASK_FAILED_CONNECTING.
		httpClient = new DefaultHttpClient();
		// Set the socket timeout to 25 seconds
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25 * 1000);
	}
	
	@Override
	protected IETaskResponseObject doInBackground(String... url) {
		// Expects url[0] to be the event record ID and url[1] the sync ID; with fewer than two
		// arguments the makeConnection call below throws ArrayIndexOutOfBoundsException.
		if (IEApplication.PRINT_OUTPUT) {
			
			Log.d(LOG_TAG, "doInBackground:" + url[0]);
		}
		IETaskResponseObject response = new IETaskResponseObject();
		String result = makeConnection(url[0], url[1]);		
		// Null means the request itself threw, since makeConnection returns null from its catch
		// block.
		if (result == null)
			response.setResponseType(IETaskResponseObject.TASK_FAILED_CONNECTING);
		else if (result.indexOf("ERROR:") >= 0) {
			response.setResponseType(IETaskResponseObject.TASK_ERROR_CONNECTING);
			response.setMessage(result);
		} else {
		
			
			int deleteResult = 0;
			try {
				deleteResult = Integer.parseInt(result);
			} catch(NumberFormatException ex) {
				// a body that is not a number is a failed delete, as 0 is
			}
			// For example, a body of "1" leads on to the acknowledgement, while "0", "" or "OK"
			// all end as TASK_FAILED_CONNECTING with nothing acknowledged.
			if (deleteResult == 0)
				response.setResponseType(IETaskResponseObject.TASK_FAILED_CONNECTING);
			else {
				//if the connection was successful then update the acknowledge action
				String ackResponse = acknowledgeEventConnection("D#" + url[0] + "#3");
				// The event ID is wrapped between a fixed prefix and suffix; if this request fails
				// or returns the error marker, the delete has still happened, so the response
				// reports an acknowledgement error together with the number the delete returned.
				if (ackResponse == null || ackResponse.indexOf("ERROR:") >= 0) {
					response.setResponseType(IETaskResponseObject.TASK_ERROR_ACKNOWLEDGE);
					// Cannot throw, because this branch is reached only after the same string
					// parsed earlier to a nonzero value.
					response.setRecID(Integer.parseInt(result));
				} else {
					// A zero or non-numeric acknowledgement is only logged; this branch sets
					// nothing on the response.
					try {
						int ackResult = Integer.parseInt(ackResponse);
						if (ackResult == 0 && IEApplication.PRINT_OUTPUT) {
							Log.d(LOG_TAG, "AcknowledgmentFailed");
						}
					} catch(Exception ex) {
						if (IEApplication.PRINT_OUTPUT) {
							Log.d(LOG_TAG, "AcknowledgmentFailed");
						}
					}
					
				}		
		
			}
		}
			
		

		return response;
	}
	
	@Override
	protected void onPostExecute(IETaskResponseObject results) {

		if (IEApplication.PRINT_OUTPUT) {
			
			Log.d(LOG_TAG, "onPostExecute: " + results);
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
		// AsyncTask calls this instead of onPostExecute after cancellation, so the delegate is not
		// told and the client has to be released here too.
		shutdownHttpClient();
	}
	
	private String makeConnection(String eventID, String hhID) {
		String responseString = null;
		BufferedReader in = null;
		try {
			HttpPost request = new HttpPost("http://sync.example:8080/iedb3/" + SERVLET_NAME);
			List<NameValuePair> params = new ArrayList<NameValuePair>(4);
			params.add(new BasicNameValuePair("Email", "YOUR_ACCOUNT_ID|iphone"));
			params.add(new BasicNameValuePair("RecordID", eventID));
			params.add(new BasicNameValuePair("Timestamp", Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss")));
			params.add(new BasicNameValuePair("HHSyncID", hhID));
			request.setEntity(new UrlEncodedFormEntity(params));
			
			HttpResponse response = null;
			response = httpClient.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			StringBuilder sb = new StringBuilder();
			String line = null;
			// Reading stops early on cancellation and keeps the partial text; readLine drops line
			// terminators and lines are joined directly, so "12\n" becomes "12" and the lines "1"
			// and "2" become "12".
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
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return responseString;
	}
	
	/**
	 * Sends the acknowledgement over the same client, with the same reading, cancellation and
	 * null-on-exception behaviour as makeConnection.
	 */
	private String acknowledgeEventConnection(String syncData) {
		String responseString = null;
		BufferedReader in = null;
		try {
			HttpPost request = new HttpPost("http://sync.example:8080/iedb3/" + SYNC_NAME);
			List<NameValuePair> params = new ArrayList<NameValuePair>(3);
			params.add(new BasicNameValuePair("Email", "YOUR_ACCOUNT_ID|iphone"));
			params.add(new BasicNameValuePair("SyncData", syncData));
			
			
			params.add(new BasicNameValuePair("SyncType", "3"));
			
			
			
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
				Log.d(LOG_TAG, "Ack Delete Length: " + responseString.length() + " result: " + responseString);
			}
			
		} catch (Exception e) {
			if (IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			}
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return responseString;
	}
	
	private void shutdownHttpClient() {
		if (httpClient != null & httpClient.getConnectionManager() != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

}
