/*
 * Shows one calendar event read through the content resolver, and lets the user switch into
 * editing it and save it back through the application's event manager. The event URI comes from
 * the launching intent or from setURI, and onResume loads it with populateEventFields, which fills
 * the views and the two calendars startCal and endCal. The Edit and Save menu items toggle the
 * editing flag and the views' enabled state, and invalidateOptionsMenu makes onPrepareOptionsMenu
 * swap which of the two items shows. The date and time buttons open the nested picker dialogs,
 * whose listener is the host activity, while setTime and setDate apply a picked value to the
 * calendar that currentPickerType names. validateAndSave checks the fields, builds a new IEEvent
 * from the views and calendars, and passes it to updateEvent.
 */
package com.evriria.activities.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.types.IEEvent;
import com.evriria.utility.Utility;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class IEViewEventFragment extends Fragment implements View.OnClickListener{

    private String LOG_TAG = "IEViewEventFragment";
    /**
     * Taken from the launching intent's data in onActivityCreated when present, otherwise only
     * from setURI. Its last path segment must be numeric, because validateAndSave parses it as an
     * int for the Android event id.
     */
    private Uri eventURI = null;

    /**
     * True when the activity shows a visible details frame. In that case the action bar title is
     * left alone and a save does not finish the activity.
     */
    private boolean isDualPane = false;

    private TextView title;
    private TextView location;
    private ImageButton locationMapButton;
    private TextView notes;
    private Button startTime;
    private Button startDate;
    private Button endTime;
    private Button endDate;
    private CheckBox allDayCheckBox;
    private Spinner tzDropDown;
    private Spinner reminderDropDown;
    private TextView reminder;
    /**
     * Record id of the loaded event, kept only so that validateAndSave can write it into the event
     * it saves.
     */
    private int recID;
    /**
     * Chooses between the Edit and Save items in onPrepareOptionsMenu. The menu handler sets it,
     * and each newly built view clears it.
     */
    private boolean editing;

    /**
     * Both calendars stay null until populateEventFields finds a row. onClick's all-day branch,
     * setTime, setDate and validateAndSave read them with no null check, so an event must be
     * loaded first. They hold the shown times, and the pickers change them in place.
     */
    private GregorianCalendar startCal;
    private GregorianCalendar endCal;

    /**
     * Used both to add this fragment's own menu items and to remove them again.
     */
    final int EDIT_MENU_ID = 3001;
    final int SAVE_MENU_ID = 3002;
    /**
     * The four picker types are distinct values. The default 0 of currentPickerType matches none
     * of them, so a picker result that arrives before any button tap changes nothing.
     */
    private int START_TIME_PICKER = 1;
    private int END_TIME_PICKER = 2;
    private int START_DATE_PICKER = 3;
    private int END_DATE_PICKER = 4;
    /**
     * Set by onClick when a picker opens, and read by setTime and setDate to choose the target
     * calendar and button. Nothing clears it after use.
     */
    int currentPickerType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "onCreate");

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);

        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "onCreateView");

        View view = inflater.inflate(R.layout.view_event_fragment_view, container, false);


        // A newly built view always starts in viewing mode, and the controls below are created
        // locked to match.
        editing = false;

        title = (TextView)view.findViewById(R.id.view_event_title);
        // Not focusable, so the text can't be edited until Edit makes it focusable in touch mode.
        title.setFocusable(false);

        location = (TextView)view.findViewById(R.id.view_event_location);
        location.setFocusable(false);

        locationMapButton = (ImageButton)view.findViewById(R.id.locationMapButton);
        locationMapButton.setOnClickListener(this);

        notes = (TextView)view.findViewById(R.id.view_event_notes);
        notes.setFocusable(false);

        startTime = (Button)view.findViewById(R.id.startTimeButton);
        startTime.setOnClickListener(this);
        // The date and time buttons keep their click listener but stay disabled until Edit.
        startTime.setEnabled(false);

        startDate = (Button)view.findViewById(R.id.startDateButton);
        startDate.setOnClickListener(this);
        startDate.setEnabled(false);

        endTime = (Button)view.findViewById(R.id.endTimeButton);
        endTime.setOnClickListener(this);
        endTime.setEnabled(false);

        endDate = (Button)view.findViewById(R.id.endDateButton);
        endDate.setOnClickListener(this);
        endDate.setEnabled(false);

        allDayCheckBox = (CheckBox)view.findViewById(R.id.allDayCheckBox);
        allDayCheckBox.setOnClickListener(this);
        allDayCheckBox.setFocusable(false);
        allDayCheckBox.setEnabled(false);

        tzDropDown = (Spinner) view.findViewById(R.id.tzDropDownView);

        // Preselects the device's default zone if its id is in the resource list. The loop has no
        // break, so with duplicate ids the last match wins. With no match the spinner keeps its
        // first entry.
        String ids[] = getActivity().getResources().getStringArray(R.array.timezones_array);
        int currentTZPosition = -1;
        String currentTZ = TimeZone.getDefault().getID();

        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "ids count:" + ids.length + " " + currentTZ);

        for ( int i = 0; i < ids.length; i++){
            if ( currentTZ.equalsIgnoreCase(ids[i]) ) {
                currentTZPosition = i;
            }
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
                android.R.layout.simple_spinner_item, ids);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tzDropDown.setAdapter(adapter);
        if ( currentTZPosition >=0 )
            tzDropDown.setSelection(currentTZPosition);
        tzDropDown.setEnabled(false);

        reminderDropDown = (Spinner) view.findViewById(R.id.reminderDropDown);
        // The unit order is a contract: populateEventFields and validateAndSave read spinner
        // positions 0, 1 and 2 as minutes, hours and days.
        String reminders[] = new String[]{
                "Minutes", "Hours", "Days"
        };
        ArrayAdapter<CharSequence> reminderAdapter = new ArrayAdapter<CharSequence>(getActivity(),
                android.R.layout.simple_spinner_item, reminders);
        reminderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reminderDropDown.setAdapter(reminderAdapter);
        reminderDropDown.setEnabled(false);
        reminderDropDown.setFocusable(false);

        reminder = (TextView) view.findViewById(R.id.reminderEditTextView);
        reminder.setEnabled(false);
        reminder.setFocusable(false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "onActivityCreated");

        // Intent data replaces any URI given earlier by setURI. With no data, the earlier value
        // stays.
        Intent launchingIntent = getActivity().getIntent();
        if ( launchingIntent.getData() != null )
            eventURI = launchingIntent.getData();

        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "eventURI: " + eventURI.toString());

        View detailsFrame = getActivity().findViewById(R.id.details);
        // Worked out from the activity layout each time the activity is created, so it follows
        // layout changes such as rotation.
        isDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "isDualPane: " + isDualPane);
    }

    @Override
    public void onPause(){
        super.onPause();
        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "onPause");
    }

    @Override
    public void onResume(){
        super.onResume();

        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "onResume");

        // Reloads on every resume, which overwrites anything typed but not yet saved.
        if ( eventURI != null ){
            populateEventFields(eventURI);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);

        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "onCreateOptionMenu");

        // The first Edit item. onPrepareOptionsMenu removes it and adds Edit or Save again
        // according to the editing flag.
        menu.add(0, EDIT_MENU_ID, 0, "Edit").setIcon(R.drawable.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "onOptionItemSelected: " + item.getTitle() + " ID: " + item.getItemId());

        if ( item.getItemId() == EDIT_MENU_ID ){
            if ( IEApplication.PRINT_OUTPUT )
                Log.d(LOG_TAG, "Edit Selected");

            // Edit unlocks the text fields, the all-day box, the date and time buttons, the zone
            // spinner and the reminder. The map button is disabled while editing.
            editing = true;

            title.setFocusableInTouchMode(true);
            location.setFocusableInTouchMode(true);
            notes.setFocusableInTouchMode(true);
            allDayCheckBox.setEnabled(true);
            startTime.setEnabled(true);
            startDate.setEnabled(true);
            endTime.setEnabled(true);
            endDate.setEnabled(true);
            locationMapButton.setEnabled(false);
            tzDropDown.setEnabled(true);
            reminder.setEnabled(true);
            reminder.setFocusableInTouchMode(true);
            reminderDropDown.setEnabled(true);
            reminderDropDown.setFocusable(true);
        }else if ( item.getItemId() == SAVE_MENU_ID ){

            // Save locks every control and clears editing before validateAndSave runs. If
            // validation then shows an alert, the fields are already locked, and Edit must be
            // tapped again to correct them.
            editing = false;
            title.setFocusable(false);
            location.setFocusable(false);
            notes.setFocusable(false);
            allDayCheckBox.setEnabled(false);
            startTime.setEnabled(false);
            startDate.setEnabled(false);
            endTime.setEnabled(false);
            endDate.setEnabled(false);
            locationMapButton.setEnabled(true);
            tzDropDown.setEnabled(false);
            reminder.setEnabled(false);
            reminder.setFocusable(false);
            reminderDropDown.setEnabled(false);
            reminderDropDown.setFocusable(false);

            validateAndSave();
        }

        // Triggers onPrepareOptionsMenu, so the Edit or Save item matches the new editing flag.
        getActivity().invalidateOptionsMenu();

        // Returns true for any item id, so the selection counts as handled.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);

        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "onPrepareOptionMenu");

        // Only this fragment's own items are rebuilt, so in dual pane the activity's and the list's
        // items stay. Otherwise Edit, which onCreateOptionsMenu also adds with the same id, and Save
        // would pile up.
        menu.removeItem(EDIT_MENU_ID);
        menu.removeItem(SAVE_MENU_ID);

        if ( !editing ) {
            menu.add(0, EDIT_MENU_ID, 0, "Edit").setIcon(R.drawable.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        else {
            menu.add(0, SAVE_MENU_ID, 0, "Save").setIcon(R.drawable.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    public void populateEventFields(Uri _eventUri){

        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "populateEventFields");

        // createEventFromCursor reads these columns. Only the first row is used, and the cursor is
        // closed whether or not a row was found.
        String[] projection = new String[] {
                "title", "eventLocation", "dtstart", "dtend", "allDay",
                "sync_data1", "_sync_id", "eventTimezone", "sync_data3"
        };

        Cursor c = getActivity().getContentResolver().query(_eventUri, projection, null, null, null);

        if ( c != null ){

            if ( IEApplication.PRINT_OUTPUT )
                Log.d(LOG_TAG, "cursor not null");

            // With no row, the views and calendars keep their earlier contents.
            if ( c.moveToFirst() ) {

                if ( IEApplication.PRINT_OUTPUT )
                    Log.d(LOG_TAG, "move to first");

                IEApplication app = (IEApplication) getActivity().getApplication();
                IEEvent eventToView = app.getEventManagerInstance().createEventFromCursor(c);

                if ( IEApplication.PRINT_OUTPUT )
                    Log.d(LOG_TAG, "eventToView: " + eventToView.toString());

                recID = eventToView.getRecID();
                title.setText(eventToView.getSubject());

                // The action bar title is replaced only in single pane and only for a non-empty
                // subject.
                if ( eventToView.getSubject().length() > 0 && !isDualPane){
                    if ( IEApplication.PRINT_OUTPUT )
                        Log.d(LOG_TAG, "Setting Title");
                    getActivity().getActionBar().setTitle(eventToView.getSubject());
                }
                location.setText(eventToView.getLocation());
                notes.setText(eventToView.getNotes());

                if ( IEApplication.PRINT_OUTPUT )
                    Log.d(LOG_TAG, "Getting Dates");

                String aDate = eventToView.getStartDate();
                startCal = new GregorianCalendar();
                // validateAndSave formats dates with the same pattern, so loaded and saved strings
                // round-trip through it.
                long startTimeMillis = Utility.getMillisForDateString(aDate, "yyyy-MM-dd aa hh:mm:ss");
                startCal.setTimeInMillis(startTimeMillis);

                aDate = eventToView.getEndDate();
                endCal = new GregorianCalendar();
                long endTimeMillis = Utility.getMillisForDateString(aDate, "yyyy-MM-dd aa hh:mm:ss");
                endCal.setTimeInMillis(endTimeMillis);

                if ( IEApplication.PRINT_OUTPUT )
                    Log.d(LOG_TAG, "setting date str");

                // Calendar.MONTH counts from 0, so 1 is added: MONTH 0 and day 5 show as 1/5
                // followed by the year. setDate builds this month/day/year text the same way.
                String startDateStr = (startCal.get(Calendar.MONTH) + 1) + "/" + startCal.get(Calendar.DAY_OF_MONTH) + "/" + startCal.get(Calendar.YEAR);
                startDate.setText(startDateStr);

                if ( eventToView.isAllDayEvent() ){
                    // Shows the last day of an all-day event rather than the stored end day.
                    // validateAndSave reverses this with add(+1), so the two must change together.
                    endCal.add(Calendar.DAY_OF_MONTH, -1);
                }

                String endDateStr = (endCal.get(Calendar.MONTH) + 1) + "/" + endCal.get(Calendar.DAY_OF_MONTH) + "/" + endCal.get(Calendar.YEAR);
                endDate.setText(endDateStr);

                if ( IEApplication.PRINT_OUTPUT )
                    Log.d(LOG_TAG, "endDateStr: " + endDateStr + " startDateStr: " + startDateStr);

                // Times follow the device's 24-hour setting. In 24-hour mode the hour is not
                // padded and minutes below 10 get a leading zero, so 9:05 shows as 9:05 and 21:30
                // as 21:30.
                if ( DateFormat.is24HourFormat(getActivity()) ) {

                    String strMinute;
                    int minute = startCal.get(Calendar.MINUTE);
                    if ( minute < 10 )
                        strMinute = "0" + minute;
                    else
                        strMinute = Integer.toString(minute);

                    int hour = startCal.get(Calendar.HOUR_OF_DAY);
                    startTime.setText(hour + ":" + strMinute);

                    minute = endCal.get(Calendar.MINUTE);
                    if ( minute < 10 )
                        strMinute = "0" + minute;
                    else
                        strMinute = Integer.toString(minute);

                    hour = endCal.get(Calendar.HOUR_OF_DAY);

                    endTime.setText(hour + ":" + strMinute);
                }
                else {

                    // In 12-hour mode Calendar.HOUR runs from 0 to 11, and 0 is shown as 12. For
                    // example, 00:05 shows as 12:05 AM and 13:07 as 1:07 PM.
                    String strMinute;
                    int minute = startCal.get(Calendar.MINUTE);
                    if ( minute < 10 )
                        strMinute = "0" + minute;
                    else
                        strMinute = Integer.toString(minute);

                    String startStrHour;
                    int hour = startCal.get(Calendar.HOUR);
                    if ( hour == 0 )
                        startStrHour = "12";
                    else
                        startStrHour = Integer.toString(hour);

                    startTime.setText(startStrHour + ":" + strMinute + " " + (startCal.get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM"));

                    minute = endCal.get(Calendar.MINUTE);
                    if ( minute < 10 )
                        strMinute = "0" + minute;
                    else
                        strMinute = Integer.toString(minute);

                    String endStrHour;
                    hour = endCal.get(Calendar.HOUR);
                    if ( hour == 0 )
                        endStrHour = "12";
                    else
                        endStrHour = Integer.toString(hour);

                    endTime.setText(endStrHour + ":" + strMinute + " " + (endCal.get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM"));
                }

                // Hides the time buttons for all-day events. The calendars keep whatever time was
                // parsed.
                if ( eventToView.isAllDayEvent() ){
                    startTime.setVisibility(View.GONE);
                    endTime.setVisibility(View.GONE);
                    allDayCheckBox.setChecked(true);
                }
                else {
                    // A reused dual-pane fragment may still hold an all-day event's state.
                    startTime.setVisibility(View.VISIBLE);
                    endTime.setVisibility(View.VISIBLE);
                    allDayCheckBox.setChecked(false);
                }

                // Selects the event's stored zone with the same last-match loop as onCreateView.
                // If the zone is not listed, the spinner keeps its earlier selection, and that is
                // the zone validateAndSave will store.
                String ids[] = getActivity().getResources().getStringArray(R.array.timezones_array);
                int currentTZPosition = -1;
                String currentTZ = eventToView.getTimeZone();

                if ( IEApplication.PRINT_OUTPUT )
                    Log.d(LOG_TAG, "ids count:" + ids.length + " " + currentTZ);

                for ( int i = 0; i < ids.length; i++){
                    if ( currentTZ.equalsIgnoreCase(ids[i]) ) {
                        currentTZPosition = i;
                    }
                }

                if ( currentTZPosition >=0 )
                    tzDropDown.setSelection(currentTZPosition);

                // The stored reminder is in seconds and is shown in the largest unit that fits
                // below the next one, with integer division. For example, 5400 seconds shows as 1
                // Hours, so the extra 30 minutes are not shown. Spinner positions 0, 1 and 2 must
                // match the Minutes, Hours and Days order in onCreateView. No reminder (-1) empties
                // the field, so saving keeps -1.
                if ( eventToView.getReminder() >= 0 && eventToView.getReminder() < 3600 ){
                    int reminderValue = eventToView.getReminder()/60;
                    reminder.setText("" + reminderValue);
                    reminderDropDown.setSelection(0);
                }else if( eventToView.getReminder() >= 3600 && eventToView.getReminder() < 86400 ){
                    int reminderValue = eventToView.getReminder()/3600;
                    reminder.setText("" + reminderValue);
                    reminderDropDown.setSelection(1);
                }else if( eventToView.getReminder() >= 86400 ){
                    int reminderValue = eventToView.getReminder()/86400;
                    reminder.setText("" + reminderValue);
                    reminderDropDown.setSelection(2);
                }else{
                    reminder.setText("");
                }

            }
            c.close();
        }
    }

    @Override
    public void onClick(View target) {

        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "startTimeClicked: " + target.getId());

        // Each picker is shown from the activity's fragment manager under its own tag.
        // currentPickerType is set right after show, which is still before the user can pick a
        // value, because show only commits a transaction that runs later.
        if ( target.getId() == R.id.startTimeButton ){
            if ( IEApplication.PRINT_OUTPUT )
                Log.d(LOG_TAG, "startButton Pressed");

            DialogFragment timeFragment = new TimePickerFragment();
            timeFragment.show(getActivity().getFragmentManager(), "startTimePicker");
            currentPickerType = START_TIME_PICKER;
        }
        else if ( target.getId() == R.id.startDateButton ){
            if ( IEApplication.PRINT_OUTPUT )
                Log.d(LOG_TAG, "startDate Button Pressed");

            DialogFragment dateFragment = new DatePickerFragment();
            dateFragment.show(getActivity().getFragmentManager(), "startDatePicker");
            currentPickerType = START_DATE_PICKER;
        }
        else if ( target.getId() == R.id.endTimeButton ) {
            DialogFragment timeFragment = new TimePickerFragment();
            timeFragment.show(getActivity().getFragmentManager(), "endTimePicker");
            currentPickerType = END_TIME_PICKER;
        }
        else if ( target.getId() == R.id.endDateButton ) {
            DialogFragment dateFragment = new DatePickerFragment();
            dateFragment.show(getActivity().getFragmentManager(), "endDatePicker");
            currentPickerType = END_DATE_PICKER;
        }
        else if ( target.getId() == R.id.allDayCheckBox ){

            if ( IEApplication.PRINT_OUTPUT )
                Log.d(LOG_TAG, "allDayClicked");

            // Checking all-day sets both calendars to midnight and leaves their seconds as they
            // were. Unchecking does not bring back the old times, so after a check and an uncheck
            // the buttons show 0:00 or 12:00 AM.
            if ( allDayCheckBox.isChecked() ){
                if ( IEApplication.PRINT_OUTPUT )
                    Log.d(LOG_TAG, "Checked");

                startTime.setVisibility(View.GONE);
                endTime.setVisibility(View.GONE);
                startCal.set(Calendar.HOUR_OF_DAY, 0);
                startCal.set(Calendar.MINUTE, 0);
                endCal.set(Calendar.HOUR_OF_DAY, 0);
                endCal.set(Calendar.MINUTE, 0);

            }
            else{

                if ( IEApplication.PRINT_OUTPUT )
                    Log.d(LOG_TAG, "No Checked");

                startTime.setVisibility(View.VISIBLE);
                endTime.setVisibility(View.VISIBLE);

                // The text follows the same 24-hour and 12-hour rules as in populateEventFields.
                if ( DateFormat.is24HourFormat(getActivity()) ) {

                    String strMinute;
                    int minute = startCal.get(Calendar.MINUTE);
                    if ( minute < 10 )
                        strMinute = "0" + minute;
                    else
                        strMinute = Integer.toString(minute);

                    int hour = startCal.get(Calendar.HOUR_OF_DAY);
                    startTime.setText(hour + ":" + strMinute);

                    minute = endCal.get(Calendar.MINUTE);
                    if ( minute < 10 )
                        strMinute = "0" + minute;
                    else
                        strMinute = Integer.toString(minute);

                    hour = endCal.get(Calendar.HOUR_OF_DAY);

                    endTime.setText(hour + ":" + strMinute);
                }
                else {

                    String strMinute;
                    int minute = startCal.get(Calendar.MINUTE);
                    int hour = startCal.get(Calendar.HOUR);

                    if ( minute < 10 )
                        strMinute = "0" + minute;
                    else
                        strMinute = Integer.toString(minute);

                    String strHour;
                    if ( hour == 0 )
                        strHour = "12";
                    else
                        strHour = Integer.toString(hour);

                    startTime.setText(strHour + ":" + strMinute + " " + (startCal.get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM"));

                    minute = endCal.get(Calendar.MINUTE);
                    hour = endCal.get(Calendar.HOUR);
                    if ( minute < 10 )
                        strMinute = "0" + minute;
                    else
                        strMinute = Integer.toString(minute);

                    if ( hour == 0 )
                        strHour = "12";
                    else
                        strHour = Integer.toString(hour);

                    endTime.setText(strHour + ":" + strMinute + " " + (endCal.get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM"));
                }
            }
        }
        else if ( target.getId() == R.id.locationMapButton ){
            // Phone-number parts are removed from the typed location before it becomes the query
            // of a geo URI with 0,0 coordinates. The intent opens whatever app handles geo URIs,
            // and startActivity throws ActivityNotFoundException if no app does.
            String parsedLocation = parseLocation(location.getText().toString());
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:0,0?q=" + parsedLocation));
            startActivity(intent);
        }
    }

    /**
     * Applies a picked hour of day and minute to the calendar chosen by the last picker tap, then
     * refreshes that button's text. The date part is not touched, and a date picker type makes the
     * call do nothing.
     */
    public void setTime(int _hourOfDay, int _minute){

        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "hour: " + _hourOfDay + " minute: " + _minute + " pickerType:" + currentPickerType);

        if ( currentPickerType == START_TIME_PICKER ) {

            // Setting HOUR_OF_DAY also moves HOUR and AM_PM, so a picked 15 reads back as HOUR 3,
            // PM.
            startCal.set(Calendar.HOUR_OF_DAY, _hourOfDay);
            startCal.set(Calendar.MINUTE, _minute);

            if ( IEApplication.PRINT_OUTPUT )
                Log.d(LOG_TAG, "AM?PM:" + startCal.get(Calendar.AM_PM));

            if ( DateFormat.is24HourFormat(getActivity()) ) {

                String strMinute;
                int minute = startCal.get(Calendar.MINUTE);
                if ( minute < 10 )
                    strMinute = "0" + minute;
                else
                    strMinute = Integer.toString(minute);

                int hour = startCal.get(Calendar.HOUR_OF_DAY);
                startTime.setText(hour + ":" + strMinute);

            }
            else {

                String strMinute;
                int minute = startCal.get(Calendar.MINUTE);
                int hour = startCal.get(Calendar.HOUR);

                if ( minute < 10 )
                    strMinute = "0" + minute;
                else
                    strMinute = Integer.toString(minute);

                String strHour;
                if ( hour == 0 )
                    strHour = "12";
                else
                    strHour = Integer.toString(hour);

                startTime.setText(strHour + ":" + strMinute + " " + (startCal.get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM"));
            }
        }
        else if ( currentPickerType == END_TIME_PICKER ){

            endCal.set(Calendar.HOUR_OF_DAY, _hourOfDay);
            endCal.set(Calendar.MINUTE, _minute);

            if ( DateFormat.is24HourFormat(getActivity()) ) {

                String strMinute;
                int minute = endCal.get(Calendar.MINUTE);
                if ( minute < 10 )
                    strMinute = "0" + minute;
                else
                    strMinute = Integer.toString(minute);

                int hour = endCal.get(Calendar.HOUR_OF_DAY);
                endTime.setText(hour + ":" + strMinute);

            }
            else {

                String strMinute;
                int minute = endCal.get(Calendar.MINUTE);
                int hour = endCal.get(Calendar.HOUR);

                if ( minute < 10 )
                    strMinute = "0" + minute;
                else
                    strMinute = Integer.toString(minute);

                String strHour;
                if ( hour == 0 )
                    strHour = "12";
                else
                    strHour = Integer.toString(hour);

                endTime.setText(strHour + ":" + strMinute + " " + (endCal.get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM"));
            }
        }
    }

    /**
     * The month is zero-based like Calendar.MONTH, so _month 11 shows as 12 in the button text.
     * Only the calendar named by currentPickerType changes, and its time of day stays.
     */
    public void setDate(int _year, int _month, int _day) {

        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "Year: " + _year + " month: " + _month + " day: " + _day);

        if ( currentPickerType == START_DATE_PICKER ){
            startCal.set(Calendar.YEAR, _year);
            startCal.set(Calendar.MONTH, _month);
            startCal.set(Calendar.DAY_OF_MONTH, _day);
            String startDateStr = (startCal.get(Calendar.MONTH) + 1) + "/" + startCal.get(Calendar.DAY_OF_MONTH) + "/" + startCal.get(Calendar.YEAR);
            startDate.setText(startDateStr);
        }else if ( currentPickerType == END_DATE_PICKER ){
            endCal.set(Calendar.YEAR, _year);
            endCal.set(Calendar.MONTH, _month);
            endCal.set(Calendar.DAY_OF_MONTH, _day);
            String endDateStr = (endCal.get(Calendar.MONTH) + 1) + "/" + endCal.get(Calendar.DAY_OF_MONTH) + "/" + endCal.get(Calendar.YEAR);
            endDate.setText(endDateStr);
        }
    }

    /**
     * Shows an alert and saves nothing when both title and location are empty, or when the shown
     * end is before the start. For a one-day all-day event, the load step back makes endCal equal
     * startCal, and before() is false for equal times, so that event passes.
     */
    private void validateAndSave(){

        String titleStr = title.getText().toString();
        String locationStr = location.getText().toString();

        if ( ( ( title != null ) && ( title.getText().length() == 0) ) && (((location != null) && (location.getText().length() == 0) )) ){

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage("You need to enter at least one title or location.").setCancelable(false).setPositiveButton("Ok", null);

            AlertDialog alert = builder.create();
            alert.show();
        }else if ( endCal.before(startCal) ){

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage("Your end time is before your start time.").setCancelable(false).setPositiveButton("Ok", null);

            AlertDialog alert = builder.create();
            alert.show();
        }else{

            GregorianCalendar savedEndCal = (GregorianCalendar) endCal.clone();
            if ( allDayCheckBox.isChecked() ){
                // Undoes the one-day step back taken when the event was loaded. An all-day end is
                // stored as the day after the last shown day. endCal keeps the shown day, so a
                // second save from a pane that stays open does not move the end again.
                savedEndCal.add(Calendar.DAY_OF_MONTH, 1);
            }

            String notesStr = notes.getText().toString();

            if ( IEApplication.PRINT_OUTPUT )
                Log.d(LOG_TAG, "Notes: " + notesStr);

            String reminderStr = reminder.getText().toString();
            // -1 is saved when the reminder field is empty. Otherwise the number is turned back
            // into seconds from the spinner unit, for example 2 Hours becomes 7200. A number too
            // large for an int is refused with an alert, and nothing is saved.
            int reminderValue = -1;
            if ( reminderStr.length() > 0 ) {
                try {
                    reminderValue = Integer.parseInt(reminderStr);
                }catch ( NumberFormatException e ){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage("Your reminder is not a valid number.").setCancelable(false).setPositiveButton("Ok", null);

                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }

                // For example, 15 with Minutes selected gives 900 seconds, and 3 with Days gives
                // 259200.
                if (reminderDropDown.getSelectedItemPosition() == 0) {
                    reminderValue = reminderValue * 60;
                } else if (reminderDropDown.getSelectedItemPosition() == 1) {
                    reminderValue = reminderValue * 60 * 60;
                } else {
                    reminderValue = reminderValue * 60 * 60 * 24;
                }
            }

            if ( IEApplication.PRINT_OUTPUT )
                Log.d(LOG_TAG, "reminderValue:" + reminderValue);

            // The new event carries recID and the URI's last path segment parsed as an int, which
            // throws NumberFormatException if the segment is not numeric.
            IEEvent newEvent = new IEEvent();
            newEvent.setRecID(recID);
            newEvent.setAndroidEventID(Integer.parseInt(eventURI.getLastPathSegment()));
            newEvent.setStartDate(Utility.getFormattedDate(startCal.getTime(), "yyyy-MM-dd aa hh:mm:ss"));
            newEvent.setEndDate(Utility.getFormattedDate(savedEndCal.getTime(), "yyyy-MM-dd aa hh:mm:ss"));
            // An all-day end date is shown one day earlier than stored and moved forward one day
            // again on save, so both steps must stay paired.
            newEvent.setSubject(titleStr);
            newEvent.setLocation(locationStr);
            newEvent.setNotes(notesStr);
            newEvent.setIsAllDayEvent(allDayCheckBox.isChecked());
            newEvent.setReminder(reminderValue);
            // Stores the spinner's current zone id, which may be the device default or an earlier
            // selection when the loaded zone was not listed.
            newEvent.setTimeZone((String)tzDropDown.getSelectedItem());

            if ( IEApplication.PRINT_OUTPUT )
                Log.d(LOG_TAG, "eventToSave: " + newEvent.toString());

            IEApplication app = (IEApplication)getActivity().getApplication();
            app.getEventManagerInstance().updateEvent(newEvent);

            // In single pane the activity closes after a successful save. In dual pane the
            // fragment stays, with endCal still holding the shown day.
            if ( !isDualPane ) // Single Pane
                getActivity().finish();
        }

    }

    /**
     * Blanks every comma-separated part that holds a phone-like number, then joins the parts again
     * with commas, so each blanked part leaves an empty slot. For example, "Cafe, 12 Main St,
     * 555-123-4567" becomes "Cafe, 12 Main St,". The input is returned unchanged only when the
     * joined result is empty, such as a location that is just one phone number.
     */
    private String parseLocation(String _location){

        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "parseLocation: " + _location);

        String[] locationParts = _location.split(",");

        // Drop comma-separated parts that contain a phone number
        for ( int i = 0; i < locationParts.length; i++){

            // A part counts as holding a number when removing the matches makes it shorter. The
            // pattern needs three digits, optionally in parentheses, then three digits and then
            // four, with at most one separator character before each of the later groups.
            if ( locationParts[i].replaceAll("(\\([0-9]{3}\\)|[0-9]{3})[ -.]?[0-9]{3}[ -.]?[0-9]{4}", "").length() < locationParts[i].length() ) {
                locationParts[i] = "";
            }
        }

        String location = TextUtils.join(",", locationParts);

        if ( IEApplication.PRINT_OUTPUT )
            Log.d(LOG_TAG, "After join: " + location);

        if ( location.length() == 0 )
            location = _location;

        return location;
    }

    /**
     * Lets the host choose the event to show. onActivityCreated replaces the value if the
     * activity's intent carries data, and the next onResume loads it.
     */
    public void setURI(Uri _eventURI){
        eventURI = _eventURI;
    }

    /**
     * Time picker whose result goes to the host activity as its OnTimeSetListener. Attaching to
     * any other activity throws a ClassCastException naming that activity. The dialog opens at the
     * current clock time, not the event's time, and uses the device's 24-hour setting.
     */
    public static class TimePickerFragment extends DialogFragment{
        private TimePickerDialog.OnTimeSetListener listener;

        @Override
        public void onAttach(Activity _activity){
            super.onAttach(_activity);
            try{
                listener = (TimePickerDialog.OnTimeSetListener) _activity;
            }catch(ClassCastException e){
                throw new ClassCastException(_activity.toString() + " must implement OnTimeSetListener");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), listener, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }
    }

    /**
     * Date picker built the same way, with the host activity as its OnDateSetListener and today's
     * date as the starting value, not the event's date.
     */
    public static class DatePickerFragment extends DialogFragment{
        private DatePickerDialog.OnDateSetListener listener;
        private String LOG_TAG = "DatePickerFragment";

        @Override
        public void onAttach(Activity _activity){
            super.onAttach(_activity);
            try{
                listener = (DatePickerDialog.OnDateSetListener) _activity;
            }catch(ClassCastException e){
                throw new ClassCastException(_activity.toString() + " must implement OnDateSetListener");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){

            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            if ( IEApplication.PRINT_OUTPUT )
                Log.d(LOG_TAG, "TAG: " + getTag());

            return new DatePickerDialog(getActivity(), listener, year, month, day);
        }

    }
}
