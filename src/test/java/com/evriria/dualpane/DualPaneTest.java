package com.evriria.dualpane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evriria.R;
import com.evriria.activities.TabBarNavActivity;
import com.evriria.utility.Utility;

import stubs.AppRunner;

/** A2, B7, C6 and D6-D8 on a large screen: the selected item shows in the details pane beside the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class DualPaneTest
{
	private final TimeZone deviceZone = TimeZone.getDefault();
	private AppRunner runner;
	private TabBarNavActivity main;

	@After
	public void tearDown()
	{
		TimeZone.setDefault(deviceZone);
		runner.server.stop();
	}

	@Test
	public void eachSelectedCallContactAndEventShowsBesideTheListAndEditTakesTheShownOne() throws Exception
	{
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		runner = new AppRunner();
		String user = Utility.getUserID(runner.app);
		String today = Utility.getFormattedDate(new Date(), "yyyy-MM-dd");
		String tomorrow = Utility.getFormattedDate(new Date(System.currentTimeMillis() + 86400000L), "yyyy-MM-dd");
		runner.server.load(new StringReader("user " + user + "\n"
				+ "call 1001\nname = Ann Lee\nkind = FYI\ntime = 2024-02-01 PM 01:15:00\nmore = (555) 200-4000 Mobile\n"
				+ "call 1002\nname = Bob Ray\ncallback = 5552001111\nkind = WCB\ntime = 2024-02-02 PM 01:15:00\n"));
		runner.server.put(user, "contact", "", "", "", "", "", "Acme Corp", "", "Work|555-0002");
		int zoe = runner.server.put(user, "contact", "", "Zoe", "Zed", "", "", "Zed Co", "Owner", "Mobile|555-0001");
		int quinn = runner.server.put(user, "contact", "", "Zoe", "Quinn", "", "", "Quinn Ltd", "", "Work|555-0009");
		runner.server.put(user, "event", "0", "Holiday", "", "true", today + " AM 12:00:00", tomorrow + " AM 12:00:00", "UTC", "Free", "-1", "false", "", "0");
		runner.server.put(user, "event", "0", "Standup", "Room 4", "false", today + " AM 09:00:00", today + " AM 09:30:00", "UTC", "Busy", "-1", "false", "", "0");
		main = (TabBarNavActivity) runner.launch();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertTrue(main.findViewById(R.id.details).isShown());

		// Calls: the first has no callback number and loads its extra numbers; the second shows its own.
		menu(TabBarNavActivity.GET_ALL_CALLS_MENU_ID);
		tap("Ann Lee");
		assertEquals("Ann Lee", paneText(R.id.viewCallName));
		assertNull(paneText(R.id.callButton));
		main.findViewById(R.id.moreCallsButton).performClick();
		runner.settle();
		assertTrue(AppRunner.visibleTexts().contains("(555) 200-4000 Mobile"));
		tap("Bob Ray");
		assertEquals("Bob Ray", paneText(R.id.viewCallName));
		assertEquals("5552001111", paneText(R.id.callButton));
		assertFalse(AppRunner.visibleTexts().contains("(555) 200-4000 Mobile"));
		assertTrue(main.findViewById(R.id.moreCallsButton).isShown());
		menu(4001);
		assertEquals("Bob Ray", value(Shadows.shadowOf(main).getNextStartedActivity().getData(), "call_name"));

		// Contacts: a company-only contact, then a person; then one found only on the server.
		main.getActionBar().setSelectedNavigationItem(1);
		runner.settle();
		assertNull(main.getFragmentManager().findFragmentById(R.id.details));
		menu(TabBarNavActivity.GET_ALL_CONTACTS_MENU_ID);
		tap("Acme Corp");
		assertEquals("Acme Corp", paneText(R.id.companyView));
		assertNull(paneText(R.id.nameView));
		tap("Zoe Zed");
		assertEquals("Zoe Zed", paneText(R.id.nameView));
		assertEquals("Zed Co", paneText(R.id.companyView));
		assertEquals("Owner", paneText(R.id.titleView));
		menu(5001);
		assertEquals("Zoe Zed", value(Shadows.shadowOf(main).getNextStartedActivity().getData(), "sync1"));
		((EditText) main.actionBarMenu.findItem(TabBarNavActivity.SEARCH_MENU_ID).getActionView()).setText("Zoe");
		runner.settle();
		tap("Continue Search on Server...");
		tap("Zoe Quinn");
		assertEquals("Zoe Quinn", paneText(R.id.nameView));
		assertNull(main.actionBarMenu.findItem(5001));
		menu(5002);
		assertEquals(quinn, Shadows.shadowOf(main).getNextStartedActivity().getIntExtra("IE_REC_ID", zoe));

		// Events: an all-day event, then a timed one, edited in the pane through the time picker.
		main.getActionBar().setSelectedNavigationItem(2);
		runner.settle();
		menu(TabBarNavActivity.GET_ALL_EVENTS_MENU_ID);
		tap("Holiday");
		assertEquals("Holiday", paneText(R.id.view_event_title));
		assertNull(paneText(R.id.startTimeButton));
		tap("Standup");
		assertEquals("Standup", paneText(R.id.view_event_title));
		assertEquals("9:00 AM", paneText(R.id.startTimeButton));
		assertFalse(((CheckBox) main.findViewById(R.id.allDayCheckBox)).isChecked());
		assertNotNull(main.actionBarMenu.findItem(TabBarNavActivity.SETTINGS_MENU_ID));
		menu(3001);
		main.findViewById(R.id.startTimeButton).performClick();
		runner.settle();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(8, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.settle();
		assertEquals("8:15 AM", paneText(R.id.startTimeButton));
		menu(3002);
		assertNotNull(main.actionBarMenu.findItem(TabBarNavActivity.SETTINGS_MENU_ID));
		Cursor c = main.getContentResolver().query(Events.CONTENT_URI, new String[] {Events.DTSTART, Events.ALL_DAY},
				Events.TITLE + "=?", new String[] {"Standup"}, null);
		assertTrue(c.moveToFirst());
		assertEquals(Utility.getMillisForDateString(today + " AM 08:15:00", "yyyy-MM-dd aa hh:mm:ss"), c.getLong(0));
		assertEquals(0, c.getInt(1));
		c.close();
	}

	// D7 in the pane: an all-day event saved twice while it stays shown keeps its end
	@Test
	public void anAllDayEventSavedTwiceInThePaneKeepsItsEnd() throws Exception
	{
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		runner = new AppRunner();
		String today = Utility.getFormattedDate(new Date(), "yyyy-MM-dd");
		String tomorrow = Utility.getFormattedDate(new Date(System.currentTimeMillis() + 86400000L), "yyyy-MM-dd");
		String user = Utility.getUserID(runner.app);
		int id = runner.server.put(user, "event", "0", "Holiday", "", "true", today + " AM 12:00:00", tomorrow + " AM 12:00:00",
				"UTC", "Free", "-1", "false", "", "0");
		main = (TabBarNavActivity) runner.launch();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		main.getActionBar().setSelectedNavigationItem(2);
		runner.settle();
		menu(TabBarNavActivity.GET_ALL_EVENTS_MENU_ID);
		tap("Holiday");
		menu(3001);
		menu(3002);
		menu(3001);
		menu(3002);
		assertEquals(tomorrow + " AM 12:00:00", runner.server.get(user, "event", id)[5]);
	}

	private void menu(int id) throws Exception
	{
		main.onMenuItemSelected(0, new RoboMenuItem(id));
		runner.settle();
	}

	/** Clicks the list row that shows the text. */
	private void tap(String text) throws Exception
	{
		assertTrue(text, AppRunner.click(text));
		runner.settle();
	}

	/** The text of a view in the details pane, or null when the view is not shown. */
	private String paneText(int id)
	{
		TextView view = (TextView) main.findViewById(R.id.details).findViewById(id);
		return view.isShown() ? view.getText().toString() : null;
	}

	private String value(Uri uri, String column)
	{
		Cursor c = main.getContentResolver().query(uri, new String[] {column}, null, null, null);
		assertTrue(c.moveToFirst());
		String value = c.getString(0);
		c.close();
		return value;
	}
}
