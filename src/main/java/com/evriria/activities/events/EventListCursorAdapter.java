package com.evriria.activities.events;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.utility.Utility;

import java.util.Date;

/**
 * Used to adapt our cursor data to the listview on the Event Viewer
 */
public class EventListCursorAdapter extends SimpleCursorAdapter 
{
	private String LOG_TAG = "EventListCursorAdapter";
	private Context context;
	private final LayoutInflater inflater;
	
	int viewLayout;
	
	public EventListCursorAdapter(Context _context, int _layout, Cursor _cursor, String[] _from, int[] _to, int _flags) {
		super(_context, _layout, _cursor, _from, _to, _flags);
		context = _context;
        inflater = LayoutInflater.from(context);
        viewLayout = _layout;
	}

	@Override
    public View newView(Context _context, Cursor _cursor, ViewGroup _parent) {
        // Inflate a new view; the view holder is set up in bindView
        return inflater.inflate(viewLayout, _parent, false);
    }		
	
	@Override
    public void bindView (View _view, Context _context, Cursor _cursor) {
    	super.bindView(_view, _context, _cursor);
    	
    	// Rows recycled by the list keep their holder in the tag, so the lookups below run once
    	// per view.
    	EventListCursorAdapter.ViewHolder viewHolder = (EventListCursorAdapter.ViewHolder)_view.getTag();

    	if (viewHolder == null) 
    	{ 
        	viewHolder = new EventListCursorAdapter.ViewHolder();
        	viewHolder.subjectView = (TextView) _view.findViewById(R.id.event_subject); 
        	viewHolder.locationView = (TextView) _view.findViewById(R.id.event_location); 
        	viewHolder.headerView = (TextView) _view.findViewById(R.id.event_header); 
        	viewHolder.timeView = (TextView) _view.findViewById(R.id.event_time);
    		viewHolder.headerLayout = (RelativeLayout) _view.findViewById(R.id.eventHeaderLayout);
        	
        	// Column indexes are cached per view on first bind, assuming every cursor passed later
        	// has the same column layout.
        	viewHolder.subjectColumnIndex = _cursor.getColumnIndex("title"); 
        	viewHolder.locationColumnIndex = _cursor.getColumnIndex("eventLocation");
        	viewHolder.allDayColumnIndex = _cursor.getColumnIndex(Events.ALL_DAY);
        	viewHolder.startTimeColumnIndex = _cursor.getColumnIndex(Events.DTSTART);
        	
        	_view.setTag(viewHolder);
    	} 

        viewHolder.subjectView.setText(_cursor.getString(viewHolder.subjectColumnIndex)); 
        viewHolder.locationView.setText(_cursor.getString(viewHolder.locationColumnIndex));
		
        if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "ALL DAY EVENT???: " + _cursor.getInt(viewHolder.allDayColumnIndex));
        
