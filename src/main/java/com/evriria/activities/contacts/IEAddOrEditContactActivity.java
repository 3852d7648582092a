/*
 * Shows the add_or_edit_contact_view layout when created; the activity adds no other state, input
 * handling or callbacks of its own.
 */
package com.evriria.activities.contacts;

import android.app.Activity;
import android.os.Bundle;

import com.evriria.R;

public class IEAddOrEditContactActivity extends Activity {
	
	private String LOG_TAG = "IEAddOrEditContactActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_or_edit_contact_view);
	}

}
