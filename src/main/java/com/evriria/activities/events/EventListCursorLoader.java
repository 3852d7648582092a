package com.evriria.activities.events;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;

/**
 * Loads the events of the app's calendar for IEEventListFragment.
 */
public class EventListCursorLoader extends CursorLoader
{
	public EventListCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		super(context, uri, projection, selection, selectionArgs, sortOrder);
	}
}
