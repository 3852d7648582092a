/*
 * Hosts the event detail layout and relays picker results: time and date dialogs report to this
 * activity, which passes the chosen values to the IEViewEventFragment in that layout. The
 * launching intent's data URI is only logged here.
 */
package com.evriria.activities.events;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.evriria.IEApplication;
import com.evriria.R;

public class IEViewEventActivity extends Activity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

	public String LOG_TAG = "IEViewEventActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (IEApplication.PRINT_OUTPUT)
	    	Log.d(LOG_TAG,"OnCreate");
		
		setContentView(R.layout.view_event_view);
	
		Intent launchingIntent = getIntent();
		
		if (IEApplication.PRINT_OUTPUT)
	    	Log.d(LOG_TAG,"URI: " + launchingIntent.getDataString());
	}



	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onTimeSet: " + view.getTag());
		
		// The fragment must be in view_event_view under this id; if it is not, the lookup returns
		// null and the call below throws.
		IEViewEventFragment viewEventFrag = (IEViewEventFragment) getFragmentManager()
				.findFragmentById(R.id.view_event_fragment);

		viewEventFrag.setTime(hourOfDay, minute);
		
	}



	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onDateSet: " + view.getTag());
		
		IEViewEventFragment viewEventFrag = (IEViewEventFragment) getFragmentManager()
				.findFragmentById(R.id.view_event_fragment);
		
		// month comes straight from the DatePicker and is zero-based, so January arrives as 0.
		viewEventFrag.setDate(year, month, day);
	}

}
