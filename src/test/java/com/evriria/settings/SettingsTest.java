package com.evriria.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.Spinner;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.activities.TabBarNavActivity;
import com.evriria.activities.calls.IEAddCallActivity;
import com.evriria.activities.calls.IEViewCallActivity;
import com.evriria.activities.settings.SettingsActivity;
import com.evriria.providers.Call;
import com.evriria.utility.Utility;

import stubs.AppRunner;

/** Settings (jobs A5, E1-E7), driven from the app's start as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private static final String[] AUTHORITIES = { "com.evriria.providers.iecall", CalendarContract.AUTHORITY, ContactsContract.AUTHORITY };
	private static final Account ACCOUNT = new Account("EvriRia", "com.evriria");

	private AppRunner runner;
	private String serverURL;
	private Activity main;
	private Activity settings;

	@Before
	public void setUp() throws Exception
	{
		runner = new AppRunner();
		serverURL = prefs().getString("IEServer", "");
	}

	@After
	public void tearDown()
	{
		runner.server.stop();
	}

	@Test
	public void licenceAlertOkOpensSettingsThatShowsAndEmailsTheUserId() throws Exception
	{
		main = runner.launch();
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppRunner.visibleTexts().contains("Licensing Error"));
		ok(licence);
		settings = started(main, SettingsActivity.class);

		String id = Utility.generateUserID(runner.app);
		assertTrue(AppRunner.visibleTexts().containsAll(List.of("User ID", id)));
		assertEquals(id, prefs().getString("IEUserKey", null));

		Shadows.shadowOf(settings).clickMenuItem(4000);
		Intent chooser = Shadows.shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(id, mail.getStringExtra(Intent.EXTRA_TEXT));
		assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void shortServerUrlIsReportedThenTheUrlEnteredInSettingsGetsItsSlashSyncsAndTheLicenceRefusal() throws Exception
	{
		prefs().edit().putString("IEServer", "http://").commit();
		main = runner.launch();
		List<String> texts = AppRunner.visibleTexts();
		assertTrue(texts.toString(), texts.contains("You have not set your IE server. Please go to the user settings via the drop down menu to enter it."));
		assertFalse(texts.contains("Licensing Error"));

		openSettingsFromTheMenu();
		type("IEServer", serverURL.substring(0, serverURL.length() - 1));

		assertEquals(serverURL, prefs().getString("IEServer", null));
		assertEquals("10", prefs().getString("IESyncInterval", null));
		assertSyncsEvery(600);
		assertTrue(AppRunner.visibleTexts().contains("License Error"));
		assertFalse(Utility.getLicenseStatus(runner.app));
		assertTrue(Utility.getIsFirstLaunch(runner.app));
	}

	@Test
	public void syncIntervalSchedulesTheThreeSyncsAndFallsBackToTenWhenNotPositive() throws Exception
	{
		main = runner.launch();
		openSettingsFromTheMenu();

		type("IESyncInterval", "15");
		assertEquals("15", prefs().getString("IESyncInterval", null));
		assertSyncsEvery(900);

		type("IESyncInterval", "0");
		assertEquals("10", prefs().getString("IESyncInterval", null));
		assertSyncsEvery(600);
	}

	@Test
	public void getAllDownloadsCallsContactsAndEventsWithProgress() throws Exception
	{
		main = runner.launch();
		openSettingsFromTheMenu();
		runner.server.pageSize = 1;
		putCalls();
		String user = Utility.getUserID(runner.app);
		runner.server.put(user, "contact", "", "Ann", "Lee");
		runner.server.put(user, "contact", "", "Bob", "Ray");
		runner.server.put(user, "event", "0", "Team meeting", "Room 4", "false", "2024-01-16 AM 09:00:00", "2024-01-16 AM 10:00:00");

		choose("GetAll", 0);
		assertEquals(2, count(Call.CallTableMetaData.CONTENT_URI, "call_name IN (?, ?)", "Jane Roe", "John Doe"));
		assertTrue(AppRunner.visibleTexts().containsAll(List.of("Jane Roe", "John Doe", "2 Calls")));

		choose("GetAll", 1);
		assertEquals(2, count(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.SYNC1 + " IN (?, ?)", "Ann Lee", "Bob Ray"));
		assertProgress("Loading Contacts...", 2);

		choose("GetAll", 2);
		assertEquals(1, count(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE + " = ?", "Team meeting"));
		assertProgress("Loading Events...", 1);
	}

	@Test
	public void getAllWithTheServerDownShowsTheDownloadErrors() throws Exception
	{
		main = runner.launch();
		openSettingsFromTheMenu();
		runner.server.stop();

		String[] errors = { "Error Downloading Calls", "Error Downloading Contacts:1003", "Error Downloading Events:1003" };
		for (int row = 0; row < 3; row++)
		{
			choose("GetAll", row);
			assertTrue(AppRunner.visibleTexts().contains(errors[row]));
			for (Dialog dialog : ShadowDialog.getShownDialogs())
			{
				assertFalse(errors[row], dialog instanceof ProgressDialog && dialog.isShowing());
			}
		}
	}

	@Test
	public void clearDataDeletesOnlyTheChosenCategory() throws Exception
	{
		main = runner.launch();
		openSettingsFromTheMenu();
		putCalls();
		runner.server.put(Utility.getUserID(runner.app), "contact", "", "Ann", "Lee");
		runner.server.put(Utility.getUserID(runner.app), "event", "0", "Team meeting", "", "false", "2024-01-16 AM 09:00:00", "2024-01-16 AM 10:00:00");
		for (int row = 0; row < 3; row++)
		{
			choose("GetAll", row);
		}
		Uri calls = Call.CallTableMetaData.CONTENT_URI, contacts = ContactsContract.RawContacts.CONTENT_URI, events = CalendarContract.Events.CONTENT_URI;
		assertEquals(List.of(2, 1, 1), List.of(count(calls, null), count(contacts, null), count(events, null)));

		choose("ClearDatastore", 1);
		assertEquals(List.of(2, 0, 1), List.of(count(calls, null), count(contacts, null), count(events, null)));
		assertProgress("Deleting Contacts...", 0);

		choose("ClearDatastore", 0);
		assertEquals(List.of(0, 0, 1), List.of(count(calls, null), count(contacts, null), count(events, null)));
		assertTrue(AppRunner.visibleTexts().contains("0 Calls"));

		choose("ClearDatastore", 2);
		assertEquals(0, count(events, null));
		assertEquals(0, count(CalendarContract.Calendars.CONTENT_URI, null));
		assertEquals(-1, Utility.getCalendarID(runner.app));
		assertSyncsEvery(600);
		// the next event sync, with no app calendar until the next Get All Events, writes no event
		runner.server.put(Utility.getUserID(runner.app), "event", "0", "Review", "", "false", "2024-01-17 AM 09:00:00", "2024-01-17 AM 10:00:00");
		ContentResolver.requestSync(ACCOUNT, CalendarContract.AUTHORITY, new Bundle());
		runner.settle();
		assertEquals(0, count(events, null));
	}

	@Test
	public void debugFlagSwitchesTheAppsDebugOutput() throws Exception
	{
		main = runner.launch();
		openSettingsFromTheMenu();

		CheckBoxPreference debug = (CheckBoxPreference) click("DebugKey");
		assertTrue(debug.isChecked());
		assertTrue(prefs().getBoolean("DebugKey", false));
		assertTrue(IEApplication.PRINT_OUTPUT);

		click("DebugKey");
		assertFalse(prefs().getBoolean("DebugKey", true));
		assertFalse(IEApplication.PRINT_OUTPUT);
	}

	@Test
	public void updateCallTimeFlagMakesTheCallEditorStampAKindChangeWithNow() throws Exception
	{
		main = runner.launch();
		openSettingsFromTheMenu();
		CheckBoxPreference flag = (CheckBoxPreference) click("IEUpdateCallTime");
		assertTrue(flag.isChecked());
		assertTrue(prefs().getBoolean("IEUpdateCallTime", false));
		putCalls();
		choose("GetAll", 0);
		long before = System.currentTimeMillis() - 60000;

		Cursor jane = runner.app.getContentResolver().query(Call.CallTableMetaData.CONTENT_URI, new String[] {"_id"}, "call_name = ?", new String[] {"Jane Roe"}, null);
		jane.moveToFirst();
		long id = jane.getLong(0);
		jane.close();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		int row = 0;
		while (list.getAdapter().getItemId(row) != id)
		{
			row++;
		}
		list.performItemClick(null, row, id);
		Activity view = started(main, IEViewCallActivity.class);
		Shadows.shadowOf(view).clickMenuItem(4001);
		Intent edit = Shadows.shadowOf(view).getNextStartedActivity();
		Activity editor = started(edit, IEAddCallActivity.class);
		Spinner kinds = (Spinner) editor.findViewById(R.id.kindSpinner);
		for (int i = 0; i < kinds.getCount(); i++)
		{
			if (kinds.getItemAtPosition(i).equals("FYI"))
			{
				kinds.setSelection(i);
			}
		}
		runner.settle();
		Shadows.shadowOf(editor).clickMenuItem(4000);
		runner.settle();

		assertEquals("FYI", column(edit.getData(), "kind"));
		assertTrue(Long.parseLong(column(edit.getData(), "modified")) >= before);
	}

	private SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(runner.app);
	}

	private void openSettingsFromTheMenu() throws Exception
	{
		main.onOptionsItemSelected(new RoboMenuItem(TabBarNavActivity.SETTINGS_MENU_ID));
		settings = started(main, SettingsActivity.class);
	}

	private Activity started(Activity from, Class<? extends Activity> cls) throws Exception
	{
		runner.settle();
		return started(Shadows.shadowOf(from).getNextStartedActivity(), cls);
	}

	private Activity started(Intent intent, Class<? extends Activity> cls) throws Exception
	{
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		runner.settle();
		return activity;
	}

	/** Taps the preference with the key in the settings list. */
	private Preference click(String key) throws Exception
	{
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		for (int pos = 0; pos < list.getAdapter().getCount(); pos++)
		{
			Preference preference = (Preference) list.getAdapter().getItem(pos);
			if (key.equals(preference.getKey()))
			{
				list.performItemClick(null, pos, 0);
				runner.settle();
				return preference;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	private void type(String key, String text) throws Exception
	{
		((EditTextPreference) click(key)).getEditText().setText(text);
		ok(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Taps the preference, picks the row of its category dialog and presses Ok. */
	private void choose(String key, int row) throws Exception
	{
		click(key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, row, 0);
		ok(dialog);
	}

	private void ok(AlertDialog dialog) throws Exception
	{
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.settle();
	}

	private void putCalls()
	{
		String user = Utility.getUserID(runner.app);
		runner.server.put(user, "call", "0", "0", "Jane Roe", "Acme", "(555) 123-4567 Work", "WCB", "Pending", "", "2024-01-15 PM 03:04:00");
		runner.server.put(user, "call", "0", "0", "John Doe", "Acme", "(555) 123-4568 Work", "FYI", "Pending", "", "2024-01-15 PM 03:05:00");
	}

	private void assertSyncsEvery(long seconds)
	{
		for (String authority : AUTHORITIES)
		{
			List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(ACCOUNT, authority);
			assertEquals(authority, 1, syncs.size());
			assertEquals(authority, seconds, syncs.get(0).period);
			assertTrue(authority, ContentResolver.getSyncAutomatically(ACCOUNT, authority));
		}
	}

	/** The latest progress dialog: its message, its progress, and that it has closed. */
	private void assertProgress(String message, int progress)
	{
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, Shadows.shadowOf(dialog).getMessage().toString());
		assertEquals(progress, dialog.getProgress());
		assertFalse(dialog.isShowing());
	}

	private int count(Uri uri, String selection, String... args)
	{
		Cursor cursor = runner.app.getContentResolver().query(uri, null, selection, args, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private String column(Uri uri, String column)
	{
		Cursor cursor = runner.app.getContentResolver().query(uri, new String[] {column}, null, null, null);
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}
}
