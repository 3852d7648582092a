/*
 * Holds the constants that a content provider and its clients share for the call table: the
 * authority, content URI, MIME types, default sort order and column names. The private constructor
 * keeps Call from being instantiated, and CallTableMetaData inherits _ID and _COUNT from
 * BaseColumns.
 */
package com.evriria.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class Call {
	public static final String AUTHORITY = "com.evriria.providers.iecall";
	/**
	 * Same value as Event.CALLER_IS_SYNCADAPTER; it is a key, not one of the table's columns.
	 */
	public static final String CALLER_IS_SYNCADAPTER = "syncadapter";

	private Call() {
	}

	public static final class CallTableMetaData implements BaseColumns {

		/**
		 * Orders newest-modified rows first through the column named by MODIFIED_DATE.
		 */
		public static final String DEFAULT_SORT_ORDER = "modified DESC";

		// URI and MIME type definitions
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calls");

		/**
		 * Type for a set of calls; CONTENT_ITEM_TYPE below is the type for a single call.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.mobilesoftware.calls";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.mobilesoftware.calls";

		// Columns
		public static final String KIND = "kind";
		public static final String STATUS = "status";
		public static final String REC_ID = "rec_id";
		public static final String SOURCE_ID = "sourceid";

		public static final String CALL_NAME = "call_name";
		public static final String CALLBACK_NUM = "callback_num";
		public static final String PRIORITY = "priority";
		public static final String FINAL_ITEM = "final_item";
		public static final String NOTES_LENGTH = "notes_length";
		public static final String ACTION_STRING = "action_string";
		public static final String LINKS = "links";
		public static final String COMPANY = "company";
		/**
		 * DIRTY and NOTES_DIRTY are separate columns, so a change to the notes can be flagged
		 * apart from the rest of the row.
		 */
		public static final String DIRTY = "dirty";
		public static final String NOTES_DIRTY = "notes_dirty";
		public static final String NEW_NOTES = "new_notes";
		public static final String DELETED = "deleted";
		public static final String RELATED_REC_ID = "related_rec_id";
		public static final String CREATED_DATE = "created";
		public static final String MODIFIED_DATE = "modified";
		public static final String NOTES = "notes";
		
		
	}
}
