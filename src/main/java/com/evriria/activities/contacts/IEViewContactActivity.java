package com.evriria.activities.contacts;

import android.app.Activity;
import android.os.Bundle;

import com.evriria.R;

/**
 * Will be the main activity for viewing a contact
 */
public class IEViewContactActivity extends Activity
{
	// This is just for debugging
	private String LOG_TAG = "IEViewContactActivity"; 	
	
	/**
	 * Only sets the layout; this activity reads no intent extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_contact_view);
	}
}
