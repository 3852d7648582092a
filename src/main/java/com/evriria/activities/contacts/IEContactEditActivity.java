/*
 * Shows the contact_edit_view layout when created; beyond setting it, the activity holds no state
 * and handles no input itself.
 */
package com.evriria.activities.contacts;

import android.app.Activity;
import android.os.Bundle;

import com.evriria.R;

public class IEContactEditActivity extends Activity {

	/**
	 * This class is for editing a contact that already exists
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_edit_view);
	}
	
	
	
}
