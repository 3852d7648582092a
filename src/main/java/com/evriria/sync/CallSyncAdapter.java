/*
 * Runs the app's call synchronisation with a remote server through Android's sync adapter
 * framework. Each run pushes locally edited notes, then locally added and edited calls, and then
 * pages through the server's pending changes (or, on a "NEWDAY" reply, reloads every call) into
 * the call content provider. Every request is an HTTP POST of encrypted form fields made with one
 * shared client; server replies are decrypted where the protocol encrypts them. Applied server
 * changes are reported back as a comma-joined acknowledgement list. The paging counters and the
 * two queues are instance fields shared by several methods, so those methods must run in the order
 * onPerformSync calls them.
 */
package com.evriria.sync;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.activities.TabBarNavActivity;
import com.evriria.managers.IECallManager;
import com.evriria.parsers.IEParser;
import com.evriria.providers.Call.CallTableMetaData;
import com.evriria.types.IECall;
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
import org.apache.http.params.HttpParams;

/**
 * Sync adapter for the call table: the framework calls onPerformSync on a background thread, and
 * every network call below is a blocking HTTP POST on that thread.
 */
public class CallSyncAdapter extends AbstractThreadedSyncAdapter {
	
	private static final String LOG_TAG = "CallSyncAdapter";
	private final Context mContext;
	/**
	 * One client serves every request in a sync run; its socket timeout is set in the constructor.
	 */
	private DefaultHttpClient httpClient = null;
	private IEParser ieParser = null;
	/**
	 * Set at the start of each onPerformSync and used only for the queries; batched writes go
	 * through the context's content resolver instead.
	 */
	private ContentProviderClient callProvider;
	/**
	 * Paging state written by stripCallDataAndRecordNumbers and read by the do-while loops in
	 * getServerCalls and getAllCalls; both loops reset the counters to 0 before their first
	 * request.
	 */
	private int sentNum, totalNum;
	/**
	 * Servlet names are appended straight to the server base URL with no separator, so the stored
	 * base URL must already end with whatever separator the server expects.
	 */
	private String SERVLET_NAME = "Svt_GetCallUpdates";
	private String SERVLET_NAME_ALL_CALLS = "Svt_GetAllCalls";
	private String SERVLET_ADD_NAME = "Svt_AddNewCall";
	private String SERVLET_UPDATE_NAME = "Svt_UpdateCall";
	private String SERVLET_NOTIFY_SYNC = "Svt_NotifyServerSyncCompleted";
	private String UPDATE_NOTE_SERVLET_NAME = "Svt_UpdateCallNotes";
	private String KIND_SERVLET_NAME = "Svt_GetKinds";
	/**
	 * Entries of the form "A#id#2", "U#id#2" or "D#id#2", cleared at the start of each pass or
	 * page so one acknowledgement request covers only the changes from that pass or page.
	 */
	private ArrayList<String> acknowledgementQueue = null;
	/**
	 * Lines for the inbox-style notification, filled only by getServerCalls; deletions get a
	 * single summary line instead of one line each.
	 */
	private ArrayList<String> notificationQueue = null;
	private IECallManager callManager = null;

	/**
	 * The call manager is supplied by the caller and builds every call object, packet and provider
	 * operation used here.
	 */
	public CallSyncAdapter(Context context, boolean autoInitialize, IECallManager _callManager) {
		super(context, autoInitialize);
		mContext = context;
		callManager = _callManager;
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "CallSyncAdapter Constructor");

