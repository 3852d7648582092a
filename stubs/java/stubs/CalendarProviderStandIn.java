/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), for runs and tests
 * under Robolectric; not part of the app. It keeps calendars, events and reminders in an in-memory
 * SQLite database and serves only the routes, columns, flags and cascades that the app uses (see
 * system-providers.md). A route the real provider lacks is refused as it would be.
 */
package stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class CalendarProviderStandIn extends SQLiteProviderStandIn
{
	static final String AUTHORITY = "com.android.calendar";
	static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	private static final int CALENDARS = 1;
	private static final int CALENDARS_ID = 2;
	private static final int EVENTS = 3;
	private static final int EVENTS_ID = 4;
	private static final int REMINDERS = 5;
	private static final int REMINDERS_ID = 6;
	// Table behind each route, by route code.
	private static final String[] TABLES = {null, "calendars", "calendars", "events", "events", "reminders",
		"reminders"};

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
		MATCHER.addURI(AUTHORITY, "calendars/#", CALENDARS_ID);
		MATCHER.addURI(AUTHORITY, "events", EVENTS);
		MATCHER.addURI(AUTHORITY, "events/#", EVENTS_ID);
		MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
		MATCHER.addURI(AUTHORITY, "reminders/#", REMINDERS_ID);
	}

	public CalendarProviderStandIn()
	{
		super(AUTHORITY_URI);
	}

	@Override
	public boolean onCreate()
	{
		helper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
						+ " account_type TEXT, _sync_id TEXT, dirty INTEGER, name TEXT, calendar_displayName TEXT,"
						+ " calendar_color INTEGER, calendar_access_level INTEGER, visible INTEGER NOT NULL DEFAULT 1,"
						+ " sync_events INTEGER NOT NULL DEFAULT 0, ownerAccount TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
				StringBuilder syncData = new StringBuilder();
				for (int i = 1; i <= 10; i++)
					syncData.append(", sync_data").append(i).append(" TEXT");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
						+ " _sync_id TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
						+ " lastSynced INTEGER DEFAULT 0, title TEXT, description TEXT, eventLocation TEXT,"
						+ " dtstart INTEGER, dtend INTEGER, allDay INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT,"
						+ " hasAlarm INTEGER NOT NULL DEFAULT 0" + syncData + ")");
				db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)");
				// The real provider's cleanup triggers: a calendar takes its events, an event its reminders.
				db.execSQL("CREATE TRIGGER calendar_cleanup AFTER DELETE ON calendars BEGIN"
						+ " DELETE FROM events WHERE calendar_id = old._id; END");
				db.execSQL("CREATE TRIGGER events_cleanup_delete AFTER DELETE ON events BEGIN"
						+ " DELETE FROM reminders WHERE event_id = old._id; END");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		int match = match(MATCHER, uri);
		String where = where(uri, selection);
		// As in the real provider, callers other than sync adapters see only events with lastSynced = 0.
		if ((match == EVENTS || match == EVENTS_ID) && !isSyncAdapter(uri))
			where = (TextUtils.isEmpty(where) ? "" : "(" + where + ") AND ") + "lastSynced = 0";
		Cursor c = db().query(TABLES[match], projection, where, whereArgs(uri, selectionArgs), null, null,
				sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), AUTHORITY_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		int match = match(MATCHER, uri);
		if (match != CALENDARS && match != EVENTS && match != REMINDERS)
			throw unknown(uri);
		boolean sa = isSyncAdapter(uri);
		ContentValues v = new ContentValues(values);
		if (!sa && match == EVENTS)
			v.put("dirty", 1);
		long id = db().insertOrThrow(TABLES[match], null, v);
		if (!sa && match == REMINDERS && v.getAsString("event_id") != null)
			markDirty("events", "_id = ?", new String[] {v.getAsString("event_id")});
		changed(sa);
		return ContentUris.withAppendedId(Uri.withAppendedPath(AUTHORITY_URI, TABLES[match]), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int match = match(MATCHER, uri);
		boolean sa = isSyncAdapter(uri);
		String where = where(uri, selection);
		String[] args = whereArgs(uri, selectionArgs);
		ContentValues v = new ContentValues(values);
		if (!sa && (match == EVENTS || match == EVENTS_ID))
			v.put("dirty", 1);
		if (!sa && (match == REMINDERS || match == REMINDERS_ID))
			markOwnersDirty("events", "reminders", "event_id", where, args);
		int count = db().update(TABLES[match], v, where, args);
		changed(sa);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int match = match(MATCHER, uri);
		boolean sa = isSyncAdapter(uri);
		String where = where(uri, selection);
		String[] args = whereArgs(uri, selectionArgs);
		int count;
		if ((match == EVENTS || match == EVENTS_ID) && !sa)
		{
			// Not a sync adapter: a synced event is only marked for the sync adapter to delete;
			// one the server never saw is deleted at once.
			String scope = TextUtils.isEmpty(where) ? "" : "(" + where + ") AND ";
			ContentValues v = new ContentValues();
			v.put("deleted", 1);
			v.put("dirty", 1);
			count = db().update("events", v, scope + "_sync_id <> ''", args);
			count += db().delete("events", scope + "(_sync_id IS NULL OR _sync_id = '')", args);
		}
		else
		{
			if (!sa && (match == REMINDERS || match == REMINDERS_ID))
				markOwnersDirty("events", "reminders", "event_id", where, args);
			// The triggers take a calendar's events, and an event's reminders, with it.
			count = db().delete(TABLES[match], where, args);
		}
		changed(sa);
		return count;
	}
}
