/*
 * Bridges the app's contact records (IEContact) and the Android contacts provider, and starts
 * server-side contact tasks through the app's state machine. Local writes are built either as
 * ContentProviderOperation batches or as ContentValues arrays: an insert creates a raw contact in
 * the app's account plus one data row per name, organization, note, address, email, phone, website
 * and group membership, while an update finds the existing raw contact and edits or replaces its
 * rows. Server tasks show a dialog through the registered IEUIListener, pass this object to the
 * state machine as the delegate, and end in responseReceived, which closes the dialog and returns
 * both this object and the state machine to idle. Multi-valued fields travel as strings whose
 * entries are joined by {##} and whose fields are joined by |. The note methods skip the state
 * machine, post straight to a Volley queue and report through the two listener interfaces at the
 * end.
 */
package com.evriria.managers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.fsm.IEStateMachine;
import com.evriria.listeners.IEEventObject;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;
import com.evriria.listeners.IEUIListener;
import com.evriria.types.IEContact;
import com.evriria.utility.Utility;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements IEResponseDelegate so that it can hand itself to the state machine's setState calls
 * and receive each task's outcome in responseReceived.
 */
public class IEContactManager implements IEResponseDelegate
{
	private final String LOG_TAG = "IEContactManager";
	public static final String EMAIL1_LABEL = "Email 1", EMAIL2_LABEL = "Email 2", EMAIL3_LABEL = "Email 3";
	/**
	 * Receives dialog, progress and result events. It stays null until registerIEUIListener is
	 * called, and every notify call checks for null first, so tasks still run, with no UI
	 * feedback, when no listener is registered.
	 */
	private IEUIListener eventListener = null; 
	/**
	 * Supplies the content resolver, string resources, network check, server URL and the state
	 * machine; every method that touches the provider or starts a task goes through it.
	 */
	private IEApplication app = null;

	/**
	 * Custom phone labels used by createDataCV for the second home and second work numbers. Those
	 * rows are written with phone TYPE 0, the custom type, so this label is what identifies them.
	 */
	public static final String HOME2_PHONE_LABEL = "Home Phone 2", WORK2_PHONE_LABEL = "Work Phone 2"; 
	/**
	 * Operation codes shared by createContactPacket's _type argument and by currentState.
	 * currentState also takes the private codes below, so the whole set, -1 for idle through 6 for
	 * address lookup, must stay distinct or responseReceived picks the wrong branch.
	 */
	public static int ADDING_CONTACT = 0;
	public static int DELETING_CONTACT = 1;
	public static int UPDATING_CONTACT = 2;
	/**
	 * Cached group row ID, where -1 means not found yet. It is static so getContactGroupRowID can
	 * work without an instance, and it is shared by every instance of this class.
	 */
	private static int contactGroupID; 

	/**
	 * Records which server task this object started last. deleteContact and getAllContacts only
	 * start a task while it equals IDLE_STATE, and responseReceived reads it to choose how to
	 * finish the task.
	 */
	private int currentState;
	private int IDLE_STATE = -1;
	private int GET_ALL_CONTACTS = 3;
	private int CAN_SYNC_CONTACT = 4;
	private int SEARCH_SERVER = 5; 
	private int GET_ADDRESS_INFO = 6; 
	private IEContact currentContact = null; 

	/**
	 * Local logging switch; most log calls here need both this flag and IEApplication.PRINT_OUTPUT
	 * to be true, though a few check only the application flag and the note callbacks log
	 * unconditionally.
	 */
	private boolean PRINT_OUTPUT = true; 
	
	public IEContactManager(IEApplication _app)
	{
		app = _app; 
		// A new manager starts idle, so its first deleteContact or getAllContacts call is
		// accepted.
		currentState = IDLE_STATE; 
		// Resetting the shared static cache here makes the next getContactGroupRowID call query
		// the provider again, picking up a group created since the last lookup.
		contactGroupID = -1; 
		
	}
	
	public void registerIEUIListener(IEUIListener _listener)
	{
		// Replaces any earlier listener; only one listener receives events at a time.
		eventListener = _listener; 
	}

