/*
 * Translates a requested state into one network task and starts it, and relays progress
 * notifications to at most one UI listener. A caller picks a public state constant and calls
 * setState with a response delegate and string arguments. setState records the state and maps it
 * to a private event id. fireEvent then builds the matching task, attaches the delegate and
 * executes it, adding the handset sync id or server URL where the task needs them. Tasks report
 * back through the delegate, while notifyListener forwards event objects to whatever listener
 * registerIEUIListener last stored.
 */
package com.evriria.fsm;

import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.listeners.IEEventObject;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IEStateMachineListener;
import com.evriria.listeners.IEUIListener;
import com.evriria.networktasks.AddCallTask;
import com.evriria.networktasks.AddContactTask;
import com.evriria.networktasks.AddEventTask;
import com.evriria.networktasks.CanSyncCallsTask;
import com.evriria.networktasks.CanSyncContactsTask;
import com.evriria.networktasks.CanSyncEventsTask;
import com.evriria.networktasks.CheckLicenseTask;
import com.evriria.networktasks.DeleteAllCallsTask;
import com.evriria.networktasks.DeleteAllContactsTask;
import com.evriria.networktasks.DeleteAllEventsTask;
import com.evriria.networktasks.DeleteCallTask;
import com.evriria.networktasks.DeleteContactTask;
import com.evriria.networktasks.DeleteEventTask;
import com.evriria.networktasks.GetAddressInfoTask;
import com.evriria.networktasks.GetAllAddressesTask;
import com.evriria.networktasks.GetAllCallsTask;
import com.evriria.networktasks.GetAllEventsTask;
import com.evriria.networktasks.GetAllNotesTask;
import com.evriria.networktasks.GetKindsTask;
import com.evriria.networktasks.GetMorePhoneNumbersTask;
import com.evriria.networktasks.GetServerCAETask;
import com.evriria.networktasks.SearchServerTask;
import com.evriria.networktasks.UpdateCallKindTask;
import com.evriria.networktasks.UpdateCallNotesTask;
import com.evriria.networktasks.UpdateCallStatusTask;
import com.evriria.networktasks.UpdateCallTask;
import com.evriria.networktasks.UpdateContactTask;
import com.evriria.networktasks.UpdateEventTask;
import com.evriria.utility.Utility;

/**
 * Maps each state to an event and launches the matching network task,
 * forwarding task notifications to the registered UI listener.
 */
public class IEStateMachine implements IEStateMachineListener {

	/**
	 * Tag used for every debug log line here; logging happens only when IEApplication.PRINT_OUTPUT
	 * is true.
	 */
	public final static String LOG_TAG = "IEStateMachine";
	
	/**
	 * Equals the default value of an int field, so getState reports this state until setState is
	 * first called; setState launches nothing for it.
	 */
	public static final int IDLE_STATE = 0;