        if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "START TIME: " + _cursor.getLong(viewHolder.startTimeColumnIndex) + ", subect:" + _cursor.getString(viewHolder.subjectColumnIndex));
        
        // Need to test to see if this is an all day event (works differently than underlying data if it is)
        if (_cursor.getInt(viewHolder.allDayColumnIndex) == 1)
        {
        	long startTime = _cursor.getLong(viewHolder.startTimeColumnIndex);
			
        	if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "ALL DAY EVENT:" + Utility.getFormattedAllDayDate(new Date(startTime), "MM/dd/yy"));
			
        	viewHolder.timeView.setText("All Day");
        }
        else
        {
        	long startTime = _cursor.getLong(viewHolder.startTimeColumnIndex);
        	
        	// Checked on each bind, so a change to the device's 24-hour setting shows on the next
        	// redraw.
        	boolean using24Hour = android.text.format.DateFormat.is24HourFormat(context);
    		
    		if (using24Hour)
    			viewHolder.timeView.setText(Utility.getFormattedDate(new Date(startTime), "H:mm   "));
    		else
    			viewHolder.timeView.setText(Utility.getFormattedDate(new Date(startTime), "h:mm aa"));
        }
        
        // Little more logic for determining if we need to set a section header here or not.
        if (isHeaderType(_cursor))
        {
        	// Looked up by name again rather than through the cached startTimeColumnIndex.
        	long currentStartDate = _cursor.getLong(_cursor.getColumnIndex(Events.DTSTART));
        	
        	if (_cursor.getInt(viewHolder.allDayColumnIndex) == 1)
        	{
        		
        	}
			
        	if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Header Start Date:" + currentStartDate);
			String dayOfWeek = Utility.getFormattedDayForTime(currentStartDate, _cursor.getInt(viewHolder.allDayColumnIndex) == 1);
        	viewHolder.headerView.setText(dayOfWeek);
        	viewHolder.headerView.setVisibility(View.VISIBLE);
        	// Header text and its layout are shown and hidden together; recycled rows need both
        	// reset either way.
        	viewHolder.headerLayout.setVisibility(View.VISIBLE);
        }
        else
        {
        	viewHolder.headerView.setVisibility(View.GONE);
        	viewHolder.headerLayout.setVisibility(View.GONE);
        }
    } 
	
    // Let's determine if we're a new header type (most will not be)
    private boolean isHeaderType(Cursor _cursor)
    {
    	// The first row always gets a header.
    	boolean isHeader = true;
    	
        // Determine if this is a new date from the item before, if so, we need to figure out what the header view should read.
        if (_cursor.getPosition() != 0)
        {
        	int position = _cursor.getPosition();
            // Get the position of the previous selected
            int index = _cursor.getPosition();
            // Move to previous
            _cursor.moveToPosition(index - 1);
            
            // Gather the previous info
            boolean isPrevAllDay = false;
            long prevStartDate = 0;
            
            isPrevAllDay = _cursor.getInt(_cursor.getColumnIndex(Events.ALL_DAY)) == 1;
            prevStartDate = _cursor.getLong(_cursor.getColumnIndex(Events.DTSTART));
            
            // Let move back to current position now.
            _cursor.moveToPosition(position);
            
            // Gather the current info
            boolean isCurrentAllDay = false;
            long currentStartDate = 0;
            
            isCurrentAllDay = _cursor.getInt(_cursor.getColumnIndex(Events.ALL_DAY)) == 1;
            currentStartDate = _cursor.getLong(_cursor.getColumnIndex(Events.DTSTART));
            
            // Now, we need to get the dates per these items
            
            String prevDate = "";
            String currentDate = "";
            
            // All-day events fall on their UTC date, timed events on their date in the device's zone.
            if (isPrevAllDay)
            	prevDate = Utility.getFormattedAllDayDate(new Date(prevStartDate), "MM-dd-yy");
            else
            	prevDate = Utility.getFormattedDate(new Date(prevStartDate), "MM-dd-yy");
            
            if (isCurrentAllDay)
            	currentDate = Utility.getFormattedAllDayDate(new Date(currentStartDate), "MM-dd-yy");
            else
            	currentDate = Utility.getFormattedDate(new Date(currentStartDate), "MM-dd-yy");
            
            if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "Event:" + _cursor.getString(_cursor.getColumnIndex(Events.TITLE)));
            if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "prevDate:" + prevDate + ", currentDate:" + currentDate);
            
            // A header appears only when the formatted date differs from the previous row, which
            // assumes the cursor is sorted by start time.
            if (prevDate.equalsIgnoreCase(currentDate))
            	isHeader = false;
        }
        
        
    	return isHeader;
    }
    
    static class ViewHolder { 
        TextView subjectView; 
        TextView locationView; 
        TextView headerView; 
    	TextView timeView;
		RelativeLayout headerLayout;
    	
    	int subjectColumnIndex; 
    	int locationColumnIndex;
    	int allDayColumnIndex;
    	int startTimeColumnIndex;
    }	
}
