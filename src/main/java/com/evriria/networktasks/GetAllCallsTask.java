/*
 * Downloads the user's calls from a server page by page and replaces every row of the local call
 * table with them, then fetches a kind order. onPreExecute builds the HTTP client and resets the
 * two page counters. doInBackground turns syncing off and clears the table, then loops:
 * makeConnection posts the encrypted email, a timestamp and the count received so far and decrypts
 * the reply. stripCallDataAndRecordNumbers cuts out the call data and updates sentNum and
 * totalNum, and the parser's first list is inserted as one batch. The loop stops on any failure or
 * once sentNum reaches totalNum; onPostExecute or onCancelled then shuts down the client.
 */
package com.evriria.networktasks;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;
import com.evriria.parsers.IEParser;
import com.evriria.providers.Call;
import com.evriria.types.IECall;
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
 * Returns {@link IECall}(s) in {@link IETaskResponseObject}
 */

public class GetAllCallsTask extends AsyncTask<String, Integer, IETaskResponseObject> {
	public static final String LOG_TAG					= "GetAllCallsTask";

	/**
	 * Created in onPreExecute and shared by both servlet requests; onPostExecute or onCancelled
	 * shuts down its connection manager.
	 */
	private DefaultHttpClient	httpClient;
	/**
	 * Overwritten from each reply's sentno and rno tags; they drive both the loop condition and
	 * the progress percentage, so they are reset before each run.
	 */
	private int					sentNum, totalNum;

	private IEParser			ieParser;

	private IEResponseDelegate	delegate				= null;
	private Context				context					= null;

	private String				SERVLET_NAME			= "Svt_GetAllCalls";
	private String				KIND_SERVLET_NAME		= "Svt_GetKinds";

	public GetAllCallsTask(Context _context) {
		this.context = _context;

	}

	public void setDelegate(IEResponseDelegate _delegate) {
		this.delegate = _delegate;
	}

	@Override
	protected void onPreExecute() {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onPreExecute");

		// Setup httpClient Stuff
		this.httpClient = new DefaultHttpClient();
		// 55000 ms read timeout; a page that takes longer throws inside makeConnection, which ends
		// the loop with TASK_FAILED_CONNECTING.
		HttpConnectionParams.setSoTimeout(this.httpClient.getParams(), 55000);

		ieParser = new IEParser();

		sentNum = 0;
		totalNum = 0;

	}