	/**
	 * Public state codes that callers pass to setState. They are matched by value in setState's
	 * switch, so declaration order has no effect, for example INITIAL_LAUNCH_CONTACTS is 27
	 * although it is declared last.
	 */
	public static final int GET_ALL_EVENTS_STATE = 1;
	public static final int GET_ALL_CALLS_STATE = 2;
	public static final int GET_ALL_CONTACTS_STATE = 3;
	public static final int CAN_SYNC_EVENTS_STATE = 4;
	public static final int ADD_EVENT_STATE = 5;
	public static final int DELETE_EVENT_STATE = 6;
	public static final int UPDATE_EVENT_STATE = 7;
	public static final int ADD_CONTACT_STATE = 8;
	public static final int DELETE_CONTACT_STATE = 9;
	public static final int UPDATE_CONTACT_STATE = 10;
	public static final int CAN_SYNC_CONTACTS_STATE = 11;
	public static final int ADD_CALL_STATE = 12;
	public static final int DELETE_CALL_STATE = 13;
	public static final int UPDATE_CALL_STATE = 14;
	public static final int CAN_SYNC_CALLS_STATE = 15;
	public static final int GET_MORE_PHONE_NUMS_STATE = 16;
	public static final int GET_ALL_NOTES_STATE = 17;
	public static final int UPDATE_CALL_KIND_STATE = 18;
	public static final int UPDATE_CALL_STATUS_STATE = 19;
	public static final int UPDATE_CALL_NOTES_STATE = 20;
	public static final int GET_KINDS_STATE = 21;
	public static final int GET_SERVER_CAE_STATE = 22;
	public static final int INITIAL_LAUNCH_LICENSE_CHECK = 23;
	public static final int INITIAL_LAUNCH_CALLS = 24;
	public static final int INITIAL_LAUNCH_EVENTS = 25;
	/**
	 * setState has no branch for this value, so passing it only records it as the current state
	 * and starts no task.
	 */
	public static final int INITIAL_LAUNCH_REQUEST_CONTACTS = 26;
	public static final int SEARCH_SERVER_STATE = 28;
	public static final int GET_ADDRESS_INFO_STATE = 29;
	public static final int DELETE_ALL_CALLS_STATE = 30;
	public static final int DELETE_ALL_EVENTS_STATE = 31;
	public static final int DELETE_ALL_CONTACTS_STATE = 32;
	public static final int INITIAL_LAUNCH_CONTACTS = 27;

	
	/**
	 * Private event ids that only fireEvent switches on. They are numbered separately from the
	 * states, for example SEARCH_SERVER_STATE is 28 but maps to event 27, so a state constant must
	 * never be handed to fireEvent directly.
	 */
	private final int GET_ALL_EVENTS_EVENT = 0;
	private final int GET_ALL_CALLS_EVENT = 1;
	private final int GET_ALL_CONTACTS_EVENT = 2;
	private final int CAN_SYNC_EVENTS_EVENT = 3;
	private final int ADD_EVENT_EVENT = 4;
	private final int DELETE_EVENT_EVENT = 5;
	private final int UPDATE_EVENT_EVENT = 6;
	private final int ADD_CONTACT_EVENT = 7;
	private final int DELETE_CONTACT_EVENT = 8;
	/**
	 * Ids only need to be distinct within this group, so the jump from 8 to 10 has no effect on
	 * dispatch.
	 */
	private final int UPDATE_CONTACT_EVENT = 10;
	private final int CAN_SYNC_CONTACTS_EVENT = 11;
	private final int ADD_CALL_EVENT = 12;
	private final int DELETE_CALL_EVENT = 13;	
	private final int UPDATE_CALL_EVENT = 14;
	private final int CAN_SYNC_CALLS_EVENT = 15;	
	private final int GET_MORE_PHONE_NUMS_EVENT = 16;	
	private final int GET_ALL_NOTES_EVENT = 17;	
	private final int UPDATE_CALL_KIND_EVENT = 18;	
	private final int UPDATE_CALL_STATUS_EVENT = 19;
	private final int UPDATE_CALL_NOTES_EVENT = 20;
	private final int GET_KINDS_EVENT = 21;
	private final int GET_SERVER_CAE_EVENT = 22;
	/**
	 * The initial-launch ids start the same task classes as their ordinary counterparts, except
	 * that license checking has no other entry point.
	 */
	private final int IL_LICENSE_CHECK = 23;
	private final int IL_CALLS = 24;
	private final int IL_EVENTS = 25;
	private final int IL_CONTACTS = 26;
	private final int SEARCH_SERVER_EVENT = 27;
	private final int GET_ADDRESS_INFO_EVENT = 28;
	private final int DELETE_ALL_CALLS_EVENT = 29;
	private final int DELETE_ALL_EVENTS_EVENT = 30;
	private final int DELETE_ALL_CONTACTS_EVENT = 31;

	
	
	/**
	 * Last state passed to setState; it is not reset when the launched task finishes.
	 */
	private int currentState;
	/**
	 * Passed to most tasks and used for sync id, server URL and manager lookups, so it must be
	 * non-null before any task-launching state is set.
	 */
	private IEApplication app;
	/**
	 * Holds a single listener; registering another replaces it, and notifications arriving while
	 * it is null are only logged.
	 */
	private IEUIListener listener = null;
	
