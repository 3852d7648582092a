/*
 * Lets a person trigger the app's event, contact, call and calendar work one tap at a time,
 * logging each outcome when IEApplication.PRINT_OUTPUT is on. Some handlers only hand a fixed
 * record id or object to IEEventManager, IEContactManager or IECallManager. Others build
 * ContentProviderOperation batches or queries themselves against the Android calendar and contacts
 * providers or the app's own event and call providers. onCreate builds the three managers, so
 * every handler that uses them needs onCreate to have run first. The state machine and the
 * managers report back through notifyListener, which opens, updates and closes a single progress
 * dialog.
 */
package com.evriria;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evriria.fsm.IEStateMachine;
import com.evriria.listeners.IEEventObject;
import com.evriria.listeners.IEUIListener;
import com.evriria.managers.IECallManager;
import com.evriria.managers.IEContactManager;
import com.evriria.managers.IEEventManager;
import com.evriria.providers.Event;
import com.evriria.types.IECall;
import com.evriria.types.IEContact;
import com.evriria.types.IEEvent;
import com.evriria.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Besides serving as a screen, this activity is the IEUIListener that receives progress events
 * from the state machine and all three managers.
 */
public class EvriRiaActivity extends Activity implements IEUIListener
{
  public static final String       LOG_TAG         = "EvriRiaActivity";

  /**
   * These indexes are positions in EVENT_PROJECTION (_ID at 0, ACCOUNT_NAME at 1,
   * CALENDAR_DISPLAY_NAME at 2, OWNER_ACCOUNT at 3), so reordering that array means changing them
   * too.
   */
  private static final int         PROJECTION_ACCOUNT_NAME_INDEX = 1;
  private static final int         PROJECTION_DISPLAY_NAME_INDEX = 2;
  private static final int         PROJECTION_ID_INDEX           = 0;
  private static final int         PROJECTION_OWNER_ACCOUNT_INDEX = 3;

  //the projection to query 
  public static final String[]     EVENT_PROJECTION = new String[] 
                                                    {
                                                      Calendars._ID,    
                                                      Calendars.ACCOUNT_NAME,              
                                                      Calendars.CALENDAR_DISPLAY_NAME,           
                                                      Calendars.OWNER_ACCOUNT                    
                                                    };

  //progress bar
  private ProgressDialog           progressDialog = null;
  
  //event Manager
  private IEEventManager           eventManager = null;
  
  //contact manager
  private IEContactManager         contactManager = null;
  
  //call manager
  private IECallManager            callManager = null;
  
  /** Called when the activity is first created.
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.main);
    
    // The cast only works if the application object is an IEApplication, which also supplies the
    // state machine shared across screens.
    IEApplication application = (IEApplication)getApplication();
    
    //retrieve the state machine
    IEStateMachine sm = application.getSMInstance();
    
    //register for events
    sm.registerIEUIListener(this);
    
    //creating event manager
    eventManager = new IEEventManager(application);
    // Each manager gets the application rather than the activity and registers this activity, so
    // its progress events arrive in notifyListener; the manager fields stay null until this point.
    eventManager.registerIEUIListener(this);
    
    contactManager = new IEContactManager(application);
    contactManager.registerIEUIListener(this);
    
    callManager = new IECallManager(application);
    callManager.registerIEUIListener(this);
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    
    // The state machine lives as long as the application, so it lets go of this screen here.
    ((IEApplication)getApplication()).getSMInstance().registerIEUIListener(null);
  }
  
  /**
   * Each *Clicked method receives the tapped View and ignores it.
   */
  public void getAllEventsClicked(View target)
  {
    //let's go ahead and get all events
    eventManager.getAllEvents();
  }
  
  public void getAllCallsClicked(View target)
  {
    //let's go ahead and get all calls
    callManager.getAllCalls();
  }
  