	@Override // String... params here is url to server
	protected IETaskResponseObject doInBackground(String... params) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "doInBackground:" + params[0]);

		// Syncing stays off from here until the turnOnSyncing call near the end. Every break in
		// the loop below jumps past the loop, so that call still runs on each failure type.
		Utility.turnOffSyncing(context);

		IETaskResponseObject taskResponseObject = new IETaskResponseObject();
		// Starts as success; each failure branch below overwrites it and breaks, so the last type
		// set is the one returned.
		taskResponseObject.setResponseType(IETaskResponseObject.TASK_SUCCEEDED);
		// Delete all entries in content provider before we load with fresh
		// calls
		int rowsDeleted = this.context.getContentResolver().delete(
				Call.CallTableMetaData.CONTENT_URI.buildUpon()
						.appendQueryParameter("syncadapter", "true").build(),
				null, null);
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "Rows deleted: " + rowsDeleted);

		// do-while runs the first request before any counts are known; totalNum is only set by the
		// first reply.
		do {
			// sentNum goes back to the server as "Received", so each request asks for the records
			// after those already sent.
			String connectionResults = makeConnection(params[0], sentNum);
			if (connectionResults == null) {
				taskResponseObject
						.setResponseType(IETaskResponseObject.TASK_FAILED_CONNECTING);
				break;
			}
			String callData = stripCallDataAndRecordNumbers(connectionResults);
			if (callData == null) {
				taskResponseObject
						.setResponseType(IETaskResponseObject.TASK_PARSING_ERROR);
				break;
			}

			ArrayList<ArrayList<IECall>> callLists = parseXML(callData);

			if (callLists != null) {
				if (IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "add Count:" + callLists.get(0).size());

				// Only the first list from the parser is inserted; any other lists it returns are
				// ignored here.
				ArrayList<IECall> addList = callLists.get(0);

				if (!addList.isEmpty()) {
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

					for (IECall aCall : addList) {
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, aCall.toString());

						ops.add(this.createInsertOperation(aCall));
					}
					if (this.context != null) {
						try {
							// All inserts of one page go in one applyBatch call. Rows from earlier
							// pages stay in the table if this page fails.
							this.context.getContentResolver().applyBatch(
									"com.evriria.providers.iecall",
									ops);
						} catch (Exception ex) {
							if (IEApplication.PRINT_OUTPUT)
								Log.d(LOG_TAG,
										"applyBatch Exception:"
												+ ex.getLocalizedMessage());
							taskResponseObject
									.setResponseType(IETaskResponseObject.TASK_FAILED);
							break;
						}
					}

				}
			} else {
				taskResponseObject
						.setResponseType(IETaskResponseObject.TASK_PARSING_ERROR);
				break;
			}
			// Example: sentno 50 and rno 120 give (50 / 120.0) * 100 = 41.66, truncated to 41.
			this.publishProgress((int) ((sentNum / (float) totalNum) * 100));

		} while (sentNum < totalNum);

		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "After While Loop!");
		// Go get the kind order from the server if possible!
		getKindOrder(params[0]);
		// Records the current time as the sync date whether the loop succeeded or broke on a
		// failure.
		Utility.setCallSyncDate(this.context, (new Date()).getTime());
		Utility.turnOnSyncing(context);

		return taskResponseObject;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onProgressUpdate: GetAllEventsTask: "
					+ progress[0]);
	}

	@Override
	protected void onPostExecute(IETaskResponseObject taskResponseObject) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onPostExecute: " + taskResponseObject);

		if (delegate != null)
			delegate.responseReceived(taskResponseObject);

		// The client is only shut down after the delegate has been notified.
		shutdownHttpClient();
	}

	@Override
	protected void onCancelled() {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onCancelled:");
		shutdownHttpClient();
	}

	/**
	 * Returns the decrypted reply body, or null when the request, the read or the decryption
	 * throws.
	 */
	private String makeConnection(String baseURL, int receivedSoFar) {
		BufferedReader bufferedReader = null;
		String responseString = null;
		try {
			HttpPost httpPost = new HttpPost(baseURL + SERVLET_NAME);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					3);

			// All three form values are encrypted with the same key that later decrypts the reply.
			nameValuePairs.add(new BasicNameValuePair("Email", Utility
					.encrypt(Utility.getEncryptionKey(), Utility
							.getUserID(context))));
			// This pattern matches the one used to parse call timestamps in createInsertOperation.
			String timeStampString = Utility.getFormattedDate(new Date(),
					"yyyy-MM-dd aa hh:mm:ss");
			nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility
					.encrypt(Utility.getEncryptionKey(), timeStampString)));
			nameValuePairs.add(new BasicNameValuePair("Received", Utility
					.encrypt(Utility.getEncryptionKey(), String
							.valueOf(receivedSoFar))));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Email:" + Utility.getUserID(context));
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "timestamp:" + timeStampString);
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Get All Calls NVP: "
						+ nameValuePairs.toString());

			HttpResponse response = httpClient.execute(httpPost);

			bufferedReader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			String line = null;
			StringBuilder result = new StringBuilder();
			while ((line = bufferedReader.readLine()) != null) {
				// Cancelling stops the read early, so the partial body still goes on to decryption
				// and parsing.
				if (isCancelled())
					break;

				result.append(line);
			}

			responseString = result.toString();

			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Length: " + responseString.length()
						+ " result: " + responseString);
		} catch (Exception ex) {
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Exception: " + ex.getLocalizedMessage());
			responseString = null;

		} finally {

			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Decryption runs even after a failed request. Any exception it throws also yields null,
		// which the caller treats as a connection failure.
		try {
			responseString = Utility.decrypt(Utility.getEncryptionKey(),
					responseString);
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "responseString:" + responseString);
		} catch (Exception ex) {
			responseString = null;
		}

		return responseString;
	}

	private void shutdownHttpClient() {
		// Guards against a client that onPreExecute never created.
		if (this.httpClient != null
				& (this.httpClient.getConnectionManager() != null)) {
			this.httpClient.getConnectionManager().shutdown();
		}
	}

	// Returns the data stripped from CDATA and sets the sent and total
	// record numbers
	private String stripCallDataAndRecordNumbers(String cdataXMLStringIn) {
		// With CDATA
		String retString = null;

		try {
			int startIndex = cdataXMLStringIn.indexOf("<C><![CDATA[");
			int endIndex = cdataXMLStringIn.indexOf("]]></C>");
			retString = cdataXMLStringIn.substring(startIndex
					+ "<C><![CDATA[".length(), endIndex);

			// Get Record numbers
			startIndex = cdataXMLStringIn.indexOf("<sentno>");
			endIndex = cdataXMLStringIn.indexOf("</sentno>");
			String sentnum = cdataXMLStringIn.substring(startIndex
					+ "<sentno>".length(), endIndex);
			// sentNum is assigned before rno is parsed, so a reply with a bad rno can leave
			// sentNum updated while totalNum keeps its previous value.
			sentNum = Integer.parseInt(sentnum);

			startIndex = cdataXMLStringIn.indexOf("<rno>");
			endIndex = cdataXMLStringIn.indexOf("</rno>");
			String totnum = cdataXMLStringIn.substring(startIndex
					+ "<rno>".length(), endIndex);
			totalNum = Integer.parseInt(totnum);

			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "sentNum: " + sentNum + " totalNum: " + totalNum
						+ " eventData: " + retString);
		} catch (Exception ex) {
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,
						"stripCallDataAndRecordNumbers Exception: "
								+ ex.getLocalizedMessage());
			retString = null;
		}

		return retString;
	}

	/**
	 * A null result from the parser makes doInBackground report TASK_PARSING_ERROR.
	 */
	private ArrayList<ArrayList<IECall>> parseXML(String xmlString) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "parseXML");

		return ieParser.parseGetAllCallsXML(xmlString);
	}

	/**
	 * Builds one insert into the same URI, with the same syncadapter query parameter, that
	 * doInBackground cleared.
	 */
	private ContentProviderOperation createInsertOperation(IECall call) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "Call Timestamp: " + call.getCallTimeStamp()
					+ " Millis: "
					+ Utility.getMillisForDateString(call.getCallTimeStamp(),"yyyy-MM-dd aa hh:mm:ss"));
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "Call Links:" + call.getLinks());
		return ContentProviderOperation
				.newInsert(
						Call.CallTableMetaData.CONTENT_URI.buildUpon()
								.appendQueryParameter("syncadapter", "true")
								.build())
				.withValue("call_name",
						call.getCallName())
				.withValue("rec_id", call.getRecID())
				.withValue("company",
						call.getCompany())
				.withValue("kind", call.getKind())
				.withValue("status", call.getStatus())
				.withValue("priority", call.getPriority())
				.withValue("notes", call.getNotes())
				.withValue("callback_num",
						call.getCallbackPhoneNum())
				.withValue("related_rec_id",
						call.getRelatedRecID())
				.withValue("notes_length",
						call.getNotesLength())
				.withValue("final_item",
						call.getFinalItem())
				.withValue("links", call.getLinks())
				.withValue(
						"created",
						Utility.getMillisForDateString(call.getCallTimeStamp(),
								"yyyy-MM-dd aa hh:mm:ss"))
				.withValue(
						"modified",
						Utility.getMillisForDateString(call.getCallTimeStamp(),
								"yyyy-MM-dd aa hh:mm:ss")).build();
	}

	// Runs on the background thread to fetch the kind order
	private void getKindOrder(String baseURL) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "GetKindOrder:" + baseURL);

		String connectionResults = makeKindOrderConnection(baseURL);
		// A reply is stored only when it is non-null, non-empty and contains no "ERROR:" text.
		if (connectionResults != null && connectionResults.length() > 0
				&& connectionResults.indexOf("ERROR:") == -1) {
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "ConnectionResults:" + connectionResults);

			Utility.setKindOrder(context.getApplicationContext(),
					connectionResults);
		}
	}

	/**
	 * Same request shape as makeConnection but with only the encrypted email, and it reads the
	 * whole body without checking for cancellation.
	 */
	private String makeKindOrderConnection(String baseURL) {
		BufferedReader bufferedReader = null;
		String responseString = null;

		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "makeKindOrderConnection");

		try {
			HttpPost httpPost = new HttpPost(baseURL + KIND_SERVLET_NAME);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					1);

			nameValuePairs.add(new BasicNameValuePair("Email", Utility
					.encrypt(Utility.getEncryptionKey(), Utility
							.getUserID(context))));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpClient.execute(httpPost);

			bufferedReader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			String line = null;
			StringBuilder result = new StringBuilder();
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Before KindOrderConnection While loop!");
			while ((line = bufferedReader.readLine()) != null) {
				result.append(line);
			}

			responseString = result.toString();

			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Length: " + responseString.length()
						+ " result: " + responseString);
		} catch (Exception ex) {
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Exception: " + ex.getLocalizedMessage());
			responseString = null;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// As in makeConnection, a decryption exception turns the result into null, which
		// getKindOrder then skips.
		try {
			responseString = Utility.decrypt(Utility.getEncryptionKey(),
					responseString);
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Unencrypted:" + responseString);

		} catch (Exception ex) {
			responseString = null;
		}
		return responseString;
	}
}