		// setup Http Client
		httpClient = new DefaultHttpClient();
		// The timeout is set on the client's shared params, so it applies to every request this
		// adapter sends.
		final HttpParams params = httpClient.getParams();
		// Socket read timeout of 55000 ms, which is 55 seconds of waiting for data before a
		// request fails and is handled as a null result.
		HttpConnectionParams.setSoTimeout(params, 55000);
		ieParser = new IEParser();
		acknowledgementQueue = new ArrayList<String>();
		notificationQueue = new ArrayList<String>();
	}

	/**
	 * Runs the three sync passes and then records the sync time and broadcasts "CallSyncFinished"
	 * on every run, including runs where every request failed.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onPerformSync");
		
		// Stored before the passes because updateNotesToServer and updateLocalCallsToServer query
		// through this field.
		callProvider = provider;
		// canSyncCalls returns true, so the three passes run every time. Local edits go out before
		// the pull because a "NEWDAY" reply makes getAllCalls delete every local row, which would
		// discard unsent dirty rows.
		if (canSyncCalls()) {
			updateNotesToServer();
			updateLocalCallsToServer();
			getServerCalls();
		} 
		// Stored from the current clock, whatever the passes did.
		Utility.setCallSyncDate(mContext, new Date().getTime());
		Intent i = new Intent("CallSyncFinished");
		mContext.sendBroadcast(i);
	}
		
	/**
	 * Sends each row whose notes_dirty flag is 1 to the note servlet and, when the server replies
	 * with a positive record id, has the call manager store the new notes and id locally.
	 */
	private void updateNotesToServer(){
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "updateNotesToServer");
		
		String baseURL = Utility.getServerURL(mContext);		
		// A null or empty base URL skips the pass without any request.
		if (baseURL != null && baseURL.length() != 0 ){
			Cursor c = null;
			try{
				// Only rec_id and new_notes are read, because those are the only values the note
				// request needs.
				c = callProvider.query(CallTableMetaData.CONTENT_URI, new String[] { "rec_id", "new_notes" }, "notes_dirty = 1", null, null);
				if (c != null && c.getCount() > 0){
					while(c.moveToNext()){
						int recID = c.getInt(c.getColumnIndex("rec_id"));
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "recID: " + recID);
						
						String note = c.getString(c.getColumnIndex("new_notes"));
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "notes: " + note);
			
						// The reply is used as a plain number and is not decrypted, unlike the
						// update and all-calls replies.
						String result = makeUpdateNoteConnection(baseURL, Integer.toString(recID), note);						
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "updateNotesToServer result:" + result);

						// -1 stands for "no usable reply", so a null result skips the local
						// update. A non-numeric reply throws out of the whole loop into the catch
						// below, and the remaining dirty notes wait for a later sync.
						int newRecID = -1;
						if (result != null)
							newRecID = Integer.parseInt(result);

						// Only a positive id counts as success; a reply of 0 or below leaves the
						// row dirty so it is sent again next sync.
						if (newRecID > 0){	// the notes were successfully added
							if (IEApplication.PRINT_OUTPUT)
								Log.d(LOG_TAG, "updating notes operation");		

							// now we need to update our local provider with this change
							callManager.updateCallNotesAndRecID(recID, newRecID, false);
						}
													
					}
				}
				// The cursor is closed on both the normal and the exception path.
				if (c != null) 
					c.close();
			}catch(Exception e){
				if (IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Error Updating Notes to server " + e.getLocalizedMessage());
				if (c != null) 
					c.close();
			}
		}
	}
	
	/**
	 * Pushes local calls in two stages, new rows (rec_id = 0) through the add servlet and dirty
	 * rows through the update servlet. It gathers every resulting local write into one batch and
	 * then acknowledges the changes to the server.
	 */
	private void updateLocalCallsToServer(){
		if (callProvider != null){			
			String baseURL = Utility.getServerURL(mContext);	
			if (baseURL != null && baseURL.length() != 0 ){
				// Shared by both stages so all local rec-id updates are applied in a single
				// applyBatch after both queries finish.
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				// Cleared so that acknowledgements left from an earlier sync are not sent again.
				acknowledgementQueue.clear();
				
				//Add local calls to the server
				try {
					// Rows whose rec_id is 0 are sent as new calls; each is turned into an IECall
					// and then into an ADDING_CALL packet.
					Cursor addCursor = callProvider.query(CallTableMetaData.CONTENT_URI, null, "rec_id = 0", null, null);
				
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "addCursor count: " + addCursor.getCount());
				
					while(addCursor.moveToNext()){
						long id = addCursor.getLong(addCursor.getColumnIndex("_id"));
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "RawContact ID: " + id);
					
						IECall newCall = callManager.createCallFromCursor(addCursor);
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "newCall: " + newCall.toString());
					
						// The HHSyncID is read again from Utility for every row and sent alongside
						// the packet.
						String result = addCallToServer(baseURL, callManager.createCallPacket(newCall, IECallManager.ADDING_CALL), Long.toString(Utility.getHHSyncID(mContext)));
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Adding call to server result: " + result);
					
						if (result != null){
							if (IEApplication.PRINT_OUTPUT)
								Log.d(LOG_TAG, "result not null");
							// Any reply containing "ERROR:" anywhere is skipped, with no
							// acknowledgement and no local change.
							if (result.indexOf("ERROR:") < 0){
								if (IEApplication.PRINT_OUTPUT)
									Log.d(LOG_TAG, "No ERRORS");

								// The parse has its own catch, so one unparsable reply skips only
								// that row and the loop moves on to the next new call.
								try{
									int recID = Integer.parseInt(result);
									if (IEApplication.PRINT_OUTPUT)
										Log.d(LOG_TAG, "recID: " + recID);
									// The acknowledgement is queued for any parsed id, including 0
									// or a negative value, while the local write below needs a
									// positive id. For example, a reply of "57" queues "A#57#2".
									acknowledgementQueue.add("A#" + recID + "#2");

									if (recID > 0){	// the call was successfully added and the timestamp updated.
										// The local _id, the server id and the call's timestamp
										// are passed to the call manager, which returns the
										// operations that are queued for the batch.
										ops.addAll(callManager.createUpdateRecIdOperation(id, recID, newCall.getCallTimeStamp()));
									}
								}catch(Exception e){
									if (IEApplication.PRINT_OUTPUT)
										Log.d(LOG_TAG, "Error Parsing Record ID Add Contact Sync: " + e.getLocalizedMessage());
								}
							}
						}
					}
					if (addCursor != null)
						addCursor.close();
					
				} catch (Exception e) {
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Error Adding local contact to server " + e.getLocalizedMessage());
				}

				// update local calls on the server
				try {
					// Rows flagged dirty = 1 are sent as UPDATING_CALL packets together with their
					// existing server record id.
					Cursor updateCursor = callProvider.query(CallTableMetaData.CONTENT_URI, null, "dirty = 1", null, null);
					
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "updateCursor count: " + updateCursor.getCount());

					while(updateCursor.moveToNext()){
						int recId = updateCursor.getInt(updateCursor.getColumnIndex("rec_id"));
						long id = updateCursor.getLong(updateCursor.getColumnIndex("_id"));	
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "RawContact ID: " + id + " recID:" + recId);

						IECall newCall = callManager.createCallFromCursor(updateCursor);
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "newCall: " + newCall.toString());

						// recId is widened to a long only to turn it into text for the RecordID
						// field.
						String result = updateCallToServer(baseURL, callManager.createCallPacket(newCall, IECallManager.UPDATING_CALL), Long.toString(recId), Long.toString(Utility.getHHSyncID(mContext)));
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Updating call to server result: " + result);

						if (result != null){
							// Unlike the add stage, this parse has no inner catch, so a
							// non-numeric reply ends the whole update loop through the outer
							// catch.
							if (result.indexOf("ERROR:") < 0){
								// Now parse the record ID from the result
								int recID = Integer.parseInt(result);
		
								// Here the acknowledgement is queued only for a positive id,
								// together with the local operations.
								if (recID > 0){	// the call was successfully updated and the timestamp updated.
									acknowledgementQueue.add("U#" + recID + "#2");
									ops.addAll(callManager.createUpdateRecIdOperation(id, recID, newCall.getCallTimeStamp()));
								}
							}
						}
					}
					if (updateCursor != null)
						updateCursor.close();
		
				} catch (Exception e) {
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Exception when Updating local calls");
				}
			
				// Apply all the operations to our content provider
				if (mContext != null && ops.size() > 0){
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Apply Local Updates/Deletes");
					try {
						ContentProviderResult[] result = mContext.getContentResolver().applyBatch("com.evriria.providers.iecall", ops);
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Results: " + result[0].count);
					
					} catch (Exception e) {
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "applyBatch Local Exception:" + e.getLocalizedMessage());
					}
				}
			
				// Now acknowledge to the server the changes we completed
				if (acknowledgementQueue.size() > 0){
					notifyServerAcknowledgement(baseURL, acknowledgementQueue);
				}
			}
		}
		
	}

	/**
	 * Pulls server-side changes page by page. Each page's adds, updates and deletes are applied as
	 * three separate batches, acknowledged, and announced in one notification. A "NEWDAY" reply
	 * switches to a full reload.
	 */
	private void getServerCalls(){
		// Reset so the first request sends Received = 0. After each page,
		// stripCallDataAndRecordNumbers overwrites both counters from the reply.
		sentNum = 0;
		totalNum = 0;
		String baseURL = Utility.getServerURL(mContext);
		if (baseURL != null && baseURL.length() != 0 ){
			// do-while so at least one request is made. For example, a reply carrying sentno 50
			// and rno 120 leads to a second request with Received = 50, and the loop ends once
			// sentno is no longer below rno.
			do{
				// Both queues are cleared per page so each acknowledgement and notification covers
				// only that page.
				acknowledgementQueue.clear();
				notificationQueue.clear();
				String connectionResults = makeConnection(baseURL, sentNum);
				if (IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG,"ConnectionResults:" + connectionResults);
						
				if (connectionResults != null) {
					// makeConnection leaves "NEWDAY" undecrypted so it can be matched here. The
					// full reload and kind-order fetch replace the incremental pull, and break
					// ends this loop because getAllCalls does its own paging.
					if (connectionResults.equalsIgnoreCase("NEWDAY")){
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG,"NEWDAY");
						getAllCalls(baseURL);
						getKindOrder(baseURL);
						break;
					}else{
						// Returns null when the reply lacks the expected tags, which ends the loop
						// at the else below.
						String callData = stripCallDataAndRecordNumbers(connectionResults);
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG,"Call Data:" + callData);
						if (callData != null){
							// Parse the XML into Type
							ArrayList<ArrayList<IECall>> calls = parseXML(callData);
							if (calls != null){		
								// add calls based on server query
								if (IEApplication.PRINT_OUTPUT)
									Log.d(LOG_TAG,"add Count:" + calls.get(0).size());
			            		// Each inserted call queues an "A#recID#2" acknowledgement and a
			            		// "Call added for <name>" notification line.
			            		ArrayList<IECall> callsToSync = calls.get(0);
								if (!callsToSync.isEmpty()){
									ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
									for(IECall aCall : callsToSync){
										if (IEApplication.PRINT_OUTPUT)
											Log.d(LOG_TAG,aCall.toString());
										ops.add(callManager.createInsertOperation(aCall, true));
										acknowledgementQueue.add("A#" + aCall.getRecID() + "#2");
										notificationQueue.add("Call added for " + aCall.getCallName());
									}
									if (mContext != null){
										try{
											// A failed insert batch is only logged; its
											// acknowledgements and notification lines stay queued
											// and are still sent below.
											mContext.getContentResolver().applyBatch("com.evriria.providers.iecall", ops);
										}catch(Exception e){
											if (IEApplication.PRINT_OUTPUT)
												Log.d(LOG_TAG, "applyBatch Exception:" + e.getLocalizedMessage());
										}
									}
								}		
								
								// update to calls based on server query
								if (IEApplication.PRINT_OUTPUT)
									Log.d(LOG_TAG,"update Count:" + calls.get(1).size());
			            		ArrayList<IECall> callsToUpdate = calls.get(1);
								if (!callsToUpdate.isEmpty()){
									ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
									for(IECall aCall : callsToUpdate){
										if (IEApplication.PRINT_OUTPUT)
											Log.d(LOG_TAG,aCall.toString());

										// The third argument is null here and in getAllCalls, so
										// both paths build update operations the same way.
										ops.add(callManager.createUpdateOperation(aCall, true, null));
										acknowledgementQueue.add("U#" + aCall.getRecID() + "#2");
										notificationQueue.add("Call updated for " + aCall.getCallName());
									}
									if (mContext != null){
										try{
											ContentProviderResult[] results = mContext.getContentResolver().applyBatch("com.evriria.providers.iecall", ops);
									        if (IEApplication.PRINT_OUTPUT) {
									        	// results[0] is read only when debug output is on.
									        	Log.d(LOG_TAG, "Update results size: " + results.length + " count: " + results[0].count);
												if (results[0].uri != null)
													Log.d(LOG_TAG, "URI: " + results[0].uri.toString());
									        }
										}catch(Exception e){
											if (IEApplication.PRINT_OUTPUT)
												Log.d(LOG_TAG, "applyBatch Exception:" + e.getLocalizedMessage());
										}
									}
								}		
								
								// delete calls based on server query
								if (IEApplication.PRINT_OUTPUT)
									Log.d(LOG_TAG,"delete Count:" + calls.get(2).size());
			            		ArrayList<IECall> callsToDelete = calls.get(2);
								if (!callsToDelete.isEmpty()){
									ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
									for(IECall aCall : callsToDelete){
										if (IEApplication.PRINT_OUTPUT)
											Log.d(LOG_TAG,aCall.toString());
										// Deletions queue only an acknowledgement; the
										// notification reports them as a single count.
										ops.add(callManager.createDeleteOperation(aCall, true));
										acknowledgementQueue.add("D#" + aCall.getRecID() + "#2");
									}
									if (mContext != null){
										try{
											ContentProviderResult[] results = mContext.getContentResolver().applyBatch("com.evriria.providers.iecall", ops);
									        if (IEApplication.PRINT_OUTPUT){
									        	Log.d(LOG_TAG, "Update results size: " + results.length + " count: " + results[0].count);
												if (results[0].uri != null)
													Log.d(LOG_TAG, "URI: " + results[0].uri.toString());
									        }
										}catch(Exception e){
											if (IEApplication.PRINT_OUTPUT)
												Log.d(LOG_TAG, "applyBatch Exception:" + e.getLocalizedMessage());
										}
									}
								}
								
								// Now acknowledge to the server the changes we completed
								if (acknowledgementQueue.size() > 0){
									// One acknowledgement request per page, sent before the
									// notification is built.
									notifyServerAcknowledgement(baseURL, acknowledgementQueue);
								}
								
								// Deletes are checked separately because they never add to
								// notificationQueue, so a page with only deletions still produces
								// a notification.
								if (notificationQueue.size() > 0 || callsToDelete.size() > 0){
									if (IEApplication.PRINT_OUTPUT)
										Log.d(LOG_TAG,"New Notifications:");					
									// For example, a deleteCount of 1 gives the line "1 completed
									// call." and a deleteCount of 3 gives "3 completed calls.".
									int deleteCount = callsToDelete.size();
									// Send a notification so the user knows about new calls
									NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
									        .setSmallIcon(R.drawable.ie_logo)
									        .setContentTitle("iE Mobile")
									        .setContentText("You Have iE Calls.");
									// The inbox style lists one line per added or updated call
									// plus the optional delete summary under the title "iE Call
									// Details:".
									NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
									inboxStyle.setBigContentTitle("iE Call Details:");
									// Add Local Notifications
									Iterator<String> notificationStr = notificationQueue.iterator();
								    while (notificationStr.hasNext()) {
								    	inboxStyle.addLine(notificationStr.next());
								    }
								    // Add Delete Notification
								    if (deleteCount > 0){
								    	inboxStyle.addLine("" + deleteCount + " completed call" + ((deleteCount > 1)? "s" : "") + ".");
								    }
								    mBuilder.setStyle(inboxStyle);

									// Creates an Intent for the Activity
									Intent resultIntent = new Intent(mContext, TabBarNavActivity.class);
									
								    // Sets the Activity to start in a new, empty task
									TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
									
									// Adds the back stack for the Intent (but not the Intent itself)
									stackBuilder.addParentStack(TabBarNavActivity.class);
									
									// Adds the Intent that starts the Activity to the top of the stack
									stackBuilder.addNextIntent(resultIntent);
									// Request code 0 with FLAG_UPDATE_CURRENT reuses a single
									// PendingIntent across syncs and updates its contents instead
									// of creating a new one.
									PendingIntent resultPendingIntent =
									        stackBuilder.getPendingIntent(
									            0,
									            PendingIntent.FLAG_UPDATE_CURRENT
									        );
									// Auto-cancel removes the notification once the user taps it
									// and opens TabBarNavActivity.
									mBuilder.setAutoCancel(true);
									mBuilder.setContentIntent(resultPendingIntent);
									// The fixed id 10000 makes each sync's notification replace
									// the previous one instead of stacking.
									NotificationManager mNotificationManager =
									    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
									// mId allows you to update the notification later on.
									mNotificationManager.notify(10000, mBuilder.build());
								}
							}else{
								if (IEApplication.PRINT_OUTPUT)
									Log.d(LOG_TAG, "Error parsing callData");
								// A page that fails to parse stops paging; pages already applied
								// and acknowledged stay as they are.
								break;
							}
						}else{
							if (IEApplication.PRINT_OUTPUT)
								Log.d(LOG_TAG, "ERROR Striping Data");
							break;
						}
					}
				} else {
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG,"connectionResults null");
					break;
				} 
			}while(sentNum < totalNum);
		}
	}
	
	/**
	 * Fetches the kind order with the user's encrypted email and stores it through Utility only
	 * when the decrypted reply is non-empty and contains no "ERROR:". It is called only after a
	 * "NEWDAY" reload.
	 */
	private void getKindOrder(String _baseURL){
		String connectionResults = makeKindOrderConnection(_baseURL);
		if (connectionResults != null && connectionResults.length() > 0) {
			if (connectionResults.indexOf("ERROR:") == -1)
				Utility.setKindOrder(mContext.getApplicationContext(), connectionResults);
		}
	}
	
	/**
	 * Deletes every local call row (null selection) and then pages through the all-calls servlet,
	 * applying each page's inserts, updates and deletes and acknowledging them. Unlike
	 * getServerCalls, it posts no notification.
	 */
	private void getAllCalls(String _baseURL){
		
		// Delete the local provider
		int rowsDeleted = mContext
				.getContentResolver().delete(
						CallTableMetaData.CONTENT_URI, null, null);
		// After this delete, local rows come back only from pages that arrive, so a failure on an
		// early page leaves the table partly or entirely empty until a later sync.
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "Rows deleted: " + rowsDeleted);
				
		// The paging counters are reset here because getServerCalls may already have advanced them
		// before it saw "NEWDAY".
		sentNum = 0;
		totalNum = 0;
		do{
			// Only the acknowledgement queue is cleared; notificationQueue is not used in this
			// path.
			acknowledgementQueue.clear();
			String connectionResults = makeAllCallsConnection(_baseURL, sentNum);
					
			if (connectionResults != null) {
				String callData = stripCallDataAndRecordNumbers(connectionResults);
				if (callData != null) {
					// Parse the XML into Type
					ArrayList<ArrayList<IECall>> calls = parseXML(callData);
					if (calls != null){		
						// add calls based on server query
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG,"add Count:" + calls.get(0).size());
	            		ArrayList<IECall> callsToSync = calls.get(0);
						if (!callsToSync.isEmpty()){
							ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
							for(IECall aCall : callsToSync){
								if (IEApplication.PRINT_OUTPUT)
									Log.d(LOG_TAG,aCall.toString());
								ops.add(callManager.createInsertOperation(aCall, true));
								acknowledgementQueue.add("A#" + aCall.getRecID() + "#2");
							}
							if (mContext != null){
								try{
									mContext.getContentResolver().applyBatch("com.evriria.providers.iecall", ops);
								}catch(Exception e){
									if (IEApplication.PRINT_OUTPUT)
										Log.d(LOG_TAG, "applyBatch Add Exception:" + e.getLocalizedMessage());
									// Here a failed batch breaks out of the do-while, which also
									// skips the acknowledgement for this page and any later pages.
									break;
								}
							}
						}
						
						// update calls based on server query
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG,"update Count:" + calls.get(1).size());
	            		ArrayList<IECall> callsToUpdate = calls.get(1);
						if (!callsToUpdate.isEmpty()){
							ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
							for(IECall aCall : callsToUpdate){
								if (IEApplication.PRINT_OUTPUT)
									Log.d(LOG_TAG,aCall.toString());
								ops.add(callManager.createUpdateOperation(aCall, true, null));
								acknowledgementQueue.add("U#" + aCall.getRecID() + "#2");
							}
							if (mContext != null){
								try{
									mContext.getContentResolver().applyBatch("com.evriria.providers.iecall", ops);
								}catch(Exception e){
									if (IEApplication.PRINT_OUTPUT)
										Log.d(LOG_TAG, "applyBatch Update Exception:" + e.getLocalizedMessage());
									break;
								}
							}
						}
						
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG,"delete Count:" + calls.get(2).size());
	            		ArrayList<IECall> callsToDelete = calls.get(2);
						if (!callsToDelete.isEmpty()){
							ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
							for(IECall aCall : callsToDelete){
								if (IEApplication.PRINT_OUTPUT)
									Log.d(LOG_TAG,aCall.toString());
								ops.add(callManager.createDeleteOperation(aCall, true));
								acknowledgementQueue.add("D#" + aCall.getRecID() + "#2");
							}
							if (mContext != null){
								try{
									mContext.getContentResolver().applyBatch("com.evriria.providers.iecall", ops);
								}catch(Exception e){
									if (IEApplication.PRINT_OUTPUT)
										Log.d(LOG_TAG, "applyBatch Update Exception:" + e.getLocalizedMessage());
									break;
								}
							}
						}
											
					} else {
						// A null parse result ends paging without acknowledging the page.
						break;
					}
				} else {
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Call Data was null");
					break;
				}
			} else {
				if (IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Connection Results null for getAllCalls");
				break;
			}
			
			// Now acknowledge to the server the changes we completed
			if (acknowledgementQueue.size() > 0){
				// Reached only when every batch on this page succeeded or was skipped as empty.
				notifyServerAcknowledgement(_baseURL, acknowledgementQueue);
			}
		}while (sentNum < totalNum);	
	}
	
	/**
	 * Posts the encrypted Email, Timestamp and Received count to the update servlet. It joins the
	 * reply body, then decrypts it unless the reply is "NEWDAY". Any network, read or decryption
	 * failure returns null.
	 */
	private String makeConnection(String _baseURL, int received) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"makeConnection: " + _baseURL + SERVLET_NAME);

		BufferedReader in = null;
		String result = null;

		try {
			HttpPost httppost = new HttpPost(_baseURL + SERVLET_NAME);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			// Add your data
			nameValuePairs.add(new BasicNameValuePair("Email", Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(mContext))));
			// The pattern gives a 12-hour time with the AM/PM marker placed before the hours; the
			// server receives the value encrypted.
			String timeStamp = Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss");
			nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility.encrypt(Utility.getEncryptionKey(), timeStamp)));
			// received is the sentNum from the previous page, so the server can continue from
			// where the last page ended.
			nameValuePairs.add(new BasicNameValuePair("Received", Utility.encrypt(Utility.getEncryptionKey(), String.valueOf(received))));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httppost);

			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine drops the line breaks, so a multi-line body becomes one continuous string
			// before the tag searches in stripCallDataAndRecordNumbers.
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString();

			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"Length: " + result.length() + " result: " + result);

		} catch (Exception e) {
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"Exception: " + e.toString());
			result = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// "NEWDAY" is sent unencrypted
		if (result != null && !result.equalsIgnoreCase("NEWDAY")){
			try{
				// A failed decryption turns the reply into null, which getServerCalls handles like
				// a failed request.
				result = Utility.decrypt(Utility.getEncryptionKey(), result);
			}catch(Exception e){
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Same request shape as makeConnection but aimed at the all-calls servlet. The reply is always
	 * passed to decrypt, including a null one, and any exception there yields null.
	 */
	private String makeAllCallsConnection(String _baseURL, int received) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"makeAllCallsConnection");

		BufferedReader in = null;
		String result = null;

		try {
			HttpPost httppost = new HttpPost(_baseURL
					+ SERVLET_NAME_ALL_CALLS);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			// Add your data
			nameValuePairs.add(new BasicNameValuePair("Email", Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(mContext))));
			String timeStamp = Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss");
			nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility.encrypt(Utility.getEncryptionKey(), timeStamp)));
			nameValuePairs.add(new BasicNameValuePair("Received", Utility.encrypt(Utility.getEncryptionKey(), String.valueOf(received))));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httppost);

			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString();

			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"Length: " + result.length() + " result: " + result);

		} catch (Exception e) {
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"Exception: " + e.getLocalizedMessage());
			result = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		try{
			result = Utility.decrypt(Utility.getEncryptionKey(), result);
		}catch(Exception e){
			result = null;
		}
		return result;
	}
		
	/**
	 * Posts the notes and record id with the user, timestamp and HHSyncID, every field encrypted.
	 * The raw reply is returned undecrypted, and updateNotesToServer parses it as an integer.
	 */
	private String makeUpdateNoteConnection(String _baseURL, String _recID, String _note){
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"makeUpdateNoteConnection: " + _baseURL + UPDATE_NOTE_SERVLET_NAME);

		BufferedReader in = null;
		String result = null;
		
		try{
			HttpPost httppost = new HttpPost(_baseURL + UPDATE_NOTE_SERVLET_NAME);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			// Add your data
			nameValuePairs.add(new BasicNameValuePair("Email",Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(mContext))));
			String timeStamp = Utility.getFormattedDate(new Date(),"yyyy-MM-dd aa hh:mm:ss");
			nameValuePairs.add(new BasicNameValuePair("Timestamp",Utility.encrypt(Utility.getEncryptionKey(), timeStamp)));
			// String.valueOf turns a null note into the text "null" before it is encrypted.
			nameValuePairs.add(new BasicNameValuePair("Notes",Utility.encrypt(Utility.getEncryptionKey(),String.valueOf(_note))));
			nameValuePairs.add(new BasicNameValuePair("RecordID",Utility.encrypt(Utility.getEncryptionKey(),String.valueOf(_recID))));
			nameValuePairs.add(new BasicNameValuePair("HHSyncID",Utility.encrypt(Utility.getEncryptionKey(),Long.toString(Utility.getHHSyncID(mContext)))));

			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"makeUpdateNoteConnection NVP:" + nameValuePairs.toString());

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httppost);
	
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString();
			
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"Length: " + result.length() + " result: " + result);

		}catch(Exception e){
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"Exception: " + e.toString());
			result = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;		
	}

	/**
	 * Sends only the encrypted email. The decrypted reply, or null on any failure, goes to
	 * getKindOrder.
	 */
	private String makeKindOrderConnection(String _baseURL) {
		BufferedReader in = null;
		String result = null;

		try {
			HttpPost httppost = new HttpPost(_baseURL
					+ KIND_SERVLET_NAME);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// Add your data
			nameValuePairs.add(new BasicNameValuePair("Email", Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(mContext))));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httppost);

			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString();

			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"Length: " + result.length() + " result: " + result);

		} catch (Exception e) {
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"Exception: " + e.getLocalizedMessage());
			result = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		try{
			result = Utility.decrypt(Utility.getEncryptionKey(), result);
		}catch(Exception e){
			result = null;
		}
		if (IEApplication.PRINT_OUTPUT && result != null)
			Log.d(LOG_TAG,"Length: " + result.length() + " result: " + result);

		return result;
	}

	/**
	 * Joins the queued entries with commas and no trailing comma, then posts them encrypted with
	 * SyncType "2", the same value as the "#2" suffix on every entry. For example, ["A#12#2",
	 * "U#40#2"] becomes "A#12#2,U#40#2". The server's reply is only logged.
	 */
	private void notifyServerAcknowledgement(String _baseURL, ArrayList<String> _queue){
		String ackString = "";
		// Each element is appended with a comma except the last, which is detected by comparing i
		// with size() - 1.
		for (int i = 0; i < _queue.size(); ++i){
			if (i == _queue.size() - 1)
				ackString += _queue.get(i);
			else 
				ackString += _queue.get(i) + ",";
		}
		if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"ackString: " + ackString);

		BufferedReader in = null;
		String result = null;
		
		try{
			HttpPost httppost = new HttpPost(_baseURL
					+ SERVLET_NOTIFY_SYNC);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			// Add your data
			nameValuePairs.add(new BasicNameValuePair("Email", Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(mContext))));
			// The whole joined list is encrypted as a single field value.
			nameValuePairs.add(new BasicNameValuePair("SyncData", Utility.encrypt(Utility.getEncryptionKey(), ackString)));
			nameValuePairs.add(new BasicNameValuePair("SyncType", Utility.encrypt(Utility.getEncryptionKey(), "2")));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"NVP CallSync: " + nameValuePairs.toString());
			
			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httppost);
	
			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));
	
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString();
			
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"Length: " + result.length() + " result: " + result);

		}catch(Exception e){
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"Exception: " + e.getLocalizedMessage());
			result = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Process the Ack Result
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"Ack Result: " + result);

				
	}

	/**
	 * Extracts the text between "<C><![CDATA[" and "]]></C>" and sets sentNum and totalNum from
	 * the <sentno> and <rno> elements by plain index searches. It returns null if any step throws,
	 * such as a missing closing tag that makes substring fail or a non-numeric count.
	 */
	private String stripCallDataAndRecordNumbers(String _xml){
		String callData = null;
		try{
			// Get the Call Data
			int start = _xml.indexOf("<C><![CDATA[");
			// Only the first occurrence of each tag is used, so a reply holds exactly one data
			// block per page.
			int end = _xml.indexOf("]]></C>");
			callData = _xml.substring(start + "<C><![CDATA[".length(), end);
			
			// Get the Sent Number
			start = _xml.indexOf("<sentno>"); 
			end = _xml.indexOf("</sentno>");
			// The counters are assigned one after another, so if parsing <rno> fails, sentNum has
			// already been updated even though null is returned.
			sentNum = Integer.parseInt(_xml.substring(start + "<sentno>".length(), end));
			
			// Get the Total Number
			start = _xml.indexOf("<rno>"); 
			end = _xml.indexOf("</rno>");
			totalNum = Integer.parseInt(_xml.substring(start + "<rno>".length(), end));
			
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "sentNum: " + sentNum + " totalNum: " + totalNum + " eventData: " + callData);

		}catch(Exception e){
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "stripCallDataAndRecordNumbers Exception: " + e.getLocalizedMessage());
			callData = null;
		}
		return callData;
		
	}
	
	/**
	 * Delegates to IEParser.parseGetAllCallsXML on the already-decrypted CDATA text. Both callers
	 * treat a null result as a failed page.
	 */
	private ArrayList<ArrayList<IECall>> parseXML(String _xml){
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "parseXML");
		return ieParser.parseGetAllCallsXML(_xml);
	}
	
	/**
	 * Posts the encrypted call packet, timestamp and HHSyncID to the add servlet. It returns the
	 * reply undecrypted, or null on any failure, and updateLocalCallsToServer checks that reply
	 * for "ERROR:" before parsing it as a record id.
	 */
	private String addCallToServer(String _baseURL, String _data, String _hhSyncID){
		BufferedReader in = null;
		String result = null;
		
		try{
			HttpPost httppost = new HttpPost(_baseURL + SERVLET_ADD_NAME);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			// Add your data
			nameValuePairs.add(new BasicNameValuePair("CallInfo", Utility.encrypt(Utility.getEncryptionKey(), _data)));
			String timeStamp = Utility.getFormattedDate(new Date(),"yyyy-MM-dd aa hh:mm:ss");
			nameValuePairs.add(new BasicNameValuePair("Timestamp",Utility.encrypt(Utility.getEncryptionKey(), timeStamp)));
			nameValuePairs.add(new BasicNameValuePair("HHSyncID",Utility.encrypt(Utility.getEncryptionKey(),_hhSyncID)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httppost);
	
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString();
			
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG," result: " + result);

		}catch(Exception e){
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"Exception: " + e.getLocalizedMessage());
			result = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;		
	}
	
	/**
	 * Like addCallToServer, with the server record id added as an encrypted RecordID field, posted
	 * to the update servlet.
	 */
	private String updateCallToServer(String _baseURL, String _data, String _recID, String _hhSyncID){
		BufferedReader in = null;
		String result = null;
		
		try{
			HttpPost httppost = new HttpPost(_baseURL + SERVLET_UPDATE_NAME);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			// Add your data
			nameValuePairs.add(new BasicNameValuePair("RecordID", Utility.encrypt(Utility.getEncryptionKey(), _recID)));
			nameValuePairs.add(new BasicNameValuePair("CallInfo", Utility.encrypt(Utility.getEncryptionKey(), _data)));
			String timeStamp = Utility.getFormattedDate(new Date(),"yyyy-MM-dd aa hh:mm:ss");
			nameValuePairs.add(new BasicNameValuePair("Timestamp",Utility.encrypt(Utility.getEncryptionKey(), timeStamp)));
			nameValuePairs.add(new BasicNameValuePair("HHSyncID",Utility.encrypt(Utility.getEncryptionKey(),_hhSyncID)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httppost);
	
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString();
			
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"Length: " + result.length() + " result: " + result);

		}catch(Exception e){
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"Exception: " + e.getLocalizedMessage());
			result = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns true, so onPerformSync runs all three passes on every sync.
	 */
	private boolean canSyncCalls(){
		return true;
	}
	

}
