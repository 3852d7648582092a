/*
 * Runs a two-way sync of calendar events between the device calendar provider and an HTTP server.
 * Each run first asks the server whether syncing is allowed. It then pushes local adds, updates
 * and deletes from the app's calendar, stores the returned record ids in one local batch and
 * acknowledges them. Next it pulls server changes page by page, applies them as insert, update and
 * delete batches, acknowledges what was stored and shows a summary notification. The queues and
 * page counters are instance fields that each phase clears and rebuilds, so the methods expect to
 * be called one at a time, in the order onPerformSync uses.
 */
package com.evriria.sync;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.activities.TabBarNavActivity;
import com.evriria.managers.IEEventManager;
import com.evriria.parsers.IEParser;
import com.evriria.providers.Event;
import com.evriria.types.IEEvent;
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
 * Sync adapter that builds one HTTP client, one parser and two reusable queues in its constructor
 * and uses them across every run of onPerformSync.
 */
public class EventSyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * Constants, Variables, Providers
	 */
	private static final String LOG_TAG = "EventSyncAdapter";
	/**
	 * Used for Utility preference lookups, the content resolver that does all calendar writes, the
	 * finish broadcast and the notification service.
	 */
	private final Context mContext;
	/**
	 * Shared by all six request methods; the 55 s read timeout set in the constructor applies to
	 * every request.
	 */
	private DefaultHttpClient httpClient = null;
	private IEParser ieParser = null;
	/**
	 * Holds entries such as "A#57#3", "U#42#3" or "D#12#3". It is cleared at the start of the push
	 * phase and of every pull page, and notifyServerAcknowledgement joins it with commas.
	 */
	private ArrayList<String> acknowledgementQueue = null;
	/**
	 * One text line per added or updated server event on the current page; deletes are counted
	 * separately when the notification is built.
	 */
	private ArrayList<String> notificationQueue = null;
	private IEEventManager eventManager = null;
	/**
	 * The servlet names are appended to the base URL from Utility.getServerURL with no separator
	 * inserted, so the base URL has to supply its own trailing path character.
	 */
	private String SERVLET_NAME = "Svt_GetEventUpdates";
	private String SERVLET_ADD_NAME = "Svt_AddNewEvent";
	private String SERVLET_UPDATE_NAME = "Svt_UpdateEvent";
	private String SERVLET_DELETE_NAME = "Svt_DeleteEvent";
	private String SERVLET_NOTIFY_SYNC = "Svt_NotifyServerSyncCompleted";
	private String SERVLET_CAN_SYNC_EVENTS = "Svt_CanSyncEvents";
	
	// internal event data
	private ContentProviderClient eventProvider;

	// internal server record data
	private int sentNum;
	/**
	 * Paging counters written by stripEventDataAndRecordNumbers from the <sentno> and <rno> tags;
	 * getServerEvents sends sentNum back as Received and loops while sentNum is below totalNum.
	 */
	private int totalNum;

	/**
	 * The event manager turns cursors into IEEvent objects, builds the packets posted to the
	 * server and produces the ContentProviderOperation lists this class applies.
	 */
	public EventSyncAdapter(Context context, boolean autoInitialize, IEEventManager _eventManager) {
		super(context, autoInitialize);
		mContext = context;
		eventManager = _eventManager;

		// print
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "EventSyncAdapter Constructor");

		httpClient = new DefaultHttpClient();
		// A read that stalls past 55000 ms throws inside the request methods, where it is caught
		// and turned into a null result.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 55000);
		ieParser = new IEParser();
		acknowledgementQueue = new ArrayList<String>();
		notificationQueue = new ArrayList<String>();
	}

	/**
	 * Runs on the background thread that AbstractThreadedSyncAdapter provides, so the blocking
	 * HTTP calls below are made directly. Local changes are pushed before server changes are
	 * pulled.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onPerformSync");
		
		// set event provider
		eventProvider = provider;
	
		// canSyncEvents returns false on any network failure or on any reply other than "1". In
		// that case both phases are skipped, but the sync date and broadcast below still happen.
		if (canSyncEvents()) {
			// send local event changes to the server
			updateLocalEventsToServer();
			
			// pull server event changes to the mobile device; with no app calendar (after Clear
			// Data > Events, until the next Get All Events) they would land in no calendar
			if (Utility.getCalendarID(mContext) != -1)
				getServerEvents();
		}
		
		// The date is stored whether or not the server allowed the sync, so it marks the last
		// attempt rather than the last transfer.
		Utility.setEventSyncDate(mContext, new Date().getTime());
		// A broadcast with only an action string and no target, delivered to whatever receivers
		// are registered for "EventSyncFinished".
		Intent intent = new Intent("EventSyncFinished");
		mContext.sendBroadcast(intent);
	}

	/**
	 * Runs three passes over the app's calendar, each in its own try so one failing pass does not
	 * stop the others. Adds are rows with no _SYNC_ID that are not deleted, updates are dirty rows
	 * that have a _SYNC_ID, and deletes are rows flagged DELETED. The local bookkeeping from all
	 * three passes is applied in one batch, and then the acknowledgements are posted.
	 */
	private void updateLocalEventsToServer() {
		if (eventProvider != null) {
			String baseURL = Utility.getServerURL(mContext);

			if (baseURL != null && baseURL.length() != 0) {
				// Collects the local follow-up operations from all three passes; nothing is
				// written to the calendar until the batch near the end of this method.
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				// Clearing drops entries from an earlier run. In the add pass, a reply such as
				// "57" is parsed as the new record id, queues "A#57#3" and, because 57 > 0, adds
				// createUpdateRecIdOperation(localId, 57). A reply of "0" is acknowledged but
				// changes no row. A null reply, a reply containing "ERROR:" or a non-numeric reply
				// leaves the row without a _SYNC_ID, so it matches this query and is sent again on
				// the next sync.
				acknowledgementQueue.clear();
				
				// ** Add Local Events to Server **
				try {
					// Find all local events marked for addition to server
					Cursor addCursor = eventProvider.query(CalendarContract.Events.CONTENT_URI, null, 
							CalendarContract.Events._SYNC_ID + " IS NULL AND " + CalendarContract.Events.DELETED + " = 0 AND "+ CalendarContract.Events.CALENDAR_ID + " = "+Utility.getCalendarID(mContext), null, null);

					// print
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "addCursor count: " + addCursor.getCount());
					
					// if no more results exit
					while(addCursor.moveToNext()) {
						// get local event ID
						long id = addCursor.getLong(addCursor.getColumnIndex(CalendarContract.Events._ID));
						
						// print
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "RawContact ID: " + id);
						
						// create a event from cursor
						IEEvent newEvent = eventManager.createEventFromCursor(addCursor);
						
						// print
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "newEvent: " + newEvent.toString());
	
						// perform add event to server
						String result = addEventToServer(baseURL, eventManager.createEventPacket(newEvent, IEEventManager.ADDING_EVENT), Long.toString(Utility.getHHSyncID(mContext)));
						
						// print
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Adding event to server result: " + result);
						// parse result
						if (result != null) {
							// print
							if (IEApplication.PRINT_OUTPUT)
								Log.d(LOG_TAG, "result not null");
							// check if error occured
							if (result.indexOf("ERROR:") < 0) {
								// print
								if (IEApplication.PRINT_OUTPUT)
									Log.d(LOG_TAG, "No ERRORS");
								// parse result
								try {
									// parse new record ID
									int recID = Integer.parseInt(result);
									// print
									if (IEApplication.PRINT_OUTPUT)
										Log.d(LOG_TAG, "recID: " + recID);
									
									// add for acknowledgement
									acknowledgementQueue.add("A#" + recID + "#3");
	
									// update record
									if (recID > 0)
										ops.addAll(eventManager.createUpdateRecIdOperation(id, recID));
	
								} catch(Exception e) {
									// print
									if (IEApplication.PRINT_OUTPUT)
										Log.d(LOG_TAG, "Error Parsing Record ID Add Event Sync: "+ e.getLocalizedMessage());
								}
							}
						}
					} // end while
					if(addCursor != null)
						addCursor.close();
					// end try block
				} catch(Exception e) {
					// print
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Error Adding local contact to server " + e.getLocalizedMessage());
				}
				

				// ** Find any Local Updates **
				try {
					// Selects dirty rows that already have a server id; SQLite accepts the postfix
					// form "NOT NULL". Any non-error reply is acknowledged as "U#reply#3", but the
					// row's operation is queued only when the reply equals the id sent. For
					// example, with recId 42 a reply of "42" queues both, while "43" queues only
					// the acknowledgement, and the row still matches this query next time unless
					// something else clears DIRTY.
					Cursor updateCursor = eventProvider.query(CalendarContract.Events.CONTENT_URI, null, 
							CalendarContract.Events.DIRTY + " = 1 AND " + CalendarContract.Events._SYNC_ID + " NOT NULL AND " + CalendarContract.Events.DELETED + " = 0 AND "+ CalendarContract.Events.CALENDAR_ID + " = "+Utility.getCalendarID(mContext), null, null);

					// print
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "updateCursor count: " + updateCursor.getCount());
					
					// if no more results exit
					while(updateCursor.moveToNext()) {
						// get recID
						int recId = updateCursor.getInt(updateCursor.getColumnIndex(CalendarContract.Events._SYNC_ID));
						// get local event ID
						long id = updateCursor.getLong(updateCursor.getColumnIndex(CalendarContract.Events._ID));
						
						// print
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "RawContact ID: " + id + " recID:" + recId);
						
						// create a event from cursor
						IEEvent newEvent = eventManager.createEventFromCursor(updateCursor);
						
						// print
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "newEvent: " + newEvent.toString());
	
						// perform update event to server
						String result = updateEventToServer(baseURL, eventManager.createEventPacket(newEvent, IEEventManager.UPDATING_EVENT), Long.toString(Utility.getHHSyncID(mContext)), Long.toString(recId));
	
						// print
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Updating event to server result: " + result);
						// parse result
						if (result != null) {
							// check if error occured
							if (result.indexOf("ERROR:") < 0) {								
								// add to acknowledgement
								acknowledgementQueue.add("U#" + result + "#3");
	
								// check if results match
								if (result.equalsIgnoreCase(Long.toString(recId))) {
									// go ahead and clear the dirty
									ops.addAll(eventManager.createUpdateRecIdOperation(id, recId));
								}
							}
						}
					} // end while
					if(updateCursor != null)
						updateCursor.close();
				} catch(Exception e) {
					// print
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Exception when Updating local events");
				}
				
				
				// ** Find any local Deletes **
				try {
					// The projection is exactly _SYNC_ID then _ID, so index 0 is the server id and
					// index 1 is the local row id in the calls below.
					Cursor deleteCursor = eventProvider.query(CalendarContract.Events.CONTENT_URI, new String[] { CalendarContract.Events._SYNC_ID, CalendarContract.Events._ID }, 
							CalendarContract.Events.DELETED + " =1" + " AND "+CalendarContract.Events.CALENDAR_ID + " = "+Utility.getCalendarID(mContext), null, null);

					
					// print
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Num Events to delete: "+ deleteCursor.getCount());
	
					// A deleted row with a server id is posted to the delete servlet. Only a reply
					// of exactly "1" (case ignored) queues "D#id#3" and createDeleteOperation for
					// that server id; any other reply leaves the row flagged, so it is retried on
					// the next sync.
					while(deleteCursor.moveToNext()) {
						// A row deleted before its first upload has no server id: it is only removed here
						if (deleteCursor.isNull(0)) {
							// The CALLER_IS_SYNCADAPTER flag, together with the account name and
							// type, makes the calendar provider remove the row outright; without
							// the flag a delete only marks the row DELETED again.
							ops.add(ContentProviderOperation.newDelete(CalendarContract.Events.CONTENT_URI.buildUpon()
									.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
									.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, mContext.getString(R.string.account_name))
									.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, mContext.getString(R.string.account_type))
									.build())
									.withSelection(CalendarContract.Events._ID + " = ?", new String[] { deleteCursor.getString(1) })
									.build());
							// Skips the server call and the acknowledgement, since the server
							// never knew this row.
							continue;
						}
						// get event delete record Id data
						long id = deleteCursor.getLong(deleteCursor.getColumnIndex(CalendarContract.Events._SYNC_ID));
	
						// make connection
						String result = deleteEventFromServer(baseURL, Long.toString(id), Long.toString(Utility.getHHSyncID(mContext)));
						
						// print
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Result of Delete: " + result);
						
						// remove the event if result was successful
						if (result != null && result.equalsIgnoreCase("1")) {
							// add to acknowledgement
							acknowledgementQueue.add("D#" + id + "#3");
							
							// add delete to array
							ops.addAll(eventManager.createDeleteOperation(Long.toString(id), true));
						}
					} // end while
					// close cursor
					if(deleteCursor != null)
						deleteCursor.close();
				} catch(Exception e) {
					// Only logged. Operations already added to ops by rows handled before the
					// exception stay in the list and are still applied below.
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Error querying for deletes: " + e.getMessage());
				}
				
				// ** Apply any pending operations
				// only if context is available
				if (mContext != null) {
					// One batch carries the add, update and delete bookkeeping together, in the
					// order the passes queued it.
					if(ops.size() > 0) {
						// print
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Apply Local Updates/Deletes");
						
						try {
							// Writes go through the content resolver under
							// CalendarContract.AUTHORITY, not through eventProvider; the result
							// array is used only for logging.
							ContentProviderResult[] res = mContext.getContentResolver().applyBatch(CalendarContract.AUTHORITY, ops);
							
							// print
							if (IEApplication.PRINT_OUTPUT)
								Log.d(LOG_TAG, "Results: " + res[0].count);
						} catch (Exception e) {
							if (IEApplication.PRINT_OUTPUT)
								Log.d(LOG_TAG, "applyBatch Local Exception:"+ e.getLocalizedMessage());
						}
					}
				}
				
				// ** Finally notify server of the acknowledged records
				if (acknowledgementQueue.size() > 0) {
					// Acknowledgements are posted only after the local batch has been attempted,
					// in one request for all three passes.
					notifyServerAcknowledgement(baseURL, acknowledgementQueue);
				}
			}
		}
	}
	
	
	/**
	 * Pulls server changes in pages. For example, if the first reply carries sentno 50 and rno
	 * 120, the next request sends Received=50, and paging stops once a reply reports sentno 120.
	 * Each page is applied, acknowledged and announced before the next request. A failed request,
	 * parse or strip ends the loop, and earlier pages stay applied. Because sentNum is reset to 0
	 * here, every sync starts again from the first page.
	 */
	private void getServerEvents() {
		// reset send data to zero
		sentNum = 0;
		totalNum = 0;
		
		// get server url
		String baseURL = Utility.getServerURL(mContext);

		if (baseURL != null && baseURL.length() != 0) {
			// internal var
			int prevTotalNum = -1;
			
			do {
				// reset queues
				acknowledgementQueue.clear();
				// Per-page reset, so each acknowledgement request and notification covers only the
				// current page.
				notificationQueue.clear();
				
				// make connection
				String connectionResults = makeConnection(baseURL, sentNum);
				
				// Null comes from a network error or a decrypt failure in makeConnection.
				if (connectionResults == null) {
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "connectionResults null");
					break;
				}
				
				// strip xml and record numbers
				String eventData = stripEventDataAndRecordNumbers(connectionResults);
				
				// stop if the server total grew since the first page
				if (prevTotalNum == -1)
					prevTotalNum = totalNum;
				else {
					// For example, if the first page reported rno 120 and a later page reports
					// 125, the loop stops without applying that later page. The remaining records
					// are fetched on the next sync from Received=0.
					if (prevTotalNum < totalNum)
						break;
				}
				
				// parse data and apply differences
				if(eventData != null) {
					// parse xml
					ArrayList<ArrayList<IEEvent>> events = parseXML(eventData);
					
					// check for null
					if (events != null) {
						// events to add
						ArrayList<IEEvent> eventsToAdd = events.get(0);
						
						// add events to local calendar from server
						if(!eventsToAdd.isEmpty()) {
							// Each category (index 0 adds, 1 updates, 2 deletes) gets its own
							// operation list and its own batch.
							ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
							// Records the queue length before this category's entries. For
							// example, if there are 5 entries from earlier categories and 3 are
							// appended here, a failing batch clears subList(5, 8) and keeps the
							// first 5.
							int acked = acknowledgementQueue.size();
	
							for (IEEvent anEvent : eventsToAdd) {
								// perform add operation
								ops.addAll(eventManager.createInsertOperation(anEvent, ops.size(), true));
								
								acknowledgementQueue.add("A#" + anEvent.getRecID() + "#3");
								
								// getLocation must not return null here. A subject "Team call"
								// with location "Room 4" yields "Added Team call at Room 4.", and
								// an empty location yields "Added Team call.".
								String location = anEvent.getLocation();
								
								// add notification
								notificationQueue.add("Added " + anEvent.getSubject() + (location.length() > 0? " at " + location + "." : "."));
							}
							
							// only if context is available
							if (mContext != null) {
								try {
									// Adds, updates and deletes are applied as three separate
									// batches; if one fails, the others still run, and only the
									// stored ones are acknowledged below, so the server sends the
									// failed ones again on the next sync.
									mContext.getContentResolver().applyBatch(CalendarContract.AUTHORITY, ops);
								} catch (Exception e) {
									if (IEApplication.PRINT_OUTPUT)
										Log.d(LOG_TAG, "applyBatch Add Exception:"+ e.getLocalizedMessage());
									// Removes only the acknowledgement entries this category
									// added, so the server resends these events.
									acknowledgementQueue.subList(acked, acknowledgementQueue.size()).clear();
								}
							}
						}
						
						// events to update
						ArrayList<IEEvent> eventsToUpdate = events.get(1);
						
						// update events in local calendar from server
						if(!eventsToUpdate.isEmpty()) {
							ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
							// Same index mark as in the add block: a failed update batch clears
							// only the "U#" entries added below.
							int acked = acknowledgementQueue.size();
	
							for (IEEvent anEvent : eventsToUpdate) {
								// print
								if (IEApplication.PRINT_OUTPUT)
									Log.d(LOG_TAG, anEvent.toString());
								// perform update operation
								ops.addAll(eventManager.createUpdateOperation(anEvent, true));
								
								// An update is acknowledged by the server record id that the
								// parsed event carries.
								acknowledgementQueue.add("U#" + anEvent.getRecID() + "#3");
								
								// Same precondition and text format as the add line, using
								// "Updated".
								String location = anEvent.getLocation();
								
								// add notification
								notificationQueue.add("Updated " + anEvent.getSubject() + (location.length() > 0? " at " + location + "." : "."));
							}
							
							// only if context is available
							if (mContext != null) {
								try {
									mContext.getContentResolver().applyBatch(CalendarContract.AUTHORITY, ops);
								} catch (Exception e) {
									if (IEApplication.PRINT_OUTPUT)
										Log.d(LOG_TAG, "applyBatch Update Exception:"+ e.getLocalizedMessage());
									acknowledgementQueue.subList(acked, acknowledgementQueue.size()).clear();
								}
							}
						}
						
						// events to delete
						ArrayList<IEEvent> eventsToDelete = events.get(2);
						
						// delete events from local calendar from server
						if(!eventsToDelete.isEmpty()) {
							// Delete operations are built from the server record id, converted to
							// a string with Integer.toString.
							ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
							int acked = acknowledgementQueue.size();
	
							for (IEEvent anEvent : eventsToDelete) {
								// print
								if (IEApplication.PRINT_OUTPUT)
									Log.d(LOG_TAG, anEvent.toString());
								// perform delete operation
								ops.addAll(eventManager.createDeleteOperation(Integer.toString(anEvent.getRecID()), true));
								
								// Deletes are acknowledged but add no notification line of their
								// own; they are summarised by a count below.
								acknowledgementQueue.add("D#" + anEvent.getRecID() + "#3");
							}
							
							// only if context is available
							if (mContext != null) {
								try {
									mContext.getContentResolver().applyBatch(CalendarContract.AUTHORITY, ops);
								} catch (Exception e) {
									if (IEApplication.PRINT_OUTPUT)
										Log.d(LOG_TAG, "applyBatch Delete Exception:"+ e.getLocalizedMessage());
									// Only the "D#" entries of this page are dropped.
									acknowledgementQueue.subList(acked, acknowledgementQueue.size()).clear();
								}
							}
						}
						
						// check if anything needs to be acknowledged
						if (acknowledgementQueue.size() > 0) {
							// notify server of updates
							notifyServerAcknowledgement(baseURL, acknowledgementQueue);
						}
						
						// check for any notifications
						if (notificationQueue.size() > 0 || eventsToDelete.size() > 0)
						{	
							// print
							if (IEApplication.PRINT_OUTPUT)
								Log.d(LOG_TAG, "New Notifications:");
							
							// One summary line covers all deletes on this page: 1 gives "1 deleted
							// event." and 3 gives "3 deleted events.".
							int deleteCount = eventsToDelete.size();
							
							// setup notification builder
							NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
							.setSmallIcon(R.drawable.ie_logo)
							.setContentTitle("iE Mobile")
							.setContentText("You Have iE Events");
							// get inbox style
							NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
							// The inbox style shows one line per queued add or update, then the
							// delete summary line.
							inboxStyle.setBigContentTitle("iE Event Details:");
							
							// iterate
							for (String notificationStr : notificationQueue) {
								inboxStyle.addLine(notificationStr);
							}
							
							if (deleteCount > 0)
								inboxStyle.addLine(deleteCount + " deleted event" + (deleteCount>1? "s":"")  +".");
							
							// set inbox style
							mBuilder.setStyle(inboxStyle);

							// set navigation backward movement
							Intent resultIntent = new Intent(mContext, TabBarNavActivity.class);
							
							// set default stack
							TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
							// Adds the parent activities declared for TabBarNavActivity, so Back
							// from the opened screen goes through its parents instead of leaving
							// the app.
							stackBuilder.addParentStack(TabBarNavActivity.class);
							stackBuilder.addNextIntent(resultIntent);
							// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
							// across pages and updates its extras.
							PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

							// Auto-cancel dismisses the notification when it is tapped. Because it
							// is posted with the fixed id 10002, each later page replaces the
							// earlier notification instead of adding another.
							mBuilder.setAutoCancel(true);
							mBuilder.setContentIntent(resultPendingIntent);

							// Gets an instance of the NotificationManager service
							NotificationManager mNotificationManager =(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
							// Builds the notification and issues it.
							mNotificationManager.notify(10002, mBuilder.build());
						}
					} else {
						// A null parse result stops paging; this page is not acknowledged.
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Error parsing contactData");
						break;
					}
				} else {
					// Strip failure also stops paging. sentNum may already have been partly
					// updated by the failed strip, but the loop exits anyway.
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "ERROR Striping Data");
					break;
				}
			} while (sentNum < totalNum); // end do while
		}
	}
	
	
	
	/**
	 * Posts the Email, Timestamp and Received parameters, each value encrypted with the same key.
	 * It joins the body lines and decrypts the whole body, returning null on any request or
	 * decrypt exception. This is the only request method that decrypts its reply.
	 */
	private String makeConnection(String _baseURL, int received) {
		String result = "";
		BufferedReader reader = null;

		try {
			HttpPost httpPost = new HttpPost(_baseURL + SERVLET_NAME);

			// The initial capacity of 3 matches the three parameters added.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("Email", Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(mContext))));
			// The pattern puts the AM/PM marker before the 12-hour time, giving the date followed
			// by text such as "PM 03:05:09".
			String timeStamp = Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss");
			nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility.encrypt(Utility.getEncryptionKey(), timeStamp)));
			// add received
			nameValuePairs.add(new BasicNameValuePair("Received", Utility.encrypt(Utility.getEncryptionKey(), String.valueOf(received))));
			
			// set nvp
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// make connection
			HttpResponse response = httpClient.execute(httpPost);
			
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "NVP makeConntection: " + nameValuePairs.toString());

			// InputStreamReader without a charset decodes with the platform default.
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			String line = "";

			// readLine drops line terminators, so a multi-line body becomes one string; the tag
			// searches in stripEventDataAndRecordNumbers work on this joined text.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			result = sb.toString();
			
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Length: " + result.length() + " result: " + result);
		} catch (Exception e) {
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			// The null still reaches the decrypt step below, and any exception there also leaves
			// null.
			result = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// auto decrypt
		try {
			result = Utility.decrypt(Utility.getEncryptionKey(), result);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Joins the queue with commas, for example ["A#57#3", "D#12#3"] becomes "A#57#3,D#12#3", and
	 * posts it with SyncType "3". The reply is only logged and nothing is returned to callers.
	 */
	private void notifyServerAcknowledgement(String _baseURL, ArrayList<String> _queue) {
		String result = "";

		String ackString = "";
		// The last entry gets no trailing comma. An empty queue would give an empty string, but
		// both callers post only when the size is above 0.
		for (int i = 0; i < _queue.size(); i++) {
			if (i == _queue.size() - 1) {
				ackString += _queue.get(i);
			}
			else
				ackString += _queue.get(i) + ",";
		}
		
		// print
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "ackString: " + ackString);
		
		BufferedReader reader = null;

		try {
			// set post object
			HttpPost httpPost = new HttpPost(_baseURL + SERVLET_NOTIFY_SYNC);
			// set nvp for connection
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("Email", Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(mContext))));
			// The whole joined string is encrypted as a single value.
			nameValuePairs.add(new BasicNameValuePair("SyncData", Utility.encrypt(Utility.getEncryptionKey(), ackString)));
			nameValuePairs.add(new BasicNameValuePair("SyncType", Utility.encrypt(Utility.getEncryptionKey(), "3")));
			// add param to post
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// make connection
			HttpResponse response = httpClient.execute(httpPost);

			// The reply body is read only so it can be logged.
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			String line = "";

			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			result = sb.toString();

			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Length: " + result.length() + " result: " + result);
		} catch (Exception e) {
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			result = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// print
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "Ack Result: " + result);
	}

	/**
	 * Returns the raw, undecrypted reply or null on any exception. updateLocalEventsToServer
	 * parses that reply as the new integer record id. The request sends the event packet, a
	 * timestamp and the HHSyncID, with no Email parameter.
	 */
	private String addEventToServer(String _baseURL, String _data, String _hhSyncID) {
		String result = "";
		BufferedReader reader = null;

		try 
		{					
			HttpPost httpPost = new HttpPost(_baseURL + SERVLET_ADD_NAME);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("EventInfo", Utility.encrypt(Utility.getEncryptionKey(), _data)));
			String timeStamp = Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss");
			nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility.encrypt(Utility.getEncryptionKey(), timeStamp)));
			nameValuePairs.add(new BasicNameValuePair("HHSyncID", Utility.encrypt(Utility.getEncryptionKey(), _hhSyncID)));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// make connection
			HttpResponse response = httpClient.execute(httpPost);

			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			String line = "";

			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			result = sb.toString();
			
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Length: " + result.length() + " result: " + result);
		} catch (Exception e) {
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			// With null, the calling add pass skips the row, leaving it unsent for the next sync.
			result = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Sends the same packet, timestamp and HHSyncID as the add request, plus the server RecordID.
	 * The caller expects the raw reply to echo that id.
	 */
	private String updateEventToServer(String _baseURL, String _data, String _hhSyncID, String _recID){
		String result = "";
		BufferedReader reader = null;

		// print
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "_data: " + _data +" HHSyncID: " + _hhSyncID + " _redID: " + _recID);
		
		try {
			HttpPost httpPost = new HttpPost(_baseURL + SERVLET_UPDATE_NAME);

			// Capacity 4 matches the four parameters added.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("EventInfo", Utility.encrypt(Utility.getEncryptionKey(), _data)));
			nameValuePairs.add(new BasicNameValuePair("RecordID", Utility.encrypt(Utility.getEncryptionKey(), _recID)));
			String timeStamp = Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss");
			nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility.encrypt(Utility.getEncryptionKey(), timeStamp)));
			nameValuePairs.add(new BasicNameValuePair("HHSyncID", Utility.encrypt(Utility.getEncryptionKey(), _hhSyncID)));

			// add postData to post
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "NVP update: " + nameValuePairs.toString());
			
			// make connection
			HttpResponse response = httpClient.execute(httpPost);

			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			String line = "";

			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			result = sb.toString();
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Length: " + result.length() + " result: " + result);
		} catch (Exception e) {
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			// With null, the update pass neither acknowledges nor clears the row.
			result = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * _data is the server record id taken from _SYNC_ID. The caller treats only a raw reply of "1"
	 * as success.
	 */
	private String deleteEventFromServer(String _baseURL, String _data, String _hhSyncID) {
		String result = "";
		BufferedReader reader = null;

		try {
			HttpPost httpPost = new HttpPost(_baseURL + SERVLET_DELETE_NAME);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("Email", Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(mContext))));
			nameValuePairs.add(new BasicNameValuePair("RecordID", Utility.encrypt(Utility.getEncryptionKey(), _data)));
			String timeStamp = Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss");
			nameValuePairs.add(new BasicNameValuePair("Timestamp", Utility.encrypt(Utility.getEncryptionKey(), timeStamp)));
			nameValuePairs.add(new BasicNameValuePair("HHSyncID", Utility.encrypt(Utility.getEncryptionKey(), _hhSyncID)));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// make connection
			HttpResponse response = httpClient.execute(httpPost);

			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			String line = "";

			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString();

			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Length: " + result.length() + " result: " + result);
		} catch (Exception e) {
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			result = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	
	/**
	 * Extracts the text between "<E><![CDATA[" and "]]></E>" and sets sentNum and totalNum from
	 * the <sentno> and <rno> tags as side effects. For example,
	 * "<E><![CDATA[<x/>]]></E><sentno>50</sentno><rno>120</rno>" returns "<x/>" with sentNum 50
	 * and totalNum 120. Any exception, such as a missing end tag or a non-numeric count, returns
	 * null.
	 */
	private String stripEventDataAndRecordNumbers(String _xml) {
		String xmlStripped = "";
		try {
			// Only the first occurrence of each marker is used.
			int startIndex = _xml.indexOf("<E><![CDATA[");
			int endIndex = _xml.indexOf("]]></E>");
			xmlStripped = _xml.substring(startIndex + "<E><![CDATA[".length(), endIndex);

			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Event Data:" + xmlStripped);

			// parse from to record numbers
			startIndex = _xml.indexOf("<sentno>");
			endIndex = _xml.indexOf("</sentno>");
			
			// print sent
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Sent"+ _xml.substring(startIndex + "<sentno>".length(), endIndex));
			
			// sentNum is written before totalNum, so a failure parsing <rno> leaves the new
			// sentNum with the old totalNum; getServerEvents stops on the null return in that
			// case.
			sentNum = Integer.parseInt(_xml.substring(startIndex + "<sentno>".length(), endIndex));

			startIndex = _xml.indexOf("<rno>");
			endIndex = _xml.indexOf("</rno>");
			
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "RET: "+ _xml.substring(startIndex + "<rno>".length(), endIndex));
			
			totalNum = Integer.parseInt(_xml.substring(startIndex + "<rno>".length(), endIndex));
			
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "sentNum: " + sentNum + " totalNum: " + totalNum);
		} catch (Exception e) {
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			xmlStripped = null;
		}
		
		// return result
		return xmlStripped;
	}

	/**
	 * getServerEvents reads indices 0, 1 and 2 of the result as adds, updates and deletes, so a
	 * non-null result must hold at least three lists.
	 */
	private ArrayList<ArrayList<IEEvent>> parseXML(String _xml) {
		// print
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "parseXML");

		return ieParser.parseGetAllEventsXML(_xml);
	}

	/**
	 * Returns true only when the whole response body equals "1" (case ignored). A request
	 * exception, or any other body such as "0" or an empty reply, gives false.
	 */
	private boolean canSyncEvents() {
		boolean result = false;
		BufferedReader reader = null;
		String responseString = ""; // default

		String baseURL = Utility.getServerURL(mContext);
		
		// print
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "baseURL: " + baseURL);

		try {
			HttpPost httpPost = new HttpPost(baseURL + SERVLET_CAN_SYNC_EVENTS);
			// set nvp for connection
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("Email", Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(mContext))));

			// add param to post
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "canSyncContacts NVP: " + nameValuePairs.toString());
			// make connection
			HttpResponse response = httpClient.execute(httpPost);

			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			String line = "";

			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			responseString = sb.toString();
			
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Length: " + responseString.length() + " result: " + responseString);
		} catch (Exception e) {
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			// Null here is handled by the check below and yields false.
			responseString = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (responseString != null) {
			if (responseString.equalsIgnoreCase("1")) {
				result = true;
			}
		}

		return result;
	}
	
	/**
	 * Copies non-deleted rows from the app's own Event table into the calendar, then deletes every
	 * row of that table. Each column is copied only when the cursor has it, since getColumnIndex
	 * returns -1 for a missing column. If no rows qualify, nothing is inserted and the old table
	 * is left untouched.
	 */
	private void migrateEvents() {
		// get all events from content provider
		Cursor migrateCursor = mContext.getContentResolver().query(Event.EventTableMetaData.CONTENT_URI, null, "deleted = 0", null, null);
		
		if (migrateCursor != null) {
			// init indexes
			int rec_idIndex = migrateCursor.getColumnIndex("rec_id");
			int subjectIndex = migrateCursor.getColumnIndex("subject");
			int locationIndex = migrateCursor.getColumnIndex("location");
			int all_dayIndex = migrateCursor.getColumnIndex("all_day");
			int s_dateIndex = migrateCursor.getColumnIndex("start_date");
			int e_dateIndex = migrateCursor.getColumnIndex("end_date");
			int timezoneIndex = migrateCursor.getColumnIndex("timezone");
			int statusIndex = migrateCursor.getColumnIndex("status");
			int reminderIndex = migrateCursor.getColumnIndex("reminder");
			int count_boolIndex = migrateCursor.getColumnIndex("count_bool");
			int attendeesIndex = migrateCursor.getColumnIndex("attendees");
			int attendee_countIndex = migrateCursor.getColumnIndex("attendee_count");
			int notesIndex = migrateCursor.getColumnIndex("notes");
		
			// create array to insert new events
			ArrayList<IEEvent> eventsToMigrate = new ArrayList<IEEvent>();
			
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "addCursor count: " + migrateCursor.getCount());
			
			// if no more results exit
			while(migrateCursor.moveToNext()) {
				// create event
				IEEvent newEvent = new IEEvent();
				
				// set data
				if(rec_idIndex != -1) {
					newEvent.setRecID(migrateCursor.getInt(rec_idIndex));
				}
				if(subjectIndex != -1) {
					newEvent.setSubject(migrateCursor.getString(subjectIndex));
				}
				if(locationIndex != -1) {
					newEvent.setLocation(migrateCursor.getString(locationIndex));
				}
				if(all_dayIndex != -1) {
					// Only the stored value 1 counts as all-day; 0 or any other value gives false.
					int val = migrateCursor.getInt(all_dayIndex);
					newEvent.setIsAllDayEvent(val == 1);
				}
				if(s_dateIndex != -1) {
					long s_dateLong = migrateCursor.getLong(s_dateIndex);				
					// Stored epoch milliseconds are turned into the same date-string format the
					// request methods send.
					String s_dateString = Utility.getFormattedDate(new Date(s_dateLong), "yyyy-MM-dd aa hh:mm:ss");				
					newEvent.setStartDate(s_dateString);
				}
				if(e_dateIndex != -1) {
					long e_dateLong = migrateCursor.getLong(e_dateIndex);				
					String e_dateString = Utility.getFormattedDate(new Date(e_dateLong), "yyyy-MM-dd aa hh:mm:ss");								
					newEvent.setEndDate(e_dateString);
				}
				if(timezoneIndex != -1) {
					newEvent.setTimeZone(migrateCursor.getString(timezoneIndex));
				}
				if(statusIndex != -1) {
					newEvent.setStatus(migrateCursor.getString(statusIndex));
				}
				if(reminderIndex != -1) {
					newEvent.setReminder(migrateCursor.getInt(reminderIndex));
				}
				if(count_boolIndex != -1) {
					// As with all_day, only 1 maps to true.
					int val = migrateCursor.getInt(count_boolIndex);
					newEvent.setCountBool(val == 1);
				}
				if(attendeesIndex != -1) {
					newEvent.setAttendees(migrateCursor.getString(attendeesIndex));
				}
				if(attendee_countIndex != -1) {
					newEvent.setAttendeesCount(migrateCursor.getInt(attendee_countIndex));
				}
				if(notesIndex != -1) {
					newEvent.setNotes(migrateCursor.getString(notesIndex));
				}
				
				// add event to events to insert
				eventsToMigrate.add(newEvent);
			}
			
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "eventsToMigrate count: " + eventsToMigrate.size());
			
			// add migrated events to the local calendar
			if(!eventsToMigrate.isEmpty()) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

				// ops.size() gives each event the batch index where its first operation will land.
				for (IEEvent aEvent : eventsToMigrate) {
					// print
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, aEvent.toString());
					// perform add operation
					ops.addAll(eventManager.createInsertOperation(aEvent, ops.size(), true));
				}

				// only if context is available
				if (mContext != null) {
					try {
						// The old-table delete below runs only if this batch returns without
						// throwing. It passes a null selection, so it removes every row, including
						// those flagged deleted that were not migrated.
						mContext.getContentResolver().applyBatch(CalendarContract.AUTHORITY, ops);
						
						// remove all old records
						int count = mContext.getContentResolver().delete(Event.EventTableMetaData.CONTENT_URI.buildUpon().appendQueryParameter("syncadapter", "true").build(), null, null);
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Rows deleted: " + count);
					} catch (Exception e) {
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "applyBatch Exception:"+ e.getLocalizedMessage());
					}
				}
			}
		}
	}
}
