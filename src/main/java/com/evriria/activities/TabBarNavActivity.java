/*
 * Hosts three action-bar tabs (calls, contacts, events) whose list fragments share one master
 * container. On layouts with a visible details view, a picked item is shown in a detail pane
 * instead of a separate view activity. onTabSelected creates each list fragment the first time its
 * tab is chosen; after that the same instance is detached and reattached, so the three fields stay
 * the copies that search, filtering and date refresh talk to. A collapsible search field forwards
 * typed text to the current tab's list, and the filter dialog stores call sorting preferences and
 * tells the call list to reload. Each resume checks the server URL and the network before running
 * a license task, and its response, like events from the data managers, becomes progress or alert
 * dialogs through notifyListener.
 */
package com.evriria.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.evriria.IEApplication;
import com.evriria.EvriRiaActivity;
import com.evriria.R;
import com.evriria.activities.calls.CallListCursorAdapter;
import com.evriria.activities.calls.IEAddCallActivity;
import com.evriria.activities.calls.IECallListFragment;
import com.evriria.activities.calls.IEViewCallActivity;
import com.evriria.activities.calls.IEViewCallFragment;
import com.evriria.activities.contacts.IEAddOrEditContactActivity;
import com.evriria.activities.contacts.IEContactListFragment;
import com.evriria.activities.contacts.IEViewContactActivity;
import com.evriria.activities.contacts.IEViewContactFragment;
import com.evriria.activities.events.IEAddEventActivity;
import com.evriria.activities.events.IEEventListFragment;
import com.evriria.activities.events.IEViewEventActivity;
import com.evriria.activities.events.IEViewEventFragment;
import com.evriria.activities.settings.SettingsActivity;
import com.evriria.listeners.IEEventObject;
import com.evriria.listeners.IEResponseDelegate;
import com.evriria.listeners.IETaskResponseObject;
import com.evriria.listeners.IEUIListener;
import com.evriria.networktasks.CheckLicenseTask;
import com.evriria.parsers.IEParser;
import com.evriria.types.IEContact;
import com.evriria.utility.Utility;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class TabBarNavActivity extends Activity implements ActionBar.TabListener, IECallListFragment.OnCallSelectedListener, IEEventListFragment.OnEventSelectedListener,
IEContactListFragment.OnContactSelectedListener, IEUIListener, TextWatcher, CallListCursorAdapter.OnCallButtonSelectedListener, IEResponseDelegate, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener{
	
	/**
	 * Tag for the debug output, which is written only when IEApplication.PRINT_OUTPUT is set.
	 */
	private String LOG_TAG = "TabBarNavActivity";
	
	/**
	 * These positions match the order onCreate adds the tabs (Calls, Contacts, Events), and every
	 * switch on a tab position in this class relies on them.
	 */
	private final int CALL_TAB_POS = 0;
	private final int CONTACT_TAB_POS = 1;
	private final int EVENT_TAB_POS = 2;
	
	// Menu Options
	public static final int SETTINGS_MENU_ID = 1001;
	/**
	 * IDs matched by the switch in onOptionsItemSelected, where each case starts an activity,
	 * opens the filter dialog, or registers this activity with a manager and asks it for
	 * everything.
	 */
	public static final int ADD_EVENT_MENU_ID = 1002;
	public static final int ADD_CALL_MENU_ID = 1003;
	public static final int ADD_CONTACT_MENU_ID = 1004;
	public static final int GET_ALL_EVENTS_MENU_ID = 1005;
	public static final int GET_ALL_CALLS_MENU_ID = 1006;
	public static final int GET_ALL_CONTACTS_MENU_ID = 1007;
	public static final int FILTER_MENU_ID = 1008;
	public static final int SEARCH_MENU_ID = 1009;
	public static final int SHOW_TODAY_MENU_ID = 1010;
	
	//Import Methods
	public static final int METHODS_MENU_ID = 2000;
	
	/**
	 * Tags given to the list fragments when onTabSelected first places each one in the master
	 * container.
	 */
	private String CALLS_FRAG_TAG = "calls";
	private String CONTACTS_FRAG_TAG = "contacts";
	private String EVENTS_FRAG_TAG = "events";
	
	/**
	 * The single progress dialog that notifyListener's show, update and close events act on. Each
	 * show event replaces it, and onPause dismisses it.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Action view of the search menu item, set in onCreateOptionsMenu; it stays null until the
	 * menu is built, which is why onTabUnselected checks it.
	 */
	private EditText searchView = null;
	
	/**
	 * Created on the first selection of their tab and then kept. A null value means that tab has
	 * not been selected yet in this activity instance.
	 */
	private IECallListFragment callFragment;
	private IEContactListFragment contactFragment;
	private IEEventListFragment eventFragment;
	
	/**
	 * Set by onActivityResult or searchContact. While true, afterTextChanged ignores edits so the
	 * text set during the tab switch is not pushed to a list.
	 */
	private boolean searchContacts = false;
	private String searchContactText = "";
	
	/**
	 * Kept so onResume and searchContact can expand the search item, which is item 0 because it is
	 * added first.
	 */
	public Menu actionBarMenu;
	
	/**
	 * Looked up only in single-pane mode, so every write to it is guarded by a !dualPane check.
	 */
	private TextView lastSyncTextView = null;
	
	/**
	 * Decides, for every selection callback, between filling the details pane and starting a
	 * separate view activity.
	 */
	private boolean dualPane = false;
	
	/**
	 * The fragment now in the details pane, or null. Tab changes remove it, so an existing detail
	 * always belongs to the current tab's type, which the casts in the selection, time and date
	 * callbacks depend on.
	 */
	Fragment detailFragment = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	
    	// Window features must be requested before setContentView adds content.
    	this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
    	setContentView(R.layout.main_navigation);
    	
    	if (IEApplication.PRINT_OUTPUT)
    	{
    		Log.d(LOG_TAG, "onCreate");
    	}
    	
    	View detailsView = findViewById(R.id.details);
    	
    	// A layout without R.id.details gives null and single pane; one with a visible details
    	// view gives dual pane.
    	dualPane = (detailsView != null) && (detailsView.getVisibility() == View.VISIBLE);
    	
    	getActionBar().setTitle(null);
   
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        if (dualPane == false)
        {
	        // Looked up before the tabs are added, because adding the first tab selects it and
	        // runs onTabSelected, which writes the sync text in single pane.
	        lastSyncTextView = (TextView) findViewById(R.id.lastSyncTextView);
        }
        
        // i runs from 1 to 3, so the tabs land at positions 0, 1 and 2, matching CALL_TAB_POS,
        // CONTACT_TAB_POS and EVENT_TAB_POS.
        for (int i = 1; i <= 3; i++) 
        {
        	ActionBar.Tab tab = getActionBar().newTab();
        	
        	if (i == 1)
        	{
        		tab.setText("Calls");
        	}
        	else if (i == 2)
        	{
        		tab.setText("Contacts");
        	}
        	else if (i == 3)
        	{
        		tab.setText("Events");
        	}
        	
        	tab.setTabListener(this);
        	getActionBar().addTab(tab);
        }
        
        // Restores the tab saved in onSaveInstanceState; the default 0 is the Calls tab.
        if (savedInstanceState != null)
		{
			// Selected Tab Index
			int selectedTabIndex = savedInstanceState.getInt("selected_tab_index", 0);
			getActionBar().setSelectedNavigationItem(selectedTabIndex);
		}
  
        setProgressBarIndeterminateVisibility(false);
    }
    
    @Override
	public void onRestart()
	{
    	super.onRestart();
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onRestart");
		}
	}
    
    @Override
	public void onResume()
	{
		super.onResume();
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onResume");
		}
		
		// The license check runs on every resume once a URL is set and a network is present.
		// Without a network, only an informational alert is shown and the rest of onResume still
		// runs.
		if (checkURL() == true)
		{	
			if (Utility.hasNetworkConnection(TabBarNavActivity.this) == true)
			{
				checkLicense();
			}
			else
			{
				if (IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "NO CONNECTION");
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("It looks like you aren't currently connected to a network. Check your settings if you think you received this message in error.")
					   .setTitle("Network Error")
				       .setCancelable(false)
				       .setPositiveButton("Ok", null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}	
		
		// searchContacts is set here only by onActivityResult, so a search key returned by the
		// call view is applied once this activity is in front again.
		if (searchContacts == true)
		{
			getActionBar().setSelectedNavigationItem(CONTACT_TAB_POS);
			actionBarMenu.getItem(0).expandActionView();
			searchView.setText(searchContactText);
			// The flag is still true during setText, so afterTextChanged skips this text; it is
			// pushed here, once the contacts fragment that the tab switch adds is attached.
			searchContacts = false;
			getFragmentManager().executePendingTransactions();
			contactFragment.setSearchQuery(searchContactText);
		}
		
		if (!dualPane)
		{
			// Refreshes the footer for whichever tab is selected, since sync dates may have
			// changed while the activity was paused.
			lastSyncTextView.setText(getSyncTextForTab(getActionBar().getSelectedTab().getPosition()));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onPause");
		}
		
		// The field keeps the dismissed dialog until a close or license-denied event sets it to
		// null.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onStop");
		}
	}
	
	@Override
	public void onDestroy()
	{
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onDestroy");
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Read back in onCreate as "selected_tab_index".
		int selectedTabIndex = getActionBar().getSelectedTab().getPosition();
		outState.putInt("selected_tab_index", selectedTabIndex);
	}
	
	/**
	 * Returns the selected tab position, autoboxed to an Integer.
	 */
	public Object onRetainCustomNonConfigurationInstance()
	{
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onRetainCustomNonConfigurationInstance: " + getActionBar().getSelectedTab().getPosition());
		}
		return (getActionBar().getSelectedTab().getPosition());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onCreateOptionMenu");
		}

		// Must be the first item added: searchView, onResume and searchContact all reach it
		// through getItem(0). COLLAPSE_ACTION_VIEW lets the edit text fold back into the icon.
		menu.add(0, SEARCH_MENU_ID, 0, "Search").setIcon(R.drawable.search).setActionView(R.layout.collapsible_edittext).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		searchView = (EditText) menu.getItem(0).getActionView();
		// Of the three TextWatcher methods, only afterTextChanged does any work.
		searchView.addTextChangedListener(this);
		
		actionBarMenu = menu;
		menu.add(0, SETTINGS_MENU_ID, 0, "Settings").setIcon(R.drawable.gear).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, METHODS_MENU_ID, 0, "Methods").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onOptionItemSelected: " + item.getTitle() + " ID: " + item.getItemId());
		}
		
		Intent i;
		// Fetched up front for the three "get all" cases, which use its managers.
		IEApplication app = (IEApplication) getApplication();
		
		switch (item.getItemId()) 
		{
		
		case METHODS_MENU_ID:
			i = new Intent(this, EvriRiaActivity.class);
			startActivity(i);
			return true;
		case FILTER_MENU_ID:
			showFilterDialog();
			return true;
		case GET_ALL_EVENTS_MENU_ID:
			// Registering before the fetch lets the manager's progress events reach
			// notifyListener.
			app.getEventManagerInstance().registerIEUIListener(TabBarNavActivity.this);
			app.getEventManagerInstance().getAllEvents();
			return true;
		case GET_ALL_CALLS_MENU_ID:
			app.getCallManagerInstance().registerIEUIListener(TabBarNavActivity.this);
			app.getCallManagerInstance().getAllCalls();
			return true;
		case GET_ALL_CONTACTS_MENU_ID:
			app.getContactManagerInstance().registerIEUIListener(TabBarNavActivity.this);
			app.getContactManagerInstance().getAllContacts();
			return true;
		case ADD_EVENT_MENU_ID:
			i = new Intent(this, IEAddEventActivity.class);
			startActivity(i);
			return true;
		case ADD_CALL_MENU_ID:
			i = new Intent(this, IEAddCallActivity.class);
			startActivity(i);
			return true;
		case ADD_CONTACT_MENU_ID:
			i = new Intent(this, IEAddOrEditContactActivity.class);
			startActivity(i);
			return true;
		case SETTINGS_MENU_ID:
			i = new Intent(this, SettingsActivity.class);
			startActivity(i);
			return true;
		}
		
		// Unmatched items return false so the framework can handle them.
		return false;
	}	
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onTabReselected");
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onTabSelected: " + tab.getPosition());
		}
		
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "Call: " + (callFragment == null ? "NULL" : "NOT NULL"));
		}
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "Contact: " + (contactFragment == null ? "NULL" : "NOT NULL"));
		}
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "Event: " + (eventFragment == null ? "NULL" : "NOT NULL"));
		}
		
		switch(tab.getPosition())
		{
		case CALL_TAB_POS:
			
			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "CALL_TAB_POS");
			}
           	
          	// On the first visit the new fragment replaces whatever is in masterlist; later visits
          	// reattach the instance that onTabUnselected detached, keeping its state.
          	if (callFragment == null)
        	{
        		if (IEApplication.PRINT_OUTPUT)
        		{
        			Log.d(LOG_TAG, "Adding Call Fragment: " + IECallListFragment.class.getName());
        		}
				callFragment = (IECallListFragment) Fragment.instantiate(TabBarNavActivity.this, IECallListFragment.class.getName());
				callFragment.setRetainInstance(true);
				
				ft.replace(R.id.masterlist, callFragment, CALLS_FRAG_TAG);
			}
			else
			{
				if (IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "Attaching Call Fragment");
				}
				ft.attach(callFragment);
			}
          	
          	// In dual pane the old detail is removed in the same transaction as the tab switch.
          	// Clearing the field lets the next selection create a detail of the new tab's type.
          	if (dualPane)
          	{
          		if (detailFragment != null)
          		{
          			if (IEApplication.PRINT_OUTPUT)
          			{
          				Log.d(LOG_TAG, "Removing Call Fragment: " );
          			}

          			ft.remove(detailFragment);
          			detailFragment = null;
          		}
          	}
          	else
          	{
          		// In single pane the footer shows this tab's last sync time.
          		lastSyncTextView.setText(getSyncTextForTab(CALL_TAB_POS));
          	}
			break;
		case CONTACT_TAB_POS:
			
			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "Contacts Tab POS");
			}
           	
			if (contactFragment == null)
        	{
        		if (IEApplication.PRINT_OUTPUT)
        		{
        			Log.d(LOG_TAG, "Adding Contact Fragment: ");
        		}
				contactFragment = (IEContactListFragment) Fragment.instantiate(TabBarNavActivity.this, IEContactListFragment.class.getName());
				contactFragment.setRetainInstance(true);
				
				ft.replace(R.id.masterlist, contactFragment, CONTACTS_FRAG_TAG);
			}
			else
			{
				if (IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "Attaching Contact Fragment: ");
				}
				ft.attach(contactFragment);
			}
			
			if (dualPane)
          	{
          		if (detailFragment != null)
          		{
          			if (IEApplication.PRINT_OUTPUT)
          			{
          				Log.d(LOG_TAG, "Removing Contact Fragment: " );
          			}
          			
          			ft.remove(detailFragment);
          			detailFragment = null;
          		}
          	}
			else
          	{
          		lastSyncTextView.setText(getSyncTextForTab(CONTACT_TAB_POS));
          	}
			break;
		case EVENT_TAB_POS:
			
			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "EVENT_TAB_POS");
			}
			
			if (eventFragment == null)
        	{
        		if (IEApplication.PRINT_OUTPUT)
        		{
        			Log.d(LOG_TAG, "Adding event frag");
        		}
        		eventFragment = (IEEventListFragment) Fragment.instantiate(TabBarNavActivity.this, IEEventListFragment.class.getName());
				eventFragment.setRetainInstance(true);
				
				ft.replace(R.id.masterlist, eventFragment, EVENTS_FRAG_TAG);
			}
			else
			{
				if (IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "Attaching Event Fragment:");
				}
				ft.attach(eventFragment);
			}
			
			if (dualPane)
          	{
          		if (detailFragment != null)
          		{
          			if (IEApplication.PRINT_OUTPUT)
          			{
          				Log.d(LOG_TAG, "Removing Event Fragment: ");
          			}
          			
          			ft.remove(detailFragment);
          			detailFragment = null;
          		}
          	}
			else
          	{
          		lastSyncTextView.setText(getSyncTextForTab(EVENT_TAB_POS));
          	}
			break;
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onTabUnselected: " + tab.getPosition());
		}
		
		// Clearing the field runs afterTextChanged with empty text. Unless searchContacts is set,
		// that empty query goes to the list of whatever tab getSelectedTab reports at that moment.
		if (searchView != null)
		{
			searchView.setText("");
		}
		
		switch(tab.getPosition())
		{
		case CALL_TAB_POS:
			if (callFragment != null)
			{
				if (IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "detaching call Fragment");
				}
				// Detaching tears down the view but keeps the fragment instance in the field,
				// ready for ft.attach in onTabSelected.
				ft.detach(callFragment);
			}
			break;
		case CONTACT_TAB_POS:
			if (contactFragment != null)
			{
				ft.detach(contactFragment);
			}
			break;
		case EVENT_TAB_POS:
			if (eventFragment != null)
			{
				ft.detach(eventFragment);
			}
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onActivityResult:");
		}
		
		// 100 is the request code callSelected uses to start IEViewCallActivity. Result 1 with a
		// "SearchKey" extra only records the search here; onResume runs it.
		if (requestCode == 100 && resultCode == 1)
		{
			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "onActivityResult:" + data.getStringExtra("SearchKey"));
			}
			searchContacts = true;
			searchContactText = data.getStringExtra("SearchKey");
		}
	}
	
	public void callSelected(Uri callURI)
	{
		// In dual pane the first selection creates and commits the detail fragment with its URI
		// set before it is attached. Later selections reuse the same fragment by setting the new
		// URI and repopulating its fields.
		if (dualPane)
		{
			if (detailFragment == null) 
			{
				detailFragment = Fragment.instantiate(TabBarNavActivity.this, IEViewCallFragment.class.getName());
				
				((IEViewCallFragment) detailFragment).setURI(callURI);
				
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.details, detailFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
			else
			{
				((IEViewCallFragment) detailFragment).setURI(callURI);
				((IEViewCallFragment) detailFragment).populateCallFields(callURI);
			}
		}
		else
		{
			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "callSelected: " + callURI.toString());
			}
			
			Intent i = new Intent(TabBarNavActivity.this, IEViewCallActivity.class);
			i.setData(callURI);
			// Started for a result so a returned search key reaches onActivityResult; the event
			// and contact views are started without one.
			startActivityForResult(i, 100);
		}
	}
	
	@Override
	public void eventSelected(Uri eventURI) {
		
		if (dualPane)
		{
			if (detailFragment == null) 
			{
				detailFragment = Fragment.instantiate(TabBarNavActivity.this, IEViewEventFragment.class.getName());
				
				((IEViewEventFragment) detailFragment).setURI(eventURI);
				
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.details, detailFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
			else
			{
				((IEViewEventFragment) detailFragment).setURI(eventURI);
				((IEViewEventFragment) detailFragment).populateEventFields(eventURI);
			}
		}
		else
		{
			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "eventSelected: " + eventURI.toString());
			}
			
			Intent i = new Intent(TabBarNavActivity.this, IEViewEventActivity.class);
			i.setData(eventURI);
			startActivity(i);
		}
	}
	
	@Override
	public void contactSelected(Uri contactURI) {
		
		// Opened from a URI, a contact detail is editable (setViewOnly false, edit menu off). The
		// string variant below sets both the other way.
		if (dualPane)
		{
			if (detailFragment == null) 
			{
				detailFragment = Fragment.instantiate(TabBarNavActivity.this, IEViewContactFragment.class.getName());
				((IEViewContactFragment) detailFragment).setURI(contactURI);
				((IEViewContactFragment) detailFragment).setViewOnly(false);
				
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.details, detailFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
			else
			{
				((IEViewContactFragment) detailFragment).setURI(contactURI);
				((IEViewContactFragment) detailFragment).setViewOnly(false);
				((IEViewContactFragment) detailFragment).setEditMenu(false);
				((IEViewContactFragment) detailFragment).populateContactFieldsWithURI(contactURI);
			}
		}
		else
		{
			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "contactSelected: " + contactURI.toString());
			}
			
			Intent i = new Intent(TabBarNavActivity.this, IEViewContactActivity.class);
			i.setData(contactURI);
			startActivity(i);
		}
	}
	
	@Override
	public void contactSelected(String _contact) {
		
		if (dualPane)
		{
			// In dual pane, a null or empty string, or one IEParser cannot turn into a contact,
			// leaves the pane unchanged.
			if (_contact != null && _contact.length() > 0)
			{
				IEParser parser = new IEParser();
				IEContact retrievedContact = parser.parseAddressInfo(_contact, true);
				
				if (IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "Contact:" + retrievedContact);
				}
				if (retrievedContact != null)
				{
					if (detailFragment == null) 
					{
						detailFragment = Fragment.instantiate(TabBarNavActivity.this, IEViewContactFragment.class.getName());
						((IEViewContactFragment) detailFragment).setContact(retrievedContact);
						((IEViewContactFragment) detailFragment).setViewOnly(true);
						
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						ft.replace(R.id.details, detailFragment);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
					else
					{
						((IEViewContactFragment) detailFragment).setContact(retrievedContact);
						((IEViewContactFragment) detailFragment).setViewOnly(true);
						((IEViewContactFragment) detailFragment).setEditMenu(true);
						((IEViewContactFragment) detailFragment).populateContactFields(retrievedContact);
					}
				}
			}
		}
		else
		{
			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "contactSelected: " + _contact);
			}
			
			Intent i = new Intent(TabBarNavActivity.this, IEViewContactActivity.class);
			// In single pane, the raw string is passed to the view activity, which receives it as
			// view-only.
			i.putExtra("CONTACT_AS_STRING", _contact);
			i.putExtra("VIEW_ONLY", true);
			startActivity(i);
		}	
	}
		
	public void showFilterDialog()
	{	
		
		LayoutInflater inflater = getLayoutInflater();
		
		// Inflated without a parent because the dialog builder takes over the view.
		View filterView = inflater.inflate(R.layout.call_filter_dialog_view, null);
		
		final Spinner sort = (Spinner) filterView.findViewById(R.id.sortSpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sort_field_values, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		sort.setAdapter(adapter);
		
		String sortingPrefs = Utility.getSortingPreferences(this);
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "Sorting Prefs: " + sortingPrefs);
		}
		// The stored preference has three '|' parts: comma-separated statuses, a sort field and
		// ASC or DESC. For example "Pending,Partial|X|ASC" gives ["Pending,Partial", "X", "ASC"].
		// Any other count, including "a|b|", whose trailing empty part split drops, shows no
		// dialog.
		final String[] prefs = sortingPrefs.split("\\|");
		
		if (prefs.length == 3)
		{
			String status = prefs[0];
			String[] splitStatus = status.split(",");
			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "splitStatus: " + splitStatus[0]);
			}
			final ToggleButton pendingToggleButton = (ToggleButton) filterView.findViewById(R.id.pendingToggleButton);
			final ToggleButton partialToggleButton = (ToggleButton) filterView.findViewById(R.id.partialToggleButton);
			final ToggleButton completeToggleButton = (ToggleButton) filterView.findViewById(R.id.completeToggleButton);
			
			// Unchecking the last checked button leaves all three off, so the listener checks all
			// three again. Those setChecked calls re-enter the listener, but at least one button
			// is then checked, so the recursion stops.
			CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
				  @Override
				  public void onCheckedChanged( final CompoundButton buttonView,
				    final boolean isChecked ) {
					  if (pendingToggleButton.isChecked() == false && partialToggleButton.isChecked() == false && completeToggleButton.isChecked() == false)
					  {
						  //force check on all options as having nothing selected is the same as having everything selected
						  pendingToggleButton.setChecked(true);
						  partialToggleButton.setChecked(true);
						  completeToggleButton.setChecked(true);
					  }
				  }
				 };
			
			pendingToggleButton.setOnCheckedChangeListener(listener);
			partialToggleButton.setOnCheckedChangeListener(listener);
			completeToggleButton.setOnCheckedChangeListener(listener);
			
			// Status matching ignores case; names other than the three known statuses are skipped.
			for (String aStatus:splitStatus)
			{		
				if (aStatus.equalsIgnoreCase("Pending") == true)
				{
					pendingToggleButton.setChecked(true);
				}
				else if (aStatus.equalsIgnoreCase("Partial") == true)
				{
					partialToggleButton.setChecked(true);
				}
				else if (aStatus.equalsIgnoreCase("Complete") == true)
				{
					completeToggleButton.setChecked(true);
				}
			}
			
			String[] sortByValues = getResources().getStringArray(R.array.sort_field_values);
			// Selects the last entry equal to the stored field, ignoring case; with no match the
			// spinner keeps its default selection.
			for (int i = 0; i < sortByValues.length; i++)
			{
				if (sortByValues[i].equalsIgnoreCase(prefs[1]))
				{
					sort.setSelection(i);
				}
			}
			
			final RadioButton ascRadioButton = (RadioButton) filterView.findViewById(R.id.ascRadioButton);
			RadioButton descRadioButton = (RadioButton) filterView.findViewById(R.id.descRadioButton);
			
			// Any stored order other than ASC selects descending.
			if (prefs[2].equalsIgnoreCase("ASC") == true)
			{
				ascRadioButton.setChecked(true);
			}
			else
			{
				descRadioButton.setChecked(true);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(filterView).setTitle("Call Filters").setNegativeButton("Cancel", null).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // Builds the comma list in fixed order. With Partial and Complete checked,
	            	   // Partial sees null and gives "Partial", then Complete gives
	            	   // "Partial,Complete".
	            	   String status = null;
	            	   
	            	   if (pendingToggleButton.isChecked() == true)
	            	   {
	            		   if (IEApplication.PRINT_OUTPUT)
	            		   {
	            			   Log.d(LOG_TAG, "PENDING CHECKED");
	            		   }
	            		   status = "Pending";
	            	   }
	            	   if (partialToggleButton.isChecked() == true)
	            	   {
	            		   if (IEApplication.PRINT_OUTPUT)
	            		   {
	            			   Log.d(LOG_TAG, "PARTIAL CHECKED");
	            		   }
	            		   status = (status == null ? "" : status + ",") + "Partial";
	            	   }
	            	   if (completeToggleButton.isChecked() == true)
	            	   {
	            		   status = (status == null ? "" : status + ",") + "Complete";
	            	   }
	            	   
	            	   String sortBy = sort.getSelectedItem().toString();
	            	   String orderBy;
	            	   
	            	   if (ascRadioButton.isChecked() == true)
	            	   {
	            		   orderBy = "ASC";
	            	   }
	            	   else
	            	   {
	            		   orderBy = "DESC";
	            	   }
	            	   
	            	   if (IEApplication.PRINT_OUTPUT)
	            	   {
	            		   Log.d(LOG_TAG, "newSortPrefs: " + status + "|" + sortBy + "|" + orderBy);
	            	   }
	            	   
	            	   // Written in the same three-part format that showFilterDialog parses, then
	            	   // the call list, if it exists, is told the filter changed.
	            	   Utility.setSortingPreferences(TabBarNavActivity.this,status + "|" + sortBy + "|" + orderBy);
	            	   if (callFragment != null)
	            	   {
	            		   callFragment.onCallFilteringChanged(true);
	            	   }
	               }
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void notifyListener(IEEventObject _eventObject) {
		
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "Type:" + _eventObject.getEventType() + " Message:" + _eventObject.getMessage() + " Progress:" + _eventObject.getProgress());
		}
		
		// 1: progress start, 0: indeterminate progress start, 2: progress update, 3: progress end, 5: license denied
		if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG)
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(_eventObject.getMessage());
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_DIALOG)
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(_eventObject.getMessage());
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_UPDATE_PROGRESS)
		{
			// Relies on a show event having created the dialog. getSentNum is added to the current
			// value, so two updates of 5 with a total of 20 show 10 of 20.
			progressDialog.setMessage(_eventObject.getMessage());
			progressDialog.setMax(_eventObject.getTotalNum());
			progressDialog.incrementProgressBy(_eventObject.getSentNum());
		}
		else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_CLOSE_DIALOG)
		{
			// A close event with no dialog open is harmless; the field is cleared either way.
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		else if (_eventObject.getEventType() == 5)
		{
			// License denial replaces any open progress dialog with a blocking alert whose Ok
			// button opens the settings screen.
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();	
			}
			
			progressDialog = null;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("You are not currently licensed to use IE mobile on this device. Please contact your administrator to make changes.")
				   .setTitle("Licensing Error")
			       .setCancelable(false)
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {

			        		Intent i = new Intent(TabBarNavActivity.this, SettingsActivity.class);
			        		startActivity(i);
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void afterTextChanged(Editable editable) {
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "New Text: " + editable.toString());
		}
		
		// Each branch calls the current tab's fragment, which exists because selecting that tab
		// created it in onTabSelected.
		if (searchContacts == false)
		{
			int currentTab = getActionBar().getSelectedTab().getPosition();
	
			switch (currentTab)
			{
			case CALL_TAB_POS:
				if (IEApplication.PRINT_OUTPUT)
		           {
						Log.d(LOG_TAG, "Call Tab Selected");
		           }
				callFragment.setSearchQuery(editable.toString());
				break;
			case CONTACT_TAB_POS:
				if (IEApplication.PRINT_OUTPUT)
		           {
						Log.d(LOG_TAG, "Contact Tab Selected");
		           }
				contactFragment.setSearchQuery(editable.toString());
				break;
			case EVENT_TAB_POS:
				if (IEApplication.PRINT_OUTPUT)
		           {
						Log.d(LOG_TAG, "Event Tab Selected");
		           }
				eventFragment.setSearchQuery(editable.toString());
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void callButtonSelected(String _callbackNumber) {
		
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "CallbackNumber:" + _callbackNumber +"------");
		}
		
		String[] phoneComponents = _callbackNumber.trim().split(" ");
		
		for (String aComponent : phoneComponents)
		{
			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "aComponent: " + aComponent);
			}
		}
		
		// A value with no space yields one part and shows the formatting error instead.
		if (phoneComponents.length > 1)
		{
			String callbackType = phoneComponents[phoneComponents.length - 1];
			
			if (callbackType.toLowerCase().contains("email"))
        	{
        		Intent intent = new Intent(Intent.ACTION_SEND);
        		intent.setType("plain/text");
        		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{phoneComponents[0]});
        		startActivity(Intent.createChooser(intent, "Send your email in:"));
        	}
			else
			{
	        	final String number = phoneComponents[0] + " " + phoneComponents[1];
	        	
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setTitle("What would you like to do?")
	    		.setItems(new String[] {"Call", "SMS"},new DialogInterface.OnClickListener()  {
	    		    public void onClick(DialogInterface dialog, int which) {
	    		    	
	    		    	if (IEApplication.PRINT_OUTPUT)
						{
							Log.d(LOG_TAG, "Option Selected: " + which);
						}
	    		    	
	    		        switch (which)
	    		        {
	    		        case 0: // Call
	    		        	// ACTION_CALL places the call directly rather than opening the dialer.
	    		        	Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
	    		        	startActivity(intent);
	    		            break;
	    		        case 1: // SMS
	    		        	Intent i = new Intent(android.content.Intent.ACTION_VIEW);
	    		        	i.setData(Uri.parse("sms:" + number));
	    		        	startActivity(i);
	    		            break;
	    		        default:
	    		            break;
	    		        }
	    		    }
	    		}).setNegativeButton("Cancel", null);
	    		
	    		AlertDialog alert = builder.create();
	    		alert.show();
			}
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Your callback number isn't properly formatted.  Please make changes and try again.")
				   .setTitle("Error")
			       .setCancelable(false)
			       .setPositiveButton("Ok", null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void statusButtonSelected(String _statusTag) {
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "statusButtonSelected");
		}
		
		final String[] items = new String[2];
		
		// The tag is "status|id": "Pending|42" gives status "Pending" and id "42". Without a '|',
		// index 1 throws ArrayIndexOutOfBoundsException.
		final String status = _statusTag.split("\\|")[0];
		final String id = _statusTag.split("\\|")[1];
		
		// Offers the two statuses other than the current one. Any status that is not Partial or
		// Pending is treated as Complete and offered Partial and Pending.
		if (status.equalsIgnoreCase("Partial"))
		{
			items[0] = "Pending";
			items[1] = "Complete";
		}
		else if (status.equalsIgnoreCase("Pending"))
		{
			items[0] = "Partial"; 
			items[1] = "Complete";
		}
		else
		{
			items[0] = "Partial"; 
			items[1] = "Pending";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Change call status from " + status + " to:")
		.setItems(items,new DialogInterface.OnClickListener()  {
		    public void onClick(DialogInterface dialog, int which) {
		    	
		    	if (IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "Item Selected: " + items + " which: " + which);
				}
		    	
		    	if (IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "Item Selected: " + items[which] + " ID: " + id);
				}
		    	
		    	// which indexes items, so 0 picks the first offered status and 1 the second.
		    	updateCallStatus(items[which], id);	
		    }
		}).setCancelable(true).setNegativeButton("Cancel", null);
		
		AlertDialog alert = builder.create();
		alert.show();	
	}
	
	private void updateCallStatus(String _newStatus, String _ID)
	{
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "updateCallStatus: " + _newStatus + " ID: " + _ID);
		}
		((IEApplication)getApplication()).getCallManagerInstance().updateCallStatus(_ID, _newStatus);
	}
	
	private boolean checkURL()
	{
		boolean urlExists = true;
		
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "Connected? " + Utility.hasNetworkConnection(this));
		}
		
		String url = Utility.getServerURL(this);
		
		// A server URL of seven characters or fewer counts as unset, shows the settings alert and
		// returns false, so onResume skips the network and license checks.
		if (url.length() <= 7)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error").setMessage("You have not set your IE server. Please go to the user settings via the drop down menu to enter it.").setPositiveButton("Ok", null);
			AlertDialog alert = builder.create();
			alert.show();
			
			urlExists = false;
		}
		
		return urlExists;
	}
	
	/*
	 * Check the server for the appropriate licensing information
	 */
	private void checkLicense()
	{
		// The blocking dialog (event type 0) appears only while no license is stored; a licensed
		// device re-checks silently.
		if (Utility.getLicenseStatus(TabBarNavActivity.this) == false)
		{
			notifyListener(new IEEventObject(0, "Checking License. Please Wait...", 0));
		}
		
		CheckLicenseTask task = new CheckLicenseTask(TabBarNavActivity.this);
		task.setDelegate(this);
		// The task reports back through responseReceived, which closes or replaces the dialog.
		task.execute(Utility.getServerURL(this));
	}
	
	private String getSyncTextForTab(int tabPos)
	{
		long lastSync = -1;
		
		// An unknown position leaves lastSync at -1, giving empty text.
		switch (tabPos)
		{
		case CALL_TAB_POS:
			lastSync = Utility.getCallSyncDate(this);
			break;
		case CONTACT_TAB_POS:
			lastSync = Utility.getContactSyncDate(this);
			break;
		case EVENT_TAB_POS:
			lastSync = Utility.getEventSyncDate(this);
			break;
		}
		
		String syncString;
		
		if (lastSync == -1)
		{
			syncString = "";
		}
		else
		{
			Date syncDate = new Date(lastSync);
			
			// Example output: "Last Updated: " followed by a medium date and a short time in the
			// device's default locale.
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
			
			syncString = "Last Updated: " + format.format(syncDate);
		}
		return syncString;
	}
	
	public void refreshSyncDate(int _tabPos)
	{
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "refreshSyncDate for tab: " + _tabPos);
		}
		
		// Updates the footer for the given position even when another tab is selected; in dual
		// pane there is no footer to update.
		if (!dualPane)
		{
			lastSyncTextView.setText(getSyncTextForTab(_tabPos));
			lastSyncTextView.invalidate();
		}
	}

	@Override
	public void responseReceived(IETaskResponseObject _taskResponse) {
		
		// 1001: license check failed, 1000: license check succeeded
		if (_taskResponse.getResponseType() == 1001)
		{
			notifyListener(new IEEventObject(5, "", 0));
		}
		else if (_taskResponse.getResponseType() == 1000)
		{
			notifyListener(new IEEventObject(3, "", 0));	
		}
		else
		{
			notifyListener(new IEEventObject(3, "", 0));	
		}
		
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onTimeSet: " + view.getTag());
		}
		
		// Only acts in dual pane, where the picker's result goes to the detail fragment, cast as
		// an event view.
		if (dualPane)
		{
			if (detailFragment != null)
			{
				((IEViewEventFragment) detailFragment).setTime(hourOfDay,minute);
			}
		}
		
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onDateSet: " + view.getTag());
		}
		
		// Same path as onTimeSet: the date goes to the event detail fragment in dual pane and is
		// ignored in single pane.
		if (dualPane)
		{
			if (detailFragment != null)
			{
				((IEViewEventFragment) detailFragment).setDate(year, month, day);
			}
		}
	}
	
	/**
	 * Switches to the contacts tab, fills the search box and searches the contacts. The flag keeps
	 * afterTextChanged from pushing this text to a list while it is set.
	 */
	public void searchContact(String contactName)
	{
		searchContacts = true;
		getActionBar().setSelectedNavigationItem(CONTACT_TAB_POS);
		actionBarMenu.getItem(0).expandActionView();
		searchView.setText(contactName);
		searchContacts = false;
		// Forces the queued tab-switch transaction to run before the query is pushed to the
		// contacts fragment.
		getFragmentManager().executePendingTransactions();
		contactFragment.setSearchQuery(contactName);
	}
}
