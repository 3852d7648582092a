/*
 * Keeps calendar events for the app's own account in step between the Android calendar provider
 * and a server. Local add, update and delete calls build batches of ContentProviderOperation from
 * the create*Operation builders, apply them to the calendar authority and then ask for a sync of
 * the account. Server work (fetching all events, checking whether events can sync) is handed to
 * the shared IEStateMachine with this object as delegate, and responseReceived reports the outcome
 * to the registered IEUIListener. currentState records which server operation is outstanding, and
 * responseReceived returns it to IDLE_STATE when a task ends. createEventFromCursor reads the same
 * columns the builders write, and createEventPacket encodes an event as the text packet sent for
 * server add, update and delete.
 */
package com.evriria.managers;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.fsm.IEStateMachine;
import com.evriria.listeners.IEEventObject;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;
import com.evriria.listeners.IEUIListener;
import com.evriria.types.IEEvent;
import com.evriria.utility.Utility;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implements IEResponseDelegate so the state machine can call responseReceived when a task it was
 * started with finishes or reports progress.
 */
public class IEEventManager implements IEResponseDelegate {
	private final String LOG_TAG = "IEEventManager";

	/**
	 * Int codes for currentState; ADDING_EVENT, UPDATING_EVENT and DELETING_EVENT also serve as
	 * the _op argument of createEventPacket.
	 */
	public static int IDLE_STATE = -1;
	public static int ADDING_EVENT = 0;
	public static int DELETING_EVENT = 1;
	public static int UPDATING_EVENT = 2;
	public static int GET_ALL_EVENTS = 3;
	public static int CAN_SYNC_EVENT = 4;

	/**
	 * Null until registerIEUIListener is called; every notification in this class checks for null
	 * first, so running without a listener just skips the dialogs.
	 */
	private IEUIListener eventListener = null;
	/**
	 * getAllEvents starts work only while this is IDLE_STATE, so it acts as a guard against
	 * starting a second fetch before a response arrives.
	 */
	private int currentState;	// Current state
	private IEApplication app = null;
	/**
	 * Receives the server record ID when an add or update succeeds; responseReceived sets it back
	 * to null at the end of every call.
	 */
	private IEEvent currentEvent = null;

	/**
	 * A new manager starts idle, so the first getAllEvents call is accepted.
	 */
	public IEEventManager(IEApplication _app) {
		this.app = _app;
		currentState = IDLE_STATE;
	}

	/**
	 * Replaces any listener set before; passing null silences all later notifications.
	 */
	public void registerIEUIListener(IEUIListener _listener) {
		this.eventListener = _listener;
	}

	/**
	 * Applies the insert locally, then requests a sync of the account even when the batch threw,
	 * because a failure is only logged.
	 */
	public void addEvent(IEEvent _event) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// ops is still empty here, so the back-reference index passed is 0, the position the event
		// insert will take in the batch.
		ops.addAll(createInsertOperation(_event, ops.size(), false));