	/**
	 * Writes a new contact into the local contacts provider as one batch built by
	 * createInsertOperation. Nothing is sent to the server and currentState is untouched.
	 */
	public void addContact(IEContact _contact, boolean _isSyncAdapter) 
	{
		ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();
		// ops.size() is 0 on the empty list, so the raw contact insert lands at index 0 and every
		// data row back-references result 0. createInsertOperation is called with false, so the
		// raw contact gets DIRTY 1. An exception thrown while building the operations, such as an
		// address entry with fewer than seven fields, escapes this method because the call sits
		// before the try.
		ops.addAll(createInsertOperation(_contact, ops.size(), false));    	
		try
		{  
			// Failures from applyBatch are logged and swallowed; the caller receives no signal of
			// success or failure.
			app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);      	

		}  
		catch(Exception e)  
		{ 
			if(PRINT_OUTPUT)
				if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "applyBatch Add Contact Exception:" + e.getLocalizedMessage()); 
		} 

	}
	
	/**
	 * Applies createUpdateOperation's list as a single batch against the contacts authority. As in
	 * addContact, the operations are built as a non-sync-adapter caller, so the raw contact ends
	 * up marked DIRTY 1.
	 */
	public void updateContact(IEContact _contact, Uri _rawContactURI)
	{
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "updateContact");
		
		ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();
		ops.addAll(createUpdateOperation(_contact, false, _rawContactURI));			    	
	
		
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "Update Operation Size:" + ops.size());
		
		try
		{  
			// Errors are logged only. The lookups inside createUpdateOperation run before this
			// point, so by now the batch reflects the provider's rows as they were when the
			// operations were built.
			app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);  
		}  
		catch(Exception e)  
		{  
			if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "applyBatch Update Contact Exception:" + e.getLocalizedMessage()); 
		} 
	}
	
	/**
	 * Marks a local raw contact as deleted by setting its DELETED flag through the given URI
	 * rather than removing the row, and marks it DIRTY. _contactURI must address a raw contact
	 * row, since DELETED and DIRTY are RawContacts columns.
	 */
	public void deleteContact(Uri _contactURI)
	{
		ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();
		ops.add(createUpdateDeleteFlagOperation(_contactURI, false));			    	 	
	
		try
		{  
			app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);  	 		
		}  
		catch(Exception e)  
		{   
			 
			if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "deleteContact Exception:" + e.getLocalizedMessage()); 
		} 
	}
	
	/**
	 * Asks the server to delete the contact, identified by its IE record ID. The request is only
	 * made while this object is idle; a call during another task is silently ignored, with no
	 * dialog.
	 */
	public void deleteContact(IEContact _contact)
	{
		if(currentState == IDLE_STATE)
		{
			if(eventListener != null)
				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_DIALOG, "Deleting Contact! Please wait.", 0));
			
			// For DELETING_CONTACT the packet is just the IE record ID as a decimal string, e.g.
			// 815 becomes "815".
			String contactPacket = createContactPacket(_contact, DELETING_CONTACT);
			
			// With no network the dialog opened above is closed at once and currentState stays
			// idle, so the request is dropped and can be retried later.
			if (!Utility.hasNetworkConnection(app))
			{
				if(eventListener != null)
					eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
			}
			else
			{
				IEStateMachine sm = app.getSMInstance();
			    // Passes the packet to the state machine with this object as delegate;
			    // responseReceived later reads the currentState set on the next line to choose the
			    // delete branch.
			    sm.setState(IEStateMachine.DELETE_CONTACT_STATE, this, contactPacket); 	    
			    currentState = DELETING_CONTACT; 
			}
		}
	}
    
    /**
     * Starts the server task that loads every contact, showing a progress dialog that
     * responseReceived keeps updating with TASK_UPDATE_PROGRESS events. Ignored unless this object
     * is idle.
     */
    public void getAllContacts()
    {
    	if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
    		Log.d(LOG_TAG, "getAllContacts");
    	
    	if(currentState == IDLE_STATE)
    	{
    		if(eventListener != null)
    			eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG, "Loading Contacts...", 0));
    		
    		if (!Utility.hasNetworkConnection(app))
    		{
    			if(eventListener != null)
    				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
    		}
    		else
    		{
    			IEStateMachine sm = app.getSMInstance();
    			// The task receives only the server base URL; the state machine does the rest.
    			sm.setState(IEStateMachine.GET_ALL_CONTACTS_STATE, this, Utility.getServerURL(app)); 	    
    			currentState = GET_ALL_CONTACTS; 
    		}
    	}
    }
    
    /**
     * Starts the server check for whether contacts can be synced. Unlike deleteContact and
     * getAllContacts it does not check currentState, so it overwrites whatever task code is held;
     * with no network it does nothing, not even a dialog.
     */
    public void canSyncContacts()
    {
    	if (Utility.hasNetworkConnection(app))
    	{
    		if(eventListener != null)
    			eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_DIALOG, "Checking abilit to sync events..", 0));
    			
    		IEStateMachine sm = app.getSMInstance();
    	    // An empty string is passed as the task argument because this check needs no extra
    	    // data.
    	    sm.setState(IEStateMachine.CAN_SYNC_CONTACTS_STATE, this, ""); 	    
    	    currentState = CAN_SYNC_CONTACT; 
    	}
    }


    /**
     * Sends a server-side contact search. A null or empty server URL makes the call a no-op
     * without any dialog. It is not gated by currentState.
     */
    public void searchServerForContact(String _searchString)
    {
    	String baseURL = Utility.getServerURL(app);

    	if (baseURL == null || baseURL.length() == 0)
    	{
    	}
    	else
    	{
    		if(eventListener != null)
    			eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_DIALOG, "Searching Server", 0));
    		
    		if (!Utility.hasNetworkConnection(app))
    		{
    			if(eventListener != null)
    				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
    		}
    		else
    		{
    			IEStateMachine sm = app.getSMInstance();
    			// The base URL and search string go to the state machine as separate arguments;
    			// the matching contacts come back in responseReceived as the task's additional
    			// data.
    			sm.setState(IEStateMachine.SEARCH_SERVER_STATE, this, baseURL, _searchString); 	    
    			currentState = SEARCH_SERVER; 
    		}
    	}
    }
    
    /**
     * Fetches address information for one contact by its IE record ID, sent as its decimal string,
     * e.g. 42 becomes "42". As in searchServerForContact, an empty or null server URL means
     * nothing happens, and the reply reaches the UI through the close-dialog event in
     * responseReceived.
     */
    public void getAddressInfo(long _iERecID){
    	
    	String baseURL = Utility.getServerURL(app);

    	if (baseURL == null || baseURL.length() == 0)
    	{
    		
    	}
    	else
    	{
    		if(eventListener != null)
    			eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_DIALOG, "Retrieving Info", 0));
    		
    		if (!Utility.hasNetworkConnection(app))
    		{
    			if(eventListener != null)
    				eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
    		}
    		else
    		{
    			IEStateMachine sm = app.getSMInstance();
    			sm.setState(IEStateMachine.GET_ADDRESS_INFO_STATE, this, baseURL, Long.toString(_iERecID)); 	    
    			currentState = GET_ADDRESS_INFO; 
    		}
    	}
    	

    	
    }
    
	/**
	 * Ensures the app's contact group exists in its own account, so getContactGroupRowID can find
	 * it and new contacts receive a group membership row. The lookup matches title, account name
	 * and account type together, and a row is inserted only when none matches, so repeated calls
	 * never create a second group. The cached contactGroupID is not touched here.
	 */
	public void createContactGroup()
	{   
		ContentResolver cr = app.getContentResolver();
		String G_ACCOUNT_NAME = app.getString(R.string.account_name); 
		String G_ACCOUNT_TYPE = app.getString(R.string.account_type);
		String G_CONTACT_GROUP_NAME = app.getString(R.string.contact_group_name);
	   
		final Cursor c = cr.query(ContactsContract.Groups.CONTENT_URI, 
	    					 new String [] {ContactsContract.Groups._ID}, 
	    					 ContactsContract.Groups.TITLE + " =? AND " + ContactsContract.Groups.ACCOUNT_NAME + " =? AND " +
	    							 ContactsContract.Groups.ACCOUNT_TYPE + " =?"  , 
	    					 new String [] {G_CONTACT_GROUP_NAME, G_ACCOUNT_NAME, G_ACCOUNT_TYPE}, null);
	   
	   
	    
	   			
   	   	// getCount() of 0 means no group with this title exists in the account yet.
   	   	if(c.getCount() <=0)
   	   	{
   	   		ContentValues groupValues = new ContentValues();
   	   		groupValues.put(ContactsContract.Groups.ACCOUNT_NAME, G_ACCOUNT_NAME);
   			groupValues.put(ContactsContract.Groups.ACCOUNT_TYPE, G_ACCOUNT_TYPE);
   			groupValues.put(ContactsContract.Groups.TITLE, G_CONTACT_GROUP_NAME);
   			// GROUP_VISIBLE 1 asks contact apps to show members of this group.
   			groupValues.put(ContactsContract.Groups.GROUP_VISIBLE,1);
   			Uri uri = cr.insert(ContactsContract.Groups.CONTENT_URI, groupValues);
   			// The last path segment of the returned URI is the new group's row ID, e.g. a URI
   			// ending in /groups/17 logs 17.
   			if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
   				Log.d(LOG_TAG, "Uri: " + uri.getLastPathSegment());
   			
   	   	}
   	   	
   	   	c.close(); 
	}	
	
	/**
	 * Returns the app group's row ID, querying the provider only while the cache holds -1. A
	 * lookup that finds nothing leaves -1, so the query repeats on each call until the group
	 * exists; callers treat -1 as no group and add no membership rows.
	 */
	public static int getContactGroupRowID(Context _context)
	{
		if(contactGroupID == -1)
		{
			ContentResolver cr = _context.getContentResolver();
			String G_ACCOUNT_NAME = _context.getString(R.string.account_name); 
			String G_ACCOUNT_TYPE = _context.getString(R.string.account_type);
			String G_CONTACT_GROUP_NAME = _context.getString(R.string.contact_group_name);
			
			final Cursor c = cr.query(ContactsContract.Groups.CONTENT_URI, 
							 new String [] {ContactsContract.Groups._ID}, 
							 ContactsContract.Groups.TITLE + " =? AND " + ContactsContract.Groups.ACCOUNT_NAME + " =? AND " +
									 ContactsContract.Groups.ACCOUNT_TYPE + " =?"  , 
							 new String [] {G_CONTACT_GROUP_NAME, G_ACCOUNT_NAME, G_ACCOUNT_TYPE}, null);
		
		
			
			// If several rows match, the first one returned wins.
			if(c.moveToFirst())
			{
				contactGroupID = c.getInt(c.getColumnIndex(ContactsContract.Groups._ID));
			}
			
			if(c != null)
				c.close(); 
		}
		
		return contactGroupID; 
		
	}	

	/**
	 * Delegate callback for the task this object started. Success closes the dialog in a way
	 * chosen by currentState; progress events only update the dialog; each failure kind closes the
	 * dialog. Success and every failure kind return currentState to IDLE_STATE so deleteContact
	 * and getAllContacts accept a new task. A null response skips straight to the cleanup at the
	 * end.
	 */
	@Override
	public void responseReceived(IETaskResponseObject _taskResponse)
	{
		 
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "responseReceived(IETaskResponseObject)"); 
		
		if(_taskResponse != null)
		{   
			if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "responseType: " + _taskResponse.getResponseType()); 
			
			if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_SUCCEEDED)
			{
				if(currentState == ADDING_CONTACT || currentState == UPDATING_CONTACT)
				{
					// Only a positive record ID is copied; 0 or a negative value leaves the held
					// contact's ID unchanged, and the dialog closes either way.
					if(_taskResponse.getRecID() > 0)
					{	  
						if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "RecID: " + _taskResponse.getRecID()); 
						
						if(this.currentContact != null)
							this.currentContact.setIERecID(_taskResponse.getRecID()); 
					}
					
					if(eventListener != null)
						eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
				}
				else if(currentState == DELETING_CONTACT)
				{
					// The server reply must parse to exactly 1 for success. "1" closes the dialog;
					// "0", "abc" or a null reply leave deleteResult false, and this branch then
					// sends no close event, although currentState still returns to idle below.
					boolean deleteResult = false; 
					String result = _taskResponse.getAdditionalData();
					try
					{
						if(Integer.parseInt(result) == 1)
							deleteResult = true; 
					}
					catch(Exception e)
					{
						//Nothing needs to be done
					}
					
					if(deleteResult)
					{
						if(eventListener != null)
							eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
					}
					
				}
				else if(currentState == GET_ALL_CONTACTS || currentState == CAN_SYNC_CONTACT)
				{	
					if(eventListener != null)
						eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
			
				}
				else if(currentState == SEARCH_SERVER || currentState == GET_ADDRESS_INFO)
				{
					// Search and address lookups forward the reply text as the event's third
					// argument, so the UI receives the result together with the close request.
					if(eventListener != null)
						eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, _taskResponse.getAdditionalData()));
			
				}
				
				currentState = IDLE_STATE; 
			}
			else if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_UPDATE_PROGRESS)
			{
				// Progress events carry the task's progress plus sent and total counts.
				// currentState is not reset here, so the final success response still reaches the
				// right branch above.
				if(eventListener != null)
					eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_UPDATE_PROGRESS, "Loading Contacts...", _taskResponse.getProgress(), _taskResponse.getSentNum(), _taskResponse.getTotalNum()));
			
			}
			else if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_FAILED)
			{
				// Each failure kind below is handled the same way: close the dialog and go back to
				// idle, with no error text passed to the UI.
				if(eventListener != null)
					eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
				
				currentState = IDLE_STATE; 
			}
			else if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_ERROR_CONNECTING)
			{	
				if(eventListener != null)
					eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
				
				currentState = IDLE_STATE; 
			}
			else if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_FAILED_CONNECTING)
			{
				if(eventListener != null)
					eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
				
				currentState = IDLE_STATE; 
			}
			else if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_FAILED_ACKNOWLEDGE)
			{
				if(eventListener != null)
					eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
				
				currentState = IDLE_STATE; 
			}
			else if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_ERROR_ACKNOWLEDGE)
			{
				if(eventListener != null)
					eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
				
				currentState = IDLE_STATE; 
			} 
			else if(_taskResponse.getResponseType() == IETaskResponseObject.TASK_PARSING_ERROR)
			{
				if(eventListener != null)
					eventListener.notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG, null, 0));
				
				currentState = IDLE_STATE; 
			}  
		}
		
		// These two steps run for every call, including a null response and progress updates: the
		// held contact is released and the state machine is set to its idle state with no
		// delegate.
		currentContact = null; 
		
		IEStateMachine sm = app.getSMInstance();
	    sm.setState(IEStateMachine.IDLE_STATE, null, "");  
	}
	
	/**
	 * Serialises a contact for the server. A null contact gives an empty string, ADDING_CONTACT
	 * and UPDATING_CONTACT give the full field packet, DELETING_CONTACT gives only the IE record
	 * ID, and any other _type leaves the result null, which is then logged and returned.
	 */
	public String createContactPacket(IEContact _contact, int _type)
	{
		String contactPacket = null; 
		
		if(_contact == null)
			contactPacket = ""; 
		else
		{
			// Fourteen fields, each wrapped in braces and joined by !@#$: prefix, first, last,
			// suffix, emails, company, job title, phones, addresses, category, user ID, record ID,
			// notes and web pages. Newlines inside addresses become {$$} and inside notes become
			// {##}, so each field stays on one line; e.g. prefix "Dr" and first name "Ann" start
			// the packet as {Dr}!@#${Ann}!@#$.
			if(_type == ADDING_CONTACT || _type == UPDATING_CONTACT)
				contactPacket = "{"+ _contact.getPrefix() +"}!@#${"+ _contact.getFirstName() +
								"}!@#${"+ _contact.getLastName() +"}!@#${"+ _contact.getSuffix() + 
								"}!@#${"+ _contact.getFullEmail() + "}!@#${"+ _contact.getCompanyName() + 
								"}!@#${"+ _contact.getJobTitle() + "}!@#${"+ _contact.getFullPhoneNumbers() + 
								"}!@#${"+ _contact.getFullAddresses().replace("\n", "{$$}") + /*\n replacement*/
								"}!@#${"+ _contact.getCategory() +"}!@#${"+ Utility.getUserID(app) + "}!@#${"+ _contact.getRecID() +
								"}!@#${"+ _contact.getNotes().replace("\n", "{##}") +"}!@#${"+ _contact.getFullWebPages() + "}"; 
			else if(_type == DELETING_CONTACT)
				contactPacket = String.valueOf(_contact.getIERecID());
			
			if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "contactPacket:" + contactPacket); 
		}
		
		return contactPacket; 
	}
	

	/**
	 * Builds one IEContact from a cursor over the Data rows of a single contact, reading forward
	 * from the cursor's current position. Column 0 must be a value that is null for rows to skip
	 * and column 1 must be the MIMETYPE; every other field is found by name, so the cursor's
	 * projection must include each column read below or getColumnIndex returns -1 for it.
	 */
	public IEContact parseMimeTypes(Cursor _dataCursor) 
	{   
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "parseMimeTypes"); 
		
	    IEContact aContact = new IEContact();
	    // Single-valued kinds (name, organization, note) are set once per row, so if the cursor
	    // holds several rows of one kind the last one wins; multi-valued kinds are appended.
	    while (_dataCursor.moveToNext()) 
	    {
	    	if(_dataCursor.isNull(0))
	    	{
	    		continue; 
	    	}
	    	
	        String mimeType = _dataCursor.getString(1); 
	        
	    	if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
    			Log.d(LOG_TAG, "mimeType: " + mimeType); 
	    	
	        if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
	        {
		    	 
	        	if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
	    			Log.d(LOG_TAG, "StructuredName mimeType");

		            
		        // Each setter runs only for a non-null column, so a missing part keeps whatever
		        // value IEContact starts with.
		        if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)) == false)
		            aContact.setFirstName(_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));        	
		        if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)) == false)
		            aContact.setLastName(_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
		        if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX)) == false)
		            aContact.setPrefix(_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX)));
		        if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX)) == false)
		            aContact.setSuffix(_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX)));

	        }
	        else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE))
	        {	
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)) == false)
		            aContact.setCompanyName(_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)));
	        	
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)) == false)
		            aContact.setJobTitle(_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)));
	        	
	        	
	        }
	        else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE))
	        {
	        	// Fields default to empty strings so that a missing part still occupies its slot
	        	// in the joined entry and the field positions stay fixed.
	        	String street = "", city = "", state="", country = "", postCode = "",
	        		   addressIdentifier = "", recID = "";  
	        	
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)) == false)
	        		street = (_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)));
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)) == false)
	        		city = (_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)));
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION)) == false)
	        		state = (_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION)));
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)) == false)
	        		country = (_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)));
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)) == false)
	        		postCode = (_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)));
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL)) == false)
	        		addressIdentifier = (_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL)));
	        	// SYNC1 here is the generic data sync column; createInsertOperation and
	        	// createUpdateOperation write each entry's server ID into it, so it reads back the
	        	// same value for every kind.
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(StructuredPostal.SYNC1)) == false)
	        		recID = _dataCursor.getString(_dataCursor.getColumnIndex(StructuredPostal.SYNC1)); 
	        	
	        	// Field order is label|street|city|state|postcode|country|recID, matching the
	        	// indexes createInsertOperation reads (4 is postcode, 5 is country); e.g. Work|1
	        	// Main St|Springfield|IL|62701|USA|55.
	        	aContact.addFullAddress(addressIdentifier+"|"+street+"|"+city+"|"+state+"|"+postCode+"|"+country+"|" + recID); 

	        }
	        else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE))
	        {	 
	        	if(IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Parsing Note Mime Types");
	        	
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)) == false)
	        	{
	        		if(IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Getting Notes"); 
	        		
	        		// Only a non-null note is copied; the text is stored as read, with real
	        		// newlines.
	        		aContact.setNotes(_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)));
	        	}
	        }
	        else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE))
	        {	
	        	String tag = "", address = "", recID = "";
	        	
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL)) == false)
	        		tag = (_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL)));
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)) == false)
	        		address = (_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)));
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(StructuredPostal.SYNC1)) == false)
	        		recID = _dataCursor.getString(_dataCursor.getColumnIndex(StructuredPostal.SYNC1)); 
	        	
	        	// Website entries use tag|url|recID, the three fields createInsertOperation reads
	        	// by index.
	        	aContact.addFullWebsite(tag+"|"+address+"|" + recID);   
	        }
	        else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
	        {
	        	String type = "", phoneNum = "", recID = ""; 
	        	
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)) == false)
	        		type = (_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)));
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) == false)
	        		phoneNum = (_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(StructuredPostal.SYNC1)) == false)
	        		recID = _dataCursor.getString(_dataCursor.getColumnIndex(StructuredPostal.SYNC1)); 
	        		
	        	// Phone entries use label|number|recID; with no server ID yet this gives e.g.
	        	// Mobile|555 0100| with an empty third field.
	        	aContact.addFullPhoneNumber(type+"|"+phoneNum+"|"+recID); 
	        }
	        else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
	        {
	        	String emailIdentifier = "", emailAddress = "", recID = "";
	        	
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL)) == false)
	        		emailIdentifier = (_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL)));
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)) == false)
	        	   emailAddress = (_dataCursor.getString(_dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
	        	if(_dataCursor.isNull(_dataCursor.getColumnIndex(StructuredPostal.SYNC1)) == false)
	        		recID = _dataCursor.getString(_dataCursor.getColumnIndex(StructuredPostal.SYNC1)); 
	        	
	        	if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
	    			Log.d(LOG_TAG, "Parse mime Email: " + emailIdentifier + " " + emailAddress + " " + recID); 
	        	
	        	// Email entries use label|address|recID, the order createInsertOperation reads
	        	// back.
	        	aContact.addFullEmail(emailIdentifier+"|"+emailAddress+"|" + recID); 
	        }
	    }
	    // A contact is returned even when every row was skipped; its fields then keep IEContact's
	    // initial values.
	    return aContact;
	}
	
	/**
	 * Builds the operations that create one raw contact in the app's account plus its data rows.
	 * _backRefIndex must be the position the raw contact insert will take in the caller's final
	 * batch, because each data row takes its RAW_CONTACT_ID from that operation's result. When
	 * several contacts share one batch, each call must pass the batch size at that moment, e.g. 0
	 * for the first contact and 9 for a second one if the first produced nine operations.
	 */
	public  ArrayList <ContentProviderOperation> createInsertOperation(IEContact aContact, int _backRefIndex, boolean _isSyncAdapter)
	{
		ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();

		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "createInsertOperation: " + aContact.toString()); 

		ContentProviderOperation.Builder op = null; 
		int backRefIndex = _backRefIndex; 
		
		String displayName = "DISPLAY NAME UNKNOWN"; 
		// Names are trimmed only for this emptiness test, so a first name of spaces alone counts
		// as empty. With both names blank the company name is used, e.g. company "Acme" gives
		// "Acme"; with no company either the default text stays.
		if(aContact.getFirstName().trim().length() <= 0 && aContact.getLastName().trim().length() <= 0)
		{
			if(aContact.getCompanyName().length() != 0)
				displayName = aContact.getCompanyName(); 
		}
		else
		{
			// e.g. first "Ann" and last "" gives "Ann " trimmed to "Ann".
			displayName = aContact.getFirstName()+" "+aContact.getLastName();
			displayName = displayName.trim(); 
			
		}
		
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "DisplayName: " + displayName);
		

		// The raw contact records the server record ID as SOURCE_ID, which createUpdateOperation
		// later searches by, and keeps the display name in SYNC1. A sync adapter writes DIRTY 0;
		// any other caller writes DIRTY 1.
		op = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
				.withValue(RawContacts.ACCOUNT_TYPE, app.getString(R.string.account_type))
				.withValue(RawContacts.ACCOUNT_NAME, app.getString(R.string.account_name))
				.withValue(RawContacts.SOURCE_ID, aContact.getRecID())
				.withValue(RawContacts.DIRTY, (_isSyncAdapter == true) ? 0: 1)
				.withValue(RawContacts.SYNC1, displayName); 
		ops.add(op.build());
		 
		// A name row is written only when at least one of the four parts is non-empty; these tests
		// use raw length, so a part made of spaces still counts as present.
		if(aContact.getFirstName().length() > 0 || aContact.getLastName().length() > 0 || 
				aContact.getPrefix().length() > 0 || aContact.getSuffix().length() > 0)
		{
			// withValueBackReference fills RAW_CONTACT_ID from the result of the operation at
			// backRefIndex, the raw contact created above, since its ID is unknown until the batch
			// runs.
			op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
					.withValueBackReference(
			            ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, backRefIndex)
					.withValue(
			        	 ContactsContract.Data.MIMETYPE,
			        	 ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(
			        	 ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, aContact.getFirstName())
					.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
					 aContact.getLastName())
					.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX,
					 aContact.getPrefix()) 
					.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
				 	 aContact.getSuffix()); 
				ops.add(op.build()); 
		}   
		 
		
		if(aContact.getJobTitle().length() > 0 || aContact.getCompanyName().length() > 0)
		{
			//Company/JobTitleCreation     	
	        op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
	        		.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, backRefIndex)
	        		.withValue(ContactsContract.Data.MIMETYPE, 
	        				   ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
	        		.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, aContact.getCompanyName())
	        		.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, aContact.getJobTitle()); 
	        		 
	    	ops.add(op.build()); 
		}  
		
		if(aContact.getNotes().length() > 0)
		{
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Inserting Notes for some reason: " + aContact.getNotes()); 
			
			// {##} separators become newlines, reversing the replacement createContactPacket
			// makes, e.g. "a{##}b" is stored as two lines.
			String parsedNotes = aContact.getNotes().replaceAll("\\{##\\}", "\n"); 
			
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "ParsedNotes: " + parsedNotes); 
			
			op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
	        		.withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, backRefIndex)
	        		.withValue(ContactsContract.Data.MIMETYPE, 
			                   ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
	        		.withValue(ContactsContract.CommonDataKinds.Note.NOTE, parsedNotes);
			ops.add(op.build()); 
		}
		
		if(aContact.getFullAddresses().length() > 0)
		{	
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Full Address: " + aContact.getFullAddresses()); 
			
			// Entries are split on {##} and each must have seven |-separated fields; fewer makes
			// the index reads below throw ArrayIndexOutOfBoundsException and no operations are
			// returned.
			String [] addresses = aContact.getFullAddresses().split("\\{##\\}");

			for(int i = 0; i < addresses.length; i++)
			{
				// The -1 limit keeps trailing empty fields, so an empty record ID field stays index 6.
				String addressComponents [] = addresses[i].split("\\|", -1);
				// TYPE 0 is the custom type, so LABEL, field 0, names the address. Fields 4 and 5
				// go to POSTCODE and COUNTRY in that order, matching the entry layout
				// parseMimeTypes builds.
				op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
		        		.withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, backRefIndex)
		        		.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
		        		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 0)
		        		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, addressComponents[0])
		        		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, addressComponents[1])
		        		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, addressComponents[2])
		        		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, addressComponents[3])
		        		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addressComponents[5])
		        		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addressComponents[4])
		        		.withValue(ContactsContract.CommonDataKinds.StructuredPostal.SYNC1, addressComponents[6])
		        		;
				
				
				ops.add(op.build()); 
		    }
		}
		    
		if(aContact.getFullEmail().length() > 0)
		{	
	        if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Full Emails: " + aContact.getFullEmail()); 
			
			// Email entries are label|address|recID, joined by "{##}". Each needs three
			// fields for the index reads below; an empty recID is kept by the -1 limit.
			String [] emails = aContact.getFullEmail().split("\\{##\\}");

			for(int i = 0; i < emails.length; i++)
			{
				String emailComponents [] = emails[i].split("\\|", -1);
				
				if(IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Inserting Full Email:" + emailComponents[0] + " " + emailComponents[1] +
								   " " + emailComponents[2]); 
	
				// TYPE 0 makes field 0 the shown label, field 1 is the address and field 2, the
				// server ID, goes to SYNC1 so parseMimeTypes can read it back.
				op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
		        		.withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, backRefIndex)
		        		.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
		        		.withValue(ContactsContract.CommonDataKinds.Email.DATA, emailComponents[1])
		        		.withValue(ContactsContract.CommonDataKinds.Email.SYNC1, emailComponents[2])	 
		        		.withValue(ContactsContract.CommonDataKinds.Email.TYPE, 0)
		        		.withValue(ContactsContract.CommonDataKinds.Email.LABEL, emailComponents[0]); //Identifier for the email. Ex: Work.
				
				ops.add(op.build()); 
			}
		}
		    
		if(aContact.getFullPhoneNumbers().length() > 0)
		{	
	        if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Full Phone Nums: " + aContact.getFullPhoneNumbers()); 
			
			// Each phone entry needs three fields; the log call below already reads index 2, so a
			// two-field entry fails there, before the operation is built.
			String [] phoneNums = aContact.getFullPhoneNumbers().split("\\{##\\}");

			for(int i = 0; i < phoneNums.length; i++)
			{
				String aPhoneNum = phoneNums[i]; 
		        if(IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "aPhoneNum: " + aPhoneNum);
				String phoneComponents [] = aPhoneNum.split("\\|", -1);
				if(IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Phone Comp: " + phoneComponents[0] + " " + phoneComponents[1] + " " + phoneComponents[2]);

				// As with emails, TYPE 0 with LABEL from field 0, the number from field 1 and the
				// server ID in SYNC1.
				op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
		        		.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, backRefIndex)
		        		.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
		        		.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 0) 
		        		.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phoneComponents[0])
		        		.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneComponents[1])
		        		.withValue(ContactsContract.CommonDataKinds.Phone.SYNC1, phoneComponents[2]); //ID		        		
				
				ops.add(op.build()); 
			}
		}
		    
		
		if(aContact.getFullWebPages().length() > 0)
		{
	        if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Full Web: " + aContact.getFullWebPages()); 
			
			
			// Each website entry also needs three fields: label, URL and server ID.
			String [] webPages = aContact.getFullWebPages().split("\\{##\\}");

			for(int i = 0; i < webPages.length; i++)
			{
				String webComponents [] = webPages[i].split("\\|", -1);

				op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
		        		.withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, backRefIndex)
		        		.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
		        		.withValue(ContactsContract.CommonDataKinds.Website.TYPE, 0) 
		        		.withValue(ContactsContract.CommonDataKinds.Website.LABEL, webComponents[0])
		        		.withValue(ContactsContract.CommonDataKinds.Website.URL, webComponents[1])
		        		.withValue(ContactsContract.CommonDataKinds.Website.SYNC1, webComponents[2]); //ID		        		
				
				ops.add(op.build()); 
			}
		}
		    
		// The group ID comes from the static cache or a fresh query; -1 means the group does not
		// exist yet and no membership row is added.
		int groupIndex = getContactGroupRowID(app); 	
		
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "groupIndex: " + groupIndex);
		 
		if(groupIndex != -1)
		{      
			op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build()) 
								.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
								.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupIndex)
								;  
			  
			// The yield point sits on the last operation of this contact, so the provider may
			// yield its transaction between contacts but not in the middle of one.
			op.withYieldAllowed(true); 
			
			ops.add(op.build());
		}     
		  
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "Leaving insertOperation"); 
		
		// Operations are returned in the order built, with the raw contact first, so its result
		// index is _backRefIndex as the back references expect.
		return ops; 
	}
	
	/**
	 * Rebuilds the local rows for a contact that already exists, found by its server record ID
	 * stored as SOURCE_ID in the app's account. Every contact the server hasn't seen yet has SOURCE_ID "0", so such a
	 * contact is found by its own raw contact (_rawContactURI) instead. If no raw contact matches,
	 * the returned list is empty and the caller's batch does nothing.
	 */
	public ArrayList <ContentProviderOperation> createUpdateOperation(IEContact aContact, boolean _isSyncAdapter, Uri _rawContactURI)
	{
		ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "createUpdateOperation: " + aContact.toString());
		
		// -1 stays if the lookup finds nothing or throws; the whole rebuild below is then skipped.
		int rawContactID = -1; 
		String selection = ContactsContract.RawContacts.SOURCE_ID + " =? AND " + RawContacts.ACCOUNT_TYPE + " =? AND " + RawContacts.ACCOUNT_NAME + " =?";
		String[] selectionArgs = new String[]{Integer.toString(aContact.getRecID()), app.getString(R.string.account_type), app.getString(R.string.account_name)};
		// A record ID of 0 switches the lookup to the raw contact row named by the last path
		// segment of _rawContactURI, e.g. .../raw_contacts/31 selects _ID 31. The same selection
		// is reused for the final RawContacts update.
		if(aContact.getRecID() == 0 && _rawContactURI != null)
		{
			selection = RawContacts._ID + " =?";
			selectionArgs = new String[]{_rawContactURI.getLastPathSegment()};
		}
		try
		{
			//Need to get the rawContact ID
			final Cursor c = app.getContentResolver().query(RawContacts.CONTENT_URI,
															new String[]{RawContacts._ID},
														    selection,
														    selectionArgs,
														    null); 
			
			if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,  "cursor count: " + c.getCount());
		 
			// Only the first matching raw contact supplies rawContactID; every data operation
			// below targets that one row.
			if(c.moveToFirst())
			{    
				rawContactID = c.getInt(c.getColumnIndex(RawContacts._ID));  
			}
			c.close(); 
		}
		catch(Exception e)
		{
			if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Error creating update operation: " + e.getLocalizedMessage());
		}
    
		
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "Raw Contact ID: " + rawContactID);
		 
		// Name, organization and note are single rows and are updated, deleted or inserted in
		// place; emails, addresses, phones and websites are deleted wholesale and reinserted from
		// the contact.
		if(rawContactID != -1)
		{	
			/**********************Name********************************/
			{
				if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Updating Name");

				// Counting existing name rows decides between update or delete when a row exists
				// and insert when none does; a null cursor leaves count at -1, which is treated as
				// no row.
				Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
						new String[]{ContactsContract.Data.RAW_CONTACT_ID}, 
						ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?", 
						new String[]{Integer.toString(rawContactID), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, 
						null); 
				int count = -1; 
				if(c != null) 
				{
					count = c.getCount(); 
					c.close(); 
				} 

				if(count > 0)
				{
					// The name is considered present when first, last or prefix is non-empty.
					if(aContact.getFirstName().length() > 0 || aContact.getLastName().length() > 0 || 
							aContact.getPrefix().length() > 0)
					{
						ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build());
						op.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?", 
								new String [] {Integer.toString(rawContactID), 
											   ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
								.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,aContact.getFirstName())
								.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,aContact.getLastName())
								.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX ,aContact.getPrefix()); 	 				 
						ops.add(op.build());      
					}        
					else
					{//Delete
						// All name parts empty means the existing name row is removed rather than
						// overwritten with blanks.
						ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build());
						op.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?", 
								new String [] {Integer.toString(rawContactID), 
											   ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
								;	 				 
						ops.add(op.build());     
					}
				} 
				else
				{
					if(aContact.getFirstName().length() > 0 || aContact.getLastName().length() > 0 || 
							aContact.getPrefix().length() > 0 )
					{//insert
						// The raw contact already exists, so RAW_CONTACT_ID is set directly
						// instead of through a back reference.
						ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
				        		.withValue(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactID)
				        		.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				        		.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,aContact.getFirstName())
				        		.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,aContact.getLastName())
				        		.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX ,aContact.getPrefix()) 
				        		.build());
					} 
				}

			}
			/*************************Company Name*********************************/
			{
				if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Updating Company Name");

				// Organization follows the same count, update, delete or insert rule as the name,
				// keyed on company or job title.
				Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
						new String[]{ContactsContract.Data.RAW_CONTACT_ID}, 
						ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?", 
						new String[]{Integer.toString(rawContactID), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, 
						null); 
				int count = -1; 
				if(c != null) 
				{
					count = c.getCount(); 
					c.close(); 
				} 


				if(count > 0)
				{
					if(aContact.getCompanyName().length() > 0 || aContact.getJobTitle().length() > 0 )
					{
						ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build());
						op.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?", 
								new String [] {Integer.toString(rawContactID), 
											   ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE})
								.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, aContact.getCompanyName())
								.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, aContact.getJobTitle())
								;	 				 
						ops.add(op.build());     
					}        
					else
					{//Delete
						ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build());
						op.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?", 
								new String [] {Integer.toString(rawContactID), 
											   ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE});	 				 
						ops.add(op.build());     
					}
				} 
				else
				{
					if(aContact.getCompanyName().length() > 0 || aContact.getJobTitle().length() > 0)
					{//insert
						ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
						        		.withValue(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactID)
						        		.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
						        		.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, aContact.getCompanyName())
						        		.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, aContact.getJobTitle())
						        		.build());
					} 
				}

			}
			/************************Deleting Email Info***************************/
			{
				if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Updating email: " + aContact.getFullEmail());
				
				// The delete is added before the inserts, so when the batch runs the old email
				// rows disappear first and the new ones survive; reversing the order would delete
				// the rows just inserted.
				ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
						.withSelection(Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?", 
								new String [] {Integer.toString(rawContactID), 
											   ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE})
						.build()); 
				
				if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Op Size Before:" + ops.size());
				// An empty email string leaves only the delete, so all of the contact's emails are
				// removed.
				if(aContact.getFullEmail().length() > 0)
				{
					String [] emails = aContact.getFullEmail().split("\\{##\\}");

					for(int i = 0; i < emails.length; i++)
					{
						String anEmail = emails[i];
						if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Split Email: " + anEmail); 
						// Same label|address|recID layout as createInsertOperation; an entry with
						// fewer than three fields throws ArrayIndexOutOfBoundsException at the
						// index reads.
						String emailComponents [] = anEmail.split("\\|", -1); 
						ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
								.withValue(Data.RAW_CONTACT_ID, Integer.toString(rawContactID))
								.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.Email.DATA, emailComponents[1])
								.withValue(ContactsContract.CommonDataKinds.Email.SYNC1, emailComponents[2])	 
								.withValue(ContactsContract.CommonDataKinds.Email.TYPE, 0)
								.withValue(ContactsContract.CommonDataKinds.Email.LABEL, emailComponents[0]) //Identifier for the email. Ex: Work.
								.build());
					}
				}
				
				if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Op Size After:" + ops.size());
			}
			/*****************Deleting Address Info****************************/
			{
				// Addresses are also replaced as a set; each entry must carry seven fields, as in
				// createInsertOperation.
				ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
						.withSelection(Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?", 
								new String [] {Integer.toString(rawContactID), 
											   ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE})
						.build());   
			

				if(aContact.getFullAddresses().length() > 0)
				{	
					String [] addresses = aContact.getFullAddresses().split("\\{##\\}");

					for(int i = 0; i < addresses.length; i++)
					{
						//Add New Address Info
						String addressComponents [] = addresses[i].split("\\|", -1); 
						ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
								.withValue(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, Integer.toString(rawContactID))
								.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 0) 
								.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, addressComponents[0])
								.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, addressComponents[1])
								.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, addressComponents[2])
								.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, addressComponents[3])
								.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addressComponents[5])
								.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addressComponents[4])
								.withValue(ContactsContract.CommonDataKinds.StructuredPostal.SYNC1, addressComponents[6]) //ID
								.build());   
					} 
				}
			}

			/*****************Deleting Phone Info****************************/
			{
				//Delete existing Phone Info

				ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
						.withSelection(Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?", 
								new String [] {Integer.toString(rawContactID), 
											   ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
						.build()); 

				// Phones are replaced the same way; an empty phone string leaves only the delete.
				if(aContact.getFullPhoneNumbers().length() > 0)
				{	
					String [] phoneNums = aContact.getFullPhoneNumbers().split("\\{##\\}");

					for(int i = 0; i < phoneNums.length; i++)
					{
						//Add New Phone Info
						String aPhoneNum = phoneNums[i]; 
						if(IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "aPhoneNum: " + aPhoneNum);
						String phoneComponents [] = aPhoneNum.split("\\|", -1);
						if(IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Phone Comp: " + phoneComponents[0] + " " + phoneComponents[1] + " " + phoneComponents[2]);

						ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
								.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, Integer.toString(rawContactID))
								.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 0) 
								.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phoneComponents[0])
								.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneComponents[1])
								.withValue(ContactsContract.CommonDataKinds.Phone.SYNC1, phoneComponents[2]) //ID		        		
								.build());    
					} 
				}
			}
			
			/*****************Deleting WebSite Info****************************/
			{
				//Delete existing WebSite Info

				ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
						.withSelection(Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?", 
								new String [] {Integer.toString(rawContactID), 
											   ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE})
						.build()); 
			 
				// Websites follow the same delete-then-reinsert pattern, each entry needing label,
				// URL and server ID.
				if(aContact.getFullWebPages().length() > 0)
				{	
					String [] webs = aContact.getFullWebPages().split("\\{##\\}");

					for(int i = 0; i < webs.length; i++)
					{
						//Add New WebSite Info
						String webComponents [] = webs[i].split("\\|", -1); 
						ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
								.withValue(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, Integer.toString(rawContactID))
								.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.Website.TYPE, 0) 
								.withValue(ContactsContract.CommonDataKinds.Website.LABEL, webComponents[0])
								.withValue(ContactsContract.CommonDataKinds.Website.URL, webComponents[1])
								.withValue(ContactsContract.CommonDataKinds.Website.SYNC1, webComponents[2]) //ID		        		
								.build());    
					} 
				}
			}
			
			
			/**************************Notes**********************************/
			{
				// Notes use the count rule like name and organization. The note is written as
				// given, without the {##} to newline replacement createInsertOperation applies.
				if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Updating Notes");

				Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
						new String[]{ContactsContract.Data.RAW_CONTACT_ID}, 
						ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?", 
						new String[]{Integer.toString(rawContactID), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE}, 
						null); 
				int count = -1; 
				if(c != null) 
				{
					count = c.getCount(); 
					c.close(); 
				}
				
				if(IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Note Count: " + count);

				if(count > 0)
				{
					if(aContact.getNotes().length() > 0 )
					{
						if(IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Updating Notes"); 
						
						ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build());
						op.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?", 
								new String [] {Integer.toString(rawContactID), 
											   ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE})		
								.withValue(ContactsContract.CommonDataKinds.Note.NOTE,aContact.getNotes()); 
						ops.add(op.build());      
					}        
					else
					{ //Delete
						ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build());
						op.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " =? AND " + ContactsContract.Data.MIMETYPE + " =?", 
								new String [] {Integer.toString(rawContactID), 
											   ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE});	 				 
						ops.add(op.build());     
					}
				}
				else
				{ 
					if(aContact.getNotes().length() > 0 )
					{//insert
						if(IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Inserting new note");
						
						ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
								        		.withValue(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, rawContactID)
								        		.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
								        		.withValue(ContactsContract.CommonDataKinds.Note.NOTE, aContact.getNotes())
								        		.build());
					} 
				}
			}
			
			/******************Update Display Name**********************/
			String displayName = "DISPLAY NAME ERROR!!!";  
			// Same choice as createInsertOperation except that the names are not trimmed for the
			// emptiness test and the fallback text differs.
			if(aContact.getFirstName().length() <= 0 && aContact.getLastName().length() <= 0)
			{
				if(aContact.getCompanyName().length() != 0)
					displayName = aContact.getCompanyName(); 
			}
			else
			{
				displayName = aContact.getFirstName()+" "+aContact.getLastName();
				displayName = displayName.trim(); 
				
			}
			
			if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "DisplayName: " + displayName);
			
			ContentProviderOperation.Builder op = null; 
			// Selects the raw contact as the query above does, so for a server record ID every raw
			// contact sharing it gets the new SYNC1 and DIRTY values.
			op = ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
					.withSelection(selection, selectionArgs)
					.withValue(RawContacts.DIRTY, (_isSyncAdapter == true) ? 0: 1)
					.withValue(RawContacts.SYNC1, displayName); 
			// The yield point sits on the last operation, after all of this contact's data
			// changes.
			op.withYieldAllowed(true); 
			ops.add(op.build());
			
			if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "OpSize before exit:" + ops.size());
		}  
        
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "Leaving createUpdateOperation"); 
		
		// Empty when no raw contact matched or the lookup threw; otherwise the data operations
		// followed by the raw contact update.
		return ops;
	}
	
	/**
	 * Records the server record ID as SOURCE_ID on one local raw contact and clears DIRTY, so
	 * later createUpdateOperation lookups by record ID find it. The selection also requires the
	 * app's account type and name, so a raw contact from another account is never changed.
	 */
	public ArrayList <ContentProviderOperation> createUpdateSrcIdOperation(long _rawID, String _recID, boolean _isSyncAdapter)
	{
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "createUpdateSrcIdOperation: " + _rawID + " recID: " + _recID); 
		
		ArrayList <ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();
		
		ContentProviderOperation.Builder op = null; 
		op = ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build())
				.withSelection(RawContacts._ID + " =? AND " + RawContacts.ACCOUNT_TYPE + " =? AND " + RawContacts.ACCOUNT_NAME + " =?",
							   new String[]{Long.toString(_rawID), app.getString(R.string.account_type), app.getString(R.string.account_name)})
				.withValue(RawContacts.SOURCE_ID, _recID) 
				.withValue(RawContacts.DIRTY, 0); 
		ops.add(op.build());
		
		return ops; 
	}
	
	
	/**
	 * Builds a single update that sets DELETED to 1 on the row at _localDeleteUri. A sync adapter
	 * writes DIRTY 0 and gets the caller-is-sync-adapter parameter added to the URI; any other
	 * caller keeps the URI as given and writes DIRTY 1.
	 */
	public ContentProviderOperation createUpdateDeleteFlagOperation(Uri _localDeleteUri, boolean _isSyncAdapter)
	{
		Uri updateURI = _localDeleteUri; 

		if(_isSyncAdapter)
			updateURI = _localDeleteUri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, (_isSyncAdapter == true) ? "true": "false").build();
		
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "updateURI: " + updateURI.toString());
		
		return ContentProviderOperation.newUpdate(updateURI)
																.withValue(ContactsContract.RawContacts.DELETED, 1)
																.withValue(ContactsContract.RawContacts.DIRTY, (_isSyncAdapter == true) ? 0: 1)
																.build();
	}
	
	/**
	 * Builds the values for a raw contact row in the app's account, with SOURCE_ID from the record
	 * ID and DIRTY 0.
	 */
	public ContentValues createRawContactCV(IEContact _contact)
	{
		ContentValues cv = new ContentValues(); 
		
		//We need to load up the name.
		String displayName = "DISPLAY NAME UNKNOWN"; 
		// Both first and last name must be non-empty to use them; otherwise a non-empty company
		// wins. e.g. first "Ann" with no last name and company "Acme" gives "Acme", and with no
		// company gives "DISPLAY NAME UNKNOWN".
		if(_contact.getFirstName().length() != 0 && _contact.getLastName().length() != 0) 
		{
			displayName = _contact.getFirstName()+" "+_contact.getLastName();
			displayName.trim(); 
		}
		else if( _contact.getCompanyName().length() != 0)
		{
			displayName = _contact.getCompanyName();  
		}
		
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "DisplayName: " + displayName);
		

 	 	cv.put(RawContacts.ACCOUNT_TYPE, app.getString(R.string.account_type));
		cv.put(RawContacts.ACCOUNT_NAME, app.getString(R.string.account_name));
		cv.put(RawContacts.SOURCE_ID, _contact.getRecID());
		cv.put(RawContacts.DIRTY, 0);
		cv.put(RawContacts.SYNC1, displayName); 
	      		
		return cv; 
	}
	
	/**
	 * Builds name rows for contacts whose raw contacts are already inserted. _backRefs must hold,
	 * at each position, the inserted raw contact URI for the contact at the same position in
	 * _contacts, and must be at least as long, or j.next() throws NoSuchElementException.
	 */
	public ContentValues[] createNameCV(ArrayList <IEContact> _contacts, ArrayList <Uri> _backRefs)
	{
		ArrayList <ContentValues> arrayToAdd = new ArrayList <ContentValues>(); 
		
		Iterator <IEContact> i = _contacts.iterator(); 
		Iterator <Uri> j = _backRefs.iterator();
		
		while(i.hasNext())
		{  
			ContentValues aCV = null; 
			IEContact aContact = i.next();
			// ContentUris.parseId reads the trailing number of the URI, e.g. .../raw_contacts/31
			// gives 31.
			Uri aRef = j.next(); 

			if(aContact.getFirstName().length() > 0 || aContact.getLastName().length() > 0 ||  
			   aContact.getPrefix().length() > 0)
			{
				aCV = new ContentValues(); 

			
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, 
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						aContact.getFirstName());
				aCV.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
						aContact.getLastName());
				aCV.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX,
						aContact.getPrefix());   
				
				arrayToAdd.add(aCV); 
			}
		} 

		// Contacts with no first name, last name or prefix add no row, so the array can be shorter
		// than _contacts and its positions need not line up with the inputs.
		return arrayToAdd.toArray(new ContentValues[arrayToAdd.size()]) ;  
	}
	
	/**
	 * Builds every data row for contacts whose raw contacts are already inserted, from IEContact's
	 * fixed fields rather than the {##}-joined strings. The loop runs over _backRefs and pulls
	 * from _contacts in step, so _contacts must be at least as long or i.next() throws
	 * NoSuchElementException.
	 */
	public ContentValues[] createDataCV(ArrayList <IEContact> _contacts, ArrayList <Uri> _backRefs)
	{   
		ArrayList <ContentValues> arrayToAdd = new ArrayList <ContentValues>();  
		
		// The group is looked up once, before the loop, and the same ID is used for every contact.
		int groupIndex = getContactGroupRowID(app); 	
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "groupIndex: " + groupIndex);
		
		Iterator <IEContact> i = _contacts.iterator(); 
		Iterator <Uri> j = _backRefs.iterator();
		
		while(j.hasNext())
		{  
			Uri aRef = j.next(); 
			IEContact aContact = i.next();
			
			if(aContact.getFirstName().length() > 0 || aContact.getLastName().length() > 0 ||
			   aContact.getPrefix().length() > 0)
			{
				ContentValues aCV = new ContentValues();  
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, 
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						aContact.getFirstName());
				aCV.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
						aContact.getLastName());
				aCV.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX,
						aContact.getPrefix());   
				
				arrayToAdd.add(aCV); 
			}

			if(aContact.getJobTitle().length() > 0 || aContact.getCompanyName().length() > 0)
			{
				ContentValues aCV = new ContentValues();   

				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, 
						ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.Organization.COMPANY, 
						aContact.getCompanyName()); 
				aCV.put(ContactsContract.CommonDataKinds.Organization.TITLE, 
						aContact.getJobTitle());  
				
				arrayToAdd.add(aCV); 
			}   
			
			//Address Info
			if(aContact.getWorkAddress1().length() > 0 || aContact.getWorkAddress2().length() > 0 || 
			   aContact.getWorkCity().length() > 0 ||     aContact.getWorkState().length() > 0 ||
			   aContact.getWorkCountry().length() > 0 ||  aContact.getWorkZip().length() > 0)
			{     
				ContentValues aCV = new ContentValues();   
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK); 
				// The two address lines are joined with one space, e.g. "1 Main St" and "" give "1
				// Main St " with a trailing space.
				aCV.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, aContact.getWorkAddress1()+" "+aContact.getWorkAddress2());
				aCV.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, aContact.getWorkCity());
				aCV.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, aContact.getWorkState());
				aCV.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, aContact.getWorkCountry()); 
				aCV.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, aContact.getWorkZip()); 
				
				arrayToAdd.add(aCV); 
			}
			if(aContact.getHomeAddress1().length() > 0 || aContact.getHomeAddress2().length() > 0 ||  
					aContact.getHomeCity().length() > 0 ||     aContact.getHomeState().length() > 0 ||
					aContact.getHomeCountry().length() > 0 ||  aContact.getHomeZip().length() > 0)
			{
				ContentValues aCV = new ContentValues();   
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
				aCV.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, aContact.getHomeAddress1()+" "+aContact.getHomeAddress2());
				aCV.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, aContact.getHomeCity());
				aCV.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, aContact.getHomeState());
				aCV.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, aContact.getHomeCountry()); 
				aCV.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, aContact.getHomeZip()); 
				
				arrayToAdd.add(aCV); 	
			} 
			
			//Email Info
			if(aContact.getEmail1().length() > 0)
			{   
				if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Inserting Email: " + aContact.getEmail1());
				
				ContentValues aCV = new ContentValues();   
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.Email.DATA, aContact.getEmail1());
				// Each email keeps its own server ID in SYNC1, which parseMimeTypes reads back as
				// the third entry field.
				aCV.put(ContactsContract.CommonDataKinds.Email.SYNC1, aContact.getEmail1Id());
				aCV.put(ContactsContract.CommonDataKinds.Email.TYPE, 0);
				// TYPE 0 with the fixed label "Email" is used for all three addresses, so they are
				// not told apart by label.
				aCV.put(ContactsContract.CommonDataKinds.Email.LABEL, "Email");
				
				arrayToAdd.add(aCV); 
			}
			if(aContact.getEmail2().length() > 0)
			{
				if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Inserting Email: " + aContact.getEmail2());
				
				ContentValues aCV = new ContentValues();   
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.Email.DATA, aContact.getEmail2());
				aCV.put(ContactsContract.CommonDataKinds.Email.SYNC1, aContact.getEmail2Id());
				aCV.put(ContactsContract.CommonDataKinds.Email.TYPE, 0);
				aCV.put(ContactsContract.CommonDataKinds.Email.LABEL, "Email");
				
				arrayToAdd.add(aCV); 
			}
			if(aContact.getEmail3().length() > 0)
			{
				if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "Inserting Email: " + aContact.getEmail3());
				
				ContentValues aCV = new ContentValues();   
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.Email.DATA, aContact.getEmail3());
				aCV.put(ContactsContract.CommonDataKinds.Email.SYNC1, aContact.getEmail3Id());
				aCV.put(ContactsContract.CommonDataKinds.Email.TYPE, 0);
				aCV.put(ContactsContract.CommonDataKinds.Email.LABEL, "Email");
				
				arrayToAdd.add(aCV); 
			}
			
			if(aContact.getNotes().length() > 0)
			{ 
				ContentValues aCV = new ContentValues();   
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.Note.NOTE, 
						aContact.getNotes());   
				arrayToAdd.add(aCV); 
			}
			
			if(aContact.getWebPage().length() > 0)
			{ 
				ContentValues aCV = new ContentValues();  
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				// The single web page is stored with the built-in home type, so no label is
				// written.
				aCV.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOME);
				aCV.put(ContactsContract.CommonDataKinds.Website.URL, aContact.getWebPage());   
				arrayToAdd.add(aCV); 
			}               

			//Phone Info
			if(aContact.getHomePhone2().length() > 0)
			{ 
				ContentValues aCV = new ContentValues();   
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				// TYPE 0 with HOME2_PHONE_LABEL marks this as the second home number; the other
				// numbers below use built-in types.
				aCV.put(ContactsContract.CommonDataKinds.Phone.TYPE, 0);
				aCV.put(ContactsContract.CommonDataKinds.Phone.LABEL, HOME2_PHONE_LABEL);  
				aCV.put(ContactsContract.CommonDataKinds.Phone.NUMBER, aContact.getHomePhone2()); 
				
				arrayToAdd.add(aCV); 
			}
			if(aContact.getWorkPhone1().length() > 0)
			{ 
				ContentValues aCV = new ContentValues();  
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
				aCV.put(ContactsContract.CommonDataKinds.Phone.NUMBER, aContact.getWorkPhone1()); 
				
				arrayToAdd.add(aCV); 
			}
			if(aContact.getWorkPhone2().length() > 0)
			{
				ContentValues aCV = new ContentValues();  
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.Phone.TYPE, 0);
				aCV.put(ContactsContract.CommonDataKinds.Phone.LABEL, WORK2_PHONE_LABEL);
				aCV.put(ContactsContract.CommonDataKinds.Phone.NUMBER, aContact.getWorkPhone2());  
				
				arrayToAdd.add(aCV); 
			}

			if(aContact.getFax().length() > 0)
			{
				ContentValues aCV = new ContentValues();   
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);
				aCV.put(ContactsContract.CommonDataKinds.Phone.NUMBER, aContact.getFax());   
				
				arrayToAdd.add(aCV); 
			}

			if(aContact.getMobile().length() > 0)
			{
				ContentValues aCV = new ContentValues();  
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
				aCV.put(ContactsContract.CommonDataKinds.Phone.NUMBER, aContact.getMobile());   
				
				arrayToAdd.add(aCV); 
			}
			if(aContact.getPager().length() > 0)
			{
				ContentValues aCV = new ContentValues();   
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_PAGER);
				aCV.put(ContactsContract.CommonDataKinds.Phone.NUMBER, aContact.getPager());   
				
				arrayToAdd.add(aCV); 
			}
			if(aContact.getOtherPhone().length() > 0)
			{
				ContentValues aCV = new ContentValues(); 
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef)));
				aCV.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
				aCV.put(ContactsContract.CommonDataKinds.Phone.NUMBER, aContact.getOtherPhone());   
				
				arrayToAdd.add(aCV); 
			}   
			 
			// A membership row is added for every contact when the group exists.
			if(groupIndex != -1)
			{
				ContentValues aCV = new ContentValues(); 
				aCV.put(ContactsContract.Data.RAW_CONTACT_ID, 
						Long.valueOf(ContentUris.parseId(aRef))); 
				aCV.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
				aCV.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupIndex); 
				
				arrayToAdd.add(aCV); 
			}
		}      

		// Rows are ordered per contact in the order built above, not grouped by kind.
		return arrayToAdd.toArray(new ContentValues[arrayToAdd.size()]) ; 
	}
	 

	/* current format is [phone number label|phone number|RecID] */
	private String[] parsePhoneNumber(String _phone)
	{
		// Splits a label|number|recID entry and returns only the number and record ID, e.g.
		// Mobile|555 0100|12 gives {"555 0100", "12"}.
		String[] parsedNumber = new String[2]; 
		
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "parsePhoneNumber: " + _phone); 
		
		// split without a limit drops trailing empty fields, so Mobile|555 0100| yields two parts
		// and takes the error branch below.
		String[] splitNum = _phone.split("\\|");
		
		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "split: " + splitNum[0]);
		
		if(splitNum.length == 3)
		{
			parsedNumber[0] = splitNum[1];
			parsedNumber[1] = splitNum[2];
		}
		else
		{
			parsedNumber[0] = "Error Parsing Number";
			parsedNumber[1] = "";
		}
		
		return parsedNumber; 
	}
	
	/**
	 * Fetches more notes for a contact from the server and passes the decrypted text to _listener.
	 * An exception while building the URL or queueing the request is swallowed by the outer catch,
	 * and in that case the listener is never called.
	 */
	public void getContactNotes(String _contactID, final Context _context, RequestQueue _requestQueue, final ContactNotesListener _listener) { 
		 
    	try 
		{
    		if(PRINT_OUTPUT && IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "_contactID:" + _contactID);
    		
			// The endpoint name is appended to the server URL and each query value is encrypted
			// with the key from Utility before being added to the GET URL.
			String uri = Utility.getServerURL(_context)+"Svt_GetMoreContactNotes?";
			uri += "Email="+Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(_context))+"&"; 
			uri += "ContactID="+Utility.encrypt(Utility.getEncryptionKey(), _contactID);

			// Volley calls these listeners on the main thread by default, so the callbacks may
			// update UI directly.
			StringRequest request =  new StringRequest(Request.Method.GET, uri, new Response.Listener<String>() {
			    @Override
			    public void onResponse(String response) {
			    	try
			    	{
			    		
			    		// A reply that fails to decrypt goes to onError with the exception's
			    		// message instead of to notesLoaded.
			    		String notes = Utility.decrypt(Utility.getEncryptionKey(), response);
			    		
						// This log line is not gated by the print flags, so the decrypted notes
						// are always logged.
						Log.d(LOG_TAG, "onResponse:" + notes);
			    		
			    		if(_listener != null)
			    			_listener.notesLoaded(notes);
			    	}
			    	catch (Exception e)
			    	{
			    		e.printStackTrace(); 
			    		
			    		if(_listener != null)
			    			_listener.onError(e.getLocalizedMessage());
			       
			    	}
			    
			    } 
			}, new Response.ErrorListener() {
			    @Override
			    public void onErrorResponse(VolleyError error) {
			    	if(_listener != null)
		    			_listener.onError(error.toString());
			    }
			});  
			
			
			// The request is only queued here; the result arrives later through one of the two
			// callbacks, or never if the queue is not started.
			_requestQueue.add(request); 

		} 
    	catch (Exception e) 
    	{     
    		
		}
	}

    /**
     * Sends an edited note to the server; _noteID picks the note and _note is its new text, both
     * encrypted into the GET URL. Success is reported through didUpdateNote, failures through
     * onError.
     */
    public void updateContactNote(String _noteID, String _note, final Context _context, RequestQueue _requestQueue, final EditContactNoteListener _listener) { 
        
    	try 
		{
			String uri = Utility.getServerURL(_context)+"Svt_UpdateContactNote?";
			uri += "Email="+Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(_context))+"&"; 
			uri += "Note="+Utility.encrypt(Utility.getEncryptionKey(), _note)+"&"; 
			uri += "NoteID="+Utility.encrypt(Utility.getEncryptionKey(), _noteID);

			StringRequest request =  new StringRequest(Request.Method.GET, uri, new Response.Listener<String>() {
			    @Override
			    public void onResponse(String response) {
			    	try
			    	{
			    		
			    		// The decrypted reply is only logged; any reply that decrypts counts as
			    		// success.
			    		String notes = Utility.decrypt(Utility.getEncryptionKey(), response);
			    		
						Log.d(LOG_TAG, "onResponse:" + notes);
			    		
			    		if(_listener != null)
			    			_listener.didUpdateNote(); 
			    	}
			    	catch (Exception e)
			    	{
			    		e.printStackTrace(); 
			    		
			    		if(_listener != null)
			    			_listener.onError(e.getLocalizedMessage());
			       
			    	}
			    
			    } 
			}, new Response.ErrorListener() {
			    @Override
			    public void onErrorResponse(VolleyError error) {
			    	if(_listener != null)
		    			_listener.onError(error.getLocalizedMessage());
			    }
			});  
			
			
			_requestQueue.add(request); 

		} 
    	catch (Exception e) 
    	{     
    		
		}
    }

    /**
     * Asks the server to delete one note by _noteID and reports the outcome through didDeleteNote
     * or onError, following the same request and decryption pattern as updateContactNote.
     */
    public void deleteContactNote(String _noteID, final Context _context, RequestQueue _requestQueue, final EditContactNoteListener _listener) { 
        
    	try 
		{
			String uri = Utility.getServerURL(_context)+"Svt_DeleteContactNote?";
			uri += "Email="+Utility.encrypt(Utility.getEncryptionKey(), Utility.getUserID(_context))+"&"; 
			uri += "NoteID="+Utility.encrypt(Utility.getEncryptionKey(), _noteID);

			StringRequest request =  new StringRequest(Request.Method.GET, uri, new Response.Listener<String>() {
			    @Override
			    public void onResponse(String response) {
			    	try
			    	{
			    		
			    		// As in updateContactNote, decryption only has to succeed; the reply text
			    		// itself is not checked.
			    		String notes = Utility.decrypt(Utility.getEncryptionKey(), response);
			    		
						Log.d(LOG_TAG, "onResponse:" + notes);
			    		
			    		if(_listener != null)
			    			_listener.didDeleteNote(); 
			    	}
			    	catch (Exception e)
			    	{
			    		e.printStackTrace(); 
			    		
			    		if(_listener != null)
			    			_listener.onError(e.getLocalizedMessage());
			       
			    	}
			    
			    } 
			}, new Response.ErrorListener() {
			    @Override
			    public void onErrorResponse(VolleyError error) {
			    	if(_listener != null)
		    			_listener.onError(error.getLocalizedMessage());
			    }
			});  
			
			
			_requestQueue.add(request); 

		} 
    	catch (Exception e) 
    	{     
    		
		}
    }

    
    /**
     * Callback pair for getContactNotes: notesLoaded receives the decrypted reply, and onError
     * receives either a decryption failure message or the Volley error text.
     */
    public static interface ContactNotesListener
    {
    	void notesLoaded(String _notes); 
    	void onError(String _message);
    }
    
    /**
     * Shared by updateContactNote and deleteContactNote; each request calls only its own success
     * method, or onError on failure.
     */
    public static interface EditContactNoteListener
    {
    	void didUpdateNote();  
    	void didDeleteNote();
    	void onError(String _message);
    }

}
