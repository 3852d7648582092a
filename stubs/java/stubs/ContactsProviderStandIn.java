/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), for runs and tests
 * under Robolectric; not part of the app. It keeps raw contacts, their data rows and groups in an
 * in-memory SQLite database and serves only the routes, columns, flags and cascades that the app
 * uses (see system-providers.md). A route the real provider lacks is refused as it would be.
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

public class ContactsProviderStandIn extends SQLiteProviderStandIn
{
	static final String AUTHORITY = "com.android.contacts";
	static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	private static final int RAW_CONTACTS = 1;
	private static final int RAW_CONTACTS_ID = 2;
	private static final int RAW_CONTACT_ID_ENTITY = 3;
	private static final int RAW_CONTACT_ENTITIES = 4;
	private static final int DATA = 5;
	private static final int DATA_ID = 6;
	private static final int GROUPS = 7;
	private static final int GROUPS_ID = 8;
	// Table or view behind each route, by route code.
	private static final String[] TABLES = {null, "raw_contacts", "raw_contacts", "raw_entities",
		"raw_entities", "data", "data", "groups", "groups"};

	private static final String NAME_ITEM_TYPE = "vnd.android.cursor.item/name";
	// A name row's parts in the order its display name joins them: prefix, given, family name, suffix.
	private static final String[] NAME_PARTS = {"data4", "data2", "data3", "data6"};

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
		MATCHER.addURI(AUTHORITY, "raw_contacts/#/entity", RAW_CONTACT_ID_ENTITY);
		MATCHER.addURI(AUTHORITY, "raw_contact_entities", RAW_CONTACT_ENTITIES);
		MATCHER.addURI(AUTHORITY, "data", DATA);
		MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
		MATCHER.addURI(AUTHORITY, "groups", GROUPS);
		MATCHER.addURI(AUTHORITY, "groups/#", GROUPS_ID);
	}

	public ContactsProviderStandIn()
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
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " account_name TEXT, account_type TEXT, sourceid TEXT, dirty INTEGER NOT NULL DEFAULT 0,"
						+ " deleted INTEGER NOT NULL DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
						+ " mimetype TEXT" + columns("", " TEXT") + ")");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
						+ " account_type TEXT, sourceid TEXT, title TEXT, group_visible INTEGER NOT NULL DEFAULT 0,"
						+ " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
				// One contact per raw contact, so contact_id is the raw contact's own _id.
				db.execSQL("CREATE TRIGGER raw_contacts_inserted AFTER INSERT ON raw_contacts BEGIN"
						+ " UPDATE raw_contacts SET contact_id = new._id WHERE _id = new._id; END");
				db.execSQL("CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts BEGIN"
						+ " DELETE FROM data WHERE raw_contact_id = old._id; END");
				// RawContacts.Entity / RawContactsEntity: one row per data row, at least one per raw contact.
				db.execSQL("CREATE VIEW raw_entities AS SELECT r._id AS _id, r.contact_id AS contact_id,"
						+ " r.account_name AS account_name, r.account_type AS account_type, r.sourceid AS sourceid,"
						+ " r.dirty AS dirty, r.deleted AS deleted, r.sync1 AS sync1, r.sync2 AS sync2,"
						+ " r.sync3 AS sync3, r.sync4 AS sync4, d._id AS data_id, r._id AS raw_contact_id,"
						+ " d.mimetype AS mimetype" + columns("d.", "") + " FROM raw_contacts r"
						+ " LEFT JOIN data d ON d.raw_contact_id = r._id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	// ", data1<suffix>, ..., data15<suffix>, data_sync1<suffix>, ..., data_sync4<suffix>", each
	// column taken from <prefix> and named as itself.
	private static String columns(String prefix, String suffix)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 19; i++)
		{
			String name = (i <= 15) ? "data" + i : "data_sync" + (i - 15);
			sb.append(", ").append(prefix).append(name).append(prefix.length() > 0 ? " AS " + name : suffix);
		}
		return sb.toString();
	}

	// As on a device, a name row written with parts but no display name (data1) gets one: its parts
	// that are not empty, joined by single spaces.
	private void fillDisplayNames(ContentValues values, String where, String[] args)
	{
		boolean hasParts = false;
		for (String part : NAME_PARTS)
			hasParts |= values.containsKey(part);
		if (!hasParts || !TextUtils.isEmpty(values.getAsString("data1")))
			return;
		Cursor c = db().query("data", null, where, args, null, null, null);
		while (c.moveToNext())
		{
			if (!NAME_ITEM_TYPE.equals(c.getString(c.getColumnIndex("mimetype"))))
				continue;
			StringBuilder name = new StringBuilder();
			for (String part : NAME_PARTS)
			{
				String text = c.getString(c.getColumnIndex(part));
				if (!TextUtils.isEmpty(text))
					name.append(name.length() > 0 ? " " : "").append(text);
			}
			ContentValues v = new ContentValues();
			v.put("data1", name.toString());
			db().update("data", v, "_id = ?", new String[] {c.getString(c.getColumnIndex("_id"))});
		}
		c.close();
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
		if (sortOrder == null && (match == RAW_CONTACT_ID_ENTITY || match == RAW_CONTACT_ENTITIES))
			sortOrder = "_id, data_id";
		Cursor c = db().query(TABLES[match], projection, where(uri, selection), whereArgs(uri, selectionArgs),
				null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), AUTHORITY_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		int match = match(MATCHER, uri);
		if (match != RAW_CONTACTS && match != DATA && match != GROUPS)
			throw unknown(uri);
		boolean sa = isSyncAdapter(uri);
		ContentValues v = new ContentValues(values);
		if (!sa && match != DATA)
			v.put("dirty", 1);
		long id = db().insertOrThrow(TABLES[match], null, v);
		if (match == DATA)
			fillDisplayNames(v, "_id = ?", new String[] {Long.toString(id)});
		if (!sa && match == DATA && v.getAsString("raw_contact_id") != null)
			markDirty("raw_contacts", "_id = ?", new String[] {v.getAsString("raw_contact_id")});
		changed(sa);
		return ContentUris.withAppendedId(Uri.withAppendedPath(AUTHORITY_URI, TABLES[match]), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int match = match(MATCHER, uri);
		if (match == RAW_CONTACT_ID_ENTITY || match == RAW_CONTACT_ENTITIES)
			throw unknown(uri);
		boolean sa = isSyncAdapter(uri);
		String where = where(uri, selection);
		String[] args = whereArgs(uri, selectionArgs);
		ContentValues v = new ContentValues(values);
		if (!sa && match != DATA && match != DATA_ID)
			v.put("dirty", 1);
		if (!sa && (match == DATA || match == DATA_ID))
			markOwnersDirty("raw_contacts", "data", "raw_contact_id", where, args);
		int count = db().update(TABLES[match], v, where, args);
		if (match == DATA || match == DATA_ID)
			fillDisplayNames(v, where, args);
		changed(sa);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int match = match(MATCHER, uri);
		if (match == RAW_CONTACT_ID_ENTITY || match == RAW_CONTACT_ENTITIES)
			throw unknown(uri);
		boolean sa = isSyncAdapter(uri);
		String where = where(uri, selection);
		String[] args = whereArgs(uri, selectionArgs);
		int count;
		if (match == DATA || match == DATA_ID)
		{
			if (!sa)
				markOwnersDirty("raw_contacts", "data", "raw_contact_id", where, args);
			count = db().delete("data", where, args);
		}
		else if (sa)
		{
			// A sync adapter really deletes; the trigger takes a raw contact's data rows with it.
			count = db().delete(TABLES[match], where, args);
		}
		else
		{
			// Anyone else only marks the rows for the sync adapter to delete.
			ContentValues v = new ContentValues();
			v.put("deleted", 1);
			v.put("dirty", 1);
			count = db().update(TABLES[match], v, where, args);
		}
		changed(sa);
		return count;
	}
}
