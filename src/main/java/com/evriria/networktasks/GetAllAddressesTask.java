/*
 * Downloads every address record for the signed-in user from the server, one page per request, and
 * replaces this app account's raw contacts with them. Each request is a form POST of encrypted
 * fields whose decrypted reply carries a CDATA block of address data plus the running counters
 * <sentno> and <rno>. The counters drive the loop and are fed back in the next request, so pages
 * arrive in order until sentNum reaches totalNum. After each stored page, the page's record IDs
 * are acknowledged to the server and progress is published to the delegate. onPreExecute must run
 * first, since it creates the HTTP client, parser, counters and acknowledgement queue used by the
 * background work.
 */
package com.evriria.networktasks;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;
import com.evriria.managers.IEContactManager;
import com.evriria.parsers.IEParser;
import com.evriria.types.IEContact;
import com.evriria.utility.Utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

/**
 * Takes the server base URL as its single parameter, reports three integers per progress step, and
 * yields an IETaskResponseObject that is handed to the delegate.
 */
public class GetAllAddressesTask extends AsyncTask<String, Integer, IETaskResponseObject> {
	public final static String LOG_TAG = "GetAllAddressesTask";
	
	private DefaultHttpClient httpClient;	
	private IEParser ieParser;
	private IEResponseDelegate delegate = null;
	/**
	 * Number of records the server reports as sent so far, read from <sentno>; it is posted back
	 * as "Received" so the next page starts after it.
	 */
	private int sentNum;
	/**
	 * Total record count read from <rno>; the download loop runs while sentNum is below it.
	 */
	private int totalNum;
	private String SERVLET_FULL_NAME = "Svt_GetAllFullAddresses";
	private String SERVLET_NOTIFY_SYNC = "Svt_NotifyServerSyncCompleted";
	private Context context = null;
	/**
	 * Holds one "A#<recID>#1" entry per contact of the current page; it is emptied after each page
	 * is acknowledged.
	 */
	private ArrayList<String> acknowledgementQueue = null;
	/**
	 * Logging happens only when both this flag and IEApplication.PRINT_OUTPUT are true.
	 */
	private IEContactManager contactManager = null;	private boolean PRINT_OUTPUT = true;
	
	public GetAllAddressesTask(Context _context, IEContactManager _manager) {
		context = _context;
		contactManager = _manager;
	}
	
	public void setDelegate(IEResponseDelegate _delegate) {
		delegate = _delegate;
	}
	
