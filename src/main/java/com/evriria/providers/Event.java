/*
 * Holds the contract constants for an event provider with two tables: full event records under
 * /events and a reduced event list under /eventlist. Both nested classes extend BaseColumns for
 * _ID and _COUNT. EventListMetaData points back to an event through EVENT_FK and sorts by start
 * date instead of modification date. Event and Call use different authorities, so each table set
 * is addressed separately.
 */
package com.evriria.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class Event {

	public static final String AUTHORITY = "com.evriria.providers.ieevent";
	public static final String CALLER_IS_SYNCADAPTER = "syncadapter";

	private Event() {
	}

	public static final class EventTableMetaData implements BaseColumns {

		/**
		 * Newest-modified events first, using the column named by MODIFIED_DATE.
		 */
		public static final String DEFAULT_SORT_ORDER = "modified DESC";

		// URI and MIME type definitions
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");

		/**
		 * Type for a set of events; CONTENT_ITEM_TYPE below is the type for one event.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.evriria.events";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.evriria.events";

		// Columns
		public static final String REC_ID = "rec_id";
		public static final String STATUS = "status";
		public static final String SUBJECT = "subject";
		public static final String LOCATION = "location";
		public static final String START_DATE = "start_date";
		public static final String END_DATE = "end_date";
		public static final String ALL_DAY = "all_day";
		public static final String TIMEZONE = "timezone";
		public static final String REMINDER = "reminder";
		public static final String NOTES = "notes";
		public static final String COUNT_BOOL = "count_bool";
		public static final String ATTENDEES = "attendees";
		public static final String ATTENDEE_COUNT = "attendee_count";
		/**
		 * DIRTY and DELETED are flag columns stored on the row itself, next to the event data.
		 */
		public static final String DIRTY = "dirty";
		public static final String DELETED = "deleted";
		public static final String CREATED_DATE = "created";
		public static final String MODIFIED_DATE = "modified";

	}

	/**
	 * A second table under the same authority that keeps only the fields needed to list events,
	 * plus a link back to the full record.
	 */
	public static final class EventListMetaData implements BaseColumns {

		/**
		 * Unlike the events table, this one sorts latest start date first.
		 */
		public static final String DEFAULT_SORT_ORDER = "start_date DESC";

		// URI and MIME type definitions
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/eventlist");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.evriria.eventlist";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.evriria.eventlist";

		// Columns
		public static final String EVENT_FK = "event_fk";
		public static final String SUBJECT = "subject";
		public static final String LOCATION = "location";
		public static final String START_DATE = "start_date";
		public static final String END_DATE = "end_date";
		public static final String ALL_DAY = "all_day";
		public static final String DELETED = "deleted";

	}

}
