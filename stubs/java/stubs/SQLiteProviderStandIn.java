/*
 * What the two system provider stand-ins (ContactsProviderStandIn, CalendarProviderStandIn) share, for
 * runs and tests under Robolectric; not part of the app: their in-memory SQLite database, batches as one
 * transaction, id routes, the sync-adapter flag and the change notification on the authority root.
 */
package stubs;

import java.util.ArrayList;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public abstract class SQLiteProviderStandIn extends ContentProvider
{
	private final Uri authorityUri;
	protected SQLiteOpenHelper helper;
	private boolean changed;
	private boolean syncToNetwork;

	protected SQLiteProviderStandIn(Uri authorityUri)
	{
		this.authorityUri = authorityUri;
	}

	/** The whole batch is one transaction; back references are resolved by the base class. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException
	{
		SQLiteDatabase db = db();
		boolean done = false;
		db.beginTransaction();
		try
		{
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			done = true;
			return results;
		}
		finally
		{
			db.endTransaction();
			notifyChanges(done);
		}
	}

	protected SQLiteDatabase db()
	{
		return helper.getWritableDatabase();
	}

	protected static IllegalArgumentException unknown(Uri uri)
	{
		return new IllegalArgumentException("Unknown URL " + uri);
	}

	// Read by value: "false" and "0" are false, as in the real provider.
	protected static boolean isSyncAdapter(Uri uri)
	{
		return uri.getBooleanQueryParameter("caller_is_syncadapter", false);
	}

	// Every id route (such as raw_contacts/#, raw_contacts/#/entity or events/#) has its id second.
	protected static boolean hasId(Uri uri)
	{
		return uri.getPathSegments().size() > 1;
	}

	protected static String where(Uri uri, String selection)
	{
		if (!hasId(uri))
			return selection;
		return "_id = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	protected static String[] whereArgs(Uri uri, String[] selectionArgs)
	{
		if (!hasId(uri))
			return selectionArgs;
		int n = (selectionArgs == null) ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = uri.getPathSegments().get(1);
		if (n > 0)
			System.arraycopy(selectionArgs, 0, args, 1, n);
		return args;
	}

	protected static int match(UriMatcher matcher, Uri uri)
	{
		int match = matcher.match(uri);
		if (match == UriMatcher.NO_MATCH)
			throw unknown(uri);
		return match;
	}

	protected void markDirty(String table, String where, String[] args)
	{
		ContentValues v = new ContentValues();
		v.put("dirty", 1);
		db().update(table, v, where, args);
	}

	// Marks the rows of table that own the rows of childTable (through key) that the selection picks.
	protected void markOwnersDirty(String table, String childTable, String key, String where, String[] args)
	{
		markDirty(table, "_id IN (SELECT " + key + " FROM " + childTable + (TextUtils.isEmpty(where) ? "" : " WHERE " + where) + ")",
				args);
	}

	// Notifies the authority root once the write is committed (at the end of a batch).
	protected void changed(boolean callerIsSyncAdapter)
	{
		changed = true;
		syncToNetwork |= !callerIsSyncAdapter;
		if (!db().inTransaction())
			notifyChanges(true);
	}

	private void notifyChanges(boolean committed)
	{
		boolean notify = changed && committed;
		boolean sync = syncToNetwork;
		changed = false;
		syncToNetwork = false;
		if (notify)
			getContext().getContentResolver().notifyChange(authorityUri, null, sync);
	}
}