	@Override
	protected void onPreExecute() {
		if (PRINT_OUTPUT) {
			if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "onPreExecute");
			}
		}
		httpClient = new DefaultHttpClient();
		// 55000 ms is a 55-second socket read timeout; a stalled read throws inside
		// makeConnection, which then returns null and the task reports TASK_FAILED_CONNECTING.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 55000);
		ieParser = new IEParser();
		sentNum = 0;
		totalNum = 0;
		acknowledgementQueue = new ArrayList<String>();
	}
	
	@Override
	protected IETaskResponseObject doInBackground(String... urlParams) {
		if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "doInBackground:" + urlParams[0]);
		}
		
		// temporarily disable sync
		Account account = new Account(context.getString(R.string.account_name),
				context.getString(R.string.account_type));
		// Automatic sync is switched off for contacts, the app's call provider and the calendar on
		// this account while its raw contacts are deleted and rebuilt.
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false);
		ContentResolver.setSyncAutomatically(account, "com.evriria.providers.iecall", false);
		ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, false);		
		
		IETaskResponseObject response = new IETaskResponseObject();
		// The task starts out as a success; each failure path overwrites this type before leaving
		// the loop.
		response.setResponseType(IETaskResponseObject.TASK_SUCCEEDED);
		String connectionResults = null;
		
		// We want to clean slate with this method, so first remove all addresses
		String selection = ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + 
						   ContactsContract.RawContacts.ACCOUNT_NAME + " = ?";
		String[] selectionArgs = {context.getString(R.string.account_type), 
								  context.getString(R.string.account_name) };
		// With CALLER_IS_SYNCADAPTER set, the contacts provider removes the deleted raw contacts
		// outright rather than only flagging them as deleted.
		Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
													.appendQueryParameter(
			       		                        ContactsContract.CALLER_IS_SYNCADAPTER, "true")
			                                    .build();
		// Every raw contact of this account is deleted once the first page has been read, so a
		// download that cannot start keeps them. A failure on a later page still leaves the
		// account with only the pages imported so far.
		int rowsDeleted = -1;
				
		// A do-while sends at least one request, which is needed because totalNum is still 0 until
		// the first reply is read.
		do {
			long startTime = System.currentTimeMillis();
			// sentNum is 0 on the first pass, so the first request asks for records from the
			// start.
			connectionResults = makeConnection(urlParams[0], sentNum);
			if (IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "Connection Time: " + (System.currentTimeMillis() - startTime));
			}
			
			// Every break leaves the loop with automatic sync still switched off, because the
			// re-enabling below is reached as well; only the response type and the sync date differ.
			if (connectionResults == null) {
				response.setResponseType(IETaskResponseObject.TASK_FAILED_CONNECTING);
				break;
			}
			if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "connectionResults: " + connectionResults);
			}
			
			// Besides returning the CDATA text, this call updates sentNum and totalNum, which the
			// loop condition and the next request depend on.
			connectionResults = stripContactDataAndRecordNumbers(connectionResults);
			if (connectionResults == null) {
				response.setResponseType(IETaskResponseObject.TASK_PARSING_ERROR);
				break;
			}
			
			startTime = System.currentTimeMillis();
			ArrayList<ArrayList<IEContact>> parseResults = parseXML(connectionResults);
			if (IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "Parse Time: " + (System.currentTimeMillis() - startTime));
			}
			
			if (parseResults == null) {
				response.setResponseType(IETaskResponseObject.TASK_PARSING_ERROR);
				break;
			}
			// -1 marks that no delete has run yet; delete returns a count of zero or more, so the
			// wipe happens once per run.
			if (rowsDeleted == -1) {
				rowsDeleted = context.getContentResolver().delete(uri, selection, selectionArgs);
				if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
					Log.d(LOG_TAG, "Rows deleted: " + rowsDeleted);
				}
			}
			if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "add Count: " + parseResults.get(0).size());
			}
			
			// Only the first list from the parser is used here, as the contacts to insert.
			ArrayList<IEContact> list = parseResults.get(0);
			if (!list.isEmpty()) {
				ArrayList<ContentProviderOperation> operationsArray = new ArrayList<ContentProviderOperation>();
				ContentProviderResult[] results = null;
				IEContact aContact = null;
			
				startTime = System.currentTimeMillis();
				Iterator<IEContact> i = list.iterator();
				while(i.hasNext()) {
					aContact = i.next();
					if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
						Log.d(LOG_TAG, "aContact: " + aContact.toString());
					}
					// The current batch size is passed in, which is the index this contact's first
					// appended operation will take within the batch.
					operationsArray.addAll(contactManager.createInsertOperation(aContact, operationsArray.size(), true));
					// The acknowledgement is queued before the batch is applied; if applyBatch
					// fails, the loop breaks before the queue is sent.
					acknowledgementQueue.add("A#"+aContact.getRecID()+"#1");
				}
				if (IEApplication.PRINT_OUTPUT) {
					Log.d(LOG_TAG, "First Loop: " + (System.currentTimeMillis() - startTime));
				}
				
				if (context != null) {
					try {
						// All operations for the page go to the contacts provider in one
						// applyBatch call; any exception marks the task TASK_FAILED and ends the
						// loop.
						results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationsArray);
						if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
							Log.d(LOG_TAG, "Result count: " + results.length);
						}
					} catch (Exception e) {
						if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
							Log.d(LOG_TAG, "applyBatch Exception:" + e.getLocalizedMessage());
						}
						response.setResponseType(IETaskResponseObject.TASK_FAILED);
						break;
					}			
				}
			}
			// Send acknowledgements back to the server now
			if (acknowledgementQueue.size() > 0) {
				// Send back acknowledgement
				notifyServerAcknowledgement(Utility.getServerURL(context), acknowledgementQueue);
			}
		
			// Progress is sent as percent, page size and total; e.g. sentNum 250 of totalNum 1000
			// gives 0.25 * 100 = 25. With totalNum 0 and sentNum 0, the float 0/0 is NaN, which
			// casts to 0.
			publishProgress((int)(((float)sentNum / totalNum) * 100), parseResults.get(0).size(), totalNum);
		
			// Reset acknowledgementQueue queue
			acknowledgementQueue.clear();
		
			if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "sentNum: " + sentNum + " totalNum: " + totalNum);
			}
		} while(sentNum < totalNum);
		
		// The sync date is recorded only when every page was stored.
		if (response.getResponseType() == IETaskResponseObject.TASK_SUCCEEDED) {
			// The stored sync date is the current time in milliseconds since the epoch.
			Utility.setContactSyncDate(context, new Date().getTime());
		}
		
		// re-enable sync after completely done			
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
		ContentResolver.setSyncAutomatically(account, "com.evriria.providers.iecall", true);
		ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);		
		return response;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "onProgressUpdate: GetAllEventsTask: " + progress[0]);
		}
		// Each progress step reaches the delegate as a new TASK_UPDATE_PROGRESS object; the page
		// size from the second value is stored as its sentNum.
		IETaskResponseObject response = new IETaskResponseObject();
		response.setResponseType(IETaskResponseObject.TASK_UPDATE_PROGRESS);
		response.setProgress(progress[0]);
		response.setSentNum(progress[1]);
		response.setTotalNum(progress[2]);
		if (delegate != null) {
			delegate.responseReceived(response);
		}
	}
	
	@Override
	protected void onPostExecute(IETaskResponseObject result) {
		if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "onPostExecute: ");
		}
		
		// onPostExecute runs on the UI thread, so the delegate gets the final result there.
		if (delegate != null) {
			delegate.responseReceived(result);
		}
		
		// The client is shut down only after the delegate has received the result.
		shutdownHttpClient();
	}
	
	@Override
	protected void onCancelled() {
		if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "onCancelled:");
		}
		// AsyncTask calls onCancelled instead of onPostExecute after cancellation, so in that case
		// the delegate gets no final response and only the client is released.
		shutdownHttpClient();
	}
	
	/**
	 * Posts the user ID, a timestamp and the received count, each encrypted with the Utility key,
	 * and returns the decrypted reply body. Any exception during the request leaves result null,
	 * and a failed decryption also yields null, which the caller treats as a connection failure.
	 */
	private String makeConnection(String _baseURL, int _received) {
		HttpResponse response = null;
		BufferedReader in = null;
		String result = null;
		try {
			HttpPost httpPost = new HttpPost(_baseURL+SERVLET_FULL_NAME);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("Email", Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(context))));
			// In this pattern hh is the 12-hour clock hour and aa is the AM/PM marker, placed
			// before the time.
			String formattedDate = Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss");
			nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility.encrypt(Utility.getEncryptionKey(), formattedDate)));
			nameValuePairs.add(new BasicNameValuePair("Received", Utility.encrypt(Utility.getEncryptionKey(), String.valueOf(_received))));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "NameValuePairs: " +  nameValuePairs.toString());
			}
			response = httpClient.execute(httpPost);		
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder resString = new StringBuilder();
			String line = "";
			// readLine drops line terminators, so the body is joined without separators; a
			// cancellation stops reading early and keeps the text read so far.
			while ((line = in.readLine()) != null && !isCancelled()) {
				resString.append(line);
			}
			result = resString.toString();
		} catch (Exception e) {
			if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}
		
		// Here decrypt result
		try {
			result  = Utility.decrypt(Utility.getEncryptionKey(), result);
		} catch (Exception ex) {
			result = null;
		}
				
		return result;
	}
	
	private void shutdownHttpClient()
	{
	    if ((httpClient != null) & (httpClient.getConnectionManager() != null))
	    {
	        // Shutting down the connection manager releases every connection the client holds;
	        // both end callbacks call this.
	        httpClient.getConnectionManager().shutdown();
	    }
	} 
	
	// Extracts the address data from the CDATA section and stores the sent and total
	// record numbers; returns null if the response cannot be read.
	private String stripContactDataAndRecordNumbers(String _connectionResults) {
		
		// First strip out contact data
		String result = "";
		
		try {
			// If the closing marker is absent, endNdx is -1, substring throws, and the method
			// returns null.
			int startNdx = _connectionResults.indexOf("<A><![CDATA[");
			int endNdx = _connectionResults.indexOf("]]></A>");
			result = _connectionResults.substring(startNdx+"<A><![CDATA[".length(), endNdx);
			
			// Next get record numbers
			startNdx = _connectionResults.indexOf("<sentno>");
			endNdx = _connectionResults.indexOf("</sentno>");
			String sentNumStr = _connectionResults.substring(startNdx+"<sentno>".length(), endNdx);
			// A non-numeric value makes parseInt throw, which also returns null; sentNum may
			// already have been updated when the totalNum parse fails.
			sentNum = Integer.parseInt(sentNumStr);
			startNdx = _connectionResults.indexOf("<rno>");
			endNdx = _connectionResults.indexOf("</rno>");
			String totalNumStr = _connectionResults.substring(startNdx+"<rno>".length(), endNdx);
			totalNum = Integer.parseInt(totalNumStr);
			if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "sentNum: " + sentNum + " totalNum: " + totalNum);
			}		
		} catch (Exception ex) {
			if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "stripContactDataAndRecordNumbers Exception: " + ex.getLocalizedMessage());
			}
			result = null;
		}
		
		return result;		
	}
	
	// Parses the address data into lists of contacts; the first list holds the contacts to add.
	private ArrayList<ArrayList<IEContact>> parseXML(String _params) {
		if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "parseXML");
		}
		return ieParser.parseGetAllContactsXML(_params, true);
	}

	
	/**
	 * Joins the queued entries with commas and posts them with the user ID and SyncType "1", all
	 * encrypted. The reply is only logged, so a failed acknowledgement does not change the task
	 * result.
	 */
	private void notifyServerAcknowledgement(String _baseURL, ArrayList<String> _queue) {
		String ackString = "";
		for (int i=0; i<_queue.size(); i++) {
			// The last entry gets no trailing comma; e.g. entries "A#12#1" and "A#15#1" become
			// "A#12#1,A#15#1".
			if (i == _queue.size() - 1) {
				ackString += _queue.get(i);
			} else {
				ackString += _queue.get(i)+",";
			}
		}
		if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "ackString: " + ackString);
		}
		HttpResponse response = null;
		BufferedReader in = null;
		String result = null;
		try {
			HttpPost httpPost = new HttpPost(_baseURL+SERVLET_NOTIFY_SYNC);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("Email", Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(context))));
			nameValuePairs.add(new BasicNameValuePair("SyncData", Utility.encrypt(Utility.getEncryptionKey(), ackString)));
			nameValuePairs.add(new BasicNameValuePair("SyncType", Utility.encrypt(Utility.getEncryptionKey(), "1")));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpClient.execute(httpPost);		
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder resString = new StringBuilder();
			String line = "";
			while ((line = in.readLine()) != null) {
				resString.append(line);
			}
			result = resString.toString();
			if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "Length: " + result.length() + " result: " + result);
			}		
		} catch (Exception e) {
			if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}
		if (PRINT_OUTPUT && IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "Ack Result: " + result);
		}
	}
	
	
}
