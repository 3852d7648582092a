/*
 * Shows the events of one calendar in a pull-to-refresh list, beginning fourteen days before now
 * and sorted by start time, and requeries whenever the filter or calendar data changes. A Loader
 * built in onCreateLoader queries CalendarContract events with the shared selection string.
 * onLoadFinished swaps the cursor into the adapter and scrolls to the first event starting today
 * or later. Pulling down requests an account sync, and an "EventSyncFinished" broadcast ends the
 * spinner. The receiver and content observer are registered in onResume and unregistered in
 * onPause, so they act only while the fragment is resumed; taps pass an event URI to the host and
 * long presses offer deletion.
 */
package com.evriria.activities.events;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.activities.TabBarNavActivity;
import com.evriria.utility.Utility;

import java.util.Date;

/**
 * This fragment displays the calendar events in a pull-to-refresh list
 */
public class IEEventListFragment extends ListFragment 
						implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener, 
							PullToRefreshBase.OnRefreshListener<ListView>
{
	private String LOG_TAG = "IEEventListFragment";
	/**
	 * Created in onCreate so it exists before onResume registers it; it restarts the loader on
	 * calendar changes.
	 */
	private CalendarObserver observer;
	private SimpleCursorAdapter adapter;
	/**
	 * The hosting activity, cast in onAttach; it receives the URI of each tapped event.
	 */
	private OnEventSelectedListener listener;
	/**
	 * Built in onCreateView to replace the plain ListView, then used by onActivityCreated, the
	 * load callbacks, the sync receiver and onRefresh.
	 */
	private PullToRefreshListView mPullToRefreshListView;
	
	
	//Table columns to retrieve
	String[] projection = new String[] {
			BaseColumns._ID,
			CalendarContract.Events.TITLE,
			CalendarContract.Events.EVENT_LOCATION,
			CalendarContract.Events.DTSTART,
			CalendarContract.Events.DTEND,
			CalendarContract.Events.ALL_DAY,
			CalendarContract.Events.EVENT_TIMEZONE
	   };
	
	/**
	 * Fourteen days, 14 * 86,400,000 = 1,209,600,000 ms, used to set how far back the list
	 * reaches.
	 */
	long TWO_WEEKS_MS = 14 * 86400000L;
	//ORDER BY
	String ASC_ORDER_BY = CalendarContract.Events.DTSTART + " ASC";
	/**
	 * The "?" is bound in onCreateLoader to a time fourteen days before now; setSearchQuery may
	 * append a title filter to this string.
	 */
	String selection = CalendarContract.Events.DTSTART + " >= ? AND " + CalendarContract.Events.DELETED + " = 0";
	/**
	 * Snapshot of the unfiltered selection taken in onActivityCreated, so each new search starts
	 * from it instead of stacking filters.
	 */
	String baseSelection;
	
	/** Android Loader ID */
	private final int EVENT_LOADER_ID = 502;
    /**
     * Listener that accepts a URI to display detailed information for an
     * event
     *
     *
     */
    public interface OnEventSelectedListener
    {
        /**
         * Receives Events.CONTENT_URI with the tapped row's _ID appended.
         */
        public void eventSelected(Uri eventUri);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (IEApplication.PRINT_OUTPUT)
        	Log.d(LOG_TAG, "onCreate");
        
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        
        // observes calendar changes to reload the list
        observer = new CalendarObserver(new Handler());
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        // Relies on the ListFragment default layout holding a view with id android.R.id.list.
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        
        ListView lv = (ListView)layout.findViewById(android.R.id.list);
        ViewGroup parent = (ViewGroup)lv.getParent();
        
        //Remove ListView and add PullToRefreshListView in its place
        int lvIndex = parent.indexOfChild(lv);
        // Removing at the found index and re-adding at the same index, with the old layout params,
        // puts the pull-to-refresh list exactly where the plain list was.
        parent.removeViewAt(lvIndex);
        mPullToRefreshListView = onCreatePullToRefreshListView(inflater, savedInstanceState);
        parent.addView(mPullToRefreshListView, lvIndex, lv.getLayoutParams());
       
        return layout;
    }
	
    /**
     * Protected so a subclass can supply its own list; this one hides the indicator and sets the
     * label shown while refreshing.
     */
    protected PullToRefreshListView onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState) {
    	PullToRefreshListView ptr = new PullToRefreshListView(getActivity());
    	ptr.setShowIndicator(false);
        ptr.setRefreshingLabel("Syncing Events...");
        return ptr;
    }
    
    /**
     * Registered only for the "EventSyncFinished" action, which stops the refresh animation and
     * updates the tab bar's sync date.
     */
    BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Intent type: " + intent.getAction() + " " + Utility.getCalendarID(context));

			if(intent.getAction().equalsIgnoreCase("EventSyncFinished")) {
				if(mPullToRefreshListView != null) {
			    	mPullToRefreshListView.onRefreshComplete();
			    }
			}
			
			//refresh date on tab bar
			TabBarNavActivity tabBar = (TabBarNavActivity)getActivity();
			// Assumes the host is a TabBarNavActivity; any other host throws ClassCastException
			// here.
			tabBar.refreshSyncDate(2);
		}
    	
    	
    };
       
    @Override
    public void onResume() {
        super.onResume();
        if (IEApplication.PRINT_OUTPUT)
        	Log.d(LOG_TAG, "onResume");
        
        // Registration order here is mirrored in onPause; the loader restart below picks up
        // changes made while the fragment was paused.
        getActivity().registerReceiver(syncFinishedReceiver, new IntentFilter("EventSyncFinished"));
        
        //force load
        getLoaderManager().restartLoader(EVENT_LOADER_ID, null, this);
        // content observer for restartting the loader
        getActivity().getContentResolver().registerContentObserver(CalendarContract.CONTENT_URI, true, observer);
    }
    
    
    /**
     * Restarting rather than reusing the loader makes onCreateLoader rebuild the query with the
     * current selection and time window; CalendarObserver calls this.
     */
    public void reloadCursor() {
    	getLoaderManager().restartLoader(EVENT_LOADER_ID, null, this);
    }
    
    @Override
    public void onPause() {
    	
        super.onPause();
        if (IEApplication.PRINT_OUTPUT)
        	Log.d(LOG_TAG, "onPause");
        
        // Undoes the onResume registrations, so no broadcast or calendar change reaches a paused
        // fragment.
        getActivity().unregisterReceiver(syncFinishedReceiver);
        
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }
    
    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
        try {
                // A host that does not implement the interface fails here, with a message naming
                // the activity.
                listener = (OnEventSelectedListener) _activity;
        } catch (ClassCastException e) { throw new ClassCastException(_activity.toString() + " must implement OnEventSelectedListener"); }
        
    }
    
    /**
     * This method is called when the activity that this fragment is
     * contained by has been created.
     *
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        if (IEApplication.PRINT_OUTPUT)
        	Log.d(LOG_TAG, "OnCreate!!!!");
        
        // Taken once, before any search, so setSearchQuery has a clean base to reset to.
        baseSelection = selection;
        
        // Paired by position with event_subject and event_location in the adapter below.
        String uiBindFrom[] = { CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION };
        
        
        // onResume restarts the same loader again, so the first load may be followed by another.
        getLoaderManager().initLoader(EVENT_LOADER_ID, null, this).forceLoad();
        
        // Starts with no cursor; rows appear when onLoadFinished swaps one in.
        adapter = new EventListCursorAdapter(getActivity().getApplicationContext(), 
        		R.layout.event_list_row, 
        		null, 
        		uiBindFrom, 
        		new int [] { R.id.event_subject, R.id.event_location}, 
        		CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        
        // The adapter and long-click listener go on the inner ListView that PullToRefreshListView
        // wraps.
        ListView actualListView = mPullToRefreshListView.getRefreshableView();
        
        mPullToRefreshListView.setOnRefreshListener(this);
        actualListView.setAdapter(adapter);
        actualListView.setOnItemLongClickListener(this);
        
        
        // Shows the list at once instead of the ListFragment progress view.
        this.setListShown(true);
        getActivity().getActionBar().setTitle(null);
        
        
    }
    
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    
        if (IEApplication.PRINT_OUTPUT)
        	Log.d(LOG_TAG,"OnCreateLoader!!!!"+ selection + " " + Utility.getCalendarID(getActivity()));
        
        Date dt = new Date();
        // For example, with now at 1,700,000,000,000 ms the cutoff is 1,700,000,000,000 −
        // 1,209,600,000 = 1,698,790,400,000 ms.
        long minusTwoWeeks = dt.getTime() - TWO_WEEKS_MS;
        
        if (IEApplication.PRINT_OUTPUT)
        	Log.d(LOG_TAG,"conCreateLoader calID:"+ Utility.getCalendarID(getActivity()));
        
        // Limits rows to the calendar id from Utility.getCalendarID; any title filter is already
        // in selection.
        String selectionWithCalID = selection + " AND " + CalendarContract.Events.CALENDAR_ID + " = " + Utility.getCalendarID(getActivity());
        // The only bind argument, for the DTSTART "?" placeholder.
        String selectionArgs[] = new String[] { Long.toString(minusTwoWeeks) };
        
        return new EventListCursorLoader(getActivity(), 
        		CalendarContract.Events.CONTENT_URI, 
        		projection, 
        		selectionWithCalID, 
        		selectionArgs, 
        		ASC_ORDER_BY);

            
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	
        // swapCursor does not close the old cursor; the loader owns and closes the cursors it
        // delivers.
        adapter.swapCursor(cursor);
        // Cursor rows are in DTSTART order, so the first match is the earliest event from today
        // on.
        int currentDayPos = getCurrentDayPos(cursor);
        //set the cursor at the current date
        if(currentDayPos != -1) {
        	// Scrolls to the first event of today or later after each load; with none, the scroll
        	// position is left alone. List positions count the pull-to-refresh header first.
        	mPullToRefreshListView.getRefreshableView().setSelection(currentDayPos + mPullToRefreshListView.getRefreshableView().getHeaderViewsCount());
        }
        
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }
    
    
    
    @Override
    public void onListItemClick (ListView l, View v, int position, long id)
    {
        if (IEApplication.PRINT_OUTPUT)
        	Log.d(LOG_TAG,"onListItemclick");
        
        /** Now we need the content URI for the specific Event that was selected */
        
        Uri eventListUri = android.content.ContentUris.withAppendedId(
        		CalendarContract.Events.CONTENT_URI, id);
        
        /** now we fire off an event to the specific listener with the info */
        listener.eventSelected(eventListUri);
            
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	
        super.onCreateOptionsMenu(menu, inflater);
        
        // The options menu is shared with other tabs, so their items are removed before this tab
        // adds its own; each removal is guarded by findItem.
        if(menu.findItem(TabBarNavActivity.ADD_CONTACT_MENU_ID) != null) menu.removeItem(TabBarNavActivity.ADD_CONTACT_MENU_ID);
        if(menu.findItem(TabBarNavActivity.ADD_CALL_MENU_ID) != null) menu.removeItem(TabBarNavActivity.ADD_CALL_MENU_ID);
        if(menu.findItem(TabBarNavActivity.ADD_EVENT_MENU_ID) != null) menu.removeItem(TabBarNavActivity.ADD_EVENT_MENU_ID);
        if(menu.findItem(TabBarNavActivity.GET_ALL_EVENTS_MENU_ID) != null) menu.removeItem(TabBarNavActivity.GET_ALL_EVENTS_MENU_ID);
        
        if(menu.findItem(TabBarNavActivity.GET_ALL_CALLS_MENU_ID) != null) menu.removeItem(TabBarNavActivity.GET_ALL_CALLS_MENU_ID);
        if(menu.findItem(TabBarNavActivity.GET_ALL_CONTACTS_MENU_ID) != null) menu.removeItem(TabBarNavActivity.GET_ALL_CONTACTS_MENU_ID);
        if(menu.findItem(TabBarNavActivity.FILTER_MENU_ID) != null) menu.removeItem(TabBarNavActivity.FILTER_MENU_ID);
        
        menu.add(0, TabBarNavActivity.ADD_EVENT_MENU_ID, 0, "Add Event")
			.setIcon(R.drawable.event)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
  
        menu.add(0, TabBarNavActivity.GET_ALL_EVENTS_MENU_ID, 0, "Get All Events")
		.setIcon(R.drawable.getallevents)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        
        // No icon; handled in onOptionsItemSelected by scrolling to today.
        menu.add(0, TabBarNavActivity.SHOW_TODAY_MENU_ID, 0, "Today's Events")
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (IEApplication.PRINT_OUTPUT)
        	Log.d(LOG_TAG, "onOptionItemSelected: " + item.getTitle() + " ID: " + item.getItemId());
        
        boolean isHandled = false;
    	
        
        if(item.getItemId() == TabBarNavActivity.SHOW_TODAY_MENU_ID) {
        	
        	// Same scroll as in onLoadFinished, on the adapter's current cursor; before any load
        	// the cursor is null, getCurrentDayPos returns -1 and nothing moves.
        	int pos = getCurrentDayPos(adapter.getCursor());
        	//set the cursor at the current date
            if(pos != -1) {
            	mPullToRefreshListView.getRefreshableView().setSelection(pos + mPullToRefreshListView.getRefreshableView().getHeaderViewsCount());
            }
        	
        	isHandled = true;
        }
        
        // Only SHOW_TODAY_MENU_ID is handled here; others return false so the activity can handle
        // them.
        return(isHandled);
    }
    
		
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
    		int position, long id) {
    	
    	// The id is the row's _ID, since the projection includes BaseColumns._ID.
    	final Uri eventUri = android.content.ContentUris.withAppendedId(
	        		CalendarContract.Events.CONTENT_URI, id);
    	
    	if (eventUri != null) {

    		if (IEApplication.PRINT_OUTPUT)
    			Log.d(LOG_TAG, "Long Click: " + eventUri.toString());

    		// The dialog cannot be dismissed with Back, so the user must pick Yes or No.
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	
    		builder.setMessage("Are you sure you want to delete this event?")
    			.setCancelable(false)
    			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					if (IEApplication.PRINT_OUTPUT)
    						Log.d(LOG_TAG, "YES Clicked");
    					
    					IEApplication app = (IEApplication)getActivity().getApplication();
    					// Deletion is delegated to the application's event manager; this method
    					// does not reload the list.
    					app.getEventManagerInstance().deleteEvent(eventUri);
    				}
    			})
    			.setNegativeButton("No", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.cancel();
    				}
    			});
    		AlertDialog alert = builder.create();
    		alert.show();
                
    	}
    	
    	//Consume the long click
    	return true;
    }
    
	/**
	 * Example: "lunch" gives baseSelection + " AND title LIKE '%lunch%'"; sqlEscapeString quotes
	 * the value and doubles inner quotes, but % and _ typed by the user still act as LIKE
	 * wildcards. A null or empty query leaves only baseSelection.
	 */
	public void setSearchQuery(String _queryString) {

		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "setSearchQuery: " + _queryString);

		// An empty query drops the title filter.
		selection = baseSelection;
		if(_queryString != null && _queryString.length() > 0) {
			
			selection += " AND " + CalendarContract.Events.TITLE + " LIKE " + DatabaseUtils.sqlEscapeString("%" + _queryString + "%");
		}
			
		// Restart so onCreateLoader reads the new selection.
		getLoaderManager().restartLoader(EVENT_LOADER_ID, null, this);
	}
	
    //Reloads the event list when calendar data changes
    class CalendarObserver extends ContentObserver {
   	 
        /**
         * onChange runs on the handler's thread, here the one that ran onCreate.
         */
        public CalendarObserver(Handler handler) {
                super(handler);
        }
 
        @Override
        public void onChange(boolean selfChange) {
                // The one-argument form forwards to the two-argument form, so both callback
                // versions take the same path.
                onChange(selfChange, null);
        }
 
        @Override
        public void onChange(boolean selfChange, Uri uri) {
                if (IEApplication.PRINT_OUTPUT)
                	Log.d(LOG_TAG, "CalendarObserver onChange");
                // The observer is registered on CalendarContract.CONTENT_URI with descendants, so
                // any calendar change triggers a full requery.
                reloadCursor();
        }
    }

    @Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    	if(IEApplication.PRINT_OUTPUT)
    		Log.d(LOG_TAG, "onRefresh");
		
    	// Name and type come from resources and must match the account the calendar syncs through.
    	String accountName = getString(R.string.account_name);;
    	String accountType = getString(R.string.account_type);;
    	
    	
		Account account = new Account(accountName, accountType);

		// If a sync is already running, no new one is requested and the spinner stops at once;
		// otherwise it spins until the "EventSyncFinished" broadcast.
		if(!ContentResolver.isSyncActive(account, CalendarContract.AUTHORITY)) {
			
			if(IEApplication.PRINT_OUTPUT)
	    		Log.d(LOG_TAG,"Requesting Events Sync:" + ContentResolver.getIsSyncable(account, CalendarContract.AUTHORITY));
			
			Bundle settingsBundle = new Bundle();
			// The empty bundle passes no sync extras.
			ContentResolver.requestSync(account, CalendarContract.AUTHORITY, settingsBundle);
		}
		else {
			mPullToRefreshListView.onRefreshComplete();
		}
		
	}
	
	
	/**
	 * Determines which row in the list should be selected (ie: current date/time)
	 */
	private int getCurrentDayPos(Cursor _cursor) {
		
		// Formatting today as MM-dd-yy and parsing it back drops the time of day, so events
		// earlier today still count as "today or later".
		long now = Utility.getMillisForDateString(Utility.getFormattedDate(new Date(), "MM-dd-yy"), "MM-dd-yy");
				
		//-1 means no row starts today or later
		int pos = -1;
		
		if (IEApplication.PRINT_OUTPUT)
	    	Log.d(LOG_TAG, "now: " + now + " pos:" + (_cursor != null ? _cursor.getPosition() : pos));
		
		if(_cursor != null) {
			// Rewinds before the row the cursor starts at, so the scan always begins at row 0
			// whatever position the cursor was left at. Example: rows starting yesterday, today at
			// 09:00 and tomorrow give pos 1. The cursor is left on the matched row, or after the
			// last.
			_cursor.moveToPosition(-1);
			while (_cursor.moveToNext()) {
				long start = _cursor.getLong(_cursor.getColumnIndex(CalendarContract.Events.DTSTART));
				if (start >= now) {
					pos = _cursor.getPosition();
	            	break;
				}
			}
		}
		
		return pos;
	}
}
