/*
 * Shows the list of calls from the call content provider through a CursorLoader whose selection
 * and order come from the saved filtering preferences, plus an optional name search.
 * onActivityCreated builds those clauses, starts the loader and binds a CallListCursorAdapter to
 * the ListView inside a pull-to-refresh wrapper that onCreateView puts in place of the framework
 * list. Pulling the list requests a sync of the call provider, and a "CallSyncFinished" broadcast,
 * received only between onResume and onPause, ends the refresh indicator. A clicked row becomes a
 * call URI handed to the host activity, and incoming event objects drive a progress dialog.
 */
package com.evriria.activities.calls;

import android.accounts.Account;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.activities.TabBarNavActivity;
import com.evriria.listeners.IEEventObject;
import com.evriria.listeners.IEUIListener;
import com.evriria.providers.Call;
import com.evriria.utility.Utility;

import java.util.Arrays;

public class IECallListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
		IEUIListener, PullToRefreshBase.OnRefreshListener<ListView> {

	/**
	 * The host activity must implement this; onAttach enforces it, and callSelected receives the
	 * content URI of the clicked row.
	 */
	public interface OnCallSelectedListener {
		public void callSelected(Uri _callUri);
	}

	private String LOG_TAG = "IECallListFragment";

	private CallListCursorAdapter adapter;
	private OnCallSelectedListener listener;
	private ProgressDialog progressDialog = null;

	/**
	 * whereClause and whereArgs are what the loader queries with; the base pair keeps only the
	 * status filter so a search term can be appended without piling up across searches.
	 */
	private String whereClause = null;
	private String baseWhereClause = null;
	private String[] whereArgs = null;
	private String[] baseWhereArgs = null;

	/**
	 * Built as the chosen column and direction followed by subSort as a tie-breaker, for example
	 * "kind ASC,modified DESC".
	 */
	private String sortBy = null;
	private String subSort = "modified DESC";

	/**
	 * _id must be in the projection because cursor adapters and onListItemClick rely on the row
	 * id.
	 */
	private String[] projection = new String[] { "_id", "call_name", "kind",
			"status", "modified", "notes", "company", "callback_num", "links" };

	private final int CALL_LOADER_ID = 500;

	private PullToRefreshListView mPullToRefreshListView;

	/**
	 * Column the adapter groups its headers by; it always matches the primary sort column.
	 */
	private String headerType;

	/**
	 * The filter registered in onResume admits only "CallSyncFinished". The host must be a
	 * TabBarNavActivity, because every received intent refreshes its sync date.
	 */
	private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "Intent type: " + intent.getAction());
			}
			if (intent.getAction().equalsIgnoreCase("CallSyncFinished")) {
				if (mPullToRefreshListView != null)
					mPullToRefreshListView.onRefreshComplete();
			}
			((TabBarNavActivity) getActivity()).refreshSyncDate(0);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "onCreate");
		}
		setHasOptionsMenu(true);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Get root view
		View layout = super.onCreateView(inflater, container,
				savedInstanceState);

		// Swap out the list view for ourselves
		ListView lv = (ListView) layout.findViewById(android.R.id.list);
		// The pull-to-refresh view goes in at the same index and with the same layout params, so
		// the ListFragment layout positions it exactly where the plain list was.
		ViewGroup parent = (ViewGroup) lv.getParent();
		int lvIndex = parent.indexOfChild(lv);
		parent.removeViewAt(lvIndex);

		mPullToRefreshListView = onCreatePullToRefreshListView(inflater,
				savedInstanceState);
		parent.addView(mPullToRefreshListView, lvIndex, lv.getLayoutParams());

		return layout;
	}

	@Override
	public void onAttach(Activity _activity) {
		super.onAttach(_activity);
		try {
			// A failed cast is rethrown with a message naming the activity, so a missing interface
			// shows up at attach time.
			this.listener = (OnCallSelectedListener) _activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(_activity.toString()
					+ " must implement OnCallSelectedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "OnActivityCreated!!!!");
		}

		// Must run before initLoader, because onCreateLoader reads the clauses and sort order set
		// here.
		setWhereAndSortClauses(false);

		// Columns pair by position with the view ids below: call_name goes to R.id.call_name, and
		// so on.
		String[] uiBindFrom = { "call_name", "kind", "modified", "notes" };

		int[] uiBindTo = { R.id.call_name, R.id.call_kind, R.id.call_date, R.id.call_notes };

		getLoaderManager().initLoader(CALL_LOADER_ID, null, this).forceLoad();

		// The adapter starts with no cursor and gets one in onLoadFinished; headerType was set by
		// setWhereAndSortClauses just above.
		adapter = new CallListCursorAdapter(getActivity().getApplicationContext(),
				R.layout.call_list_row, null, uiBindFrom, uiBindTo, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, headerType, getActivity());

		// "Real" ListView is wrapped in a PullToRefreshListView
		ListView actualListView = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setOnRefreshListener(this);
		actualListView.setAdapter(adapter);

		setListShown(true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "onListItemclick");
		}
		// id is the row's _id, so id 42 gives the content URI with "/42" appended.
		Uri callUri = ContentUris.withAppendedId(
				Call.CallTableMetaData.CONTENT_URI, id);
		listener.callSelected(callUri);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so broadcasts are handled only while the fragment
		// is resumed.
		getActivity().registerReceiver(syncFinishedReceiver,
				new IntentFilter("CallSyncFinished"));
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(syncFinishedReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "onDestroy");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "onDestroyView");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "onDetach");
		}
	}

	/**
	 * Loader Implementations
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "OnCreateLoader!!!!: sortBy: " + sortBy);
		}

		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "WhereClause:" + whereClause + " whereArgs:"
					+ Arrays.toString(whereArgs));
		}

		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "Projection:" + Arrays.toString(projection));
		}

		// Takes the current field values; later changes to the clauses reach the query only after
		// restartLoader creates a new loader.
		return new CursorLoader(getActivity(),
				Call.CallTableMetaData.CONTENT_URI, projection, whereClause,
				whereArgs, sortBy);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "OnLoadFinished!!!! count:" + cursor.getCount());
		}
		// swapCursor does not close the old cursor; the loader manages the cursors it delivered.
		adapter.swapCursor(cursor);

		// The title shows the filtered row count, for example "12 Calls".
		getActivity().getActionBar().setTitle(cursor.getCount() + " Calls");
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "OnLoaderReset!!!!");
		}
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}

	/**
	 * With _reQuery false only the fields change, which suits the first setup before the loader
	 * exists.
	 */
	public void onCallFilteringChanged(boolean _reQuery) {
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "onCallFilteringChanged");
		}
		setWhereAndSortClauses(_reQuery);
	}

	private void setWhereAndSortClauses(boolean _reQuery) {

		String filtering = Utility.getSortingPreferences(getActivity());

		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "filter prefs: " + filtering);
		}

		// The preference holds three "|"-separated parts: comma-separated statuses, a sort field
		// name and a direction. For example, "A,B|Name|ASC" gives whereArgs [A, B],
		// baseWhereClause "(status =? OR status =?)", sortBy "call_name ASC,modified DESC" and
		// headerType "call_name".
		String prefs[] = filtering.split("\\|");

		// Any other part count leaves the previous clauses as they were.
		if (prefs.length == 3) {
			whereArgs = prefs[0].split(",");
			// Both fields share one array; setSearchQuery copies it instead of writing into it.
			baseWhereArgs = whereArgs;
			String[] statusConditions = new String[whereArgs.length];
			for (int i = 0; i < statusConditions.length; i++)
				statusConditions[i] = "status =?";
			baseWhereClause = TextUtils.join(" OR ", statusConditions);
			baseWhereClause = "(" + baseWhereClause + ")";
			// Resetting whereClause to the base drops any active search term.
			whereClause = baseWhereClause;

			if (IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "baseWhereClause: " + baseWhereClause);
			}

			// Set the sort by
			if (prefs[1].equalsIgnoreCase("Status")) {
				sortBy = "status " + prefs[2] + ",";
				headerType = "status";
			} else if (prefs[1].equalsIgnoreCase("Kind")) {
				sortBy = "kind " + prefs[2] + ",";
				headerType = "kind";
			} else if (prefs[1].equalsIgnoreCase("Name")) {
				sortBy = "call_name " + prefs[2] + ",";
				headerType = "call_name";
			} else if (prefs[1].equalsIgnoreCase("Date")) {
				sortBy = "modified " + prefs[2] + ",";
				headerType = "modified";
			} else if (prefs[1].equalsIgnoreCase("Company")) {
				sortBy = "company " + prefs[2] + ",";
				headerType = "company";
			}
			sortBy += subSort;

			if (IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "sortBy: " + sortBy);
			}

			// set the headerType on the adapter
			if (adapter != null)
				adapter.setHeaderType(headerType);
		}

		// restartLoader discards the running loader and calls onCreateLoader again with the new
		// clauses.
		if (_reQuery) {
			getLoaderManager().restartLoader(CALL_LOADER_ID, null, this);
		}
	}

	public void setSearchQuery(String _queryString) {
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "setSearchQuery: " + _queryString);
		}
		// The search term is bound as an argument after the status arguments
		whereClause = baseWhereClause + " AND call_name LIKE ?";
		String[] baseArgs = baseWhereArgs != null ? baseWhereArgs : new String[0];
		// Copying leaves baseWhereArgs unchanged for the next search.
		whereArgs = Arrays.copyOf(baseArgs, baseArgs.length + 1);
		whereArgs[baseArgs.length] = "%" + _queryString + "%";
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "whereClause: " + whereClause);
		}
		getLoaderManager().restartLoader(CALL_LOADER_ID, null, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Items with these ids are removed first, so rebuilding the menu never leaves duplicates.
		if (menu.findItem(TabBarNavActivity.ADD_CONTACT_MENU_ID) != null)
			menu.removeItem(TabBarNavActivity.ADD_CONTACT_MENU_ID);

		if (menu.findItem(TabBarNavActivity.ADD_CALL_MENU_ID) != null)
			menu.removeItem(TabBarNavActivity.ADD_CALL_MENU_ID);

		if (menu.findItem(TabBarNavActivity.ADD_EVENT_MENU_ID) != null)
			menu.removeItem(TabBarNavActivity.ADD_EVENT_MENU_ID);

		if (menu.findItem(TabBarNavActivity.GET_ALL_EVENTS_MENU_ID) != null)
			menu.removeItem(TabBarNavActivity.GET_ALL_EVENTS_MENU_ID);

		if (menu.findItem(TabBarNavActivity.GET_ALL_CALLS_MENU_ID) != null)
			menu.removeItem(TabBarNavActivity.GET_ALL_CALLS_MENU_ID);

		if (menu.findItem(TabBarNavActivity.GET_ALL_CONTACTS_MENU_ID) != null)
			menu.removeItem(TabBarNavActivity.GET_ALL_CONTACTS_MENU_ID);

		if (menu.findItem(TabBarNavActivity.FILTER_MENU_ID) != null)
			menu.removeItem(TabBarNavActivity.FILTER_MENU_ID);
		// Adds Filter (1008), Add Call (1003) and Get All Calls (1006); 1002, 1004, 1005 and 1007
		// stay removed.
		menu.add(
				0,
				TabBarNavActivity.FILTER_MENU_ID,
				0,
				"Filter")
				.setIcon(R.drawable.funnel)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, TabBarNavActivity.ADD_CALL_MENU_ID, 0,
				"Add Call")
				.setIcon(R.drawable.call)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, TabBarNavActivity.GET_ALL_CALLS_MENU_ID, 0,
				"Get All Calls")
				.setIcon(R.drawable.getallcalls)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	public void onClick(View v) {

	}

	public void notifyListener(IEEventObject _eventObject) {

		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "Type:" + _eventObject.getEventType() + " Message:"
					+ _eventObject.getMessage() + " Progress:"
					+ _eventObject.getProgress());
		}

		// Type 1 opens a horizontal progress dialog, and type 0 opens an indeterminate one. Type 2
		// updates the current dialog, so it needs an earlier 0 or 1. Type 3 dismisses it. Each 0
		// or 1 replaces the stored dialog reference.
		if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_PROGRESS_DIALOG) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(_eventObject.getMessage());
			progressDialog.setCancelable(false);
			progressDialog.show();
		} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_DIALOG) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(_eventObject.getMessage());
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_UPDATE_PROGRESS) {
			progressDialog.setMessage(_eventObject.getMessage());
			progressDialog.setProgress(_eventObject.getProgress());
		} else if (_eventObject.getEventType() == IEEventObject.EVENT_TYPE_CLOSE_DIALOG) {
			if (progressDialog != null)
				progressDialog.dismiss();
		}

	}

	/**
	 * Protected so a subclass can supply a different wrapper; onCreateView calls it before the
	 * fragment's list is used.
	 */
	protected PullToRefreshListView onCreatePullToRefreshListView(
			LayoutInflater inflater, Bundle savedInstanceState) {
		PullToRefreshListView ptr = new PullToRefreshListView(getActivity());
		ptr.setShowIndicator(false);
		ptr.setRefreshingLabel("Syncing Calls...");
		return ptr;
	}

	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "onRefresh");
		}

		String accountName = getString(R.string.account_name);
		String accountType = getString(R.string.account_type);

		// The account is built from string resources and must match the account the sync adapter
		// syncs under.
		Account account = new Account(accountName, accountType);

		// If a sync is already running no second one is requested, and the indicator is stopped at
		// once instead of waiting for the broadcast.
		if (!ContentResolver.isSyncActive(account, "com.evriria.providers.iecall")) {
			if (IEApplication.PRINT_OUTPUT) {
				Log.d(LOG_TAG, "Requesting Sync");
			}
			ContentResolver.requestSync(account, "com.evriria.providers.iecall",
					new Bundle());
		} else {
			mPullToRefreshListView.onRefreshComplete();
		}

	}

}
