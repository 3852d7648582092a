package com.evriria.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.activities.TabBarNavActivity;
import com.evriria.providers.Call.CallTableMetaData;
import com.evriria.types.IECall;
import com.evriria.types.IEContact;
import com.evriria.types.IEEvent;
import com.evriria.utility.Utility;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import stubs.AppRunner;

/**
 * The sync jobs F1-F3 as pull-to-refresh (B3, D2, C3) starts them: the list asks for a sync and the
 * sync manager stand-in runs the adapter through its service, as a device does.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest
{
	private static final int CALLS = 0, CONTACTS = 1, EVENTS = 2;

	private AppRunner runner;
	private String user;
	private TabBarNavActivity main;
	private IEApplication app;

	/** The server holds one call, one contact and one event; the app starts with none of them. */
	@Before
	public void setUp() throws Exception
	{
		runner = new AppRunner();
		user = Utility.getUserID(runner.app);
		runner.server.put(user, "call", "1001", "0", "Jane Roe", "Acme", "555-0100 Work", "WCB", "Pending", "",
				"2026-12-18 AM 09:00:00", "Call back", "0", "", "");
		runner.server.put(user, "contact", "", "Ann", "Server", "", "Work|ann@a.example", "Ann Co", "", "Work|555-0101");
		runner.server.put(user, "event", "3001", "Standup", "Room 4", "false", "2026-12-21 AM 09:00:00",
				"2026-12-21 AM 09:30:00", "UTC", "Busy", "900", "false", "", "0");
		main = (TabBarNavActivity) runner.launch();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		app = (IEApplication) main.getApplication();
	}

	@After
	public void tearDown()
	{
		runner.server.stop();
	}

	@Test
	public void pullToRefreshCallsSendsAddsAndEditsAndBringsServerChanges() throws Exception
	{
		assertEquals("", ((TextView) main.findViewById(R.id.lastSyncTextView)).getText().toString());
		pull(CALLS);
		assertTrue(AppRunner.visibleTexts().contains("Jane Roe"));
		Notification note = notifications().getNotification(10000);
		assertEquals("You Have iE Calls.", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("[Call added for Jane Roe]", Arrays.toString(note.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
		assertEquals(TabBarNavActivity.class.getName(), Shadows.shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

		// B10 adds a call; B11 edits one (notes first, then the call).
		app.getCallManagerInstance().addCall(call("Bob Doe", "FYI", "2026-12-18 AM 10:00:00"));
		IECall jane = call("Jane Roe", "WCB", "2026-12-18 AM 09:00:00");
		jane.setRecID(1001);
		jane.setStatus("Partial");
		jane.setNotes("Left a message");
		app.getCallManagerInstance().updateCallNotes(1001, "Left a message", true, false);
		app.getCallManagerInstance().updateCall(jane, null);
		pull(CALLS);
		int bob = Integer.parseInt(column(CallTableMetaData.CONTENT_URI, "rec_id", "call_name=?", "Bob Doe"));
		assertEquals("Bob Doe", runner.server.get(user, "call", bob)[2]);
		assertEquals("Partial", runner.server.get(user, "call", 1001)[6]);
		assertEquals("Left a message", runner.server.get(user, "call", 1001)[9]);
		assertEquals("0", column(CallTableMetaData.CONTENT_URI, "dirty", "rec_id=?", String.valueOf(bob)));
		assertEquals("0", column(CallTableMetaData.CONTENT_URI, "notes_dirty", "rec_id=?", "1001"));

		// The server renames one call and completes (deletes) the other.
		String[] server = runner.server.get(user, "call", 1001);
		server[2] = "Jane Smith";
		runner.server.put(user, "call", server);
		runner.server.delete(user, "call", bob);
		pull(CALLS);
		List<String> texts = AppRunner.visibleTexts();
		assertTrue(texts.toString(), texts.contains("Jane Smith") && !texts.contains("Jane Roe") && !texts.contains("Bob Doe"));
		assertEquals(1, count(CallTableMetaData.CONTENT_URI, null));
	}

	@Test
	public void pullToRefreshContactsSendsAddsEditsAndDeletesAndBringsServerChanges() throws Exception
	{
		pull(CONTACTS);
		assertTrue(AppRunner.visibleTexts().contains("Ann Server"));
		int ann = Integer.parseInt(column(RawContacts.CONTENT_URI, RawContacts.SOURCE_ID, RawContacts.SYNC1 + "=?", "Ann Server"));

		// C7 adds a contact; C8 edits one.
		app.getContactManagerInstance().addContact(contact("Carl", "Local", 0), false);
		app.getContactManagerInstance().updateContact(contact("Anna", "Server", ann), null);
		pull(CONTACTS);
		int carl = Integer.parseInt(column(RawContacts.CONTENT_URI, RawContacts.SOURCE_ID, RawContacts.SYNC1 + "=?", "Carl Local"));
		assertEquals("Carl", runner.server.get(user, "contact", carl)[1]);
		assertEquals("Anna", runner.server.get(user, "contact", ann)[1]);
		assertEquals(0, count(RawContacts.CONTENT_URI, RawContacts.DIRTY + "=1"));

		// C5 deletes Carl, and Eve, who never reached the server; the server edits Anna and adds Dan.
		app.getContactManagerInstance().addContact(contact("Eve", "Offline", 0), false);
		app.getContactManagerInstance().deleteContact(rawContact("Carl Local"));
		app.getContactManagerInstance().deleteContact(rawContact("Eve Offline"));
		String[] server = runner.server.get(user, "contact", ann);
		server[2] = "Remote";
		runner.server.put(user, "contact", server);
		runner.server.put(user, "contact", "", "Dan", "New");
		pull(CONTACTS);
		assertNull(runner.server.get(user, "contact", carl));
		assertEquals(2, runner.server.list(user, "contact").size());
		List<String> texts = AppRunner.visibleTexts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Anna Remote", "Dan New")) && !texts.contains("Carl Local") && !texts.contains("Eve Offline"));
		assertEquals(2, count(RawContacts.CONTENT_URI, null));
	}

	@Test
	public void pullToRefreshEventsSendsAddsEditsAndDeletesAndBringsServerChanges() throws Exception
	{
		// D3 makes the app calendar and brings the server's events.
		select(EVENTS);
		main.onOptionsItemSelected(new RoboMenuItem(TabBarNavActivity.GET_ALL_EVENTS_MENU_ID));
		runner.settle();

		// D5 adds an event; D7 edits one.
		app.getEventManagerInstance().addEvent(event("Dentist", 0));
		IEEvent standup = event("Standup moved", 3001);
		standup.setAndroidEventID(Integer.parseInt(column(Events.CONTENT_URI, Events._ID, Events._SYNC_ID + "=?", "3001")));
		app.getEventManagerInstance().updateEvent(standup);
		pull(EVENTS);
		int dentist = Integer.parseInt(column(Events.CONTENT_URI, Events._SYNC_ID, Events.TITLE + "=?", "Dentist"));
		assertEquals("Dentist", runner.server.get(user, "event", dentist)[1]);
		assertEquals("Standup moved", runner.server.get(user, "event", 3001)[1]);
		assertEquals(0, count(Events.CONTENT_URI, Events.DIRTY + "=1"));

		// D4 deletes the Dentist; the server edits the Standup and adds a Review.
		String id = column(Events.CONTENT_URI, Events._ID, Events.TITLE + "=?", "Dentist");
		app.getEventManagerInstance().deleteEvent(Uri.withAppendedPath(Events.CONTENT_URI, id));
		String[] server = runner.server.get(user, "event", 3001);
		server[1] = "Standup remote";
		runner.server.put(user, "event", server);
		runner.server.put(user, "event", "0", "Review", "Lab", "false", "2026-12-22 PM 02:00:00", "2026-12-22 PM 03:00:00");
		pull(EVENTS);
		assertNull(runner.server.get(user, "event", dentist));
		List<String> texts = AppRunner.visibleTexts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Standup remote", "Review")) && !texts.contains("Dentist"));
		assertEquals(0, count(Events.CONTENT_URI, Events.DELETED + "=1"));
		Notification note = notifications().getNotification(10002);
		assertEquals("[Added Review at Lab., Updated Standup remote at Room 4.]", Arrays.toString(note.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
	}

	/** With the server out of reach a pull still ends and stamps the date; the adds wait for the next sync. */
	@Test
	public void unreachableServerEndsTheRefreshAndKeepsLocalChangesForTheNextSync() throws Exception
	{
		String url = Utility.getServerURL(main);
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("IEServer", "http://127.0.0.1:1/ie/").commit();
		app.getCallManagerInstance().addCall(call("Bob Doe", "FYI", "2026-12-18 AM 10:00:00"));
		app.getEventManagerInstance().addEvent(event("Dentist", 0));
		pull(CALLS);
		pull(EVENTS);
		assertEquals("0", column(CallTableMetaData.CONTENT_URI, "rec_id", "call_name=?", "Bob Doe"));
		assertEquals(1, count(Events.CONTENT_URI, Events._SYNC_ID + " IS NULL"));
		assertEquals(1, runner.server.list(user, "call").size());
		assertEquals(1, runner.server.list(user, "event").size());

		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("IEServer", url).commit();
		pull(CALLS);
		String bob = column(CallTableMetaData.CONTENT_URI, "rec_id", "call_name=?", "Bob Doe");
		assertEquals("Bob Doe", runner.server.get(user, "call", Integer.parseInt(bob))[2]);
		assertTrue(AppRunner.visibleTexts().contains("Jane Roe"));
		pull(EVENTS);
		String dentist = column(Events.CONTENT_URI, Events._SYNC_ID, Events.TITLE + "=?", "Dentist");
		assertEquals("Dentist", runner.server.get(user, "event", Integer.parseInt(dentist))[1]);
	}

	/** C4 turns automatic sync on: a local add then goes up at once, and the adapter's own writes start no sync. */
	@Test
	public void withAutomaticSyncOnALocalChangeIsSentWithoutAPull() throws Exception
	{
		select(CONTACTS);
		main.onOptionsItemSelected(new RoboMenuItem(TabBarNavActivity.GET_ALL_CONTACTS_MENU_ID));
		runner.settle();
		app.getCallManagerInstance().addCall(call("Bob Doe", "FYI", "2026-12-18 AM 10:00:00"));
		runner.settle();
		String bob = column(CallTableMetaData.CONTENT_URI, "rec_id", "call_name=?", "Bob Doe");
		assertEquals("Bob Doe", runner.server.get(user, "call", Integer.parseInt(bob))[2]);
		long synced = Utility.getCallSyncDate(main);
		runner.settle();
		assertEquals(synced, Utility.getCallSyncDate(main));
	}

	/** Server changes come page by page; each page is acknowledged, so the next pull brings nothing again. */
	@Test
	public void pagedServerChangesAllArriveAndAreAcknowledged() throws Exception
	{
		runner.server.pageSize = 1;
		runner.server.put(user, "call", "0", "0", "Kim Lee", "", "", "WCB", "Pending", "", "2026-12-18 AM 11:00:00");
		runner.server.put(user, "call", "0", "0", "Lou Ray", "", "", "WCB", "Pending", "", "2026-12-18 AM 11:30:00");
		runner.server.put(user, "contact", "", "Dan", "New");
		pull(CALLS);
		assertEquals(3, count(CallTableMetaData.CONTENT_URI, null));
		assertTrue(AppRunner.visibleTexts().containsAll(List.of("Jane Roe", "Kim Lee", "Lou Ray")));
		pull(CONTACTS);
		assertTrue(AppRunner.visibleTexts().containsAll(List.of("Ann Server", "Dan New")));

		((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		pull(CALLS);
		pull(CONTACTS);
		assertEquals(0, notifications().size());
		assertEquals(3, count(CallTableMetaData.CONTENT_URI, null));
		assertEquals(2, count(RawContacts.CONTENT_URI, null));
	}

	// ---- helpers ----

	private void select(int tab) throws Exception
	{
		main.getActionBar().setSelectedNavigationItem(tab);
		runner.settle();
	}

	/** Pulls the tab's list down as the library does on release, then lets the sync run. */
	@SuppressWarnings("unchecked")
	private void pull(int tab) throws Exception
	{
		select(tab);
		Fragment list = main.getFragmentManager().findFragmentById(R.id.masterlist);
		PullToRefreshListView view = find(list.getView());
		view.setRefreshing(false);
		long before = System.currentTimeMillis();
		((PullToRefreshBase.OnRefreshListener<ListView>) list).onRefresh(view);
		runner.settle();
		assertFalse(view.isRefreshing());
		long synced = tab == CALLS ? Utility.getCallSyncDate(main) : tab == CONTACTS ? Utility.getContactSyncDate(main) : Utility.getEventSyncDate(main);
		assertTrue(synced >= before - 1000);
		String shown = "Last Updated: " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(new Date(synced));
		assertEquals(shown, ((TextView) main.findViewById(R.id.lastSyncTextView)).getText().toString());
	}

	private static PullToRefreshListView find(View view)
	{
		if (view instanceof PullToRefreshListView)
		{
			return (PullToRefreshListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			PullToRefreshListView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private ShadowNotificationManager notifications()
	{
		return Shadows.shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static IECall call(String name, String kind, String time)
	{
		IECall call = new IECall();
		call.setCallName(name);
		call.setKind(kind);
		call.setStatus("Pending");
		call.setCallTimeStamp(time);
		return call;
	}

	private static IEContact contact(String first, String last, int recID)
	{
		IEContact contact = new IEContact();
		contact.setFirstName(first);
		contact.setLastName(last);
		contact.setRecID(recID);
		return contact;
	}

	private static IEEvent event(String subject, int recID)
	{
		IEEvent event = new IEEvent();
		event.setRecID(recID);
		event.setSubject(subject);
		event.setLocation("Room 4");
		event.setStartDate("2026-12-21 AM 09:00:00");
		event.setEndDate("2026-12-21 AM 09:30:00");
		event.setTimeZone("UTC");
		event.setStatus("Busy");
		event.setReminder(-1);
		return event;
	}

	private Uri rawContact(String name)
	{
		return ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(column(RawContacts.CONTENT_URI, RawContacts._ID, RawContacts.SYNC1 + "=?", name)));
	}

	private String column(Uri uri, String column, String selection, String arg)
	{
		Cursor c = main.getContentResolver().query(uri, new String[] {column}, selection, new String[] {arg}, null);
		assertTrue(selection + " " + arg, c.moveToFirst());
		String value = c.getString(0);
		c.close();
		return value;
	}

	private int count(Uri uri, String selection)
	{
		Cursor c = main.getContentResolver().query(uri, null, selection, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
}
