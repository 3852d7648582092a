package com.evriria.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evriria.R;
import com.evriria.activities.events.IEAddEventActivity;
import com.evriria.activities.events.IEViewEventActivity;
import com.evriria.utility.Utility;

import stubs.AppRunner;

/** The event jobs D1, D3-D9 from the Events tab, against the calendar provider and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest
{
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	private final TimeZone deviceZone = TimeZone.getDefault();
	private AppRunner runner;
	private String user;
	private Activity main;

	@Before
	public void setUp() throws Exception
	{
		// A device zone that the app's zone list holds, so the add screen preselects it.
		TimeZone.setDefault(UTC);
		runner = new AppRunner();
		user = Utility.getUserID(runner.app);
		runner.server.put(user, "event", "0", "Standup", "Room 4, (555) 123-4567", "false", day(0) + " AM 09:00:00",
				day(0) + " AM 09:30:00", "UTC", "Busy", "900", "false", "Bring notes", "0");
		runner.server.put(user, "event", "0", "Holiday", "", "true", day(1) + " AM 12:00:00", day(2) + " AM 12:00:00", "UTC",
				"Free", "-1", "false", "", "0");
		runner.server.put(user, "event", "0", "Review", "Lab", "false", day(-3) + " PM 02:00:00", day(-3) + " PM 03:00:00",
				"America/New_York", "Busy", "-1", "false", "", "0");
		main = runner.launch();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		main.getActionBar().setSelectedNavigationItem(2);
		runner.settle();
	}

	@After
	public void tearDown()
	{
		TimeZone.setDefault(deviceZone);
		runner.server.stop();
	}

	@Test
	public void getAllEventsCreatesTheCalendarAndLoadsTheServerEvents() throws Exception
	{
		assertEquals(-1, Utility.getCalendarID(main));
		assertTrue(titles().isEmpty());

		Shadows.shadowOf(main).clickMenuItem(1005);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertTrue(texts().contains("Loading Events..."));
		runner.settle();

		assertFalse(progress.isShowing());
		long calendar = Utility.getCalendarID(main);
		assertEquals(1, count(Calendars.CONTENT_URI, "_id = " + calendar + " AND account_name = 'EvriRia'"));
		assertEquals(3, count(Events.CONTENT_URI, "calendar_id = " + calendar + " AND _sync_id NOT NULL AND dirty = 0"));
		assertEquals(1, count(Reminders.CONTENT_URI, "minutes = 15"));
		assertEquals(List.of("Review", "Standup", "Holiday"), titles());
		assertTrue(texts().containsAll(List.of("Standup", "9:00 AM", "Holiday", "All Day")));

		// A second download rebuilds the calendar: the old one goes with its events.
		Shadows.shadowOf(main).clickMenuItem(1005);
		runner.settle();
		assertNotEquals(calendar, Utility.getCalendarID(main));
		assertEquals(1, count(Calendars.CONTENT_URI, null));
		assertEquals(3, count(Events.CONTENT_URI, null));
	}

	@Test
	public void listShowsDayHeadersAndTodaysEventsScrollsToToday() throws Exception
	{
		// Enough rows after today for the list to scroll today's first row to the top.
		runner.server.put(user, "event", "0", "Later", "", "false", day(5) + " AM 08:00:00", day(5) + " AM 09:00:00");
		runner.server.put(user, "event", "0", "Much later", "", "false", day(6) + " AM 08:00:00", day(6) + " AM 09:00:00");
		getAll();
		List<String> texts = texts();
		String today = Utility.getFormattedDayForTime(System.currentTimeMillis(), false);
		assertEquals(List.of(today, "9:00 AM", "Standup", "Room 4, (555) 123-4567"),
				texts.subList(texts.indexOf(today), texts.indexOf(today) + 4));
		assertTrue(texts.indexOf("Standup") < texts.indexOf("All Day"));

		list().setSelection(0);
		runner.settle();
		assertEquals("Review", topRow());
		Shadows.shadowOf(main).clickMenuItem(1010);
		runner.settle();
		assertEquals("Standup", topRow());
	}

	@Test
	public void searchFiltersByTitleAndAnEmptySearchShowsAllAgain() throws Exception
	{
		getAll();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		EditText search = (EditText) menu.findItem(1009).getActionView();
		search.setText("stand");
		runner.settle();
		assertEquals(List.of("Standup"), titles());
		assertTrue(texts().contains("Standup"));

		search.setText("");
		runner.settle();
		assertEquals(List.of("Review", "Standup", "Holiday"), titles());
	}

	@Test
	public void longPressAndYesDeletesTheEventHereAndOnTheServer() throws Exception
	{
		getAll();
		int id = eventId("Review");
		ListView list = list();
		int pos = position("Review");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos - list.getFirstVisiblePosition()), pos,
				list.getItemIdAtPosition(pos));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(texts().contains("Are you sure you want to delete this event?"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.settle();

		assertEquals(List.of("Standup", "Holiday"), titles());
		assertEquals(0, count(Events.CONTENT_URI, "_id = " + id));
		assertNull(runner.server.get(user, "event", 1003));
		assertEquals(2, runner.server.list(user, "event").size());
	}

	@Test
	public void addEventNeedsATitleOrLocationThenSavesAndUploadsIt() throws Exception
	{
		getAll();
		Activity add = openAddScreen();
		Shadows.shadowOf(add).clickMenuItem(3000);
		assertTrue(texts().contains("You need to enter at least one title or location."));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(add.isFinishing());
		assertEquals(3, count(Events.CONTENT_URI, null));

		setText(add, R.id.event_title_text, "Dentist");
		setText(add, R.id.event_location_text, "Clinic");
		setText(add, R.id.event_notes, "Bring the card");
		pickDate(add.findViewById(R.id.start_date), 3);
		pickTime(add.findViewById(R.id.start_time), 15, 5);
		pickDate(add.findViewById(R.id.end_date), 3);
		pickTime(add.findViewById(R.id.end_time), 16, 0);
		assertEquals("3:05 PM", text(add, R.id.start_time));
		Shadows.shadowOf(add).clickMenuItem(3000);
		assertTrue(add.isFinishing());
		runner.settle();

		assertTrue(titles().contains("Dentist"));
		Cursor c = row("Dentist");
		assertEquals(millis(3, 15, 5, deviceZone), c.getLong(c.getColumnIndex("dtstart")));
		assertEquals(millis(3, 16, 0, deviceZone), c.getLong(c.getColumnIndex("dtend")));
		assertEquals("-1", c.getString(c.getColumnIndex("sync_data3")));
		int syncId = c.getInt(c.getColumnIndex("_sync_id"));
		assertEquals(0, count(Reminders.CONTENT_URI, "event_id = " + c.getLong(c.getColumnIndex("_id"))));
		c.close();
		assertEquals("Clinic", runner.server.get(user, "event", syncId)[2]);
		assertEquals("Bring the card", runner.server.get(user, "event", syncId)[10]);
	}

	@Test
	public void addEventRefusesMissingDatesAndAnEndBeforeTheStart() throws Exception
	{
		getAll();
		Activity add = openAddScreen();
		setText(add, R.id.event_title_text, "Backwards");
		pickDate(add.findViewById(R.id.start_date), 3);
		pickTime(add.findViewById(R.id.start_time), 15, 0);
		Shadows.shadowOf(add).clickMenuItem(3000);
		assertTrue(texts().contains("You need to enter both a start and end date."));

		pickDate(add.findViewById(R.id.end_date), 2);
		pickTime(add.findViewById(R.id.end_time), 16, 0);
		Shadows.shadowOf(add).clickMenuItem(3000);
		assertTrue(texts().contains("Your end time is before your start time."));
		assertFalse(add.isFinishing());
		assertEquals(0, count(Events.CONTENT_URI, "title = 'Backwards'"));
	}

	@Test
	public void allDayOnTheAddScreenHidesTheTimesAndSavesWholeDays() throws Exception
	{
		getAll();
		Activity add = openAddScreen();
		setText(add, R.id.event_title_text, "Trip");
		pickDate(add.findViewById(R.id.start_date), 4);
		pickDate(add.findViewById(R.id.end_date), 5);
		add.findViewById(R.id.allDayCheckBoxAddView).performClick();
		assertEquals(View.GONE, add.findViewById(R.id.start_time).getVisibility());
		assertEquals(View.GONE, add.findViewById(R.id.end_time).getVisibility());
		Shadows.shadowOf(add).clickMenuItem(3000);
		runner.settle();

		Cursor c = row("Trip");
		assertEquals(1, c.getInt(c.getColumnIndex("allDay")));
		assertEquals("UTC", c.getString(c.getColumnIndex("eventTimezone")));
		assertEquals(millis(4, 0, 0, UTC), c.getLong(c.getColumnIndex("dtstart")));
		assertEquals(millis(6, 0, 0, UTC), c.getLong(c.getColumnIndex("dtend")));
		c.close();
		assertTrue(titles().contains("Trip"));
	}

	@Test
	public void reminderAndTimeZoneChosenOnTheAddScreenAreStoredAndShownBack() throws Exception
	{
		getAll();
		Activity add = openAddScreen();
		setText(add, R.id.event_title_text, "Call NY");
		pickDate(add.findViewById(R.id.start_date), 3);
		pickTime(add.findViewById(R.id.start_time), 15, 5);
		pickDate(add.findViewById(R.id.end_date), 3);
		pickTime(add.findViewById(R.id.end_time), 16, 0);
		setText(add, R.id.reminderEditTextView, "2");
		((Spinner) add.findViewById(R.id.reminderDropDown)).setSelection(1);
		select((Spinner) add.findViewById(R.id.tzDropDown), "America/New_York");
		Shadows.shadowOf(add).clickMenuItem(3000);
		runner.settle();

		TimeZone ny = TimeZone.getTimeZone("America/New_York");
		Cursor c = row("Call NY");
		assertEquals("America/New_York", c.getString(c.getColumnIndex("eventTimezone")));
		assertEquals(millis(3, 15, 5, ny), c.getLong(c.getColumnIndex("dtstart")));
		assertEquals("7200", c.getString(c.getColumnIndex("sync_data3")));
		assertEquals(1, count(Reminders.CONTENT_URI, "minutes = 120 AND event_id = " + c.getLong(c.getColumnIndex("_id"))));
		int syncId = c.getInt(c.getColumnIndex("_sync_id"));
		c.close();
		assertEquals(day(3) + " PM 03:05:00", runner.server.get(user, "event", syncId)[4]);

		Activity view = openEvent("Call NY");
		assertEquals("3:05 PM", text(view, R.id.startTimeButton));
		assertEquals("2", text(view, R.id.reminderEditTextView));
		assertEquals("Hours", ((Spinner) view.findViewById(R.id.reminderDropDown)).getSelectedItem());
		assertEquals("America/New_York", ((Spinner) view.findViewById(R.id.tzDropDownView)).getSelectedItem());
	}

	@Test
	public void viewShowsTheEventAndMapOpensItsLocationWithoutThePhoneNumber() throws Exception
	{
		getAll();
		Activity view = openEvent("Standup");
		String date = new SimpleDateFormat("M/d/yyyy", Locale.US).format(new GregorianCalendar().getTime());
		assertEquals(List.of("Standup", "Room 4, (555) 123-4567", date, "9:00 AM", "9:30 AM", "15", "Bring notes"),
				List.of(text(view, R.id.view_event_title), text(view, R.id.view_event_location), text(view, R.id.startDateButton),
						text(view, R.id.startTimeButton), text(view, R.id.endTimeButton), text(view, R.id.reminderEditTextView),
						text(view, R.id.view_event_notes)));
		assertEquals("Minutes", ((Spinner) view.findViewById(R.id.reminderDropDown)).getSelectedItem());
		assertEquals("Standup", view.getActionBar().getTitle());

		view.findViewById(R.id.locationMapButton).performClick();
		Intent map = Shadows.shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:0,0?q=Room 4,", map.getData().toString());
	}

	@Test
	public void editSavesTheChangesInPlaceAndUploadsThem() throws Exception
	{
		getAll();
		Cursor before = row("Review");
		long start = before.getLong(before.getColumnIndex("dtstart"));
		before.close();
		Activity view = openEvent("Review");
		Shadows.shadowOf(view).clickMenuItem(3001);
		setText(view, R.id.view_event_title, "Review v2");
		Shadows.shadowOf(view).clickMenuItem(3002);
		assertTrue(view.isFinishing());
		runner.settle();

		assertTrue(titles().contains("Review v2"));
		Cursor c = row("Review v2");
		assertEquals(start, c.getLong(c.getColumnIndex("dtstart")));
		assertEquals("-1", c.getString(c.getColumnIndex("sync_data3")));
		assertEquals(0, c.getInt(c.getColumnIndex("dirty")));
		c.close();
		assertEquals(0, count(Reminders.CONTENT_URI, "event_id = " + eventId("Review v2")));
		String[] record = runner.server.get(user, "event", 1003);
		assertEquals("Review v2", record[1]);
		assertEquals(day(-3) + " PM 02:00:00", record[4]);
	}

	// D1 on a device west of UTC: a timed row shows its time and day in the device's zone
	@Test
	public void listShowsTimedEventsInTheDevicesZone() throws Exception
	{
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		runner.server.put(user, "event", "0", "Late call", "", "false", day(10) + " PM 09:30:00", day(10) + " PM 10:00:00",
				"America/New_York", "Busy", "-1", "false", "", "0");
		getAll();

		List<String> texts = texts();
		String header = Utility.getFormattedDayForTime(millis(10, 21, 30, TimeZone.getDefault()), false);
		assertEquals(List.of(header, "9:30 PM", "Late call"), texts.subList(texts.indexOf("Late call") - 2, texts.indexOf("Late call") + 1));
	}

	// D7 for an event whose zone is not one of the common few
	@Test
	public void editKeepsTheEventsOwnZone() throws Exception
	{
		int id = runner.server.put(user, "event", "0", "Madrid call", "", "false", day(2) + " AM 09:00:00", day(2) + " AM 10:00:00",
				"Europe/Madrid", "Busy", "-1", "false", "", "0");
		getAll();
		Activity view = openEvent("Madrid call");
		Shadows.shadowOf(view).clickMenuItem(3001);
		setText(view, R.id.view_event_title, "Madrid call v2");
		Shadows.shadowOf(view).clickMenuItem(3002);
		runner.settle();

		Cursor c = row("Madrid call v2");
		assertEquals("Europe/Madrid", c.getString(c.getColumnIndex("eventTimezone")));
		assertEquals(millis(2, 9, 0, TimeZone.getTimeZone("Europe/Madrid")), c.getLong(c.getColumnIndex("dtstart")));
		c.close();
		assertEquals(List.of(day(2) + " AM 09:00:00", "Europe/Madrid"), List.of(runner.server.get(user, "event", id)[4], runner.server.get(user, "event", id)[6]));
	}

	// D9: an emptied reminder takes the alarm away
	@Test
	public void editThatEmptiesTheReminderRemovesTheAlarm() throws Exception
	{
		getAll();
		int id = eventId("Standup");
		Activity view = openEvent("Standup");
		Shadows.shadowOf(view).clickMenuItem(3001);
		setText(view, R.id.reminderEditTextView, "");
		Shadows.shadowOf(view).clickMenuItem(3002);
		runner.settle();

		assertEquals(0, count(Reminders.CONTENT_URI, "event_id = " + id));
		assertEquals(1, count(Events.CONTENT_URI, "_id = " + id + " AND hasAlarm = 0 AND sync_data3 = '-1'"));
		assertEquals("-1", runner.server.get(user, "event", 1001)[8]);
	}

	// D3 and D7 with the server out of reach: the edit of an event not yet uploaded is kept and uploaded
	@Test
	public void anEventEditedBeforeItsFirstUploadIsUploadedAsEdited() throws Exception
	{
		getAll();
		runner.offline();
		addEvent("Draft");
		Activity view = openEvent("Draft");
		Shadows.shadowOf(view).clickMenuItem(3001);
		setText(view, R.id.view_event_title, "Draft v2");
		setText(view, R.id.reminderEditTextView, "10");
		Shadows.shadowOf(view).clickMenuItem(3002);
		runner.settle();
		assertEquals(1, count(Reminders.CONTENT_URI, "minutes = 10 AND event_id = " + eventId("Draft v2")));
		runner.online();
		runner.settle();

		List<String> titles = new ArrayList<String>();
		for (String[] event : runner.server.list(user, "event"))
			titles.add(event[1]);
		assertEquals(List.of("Standup", "Holiday", "Review", "Draft v2"), titles);
	}

	// D4 with the server out of reach: an event added and deleted before its first upload never reaches the server
	@Test
	public void anEventDeletedBeforeItsFirstUploadIsOnlyRemovedHere() throws Exception
	{
		getAll();
		runner.offline();
		addEvent("Temp");
		ListView list = list();
		int pos = position("Temp");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos - list.getFirstVisiblePosition()), pos,
				list.getItemIdAtPosition(pos));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.online();
		runner.settle();

		assertEquals(0, count(Events.CONTENT_URI, "title = 'Temp'"));
		assertEquals(3, runner.server.list(user, "event").size());
		assertFalse(runner.server.requests.toString().contains("Svt_DeleteEvent"));
	}

	@Test
	public void pickersOnTheDetailChangeTimeDateAndAllDay() throws Exception
	{
		getAll();
		Activity view = openEvent("Standup");
		Shadows.shadowOf(view).clickMenuItem(3001);
		pickTime(view.findViewById(R.id.startTimeButton), 10, 15);
		assertEquals("10:15 AM", text(view, R.id.startTimeButton));
		pickDate(view.findViewById(R.id.endDateButton), 1);
		Shadows.shadowOf(view).clickMenuItem(3002);
		runner.settle();
		Cursor c = row("Standup");
		assertEquals(millis(0, 10, 15, deviceZone), c.getLong(c.getColumnIndex("dtstart")));
		assertEquals(millis(1, 9, 30, deviceZone), c.getLong(c.getColumnIndex("dtend")));
		c.close();

		view = openEvent("Standup");
		Shadows.shadowOf(view).clickMenuItem(3001);
		view.findViewById(R.id.allDayCheckBox).performClick();
		assertEquals(View.GONE, view.findViewById(R.id.startTimeButton).getVisibility());
		Shadows.shadowOf(view).clickMenuItem(3002);
		runner.settle();
		c = row("Standup");
		assertEquals(1, c.getInt(c.getColumnIndex("allDay")));
		assertEquals(millis(0, 0, 0, UTC), c.getLong(c.getColumnIndex("dtstart")));
		assertEquals(millis(2, 0, 0, UTC), c.getLong(c.getColumnIndex("dtend")));
		c.close();
	}

	@Test
	public void anAllDayEventEndingOnTheFirstShowsItsOwnDaysWestOfUtcAndSavesUnchanged() throws Exception
	{
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		GregorianCalendar last = new GregorianCalendar(UTC);
		last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setTimeZone(UTC);
		String start = format.format(last.getTime());
		last.add(Calendar.DAY_OF_MONTH, 1);
		runner.server.put(user, "event", "0", "Month end", "", "true", start + " AM 12:00:00",
				format.format(last.getTime()) + " AM 12:00:00", "UTC", "Free", "-1", "false", "", "0");
		getAll();
		Cursor before = row("Month end");
		long dtstart = before.getLong(before.getColumnIndex("dtstart"));
		long dtend = before.getLong(before.getColumnIndex("dtend"));
		before.close();

		Activity view = openEvent("Month end");
		String shown = start.substring(5, 7).replaceFirst("^0", "") + "/" + start.substring(8) + "/" + start.substring(0, 4);
		assertEquals(shown, text(view, R.id.startDateButton));
		assertEquals(shown, text(view, R.id.endDateButton));
		Shadows.shadowOf(view).clickMenuItem(3001);
		Shadows.shadowOf(view).clickMenuItem(3002);
		runner.settle();
		Cursor c = row("Month end");
		assertEquals(dtstart, c.getLong(c.getColumnIndex("dtstart")));
		assertEquals(dtend, c.getLong(c.getColumnIndex("dtend")));
		c.close();
	}

	// D3 and D7 with a reminder too large for a number: refused with an alert, nothing saved
	@Test
	public void aReminderTooLargeIsRefusedOnTheAddAndEditScreens() throws Exception
	{
		getAll();
		Activity add = openAddScreen();
		setText(add, R.id.event_title_text, "Huge");
		pickDate(add.findViewById(R.id.start_date), 3);
		pickTime(add.findViewById(R.id.start_time), 15, 0);
		pickDate(add.findViewById(R.id.end_date), 3);
		pickTime(add.findViewById(R.id.end_time), 16, 0);
		setText(add, R.id.reminderEditTextView, "99999999999");
		Shadows.shadowOf(add).clickMenuItem(3000);
		assertTrue(texts().contains("Your reminder is not a valid number."));
		assertFalse(add.isFinishing());
		assertEquals(0, count(Events.CONTENT_URI, "title = 'Huge'"));

		Activity view = openEvent("Standup");
		Shadows.shadowOf(view).clickMenuItem(3001);
		setText(view, R.id.reminderEditTextView, "99999999999");
		Shadows.shadowOf(view).clickMenuItem(3002);
		assertTrue(texts().contains("Your reminder is not a valid number."));
		assertFalse(view.isFinishing());
		assertEquals(1, count(Reminders.CONTENT_URI, "minutes = 15"));
	}

	// ---- helpers ----

	private void getAll() throws Exception
	{
		Shadows.shadowOf(main).clickMenuItem(1005);
		runner.settle();
	}

	/** Adds an event from 3:00 to 4:00 PM three days from today on the add screen. */
	private void addEvent(String title) throws Exception
	{
		Activity add = openAddScreen();
		setText(add, R.id.event_title_text, title);
		pickDate(add.findViewById(R.id.start_date), 3);
		pickTime(add.findViewById(R.id.start_time), 15, 0);
		pickDate(add.findViewById(R.id.end_date), 3);
		pickTime(add.findViewById(R.id.end_time), 16, 0);
		Shadows.shadowOf(add).clickMenuItem(3000);
		runner.settle();
	}

	private Activity openAddScreen() throws Exception
	{
		Shadows.shadowOf(main).clickMenuItem(1002);
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(IEAddEventActivity.class, intent).setup().get();
	}

	private Activity openEvent(String title) throws Exception
	{
		ListView list = list();
		int pos = position(title);
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		Activity view = Robolectric.buildActivity(IEViewEventActivity.class, intent).setup().get();
		runner.settle();
		return view;
	}

	private ListView list()
	{
		return (ListView) main.findViewById(android.R.id.list);
	}

	private int position(String title)
	{
		int pos = titles().indexOf(title);
		assertTrue(title + " not in the list", pos >= 0);
		return pos + list().getHeaderViewsCount();
	}

	/** The titles of the list's rows, in order. */
	private List<String> titles()
	{
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list().getAdapter();
		for (int i = list().getHeaderViewsCount(); i < adapter.getCount() - list().getFooterViewsCount(); i++)
			titles.add(((Cursor) adapter.getItem(i)).getString(1));
		return titles;
	}

	private String topRow()
	{
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View child = list.getChildAt(i);
			TextView subject = (TextView) child.findViewById(R.id.event_subject);
			if (subject != null && child.getTop() >= 0)
				return subject.getText().toString();
		}
		return null;
	}

	private static void idle()
	{
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pickDate(View button, int offset)
	{
		button.performClick();
		idle();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void pickTime(View button, int hour, int minute)
	{
		button.performClick();
		idle();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void setText(Activity activity, int id, String text)
	{
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void select(Spinner spinner, String item)
	{
		for (int i = 0; i < spinner.getCount(); i++)
			if (item.equals(spinner.getItemAtPosition(i)))
				spinner.setSelection(i);
	}

	private static List<String> texts()
	{
		return AppRunner.visibleTexts();
	}

	/** The date offset days from today (device zone) as the server writes it. */
	private static String day(int offset)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return String.format(Locale.US, "%tY-%<tm-%<td", c);
	}

	/** The instant of hour:minute on the day offset days from today (device zone), in the given zone. */
	private static long millis(int offset, int hour, int minute, TimeZone zone)
	{
		Calendar today = Calendar.getInstance();
		today.add(Calendar.DAY_OF_MONTH, offset);
		GregorianCalendar c = new GregorianCalendar(zone);
		c.clear();
		c.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), hour, minute);
		return c.getTimeInMillis();
	}

	private Cursor row(String title)
	{
		Cursor c = main.getContentResolver().query(Events.CONTENT_URI, null, "title = ?", new String[] {title}, null);
		assertTrue(title + " not stored", c.moveToFirst());
		return c;
	}

	private int eventId(String title)
	{
		Cursor c = row(title);
		int id = c.getInt(c.getColumnIndex("_id"));
		c.close();
		return id;
	}

	private int count(android.net.Uri uri, String selection)
	{
		Cursor c = main.getContentResolver().query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