		try {
			// The event insert and its optional reminder insert run as one batch, which is what
			// lets the reminder's back reference resolve to the new event's ID.
			app.getContentResolver().applyBatch("com.android.calendar", ops);
		}
		catch(Exception e) {
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "addEvent Exception:" + e.getLocalizedMessage());
		}

		// The account name and type come from the same string resources the builders append to the
		// provider URIs, so the sync is requested for the account that owns the rows.
		Account account = new Account(app.getString(R.string.account_name), app.getString(R.string.account_type));

		// A new request is skipped while a sync of the account is already running; getIsSyncable
		// is read here only for the log line.
		if(!ContentResolver.isSyncActive(account, "com.android.calendar")) {
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Requesting Events Sync:" + ContentResolver.getIsSyncable(account, "com.android.calendar"));
			Bundle b = new Bundle();
			ContentResolver.requestSync(account, "com.android.calendar", b);
		}
	}

	/**
	 * Same apply-then-sync sequence as addEvent; passing false marks the row DIRTY so the next
	 * sync sends the change to the server.
	 */
	public void updateEvent(IEEvent _event) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.addAll(createUpdateOperation(_event, false));

		try {
			app.getContentResolver().applyBatch("com.android.calendar", ops);
		}
		catch(Exception e) {
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "updateEvent Exception:" + e.getLocalizedMessage());
		}

		Account account = new Account(app.getString(R.string.account_name), app.getString(R.string.account_type));

		if(!ContentResolver.isSyncActive(account, "com.android.calendar")) {
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Requesting Events Sync:" + ContentResolver.getIsSyncable(account, "com.android.calendar"));
			Bundle b = new Bundle();
			ContentResolver.requestSync(account, "com.android.calendar", b);
		}
	}

	/**
	 * Does not remove the row: it sets DELETED to 1 on the row at _eventUri so a later sync can
	 * send the deletion; the URI must name one event row, such as an events URI ending in its row
	 * ID.
	 */
	public void deleteEvent(Uri _eventUri) {
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Deleting Event: " + _eventUri.toString());

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.addAll(createUpdateDeleteFlagOperation(_eventUri, false));

		try {
			app.getContentResolver().applyBatch("com.android.calendar", ops);
		}
		catch(Exception e) {
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "deleteEvent Exception:" + e.getLocalizedMessage());
		}

		Account account = new Account(app.getString(R.string.account_name), app.getString(R.string.account_type));

		if(!ContentResolver.isSyncActive(account, "com.android.calendar")) {
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Requesting Events Sync:" + ContentResolver.getIsSyncable(account, "com.android.calendar"));
			Bundle b = new Bundle();
			ContentResolver.requestSync(account, "com.android.calendar", b);
		}
	}

	/**
	 * Progress and close notifications go to the listener, while the actual fetch runs in the
	 * state machine and finishes in responseReceived; a call made while not idle does nothing at
	 * all, not even the dialog.
	 */
	public void getAllEvents() {
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "getAllEvents");

		// Blocks overlapping fetches: after a fetch starts, currentState stays GET_ALL_EVENTS
		// until responseReceived resets it.
		if(currentState == IEEventManager.IDLE_STATE) {
			// Perform event fetch
			if(eventListener != null) {
				IEEventObject eo = new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG, "Loading Events...", 0);
				eventListener.notifyListener(eo);
			}

			// With no network, listeners get the finished notification (EVENT_TYPE_CLOSE_DIALOG) at
			// once and the state stays IDLE_STATE.
			if(!Utility.hasNetworkConnection(app)) {
				// Error stop
				if(eventListener != null) {
					IEEventObject eo = new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0);
					eventListener.notifyListener(eo);
				}
			}
			else {
				if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Calling state machine");
				IEStateMachine sm = app.getSMInstance();
				// This object is passed as the delegate, so the state machine's result comes back
				// through responseReceived with the server URL as the target.
				sm.setState(IEStateMachine.GET_ALL_EVENTS_STATE, this, Utility.getServerURL(app));
				currentState = IEEventManager.GET_ALL_EVENTS;
			}
		}
	}

	/**
	 * Unlike getAllEvents, there is no idle check here, and with no network the method returns
	 * silently without any dialog.
	 */
	public void canSyncEvents() {
		if(Utility.hasNetworkConnection(app)) {
			if(eventListener != null) {
				// The task gets an empty string instead of a server URL, and currentState becomes
				// CAN_SYNC_EVENT so responseReceived closes this dialog on success.
				IEEventObject eo = new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_DIALOG, "Checking abilit to sync events..", 0);
				eventListener.notifyListener(eo);
			}

			IEStateMachine sm = app.getSMInstance();
			sm.setState(IEStateMachine.CAN_SYNC_EVENTS_STATE, this, "");
			currentState = IEEventManager.CAN_SYNC_EVENT;
		}
	}

	@Override
	public void responseReceived(IETaskResponseObject _taskResponse) {
		// Dispatches on the response type: success is handled according to currentState, every
		// failure type closes the dialog and returns to idle, and a progress update is passed on
		// to the listener without changing currentState.
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "responseReceived(IETaskResponseObject)");

		if(_taskResponse != null) {
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "responseType: " + _taskResponse.getResponseType() + " " + this.currentState);

			// Task finished successfully
			if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_SUCCEEDED) {
				// Add and update share one path: a positive record ID from the server is copied
				// onto currentEvent, and the dialog is closed either way.
				if(currentState == IEEventManager.ADDING_EVENT || currentState == IEEventManager.UPDATING_EVENT) {
					// Post back to event listener
					if(_taskResponse.getRecID() > 0) {
						// A record ID of zero or less is not copied, so the event keeps whatever
						// ID it had.
						if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "RecID: " + _taskResponse.getRecID());

						if(currentEvent != null) {
							currentEvent.setRecID(_taskResponse.getRecID());
						}
					}

					if(eventListener != null) {
						IEEventObject eo = new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0);
						eventListener.notifyListener(eo);
					}
				}
				else if(currentState == IEEventManager.DELETING_EVENT) {
					// The server's delete reply is text in the additional data; for example "1"
					// gives true and closes the dialog, while "0", a non-number or null leaves
					// deleteResult false.
					String result = _taskResponse.getAdditionalData();

					boolean deleteResult = false;

					try {
						// Integer.parseInt throws on null or non-numeric text, and the empty catch
						// just leaves deleteResult false, so no close notification is sent for
						// that reply.
						if(Integer.parseInt(result) == 1) deleteResult = true;
					} catch(Exception e) {

					}

					if(deleteResult) {
						if(eventListener != null) {
							IEEventObject eo = new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0);
							eventListener.notifyListener(eo);
						}
					}
				}
				else if(currentState == IEEventManager.GET_ALL_EVENTS || currentState == IEEventManager.CAN_SYNC_EVENT) {
					// A finished fetch and a finished sync check are reported the same way, by
					// closing the dialog.
					if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "TASK SUCCEEDED GET ALL EVENTS");

					// Post back to event listener
					if(eventListener != null) {
						IEEventObject eo = new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0);
						eventListener.notifyListener(eo);
					}
				}

				// Runs for every TASK_SUCCEEDED response, including one arriving in a state none of
				// the branches above handles.
				this.currentState = IDLE_STATE;
			}
			else if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_FAILED) {
				// Post back to event listener
				if(eventListener != null) {
					// This and each failure type below get the same handling: the listener's
					// dialog is closed and currentState goes back to IDLE_STATE so a new fetch can
					// start.
					IEEventObject eo = new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0);
					eventListener.notifyListener(eo);
				}

				this.currentState = IEEventManager.IDLE_STATE;
			}
			else if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_ERROR_CONNECTING) {
				// Post back to event listener
				if(eventListener != null) {
					IEEventObject eo = new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0);
					eventListener.notifyListener(eo);
				}

				this.currentState = IEEventManager.IDLE_STATE;
			}
			else if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_FAILED_CONNECTING) {
				// Post back to event listener
				if(eventListener != null) {
					IEEventObject eo = new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0);
					eventListener.notifyListener(eo);
				}

				this.currentState = IEEventManager.IDLE_STATE;
			}
			else if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_FAILED_ACKNOWLEDGE) {
				// Post back to event listener
				if(eventListener != null) {
					IEEventObject eo = new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0);
					eventListener.notifyListener(eo);
				}

				this.currentState = IEEventManager.IDLE_STATE;
			}
			else if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_ERROR_ACKNOWLEDGE) {
				// Post back to event listener
				if(eventListener != null) {
					IEEventObject eo = new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0);
					eventListener.notifyListener(eo);
				}

				this.currentState = IEEventManager.IDLE_STATE;
			}
			else if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_PARSING_ERROR) {
				// Post back to event listener
				if(eventListener != null) {
					IEEventObject eo = new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0);
					eventListener.notifyListener(eo);
				}

				this.currentState = IEEventManager.IDLE_STATE;
			}
			// Progress update
			else if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_UPDATE_PROGRESS) {
				if(eventListener != null) {
					// Progress notifications carry the percentage plus sent and total counts from
					// the task; currentState is not reset, so the operation stays marked as
					// running.
					IEEventObject eo = new IEEventObject(IEEventObject.EVENT_TYPE_UPDATE_PROGRESS,
							"Loading Events...", _taskResponse.getProgress(),
							_taskResponse.getSentNum(), _taskResponse.getTotalNum());
					eventListener.notifyListener(eo);
				}
			}
		}

		// These run for every call, including null responses and TASK_UPDATE_PROGRESS updates. Each
		// call clears the current event and resets the state machine to its IDLE_STATE.
		currentEvent = null;
		IEStateMachine sm = app.getSMInstance();
		sm.setState(IEStateMachine.IDLE_STATE, null, "");
	}

	/**
	 * Create Event Packet String
	 * @param _event		IEEvent to encode
	 * @param _op 			Operation to be applied on the event
	 * @return				Packet string, empty for a null event, null for an unknown operation
	 */
	public String createEventPacket(IEEvent _event, int _op) {
		// Fields are wrapped in braces and joined by a fixed separator literal; for example
		// DELETING_EVENT with record ID 42 gives "42", a null event gives "" and an op code that
		// matches no branch leaves the result null.
		String eventPacket = null;
		if(_event == null) return "";

		// Values are concatenated as plain strings, so booleans appear as "true"/"false" and dates
		// are sent in the string format the event already holds.
		if(_op == ADDING_EVENT) {
			// New events send 0 as the record ID. The user ID appears both second and second to
			// last.
			eventPacket = "{0}!@#${" + Utility.getUserID(app) + "}!@#${" + _event.getSubject() + "}!@#${" +
				_event.getLocation() + "}!@#${" + _event.isAllDayEvent() + "}!@#${" + _event.getStartDate() + "}!@#${" +
				_event.getEndDate() + "}!@#${" + _event.getTimeZone() + "}!@#${false}!@#${Busy}!@#${" + _event.getReminder() +
				"}!@#${None}!@#${0}!@#${}!@#${}!@#${}!@#${false}!@#${false}!@#${" + _event.getNotes() + "}!@#${" +
				Utility.getUserID(app) + "}!@#${}";
		}
		else if(_op == UPDATING_EVENT) {
			// Same layout as the add packet, but with the event's record ID first.
			eventPacket = "{" + _event.getRecID() + "}!@#${" + Utility.getUserID(app) + "}!@#${" + _event.getSubject() + "}!@#${" +
				_event.getLocation() + "}!@#${" + _event.isAllDayEvent() + "}!@#${" + _event.getStartDate() + "}!@#${" +
				_event.getEndDate() + "}!@#${" + _event.getTimeZone() + "}!@#${false}!@#${Busy}!@#${" + _event.getReminder() +
				"}!@#${None}!@#${0}!@#${}!@#${}!@#${}!@#${false}!@#${false}!@#${" + _event.getNotes() + "}!@#${" +
				Utility.getUserID(app) + "}!@#${}";
		}
		else if(_op == DELETING_EVENT) {
			eventPacket = String.valueOf(_event.getRecID());
		}

		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "eventPacket:" + eventPacket);

		return eventPacket;
	}

	/**
	 * Inserting an event into the calendar. Note, the isSyncAdapter flag is used here for marking new events as dirty.
	 * @param _event - Event to be inserted
	 * @param _backRefIndex - Back reference Index
	 * @param _isSyncAdapter - Is sync adapter enabled
	 * @return - Operations to apply
	 */
	public ArrayList<ContentProviderOperation> createInsertOperation(IEEvent _event, int _backRefIndex, boolean _isSyncAdapter) {
		// Builds the event insert and, when a reminder is set, a reminder insert that
		// back-references it, which is why the back-reference index must match the insert's
		// position in the caller's batch.
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Inserting Event:" + _event.toString());

		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "isSyncAdapter:" + _isSyncAdapter);

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The event URI always carries the sync-adapter flag with account name and type, which the
		// calendar provider requires before it accepts writes to sync columns such as _SYNC_ID,
		// DIRTY and SYNC_DATA1..6.
		Uri createURI = CalendarContract.Events.CONTENT_URI.buildUpon().
				appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, app.getString(R.string.account_name))
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, app.getString(R.string.account_type))
		.build();

		// Getting Start and End date in millis
		long startDate = 0;
		long endDate = 0;

		// Date strings use the pattern "yyyy-MM-dd aa hh:mm:ss"; all-day dates go through the
		// all-day helper without the event's zone, while timed dates are parsed in the event's own
		// time zone.
		if(_event.isAllDayEvent()) {
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "All Day Start:" + _event.getStartDate());
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "All Day End:" + _event.getEndDate());

			startDate = Utility.getMillisForAllDayDateString(_event.getStartDate(), "yyyy-MM-dd aa hh:mm:ss");
			endDate = Utility.getMillisForAllDayDateString(_event.getEndDate(), "yyyy-MM-dd aa hh:mm:ss");
		}
		else {
			startDate = Utility.getMillisForDateString(_event.getStartDate(), "yyyy-MM-dd aa hh:mm:ss", _event.getTimeZone());
			endDate = Utility.getMillisForDateString(_event.getEndDate(), "yyyy-MM-dd aa hh:mm:ss", _event.getTimeZone());
		}

		// The calendar ID logged here is the same one written into CALENDAR_ID below.
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Cal ID:" + Utility.getCalendarID(app));
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Start Date:" + _event.getStartDate() + " " + startDate);
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "End Date:" + _event.getEndDate() + " " + endDate);
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "TZ:" + _event.getTimeZone() + " All Day:" + _event.isAllDayEvent());
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Reminder::" + _event.getReminder());

		// A record ID of 0 stores a null _SYNC_ID, marking an event the server has not assigned
		// yet; all-day events are stored with zone "UTC"; the SYNC_DATA1..6 columns hold notes,
		// status, reminder, count flag, attendees and attendee count, which createEventFromCursor
		// reads back.
		ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(createURI)
				.withValue(CalendarContract.Events._SYNC_ID, (_event.getRecID() == 0 ? null : Integer.valueOf(_event.getRecID())))
				.withValue(CalendarContract.Events.TITLE, _event.getSubject())
				.withValue(CalendarContract.Events.EVENT_LOCATION, _event.getLocation())
				.withValue(CalendarContract.Events.ALL_DAY, (_event.isAllDayEvent() ? 1 : 0))
				.withValue(CalendarContract.Events.DTSTART, startDate)
				.withValue(CalendarContract.Events.DTEND, endDate)
				.withValue(CalendarContract.Events.CALENDAR_ID, Utility.getCalendarID(app))
				.withValue(CalendarContract.Events.EVENT_TIMEZONE, (_event.isAllDayEvent()? "UTC" : _event.getTimeZone()))
				.withValue(CalendarContract.Events.DIRTY, (_isSyncAdapter ? "0" : "1"))
				.withValue(CalendarContract.Events.HAS_ALARM, (_event.getReminder() >= 0 ? 1 : 0))
				.withValue(CalendarContract.Events.DELETED, 0)
				.withValue(CalendarContract.Events.SYNC_DATA1, _event.getNotes())
				.withValue(CalendarContract.Events.SYNC_DATA2, _event.getStatus())
				.withValue(CalendarContract.Events.SYNC_DATA3, Integer.toString(_event.getReminder()))
				.withValue(CalendarContract.Events.SYNC_DATA4, (_event.getCountBool() ? "1" : "0"))
				.withValue(CalendarContract.Events.SYNC_DATA5, _event.getAttendees())
				.withValue(CalendarContract.Events.SYNC_DATA6, Integer.toString(_event.getAttendeesCount()));
		ops.add(op.build());	// ops.size() == 1

		// Adding reminder
		if(_event.getReminder() >= 0) {
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Adding Reminder");
			// The reminder's EVENT_ID comes from the result of the operation at _backRefIndex in
			// the final batch, so callers must pass the position the event insert will occupy in
			// that batch. addEvent passes 0 because the insert is the first operation.
			ops.add(ContentProviderOperation.newInsert(CalendarContract.Reminders.CONTENT_URI.buildUpon()
					.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter ? "true" : "false"))
					.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, app.getString(R.string.account_name))
					.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, app.getString(R.string.account_type))
					.build())
					.withValueBackReference(CalendarContract.Reminders.EVENT_ID, _backRefIndex)
					.withValue(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
					.withValue(CalendarContract.Reminders.MINUTES, _event.getReminder()/60)
					.build());
		}

		return ops;
    }

	/**
	 * Updating an event in the calendar. Note, the isSyncAdapter flag is used here for marking events as dirty.
	 * @param _event - Event to be updated
	 * @param _isSyncAdapter - Is sync adapter enabled
	 * @return - Operations to apply
	 */
	public ArrayList<ContentProviderOperation> createUpdateOperation(IEEvent _event, boolean _isSyncAdapter) {
		// Locates the event row, rewrites all its columns, then makes the Reminders table agree
		// with the event's reminder value by updating, inserting or deleting reminder rows.
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "createUpdateOpertion");

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Uri updateURI = CalendarContract.Events.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, app.getString(R.string.account_name))
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, app.getString(R.string.account_type))
				.build();

		// Getting Start and End date in millis
		long startDate = 0;
		long endDate = 0;

		if(_event.isAllDayEvent()) {
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "All Day Start:" + _event.getStartDate());
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "All Day End:" + _event.getEndDate());

			startDate = Utility.getMillisForAllDayDateString(_event.getStartDate(), "yyyy-MM-dd aa hh:mm:ss");
			endDate = Utility.getMillisForAllDayDateString(_event.getEndDate(), "yyyy-MM-dd aa hh:mm:ss");
		}
		else {
			startDate = Utility.getMillisForDateString(_event.getStartDate(), "yyyy-MM-dd aa hh:mm:ss", _event.getTimeZone());
			endDate = Utility.getMillisForDateString(_event.getEndDate(), "yyyy-MM-dd aa hh:mm:ss", _event.getTimeZone());
		}

		// The record ID shown in the log is the server ID stored in _SYNC_ID, so a synced event is
		// matched by the server's identity rather than by the local row number.
		String selection = CalendarContract.Events._SYNC_ID + " = ?";
		String[] selectionArgs = { Integer.toString(_event.getRecID()) };
		// An event the server hasn't seen yet has no _SYNC_ID, so it is found by its own row
		if(_event.getRecID() == 0) {
			selection = CalendarContract.Events._ID + " = ?";
			selectionArgs = new String[] { Integer.toString(_event.getAndroidEventID()) };
		}

		// Look up the local event ID
		int eventID = 0;
		try {
			// The local _ID is needed because reminder rows refer to events by _ID; if the query
			// returns null or throws, the catch logs it and eventID stays 0.
			Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
						new String[] { CalendarContract.Events._ID },
						selection, selectionArgs, null);

			if(IEApplication.PRINT_OUTPUT) if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "cursor count: " + c.getCount());

			// When more than one row matches, the first row's _ID is used.
			if(c.moveToFirst()) {
				eventID = c.getInt(c.getColumnIndex(CalendarContract.Events._ID));
				if(IEApplication.PRINT_OUTPUT) if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "update event ID:" + eventID);
			}

			c.close();
		}
		catch(Exception e) {
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Error creating update cursor: " + e.getLocalizedMessage());
		}

		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Update TZ:" + _event.getTimeZone() + " All Day:" + _event.isAllDayEvent());

		// The update writes the same columns as an insert; setting DELETED to 0 also clears a
		// deletion flag that deleteEvent may have set on the row.
		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(updateURI)
				.withSelection(selection, selectionArgs)
				.withValue(CalendarContract.Events._SYNC_ID, (_event.getRecID() == 0 ? null : Integer.valueOf(_event.getRecID())))
				.withValue(CalendarContract.Events.TITLE, _event.getSubject())
				.withValue(CalendarContract.Events.EVENT_LOCATION, _event.getLocation())
				.withValue(CalendarContract.Events.ALL_DAY, (_event.isAllDayEvent() ? 1 : 0))
				.withValue(CalendarContract.Events.DTSTART, startDate)
				.withValue(CalendarContract.Events.DTEND, endDate)
				.withValue(CalendarContract.Events.CALENDAR_ID, Utility.getCalendarID(app))
				.withValue(CalendarContract.Events.EVENT_TIMEZONE, (_event.isAllDayEvent()? "UTC" : _event.getTimeZone()))
				.withValue(CalendarContract.Events.DIRTY, (_isSyncAdapter ? "0" : "1"))
				.withValue(CalendarContract.Events.HAS_ALARM, (_event.getReminder() >= 0 ? 1 : 0))
				.withValue(CalendarContract.Events.DELETED, 0)
				.withValue(CalendarContract.Events.SYNC_DATA1, _event.getNotes())
				.withValue(CalendarContract.Events.SYNC_DATA2, _event.getStatus())
				.withValue(CalendarContract.Events.SYNC_DATA3, Integer.toString(_event.getReminder()))
				.withValue(CalendarContract.Events.SYNC_DATA4, (_event.getCountBool() ? "1" : "0"))
				.withValue(CalendarContract.Events.SYNC_DATA5, _event.getAttendees())
				.withValue(CalendarContract.Events.SYNC_DATA6, Integer.toString(_event.getAttendeesCount()));
		ops.add(op.build());

		// Update reminders
		if(_event.getReminder() >= 0) {
			// Check if Reminder is already there
			String reminderSelection = CalendarContract.Reminders.EVENT_ID + " = ?";
			// When the event row was not found, eventID is 0 and the reminder lookup searches for
			// EVENT_ID 0.
			String[] reminderSelectionArgs = { Integer.toString(eventID) };

			boolean updateReminder = false;

			// Check whether the event already has a reminder
			try {
				Cursor c = app.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI,
						new String[] { CalendarContract.Reminders._ID },
						reminderSelection, reminderSelectionArgs, null);

				if(IEApplication.PRINT_OUTPUT) if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "reminder cursor count: " + c.getCount());

				// Any row at all counts as an existing reminder; its contents are not examined.
				if(c.moveToFirst()) {
					updateReminder = true;

					if(IEApplication.PRINT_OUTPUT) if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "update Reminder:" + updateReminder);
				}

				c.close();
			}
			catch(Exception e) {
				if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Error creating update cursor: " + e.getLocalizedMessage());
			}

			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Updating Reminder:" + _event.getReminder() + "," + _event.getAndroidEventID());

			// An existing reminder row for the event is updated in place. Otherwise a new one is
			// inserted, which keeps the event at one reminder as long as this path is used; with no
			// local event found there is nothing to hang it on.
			if(updateReminder) {
				if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Updating Reminder:" + updateReminder);

				// The update uses the EVENT_ID selection, so every reminder row of the event gets
				// the same method and minutes.
				ops.add(ContentProviderOperation.newUpdate(CalendarContract.Reminders.CONTENT_URI.buildUpon()
						.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter ? "true" : "false"))
						.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, app.getString(R.string.account_name))
						.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, app.getString(R.string.account_type))
						.build())
						.withSelection(reminderSelection, reminderSelectionArgs)
						.withValue(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
						.withValue(CalendarContract.Reminders.MINUTES, _event.getReminder()/60)
						.build());
			}
			else if(eventID != 0) {
				// The insert uses the local row ID found above directly, because the event already
				// exists and no back reference is needed.
				if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Inserting Reminder:" + updateReminder);

				ops.add(ContentProviderOperation.newInsert(CalendarContract.Reminders.CONTENT_URI.buildUpon()
						.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter ? "true" : "false"))
						.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, app.getString(R.string.account_name))
						.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, app.getString(R.string.account_type))
						.build())
						.withValue(CalendarContract.Reminders.EVENT_ID, eventID)
						.withValue(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
						.withValue(CalendarContract.Reminders.MINUTES, _event.getReminder()/60)
						.build());
			}
		}
		else {
			// No reminder (-1): the event keeps no Reminders row, as an add leaves it
			ops.add(ContentProviderOperation.newDelete(CalendarContract.Reminders.CONTENT_URI.buildUpon()
					.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter ? "true" : "false"))
					.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, app.getString(R.string.account_name))
					.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, app.getString(R.string.account_type))
					.build())
					.withSelection(CalendarContract.Reminders.EVENT_ID + " = ?", new String[] { Integer.toString(eventID) })
					.build());
		}

		return ops;
    }

	/**
	 * Deleting an event from the calendar
	 * @param _recID - Record ID of the event to be deleted
	 * @param _isSyncAdapter - Is sync adapter enabled
	 * @return - Operations to apply
	 */
	public ArrayList<ContentProviderOperation> createDeleteOperation(String _recID, boolean _isSyncAdapter) {
		// Removes the event rows whose _SYNC_ID equals the given server record ID, so it applies
		// only to events that have one.
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "createDeleteOperation");

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Uri deleteURI = CalendarContract.Events.CONTENT_URI;

		// With the sync-adapter flag the provider removes the row outright; without it the call
		// goes through as an ordinary app delete on the plain events URI.
		if(_isSyncAdapter) {
			deleteURI = CalendarContract.Events.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, app.getString(R.string.account_name))
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, app.getString(R.string.account_type))
				.build();
		}

		String selection = CalendarContract.Events._SYNC_ID + " = ?";
		String[] selectionArgs = { _recID };

		ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(deleteURI)
				.withSelection(selection, selectionArgs);
		ops.add(op.build());	// ops.size() == 1

		return ops;
    }

	/**
	 * Update Event deleted flag so that we can sync it later
	 * @param _localDeleteUri - URI of the event to delete
	 * @param _isSyncAdapter - Is sync adapter enabled
	 * @return - Operations to apply
	 */
	public ArrayList<ContentProviderOperation> createUpdateDeleteFlagOperation(Uri _localDeleteUri, boolean _isSyncAdapter) {
		// The flag update is sent as a sync adapter on the row's own URI, with account name and
		// type added so the provider accepts it.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Uri updateURI = _localDeleteUri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, app.getString(R.string.account_name))
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, app.getString(R.string.account_type))
				.build();

		// getPathSegments().get(1) expects a URI of at least two path segments such as one ending
		// in "events/17", where it gives "17"; shorter URIs would throw when logging is on.
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "createUpdateDeleteFlagOperation: " + updateURI.toString() + " id:" + updateURI.getPathSegments().get(1));

		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(updateURI)
				.withValue(CalendarContract.Events.DELETED, 1);
		ops.add(op.build());

		return ops;
    }

	/**
	 * Update Record ID of an event
	 * @param _rawID - Event row ID
	 * @param _recID - Event server ID
	 * @return - Operations to apply
	 */
	public ArrayList<ContentProviderOperation> createUpdateRecIdOperation(long _rawID, int _recID) {
		// Links a local row to the server record: for example row 17 and record 532 sets _SYNC_ID
		// 532 on the row with _ID 17 and clears DIRTY, so the row no longer counts as an unsent
		// change.
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "createUpdateSrcIdOperation: " + _rawID + " recID: " + _recID);

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		Uri updateURI = CalendarContract.Events.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, app.getString(R.string.account_name))
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, app.getString(R.string.account_type))
				.build();

		ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(updateURI)
				.withSelection(CalendarContract.Events._ID + " =?", new String[] { Long.toString(_rawID)})
				.withValue(CalendarContract.Events._SYNC_ID, _recID)
				.withValue(CalendarContract.Events.DIRTY, 0);
		ops.add(op.build());

		return ops;
    }

	/**
	 * Create Event from Cursor
	 * @param _c	Cursor positioned on an event row
	 * @return		Event built from the available columns
	 */
	public IEEvent createEventFromCursor(Cursor _c) {
		// Each getColumnIndex result is -1 when the cursor's projection lacks that column, and
		// every field below is set only when its index is not -1, so a narrow projection yields a
		// partly filled event; the cursor must already be positioned on a row.
		int androidRecIDCol = _c.getColumnIndex(CalendarContract.Events._ID);
		int recIDCol = _c.getColumnIndex(CalendarContract.Events._SYNC_ID);
		int subCol = _c.getColumnIndex(CalendarContract.Events.TITLE);
		int locCol = _c.getColumnIndex(CalendarContract.Events.EVENT_LOCATION);
		int allDayCol = _c.getColumnIndex(CalendarContract.Events.ALL_DAY);
		int startCol = _c.getColumnIndex(CalendarContract.Events.DTSTART);
		int endCol = _c.getColumnIndex(CalendarContract.Events.DTEND);
		int tzCol = _c.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE);
		int notesCol = _c.getColumnIndex(CalendarContract.Events.SYNC_DATA1);
		int statusCol = _c.getColumnIndex(CalendarContract.Events.SYNC_DATA2);
		int reminderCol = _c.getColumnIndex(CalendarContract.Events.SYNC_DATA3);
		int countBoolCol = _c.getColumnIndex(CalendarContract.Events.SYNC_DATA4);
		int attendeesCol = _c.getColumnIndex(CalendarContract.Events.SYNC_DATA5);
		int attendeesCountCol = _c.getColumnIndex(CalendarContract.Events.SYNC_DATA6);

		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "createEventFromCursor");

		IEEvent newEvent = new IEEvent();

		if(androidRecIDCol != -1) {
			newEvent.setAndroidEventID(_c.getInt(androidRecIDCol));
		}

		if(recIDCol != -1) {
			newEvent.setRecID(_c.getInt(recIDCol));
		}

		if(subCol != -1) {
			newEvent.setSubject(_c.getString(subCol));
		}

		if(locCol != -1) {
			newEvent.setLocation(_c.getString(locCol));
		}

		// The all-day flag is read before the dates because it decides how they are formatted.
		if(allDayCol != -1) {
			int val = _c.getInt(allDayCol);

			newEvent.setIsAllDayEvent((val == 1));
		}

		if(startCol != -1) {
			// DTSTART is read as epoch milliseconds before it is turned back into a date string.
			long start = _c.getLong(startCol);
			// DTSTART is epoch milliseconds. It is formatted back into the same pattern the insert
			// and update paths parse, so a round trip keeps one string format.
			// All-day events are stored at UTC midnight, so they are formatted in UTC; timed events
			// in their own zone, the zone the insert and update paths parse them in.
			String str = newEvent.isAllDayEvent() ? Utility.getFormattedAllDayDate(new Date(start), "yyyy-MM-dd aa hh:mm:ss") : Utility.getFormattedDate(new Date(start), "yyyy-MM-dd aa hh:mm:ss", _c.getString(tzCol));

			newEvent.setStartDate(str);
		}

		if(endCol != -1) {
			long end = _c.getLong(endCol);
			String str = newEvent.isAllDayEvent() ? Utility.getFormattedAllDayDate(new Date(end), "yyyy-MM-dd aa hh:mm:ss") : Utility.getFormattedDate(new Date(end), "yyyy-MM-dd aa hh:mm:ss", _c.getString(tzCol));

			newEvent.setEndDate(str);
		}

		if(tzCol != -1) {
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "createEventFromCursor TZ:" + _c.getString(tzCol));
			newEvent.setTimeZone(_c.getString(tzCol));
		}

		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Before Status");

		if(statusCol != -1) {
			newEvent.setStatus(_c.getString(statusCol));
		}

		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "reminderCol:" + reminderCol);


		// SYNC_DATA3 holds the reminder written as text by Integer.toString, and it is read back
		// as an int in seconds; createInsertOperation and createUpdateOperation convert it to
		// minutes only when writing reminder rows.
		if(reminderCol != -1) {
			newEvent.setReminder(_c.getInt(reminderCol));
		}

		if(countBoolCol != -1) {
			// SYNC_DATA4 is written as "1" or "0", so 1 maps to true and any other value to false.
			int val = _c.getInt(countBoolCol);
			newEvent.setCountBool((val == 1));
		}

		if(attendeesCol != -1) {
			newEvent.setAttendees(_c.getString(attendeesCol));
		}

		// The attendee count comes from SYNC_DATA6, stored as text by Integer.toString in the
		// insert and update builders.
		if(attendeesCountCol != -1) {
			newEvent.setAttendeesCount(_c.getInt(attendeesCountCol));
		}

		// Notes come from SYNC_DATA1, the column the insert and update builders fill from
		// getNotes.
		if(notesCol != -1) {
			newEvent.setNotes(_c.getString(notesCol));
		}

		return newEvent;
	}
}
