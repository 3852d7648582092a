package com.evriria.dialogs;

import java.util.Calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Date picker dialog that reports the chosen date to its hosting activity's onDateSet.
 */
public class DatePickerFragment extends DialogFragment
{
	private DatePickerDialog.OnDateSetListener listener;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try
		{
			listener = (DatePickerDialog.OnDateSetListener)activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement OnDateSetListener");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		return new DatePickerDialog(getActivity(), listener, year, month, day);
	}
}