	public IEStateMachine(IEApplication _app){
		app = _app;
		
	}
	
	public int getState(){
		return currentState;
	}
	
	/**
	 * Stores the new state, then for a recognised state fires exactly one event with the same
	 * delegate and arguments. An unrecognised value still becomes the current state but launches
	 * nothing. How many _data strings are required depends on the event; see fireEvent.
	 */
	public void setState(int _state, IEResponseDelegate _delegate, String... _data){
		
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"Changing state from "+currentState+" to "+_state);
		
		// Assigned before dispatch, so getState already returns the new value while the task is
		// being created.
		currentState = _state;
		
		switch(currentState){
			case GET_ALL_EVENTS_STATE:
				fireEvent(GET_ALL_EVENTS_EVENT,_delegate,_data);
				break;
			case GET_ALL_CALLS_STATE:
				fireEvent(GET_ALL_CALLS_EVENT,_delegate,_data);
				break;
			case GET_ALL_CONTACTS_STATE:
				fireEvent(GET_ALL_CONTACTS_EVENT,_delegate,_data);
				break;
			case CAN_SYNC_EVENTS_STATE:
				fireEvent(CAN_SYNC_EVENTS_EVENT,_delegate,_data);
				break;
			case ADD_EVENT_STATE:
				fireEvent(ADD_EVENT_EVENT,_delegate,_data);
				break;
			case DELETE_EVENT_STATE:
				fireEvent(DELETE_EVENT_EVENT,_delegate,_data);
				break;
			case UPDATE_EVENT_STATE:
				fireEvent(UPDATE_EVENT_EVENT,_delegate,_data);
				break;
			case ADD_CONTACT_STATE:
				fireEvent(ADD_CONTACT_EVENT,_delegate,_data);
				break;
			case DELETE_CONTACT_STATE:
				fireEvent(DELETE_CONTACT_EVENT,_delegate,_data);
				break;
			case UPDATE_CONTACT_STATE:
				fireEvent(UPDATE_CONTACT_EVENT,_delegate,_data);
				break;
			case CAN_SYNC_CONTACTS_STATE:
				fireEvent(CAN_SYNC_CONTACTS_EVENT,_delegate,_data);
				break;
			case ADD_CALL_STATE:
				fireEvent(ADD_CALL_EVENT,_delegate,_data);
				break;
			case DELETE_CALL_STATE:
				fireEvent(DELETE_CALL_EVENT,_delegate,_data);
				break;
			case UPDATE_CALL_STATE:
				fireEvent(UPDATE_CALL_EVENT,_delegate,_data);
				break;
			case CAN_SYNC_CALLS_STATE:
				fireEvent(CAN_SYNC_CALLS_EVENT,_delegate,_data);
				break;
			case GET_MORE_PHONE_NUMS_STATE:
				fireEvent(GET_MORE_PHONE_NUMS_EVENT,_delegate,_data);
				break;
			case GET_ALL_NOTES_STATE:
				fireEvent(GET_ALL_NOTES_EVENT,_delegate,_data);
				break;
			case UPDATE_CALL_KIND_STATE:
				fireEvent(UPDATE_CALL_KIND_EVENT,_delegate,_data);
				break;
			case UPDATE_CALL_STATUS_STATE:
				fireEvent(UPDATE_CALL_STATUS_EVENT,_delegate,_data);
				break;
			case UPDATE_CALL_NOTES_STATE:
				fireEvent(UPDATE_CALL_NOTES_EVENT,_delegate,_data);
				break;
			case GET_KINDS_STATE:
				fireEvent(GET_KINDS_EVENT,_delegate,_data);
				break;
			case GET_SERVER_CAE_STATE:
				fireEvent(GET_SERVER_CAE_EVENT,_delegate,_data);
				break;
			case INITIAL_LAUNCH_LICENSE_CHECK:
				fireEvent(IL_LICENSE_CHECK,_delegate,_data);
				break;
			case INITIAL_LAUNCH_CALLS:
				fireEvent(IL_CALLS,_delegate,_data);
				break;
			case INITIAL_LAUNCH_EVENTS:
				fireEvent(IL_EVENTS,_delegate,_data);
				break;
			case INITIAL_LAUNCH_CONTACTS:
				fireEvent(IL_CONTACTS,_delegate,_data);
				break;
			case SEARCH_SERVER_STATE:
				fireEvent(SEARCH_SERVER_EVENT,_delegate,_data);
				break;
			case GET_ADDRESS_INFO_STATE:
				fireEvent(GET_ADDRESS_INFO_EVENT,_delegate,_data);
				break;
			case DELETE_ALL_CALLS_STATE:
				fireEvent(DELETE_ALL_CALLS_EVENT,_delegate,_data);
				break;
			case DELETE_ALL_EVENTS_STATE:
				fireEvent(DELETE_ALL_EVENTS_EVENT,_delegate,_data);
				break;
			case DELETE_ALL_CONTACTS_STATE:
				fireEvent(DELETE_ALL_CONTACTS_EVENT,_delegate,_data);
				break;
		}


	}
	/**
	 * Builds a fresh task on every call, gives it the caller's delegate and executes it. Indexed
	 * cases need enough _data elements or Java throws ArrayIndexOutOfBoundsException before the
	 * task starts. For example, ADD_EVENT with _data {"x"} executes ("x", syncId). Cases that
	 * execute _data unchanged pass through whatever the caller supplied, including an empty array.
	 */
	private void fireEvent(int _eventID,IEResponseDelegate _delegate,String... _data){
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "fireEvent: "+_eventID);
	
		switch(_eventID){
			case GET_ALL_EVENTS_EVENT:
				// Built with the application and its event manager. The whole _data array goes to
				// the task unchanged.
				GetAllEventsTask getAllEventsTask = new GetAllEventsTask(app,app.getEventManagerInstance());
				getAllEventsTask.setDelegate(_delegate);
				getAllEventsTask.execute(_data);
				break;
			case GET_ALL_CALLS_EVENT:
				// Only this case and the contacts case catch exceptions. A failure while building
				// or starting the task is printed and swallowed, so the delegate may never hear
				// back.
				try{
					GetAllCallsTask getAllCallsTask = new GetAllCallsTask(app);
					getAllCallsTask.setDelegate(_delegate);
					getAllCallsTask.execute(_data);
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
				break;
			case GET_ALL_CONTACTS_EVENT:
				try{
					// Contacts are fetched through an address task that is given the contact
					// manager instance.
					GetAllAddressesTask getAllAddressesTask = new GetAllAddressesTask(app,app.getContactManagerInstance());
					getAllAddressesTask.setDelegate(_delegate);
					getAllAddressesTask.execute(_data);
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
				break;
			case CAN_SYNC_EVENTS_EVENT:
				// This task takes only the server URL, so anything in _data is ignored.
				CanSyncEventsTask canSyncEventsTask = new CanSyncEventsTask();
				canSyncEventsTask.setDelegate(_delegate);
				canSyncEventsTask.execute(Utility.getServerURL(app));
				break;
			case ADD_EVENT_EVENT:
				AddEventTask addEventTask = new AddEventTask();
				addEventTask.setDelegate(_delegate);
				// Only the first argument is used. The handset sync id is converted to a string
				// and sent as the second argument.
				addEventTask.execute(_data[0], String.valueOf(Utility.getHHSyncID(app)));
				break;
			case DELETE_EVENT_EVENT:
				DeleteEventTask deleteEventTask = new DeleteEventTask();
				deleteEventTask.setDelegate(_delegate);
				// Deleting an event sends the id and sync id without a server URL, unlike contact
				// and call deletion.
				deleteEventTask.execute(_data[0], String.valueOf(Utility.getHHSyncID(app)));
				break;
			case UPDATE_EVENT_EVENT:
				UpdateEventTask updateEventTask = new UpdateEventTask();
				updateEventTask.setDelegate(_delegate);
				// Update cases need two caller arguments, for example _data {a, b} becomes (a, b,
				// syncId).
				updateEventTask.execute(_data[0], _data[1], String.valueOf(Utility.getHHSyncID(app)));
				break;
			case ADD_CONTACT_EVENT:
				AddContactTask addContactTask = new AddContactTask();
				addContactTask.setDelegate(_delegate);
				addContactTask.execute(_data[0], String.valueOf(Utility.getHHSyncID(app)));
				break;
			case DELETE_CONTACT_EVENT:
				DeleteContactTask deleteContactTask = new DeleteContactTask();
				deleteContactTask.setDelegate(_delegate);
				// Contact deletion also appends the server URL, so the task receives three
				// arguments.
				deleteContactTask.execute(_data[0], String.valueOf(Utility.getHHSyncID(app)), Utility.getServerURL(app));
				break;
			case UPDATE_CONTACT_EVENT:
				UpdateContactTask updateContactTask = new UpdateContactTask();
				updateContactTask.setDelegate(_delegate);
				updateContactTask.execute(_data[0], _data[1], String.valueOf(Utility.getHHSyncID(app)));
				break;
			case CAN_SYNC_CONTACTS_EVENT:
				CanSyncContactsTask canSyncContactsTask = new CanSyncContactsTask();
				canSyncContactsTask.setDelegate(_delegate);
				// As with events, the contacts sync check ignores _data and sends only the server
				// URL.
				canSyncContactsTask.execute(Utility.getServerURL(app));
				break;
			case ADD_CALL_EVENT:	
				AddCallTask addCallTask = new AddCallTask();
				addCallTask.setDelegate(_delegate);
				addCallTask.execute(_data[0], String.valueOf(Utility.getHHSyncID(app)));
				break;
			case DELETE_CALL_EVENT:		
				DeleteCallTask deleteCallTask = new DeleteCallTask();
				deleteCallTask.setDelegate(_delegate);
				// Call deletion matches contact deletion: id, sync id, then server URL.
				deleteCallTask.execute(_data[0], String.valueOf(Utility.getHHSyncID(app)), Utility.getServerURL(app));
				break;
			case UPDATE_CALL_EVENT:
				UpdateCallTask updateCallTask = new UpdateCallTask();
				updateCallTask.setDelegate(_delegate);
				updateCallTask.execute(_data[0], _data[1], String.valueOf(Utility.getHHSyncID(app)));
				break;
			case CAN_SYNC_CALLS_EVENT:
				CanSyncCallsTask canSyncCallsTask = new CanSyncCallsTask();
				canSyncCallsTask.setDelegate(_delegate);
				canSyncCallsTask.execute(Utility.getServerURL(app));
				break;
			case GET_MORE_PHONE_NUMS_EVENT:
				GetMorePhoneNumbersTask getMorePhoneNumbersTask = new GetMorePhoneNumbersTask(app);
				getMorePhoneNumbersTask.setDelegate(_delegate);
				// Tasks built with app receive the caller's full _data, so argument count and
				// meaning are set by the caller and the task.
				getMorePhoneNumbersTask.execute(_data);
				break;
			case GET_ALL_NOTES_EVENT:
				GetAllNotesTask getAllNotesTask = new GetAllNotesTask(app);
				getAllNotesTask.setDelegate(_delegate);
				getAllNotesTask.execute(_data);
				break;
			case UPDATE_CALL_KIND_EVENT:
				UpdateCallKindTask updateCallKindTask = new UpdateCallKindTask();
				updateCallKindTask.setDelegate(_delegate);
				// The kind, status and notes updates each need three caller arguments, with the
				// sync id appended as the fourth.
				updateCallKindTask.execute(_data[0], _data[1], _data[2], String.valueOf(Utility.getHHSyncID(app)));
				break;
			case UPDATE_CALL_STATUS_EVENT:
				UpdateCallStatusTask updateCallStatusTask = new UpdateCallStatusTask();
				updateCallStatusTask.setDelegate(_delegate);
				updateCallStatusTask.execute(_data[0], _data[1], _data[2], String.valueOf(Utility.getHHSyncID(app)));
				break;
			case UPDATE_CALL_NOTES_EVENT:
				UpdateCallNotesTask updateCallNotesTask = new UpdateCallNotesTask();
				updateCallNotesTask.setDelegate(_delegate);
				updateCallNotesTask.execute(_data[0], _data[1], _data[2], String.valueOf(Utility.getHHSyncID(app)));
				break;
			case GET_KINDS_EVENT:
				GetKindsTask getKindsTask = new GetKindsTask(app);
				getKindsTask.setDelegate(_delegate);
				// Only the first element is forwarded, so any extra arguments are dropped.
				getKindsTask.execute(_data[0]);
				break;
			case GET_SERVER_CAE_EVENT:
				GetServerCAETask getServerCAETask = new GetServerCAETask();
				getServerCAETask.setDelegate(_delegate);
				// The caller's single argument is followed by the server URL, which is read from
				// the application.
				getServerCAETask.execute(_data[0], Utility.getServerURL(app));
				break;
			case IL_LICENSE_CHECK:
				CheckLicenseTask checkLicenseTask = new CheckLicenseTask(app);
				checkLicenseTask.setDelegate(_delegate);
				// License check forwards just the first argument; an empty _data fails with an
				// index error at this point.
				checkLicenseTask.execute(_data[0]);
				break;
			case IL_CALLS:
				// Starts the same task as GET_ALL_CALLS_EVENT but has no exception handling, so a
				// failure here propagates to the caller of setState.
				GetAllCallsTask getAllCallsTask = new GetAllCallsTask(app);
				getAllCallsTask.setDelegate(_delegate);
				getAllCallsTask.execute(_data);	
				break;
			case IL_EVENTS:
				// Has its own local name because this switch shares one scope and getAllEventsTask
				// is already declared in an earlier case.
				GetAllEventsTask getAllEventsILTask = new GetAllEventsTask(app,app.getEventManagerInstance());
				getAllEventsILTask.setDelegate(_delegate);
				getAllEventsILTask.execute(_data);	
				break;
			case IL_CONTACTS:
				// Reuses the name getAllAddressesTask without a clash because the earlier
				// declaration lives inside a try block.
				GetAllAddressesTask getAllAddressesTask = new GetAllAddressesTask(app,app.getContactManagerInstance());
				getAllAddressesTask.setDelegate(_delegate);
				getAllAddressesTask.execute(_data);
				break;
			case SEARCH_SERVER_EVENT:
				SearchServerTask searchServerTask = new SearchServerTask(app);
				searchServerTask.setDelegate(_delegate);
				searchServerTask.execute(_data);
				break;
			case GET_ADDRESS_INFO_EVENT:
				GetAddressInfoTask getAddressInfoTask = new GetAddressInfoTask(app);
				getAddressInfoTask.setDelegate(_delegate);
				getAddressInfoTask.execute(_data);
				break;
			case DELETE_ALL_CALLS_EVENT:
				DeleteAllCallsTask deleteAllCallsTask = new DeleteAllCallsTask(app);
				deleteAllCallsTask.setDelegate(_delegate);
				deleteAllCallsTask.execute(_data);
				break;
			case DELETE_ALL_EVENTS_EVENT:
				DeleteAllEventsTask deleteAllEventsTask = new DeleteAllEventsTask(app);
				deleteAllEventsTask.setDelegate(_delegate);
				deleteAllEventsTask.execute(_data);
				break;
			case DELETE_ALL_CONTACTS_EVENT:
				DeleteAllContactsTask deleteAllContactsTask = new DeleteAllContactsTask(app);
				deleteAllContactsTask.setDelegate(_delegate);
				deleteAllContactsTask.execute(_data);
				break;
		}
	}
	
	/**
	 * Replaces any previous listener; passing null stops forwarding.
	 */
	public void registerIEUIListener(IEUIListener _listener){
		listener = _listener;
	}
	
	@Override
	public void notifyListener(IEEventObject _eventObject){
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "Type:"+_eventObject.getEventType()+" Message:"+_eventObject.getMessage()+" Progress:"+_eventObject.getProgress());
		// Without a registered listener the event is dropped after logging rather than queued.
		if(listener != null){
			listener.notifyListener(_eventObject);	
		}
	}

}
