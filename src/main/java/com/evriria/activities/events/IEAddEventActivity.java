/*
 * Collects a new calendar event from a form, checks it, and hands it to the application's event
 * manager. The start and end date and time live in ten int fields that start at -1 for unset.
 * Button handlers open a date or time picker dialog and record which one in currentPickerType, and
 * onDateSet and onTimeSet read that field to decide whether to fill the start or end values and
 * relabel the matching button. The all-day checkbox zeroes the hours and minutes and hides the
 * time controls. Choosing the Save menu item runs validateAndSave, which builds the event from
 * those fields and the form views, stores it, and finishes the activity.
 */
package com.evriria.activities.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.types.IEEvent;
import com.evriria.utility.Utility;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class IEAddEventActivity extends Activity implements TimePickerDialog.OnTimeSetListener
, DatePickerDialog.OnDateSetListener
{
    /**
     * Holds which of the four picker constants was opened last; both picker dialogs call back into
     * this activity, so onTimeSet and onDateSet use it to tell start from end.
     */
    int currentPickerType;
    /**
     * Must stay a compile-time constant (final with a constant initializer) because
     * onOptionsItemSelected uses it as a switch case label.
     */
    final int SAVE_MENU_ID = Menu.FIRST + 2999;
    public String LOG_TAG = "IEAddEventActivity";

    private int START_TIME_PICKER = 1;
    private int END_TIME_PICKER = 2;
    private int START_DATE_PICKER = 3;
    private int END_DATE_PICKER = 4;

    /**
     * Each start and end field is -1 until a picker or the all-day checkbox sets it, and
     * validateAndSave refuses to save while any is still -1. Months are zero-based, as DatePicker
     * reports them.
     */
    int startHour = -1;
    int startMinute = -1;
    int startYear = -1;
    int startMonth = -1;
    int startDay = -1;

    int endHour = -1;
    int endMinute = -1;
    int endYear = -1;
    int endMonth = -1;
    int endDay = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(IEApplication.PRINT_OUTPUT)
            Log.d(LOG_TAG, "OnCreate");
        setContentView(R.layout.add_event_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Adds the single Save item, shown in the action bar when there is room; its id is what
        // onOptionsItemSelected matches.
        menu.add(Menu.NONE, SAVE_MENU_ID, Menu.NONE, "Save")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        if(IEApplication.PRINT_OUTPUT)
            Log.d(LOG_TAG, "onOptionItemSelected: " + item.getTitle() + " ID: " + item.getItemId());
        // Stays false for any other item so the default handling can run.
        boolean retValue = false;

        switch(item.getItemId())
        {
            case SAVE_MENU_ID:
                validateAndSave();
                retValue = true;
                break;
        }
        return retValue;
    }

    // Handles verifying start and end time are set.
    // Also verifies valid end date > start date.
    private void validateAndSave()
    {
        TextView titleText = (TextView) findViewById(R.id.event_title_text);
        TextView locationText = (TextView) findViewById(R.id.event_location_text);

        final String title = titleText.getText().toString();
        final String location = locationText.getText().toString();

        // Either field alone is enough; an empty title with a location, or the reverse, passes.
        if( (title == null || title.length() == 0) &&
                (location == null || location.length() == 0))
        {
            // We need at least one of these set.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You need to enter at least one title or location.")
                    .setCancelable(false).setPositiveButton("Ok", null );
            AlertDialog alert = builder.create();
            alert.show();
            return; // Bail if neither is set.
        }

        // Verify start and end are set.
        if(startHour == -1 || startMinute == -1 ||
                startYear == -1 || startMonth == -1 || startDay == -1 ||
                endHour == -1 || endMinute == -1 ||
                endYear == -1 || endMonth == -1 || endDay == -1 )
        {
            // An all-day event passes this check with only the two dates picked, since checking
            // the box sets the hours and minutes to 0.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You need to enter both a start and end date.")
                    .setCancelable(false).setPositiveButton("Ok", null );
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            // Check date settings.
            GregorianCalendar startCal = new GregorianCalendar(startYear, startMonth, startDay, startHour, startMinute);
            // GregorianCalendar takes the zero-based month as stored, and both calendars use the
            // device's default time zone.
            GregorianCalendar endCal = new GregorianCalendar(endYear, endMonth, endDay, endHour, endMinute);

            // Equal start and end times pass, since before is strict; this check runs before the
            // all-day adjustment below.
            if(endCal.before(startCal))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Your end time is before your start time.")
                        .setCancelable(false).setPositiveButton("Ok", null );
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }

           CheckBox allDayCheckbox = (CheckBox) findViewById(R.id.allDayCheckBoxAddView);
            if(allDayCheckbox.isChecked())
            {
                // An all-day event ends at midnight after its end date: start and end on the same
                // day with hours 0 gives an end exactly 24 hours after the start.
                endCal.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Sweet we have all the values.
            TextView reminder = (TextView) findViewById(R.id.reminderEditTextView);
            Spinner reminderDropDown = (Spinner) findViewById(R.id.reminderDropDown);
            String reminderStr = reminder.getText().toString();

            // -1 stays as the stored reminder when the box is empty; otherwise the value ends up
            // in seconds.
            int reminderValue = -1;
            if(reminderStr.length() > 0)
            {
                // A number too large for an int is refused like the other fields, before anything
                // is saved.
                try
                {
                    reminderValue = Integer.parseInt(reminderStr);
                }
                catch(NumberFormatException e)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Your reminder is not a valid number.")
                            .setCancelable(false).setPositiveButton("Ok", null );
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }

                // Positions 0, 1 and 2 match the Minutes, Hours and Days entries
                // IEAddEventFragment puts in this spinner; for example 2 with Hours selected gives
                // 2 × 3600 = 7200.
                if(reminderDropDown.getSelectedItemPosition() == 0)
                {   // Minutes
                    reminderValue *= 60;
                }
                else if(reminderDropDown.getSelectedItemPosition() == 1)
                {   // Hours
                    reminderValue *= 60 * 60;
                }
                else
                {   // Days
                    reminderValue *= 60 * 60 * 24;
                }
            }
            if(IEApplication.PRINT_OUTPUT)
                Log.d(LOG_TAG, "reminderValue:" + reminderValue);

            TextView notesView = (TextView) findViewById(R.id.event_notes);
            String notes = notesView.getText().toString();

            if(IEApplication.PRINT_OUTPUT)
                Log.d(LOG_TAG, "reminderValue:" + reminder);

            // Create a new event and store the values.
            IEEvent newEvent = new IEEvent();
            // Both dates use the same pattern, a date followed by the AM/PM marker and a 12-hour
            // time; an all-day event is stored with the day after its picked end date.
            newEvent.setStartDate(Utility.getFormattedDate(startCal.getTime(), "yyyy-MM-dd aa hh:mm:ss"));
            newEvent.setEndDate(Utility.getFormattedDate(endCal.getTime(), "yyyy-MM-dd aa hh:mm:ss"));
            newEvent.setSubject(title);
            newEvent.setLocation(location);
            newEvent.setReminder(reminderValue);
            newEvent.setNotes(notes);
            newEvent.setIsAllDayEvent(allDayCheckbox.isChecked());
            Spinner tzDropDown = (Spinner) findViewById(R.id.tzDropDown);
            if(IEApplication.PRINT_OUTPUT)
                Log.d(LOG_TAG, "TZ: " + tzDropDown.getSelectedItem());

            // The spinner's items are the time zone id strings IEAddEventFragment loads, so the
            // cast to String holds, and the id is stored with the event as text.
            newEvent.setTimeZone((String) tzDropDown.getSelectedItem());
            if(IEApplication.PRINT_OUTPUT)
                Log.d(LOG_TAG, "New Event: " + newEvent.toString());

            // The event manager comes from the application object; finish then closes this screen,
            // so the event is handed off only after every check above has passed.
            IEApplication app = (IEApplication) getApplication();
            app.getEventManagerInstance().addEvent(newEvent);

            finish();
        }
    }

    /**
     * Casts the clicked view to CheckBox, so it expects to be called only from the all-day
     * checkbox. Checking hides both time buttons and the time zone spinner and forces all four
     * hour and minute fields to 0; unchecking shows them again and relabels each time button from
     * its stored values.
     */
    public void allDayClicked(View target)
    {
        if(IEApplication.PRINT_OUTPUT)
            Log.d(LOG_TAG, "allDayClicked");
        CheckBox allDayCheckBox = (CheckBox) target;

        Button startTime = (Button) findViewById(R.id.start_time);
        Button endTime = (Button)  findViewById(R.id.end_time);
        Spinner tzDropDown = (Spinner) findViewById(R.id.tzDropDown);

        if(allDayCheckBox.isChecked())
        {
            if(IEApplication.PRINT_OUTPUT)
                Log.d(LOG_TAG, "Checked");
            startTime.setVisibility(View.GONE);
            endTime.setVisibility(View.GONE);
            // INVISIBLE, unlike GONE, keeps the spinner's space in the layout.
            tzDropDown.setVisibility(View.INVISIBLE);
            // All day events are 0 time to 0 time the next day.
            startHour = 0;
            startMinute = 0;
            endHour = 0;
            endMinute = 0;
        }
        else
        {
            if(IEApplication.PRINT_OUTPUT)
                Log.d(LOG_TAG, "No Checked");
            startTime.setVisibility(View.VISIBLE);
            endTime.setVisibility(View.VISIBLE);
            tzDropDown.setVisibility(View.VISIBLE);

            // After a check and uncheck the hours and minutes are 0, so both buttons read 12:00 AM
            // rather than their earlier text; minutes under 10 get a leading zero, as in 9:05.
            if(startHour != -1 &&
                    startMinute != -1)
            {
                String strMinute = "";
                if(startMinute < 10)
                {
                    strMinute = "0" + startMinute;
                }
                else
                    strMinute = Integer.toString(startMinute);

                String strHour = "";
                if(startHour == 0)
                    strHour = "12";
                else
                {
                    strHour = Integer.toString(startHour);
                }
                startTime.setText(strHour + ":" + strMinute + " " + (startHour >= 12 ? "PM" : "AM"));
            }

            if(endHour != -1 &&
                    endMinute != -1)
            {
                String strMinute = "";
                if(endMinute < 10)
                {
                    strMinute = "0" + endMinute;
                }
                else
                    strMinute = Integer.toString(endMinute);

                String strHour = "";
                if(endHour == 0)
                    strHour = "12";
                else
                {
                    strHour = Integer.toString(endHour);
                }
                endTime.setText(strHour + ":" + strMinute + " " + (endHour >= 12 ? "PM" : "AM"));
            }
        }
    }

    public void startTimeClicked(View target)
    {
        if(IEApplication.PRINT_OUTPUT)
            Log.d(LOG_TAG, "startTimeClicked");
        // Each click builds a fresh dialog fragment; the callback ignores the tag and relies on
        // currentPickerType set just below, which is in place before the user can pick.
        DialogFragment timeFragment = new TimePickerFragment();
        timeFragment.show(getFragmentManager(), "startTimePicker");
        currentPickerType = START_TIME_PICKER;
    }

    public void startDateClicked(View target)
    {
        if(IEApplication.PRINT_OUTPUT)
            Log.d(LOG_TAG, "startTimeClicked");
        DialogFragment dateFragment = new DatePickerFragment();
        dateFragment.show(getFragmentManager(), "startDatePicker");
        currentPickerType = START_DATE_PICKER;
    }

    public void endTimeClicked(View target)
    {
        if(IEApplication.PRINT_OUTPUT)
            Log.d(LOG_TAG, "startTimeClicked");
        DialogFragment timeFragment = new TimePickerFragment();
        timeFragment.show(getFragmentManager(), "endTimePicker");
        currentPickerType = END_TIME_PICKER;
    }

    public void endDateClicked(View target)
    {
        if(IEApplication.PRINT_OUTPUT)
            Log.d(LOG_TAG, "startTimeClicked");
        DialogFragment dateFragment = new DatePickerFragment();
        dateFragment.show(getFragmentManager(), "endDatePicker");
        currentPickerType = END_DATE_PICKER;
    }

    // TIMEPICKER CALLBACKS
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        if(IEApplication.PRINT_OUTPUT)
        Log.d(LOG_TAG, "onTimeSet: " + hourOfDay + " " + minute + " " + view.getTag());

        if(currentPickerType == START_TIME_PICKER)
        {
            startHour = hourOfDay;
            startMinute = minute;
            Button button = (Button) findViewById(R.id.start_time);
            // The 24-hour label is the raw hour, as in 9:05 or 21:05. The 12-hour branch converts
            // the parameter after the field was already stored in 24-hour form: 0 becomes 12 AM,
            // 12 stays 12 PM, 15 becomes 3 PM.
            if (DateFormat.is24HourFormat(this))
            {
                button.setText(hourOfDay + ":" + (minute < 10 ? "0" + minute : minute));
            }
            else
            {
                boolean isPM = false;
                if (hourOfDay > 12)
                {
                    hourOfDay -= 12;
                    isPM = true;
                }
                else if (hourOfDay == 12)
                {
                    isPM = true;
                }
                else if (hourOfDay == 0)
                    hourOfDay = 12;
                button.setText(hourOfDay + ":" + (minute < 10 ? "0" + minute : minute) + " " + (isPM ? "PM" : "AM"));
            }
        }
        else if(currentPickerType == END_TIME_PICKER)
        {
            // Same labelling as the start branch, writing the end fields and the end time button.
            endHour = hourOfDay;
            endMinute = minute;
            final Button button = (Button) findViewById(R.id.end_time);
            if (DateFormat.is24HourFormat(this))
            {
                button.setText(hourOfDay + ":" + (minute < 10 ? "0" + minute : minute));
            }
            else
            {
                boolean isPM = false;
                if (hourOfDay > 12)
                {
                    hourOfDay -= 12;
                    isPM = true;
                }
                else if (hourOfDay == 12)
                {
                    isPM = true;
                }
                else if (hourOfDay == 0)
                    hourOfDay = 12;
                button.setText(hourOfDay + ":" + (minute < 10 ? "0" + minute : minute) + " " + (isPM ? "PM" : "AM"));
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        if(IEApplication.PRINT_OUTPUT)
            Log.d(LOG_TAG, "Date Set Tag: " + year + " " + month + " " + day + " " + (String)view.getTag());

        // Any other recorded picker type, such as a time picker, leaves all fields unchanged.
        if(currentPickerType == START_DATE_PICKER)
        {
            startYear = year;
            startMonth = month;
            startDay = day;

            Button button = (Button) findViewById(R.id.start_date);
            // The leading month + 1 is integer addition before string concatenation, turning the
            // zero-based month into a one-based label: month 11 and day 31 show as 12/31/ followed
            // by the year.
            button.setText(month + 1 + "/" + day + "/" + year);
        }
        else if(currentPickerType == END_DATE_PICKER)
        {
            endYear = year;
            endMonth = month;
            endDay = day;

            Button button = (Button) findViewById(R.id.end_date);
            button.setText(month + 1 + "/" + day + "/" + year);
        }
    }

    // END TIMEPICKER CALLBACKS

    //Static inner classes for DatePicker and Timepicker Dialogs
    public static class DatePickerFragment extends DialogFragment
    {
        /**
         * The host activity, cast once it attaches; the dialog reports the picked date straight to
         * it. The class is static so the framework can recreate it without an outer instance.
         */
        private DatePickerDialog.OnDateSetListener listener;
        private String LOG_TAG = "DatePickerFragment";

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);

            try
            {
                // Rethrows a ClassCastException naming the activity when it does not implement the
                // listener, failing at attach time rather than when a date is picked.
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
            // The dialog opens on today's date every time, not on a previously picked start or end
            // date.
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            if(IEApplication.PRINT_OUTPUT)
                Log.d(LOG_TAG, "TAG: " + this.getTag());

            return new DatePickerDialog(getActivity(), listener, year, month, day);
        }

    }

    public static class TimePickerFragment extends DialogFragment
    {
        /**
         * Filled by the same attach-time cast as DatePickerFragment, for the time listener.
         */
        private TimePickerDialog.OnTimeSetListener listener;

        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);

            try
            {
                listener = (TimePickerDialog.OnTimeSetListener) activity;
            }
            catch(ClassCastException e)
            {
                throw new ClassCastException(activity.toString() + " must implement OnTimeSetListener");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Get current time.
            final Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            // Opens on the current hour and minute and follows the device's 12- or 24-hour
            // setting, the same setting onTimeSet checks when labelling the button.
            return new TimePickerDialog(getActivity(), listener, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }
    }

}
