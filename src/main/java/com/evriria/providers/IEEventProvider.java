/*
 * Stores calendar events for the app in a SQLite database with two tables: master event rows, and
 * a derived event list that holds one row per event, or one row per day for all-day events.
 * Inserts into events fill in defaults, then build the matching list rows. Updates that carry
 * all_day rebuild those rows from the stored event, and updates that set deleted to 1 mark them
 * deleted. Every public operation routes its URI through sUriMatcher and uses mOpenHelper, which
 * onCreate must set first. Each write notifies the content resolver, passing false for
 * syncToNetwork when the URI carries syncadapter=true.
 */
package com.evriria.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.utility.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class IEEventProvider extends ContentProvider
{

	private static final String		LOG_TAG					= "IEEventProvider";

	private static final String		DATABASE_NAME			= "ieevent.db";
	private static final int		DATABASE_VERSION		= 1;
	private static final String		EVENTS_TABLE_NAME		= "events";
	private static final String		EVENT_LIST_TABLE_NAME	= "eventlist";

	/**
	 * Identity maps handed to SQLiteQueryBuilder, so a query may only project the listed columns.
	 * A requested column missing from the map makes the query fail, and a null projection selects
	 * exactly the mapped columns.
	 */
	private static HashMap<String, String>	sEventsProjectionMap;
	private static HashMap<String, String>	sEventListProjectionMap;

	/**
	 * Codes returned by sUriMatcher. The two _ID codes match URIs ending in a numeric id, which
	 * the methods read as path segment 1.
	 */
	private static final int				EVENTS					= 1;
	private static final int				EVENT_ID				= 2;
	private static final int				EVENT_LISTS				= 3;
	private static final int				EVENT_LIST_ID			= 4;

	/**
	 * Filled in the static block. A URI that matches nothing yields NO_MATCH and reaches the
	 * default branches, which throw IllegalArgumentException.
	 */
	private static final UriMatcher			sUriMatcher;

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		/**
		 * Constructing the helper does not open the file. Raising DATABASE_VERSION makes the
		 * framework call onUpgrade on the next open, which discards all stored rows.
		 */
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Dates and the created and modified stamps are INTEGER milliseconds, matching the
			// long values that insert and createAllDayValues put.
			db.execSQL("CREATE TABLE " + EVENTS_TABLE_NAME + " (" + "_id"
						+ " INTEGER PRIMARY KEY," + "rec_id"
						+ " INTEGER," + "subject" + " TEXT,"
						+ "location" + " TEXT,"
						+ "all_day" + " INTEGER,"
						+ "start_date" + " INTEGER,"
						+ "end_date" + " INTEGER,"
						+ "timezone" + " TEXT,"
						+ "status" + " TEXT,"
						+ "reminder" + " INTEGER,"
						+ "count_bool" + " INTEGER,"
						+ "created" + " INTEGER,"
						+ "modified" + " INTEGER,"
						+ "dirty" + " INTEGER,"
						+ "deleted" + " INTEGER,"
						+ "notes" + " TEXT,"
						+ "attendee_count" + " INTEGER,"
						+ "attendees" + " TEXT"
						+ ");");
			// event_fk holds the _id of an events row. No constraint links the two tables, so the
			// update paths and helper methods below keep the list rows in step by hand.
			db.execSQL("CREATE TABLE " + EVENT_LIST_TABLE_NAME + " ("
						+ "_id" + " INTEGER PRIMARY KEY,"
						+ "event_fk" + " INTEGER,"
						+ "subject" + " TEXT,"
						+ "location" + " TEXT,"
						+ "start_date" + " INTEGER,"
						+ "deleted" + " INTEGER,"
						+ "all_day" + " INTEGER,"
						+ "end_date" + " INTEGER"
						+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
						+ ", which will destroy all old data");
			// Both tables are dropped, since onCreate creates both again.
			db.execSQL("DROP TABLE IF EXISTS events");
			db.execSQL("DROP TABLE IF EXISTS eventlist");
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate()
	{
		// Runs on the main thread at provider start. The database itself is opened lazily by the
		// first getWritableDatabase or getReadableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		// Changes made by the sync adapter are not synced back to the network
		boolean syncToNetwork = true;
		// The match is case-insensitive: ...?syncadapter=TRUE turns sync off, while any other
		// value or a missing parameter leaves it on.
		String syncStr = uri.getQueryParameter("syncadapter");
		if (null != syncStr && syncStr.equalsIgnoreCase("true"))
		{
			syncToNetwork = false;
		}
		// Deleting an events row here leaves its eventlist rows in place. Only an update that sets
		// deleted to 1 marks them.
		switch (sUriMatcher.match(uri))
		{
			case EVENTS:
				count = db.delete(EVENTS_TABLE_NAME, where, whereArgs);
				break;

			case EVENT_ID:
				// Segment 0 is "events" and segment 1 is the id, which the "#" pattern guarantees
				// is numeric. Example: id 7 with where "deleted=0" becomes "_id=7 AND
				// (deleted=0)". The parentheses keep an OR in the caller's clause from escaping
				// the id filter.
				String eventId = uri.getPathSegments().get(1);
				count = db.delete(EVENTS_TABLE_NAME, "_id"
							+ "="
							+ eventId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
							whereArgs);
				break;

			case EVENT_LISTS:
				if (IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "EVENT_LISTS");
				}
				count = db.delete(EVENT_LIST_TABLE_NAME, where, whereArgs);
				break;

			case EVENT_LIST_ID:
				if (IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "EVENT_LIST_ID");
				}
				String eventListId = uri.getPathSegments().get(1);
				count = db.delete(EVENT_LIST_TABLE_NAME, "_id"
							+ "="
							+ eventListId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
							whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The request URI is notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		// Only the two events URI shapes have a MIME type; eventlist URIs throw here.
		switch (sUriMatcher.match(uri))
		{
			case EVENTS:
				return "vnd.android.cursor.dir/vnd.com.evriria.events";

			case EVENT_ID:
				return "vnd.android.cursor.item/vnd.com.evriria.events";

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
	{
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "Inserting: " + uri.toString());
		}

		// Only the events collection URI is accepted. A URI with an id, or an eventlist URI,
		// throws, so list rows are only ever written by this class.
		if (sUriMatcher.match(uri) != EVENTS)
		{
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Changes made by the sync adapter are not synced back to the network
		boolean syncToNetwork = true;
		String syncStr = uri.getQueryParameter("syncadapter");
		if (null != syncStr && syncStr.equalsIgnoreCase("true"))
		{
			syncToNetwork = false;
		}

		ContentValues values;
		if (initialValues != null)
		{
			// A copy is taken so that the defaults below do not alter the caller's object.
			values = new ContentValues(initialValues);
		}
		else
		{
			values = new ContentValues();
		}

		// The current time is passed through Utility with a pattern that has no millisecond field.
		// The same value is used for both created and modified, so a new row starts with equal
		// stamps.
		long now = Utility.getMillisForDateString(Utility.getFormattedDate(new Date(),
					"yyyy-MM-dd aa hh:mm:ss"), "yyyy-MM-dd aa hh:mm:ss");

		// Fill in defaults for any missing columns
		if (values.containsKey("created") == false)
		{
			values.put("created", now);
		}

		if (values.containsKey("modified") == false)
		{
			values.put("modified", now);
		}
		if (values.containsKey("subject") == false)
		{
			values.put("subject", "");
		}
		if (values.containsKey("location") == false)
		{
			values.put("location", "");
		}
		// This default matters: createEventListValues calls intValue on all_day, which needs the
		// key to be present.
		if (values.containsKey("all_day") == false)
		{
			values.put("all_day", 0);
		}
		if (values.containsKey("start_date") == false)
		{
			values.put("start_date", 0);
		}
		if (values.containsKey("end_date") == false)
		{
			values.put("end_date", 0);
		}
		if (values.containsKey("timezone") == false)
		{
			values.put("timezone", "");
		}
		if (values.containsKey("status") == false)
		{
			values.put("status", "");
		}
		if (values.containsKey("reminder") == false)
		{
			values.put("reminder", 0);
		}
		if (values.containsKey("count_bool") == false)
		{
			values.put("count_bool", 0);
		}
		if (values.containsKey("attendees") == false)
		{
			values.put("attendees", "");
		}
		if (values.containsKey("notes") == false)
		{
			values.put("notes", "");
		}
		if (values.containsKey("deleted") == false)
		{
			values.put("deleted", 0);
		}
		if (values.containsKey("dirty") == false)
		{
			values.put("dirty", 0);
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// rowId is -1 when the insert fails. "subject" is the null-column hack, which is never
		// used here because values always holds the defaults.
		long rowId = db.insert(EVENTS_TABLE_NAME, "subject", values);
		if (rowId > 0)
		{

			// If the insert succeeded, then the rowId is the _ID of the row.
			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "calling createEventListValues:");
			}
			// Runs only after the events row exists, so the new rowId can serve as event_fk. The
			// completed values carry every column the list rows copy.
			createEventListValues(rowId, values);

			// Notification goes to the new row's URI, built from the Event metadata, not to the
			// request URI.
			Uri eventUri = ContentUris.withAppendedId(Event.EventTableMetaData.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(eventUri, null, syncToNetwork);
			return eventUri;

		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri))
		{
			case EVENTS:
				qb.setTables(EVENTS_TABLE_NAME);
				qb.setProjectionMap(sEventsProjectionMap);
				break;

			case EVENT_ID:
				qb.setTables(EVENTS_TABLE_NAME);
				qb.setProjectionMap(sEventsProjectionMap);
				// The builder ANDs this id filter with the caller's selection when the query runs.
				qb.appendWhere("_id" + "="
							+ uri.getPathSegments().get(1));
				break;

			case EVENT_LISTS:
				if (IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "EVENT_LISTS");
				}
				qb.setTables(EVENT_LIST_TABLE_NAME);
				qb.setProjectionMap(sEventListProjectionMap);
				break;

			case EVENT_LIST_ID:
				if (IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "EVENT_LIST_ID");
				}
				qb.setTables(EVENT_LIST_TABLE_NAME);
				qb.setProjectionMap(sEventListProjectionMap);
				qb.appendWhere("_id" + "="
							+ uri.getPathSegments().get(1));
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		/*
		 * A requested sort order is always used. Otherwise EVENTS and
		 * EVENT_ID are ordered by MODIFIED DESC, and EVENT_LISTS and
		 * EVENT_LIST_ID by START_DATE DESC.
		 */
		String orderBy;
		// The URI is matched a second time here, and the result equals the switch above.
		int requestedURI = sUriMatcher.match(uri);
		if (requestedURI == EVENTS || requestedURI == EVENT_ID)
		{
			if (TextUtils.isEmpty(sortOrder))
			{
				orderBy = "modified DESC";
			}
			else
			{
				orderBy = sortOrder;
			}
		}
		else if (TextUtils.isEmpty(sortOrder))
		{
			orderBy = "start_date DESC";
		}
		else
		{
			orderBy = sortOrder;
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// Registers the cursor for change notifications on the request URI, so later notifyChange
		// calls on it, or on URIs beneath it, reach the cursor's observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "update..." + uri.toString());
		}
		if (IEApplication.PRINT_OUTPUT)
		{
			// values must not be null: it is logged here and then given a modified stamp.
			Log.d(LOG_TAG, "CV: " + values.toString());
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;

		// Changes made by the sync adapter are not synced back to the network
		boolean syncToNetwork = true;
		String syncStr = uri.getQueryParameter("syncadapter");
		if (null != syncStr && syncStr.equalsIgnoreCase("true"))
		{
			syncToNetwork = false;
		}

		long now = Utility.getMillisForDateString(Utility.getFormattedDate(new Date(),
					"yyyy-MM-dd aa hh:mm:ss"), "yyyy-MM-dd aa hh:mm:ss");

		// The stamp is written into the caller's own ContentValues, unlike insert, which works on
		// a copy. A caller-supplied modified value wins.
		if (!values.containsKey("modified"))
		{
			values.put("modified", now);
		}

		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "SyncToNetwork: " + syncToNetwork);
		}
		switch (sUriMatcher.match(uri))
		{
			case EVENTS:
				// Need to update all EventRows
				String[] cols = new String[1];
				// Only _id is needed, to drive the per-row list maintenance after the update.
				cols[0] = "_id";

				// The rows are looked up before the update (getCount reads them at once), so an
				// update that changes a column its where clause tests still finds them below.
				Cursor c = db.query(EVENTS_TABLE_NAME, cols, where, whereArgs, null, null,
							null);
				c.getCount();
				count = db.update(EVENTS_TABLE_NAME, values, where, whereArgs);
				if (IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "Count 1: " + count);
				}

				// Follow-up work runs only if the update changed rows. The cursor still holds the
				// ids that matched before the update.
				if (count > 0)
				{
					if (c != null)
					{
						if (IEApplication.PRINT_OUTPUT)
						{
							Log.d(LOG_TAG, "NOT NULL");
						}
						while (c.moveToNext())
						{
							// Any all_day value, 0 or 1, triggers a rebuild. An update without
							// all_day leaves list rows unchanged even if subject or dates change.
							if (null != values.getAsInteger("all_day"))
							{
								long eventId = c.getLong(c.getColumnIndex("_id"));
								updateEventList(eventId, values);
							}
							// Only deleted == 1 is acted on. Setting deleted back to 0 does not
							// clear the flag on list rows.
							if (null != values.getAsInteger("deleted")
										&& values.getAsInteger("deleted") == 1)
							{
								long eventId = c.getLong(c.getColumnIndex("_id"));
								deleteAssociatedEvents(Long.toString(eventId));
							}
						}
					}
				}
				// The cursor is closed on every path through this case, including when count is 0.
				c.close();
				break;

			case EVENT_ID:
				// Built the same way as in delete, e.g. "_id=7 AND (status='x')".
				String eventId = uri.getPathSegments().get(1);
				count = db.update(EVENTS_TABLE_NAME, values, "_id"
							+ "="
							+ eventId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
							whereArgs);
				if (IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "Count 2: " + count);
				}

				if (count > 0)
				{
					// If the all-day flag was given, rebuild the event list rows
					if (null != values.getAsInteger("all_day"))
					{
						// eventId is digits only, per the "#" pattern, so parseLong accepts it.
						updateEventList(Long.parseLong(eventId), values);
					}
					if (null != values.getAsInteger("deleted")
								&& values.getAsInteger("deleted") == 1)
					{
						deleteAssociatedEvents(eventId);
					}
				}
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies the request URI. List-row changes are notified separately inside the helpers.
		getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
		return count;
	}

	/**
	 * Builds the list rows for a newly inserted event whose _id is _fk. all_day equal to 1 goes to
	 * createAllDayValues for one row per day; any other value gives a single row copying the
	 * event. Values are copied as strings; SQLite's INTEGER column affinity stores numeric text as
	 * integers.
	 */
	private void createEventListValues(long _fk, ContentValues _masterCV)
	{
		// intValue needs all_day present, which insert's defaults guarantee. A value such as 2
		// counts as not all-day.
		if (_masterCV.getAsInteger("all_day").intValue() == 1)
		{
			// Split into one list row per day
			createAllDayValues(_fk, _masterCV);
		}
		else
		{
			ContentValues cv = new ContentValues();
			cv.put("event_fk", _fk);
			cv.put("subject",
						_masterCV.getAsString("subject"));
			cv.put("location",
						_masterCV.getAsString("location"));
			cv.put("start_date",
						_masterCV.getAsString("start_date"));
			cv.put("end_date",
						_masterCV.getAsString("end_date"));
			cv.put("all_day",
						_masterCV.getAsString("all_day"));
			cv.put("deleted",
						_masterCV.getAsString("deleted"));

			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			long rowID = db.insert(EVENT_LIST_TABLE_NAME, "subject", cv);

			// List-row notifications always pass false for syncToNetwork, whatever the event write
			// used.
			Uri listUri = ContentUris.withAppendedId(Event.EventListMetaData.CONTENT_URI, rowID);

			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "listURI:" + listUri.toString());
			}
			// Update our cursor to reflect the new event row
			getContext().getContentResolver().notifyChange(listUri, null, false);
		}

	}

	/**
	 * Replaces every list row of event _fk. Old rows are deleted, the event is read back, and new
	 * rows are created as in createEventListValues. The second argument is only logged, then
	 * replaced by the stored row.
	 */
	private void updateEventList(long _fk, ContentValues _masterCV)
	{
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "updateEventList: " + _fk + " _masterCV." + "Subject: "
						+ _masterCV.toString());
		}
		// Delete any events associated with FK
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// _fk is a long, so concatenating it yields a plain numeric comparison.
		db.delete(EVENT_LIST_TABLE_NAME, "event_fk" + "=" + _fk, null);

		// The rows are rebuilt from the stored event, which holds the update's values and the
		// subject, location, dates and flags that the update left out.
		Cursor stored = db.query(EVENTS_TABLE_NAME, null, "_id = ?", new String[] { Long.toString(_fk) }, null, null, null);
		// Reassigns the local parameter only; the caller's ContentValues is left untouched.
		_masterCV = new ContentValues();
		// Both callers run this only after an update changed the row, so it exists. The all_day
		// read below needs the column filled in.
		if (stored.moveToFirst())
		{
			// Column values are copied as strings, and getAsInteger and getAsLong below parse
			// them; e.g. "1" reads as 1.
			DatabaseUtils.cursorRowToContentValues(stored, _masterCV);
		}
		stored.close();

		if (_masterCV.getAsInteger("all_day").intValue() == 1)
		{
			// Split into one list row per day
			createAllDayValues(_fk, _masterCV);
		}
		else
		{
			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "IN ELSE");
			}
			// Insert New Event List
			ContentValues cv = new ContentValues();
			cv.put("event_fk", _fk);
			cv.put("subject",
						_masterCV.getAsString("subject"));
			cv.put("location",
						_masterCV.getAsString("location"));
			cv.put("start_date",
						_masterCV.getAsString("start_date"));
			cv.put("end_date",
						_masterCV.getAsString("end_date"));
			cv.put("all_day",
						_masterCV.getAsString("all_day"));
			cv.put("deleted",
						_masterCV.getAsString("deleted"));
			long rowID = db.insert(EVENT_LIST_TABLE_NAME, "subject", cv);
			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "rowID:" + rowID);
			}
			Uri listUri = ContentUris.withAppendedId(Event.EventListMetaData.CONTENT_URI, rowID);

			// Update our cursor to reflect the new event row
			getContext().getContentResolver().notifyChange(listUri, null, false);
		}
	}

	/**
	 * Writes one list row per calendar day covered by the event. Start and end are floored to
	 * their day through a day-only pattern, and one row is inserted for each day from the start
	 * day while it is before the end day. Example: day 1 10:00 to day 3 09:00 floors to day 1 and
	 * day 3 and gives rows for days 1 and 2. Start and end on the same day gives no rows.
	 */
	private ContentValues createAllDayValues(long _fk, ContentValues _masterCV)
	{
		// Split the event into one row per day
		ContentValues allDayCV = new ContentValues();

		long startTime = _masterCV.getAsLong("start_date").longValue();
		long endTime = _masterCV.getAsLong("end_date").longValue();

		String startFloor = Utility.getFormattedDate(new Date(startTime),
					"MM-dd-yy");
		long startFloorMillis = Utility.getMillisForDateString(startFloor,
					"MM-dd-yy");
		String endFloor = Utility.getFormattedDate(new Date(endTime),
					"MM-dd-yy");
		long endFloorMillis = Utility.getMillisForDateString(endFloor,
					"MM-dd-yy");

		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "startFloor: " + startFloor + " endFloor: " + endFloor);
		}
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "startMillis: " + startFloorMillis + " endMillis: " + endFloorMillis);
		}

		// Both calendars use the default time zone. add(Calendar.DATE, 1) steps by calendar day
		// rather than a fixed 24 hours.
		GregorianCalendar startCal = new GregorianCalendar();
		GregorianCalendar endCal = new GregorianCalendar();

		startCal.setTimeInMillis(startFloorMillis);
		endCal.setTimeInMillis(endFloorMillis);

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowID;
		// Strictly before: the end day itself never gets a row.
		while (startCal.before(endCal))
		{
			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "While Loop: "
							+ Utility.getFormattedDate(new Date(startCal.getTimeInMillis()),
										"MM-dd-yy")
							+ " "
							+ Utility.getFormattedDate(new Date(endCal.getTimeInMillis()),
										"MM-dd-yy") + " "
							+ _masterCV.getAsString("subject"));
			}

			// One ContentValues is reused, and every key is overwritten on each pass. Only
			// start_date moves per day; end_date keeps the event's full end. The returned object
			// holds the last day's values, or is empty if the loop never ran.
			allDayCV.put("event_fk", _fk);
			allDayCV.put("subject",
						_masterCV.getAsString("subject"));
			allDayCV.put("location",
						_masterCV.getAsString("location"));
			allDayCV.put("start_date", startCal.getTimeInMillis());
			allDayCV.put("end_date",
						_masterCV.getAsString("end_date"));
			allDayCV.put("all_day", 1);
			allDayCV.put("deleted",
						_masterCV.getAsString("deleted"));
			rowID = db.insert(EVENT_LIST_TABLE_NAME, "subject", allDayCV);

			Uri listUri = ContentUris.withAppendedId(Event.EventListMetaData.CONTENT_URI, rowID);
			if (IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "Inserted All Day Event: " + listUri.toString());
			}
			// Update our cursor to reflect the new event row
			getContext().getContentResolver().notifyChange(listUri, null, false);

			startCal.add(Calendar.DATE, 1);
		}
		return allDayCV;
	}

	/**
	 * Soft-deletes list rows: sets deleted to 1 on every row whose event_fk equals _fk, passed as
	 * a bound argument, without removing them.
	 */
	private void deleteAssociatedEvents(String _fk)
	{
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "deleteAssociatedEvents: " + _fk);
		}

		ContentValues cv = new ContentValues();
		cv.put("deleted", 1);

		String where = "event_fk" + " = ?";
		String[] whereVals = new String[1];
		whereVals[0] = _fk;

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(EVENT_LIST_TABLE_NAME, cv, where, whereVals);
		if (IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "Updated Delete Flag for " + count + " events");
		}
		if (count > 0)
		{
			// A single notification on the list collection URI, sent only if rows actually
			// changed.
			getContext().getContentResolver().notifyChange(Event.EventListMetaData.CONTENT_URI,
						null, false);
		}
	}

	/**
	 * Set in onCreate and shared by all methods. Each call gets its database from it rather than
	 * keeping one.
	 */
	private DatabaseHelper	mOpenHelper;

	/**
	 * Runs once when the class loads, before any provider method. "#" matches only a numeric path
	 * segment.
	 */
	static
	{
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.evriria.providers.ieevent", "events", EVENTS);
		sUriMatcher.addURI("com.evriria.providers.ieevent", "events/#", EVENT_ID);
		sUriMatcher.addURI("com.evriria.providers.ieevent", "eventlist", EVENT_LISTS);
		sUriMatcher.addURI("com.evriria.providers.ieevent", "eventlist/#", EVENT_LIST_ID);

		sEventsProjectionMap = new HashMap<String, String>();
		sEventsProjectionMap.put("_id", "_id");
		sEventsProjectionMap.put("rec_id", "rec_id");
		sEventsProjectionMap.put("subject", "subject");
		sEventsProjectionMap.put("all_day", "all_day");
		sEventsProjectionMap.put("start_date", "start_date");
		sEventsProjectionMap.put("end_date", "end_date");
		sEventsProjectionMap.put("location", "location");
		sEventsProjectionMap.put("timezone", "timezone");
		sEventsProjectionMap.put("status", "status");
		sEventsProjectionMap.put("reminder", "reminder");
		sEventsProjectionMap.put("count_bool", "count_bool");
		sEventsProjectionMap.put("attendees", "attendees");
		sEventsProjectionMap.put("attendee_count", "attendee_count");
		sEventsProjectionMap.put("notes", "notes");
		sEventsProjectionMap.put("created", "created");
		sEventsProjectionMap.put("modified", "modified");
		sEventsProjectionMap.put("deleted", "deleted");
		sEventsProjectionMap.put("dirty", "dirty");

		// This map has no "deleted" entry, so queries on eventlist cannot project that column, and
		// a null projection omits it.
		sEventListProjectionMap = new HashMap<String, String>();
		sEventListProjectionMap.put("_id", "_id");
		sEventListProjectionMap.put("subject", "subject");
		sEventListProjectionMap.put("start_date", "start_date");
		sEventListProjectionMap.put("end_date", "end_date");
		sEventListProjectionMap.put("location", "location");
		sEventListProjectionMap.put("event_fk", "event_fk");
		sEventListProjectionMap.put("all_day", "all_day");
	}
}
