/*
 * Binds rows of a call cursor to list items, filling name, kind, notes, a date-or-time label and a
 * status icon, and shows a section header when the column named by headerType changes from the
 * previous row. Views and column indexes are cached once per row view in a ViewHolder kept as the
 * view's tag. The call and status buttons keep their data in their own tags, a callback number or
 * "Status|id", and onClick passes it to the host activity. The host must implement
 * OnCallButtonSelectedListener or the constructor throws, and setHeaderType changes the grouping
 * for later binds.
 */
package com.evriria.activities.calls;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.utility.Utility;

import java.util.Date;

public class CallListCursorAdapter extends SimpleCursorAdapter implements View.OnClickListener {
	
	private String LOG_TAG = CallListCursorAdapter.class.getSimpleName();
	   
    int viewLayout;
    private final LayoutInflater inflater;
    private Context context;
    private String headerType;
   
    /**
     * Host activity cast in the constructor; it receives the clicks from both row buttons.
     */
    private OnCallButtonSelectedListener listener;
	    
    // Container Activity must implement this interface
    public interface OnCallButtonSelectedListener {
    	/**
    	 * Gets the callback number stored in the call button's tag.
    	 */
    	public void callButtonSelected(String _phoneNumberToCall);
    	/**
    	 * Gets the whole status tag, for example "Partial|42", not the status word alone.
    	 */
    	public void statusButtonSelected(String _status);
    }



    /**
     * Column indexes are looked up once, on the first bind of a view, and then reused, so they
     * stay valid only while the cursor keeps the same columns.
     */
    static class ViewHolder
    {
    	TextView nameView;
    	TextView kindView;
    	TextView notesView;
    	
    	TextView dateView;
    	RelativeLayout headerLayout;
    	TextView headerView;
    	
    	int nameColumnIndex;
    	int kindColumnIndex;
    	int dateColumnIndex;
    	int callbackNumberColumnIndex;
    	int statusColumnIndex;
    	int notesColumnIndex; 
    	int companyColumnIndex;
    	int callIDColumnIndex;
    	
    	long callID;
    	
