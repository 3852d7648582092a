/*
 * Activity that shows the add-call layout and passes date and time picker results to the
 * IEAddOrEditCallFragment with the id add_call_fragment.
 */
package com.evriria.activities.calls;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.evriria.IEApplication;
import com.evriria.R;

public class IEAddCallActivity extends Activity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	
	private String LOG_TAG = IEAddCallActivity.class.getSimpleName();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "OnCreate");
		}
		
		setContentView(R.layout.add_call_view);
    }

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
		// The fragment is looked up on each callback rather than kept in a field; this needs the
		// layout set in onCreate to contain it.
		IEAddOrEditCallFragment callFrag = (IEAddOrEditCallFragment) getFragmentManager().findFragmentById(R.id.add_call_fragment);
		// monthOfYear is zero-based, as DatePickerDialog reports it, and is passed on unchanged.
		callFrag.setDate(year, monthOfYear, dayOfMonth);
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		IEAddOrEditCallFragment callFrag = (IEAddOrEditCallFragment) getFragmentManager().findFragmentById(R.id.add_call_fragment);
		callFrag.setTime(hourOfDay, minute);
	}
}
