/*
 * Renders each contact row by inflating the given row layout and writing the cursor's SYNC1 column
 * into the contact_name view. The base adapter binds the from/to columns first, then bindView sets
 * the same text again through a cached holder.
 */
package com.evriria.activities.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evriria.R;

public class ContactListCursorAdapter extends SimpleCursorAdapter {

	private String LOG_TAG = "ContactListCursorAdapter";
	
	private Context context;
	private final LayoutInflater inflater;
	int viewLayout;

	public ContactListCursorAdapter(Context _context, int _layout, Cursor _cursor, String[] _from, int[] _to, int _flags) {
		
		super(_context, _layout, _cursor, _from, _to, _flags);
		this.context = _context;
		this.inflater = LayoutInflater.from(context);
		this.viewLayout = _layout;
	}

	@Override
	public View newView(Context _context, Cursor _cursor, ViewGroup parent) {
		
		// attachToRoot is false because the ListView adds the row itself; parent still supplies
		// the layout params for the inflated root.
		return inflater.inflate(viewLayout, parent, false);
	}

	@Override
	public void bindView(View _view, Context _context, Cursor _cursor) {
		super.bindView(_view, _context, _cursor);

		// The holder is kept as the view's tag, so a recycled row skips findViewById.
		ViewHolder holder = (ViewHolder) _view.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.nameView = (TextView) _view.findViewById(R.id.contact_name);
			_view.setTag(holder);
		}

		//we are getting the name from the sync1 field of raw contacts
		holder.nameView.setText(_cursor.getString(_cursor.getColumnIndex(ContactsContract.RawContacts.SYNC1)));

	}

	static class ViewHolder {
		public TextView nameView;
	}


}
