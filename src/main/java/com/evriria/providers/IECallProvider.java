/*
 * A content provider that keeps call records in one SQLite table, reached through a collection URI
 * and a single-row URI that the static UriMatcher tells apart. Insert fills defaults for missing
 * columns and stamps created and modified times. Update stamps modified unless the caller set it
 * or is a sync adapter. Delete and update confine single-row URIs to that _id, and each write
 * notifies observers, passing syncToNetwork false when the URI carries syncadapter=true. Query
 * returns a database cursor, except when the sort mentions kind and a kind order is configured;
 * then it re-sorts rows in memory with SortableKindCall and returns them in a MatrixCursor.
 */
package com.evriria.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class IECallProvider extends ContentProvider {

	private static final String LOG_TAG = "IECallProvider";
    private static final String DATABASE_NAME = "iecall.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * the file is older, so a file at version 1 gets the links column added.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String CALLS_TABLE_NAME = "calls";
    /**
     * Only version 1 files need this, because onCreate already declares links for new databases.
     */
    private static final String DATABASE_ALTER_ADD_LINKS = "ALTER TABLE " +
    		CALLS_TABLE_NAME + " ADD COLUMN links TEXT;";

    /**
     * Lets SQLiteQueryBuilder turn requested column names into table columns; with a null
     * projection the builder selects the mapped columns.
     */
    private static HashMap<String, String> sCallsProjectionMap;

    /**
     * Match codes from sUriMatcher: CALLS for the bare calls path, CALL_ID for calls followed by a
     * numeric id.
     */
    private static final int CALLS = 1;
    private static final int CALL_ID = 2;

    private static final UriMatcher sUriMatcher;

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	android.util.Log.d(LOG_TAG, "onCreate DB");
            // New files get the full current schema, links included, so onUpgrade never runs for
            // them. _id INTEGER PRIMARY KEY aliases the SQLite rowid, so the row id returned by
            // insert is also the row's _id.
            db.execSQL("CREATE TABLE " + CALLS_TABLE_NAME + " ("
                    + "_id" + " INTEGER PRIMARY KEY,"
                    + "rec_id" + " INTEGER,"
                    + "related_rec_id" + " INTEGER,"
                    + "call_name" + " TEXT,"
                    + "company" + " TEXT,"
                    + "callback_num" + " TEXT,"
                    + "kind" + " TEXT,"
                    + "status" + " TEXT,"
                    + "priority" + " TEXT,"
                    + "notes" + " TEXT,"
                    + "new_notes" + " TEXT,"
                    + "notes_length" + " INTEGER,"
                    + "final_item" + " TEXT,"
                    + "created" + " INTEGER,"
                    + "modified" + " INTEGER,"    
                    + "dirty" + " INTEGER,"
                    + "notes_dirty" + " INTEGER,"
                    + "sourceid" + " TEXT,"
                    + "deleted" + " INTEGER,"
                    + "action_string" + " TEXT,"
                    + "links" + " Text"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            android.util.Log.d(LOG_TAG, "Upgrading database from version " + 
            		oldVersion + " to " + newVersion);
            
            // A version 1 file lacks links; at version 2 no statement runs.
            if (oldVersion < 2) {
            	db.execSQL(DATABASE_ALTER_ADD_LINKS);
            }
        }
    }

    /**
     * Set in onCreate, before any other method can use it; the database file is opened lazily by
     * the first getReadableDatabase or getWritableDatabase call, which is also when onCreate or
     * onUpgrade of the helper run.
     */
    private DatabaseHelper mOpenHelper;


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        boolean syncToNetwork = true;
        
        
        // Only the value "true", in any letter case, turns network sync off; a missing parameter
        // or any other value keeps it on. For example ?syncadapter=TRUE gives false.
        String syncadapter = uri.getQueryParameter("syncadapter");
		if (syncadapter != null && syncadapter.equalsIgnoreCase("true")) {
			syncToNetwork = false;
		}                                                     
        
        int count;
        switch (sUriMatcher.match(uri)) {
        case CALLS:
            // A null where deletes every row in the table and returns how many were removed.
            count = db.delete(CALLS_TABLE_NAME, where, whereArgs);
            break;

        case CALL_ID:
            String callId = uri.getPathSegments().get(1);
            // For calls/42 with where "status=?" the clause becomes "_id=42 AND (status=?)"; the
            // id is written into the text, so whereArgs bind only to the caller's own
            // placeholders.
            count = db.delete(CALLS_TABLE_NAME, "_id" + "=" + callId 
            		+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when count is 0. Passing syncToNetwork false tells the sync
        // framework not to schedule an upload for a change the sync adapter made itself.
        getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType(Uri uri) {
        // Collection URIs map to a cursor.dir MIME type and single-row URIs to cursor.item;
        // anything else throws, as in the other methods.
        switch (sUriMatcher.match(uri)) {
        case CALLS:
            return "vnd.android.cursor.dir/vnd.com.mobilesoftware.calls";

        case CALL_ID:
            return "vnd.android.cursor.item/vnd.com.mobilesoftware.calls";

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if (IEApplication.PRINT_OUTPUT) {
        	android.util.Log.d(LOG_TAG, "Insert..." + uri.toString());	
        }
		                         
        
        // Rows can be inserted only through the collection URI; a URI such as calls/5 is rejected.
        if (sUriMatcher.match(uri) != CALLS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        boolean syncToNetwork = true;
        
        String syncadapter = uri.getQueryParameter("syncadapter");
		if (syncadapter != null && syncadapter.equalsIgnoreCase("true")) {
			syncToNetwork = false;
		}                                                     
        
        if (IEApplication.PRINT_OUTPUT) {
        	android.util.Log.d(LOG_TAG, "Insert SyncToNetwork: " + syncToNetwork);	
        }
        
        ContentValues values;
        if (initialValues != null) {
            // Works on a copy, so the defaults added below do not appear in the caller's
            // ContentValues.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        Date d = new Date();
        
        // The current time is formatted with a seconds-level, 12-hour pattern and parsed back into
        // millis; update uses the same conversion, so created and modified come from the same
        // rounding.
        String nowDate = Utility.getFormattedDate(d, "yyyy-MM-dd aa hh:mm:ss");
        long now = Utility.getMillisForDateString(nowDate, "yyyy-MM-dd aa hh:mm:ss");

        // Make sure that the fields are all set
        if (values.containsKey("created") == false) {
            values.put("created", now);
        }

        if (values.containsKey("modified") == false) {
            values.put("modified", now);
        }

        // Missing text columns are stored as empty strings rather than NULL, so readers of these
        // columns get "" instead of null.
        if (values.containsKey("call_name") == false) {
            values.put("call_name", "");
        }
        
        if (values.containsKey("company") == false) {
            values.put("company", "");
        }
        
        if (values.containsKey("callback_num") == false) {
            values.put("callback_num", "");
        }
        
        if (values.containsKey("kind") == false) {
            values.put("kind", "");
        }
        
        if (values.containsKey("status") == false) {
            values.put("status", "");
        }
        
        if (values.containsKey("priority") == false) {
            values.put("priority", "");
        }
        if (values.containsKey("notes") == false) {
            values.put("notes", "");
        }
        // notes_length and rec_id default to 0; related_rec_id, new_notes, dirty, notes_dirty,
        // sourceid, deleted and action_string get no default and stay NULL unless supplied.
        if (values.containsKey("notes_length") == false) {
            values.put("notes_length", 0);
        }
        if (values.containsKey("rec_id") == false) {
            values.put("rec_id", 0);
        }
        if (values.containsKey("final_item") == false) {
            values.put("final_item", "");
        }
        if (values.containsKey("links") == false) {
            values.put("links", "");
        }
        
        
        
        if (IEApplication.PRINT_OUTPUT) {
        	android.util.Log.d(LOG_TAG, "insert values: " + values.toString());	
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // call_name is the null-column hack, used only for an empty ContentValues; here values
        // always holds the defaults, so it never applies.
        long rowId = db.insert(CALLS_TABLE_NAME, "call_name", values);
        // insert returns -1 on failure. The new URI is built from the metadata CONTENT_URI, not
        // the incoming uri, so query parameters such as syncadapter are not carried into it, and
        // observers are told about the new row's URI.
        if (rowId > 0) {
            Uri callUri = ContentUris.withAppendedId(Call.CallTableMetaData.CONTENT_URI, rowId);
        	if (IEApplication.PRINT_OUTPUT) {
        		android.util.Log.d(LOG_TAG, "Call inserted: " + callUri.toString());	
        	}
            getContext().getContentResolver().notifyChange(callUri, null, syncToNetwork);
            return callUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        if (IEApplication.PRINT_OUTPUT) {
        	android.util.Log.d(LOG_TAG, "query..." + uri.toString() + 
        			" sortOrder:" + sortOrder + " Projection:" + Arrays.toString(projection));	
        }
        
        qb.setTables(CALLS_TABLE_NAME);

        switch (sUriMatcher.match(uri)) {
        case CALLS:
            qb.setProjectionMap(sCallsProjectionMap);
            break;

        case CALL_ID:
            qb.setProjectionMap(sCallsProjectionMap);
            // The builder ANDs this id restriction with any selection the caller passes to query.
            qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            // With no sort order given, the newest modified rows come first.
            orderBy = "modified DESC";
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c;

        // The test is a substring match, so any sort text containing "kind" takes this path,
        // provided the configured kind order is not an empty string.
        if (orderBy.contains("kind") && (orderBy.contains("kind") && (Utility.getKindOrder(getContext()).length() != 0))) {
				android.util.Log.d(LOG_TAG, "projection:" + Arrays.toString(projection) + " selection:" + selection);
			// The rows are rebuilt from these nine columns, in this order, whatever the caller's
			// projection
			String[] kindProjection = new String[] {"_id", "call_name", "kind", "status", "modified",
					"notes", "company", "callback_num", "links"};
			// The database still applies orderBy first. Collections.sort is stable, so rows whose
			// kinds rank equally keep this order; with "kind ASC, modified DESC", calls of the
			// same kind stay newest first.
			Cursor cursor =  qb.query(db, kindProjection, selection, selectionArgs, null, null, orderBy);
			ArrayList<SortableKindCall> sortableKindCalls = new ArrayList<SortableKindCall>();
			
			if (cursor != null) {
				
				if (IEApplication.PRINT_OUTPUT) {
					android.util.Log.d(LOG_TAG, "Kind Count:" + cursor.getCount());	
				}
				
				// Each row is copied into a SortableKindCall; the kind order is read again for
				// every row and split separately by each object.
				while (cursor.moveToNext()) {
					SortableKindCall skc = new SortableKindCall(cursor.getLong(cursor.getColumnIndex("_id")),
							cursor.getString(cursor.getColumnIndex("call_name")),
							cursor.getString(cursor.getColumnIndex("kind")),
							cursor.getString(cursor.getColumnIndex("status")),
							cursor.getLong(cursor.getColumnIndex("modified")),
							cursor.getString(cursor.getColumnIndex("notes")),
							cursor.getString(cursor.getColumnIndex("company")),
							cursor.getString(cursor.getColumnIndex("callback_num")),
							cursor.getString(cursor.getColumnIndex("links")),
							Utility.getKindOrder(getContext()));
					sortableKindCalls.add(skc);
				}

				// Every value has been copied, so the database cursor can be closed and the
				// returned cursor holds no database resources.
				cursor.close();
			}
			
			Collections.sort(sortableKindCalls);
		
			// The matrix cursor takes the nine columns its rows are filled with.
			MatrixCursor matrixCursor = new MatrixCursor(kindProjection);
			
			c = matrixCursor;
			
			for (SortableKindCall sc : sortableKindCalls) {
				matrixCursor.addRow(new Object[]{sc.callID, sc.callName, sc.kind,
						sc.status, sc.modifiedDate, sc.notes, sc.company, sc.callbackNumber, sc.links});
			}
			
			if (IEApplication.PRINT_OUTPUT) {
				android.util.Log.d(LOG_TAG, "MC Count:" + matrixCursor.getCount());	
			}
			
			// The MatrixCursor is a snapshot; registering the request URI lets observers learn of
			// later changes and run the query again.
			matrixCursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
        else {  
        	// Here the caller's projection goes through sCallsProjectionMap, and the cursor reads
        	// from the database directly.
        	c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        	c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        
        return c;
    }
        
    
	/**
	 * Holds one row's nine values for the kind-ordered query; the comparison looks only at the
	 * rank of kind in the configured list, not at the other fields.
	 */
	public class SortableKindCall implements Comparable<Object> {
		
		private Long callID;
		private String callName;
		private String kind;
		private String status;
		private Long modifiedDate;
		private String notes;
		private String company;
		private String callbackNumber;
		private String links;
		/**
		 * Each instance has its own list; compareTo ranks both sides with this object's list.
		 */
		private String[] kindOrder = null;
		
		public SortableKindCall(long _callID, String _callName, String _kind, String _status,
				long _modifiedDate, String _notes, String _company, String _callbackNumber, String _links, String _kindOrder) {
			
			this.callID = _callID;
			this.callName = _callName;
			this.kind = _kind;
			this.status = _status;
			this.modifiedDate = _modifiedDate;
			this.notes = _notes;
			this.company = _company;
			this.callbackNumber = _callbackNumber;
			this.links = _links;
			
			// The split does not trim, so "Urgent, Normal" gives " Normal" with a leading space,
			// which never equals a kind of "Normal".
			this.kindOrder = _kindOrder.split(",");
		}
		
		@Override
		public int compareTo(Object o) {
			SortableKindCall other = (SortableKindCall) o;
			// indexOf gives -1 for a kind not in the list, including null. With order
			// "Urgent,Normal" the kinds Other, Urgent and Normal rank -1, 0 and 1, so unlisted
			// kinds sort first.
			int aIndex = Arrays.asList(this.kindOrder).indexOf(this.kind);
			int bIndex = Arrays.asList(this.kindOrder).indexOf(other.kind);
			
			// Equal ranks return 0, which lets the stable sort keep the database order for those
			// rows.
			return (aIndex > bIndex ? 1 : (aIndex < bIndex ? -1 : 0));
		}
	}
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        if (IEApplication.PRINT_OUTPUT) {
        	android.util.Log.d(LOG_TAG, "update..." + uri.toString());	
        }
        
        if (IEApplication.PRINT_OUTPUT) {
        	android.util.Log.d(LOG_TAG, "CV: " + values.toString());	
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        
        boolean syncToNetwork = true;
        
        
        String syncadapter = uri.getQueryParameter("syncadapter");
		if (syncadapter != null && syncadapter.equalsIgnoreCase("true")) {
			syncToNetwork = false;
		}

        // Make sure that the modified date is set
        Date d = new Date();
        // Same seconds-level round trip as insert, so times written by insert and update are
        // comparable.
        String nowDate = Utility.getFormattedDate(d, "yyyy-MM-dd aa hh:mm:ss");
        long now = Utility.getMillisForDateString(nowDate, "yyyy-MM-dd aa hh:mm:ss");
        
        // An update that sets modified itself keeps the caller's value. Otherwise an update from
        // the app stamps the current time; a sync adapter's (the notes acknowledgement) keeps the
        // call's time, which the next Svt_UpdateCall sends as the call time.
        if (values.containsKey("modified") == false && syncToNetwork) {
            values.put("modified", now);
        }
        
        if (IEApplication.PRINT_OUTPUT) {
        	android.util.Log.d(LOG_TAG, "SyncToNetwork: " + syncToNetwork);	
        }
        
        switch (sUriMatcher.match(uri)) {
        case CALLS:
            // A null where updates every row in the table.
            count = db.update(CALLS_TABLE_NAME, values, where, whereArgs);
            if (IEApplication.PRINT_OUTPUT) {
                android.util.Log.d(LOG_TAG, "CALLS count: " + count + " where: " + where);	
            }
            break;

        case CALL_ID:
            String callId = uri.getPathSegments().get(1);
            // Scoped the same way as delete: "_id=<id>", plus " AND (where)" when the caller
            // passes a where clause.
            count = db.update(CALLS_TABLE_NAME, values, "_id" + "=" + callId 
            		+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            if (IEApplication.PRINT_OUTPUT) {
                android.util.Log.d(LOG_TAG, "CALL_ID count: " + count + " where: " + where);	
            }
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // As in delete, observers hear of the change even if no row matched, and a sync adapter's
        // update does not request a network sync.
        getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
        return count;
    }

    static {
        // The # wildcard matches only a numeric segment, so a URI such as calls/abc gets NO_MATCH
        // and each method throws IllegalArgumentException.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.evriria.providers.iecall", "calls", CALLS);
        sUriMatcher.addURI("com.evriria.providers.iecall", "calls/#", CALL_ID);

        // Each name maps to itself. All table columns except sourceid and action_string are
        // listed, so only the listed ones can be named in a query projection.
        sCallsProjectionMap = new HashMap<String, String>();
        sCallsProjectionMap.put("_id", "_id");
        sCallsProjectionMap.put("rec_id", "rec_id");
        sCallsProjectionMap.put("related_rec_id", "related_rec_id");
        sCallsProjectionMap.put("call_name", "call_name");
        sCallsProjectionMap.put("company", "company");
        sCallsProjectionMap.put("callback_num", "callback_num");
        sCallsProjectionMap.put("kind", "kind");
        sCallsProjectionMap.put("status", "status");
        sCallsProjectionMap.put("priority", "priority");
        sCallsProjectionMap.put("notes", "notes");	
        sCallsProjectionMap.put("new_notes", "new_notes");
        sCallsProjectionMap.put("notes_length", "notes_length");
        sCallsProjectionMap.put("final_item", "final_item");
        sCallsProjectionMap.put("created", "created");
        sCallsProjectionMap.put("modified", "modified");
        sCallsProjectionMap.put("deleted", "deleted");
        sCallsProjectionMap.put("dirty", "dirty");
        sCallsProjectionMap.put("notes_dirty", "notes_dirty");
        sCallsProjectionMap.put("links", "links");
    }
}
