/*
 * Runs the app's settings screen. It shows and emails a generated user ID, lets the user clear or
 * fetch calls, contacts or events, and turns preference edits into sync schedules and a
 * first-launch license check. Each job starts by putting the shared state machine from
 * getSMInstance() into a numbered state with this fragment and the server URL. Its replies arrive
 * in responseReceived, which turns each response code into one or more event objects for
 * notifyListener. notifyListener switches on the current state and the event type to open, update
 * or close the single progressDialog, or to show a prompt or error. After the license check, OK
 * buttons chain states 23, 24, 25 and 27.
 */
package com.evriria.activities.settings;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.fsm.IEStateMachine;
import com.evriria.listeners.IEEventObject;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;
import com.evriria.listeners.IEUIListener;
import com.evriria.utility.Utility;

/**
 * Implements the preference-change listener, the click listener and the two app callback
 * interfaces, so the same instance is handed to the state machine and to the preference framework.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
Preference.OnPreferenceClickListener, IEResponseDelegate,IEUIListener {

	/**
	 * Keys of the preference entries this screen reads and writes. The server URL under
	 * SERVER_PREF_KEY is kept ending in a slash. The sync interval under SYNC_INTERVAL_PREF_KEY is
	 * a string of minutes, forced back to "10" when it is not a positive number.
	 */
	public final static String SERVER_PREF_KEY = "IEServer";
	public final static String SEARCH_SERVER_KEY = "ContactServerSearchKey";
	public final static String SYNC_INTERVAL_PREF_KEY = "IESyncInterval";
	public final static String FIRST_LAUNCH_KEY = "FirstLaunch";
	public final static String USER_ID_PREF_KEY = "IEUserKey";
	public final static String UPDATED_NOTES_KEY = "IEUpdatedNotes";
	public final static String CALENDAR_ID_KEY = "CalendarID";
	public final static String FULL_CONTACT_PREF_KEY = "FullContactKey";
	public final static String ENCRYPTION_PREF_KEY = "EncryptionKey";
	public final static String KIND_ORDER_KEY = "KindOrder";
	public final static String UPDATE_CALL_TIME_KEY = "IEUpdateCallTime";
	public static final String LICENSE_KEY = "LicenseStatus";
	public static final String DEBUG_KEY = "DebugKey";

	private final String LOG_TAG = "SettingsFragment";
	/**
	 * Item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private final int EMAIL_MENU_ID = 4000;
	/**
	 * Only one progress dialog is tracked at a time. Opening events overwrite it and closing
	 * events dismiss it and set it back to null.
	 */
	private ProgressDialog progressDialog = null;
	AlertDialog alert = null;
	/**
	 * Tags passed from onPreferenceClick to handleClearOrGetAllClick to tell the delete dialog
	 * from the retrieve dialog.
	 */
	private final int CLEAR_ALL_TYPE = 0;
	private final int GET_ALL_TYPE = 1;
	/**
	 * Row picked in the category list, or -1 when nothing is picked. -1 matches no branch in
	 * handleClearOrGetAllClick, so OK with no choice starts nothing.
	 */
	private int selectedPos = -1;


	/**
	 * Builds the preference UI, sends both action preferences to onPreferenceClick, and shows the
	 * generated user ID as the summary of the user key entry.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the form from XML
		addPreferencesFromResource(R.xml.settings);

		Preference clearDatastorePref = findPreference("ClearDatastore");
		clearDatastorePref.setOnPreferenceClickListener(this);

		Preference getAllPref = findPreference("GetAll");
		getAllPref.setOnPreferenceClickListener(this);

		String userID = null;
		// A failure to generate the ID is swallowed so the screen still loads. userID stays null
		// and the error summary is shown instead.
		try {
			userID = Utility.generateUserID(getActivity());
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "userID: " + userID);
		} catch (Exception ex) {
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Error Generating Key: " + ex.getMessage());
		}

		// Show the generated user ID as the summary of the User Key
		Preference userIDPref = findPreference(USER_ID_PREF_KEY);
		// An empty ID is treated like a failed one and is not stored through Utility.setUserID.
		if (userID != null && userID.length() > 0) {
			Utility.setUserID(getActivity(), userID);
			userIDPref.setSummary(userID);
		} else {
			userIDPref.setSummary("Error Generating User ID");
		}
		// Without this the framework never calls onCreateOptionsMenu, and the email action would
		// not appear.
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		// Registering here and unregistering in onPause means preference edits are acted on only
		// while the screen is in front.
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onCreateOptionMenu");
		// Shows the email action in the action bar with its label when there is room, otherwise in
		// the overflow menu.
		menu.add(Menu.NONE, EMAIL_MENU_ID,Menu.NONE,"Email ID")
		.setIcon(R.drawable.email)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	/**
	 * Returns true for every item, so items this method does not handle are still reported as
	 * consumed.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case EMAIL_MENU_ID: 
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Acme Android User ID");
			// The email body is a newly generated user ID, not the stored summary value.
			i.putExtra(android.content.Intent.EXTRA_TEXT, Utility.generateUserID(getActivity()));
			this.startActivity(Intent.createChooser(i, "Send your email in:"));
			break;
		}

		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference _p) {
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onPreferenceClick:");
		String title = null;

		if(_p.getKey().equalsIgnoreCase("ClearDatastore")) {
			title = "Choose a Category to Delete";
		} else {
			title = "Choose a Category to Retrieve";
		}

		final int clickType = _p.getKey().equalsIgnoreCase("ClearDatastore") ? CLEAR_ALL_TYPE : GET_ALL_TYPE;

		// Clears any choice left over from an earlier dialog, so OK without a new pick does
		// nothing.
		selectedPos = -1;

		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

		// 2. Chain together various setter methods to set the dialog characteristics
		builder.setTitle(title)
		.setSingleChoiceItems(R.array.clear_or_get_options, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onClicked:" + which);
				// Only records the row. Work starts when OK is pressed.
				selectedPos = which;
			}
		})
		.setNegativeButton("Cancel", null)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "OK clicked:" + id);
				// Reads selectedPos when OK is pressed, so the last row picked wins.
				handleClearOrGetAllClick(clickType,selectedPos);
			}
		});
		// 3. Get the AlertDialog from create()
		alert = builder.create();
		alert.show();

		return true;
	}

	/**
	 * Maps the dialog choice to a state number. Clearing uses 30 for calls, 32 for contacts and 31
	 * for events; fetching uses 2, 3 and 1. The state must be set before notifyListener is called,
	 * because notifyListener branches on the current state. For example, fetching contacts sets
	 * state 3 and then sends event type 1, which opens a horizontal bar counting contacts.
	 */
	private void handleClearOrGetAllClick(int _clickType, int _pos) {
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "handleClearOrGetAllClick:" + _pos);
		IEApplication app = (IEApplication)this.getActivity().getApplication();
		if (_clickType == CLEAR_ALL_TYPE) {
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "CLEAR_ALL");
			// First evaluate pos
			if (_pos == 0) {
				app.getSMInstance().setState(IEStateMachine.DELETE_ALL_CALLS_STATE, this,
						Utility.getServerURL(this.getActivity()));
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG,"Deleting Calls...",0));
			} else if (_pos == 1) {
				app.getSMInstance().setState(IEStateMachine.DELETE_ALL_CONTACTS_STATE, this,
						Utility.getServerURL(this.getActivity()));
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG,"Deleting Contacts...",0));
			} else if (_pos == 2) {
				app.getSMInstance().setState(IEStateMachine.DELETE_ALL_EVENTS_STATE, this,
						Utility.getServerURL(this.getActivity()));
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG,"Deleting Events...",0));
			}			
		} else if (_clickType == GET_ALL_TYPE) {
			// First evaluate pos
			if (_pos == 0) {
				// State 2 opens its dialog only on event type 0, so fetching calls sends 0 where
				// the other branches send 1.
				app.getSMInstance().setState(IEStateMachine.GET_ALL_CALLS_STATE, this,
						Utility.getServerURL(this.getActivity()));
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_DIALOG,"Loading Calls...",0));
			} else if (_pos == 1) {
				app.getSMInstance().setState(IEStateMachine.GET_ALL_CONTACTS_STATE, this,
						Utility.getServerURL(this.getActivity()));
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG,"Loading Contacts...",0));
			} else if (_pos == 2) {
				app.getSMInstance().setState(IEStateMachine.GET_ALL_EVENTS_STATE, this,
						Utility.getServerURL(this.getActivity()));
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG,"Loading Events...",0));
			}			
		}
	}

	/**
	 * Handles three keys: the server URL, the sync interval and the debug flag. Any other key is
	 * ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onSharedPrefernceChanged:" + key);
		if (key.equals(SERVER_PREF_KEY)) {
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Encryption Key Switched: " + sharedPreferences.getString(SYNC_INTERVAL_PREF_KEY, "NONE"));
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Utility Key: " +Utility.getServerURL(this.getActivity()));
			String url = sharedPreferences.getString(SERVER_PREF_KEY, "NONE");
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "URL: " +url);
			// Only a URL already ending in "/" (or no URL at all) goes on to sync setup. Other
			// URLs are first rewritten in the else branch below.
			if (url.endsWith("/") || url.equalsIgnoreCase("NONE")) {
				// Set sync interval default
				String syncInterval = sharedPreferences.getString(SYNC_INTERVAL_PREF_KEY, "NONE");
				// The same account, built from string resources, is used for every periodic sync
				// this class sets.
				Account account = new Account(getString(R.string.account_name), getString(R.string.account_type));
				// With no interval stored, this writes "10" and schedules 10 minutes. The parse
				// below then throws on "NONE", and the catch block applies the same 10-minute
				// default.
				if (syncInterval.equalsIgnoreCase("NONE")) {
					if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "NONE Block");
					SharedPreferences.Editor edit = sharedPreferences.edit();
					edit.putString(SYNC_INTERVAL_PREF_KEY, "10");
					edit.commit();
					setSyncForAccounts(account, 10l);
				}

				try {
					long syncIntervalVal = Long.parseLong(syncInterval);
					// A stored "15" schedules 15 minutes. "0" or "-3" is reset to "10".
					if (syncIntervalVal > 0) {
						if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "syncInterval > 0 ++");
						setSyncForAccounts(account, syncIntervalVal);
					} else {
						if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Value not greate than 0");
						SharedPreferences.Editor edit = sharedPreferences.edit();
						edit.putString(SYNC_INTERVAL_PREF_KEY, "10");
						edit.commit();
						setSyncForAccounts(account, 10l);
					}
				} catch (Exception ex) {
					if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Exception");
					SharedPreferences.Editor edit = sharedPreferences.edit();
					edit.putString(SYNC_INTERVAL_PREF_KEY, "10");
					edit.commit();
					setSyncForAccounts(account, 10l);
				}
				// On first launch, check the license against the new server
				if (Utility.getIsFirstLaunch(this.getActivity())) {
					IEApplication app = (IEApplication)this.getActivity().getApplication();
					app.getSMInstance().setState(23, this,
							Utility.getServerURL(this.getActivity()));
					notifyListener(new IEEventObject(0,"Checking License. Please Wait...",0));
				} 				
			} else {
				// Append final /
				url = url + "/";
				if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "New URL: " + url);
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putString(SERVER_PREF_KEY, url);
				edit.commit();
			}
		} else if (key.equals(SYNC_INTERVAL_PREF_KEY)) {
			// Set sync interval default
			String syncInterval = sharedPreferences.getString(SYNC_INTERVAL_PREF_KEY, "NONE");
			Account account = new Account(getString(R.string.account_name), getString(R.string.account_type));

			try {
				long syncIntervalVal = Long.parseLong(syncInterval);
				if (syncIntervalVal > 0) {
					if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "syncInterval > 0 ++" + syncIntervalVal);
					setSyncForAccounts(account, syncIntervalVal);
				} else {
					if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "syncInterval NOT > 0 ++" + syncIntervalVal);
					SharedPreferences.Editor edit = sharedPreferences.edit();
					edit.putString(SYNC_INTERVAL_PREF_KEY, "10");
					edit.commit();
					setSyncForAccounts(account, 10l);
				}
			} catch (Exception ex) {
				if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "SYNC EXCEPTION");
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putString(SYNC_INTERVAL_PREF_KEY, "10");
				edit.commit();
				setSyncForAccounts(account, 10l);
			}
		} else if(key.equals(DEBUG_KEY)) {
			// A missing debug entry reads as false.
			boolean newDebug = sharedPreferences.getBoolean(DEBUG_KEY, false);
			IEApplication.setDebugging(newDebug);
		}
	}

	// Interval is given in minutes; periodic sync expects seconds
	private void setSyncForAccounts(Account account, long _interval) {
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "setSyncForAccounts:" + _interval);
		ContentResolver.addPeriodicSync(account, "com.evriria.providers.iecall", new Bundle(), _interval * 60);
		ContentResolver.addPeriodicSync(account, CalendarContract.AUTHORITY, new Bundle(), _interval * 60);
		ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, new Bundle(), _interval * 60);
		ContentResolver.setSyncAutomatically(account, "com.evriria.providers.iecall", true);
		ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
	}

	/**
	 * Drives the dialogs from the current state and event type. Across states, type 0 opens an
	 * indeterminate spinner and type 1 opens a progress dialog. Type 2 updates the message,
	 * maximum and progress; type 3 dismisses the dialog; types 5 and 6 show alerts. Event types a
	 * state does not list, and states not listed here, are ignored.
	 */
	public void notifyListener(IEEventObject _eventObject) {
		IEApplication app = (IEApplication)this.getActivity().getApplication();
		int currentState = app.getSMInstance().getState();

		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "notifyListener: " + currentState + "," + _eventObject.getEventType());
		if (currentState == 23) { // License check
			if (_eventObject.getEventType() == 0) {
				// The spinner cannot be cancelled by the user; only a type 3 event closes it.
				progressDialog = new ProgressDialog(this.getActivity());
				progressDialog.setMessage(_eventObject.getMessage());
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.show();
			} else if (_eventObject.getEventType() == 3) {			
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			} else if (_eventObject.getEventType() == 6) {		
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
				// 2. Chain together various setter methods to set the dialog characteristics
				builder.setMessage(_eventObject.getMessage())
				.setTitle("Download Calls and Events?")
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Uses SettingsFragment.this because plain this here is the click
						// listener.
						app.getSMInstance().setState(24, SettingsFragment.this,
								Utility.getServerURL(SettingsFragment.this.getActivity()));
						notifyListener(new IEEventObject(0,"Loading Calls...",0));						
					}
				});
				// 3. Get the AlertDialog from create()
				AlertDialog alert = builder.create();
				alert.show();
			} else if (_eventObject.getEventType() == 5) {				
				// 1. Instantiate an AlertDialog.Builder with its constructor
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
				// 2. Chain together various setter methods to set the dialog characteristics
				builder.setMessage("You aren't currently licensed to use IE mobile. Try entering your server URL again if you feel you received this message in error.")
				.setTitle("License Error")
				.setPositiveButton("Ok", null);
				// 3. Get the AlertDialog from create()
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (currentState == IEStateMachine.INITIAL_LAUNCH_CALLS) { // Download calls after the license check
			if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_DIALOG) {
				progressDialog = new ProgressDialog(this.getActivity());
				progressDialog.setMessage(_eventObject.getMessage());
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.show();
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_CLOSE_DIALOG) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		} else if (currentState == IEStateMachine.INITIAL_LAUNCH_EVENTS) { // Download events after the calls
			// Events download with a horizontal bar so type 2 updates can fill it.
			if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG) {
				progressDialog = new ProgressDialog(this.getActivity());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(_eventObject.getMessage());
				progressDialog.setCancelable(false);
				progressDialog.show();
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_CLOSE_DIALOG) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_UPDATE_PROGRESS) {
				// The maximum is reset on each update while progress is added to. Two updates with
				// total 50 and sent 5 leave the bar at 10 of 50.
				progressDialog.setMessage(_eventObject.getMessage());
				progressDialog.setMax(_eventObject.getTotalNum());
				progressDialog.incrementProgressBy(_eventObject.getSentNum());
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_ALERT) {		
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
				// 2. Chain together various setter methods to set the dialog characteristics
				builder.setMessage(_eventObject.getMessage())
				.setTitle("Download Contacts")
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						app.getSMInstance().setState(IEStateMachine.INITIAL_LAUNCH_CONTACTS, SettingsFragment.this,
								Utility.getServerURL(SettingsFragment.this.getActivity()));
						notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG,"Downloading Contacts...",0));						
					}
				});
				// 3. Get the AlertDialog from create()
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (currentState == IEStateMachine.INITIAL_LAUNCH_CONTACTS) { // Download contacts after the events
			if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG) {
				progressDialog = new ProgressDialog(this.getActivity());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(_eventObject.getMessage());
				// Only the count is formatted, so the bar reads like "12 Contacts" instead of
				// "12/50".
				progressDialog.setProgressNumberFormat("%1d Contacts");
				progressDialog.setCancelable(false);
				progressDialog.show();
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_UPDATE_PROGRESS) {
				progressDialog.setMessage(_eventObject.getMessage());
				progressDialog.setMax(_eventObject.getTotalNum());
				progressDialog.incrementProgressBy(_eventObject.getSentNum());
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_CLOSE_DIALOG) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			} 
		} else if (currentState == IEStateMachine.DELETE_ALL_CALLS_STATE) { // Clear calls
			if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG) {
				progressDialog = new ProgressDialog(this.getActivity());
				progressDialog.setMessage(_eventObject.getMessage());
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.show();
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_CLOSE_DIALOG) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		} else if (currentState == IEStateMachine.DELETE_ALL_CONTACTS_STATE) { // Clear contacts
			if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG) {
				progressDialog = new ProgressDialog(this.getActivity());
				progressDialog.setMessage(_eventObject.getMessage());
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.show();
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_CLOSE_DIALOG) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		} else if (currentState == IEStateMachine.DELETE_ALL_EVENTS_STATE) { // Clear events
			if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG) {
				progressDialog = new ProgressDialog(this.getActivity());
				progressDialog.setMessage(_eventObject.getMessage());
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.show();
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_CLOSE_DIALOG) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		} else if (currentState == IEStateMachine.GET_ALL_CALLS_STATE) { // Get all calls
			if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_DIALOG) {
				progressDialog = new ProgressDialog(this.getActivity());
				progressDialog.setMessage(_eventObject.getMessage());
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.show();
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_CLOSE_DIALOG) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_ALERT) {				
				// 1. Instantiate an AlertDialog.Builder with its constructor
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
				// 2. Chain together various setter methods to set the dialog characteristics
				builder.setTitle("Error Downloading Calls")
				.setMessage("There was an error while trying to download all your calls. Please try again later.")
				.setPositiveButton("Ok", null);
				// 3. Get the AlertDialog from create()
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (currentState == IEStateMachine.GET_ALL_CONTACTS_STATE) { // Get all contacts
			// Same bar as state 27, opened directly from the Get All dialog.
			if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG) {
				progressDialog = new ProgressDialog(this.getActivity());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(_eventObject.getMessage());
				progressDialog.setProgressNumberFormat("%1d Contacts");
				progressDialog.setCancelable(false);
				progressDialog.show();
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_UPDATE_PROGRESS) {
				progressDialog.setMessage(_eventObject.getMessage());
				progressDialog.setMax(_eventObject.getTotalNum());
				progressDialog.incrementProgressBy(_eventObject.getSentNum());
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_CLOSE_DIALOG) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_ALERT) {				
				// 1. Instantiate an AlertDialog.Builder with its constructor
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
				// 2. Chain together various setter methods to set the dialog characteristics
				builder.setTitle("Error Downloading Contacts:" + _eventObject.getMessage())
				.setMessage("There was an error while trying to download all your contacts. Please try again later.")
				.setPositiveButton("Ok", null);
				// 3. Get the AlertDialog from create()
				AlertDialog alert = builder.create();
				alert.show();
			} 
		} else if (currentState == IEStateMachine.GET_ALL_EVENTS_STATE) { // Get all events
			if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG) {
				progressDialog = new ProgressDialog(this.getActivity());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(_eventObject.getMessage());
				progressDialog.setCancelable(false);
				progressDialog.show();
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_CLOSE_DIALOG) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_UPDATE_PROGRESS) {
				progressDialog.setMessage(_eventObject.getMessage());
				progressDialog.setMax(_eventObject.getTotalNum());
				progressDialog.incrementProgressBy(_eventObject.getSentNum());
			} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_ALERT) {				
				// 1. Instantiate an AlertDialog.Builder with its constructor
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
				// 2. Chain together various setter methods to set the dialog characteristics
				builder.setTitle("Error Downloading Events:" + _eventObject.getMessage())
				.setMessage("There was an error while trying to download all your events. Please try again later.")
				.setPositiveButton("Ok", null);
				// 3. Get the AlertDialog from create()
				AlertDialog alert = builder.create();
				alert.show();
			}
		} 
	}

	/**
	 * Turns a task response into events for notifyListener, based on the state the machine is in.
	 * Where a next dialog follows, the open dialog is closed first with type 3, so progressDialog
	 * is free before it is reassigned.
	 */
	public void responseReceived(IETaskResponseObject _taskResponse) {
		IEApplication app = (IEApplication)this.getActivity().getApplication();
		int currentState = app.getSMInstance().getState();
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "responseReceived: " + currentState + "," + _taskResponse.getResponseType());

		if (currentState == 23) { // License check
			// Response 1000 closes the spinner and clears the first-launch flag, then asks about
			// downloading. Because the flag is cleared before the question, later server changes
			// skip the license check even if the user cancels. 1001 closes the spinner and shows
			// the license alert; any other code only closes it.
			if (_taskResponse.getResponseType() == 1000) {
				notifyListener(new IEEventObject(3,"",0));	
				Utility.setFirstLaunch(this.getActivity(), false);
				notifyListener(new IEEventObject(6,getString(R.string.settings_download_question),0));	
			} else if (_taskResponse.getResponseType() == 1001) {
				notifyListener(new IEEventObject(3,"",0));	
				notifyListener(new IEEventObject(5,"",0));	
			} else {
				notifyListener(new IEEventObject(3,"",0));					
			}
		} else if (currentState == IEStateMachine.INITIAL_LAUNCH_CALLS) { // Download calls after the license check
			// 1000 and 1006 both advance. setState(25) must come before the type 1 event, since
			// state 24 has no type 1 branch and the bar would not open.
			if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_SUCCEEDED || 
					_taskResponse.getResponseType() == IETaskResponseObject.TASK_PARSING_ERROR) {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG,"",0));					
				app.getSMInstance().setState(IEStateMachine.INITIAL_LAUNCH_EVENTS, this,
						Utility.getServerURL(this.getActivity()));
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG,"Downloading Events...",0));
			} else {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG,"",0));					
			}
		} else if (currentState == IEStateMachine.INITIAL_LAUNCH_EVENTS) { // Download events after the calls
			// 1000 and 1006 both close the bar and ask about contacts. 1007 forwards progress
			// through the five-argument event, and any other code closes the bar.
			if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_SUCCEEDED) {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG,"",0));	
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_ALERT,getString(R.string.setting_contacts_question),0));
			} else if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_UPDATE_PROGRESS) {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_UPDATE_PROGRESS,"Loading Events...",_taskResponse.getProgress(), _taskResponse.getSentNum(), _taskResponse.getTotalNum()));				
			} else if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_PARSING_ERROR) {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG,"",0));	
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_ALERT,getString(R.string.setting_contacts_question),0));	
			} else {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG,"",0));					
			}
		} else if (currentState == IEStateMachine.INITIAL_LAUNCH_CONTACTS) { // Download contacts after the events
			// 1007 updates the contacts bar. Every other code closes it, and no further prompt
			// follows.
			if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_UPDATE_PROGRESS) {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_UPDATE_PROGRESS,"Loading Contacts...",_taskResponse.getProgress(), _taskResponse.getSentNum(), _taskResponse.getTotalNum()));				
			} else {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG,"",0));					
			}
		} else if (currentState == IEStateMachine.DELETE_ALL_CALLS_STATE) { // Clear calls
			// In the clear states only 1000 closes the spinner. Other codes send no event, so the
			// spinner stays up.
			if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_SUCCEEDED) {	
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG,"",0));					
			}
		} else if (currentState == IEStateMachine.DELETE_ALL_CONTACTS_STATE) { // Clear contacts
			if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_SUCCEEDED) {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG,"",0));					
			}
		} else if (currentState == IEStateMachine.DELETE_ALL_EVENTS_STATE) { // Clear events
			if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_SUCCEEDED) {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG,"",0));					
			}		
		} else if (currentState == IEStateMachine.GET_ALL_CALLS_STATE) { // Get all calls
			// Any code other than 1000 closes the spinner and sends the type 6 error event, which shows
			// the call download error alert.
			if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_SUCCEEDED) {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG,"",0));					
			} else {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG,"",0));
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_ALERT,"",0));
			}
		} else if (currentState == IEStateMachine.GET_ALL_CONTACTS_STATE) { // Get all contacts
			// 1001, 1003 and 1006 close the bar and send an error event carrying the code as its
			// message, and 1007 forwards progress.
			if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_SUCCEEDED) {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG,"",0));					
			} else if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_UPDATE_PROGRESS) {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_UPDATE_PROGRESS,"Loading Contacts...",_taskResponse.getProgress(), _taskResponse.getSentNum(), _taskResponse.getTotalNum()));				
			} else if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_FAILED || _taskResponse.getResponseType() == IETaskResponseObject.TASK_FAILED_CONNECTING ||
					_taskResponse.getResponseType() == IETaskResponseObject.TASK_PARSING_ERROR) {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG,"",0));
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_ALERT,Integer.toString(_taskResponse.getResponseType()),0));
			}
		} else if (currentState == IEStateMachine.GET_ALL_EVENTS_STATE) { // Get all events
			// Same handling as the contacts fetch.
			if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_SUCCEEDED) {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG,"",0));					
			} else if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_UPDATE_PROGRESS) {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_UPDATE_PROGRESS,"Loading Events...",_taskResponse.getProgress(), _taskResponse.getSentNum(), _taskResponse.getTotalNum()));				
			} else if (_taskResponse.getResponseType() == IETaskResponseObject.TASK_FAILED || _taskResponse.getResponseType() == IETaskResponseObject.TASK_FAILED_CONNECTING ||
					_taskResponse.getResponseType() == IETaskResponseObject.TASK_PARSING_ERROR) {
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_CLOSE_DIALOG,"",0));
				notifyListener(new IEEventObject(IEEventObject.EVENT_TYPE_SHOW_ALERT,Integer.toString(_taskResponse.getResponseType()),0));
			}
		}
	}
}
