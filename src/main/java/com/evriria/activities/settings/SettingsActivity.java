package com.evriria.activities.settings;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the SettingsFragment, opened from the main screen's Settings item and the licence alert.
 */
public class SettingsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}
}
