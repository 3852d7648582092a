/*
 * Keeps call records in step between a local content provider and a server. Local writes are built
 * as ContentProviderOperation lists and applied in one applyBatch call. Server requests are handed
 * to the application's shared IEStateMachine, with this object as the delegate. The typical server
 * request shows a dialog through the registered listener, checks the network, and if connected
 * sets a state-machine state and records the pending kind in currentState. responseReceived later
 * closes the dialog, then returns both this manager and the state machine to idle. Helper builders
 * turn an IECall into insert, update or delete operations and read one back from a cursor, storing
 * timestamps as milliseconds parsed with the pattern "yyyy-MM-dd aa hh:mm:ss".
 */
package com.evriria.managers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.fsm.IEStateMachine;
import com.evriria.listeners.IEEventObject;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;
import com.evriria.listeners.IEUIListener;
import com.evriria.providers.Call;
import com.evriria.types.IECall;
import com.evriria.utility.Utility;

import java.util.ArrayList;
import java.util.Date;

public class IECallManager implements IEResponseDelegate{

	private final String LOG_TAG = "IECallManager";
	/**
	 * The single UI listener; registering another replaces it. While it is null, every
	 * notification below is skipped, because each call site tests for null first.
	 */
	private IEUIListener eventListener = null;
	private IEApplication app = null;
	/**
	 * -1 keeps idle apart from the operation codes 0 to 9 that currentState can hold; deleteCall
	 * and getAllCalls start only while currentState equals this value.
	 */
	private int IDLE_STATE = -1;
	/**
	 * Public because the same codes also serve as the _type argument to createCallPacket.
	 */
	public static int ADDING_CALL = 0;
	public static int DELETING_CALL = 1;
	public static int UPDATING_CALL = 2;
	/**
	 * Codes used only as values of currentState, so responseReceived can tell which request a
	 * response belongs to.
	 */
	private int CAN_SYNC_CALLS = 3;
	private int GET_MORE_PHONE_NUMS = 4;
	private int GET_ALL_NOTES = 5;
	private int UPDATE_CALL_KIND = 6;
	private int UPDATE_CALL_STATUS = 7;
	private int UPDATE_CALL_NOTES = 8;
	private int GET_ALL_CALLS = 9;
	
	/**
	 * Only read in responseReceived for the adding and updating states, and reset to null after
	 * every response.
	 */
	private IECall currentCall = null;
	private int currentState;
	
	public IECallManager(IEApplication _app)
	{
		app = _app;
		// Starting idle lets the first deleteCall or getAllCalls go ahead.
		currentState = IDLE_STATE;
	}
	
	/********************* EVENTS / LISTENERS *********************/

    public void registerIEUIListener(IEUIListener _listener)
    {
    	if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Registering event Listener");
    	eventListener = _listener;
    }
    
    /********************* CONTENT PROVIDER *********************/
    