    	String callbackNumber;
    	
    	
    	ImageButton callButton;
    	ImageView statusButton;
    }
    
    
    
    
    /**
     * _type names the cursor column used for grouping headers; parentActivity must implement
     * OnCallButtonSelectedListener.
     */
    public CallListCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags, String _type, Activity parentActivity) {
    	super(context, layout, cursor, from, to, flags);
    	
    	this.context = context;
    	this.inflater = LayoutInflater.from(context);
    	this.viewLayout = layout;
	        
    	headerType = _type;
    	
        try {
        	listener = (OnCallButtonSelectedListener) parentActivity;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the activity, so the failing host is clear.
            throw new ClassCastException(parentActivity.toString() + " must implement OnCallButtonSelectedListener");
        }
    }
    

	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without attaching to the parent, because the list view adds the row itself.
        return inflater.inflate(viewLayout, parent, false);
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The parent class still applies the from/to column mapping given to the constructor
        // before the explicit bindings below.
        super.bindView(view, context, cursor);
        
        ViewHolder holder = (ViewHolder) view.getTag();
        
        
        // Null only for a newly inflated view; recycled views keep the holder set below.
        if(holder == null) {
        	holder = new ViewHolder();
            
        	holder.nameView = (TextView) view.findViewById(R.id.call_name);
        	holder.kindView = (TextView) view.findViewById(R.id.call_kind);
        	holder.notesView = (TextView) view.findViewById(R.id.call_notes);
        	
        	holder.dateView = (TextView) view.findViewById(R.id.call_date);
        	
        	holder.headerView = (TextView) view.findViewById(R.id.call_header);
        	holder.headerLayout = (RelativeLayout) view.findViewById(R.id.headerLayout);
        	
        	holder.nameColumnIndex = cursor.getColumnIndex("call_name");
        	holder.kindColumnIndex = cursor.getColumnIndex("kind");
        	holder.statusColumnIndex = cursor.getColumnIndex("status");
        	holder.dateColumnIndex = cursor.getColumnIndex("modified");
        	
        	holder.notesColumnIndex = cursor.getColumnIndex("notes");
        	holder.companyColumnIndex = cursor.getColumnIndex("company");
        	
        	holder.callbackNumberColumnIndex = cursor.getColumnIndex("callback_num");
        	holder.callIDColumnIndex = cursor.getColumnIndex("_id");
        	
        	holder.callButton = (ImageButton) view.findViewById(R.id.call_button);
        	// The adapter itself listens to both buttons, and onClick tells them apart by the
        	// content of the tag.
        	holder.callButton.setOnClickListener(this);
        	holder.statusButton = (ImageView) view.findViewById(R.id.call_status);
        	holder.statusButton.setOnClickListener(this);
        	
            view.setTag(holder);
        }
        
        holder.nameView.setText(cursor.getString(holder.nameColumnIndex));
        holder.kindView.setText(cursor.getString(holder.kindColumnIndex));
        holder.notesView.setText(cursor.getString(holder.notesColumnIndex));
        // The callback number is stored as the tag so onClick can pass it on without the cursor.
        holder.callButton.setTag(cursor.getString(holder.callbackNumberColumnIndex));
    	
        // The "modified" column holds epoch milliseconds; both dates are formatted as MM/dd/yy, so
        // equal strings mean the same calendar day.
        long dateInMillis = cursor.getLong(holder.dateColumnIndex);
        Date newDate = new Date(dateInMillis);
        
        String date = Utility.getFormattedDate(newDate, "MM/dd/yy");
        
        String nowDate = Utility.getFormattedDate(new Date(), "MM/dd/yy");
        
        // Calls from today show the time instead of the date
        if (nowDate.equalsIgnoreCase(date)) {
        	// The pattern follows the device's 24-hour setting; a call at 14:05 uses "H:mm   "
        	// when it is on and "h:mm aa" when it is off.
        	if (DateFormat.is24HourFormat(context)) {
        		holder.dateView.setText(Utility.getFormattedDate(newDate, "H:mm   "));
        	} else {
        		holder.dateView.setText(Utility.getFormattedDate(newDate, "h:mm aa"));
        	}
        } else {
        	holder.dateView.setText(date);
        }
        
        // The _id value is put into the status tag so the listener knows which call was tapped.
        holder.callID = cursor.getLong(holder.callIDColumnIndex);
        
        String status = cursor.getString(holder.statusColumnIndex);
        // An empty status counts as Pending and tags the button as, for example, "Pending|17"; a
        // status matching none of the three words leaves the icon and tag from the view's last
        // bind.
        if (status.equalsIgnoreCase("Pending") || status.length() == 0) {
        	holder.statusButton.setImageDrawable(context.getResources().getDrawable(R.drawable.status_none));
        	holder.statusButton.setTag("Pending|" + holder.callID);
        } else if (status.equalsIgnoreCase("Partial")) {
        	holder.statusButton.setImageDrawable(context.getResources().getDrawable(R.drawable.status_partial));
        	holder.statusButton.setTag("Partial|" + holder.callID);
        } else if (status.equalsIgnoreCase("Complete")) {
        	holder.statusButton.setImageDrawable(context.getResources().getDrawable(R.drawable.status_complete));
        	holder.statusButton.setTag("Complete|" + holder.callID);
        }

        // The first row, and any row whose grouping value differs from the row above, shows a
        // header.
        if (isHeaderType(cursor)) {
        	
        	if (headerType == "call_name")
        		holder.headerView.setText(cursor.getString(holder.nameColumnIndex));
        	else if (headerType == "kind")
        		holder.headerView.setText(cursor.getString(holder.kindColumnIndex));
        	else if (headerType == "status")
        		holder.headerView.setText(cursor.getString(holder.statusColumnIndex));
        	else if (headerType == "company")
        		holder.headerView.setText(cursor.getString(holder.companyColumnIndex));
        	else if (headerType == "modified") {
        		// Reuses the same-day check from above, so today's group reads "Today" and other
        		// days read a day name.
        		if (nowDate.equalsIgnoreCase(date)) {
        			holder.headerView.setText("Today");
        		} else {
        			String dayOfWeek = Utility.getFormattedDayForTime(dateInMillis, false);
        			holder.headerView.setText(dayOfWeek);
        		}
        	}
        		
        	// Both views are switched together, and GONE in the other branch hides a header left
        	// on a recycled row.
        	holder.headerView.setVisibility(View.VISIBLE);
        	holder.headerLayout.setVisibility(View.VISIBLE);

        } else {
        	holder.headerView.setVisibility(View.GONE);
        	holder.headerLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Takes effect on the next bind; nothing here asks the list to redraw.
     */
    public void setHeaderType(String _type) {
    	headerType = _type;
    }
    
    // A header is shown when the row's header value differs from the previous row's
    private boolean isHeaderType(Cursor _cursor) {
    	// Moves the cursor to the previous row and back again; the position must be restored
    	// because bindView keeps reading the current row after this returns.
    	int currentPos = _cursor.getPosition();
    	
    	if (currentPos != 0) {
    		_cursor.moveToPosition(currentPos - 1);
    		
    		String prevHeader;
    		// For "modified" the rows are compared by formatted day, not raw milliseconds, so two
    		// calls hours apart on the same day share one header.
    		if (!headerType.equalsIgnoreCase("modified")) {
    			prevHeader = _cursor.getString(_cursor.getColumnIndex(headerType));
    		} else {
    			long dateInMillis = _cursor.getLong(_cursor.getColumnIndex(headerType));
    			prevHeader = Utility.getFormattedDate(new Date(dateInMillis), "MM/dd/yy");
    		}
    		
    		_cursor.moveToPosition(currentPos);
    		
    		String currentHeader;
    		if (!headerType.equalsIgnoreCase("modified")) {
    			currentHeader = _cursor.getString(_cursor.getColumnIndex(headerType));
    		} else {
    			long dateInMillis = _cursor.getLong(_cursor.getColumnIndex(headerType));
    			currentHeader = Utility.getFormattedDate(new Date(dateInMillis), "MM/dd/yy");
    		}
    		
    		// The comparison ignores case, so "Partial" and "partial" fall under one header.
    		if (prevHeader.equalsIgnoreCase(currentHeader))
    			return false;
    		else
    			return true;
    	} else {
    		// Row 0 has no previous row and always gets a header.
    		return true;
    	}
    }

	@Override
	public void onClick(View v) {
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "Callback Number onClick: ");
		}
		
		String tag = (String) v.getTag();
		// The pipe is escaped because split takes a regular expression; "Complete|8" gives
		// "Complete".
		String status = tag.split ("\\|")[0];
		
		// A plain callback number matches none of these words, so it goes to callButtonSelected.
		if (status.equalsIgnoreCase("PENDING") || status.equalsIgnoreCase("PARTIAL") || status.equalsIgnoreCase("COMPLETE")) {
			listener.statusButtonSelected (tag);
		} else {
			listener.callButtonSelected((String)v.getTag());
		}
	}
}