  public void getAllContactsClicked(View target)
  {
    // Logging throughout this class is gated on the static PRINT_OUTPUT flag, so with it off these
    // handlers produce no visible output beyond what the managers report.
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "GetAllContacts Clicked");
    }
    
    //let's go ahead and get all Contacts
    contactManager.getAllContacts();
  }
  
  /**
   * Builds a fixed event, turns it into insert operations through the event manager and applies
   * them in one batch.
   */
  public void addEventClicked(View target)
  {
    //create the iephone event
    IEEvent event = new IEEvent();
    event.setSubject("Sunday Basketball");
    event.setLocation("VB");
    event.setIsAllDayEvent(false);
    // Start and end strings use the same "yyyy-MM-dd aa hh:mm:ss" shape that Utility formats
    // elsewhere in this class, with the AM/PM marker ahead of a 12-hour time.
    event.setStartDate("2012-09-23 AM 09:00:00");
    event.setEndDate("2012-09-23 AM 11:00:00");
    event.setTimeZone("America/Los_Angeles");
    event.setReminder(0);
    
    // Operations in one applyBatch call go to a single authority, here the calendar provider.
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    
    //create the event
    ops.addAll(eventManager.createInsertOperation(event,ops.size(), false));
    
    // Any failure of the batch, such as a RemoteException or OperationApplicationException, is
    // caught and at most logged, so the tap has no other visible effect.
    try
    {
      //apply the batch to the calendar provider
      getContentResolver().applyBatch(CalendarContract.AUTHORITY, ops);
    }
    catch(Exception _ex)
    {
      if(IEApplication.PRINT_OUTPUT)
      {
        Log.d(LOG_TAG, "addEventClicked Exception:" + _ex.getLocalizedMessage());
      }
    }
  }
  
  /**
   * The record id set here is what ties the update to an existing event; createUpdateOperation
   * returns a collection, so addAll is used.
   */
  public void updateEventClicked(View target)
  {
    //create the iephone event
    IEEvent event = new IEEvent();
    event.setRecID(153201);
    event.setSubject("Sunday Basketball");
    event.setLocation("VB");
    event.setIsAllDayEvent(false);
    event.setStartDate("2012-09-23 PM 09:00:00");
    event.setEndDate("2012-09-23 PM 10:00:00");
    event.setTimeZone("America/Los_Angeles");
    event.setReminder(0);
    
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    
    //update the event
    ops.addAll(eventManager.createUpdateOperation(event, false));
    
    try
    {
      //apply the batch to the calendar provider
      getContentResolver().applyBatch(CalendarContract.AUTHORITY, ops);
    }
    catch(Exception _ex)
    {
      if(IEApplication.PRINT_OUTPUT)
      {
        Log.d(LOG_TAG, "addEventClicked Exception:" + _ex.getLocalizedMessage());
      }
    }
  }
  
  /**
   * Instead of removing a row, this marks the app's own event record as deleted by setting its
   * "deleted" column to 1.
   */
  public void deleteEventClicked(View target)
  {
    //create the iephone event
    IEEvent event = new IEEvent();
    event.setRecID(153198);
    event.setSubject("Hiking (New Location)");
    event.setLocation("Parker Mesa Overlook");
    event.setIsAllDayEvent(false);
    event.setStartDate("2012-09-26 PM 05:00:00");
    event.setEndDate("2012-09-26 PM 06:00:00");
    event.setTimeZone("America/Los_Angeles");
    event.setReminder(0);
    
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    
    final String whereClause = "rec_id = ?";
    // Only the record id reaches the operation, as the single selection argument for "rec_id = ?";
    // the other fields set on the event are not used by it.
    final String[] selectionArgs = new String[]{Integer.toString(event.getRecID())};
    
    //set deleted flag
    ops.add(ContentProviderOperation.newUpdate(Event.EventTableMetaData.CONTENT_URI)
                        .withSelection(whereClause, selectionArgs)
                        .withValue("deleted", 1)
                        .build());
    
    try
    {
      //apply the batch to the event provider
      getContentResolver().applyBatch("com.evriria.providers.ieevent", ops);
    }
    catch(Exception _ex)
    {
      if(IEApplication.PRINT_OUTPUT)
      {
        Log.d(LOG_TAG, "addEventClicked Exception:" + _ex.getLocalizedMessage());
      }
    }
  }
  
  public void canSyncEventClicked(View target)
  {
    //let's see if we can sync
    eventManager.canSyncEvents();
  }
  
  /**
   * Inserts a raw contact under the account named in the string resources, then its name row, in
   * one batch.
   */
  public void addContactClicked(View target)
  {
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
    
    op.withValue(RawContacts.ACCOUNT_TYPE, getString(R.string.account_type)).withValue(RawContacts.ACCOUNT_NAME, getString(R.string.account_name));
    ops.add(op.build());
    
    // Now insert the contact details.
    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
        .withValueBackReference(
                StructuredName.RAW_CONTACT_ID, 0)
        .withValue(Data.MIMETYPE,
        StructuredName.CONTENT_ITEM_TYPE)
        .withValue(StructuredName.GIVEN_NAME, "NewContact")
        .withValue(StructuredName.FAMILY_NAME, "Add AndroidSync")
        .withValue(StructuredName.PREFIX, "Ms.")
        .build());
    
    try
    {
      //apply the batch to the android contacts
      getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }
    catch(Exception _ex)
    {
      if(IEApplication.PRINT_OUTPUT)
      {
        Log.d(LOG_TAG, "applyBatch Add Exception:" + _ex.getLocalizedMessage());
      }
    }
  }
  
  public void updateContactClicked(View target)
  {
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "updateContactClicked");
    }
    
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI); 
    // The raw contact id is written directly into the SQL while the MIME type goes in as a bound
    // argument; only that contact's StructuredName row is updated.
    op.withSelection(ContactsContract.Data.RAW_CONTACT_ID +" =3809 AND "+ContactsContract.Data.MIMETYPE +" =?",new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
   
    op.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, "Updating1");
    op.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "Android Contact");
    op.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, "");
    ops.add(op.build());
   
    try
    {
      //apply the batch to the android contacts
      getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }
    catch(Exception _ex)
    {
      if(IEApplication.PRINT_OUTPUT)
      {
        Log.d(LOG_TAG, "applyBatch Update Exception:" + _ex.getLocalizedMessage());
      }
    }
  }
  
  /**
   * Deletion is handed to the contact manager with only the IE record id set on the contact.
   */
  public void deleteContactClicked(View target)
  {
    IEContact contact = new IEContact();
    contact.setIERecID(152463);
    
    //let's delete it
    contactManager.deleteContact(contact);
  }
  
  public void canSyncContactsClicked(View target)
  {
    contactManager.canSyncContacts();
  }
  
  /**
   * Builds a call stamped with the current time in the "yyyy-MM-dd aa hh:mm:ss" pattern and
   * inserts it through the call provider's authority.
   */
  public void addCallClicked(View target)
  {
    //create a call object
    IECall call = new IECall();
    call.setCallName("Natalie BeGood");
    call.setCompany("BeGood, Inc.");
    call.setCallbackPhoneNum("Office|(555) 123-4567");
    call.setStatus("Partial");
    call.setKind("WCB");
    call.setCallTimeStamp(Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss"));
    
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    
    //create the call
    ops.add(callManager.createInsertOperation(call,false));
    
    try
    {
      //apply the batch to the call provider
      getContentResolver().applyBatch("com.evriria.providers.iecall", ops);
    }
    catch(Exception _ex)
    {
      if(IEApplication.PRINT_OUTPUT)
      {
        Log.d(LOG_TAG, "addCallClicked Exception:" + _ex.getLocalizedMessage());
      }
    }
  }
  
  /**
   * Same call fields as the add, but with a record id so the manager can target the existing call;
   * the third argument to createUpdateOperation is passed as null.
   */
  public void updateCallClicked(View target)
  {
    //create a call object
    IECall call = new IECall();
    call.setCallName("Natalie BeGood");
    call.setCompany("BeGood, Inc.");
    call.setCallbackPhoneNum("Office|(555) 123-4567");
    call.setStatus("Partial");
    call.setKind("FYI");
    call.setRecID(67312);
    call.setCallTimeStamp(Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss"));
    
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    
    //update the call
    ops.add(callManager.createUpdateOperation(call,false,null));
    
    try
    {
      //apply the batch to the call provider
      getContentResolver().applyBatch("com.evriria.providers.iecall", ops);
    }
    catch(Exception _ex)
    {
      if(IEApplication.PRINT_OUTPUT)
      {
        Log.d(LOG_TAG, "addCallClicked Exception:" + _ex.getLocalizedMessage());
      }
    }
  }
  
  /**
   * Only the record id is set; the call manager does the rest of the delete.
   */
  public void deleteCallClicked(View target)
  {
    IECall call = new IECall();
    call.setRecID(66700);
    
    //let's delete it
    callManager.deleteCall(call);
  }
  
  public void canSyncCallsClicked(View target)
  {
    callManager.canSyncCalls();
  }
  
  /**
   * Each of these handlers passes a fixed call record id straight to the call manager, and
   * anything they report comes back through notifyListener.
   */
  public void getMoreNumsClicked(View target)
  {
    //let's get the extra phone numbers
    callManager.getMorePhoneNumbersForCall(66698);
  }
  
  public void getAllNotesClicked(View target)
  {
    //let's get the notes
    callManager.getAllNotesForCall(66702000);
  }
  
  public void updateCallKindClicked(View target)
  {
    //let's update it
    callManager.updateCallKind(66702999, "WCB");
  }
  
  public void updateCallStatusClicked(View target)
  {
    //let's update it
    callManager.updateCallStatus(66702555, "Pending");
  }
  
  public void updateCallNotesClicked(View target)
  {
    //let's update it
    callManager.updateCallNotes(66702555, "Updating notes");
  }
  
  public void getKindsClicked(View target)
  {
    IEApplication application = (IEApplication)getApplication();
    //retrieve the state machine
    IEStateMachine sm = application.getSMInstance();
    
    // Moves the shared state machine straight into GET_KINDS_STATE, passing the server URL that
    // Utility derives from this context as the third argument.
    sm.setState(IEStateMachine.GET_KINDS_STATE, null, Utility.getServerURL(this));
  }
  
  public void getServerCAEClicked(View target)
  {
    IEApplication application = (IEApplication)getApplication();
    //retrieve the state machine
    IEStateMachine sm = application.getSMInstance();
    
    // The third argument here is the literal "true", unlike the URL passed for GET_KINDS_STATE.
    sm.setState(IEStateMachine.GET_SERVER_CAE_STATE, null, "true");
  }
  
  public void addAccountClicked(View target)
  {
    // Account name and type are literals here, whereas addContactClicked and createCalClicked read
    // theirs from string resources.
    Account account = new Account("EvriRia", "com.evriria");
    AccountManager am = AccountManager.get(this);
    
    // addAccountExplicitly returns false when the account already exists or cannot be added, which
    // lands in the "Account Failed" branch.
    if(am.addAccountExplicitly(account, null, null))
    {
      if(IEApplication.PRINT_OUTPUT)
      {
        Log.d(LOG_TAG, "Account added successfully");
      }
    }
    else
    {
      if(IEApplication.PRINT_OUTPUT)
      {
        Log.d(LOG_TAG, "Account Failed");
      }
    }
  }
  
  public void testEncryptionClicked(View target)
  {
    try
    {
    String key1 = "YOUR_16_BYTE_KEY";
    
    String val = "d8725b2439f6459eb34e|iphone";
    
    // Encrypts a sample value with Utility; the decrypt below works on its own literal input, not
    // on encryptedString.
    String encryptedString = Utility.encrypt(key1, val);
    
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "encryptedString: "+ encryptedString);
    }
    
    String unencryptedString = Utility.decrypt(key1, "1e1e4b93eddb0d1edf435f218b755ea5");
    
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "unencryptedString: "+ unencryptedString);
    }
    }
    catch(Exception ex)
    {
      if(IEApplication.PRINT_OUTPUT)
      {
        Log.d(LOG_TAG, ""+ex.getLocalizedMessage());
      }
    }
    
    //test Utility.getFormattedDate
    String aDate = Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss");
    if(IEApplication.PRINT_OUTPUT)
    {
    Log.d(LOG_TAG, "Date to String: "+ aDate);
    }
    
    //test Utility.getMillisForDateString
    long millis = Utility.getMillisForDateString(aDate, "yyyy-MM-dd aa hh:mm:ss");
    if(IEApplication.PRINT_OUTPUT)
    {
       Log.d(LOG_TAG, "Millis: "+ millis);
    }
    
    String back = Utility.getFormattedDate(new Date(millis), "dd-MM-yy");
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "Back: "+ back);
    }
   
  }
  
  /**
   * Finds the contacts in the app's contact group and logs each one's display name.
   */
  public void printCallsClicked(View target)
  {
    int groupID = IEContactManager.getContactGroupRowID(this);
    
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "GroupID: "+ groupID);
    }
    
    // A name row keeps its display name where a membership row keeps the group ID, so the group's
    // raw contacts are read from their membership rows first.
    Cursor members = getContentResolver().query(Data.CONTENT_URI, new String[] {Data.RAW_CONTACT_ID},
            Data.MIMETYPE + " = ? AND " + GroupMembership.GROUP_ROW_ID + " = ?",
            new String[] {GroupMembership.CONTENT_ITEM_TYPE, Integer.toString(groupID)}, null);
    // memberIDs is sized to the cursor count and filled by cursor position, so for three members
    // it holds three ids at indexes 0 to 2, while marks grows to "?,?,?", one placeholder per id
    // in the same order.
    String[] memberIDs = new String[members.getCount()];
    String marks = "";
    while (members.moveToNext())
    {
      memberIDs[members.getPosition()] = members.getString(0);
      marks += (marks.length() > 0 ? "," : "") + "?";
    }
    members.close();
    
    // The filter matches the StructuredName rows of those raw contacts from RawContactsEntity.
    String selection = RawContactsEntity.MIMETYPE + " IN ('" + StructuredName.CONTENT_ITEM_TYPE+ "')" + " AND " +
            RawContactsEntity._ID + " IN (" + marks + ")";
    
    Uri uri = RawContactsEntity.CONTENT_URI;
    
    // A null projection returns every column, which the loop relies on when it looks up columns by
    // name.
    Cursor c = getContentResolver().query(uri, null, selection, memberIDs, null);

    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "Cursor Count: "+ c.getCount());
    }
    
    // moving only counts rows for the log.
    int moving = 0;
    while (c.moveToNext())
    {
      String mimeType = c.getString(c.getColumnIndex(RawContactsEntity.MIMETYPE));
      
      if(IEApplication.PRINT_OUTPUT)
      {
        Log.d(LOG_TAG, "moving: "+ moving);
      }
      
      if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType))
      {
        String displayName = c.getString(c.getColumnIndex(StructuredName.DISPLAY_NAME));
        if(IEApplication.PRINT_OUTPUT)
        {
          Log.d(LOG_TAG, "DISPLAY NAME: "+ displayName);
        }
      }
      moving +=1;
    }
    
    c.close();
    
  }
  
  public void enableEncryptionClicked(View target)
  {
  }
  
  public void disableEncryptionClicked(View target)
  {
  }
  
  /**
   * Turns on automatic sync of the call provider for the app account, then logs getIsSyncable,
   * where a positive value means syncable, 0 means not and a negative value means not yet known.
   */
  public void syncCallsClicked(View target)
  {
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "syncCallsClicked");
    }

    Account account = new Account("EvriRia", "com.evriria");
    
    ContentResolver.setSyncAutomatically(account, "com.evriria.providers.iecall", true);
    
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "getIsSyncable: "+ContentResolver.getIsSyncable(account, "com.evriria.providers.iecall"));
    }
    
  }
  
  /**
   * Logs every contacts group on the device, whatever its account, followed by the user id that
   * Utility reports.
   */
  public void contactInfoClicked(View target)
  {
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "contactInfoClicked");
    }

    // Column indexes are looked up by name because this query uses a null projection.
    Cursor groups = getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null, null, null, null);
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "Count: "+ groups.getCount());
    }
    
    while (groups.moveToNext())
    {
        int accountNameIndex = groups.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME);
        int accountTypeIndex = groups.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE);
        int titleIndex = groups.getColumnIndex(ContactsContract.Groups.TITLE);
        int groupVisibleIndex = groups.getColumnIndex(ContactsContract.Groups.GROUP_VISIBLE);        
        int idIndex = groups.getColumnIndex(ContactsContract.Groups._ID);
           
        
        String accountName = groups.getString(accountNameIndex);
        String accountType = groups.getString(accountTypeIndex);
        String title = groups.getString(titleIndex);
        String groupVisible = groups.getString(groupVisibleIndex);
        String groupID = groups.getString(idIndex);
        
        
        
        if(IEApplication.PRINT_OUTPUT)
        {
          Log.d(LOG_TAG, accountName+" "+accountType+" "+title+" "+groupVisible+" "+groupID);
        }
    }
    groups.close();
    
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "UserID: "+ Utility.getUserID(this));
    }
  }
  
  public void createGroupClicked(View target)
  {
    // The group row id is read only after createContactGroup, so the log shows the id the group
    // has once creation is done.
    contactManager.createContactGroup();
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "Groupd ROW ID: "+IEContactManager.getContactGroupRowID(this));
    }
  }
  
  
  /**
   * Creates a calendar under the app account.
   */
  public void createCalClicked(View target)
  {
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "CreateCal Clicked: ");
    }
    
    ContentValues cv = new ContentValues();
    cv.put(Calendars.ACCOUNT_TYPE, getString(R.string.account_type));
    cv.put(Calendars.ACCOUNT_NAME, getString(R.string.account_name));
    cv.put(Calendars.NAME, "Test Name 4");
    cv.put(Calendars.CALENDAR_DISPLAY_NAME, "Test Display Name 4");
    cv.put(Calendars.VISIBLE, 1);
    cv.put(Calendars.SYNC_EVENTS, 1);
    cv.put(Calendars.CALENDAR_COLOR, 0xFFFF00FF);
    cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
    cv.put(Calendars.OWNER_ACCOUNT, "Test Owner 4");

    // The provider only lets sync adapters insert calendars, so the URI carries
    // CALLER_IS_SYNCADAPTER together with the account name and type as query parameters.
    Uri calUri = getContentResolver().insert(Calendars.CONTENT_URI.buildUpon()
        .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER,
                "true")
        .appendQueryParameter(
                Calendars.ACCOUNT_NAME,
                getString(R.string.account_name))
        .appendQueryParameter(
                Calendars.ACCOUNT_TYPE,
                getString(R.string.account_type)).build(), cv);
    if(IEApplication.PRINT_OUTPUT)
    {
      // parseId reads the new calendar's id from the end of the returned URI.
      Log.d(LOG_TAG, "Cal ID: "+ ContentUris.parseId(calUri));
    }
  }
  
  /**
   * Lists every calendar visible through EVENT_PROJECTION, logging the calendar id stored by
   * Utility before and after the listing.
   */
  public void queryCalClicked(View target)
  {
   if(IEApplication.PRINT_OUTPUT)
   {
     Log.d(LOG_TAG, "QueryCal Clicked: ");
   }

   ContentResolver cr = getContentResolver();
   Uri uri = Calendars.CONTENT_URI;   
   
   Cursor cur = cr.query(uri, EVENT_PROJECTION, null, null, null);
   
   if(IEApplication.PRINT_OUTPUT)
   {
     Log.d(LOG_TAG, "Cal ID:"+ Utility.getCalendarID(this));
   }
   
   while (cur.moveToNext()) 
   {  
       long calID = 0;   
       String displayName = null;   
       String accountName = null;
       String ownerName = null;
       
       // Get the field values   
       
       calID = cur.getLong(PROJECTION_ID_INDEX);   
       displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);   
       accountName = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);
       ownerName = cur.getString(PROJECTION_OWNER_ACCOUNT_INDEX);                  
       
       if(IEApplication.PRINT_OUTPUT)
       {
         Log.d(LOG_TAG, "Cal ID:"+calID+" Display Name:"+displayName+" Account: " + accountName + " Owner:" + ownerName);
       }
   }  
   cur.close();
   if(IEApplication.PRINT_OUTPUT)
   {
     Log.d(LOG_TAG, "Cal ID:"+ Utility.getCalendarID(this));
   }
  }
  
  /**
   * Inserts a fixed event into the calendar with id 4.
   */
  public void createEventClicked(View target)
  {
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "QueryCal Clicked: ");
    }
    
    long calID = 4;
    long startMillis = 0;   
    long endMillis = 0;
    Calendar beginTime = Calendar.getInstance();
    // Calendar months count from 0, so 11 is the twelfth month; this set() overload changes only
    // year, month, day, hour of day and minute, so the current seconds and milliseconds stay in
    // both times.
    beginTime.set(2013, 11, 5, 7, 30);
    startMillis = beginTime.getTimeInMillis();
    Calendar endTime = Calendar.getInstance();
    endTime.set(2013, 11, 5, 8, 45);
    // Both times share the same leftover seconds, so the span stays 8:45 minus 7:30, 75 minutes or
    // 4,500,000 ms.
    endMillis = endTime.getTimeInMillis();
    
    ContentResolver cr = getContentResolver();
    ContentValues values = new ContentValues();
    values.put(Events.DTSTART, startMillis);
    values.put(Events.DTEND, endMillis);
    values.put(Events.TITLE, "Jazzercise");
    values.put(Events.DESCRIPTION, "Group workout");
    values.put(Events.CALENDAR_ID, calID);
    // The times were built in the device's default time zone, while EVENT_TIMEZONE names the zone
    // the calendar provider stores for the event.
    values.put(Events.EVENT_TIMEZONE, "America/Los_Angeles");
    Uri uri = cr.insert(Events.CONTENT_URI, values);

    // The insert gives no Uri when the provider refuses the event, e.g. for a calendar that
    // doesn't exist.
    if (uri == null)
    {
      return;
    }

    // get the event ID that is the last element in the Uri   
    long eventID = Long.parseLong(uri.getLastPathSegment());      
    
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "Event ID: "+ eventID);
    }

  }
  
  /**
   * Removes the calendar whose id Utility stores, then its events, then stores -1 as the calendar
   * id.
   */
  public void deleteCalClicked(View target)
  {
   if(IEApplication.PRINT_OUTPUT)
   {
     Log.d(LOG_TAG, "DeleteCal Clicked");
   }
   
   try
   {
     String selection = "(" + Calendars._ID + " = ?)";
     String[] selArgs =  new String[] {Long.toString(Utility.getCalendarID(this))};
     getContentResolver().delete(Calendars.CONTENT_URI, selection, selArgs);
     
     //lets delete all events for the calID as well
     String eventSelection = "(" + Events.CALENDAR_ID + " = ?)";
     String[] eventSelArgs =  new String[] {Long.toString(Utility.getCalendarID(this))};
     getContentResolver().delete(Events.CONTENT_URI, eventSelection, eventSelArgs);
     
     // The stored id is reset only after both deletes, because each delete reads it for its
     // selection.
     Utility.setCalendarID(this, -1);
   }
   catch(Exception e)
   {
     if(IEApplication.PRINT_OUTPUT)
     {
       Log.d(LOG_TAG, "Exception for cal:"+e.getLocalizedMessage());
     }
   }
  }
  
  /**
   * Lists all-day events in the stored calendar that start within the last week, logging each
   * start date.
   */
  public void queryEventsClicked(View target)
  {
   if(IEApplication.PRINT_OUTPUT)
   {
     Log.d(LOG_TAG, "QueryEvents Clicked: ");
   }

   ContentResolver cr = getContentResolver();
   Uri uri = Events.CONTENT_URI;   
   
   // The calendar id is concatenated into the SQL, while the start bound is passed as the one
   // selection argument.
   String selection = Events.DTSTART + " >= ? AND " + 
                       Events.ALL_DAY + " = 1 AND " +
                       Events.CALENDAR_ID + " = " + 
                       Utility.getCalendarID(this);
   
   //go back one week
   Date dt = new Date();
   // 604800000 ms is 7 days × 24 h × 3600 s × 1000 ms, one week before now.
   long minusOneWeek = dt.getTime() - 604800000;
   
   String[] args = new String[] {Long.toString(minusOneWeek)};   
   
   final String[] PROJECTION = new String[] 
                                          {
        Events._ID,   
        Events.CALENDAR_ID,   
        Events.TITLE,   
        Events.DTSTART,   
        Events.DTEND,   
                                          };
   
   Cursor cur = cr.query(uri, PROJECTION, selection, args, null);
   
   if(IEApplication.PRINT_OUTPUT)
   {
     Log.d(LOG_TAG, "Cal ID:"+ Utility.getCalendarID(this));
   }
   
   while (cur.moveToNext()) 
   {  
       long id = 0;
       long calID = 0;   
       String title = null;   
       String start = null;
       String end = null;
       
       // Get the field values   
       
       id = cur.getLong(0);
       // Columns are read by position, so these indexes follow the order of PROJECTION: _ID,
       // CALENDAR_ID, TITLE, DTSTART, DTEND.
       calID = cur.getLong(1);   
       title = cur.getString(2);   
       start = cur.getString(3); 
       end = cur.getString(4); 
       
       if(IEApplication.PRINT_OUTPUT)
       {
         Log.d(LOG_TAG, "ID:"+id+" Cal ID:"+calID+" Title:"+title+" Start: " + start + " End:" + end);
       }
       
       Calendar calendar = Calendar.getInstance();
       
       // DTSTART comes back as a string of epoch milliseconds and is parsed to a long here.
       long startMillis = Long.parseLong(start);
       
       calendar.setTimeInMillis(startMillis);
       
       // delta is the offset of the device's default zone at the event start and is used only in
       // the log below.
       long delta = calendar.getTimeZone().getOffset(startMillis);

       if(IEApplication.PRINT_OUTPUT)
       {
         Log.d(LOG_TAG, "Offset:"+Utility.getCurrentTimeZoneOffset());
       }
       
       // The date that gets printed comes from the start shifted by Utility's current time zone
       // offset, not by delta.
       long newDate = startMillis - Utility.getCurrentTimeZoneOffset();
       
       calendar.setTimeInMillis(newDate);
       
       if(IEApplication.PRINT_OUTPUT)
       {
         Log.d(LOG_TAG, "Offset:"+delta);
       }
       
       //get the date
      SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
      if(IEApplication.PRINT_OUTPUT)
      {
        Log.d(LOG_TAG, "Start Date: " + formatter.format(calendar.getTime()));
      }
   }  
   cur.close();
  }
  
  /**
   * Dispatches on the event type: both SHOW types replace progressDialog with a new dialog, UPDATE
   * changes the existing one and CLOSE dismisses it.
   */
  @Override
  public void notifyListener(IEEventObject _eventObject)
  {
    if(IEApplication.PRINT_OUTPUT)
    {
      Log.d(LOG_TAG, "Type:"+_eventObject.getEventType()+
                    " Message:"+_eventObject.getMessage()+
                    " Progress:"+_eventObject.getProgress());
    }
    
    if(_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG)
    {
      //show progress
      progressDialog = new ProgressDialog(this);
      // Horizontal style shows a determinate bar that the UPDATE events fill in with setProgress.
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.setMessage(_eventObject.getMessage());
      // Not cancelable, so the Back key can't dismiss it; it stays up until a CLOSE event arrives.
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
    else if(_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_DIALOG)
    {
      //show indeterminate progress
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(_eventObject.getMessage());
      progressDialog.setCancelable(false);
      progressDialog.setIndeterminate(true);
      progressDialog.show();
    }
    else if(_eventObject.getEventType() == IEEventObject.EVENT_TYPE_UPDATE_PROGRESS)
    {
      // This branch uses the dialog left by an earlier SHOW event.
      progressDialog.setMessage(_eventObject.getMessage());
      progressDialog.setProgress(_eventObject.getProgress());
    }
    else if(_eventObject.getEventType() == IEEventObject.EVENT_TYPE_CLOSE_DIALOG)
    {
      if(progressDialog != null)
      {
        // After dismiss the field still points at the closed dialog until the next SHOW event
        // replaces it.
        progressDialog.dismiss();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
    // Returning true lets the options menu be shown even though no items are added to it.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    // Handle item selection
    switch (item.getItemId())
    {
        default:
            // Every item falls to default, so false passes the selection on to normal handling.
            return false;
    }
  }
}