    public void addCall(IECall _call)
    {
    	if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Adding Call: " + _call.toString());
    	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    	ops.add(createInsertOperation(_call, false));
    	
    	try {
    		// A failed batch is only logged; the caller gets no return value or exception to tell
    		// it the insert did not happen.
    		app.getContentResolver().applyBatch("com.evriria.providers.iecall", ops);
			} catch (Exception e) {
				if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "addCall Exception:" + e.getLocalizedMessage());
			}
    }
    
    // _callURI (calls/#) is the call's own row, which a call the server hasn't seen yet is updated by
    public void updateCall(IECall _call, Uri _callURI)
    {
    	if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Updating Call: " + _call.toString());
    	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    	// createUpdateOperation queries the table first, so this becomes an insert when no
    	// matching row exists.
    	ops.add(createUpdateOperation(_call, false, _callURI));
    	
    	try {
    		app.getContentResolver().applyBatch("com.evriria.providers.iecall", ops);
			} catch (Exception e) {
				if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Update Call Exception:" + e.getLocalizedMessage());
			}
    }
    
    // The call's record ID is sent to the server for deletion
    public void deleteCall(IECall _call)
    {
    	// A request made while another is pending is ignored without any event to the listener.
    	if (currentState == IDLE_STATE)
        {
    		if (eventListener != null)
    		{
    			// The dialog opens before the network check, so when offline it is opened and
    			// closed again right away.
    			eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_DIALOG, "Deleting Contact! Please wait.", 0));
    		}
    		
    		// For DELETING_CALL the packet is just the record ID as text; for example, rec ID 42
    		// gives "42".
    		String callPacket = createCallPacket(_call, DELETING_CALL);
    		
    		if (!Utility.hasNetworkConnection(app))
    		{
    			if (eventListener != null)
    			{
    				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
    			}
    		}
    		else
    		{
    			IEStateMachine sm = app.getSMInstance();
    			// Passing this as the delegate routes the server's answer back into
    			// responseReceived.
    			sm.setState(IEStateMachine.DELETE_CALL_STATE, this, callPacket);
    			// Recording the pending kind selects the deletion branch in responseReceived.
    			currentState = DELETING_CALL;
    		}
        }
    }
    
	public void getAllCalls()
	{
		if (currentState == IDLE_STATE)
        {
			if (eventListener != null)
			{
				if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "EVENT LISTENER NOT NULL");
				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_DIALOG, "Loading Calls...", 0));
			}
			
			if (!Utility.hasNetworkConnection(app))
			{
				if (eventListener != null)
				{
					eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
				}
			}
			else
			{
				IEStateMachine sm = app.getSMInstance();
				// The server URL is the only argument this request hands to the state machine.
				sm.setState(IEStateMachine.GET_ALL_CALLS_STATE, this, Utility.getServerURL(app));
				currentState = GET_ALL_CALLS;
			}
        }
	}
    
    /**
     * Unlike deleteCall and getAllCalls, this does not test currentState first, and when offline
     * it does nothing at all, not even a dialog.
     */
    public void canSyncCalls()
    {
    	if (Utility.hasNetworkConnection(app))
    	{
    		if (eventListener != null)
    		{
    			eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_DIALOG, "Checking abilit to sync calls..", 0));
    		}
    		IEStateMachine sm = app.getSMInstance();
			// This state is given an empty argument string.
			sm.setState(IEStateMachine.CAN_SYNC_CALLS_STATE, this, "");
			currentState = CAN_SYNC_CALLS;
    	}
    	
    }
	
    public void getMorePhoneNumbersForCall(int _callRecID)
    {
    	String baseURL = Utility.getServerURL(app);
    	// With no server URL configured (null or empty), the request is dropped without any
    	// listener event.
    	if ((baseURL != null) && (baseURL.length() != 0))
    	{
    		if (eventListener != null)
    		{
    			eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_DIALOG, "Getting More Numbers! Please wait.", 0));
    		}
    		
    		if (!Utility.hasNetworkConnection(app))
    		{
    			if (eventListener != null)
    			{
    				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
    			}
    		}
    		else
    		{
    			IEStateMachine sm = app.getSMInstance();
    			// The record ID goes to the state machine as text; the response for this state is
    			// the one whose additional data is forwarded to the listener.
    			sm.setState(IEStateMachine.GET_MORE_PHONE_NUMS_STATE, this, baseURL, String.valueOf(_callRecID));
    			currentState = GET_MORE_PHONE_NUMS;
    		}
    	}
    }
    
    public void getAllNotesForCall(int _callRecID)
    {
    	String baseURL = Utility.getServerURL(app);
    	if ((baseURL != null) && (baseURL.length() != 0))
    	{
    		if (eventListener != null)
    		{
    			eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_DIALOG, "Getting All Notes! Please wait.", 0));
    		}
    		
    		if (!Utility.hasNetworkConnection(app))
    		{
    			if (eventListener != null)
    			{
    				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
    			}
    		}
    		else
    		{
    			IEStateMachine sm = app.getSMInstance();
    			// Notes are fetched by the server record ID, not by the local row ID.
    			sm.setState(IEStateMachine.GET_ALL_NOTES_STATE, this, baseURL, String.valueOf(_callRecID));
    			currentState = GET_ALL_NOTES;
    		}
    	}
    }
    
    public void updateCallKind(int _callRecID, String _newKind)
    {
    	String baseURL = Utility.getServerURL(app);
    	if ((baseURL != null) && (baseURL.length() != 0))
    	{
    		if (eventListener != null)
    		{
    			eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_DIALOG, "Updating Kind! Please wait.", 0));
    		}
    		
    		if (!Utility.hasNetworkConnection(app))
    		{
    			if (eventListener != null)
    			{
    				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
    			}
    		}
    		else
    		{
    			IEStateMachine sm = app.getSMInstance();
    			// The new kind is passed through as given, after the base URL and the record ID.
    			sm.setState(IEStateMachine.UPDATE_CALL_KIND_STATE, this, baseURL, String.valueOf(_callRecID), _newKind);
    			currentState = UPDATE_CALL_KIND;
    		}
    	}
    }
    
    // Updates the status of the locally stored call with the given row ID
    public void updateCallStatus(String _ID, String _newStatus)
    {
    	// Get call first
    	Uri callToUpdate = Uri.withAppendedPath(Call.CallTableMetaData.CONTENT_URI, _ID);
		// A null projection returns every column, which createCallFromCursor needs to rebuild the
		// whole call.
		Cursor c = app.getContentResolver().query(callToUpdate, null, null, null,null);
		
		if (c != null)
        {
			// When no row has that _id, moveToFirst is false and nothing is updated.
			if(c.moveToFirst())
			{
				// Every other field keeps the value read from the row; only the status is
				// replaced.
				IECall theCall = createCallFromCursor(c);
				theCall.setStatus(_newStatus);
				if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Call with Status Update: " + theCall.toString());
				// Passing the row URI lets createUpdateOperation find the row by _id when its
				// rec_id is still 0.
				updateCall(theCall, callToUpdate);
			}
			// The cursor is closed whether or not a row was found.
			c.close();
        }
    }
    
    // Sends a status update to the server (ID = REC_ID)
    public void updateCallStatus(int _callRecID, String _newStatus)
    {
    	String baseURL = Utility.getServerURL(app);
    	if ((baseURL != null) && (baseURL.length() != 0))
    	{
    		if (eventListener != null)
    		{
    			eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_DIALOG, "Updating Status! Please wait.", 0));
    		}
    		
    		if (!Utility.hasNetworkConnection(app))
    		{
    			if (eventListener != null)
    			{
    				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
    			}
    		}
    		else
    		{
    			IEStateMachine sm = app.getSMInstance();
    			sm.setState(IEStateMachine.UPDATE_CALL_STATUS_STATE, this, baseURL, String.valueOf(_callRecID), _newStatus);
    			currentState = UPDATE_CALL_STATUS;
    		}
    	}
    }
    
    /**
     * Writes the edited text into new_notes and sets notes_dirty, leaving the notes column itself
     * untouched.
     */
    public void updateCallNotes(int _recID, String _newNotes, boolean _isDirty, boolean _isSyncAdapter)
    {
    		if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Updating Call Notes: " + _recID);
    		
    		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    		// The helper returns a list, so its operations are appended rather than added one by
    		// one.
    		ops.addAll(createUpdateNotesOperation(_recID, _newNotes, _isDirty, _isSyncAdapter));
        	
        	try {
        		app.getContentResolver().applyBatch("com.evriria.providers.iecall", ops);
    			} catch (Exception e) {
    				if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Update Call Notes Exception:" + e.getLocalizedMessage());
    			}
    }
    
    /**
     * Moves a row from _oldRecID to _newRecID, empties new_notes and sets notes_dirty from
     * _isDirty, all in one update operation.
     */
    public void updateCallNotesAndRecID(int _oldRecID, int _newRecID, boolean _isDirty)
    {
    		if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Updating Call Notes And Rec ID: " + _oldRecID + " " + _newRecID);
    		
    		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    		// The helper always targets the sync-adapter form of the URI.
    		ops.addAll(createUpdateNotesAndRecIDOperation(_oldRecID, _newRecID, _isDirty));
        	
        	try {
        		// All three writes go in one batch against the authority
        		// "com.evriria.providers.iecall", which must match the provider behind
        		// CallTableMetaData.CONTENT_URI.
        		app.getContentResolver().applyBatch("com.evriria.providers.iecall", ops);
    			} catch (Exception e) {
    				if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Update Call Notes Exception:" + e.getLocalizedMessage());
    			}
    }
    
    public void updateCallNotes(int _callRecID, String _newNotes)
    {
    	String baseURL = Utility.getServerURL(app);
    	if ((baseURL != null) && (baseURL.length() != 0))
    	{
    		if (eventListener != null)
    		{
    			eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_DIALOG, "Updating Notes! Please wait.", 0));
    		}
    		
    		if (!Utility.hasNetworkConnection(app))
    		{
    			if (eventListener != null)
    			{
    				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
    			}
    		}
    		else
    		{
    			IEStateMachine sm = app.getSMInstance();
    			// The new notes travel as the third argument, after the base URL and the record
    			// ID.
    			sm.setState(IEStateMachine.UPDATE_CALL_NOTES_STATE, this, baseURL, String.valueOf(_callRecID), _newNotes);
    			currentState = UPDATE_CALL_NOTES;
    		}
    	}
    }
    
    @Override
	public void responseReceived(IETaskResponseObject _taskResponse) {
    	if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "responseReceived(IETaskResponseObject)");
    	// A null response skips every branch but still falls through to the reset at the end.
    	if (_taskResponse != null)
    	{
    		if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "responseType: " + _taskResponse.getResponseType());
    		if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_SUCCEEDED)
    		{
    			// For an add or update, a positive RecID from the server is copied onto
    			// currentCall before the dialog closes.
    			if ((currentState == ADDING_CALL) || (currentState == UPDATING_CALL))
    			{
    				// Store the returned RecID on the current call
    				if (_taskResponse.getRecID() > 0)
    				{
    					if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "RecID: " + _taskResponse.getRecID());
    					if (currentCall != null)
    					{
    						// Update current call
    						currentCall.setRecID(_taskResponse.getRecID());
    					}
    				}
    				
    				if (eventListener != null)
        			{
        				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
        			}
    			}
    			else if (currentState == DELETING_CALL)
    			{
    				// The delete counts as confirmed only when the additional data parses to
    				// exactly 1. A null, a non-numeric value or any other number leaves
    				// deleteResult false; the listener gets the closing event either way.
    				String result = _taskResponse.getAdditionalData();
    				
    				// The server answers "1" when the call was deleted
    				boolean deleteResult = false;
    				try
					{
    					// Integer.parseInt throws for a null or non-numeric string, and the empty
    					// catch below leaves deleteResult false.
    					if (Integer.parseInt(result) == 1)
						{
    						deleteResult = true;
						}
					}
					catch (Exception e)
					{
					}
					
					// Both branches send the same closing event, so the listener cannot tell
					// success from failure here.
					if (deleteResult)
					{
						if (eventListener != null)
	        			{
	        				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
	        			}
					}
					else if (eventListener != null)
					{
						eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
					}
    			}
    			else if ((currentState == GET_ALL_CALLS) || (currentState == CAN_SYNC_CALLS) || (currentState == GET_ALL_NOTES)
    					|| (currentState == UPDATE_CALL_KIND) || (currentState == UPDATE_CALL_STATUS) || (currentState == UPDATE_CALL_NOTES))
    			{
    				if (eventListener != null)
        			{
        				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
        			}
    			}
    			else if (currentState == GET_MORE_PHONE_NUMS)
    			{
    				if (eventListener != null)
        			{
        				// The third argument is the response's additional data rather than 0,
        				// handing the fetched numbers to the listener.
        				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, _taskResponse.getAdditionalData()));
        			}
    			}
    		}
    		else if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_FAILED)
    		{
    			if (eventListener != null)
    			{
    				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
    			}
    		}
    		else if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_ERROR_CONNECTING)
    		{
    			if (eventListener != null)
    			{
    				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
    			}
    		}
    		else if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_FAILED_CONNECTING)
    		{
    			if (eventListener != null)
    			{
    				if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "eventListener not null");
    				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
    			}
    		}
    		else if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_FAILED_ACKNOWLEDGE)
    		{
    			if (eventListener != null)
    			{
    				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
    			}
    		}
    		else if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_ERROR_ACKNOWLEDGE)
    		{
    			if (eventListener != null)
    			{
    				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
    			}
    		}
    		else if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_PARSING_ERROR)
    		{
    			if (eventListener != null)
    			{
    				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
    			}
    		}
    	}
    	
    	// Runs for every response, including null or unrecognised types, so the manager always
    	// becomes idle and can accept the next request.
    	currentCall = null;
    	currentState = IDLE_STATE;
    	
		IEStateMachine sm = app.getSMInstance();
		// The state machine goes idle with no delegate, so no further responses come back to this
		// object.
		sm.setState(IEStateMachine.IDLE_STATE, null, "");
	}

    /********************* HELPER METHODS *********************/

    public String createCallPacket(IECall _call, int _type)
    {	
        // Stays null for any _type other than the add, update and delete codes, and null is what
        // the caller then receives.
        String callPacket = null;
        if (_call == null)
        {
        	// A null call yields an empty packet instead of null.
        	callPacket = "";
        }
        else
        {
        	if ((_type == ADDING_CALL) || (_type == UPDATING_CALL))
        	{
            	// Ten fields, each wrapped in braces and separated by the literal "!@#$", in this
            	// order: related rec ID, name, company, callback number, kind, status, priority,
            	// user ID, timestamp, notes. Values are concatenated as they are, without any
            	// escaping.
            	callPacket = "{" + _call.getRelatedRecID() + "}!@#${" + _call.getCallName() + "}!@#${" + _call.getCompany() + "}!@#${" + _call.getCallbackPhoneNum() + "}!@#${" + _call.getKind() + "}!@#${" + _call.getStatus() + "}!@#${" + _call.getPriority() + "}!@#${" + Utility.getUserID(app) + "}!@#${" + _call.getCallTimeStamp() + "}!@#${" + _call.getNotes() + "}";
        	}
        	else if (_type == DELETING_CALL)
        	{
        		callPacket = String.valueOf(_call.getRecID());
        	}
        	
        	if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "callPacket:" + callPacket);
        }
        
        return callPacket;
    }
    
    public ContentProviderOperation createInsertOperation(IECall _call, boolean _isSyncAdapter)
    {
    	Uri createURI = Call.CallTableMetaData.CONTENT_URI;
    	// _isSyncAdapter only adds the query parameter syncadapter=true to the target URI; the
    	// inserted values are the same either way.
    	if (_isSyncAdapter)
    	{
    		createURI = Call.CallTableMetaData.CONTENT_URI.buildUpon().appendQueryParameter("syncadapter", "true").build();
    	}
    	
    	if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Call Timestamp: " + _call.getCallTimeStamp() + " Millis: " + Utility.getMillisForDateString(_call.getCallTimeStamp(), "yyyy-MM-dd aa hh:mm:ss"));
    	if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Call Links:" + _call.getLinks());
    	
		// Both created and modified come from the same call timestamp, parsed to milliseconds, and
		// this insert sets no dirty value.
		return ContentProviderOperation.newInsert(createURI)
			.withValue("call_name", _call.getCallName())
			.withValue("rec_id", _call.getRecID())
			.withValue("company", _call.getCompany())
			.withValue("kind", _call.getKind())
			.withValue("status", _call.getStatus())
			.withValue("priority", _call.getPriority())
			.withValue("notes", _call.getNotes())
			.withValue("callback_num", _call.getCallbackPhoneNum())
			.withValue("related_rec_id", _call.getRelatedRecID())
			.withValue("notes_length", _call.getNotesLength())
			.withValue("final_item", _call.getFinalItem())
			.withValue("links", _call.getLinks())
			.withValue("created", Utility.getMillisForDateString(_call.getCallTimeStamp(), "yyyy-MM-dd aa hh:mm:ss"))
			.withValue("modified", Utility.getMillisForDateString(_call.getCallTimeStamp(), "yyyy-MM-dd aa hh:mm:ss"))
			.build();
    }
    
    public ContentProviderOperation createUpdateOperation(IECall _call, boolean _isSyncAdapter, Uri _callURI)
    {
    	if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "createUpdateOperation: " + _isSyncAdapter);
    	
    	// updateURI is where the operation is applied; the existence query below always uses the
    	// plain CONTENT_URI.
    	Uri updateURI = Call.CallTableMetaData.CONTENT_URI;
    	if (_isSyncAdapter)
    	{
    		updateURI = Call.CallTableMetaData.CONTENT_URI.buildUpon().appendQueryParameter("syncadapter", "true").build();
    	}
    	
    	// Check to see if call exists. If so, then update. Else, insert
    	ContentResolver cr = app.getContentResolver();
		// The row is found by its server id; every call the server hasn't seen yet has rec_id 0,
		// so such a call is found by its own row (_callURI) instead.
		String selection = "rec_id = ?";
	    String[] selectionArgs = new String[] { Integer.toString(_call.getRecID()) };
	    if ((_call.getRecID() == 0) && (_callURI != null))
	    {
	    	selection = "_id = ?";
	    	selectionArgs = new String[] { _callURI.getLastPathSegment() };
	    }
		// Only the count is needed, so the projection is the single rec_id column.
		Cursor c = cr.query(Call.CallTableMetaData.CONTENT_URI, new String[]{"rec_id"}, selection, selectionArgs, null);
		
		// A null cursor leaves count at -1, which takes the insert branch.
		int count = -1;
		if (c != null)
		{
			count = c.getCount();
			c.close();
		}
		
		if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "URI: " + updateURI.toString());
		
		ContentProviderOperation op;
		
	    // The update reuses the query's selection, so it changes every row that the query counted,
	    // which can be more than one.
	    if (count > 0)
	    {
	    	// The existence check runs when the operation is built, so the choice between update
	    	// and insert reflects the table at that moment, not when the batch is applied.
	    	op = ContentProviderOperation.newUpdate(updateURI)
		    		.withSelection(selection, selectionArgs)
		    		.withValue("call_name", _call.getCallName())
			    	.withValue("rec_id", _call.getRecID())
			    	.withValue("company", _call.getCompany())
			    	.withValue("kind", _call.getKind())
			    	.withValue("status", _call.getStatus())
			    	.withValue("priority", _call.getPriority())
			    	.withValue("notes", _call.getNotes())
			    	.withValue("callback_num", _call.getCallbackPhoneNum())
			    	.withValue("related_rec_id", _call.getRelatedRecID())
			    	.withValue("links", _call.getLinks())
					.withValue("notes_length", _call.getNotesLength())
					.withValue("final_item", _call.getFinalItem())
			    	.withValue("modified", Utility.getMillisForDateString(_call.getCallTimeStamp(), "yyyy-MM-dd aa hh:mm:ss"))
			    	.withValue("dirty", ((_isSyncAdapter) ? (0) : (1)))
			    	.build();
	    }
	    else
	    {
	    	// The insert branch writes created as well as modified, and sets no dirty value.
	    	op = ContentProviderOperation.newInsert(updateURI)
			    	.withValue("call_name", _call.getCallName())
			    	.withValue("rec_id", _call.getRecID())
			    	.withValue("company", _call.getCompany())
			    	.withValue("kind", _call.getKind())
			    	.withValue("status", _call.getStatus())
			    	.withValue("priority", _call.getPriority())
			    	.withValue("notes", _call.getNotes())
			    	.withValue("callback_num", _call.getCallbackPhoneNum())
			    	.withValue("related_rec_id", _call.getRelatedRecID())
					.withValue("notes_length", _call.getNotesLength())
					.withValue("final_item", _call.getFinalItem())
			    	.withValue("links", _call.getLinks())
			    	.withValue("created", Utility.getMillisForDateString(_call.getCallTimeStamp(), "yyyy-MM-dd aa hh:mm:ss"))
			    	.withValue("modified", Utility.getMillisForDateString(_call.getCallTimeStamp(), "yyyy-MM-dd aa hh:mm:ss"))
			    	.build();
	    }
	    
		return op;
    }

    public ContentProviderOperation createDeleteOperation(IECall _call, boolean _isSyncAdapter)
    {
    	if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "createDeleteOperation");
    	Uri deleteURI = Call.CallTableMetaData.CONTENT_URI;
    	if (_isSyncAdapter)
    	{
    		deleteURI = Call.CallTableMetaData.CONTENT_URI.buildUpon().appendQueryParameter("syncadapter", "true").build();
    	}
    	
		String selection = "rec_id = ?";
	    // The delete selects every row holding the call's rec_id, so a rec_id of 0 selects all
	    // rows whose rec_id is 0.
	    String[] selectionArgs = new String[] { Integer.toString(_call.getRecID()) };

		return ContentProviderOperation.newDelete(deleteURI)
	    		.withSelection(selection, selectionArgs)
	    		.build();
    }
    
    // Sets the rec ID and modified time of a local row and clears its dirty flag
    public ArrayList<ContentProviderOperation> createUpdateRecIdOperation(long _rawID, int _recID, String _timeStamp)
    {
    	if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "createUpdateSrcIdOperation: " + _rawID + " recID: " + _recID + " timeStamp:" + _timeStamp);
    	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    	
    	// Always uses the sync-adapter URI, since it records the server's answer for a row.
    	Uri updateURI = Call.CallTableMetaData.CONTENT_URI.buildUpon().appendQueryParameter("syncadapter", "true").build();
    	
    	ContentProviderOperation.Builder op = null;
	
		// The row is chosen by its local _id; for example, _rawID 7 with _recID 57 sets row 7's
		// rec_id to 57 and its dirty flag to 0.
		op = ContentProviderOperation.newUpdate(updateURI)
				.withSelection("_id =?", new String[]{Long.toString(_rawID)})
		    	.withValue("rec_id", _recID)
		    	.withValue("modified", Utility.getMillisForDateString(_timeStamp, "yyyy-MM-dd aa hh:mm:ss"))
		    	.withValue("dirty", 0);
		ops.add(op.build());
		
		return ops;
    }

    private ArrayList<ContentProviderOperation> createUpdateNotesOperation(int _recID, String _newNotes, boolean _dirty, boolean _isSyncAdapter)
    {
    	if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "createUpdateNotesOperation:" + _recID);
    	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    	Uri updateURI = Call.CallTableMetaData.CONTENT_URI;
    	if (_isSyncAdapter)
    	{
    		updateURI = Call.CallTableMetaData.CONTENT_URI.buildUpon().appendQueryParameter("syncadapter", "true").build();
    	}
    	
    	ContentProviderOperation.Builder op = null;
	
    	// The row is matched by rec_id; notes_dirty becomes 1 when _dirty is true and 0 otherwise.
    	op = ContentProviderOperation.newUpdate(updateURI)
				.withSelection("rec_id =?", new String[]{Integer.toString(_recID)})
    			.withValue("notes_dirty", ((!_dirty) ? 0 : 1))
    			.withValue("new_notes", _newNotes);
    	ops.add(op.build());
		
		return ops;
    }
    
    private ArrayList<ContentProviderOperation> createUpdateNotesAndRecIDOperation(int _oldRecID, int _newRecID, boolean _dirty)
    {
    	if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "createUpdateNotesOperation:" + _oldRecID + " " + _newRecID);
    	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    	Uri updateURI = Call.CallTableMetaData.CONTENT_URI.buildUpon().appendQueryParameter("syncadapter", "true").build();
    	
    	ContentProviderOperation.Builder op = null;
	
    	// Example: _oldRecID 0 and _newRecID 57 moves rows with rec_id 0 to 57 and empties their
    	// pending new_notes.
    	op = ContentProviderOperation.newUpdate(updateURI)
				.withSelection("rec_id =?", new String[]{Integer.toString(_oldRecID)})
    			.withValue("notes_dirty", ((!_dirty) ? 0 : 1))
    			.withValue("new_notes", "")
    			.withValue("rec_id", _newRecID);
    	ops.add(op.build());
		
		return ops;
    }

    /**
     * Reads only the row the cursor is already on and never moves it, so the caller must position
     * it first (updateCallStatus calls moveToFirst).
     */
    public IECall createCallFromCursor(Cursor _c)
    {
    	// getColumnIndex returns -1 for columns missing from the projection; each such field keeps
    	// the IECall default below.
    	int recIDColumn = _c.getColumnIndex("rec_id");
    	int relRecIDColumn = _c.getColumnIndex("related_rec_id");
    	int callNameColumn = _c.getColumnIndex("call_name");
    	int companyNameColumn = _c.getColumnIndex("company");
    	int callbackNumColumn = _c.getColumnIndex("callback_num");
    	int kindColumn = _c.getColumnIndex("kind");
    	int statusColumn = _c.getColumnIndex("status");
    	int priorityColumn = _c.getColumnIndex("priority");
    	int notesColumn = _c.getColumnIndex("notes");
    	int notesLengthColumn = _c.getColumnIndex("notes_length");
    	int finalItemColumn = _c.getColumnIndex("final_item");
    	int linksColumn = _c.getColumnIndex("links");
    	// created is not read; only modified becomes the call's timestamp.
    	int modifiedColumn = _c.getColumnIndex("modified");
    	
    	IECall newCall = new IECall();
    	
    	if (recIDColumn != -1) newCall.setRecID(_c.getInt(recIDColumn));
    	if (relRecIDColumn != -1) newCall.setRelatedRecID(_c.getInt(relRecIDColumn));
    	if (callNameColumn != -1) newCall.setCallName(_c.getString(callNameColumn));
    	if (companyNameColumn != -1) newCall.setCompany(_c.getString(companyNameColumn));
    	if (callbackNumColumn != -1) newCall.setCallbackPhoneNum(_c.getString(callbackNumColumn));
    	if (kindColumn != -1) newCall.setKind(_c.getString(kindColumn));
    	if (statusColumn != -1) newCall.setStatus(_c.getString(statusColumn));
    	if (priorityColumn != -1) newCall.setPriority(_c.getString(priorityColumn));
    	if (notesColumn != -1) newCall.setNotes(_c.getString(notesColumn));
    	if (notesLengthColumn != -1) newCall.setNotesLength(_c.getInt(notesLengthColumn));
    	if (finalItemColumn != -1) newCall.setFinalItem(_c.getString(finalItemColumn));
    	if (linksColumn != -1) newCall.setLinks(_c.getString(linksColumn));
    	
    	if (modifiedColumn != -1) {
    		long timestamp = _c.getLong(modifiedColumn);
	    	// The stored milliseconds are formatted back with the same pattern that
	    	// createInsertOperation and createUpdateOperation parse, so the timestamp round-trips
	    	// through the table.
	    	newCall.setCallTimeStamp(Utility.getFormattedDate(new Date(timestamp), "yyyy-MM-dd aa hh:mm:ss"));
    	}
    	
    	return newCall;
    }
}
