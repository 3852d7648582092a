/*
 * Lists the raw contacts of the app's own account in a pull-to-refresh list, loaded through a
 * CursorLoader, and lets the user search, open, delete or resync them. A search query rebuilds the
 * selection and restarts the loader, and the finished cursor gets one extra synthetic row that
 * sends the query to the server when tapped. Contact manager events drive a two-step flow tracked
 * by searchingServer and resultsReceived: server matches replace the list, then tapping one
 * fetches its address info for the host activity. Pulling the list requests a sync, and a
 * broadcast ends the refresh animation.
 */
package com.evriria.activities.contacts;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import com.evriria.listeners.IEEventObject;
import com.evriria.listeners.IEUIListener;

/**
 * The host activity must implement OnContactSelectedListener and must also be a TabBarNavActivity,
 * because onAttach and the sync receiver cast it to each.
 */
public class IEContactListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener, IEUIListener,
		PullToRefreshBase.OnRefreshListener<ListView> {

	private String LOG_TAG = "IEContactListFragment";

	// Loader id to track what kind of Loader it is
	private final int CONTACT_LOADER_ID = 501;

	// Cursor Adapter for the List view.
	private SimpleCursorAdapter adapter;

	// This is my custom listener in order to get communication with the
	// activity
	// and Fragment
	private OnContactSelectedListener listener;

	// projection for the cursor
	private String[] projection = new String[] { ContactsContract.RawContacts._ID,
			ContactsContract.RawContacts.CONTACT_ID,ContactsContract.RawContacts.SYNC1 };

	// column selectin
	private String selection = null;

	// base selection for loader
	private String baseSelection = ContactsContract.RawContacts.DELETED + " <>1 AND "
			+ ContactsContract.RawContacts.ACCOUNT_TYPE + " =? AND "
			+ ContactsContract.RawContacts.ACCOUNT_NAME + " =?";

	// sort order
	private String orderBy = ContactsContract.RawContacts.SYNC1 + " ASC";

	// since we want to add remote addresses to the list, we will just treat it
	// as a contact with ID = -200
	private int SERVER_SEARCH_ID = -200;

	/**
	 * Text of the synthetic row appended to search results; it sits in the SYNC1 column, so the
	 * adapter displays it exactly like a contact name.
	 */
	private String SERVER_SEARCH_STRING = "Continue Search on Server...";

	// boolean to track if we are currently searching server
	boolean searchingServer = false;

	// boolean to track if the results have been received
	boolean resultsReceived = false;

	// progress dialog
	private ProgressDialog progressDialog = null;

	// BroadCast Receiver that completes the pull to refresh
	// after the contact sync
	private BroadcastReceiver syncFinishedReceiver = null;

	/**
	 * Contact pull to refresh UI component.
	 */
	private PullToRefreshListView mPullToRefreshListView;

	/**
	 * Defines the selection criteria for the search.
	 */
	String[] selectionArgs = null;

	/**
	 * Holds the search query
	 */
	String searchString = null;

	/**
	 * Interface callbacks for the ContactListFragment
	 */
	public interface OnContactSelectedListener {

		/**
		 * Called with a RawContacts content URI built from the tapped row's id when the list is
		 * showing local contacts.
		 */
		public void contactSelected(Uri contactUri);

		/**
		 * Called with the text found between the <ie> and </ie> markers of the server's address
		 * info reply for a tapped server result.
		 */
		public void contactSelected(String contactString);

	}

	/**
	 * The sync receiver is built once here; onResume and onPause register and unregister this same
	 * instance, so it must exist before the first resume.
	 */
	@Override
	public void onCreate(Bundle _savedInstanceState) {

		super.onCreate(_savedInstanceState);
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onCreate");
		setHasOptionsMenu(true);

		syncFinishedReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG,
							"Intent type: " + intent.getAction()
									+ "Activity Class:"
									+ String.valueOf(getActivity().getClass()));

				// Only this action ends the pull-to-refresh animation; the sync date below is
				// refreshed for any broadcast that reaches the receiver, which needs the fragment
				// still attached to a TabBarNavActivity.
				if (intent.getAction().equalsIgnoreCase("ContactSyncFinished")) {
					// Call onRefreshComplete when the list has been refreshed.
					if (mPullToRefreshListView != null) {
						mPullToRefreshListView.onRefreshComplete();
					}
				}

				((TabBarNavActivity) getActivity()).refreshSyncDate(1);

			}

		};

	}

	/**
	 * Creates the on create view component of this listfragment. This override
	 * is necessary in order to add it to the pulltorefresh
	 * 
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// The ListFragment's default layout is built first so its ListView can be swapped out
		// while every other view it contains stays in place.
		View layout = super.onCreateView(inflater, container,
				savedInstanceState);

		ListView lv = (ListView) layout.findViewById(android.R.id.list);
		ViewGroup parent = (ViewGroup) lv.getParent();

		// The old ListView's index and layout params are reused so the pull-to-refresh view takes
		// the same position and size in the parent.
		int lvIndex = parent.indexOfChild(lv);
		parent.removeViewAt(lvIndex);
		mPullToRefreshListView = onCreatePullToRefreshListView(inflater,
				savedInstanceState);
		/*
		 * Remove ListView and add PullToRefreshListView in its place.
		 */

		parent.addView(mPullToRefreshListView, lvIndex, lv.getLayoutParams());

		return layout;
	}

	@Override
	public void onResume() {
		// The receiver is registered only between resume and pause, so sync broadcasts sent while
		// the fragment is paused are not received here.
		super.onResume();

		// register the broadcast receiver
		getActivity().registerReceiver(syncFinishedReceiver,
				new IntentFilter("ContactSyncFinished"));
	}

	@Override
	public void onPause() {
		// Must pair with the registration in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		super.onPause();
		// unregister the broadcast receiver
		getActivity().unregisterReceiver(syncFinishedReceiver);
	}

	/**
	 * onCreateView inserts whatever this returns in place of the stock ListView, so an override
	 * can supply a differently configured list.
	 */
	protected PullToRefreshListView onCreatePullToRefreshListView(
			LayoutInflater inflater, Bundle savedInstanceState) {
		PullToRefreshListView ptr = new PullToRefreshListView(getActivity());

		/**
		 * set the ptr indicator
		 */
		ptr.setShowIndicator(false);

		/**
		 * Set the refreshing label after pull refresh
		 */
		ptr.setRefreshingLabel("Syncing Contacts...");

		return ptr;
	}

	@Override
	public void onAttach(Activity _activity) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onAttach");
		super.onAttach(_activity);

		// Fails at attach time with a clearer message when the host does not implement the
		// callback interface, instead of failing later on the first tap.
		try {
			listener = (OnContactSelectedListener) _activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(_activity.toString()
					+ " must implement OnContactSelectedListener");
		}

	}

	@Override
	public void onActivityCreated(Bundle _savedInstanceState) {

		super.onActivityCreated(_savedInstanceState);

		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "OnCreate!!!!");

		// set the base selection
		selection = baseSelection;

		// place the arguments for the selection in order
		selectionArgs = new String[2];
		// These fill the two ? placeholders of baseSelection in order: account type first, account
		// name second.
		selectionArgs[0] = getActivity().getString(R.string.account_type);
		selectionArgs[1] = getActivity().getString(R.string.account_name);

		// Fields on the UI to display.
		String[] uiBindFrom = { ContactsContract.RawContacts.SYNC1 };
		// SYNC1 maps to contact_name; the loader's projection and both MatrixCursors include
		// SYNC1, so every cursor this adapter receives can bind it.
		int[] uiBindTo = { R.id.contact_name };

		// Initialize the LoaderManager. Optional second parameter is an
		// implementation
		// of LoaderManager.LoaderCallbacks, which we implement in this Fragment
		getLoaderManager().initLoader(CONTACT_LOADER_ID, null, this);

		// Creates a simple cursor adapter to hold the data and render the view.
		adapter = new ContactListCursorAdapter(getActivity()
				.getApplicationContext(), R.layout.contact_list_row, null,
				uiBindFrom, uiBindTo, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		// The adapter and long-click listener go on the inner ListView from getRefreshableView,
		// because onCreateView replaced the fragment's own list with the pull-to-refresh wrapper.
		ListView actualListView = mPullToRefreshListView.getRefreshableView();

		/**
		 * Add the pull to refresh listener
		 */
		mPullToRefreshListView.setOnRefreshListener(IEContactListFragment.this);

		actualListView.setAdapter(adapter);
		actualListView.setOnItemLongClickListener(this);
		this.setListShown(true);
		
		getActivity().getActionBar().setTitle(null);

	}

	/*
	 * Creates the cursor loader to query contact raw contacts
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int _id, Bundle _args) {

		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "OnCreateLoader!!!!");

		// Reads the current selection and selectionArgs fields, so setSearchQuery must update them
		// before calling restartLoader or the previous query would run again.
		return new CursorLoader(getActivity(),
				ContactsContract.RawContacts.CONTENT_URI, projection, selection,
				selectionArgs, orderBy);
	}

	/*
	 * Once the cursor has been loaded swap it into the adapter
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> _cursorLoader, Cursor _cursor) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "OnLoadFinished!!!!");
		// With a non-empty search, the loaded rows are followed by one synthetic row whose columns
		// match the projection in order, so MergeCursor can line the two cursors up.
		if (searchString != null && searchString.length() > 0) {

			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "MergeCursor");

			MatrixCursor matrixCursor = new MatrixCursor(new String[] {
					ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.SYNC1 });

			// The adapter reports the _ID column as the item id, so tapping this row hands
			// onListItemClick an id of -200.
			matrixCursor.addRow(new Object[] { SERVER_SEARCH_ID, SERVER_SEARCH_ID,
					SERVER_SEARCH_STRING });

			// Local matches come first and the server row last: two local hits occupy positions 0
			// and 1, and the server row sits at position 2.
			MergeCursor mergeCursor = new MergeCursor(new Cursor[] { _cursor,
					matrixCursor });

			adapter.swapCursor(mergeCursor);
		} else {
			adapter.swapCursor(_cursor);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> _loader) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "OnLoaderReset!!!!");
		// Dropping the cursor here keeps the adapter from reading a cursor the loader is about to
		// close.
		adapter.swapCursor(null);
	}

	/**
	 * Methods below are for adding the Contact button on the option menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu _menu, MenuInflater _inflater) {
		super.onCreateOptionsMenu(_menu, _inflater);
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onCreateOptionsMenu");

		// Each id is removed before the two actions are added, so repeated calls leave exactly one
		// Add Contact and one Get All Contacts item and drop items 1002, 1003, 1005, 1006 and 1008
		// if present.
		if (_menu.findItem(TabBarNavActivity.ADD_CONTACT_MENU_ID) != null) {
			_menu.removeItem(TabBarNavActivity.ADD_CONTACT_MENU_ID); // removes add contact button
		}

		if (_menu.findItem(TabBarNavActivity.ADD_CALL_MENU_ID) != null) {
			_menu.removeItem(TabBarNavActivity.ADD_CALL_MENU_ID);
		}

		if (_menu.findItem(TabBarNavActivity.ADD_EVENT_MENU_ID) != null) {
			_menu.removeItem(TabBarNavActivity.ADD_EVENT_MENU_ID);
		}

		if (_menu.findItem(TabBarNavActivity.GET_ALL_EVENTS_MENU_ID) != null) {
			_menu.removeItem(TabBarNavActivity.GET_ALL_EVENTS_MENU_ID);
		}

		if (_menu.findItem(TabBarNavActivity.GET_ALL_CALLS_MENU_ID) != null) {
			_menu.removeItem(TabBarNavActivity.GET_ALL_CALLS_MENU_ID);
		}

		if (_menu.findItem(TabBarNavActivity.GET_ALL_CONTACTS_MENU_ID) != null) {
			_menu.removeItem(TabBarNavActivity.GET_ALL_CONTACTS_MENU_ID); // removes get all contacts button
		}

		if (_menu.findItem(TabBarNavActivity.FILTER_MENU_ID) != null) {
			_menu.removeItem(TabBarNavActivity.FILTER_MENU_ID);
		}

		/**
		 * Add the contact add button
		 */
		_menu.add(0, TabBarNavActivity.ADD_CONTACT_MENU_ID, 0, "Add Contact").setIcon(R.drawable.contact)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		/**
		 * add the get all contacts button
		 */
		_menu.add(0, TabBarNavActivity.GET_ALL_CONTACTS_MENU_ID, 0, "Get All Contacts").setIcon(R.drawable.getallcontacts)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	}

	@Override
	public void onListItemClick(ListView _l, View _v, int _position, long _id) {

		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onListItemclick:" + _id);

		// Three cases by id and state: the synthetic row starts a server search with the current
		// query; once server results have arrived, a tap asks for that result's address info;
		// otherwise the id is a local raw contact id.
		if (_id == SERVER_SEARCH_ID) {
			searchingServer = true;
			IEApplication app = (IEApplication) getActivity().getApplication();
			// Registering first makes this fragment receive the start and completion events of the
			// search through notifyListener.
			app.getContactManagerInstance().registerIEUIListener(this);
			app.getContactManagerInstance().searchServerForContact(searchString);
		} else if (resultsReceived) {

			// now we have the data from the server
			// query server by id and get contact data
			IEApplication app = (IEApplication) getActivity().getApplication();
			app.getContactManagerInstance().registerIEUIListener(this);
			// Here _id is the second field of a server result, as placed in the _ID column by
			// parseSearchResults.
			app.getContactManagerInstance().getAddressInfo(_id);

		} else {
			// turn the raw contact id into a content URI
			Uri contactUri = ContentUris.withAppendedId(
					ContactsContract.RawContacts.CONTENT_URI, _id);
			// For a local row, id 42 becomes the RawContacts content URI ending in /42, which is
			// passed to the host activity.
			listener.contactSelected(contactUri);
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view,
			int position, long id) {

		// The server row and server results carry no local raw contact id, so they offer no delete.
		if (id == SERVER_SEARCH_ID || resultsReceived)
			return false;

		// The long-pressed row's id becomes a RawContacts URI that the Yes button hands to the
		// contact manager for deletion.
		final Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.RawContacts.CONTENT_URI, id);
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "Long Click: " + contactUri.toString());

		// build the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// setCancelable(false) stops back presses and outside taps from dismissing it, so only Yes
		// or No closes the dialog.
		builder.setMessage("Are you sure you want to delete this contact?")
				.setCancelable(false).setTitle("Warning!!!")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "YES Clicked");

						IEApplication app = (IEApplication) getActivity()
								.getApplication();
						app.getContactManagerInstance().deleteContact(
								contactUri);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "NO Clicked");

						dialog.cancel();
					}
				});
		// create the alert dialog
		AlertDialog alert = builder.create();
		alert.show();

		// Returning true consumes the long press, so onListItemClick does not fire for it as well.
		return true;
	}

	/**
	 * Clearing both flags puts onListItemClick back in local mode, so each new query starts again
	 * from local results plus the server row.
	 */
	public void setSearchQuery(String _queryString) {

		/**
		 * Reset Seach flags
		 */
		searchingServer = false;
		resultsReceived = false;

		searchString = _queryString;

		// Spaces become SQL wildcards: "john smith" turns into john%smith, and the bound pattern
		// %john%smith% matches names containing john followed later by smith. An empty query gives
		// %%, which matches every non-null SYNC1, and onLoadFinished then adds no server row. A
		// null query throws here.
		searchString = _queryString.replace(" ", "%");

		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "setSearchQuery: " + searchString);

		// baseSelection + LIKE clause based on what is searched for
		selection = baseSelection + " AND "
				+ ContactsContract.RawContacts.SYNC1 + " LIKE ?";

		// the search pattern is passed as a bound argument
		selectionArgs = new String[] {
				getActivity().getString(R.string.account_type),
				getActivity().getString(R.string.account_name),
				"%" + searchString + "%" };

		// retart loader in order to pull repopulate the cursor
		getLoaderManager().restartLoader(CONTACT_LOADER_ID, null, this);

	}

	/**
	 * This method is called whenever pull to refresh is triggered
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onRefresh");

		/**
		 * Start the contacts sync here
		 */
		String accountName = this.getString(R.string.account_name);
		String accountType = this.getString(R.string.account_type);

		// The account comes from the same string resources as the loader's selection, so the sync
		// targets the account whose contacts are listed.
		Account account = new Account(accountName, accountType);

		// check if the sync is active
		if (!ContentResolver.isSyncActive(account,
				ContactsContract.AUTHORITY)) {

			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Requesting Contacts Sync");
			Bundle options = new Bundle();
			// The refresh animation keeps running until the ContactSyncFinished broadcast reaches
			// the receiver built in onCreate.
			ContentResolver.requestSync(account, ContactsContract.AUTHORITY,
					options);
		} else {
			// this sync is already active so just stop the pull to refresh
			// animation
			mPullToRefreshListView.onRefreshComplete();
		}

	}

	@Override
	public void notifyListener(IEEventObject _eventObject) {
		// Events arrive from the contact manager after registerIEUIListener; only types 0 and 3
		// are handled, and any other type is ignored.
		if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_DIALOG) {
			// the network request has started so show spinner
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(_eventObject.getMessage());
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();

		} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_CLOSE_DIALOG) {
			// the network request is complete so remove spinner and display
			// results

			String results = _eventObject.getAdditionalData();
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "results: " + results);

			// The flags pick the step: the first reply while searchingServer is set holds search
			// results, and a later one holds address info. Replies that arrive while not searching
			// are discarded but still close the dialog.
			if (results != null && results.length() > 0) {
				if (searchingServer && !resultsReceived)
					parseSearchResults(results);
				else if (searchingServer && resultsReceived)
					parseAddressInfo(results);
			}

			if (progressDialog != null)
				progressDialog.dismiss();
			progressDialog = null;
		}

	}

	/**
	 * Helper to parse the respose message
	 * 
	 * @param _searchResults
	 */
	private void parseSearchResults(String _searchResults) {
		// Setting resultsReceived before parsing switches onListItemClick and notifyListener to
		// the address info step for the next reply.
		resultsReceived = true;

		if (_searchResults != null) {

			// The reply body sits between <ie> and </ie>; if </ie> is missing, end is -1 and
			// substring throws StringIndexOutOfBoundsException.
			int start = _searchResults.indexOf("<ie>");
			int end = _searchResults.indexOf("</ie>");

			String strippedResults = _searchResults.substring(start
					+ "<ie>".length(), end);

			// Records are separated by {##} and fields by |, with the name first and the id
			// second: <ie>Ann|12{##}Bob|34</ie> gives rows (12, 12, Ann) and (34, 34, Bob). A
			// record with no | has no second field, and indexing it throws.
			String[] splitResults = strippedResults.split("\\{##\\}");

			MatrixCursor matrixCursor = new MatrixCursor(new String[] {
					ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.SYNC1 });

			for (int i = 0; i < splitResults.length; i++) {
				String[] aResult = splitResults[i].split("\\|");

				// No matches leave one empty entry, which adds no row.
				if (splitResults[i].length() > 0) {
					matrixCursor.addRow(new Object[] { aResult[1], aResult[1],
							aResult[0] });
				}
				
				// The server rows replace the loader's cursor in the adapter, so the list now
				// shows only server matches.
				adapter.swapCursor(matrixCursor);
			}

			

		}
	}

	private void parseAddressInfo(String _addressInfo) {
		resultsReceived = true;

		if (_addressInfo != null) {

			// Uses the same <ie> framing as the search results, but the whole body goes to the
			// host activity through the String callback without being split.
			int start = _addressInfo.indexOf("<ie>");
			int end = _addressInfo.indexOf("</ie>");

			String strippedResults = _addressInfo.substring(start
					+ "<ie>".length(), end);

			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Contact Info: " + strippedResults);
			listener.contactSelected(strippedResults);

		}
	}

}
