package com.evriria.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.RawContacts;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evriria.R;
import com.evriria.activities.calls.IEViewCallActivity;
import com.evriria.activities.contacts.IEViewContactActivity;
import com.evriria.providers.Call;
import com.evriria.utility.Utility;

import stubs.AppRunner;

/** The call jobs (jobs.md section B, without B3) from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CallsTest
{
	private static final String FORMAT = "yyyy-MM-dd aa hh:mm:ss";
	private AppRunner runner;
	private String user;
	private Activity main;

	@Before
	public void setUp() throws Exception
	{
		runner = new AppRunner();
		user = Utility.getUserID(runner.app);
		String today = Utility.getFormattedDate(new Date(), "yyyy-MM-dd") + " AM 09:05:00";
		runner.server.load(new StringReader("user " + user + "\nkinds WCB,Urgent,FYI\n"
				+ "call 1001\nname = Ann Lee\ncompany = Lee Ltd\ncallback = (555) 200-3000x12 Work\nkind = FYI\nstatus = Partial\n"
				+ "priority = High\nrelated = 77\ntime = 2024-02-01 PM 01:15:00\nnotes = Ring back\nlinks = Gil Hart|e|501\nlinks = Kim Lund|e|503\n"
				+ "more = (555) 200-4000 Mobile\nmore = (555) 200-3000x12 Work\n"
				+ "call 1002\nname = Bob Ray\ncallback = bob@example.com Email\nkind = WCB\nstatus = Pending\ntime = " + today + "\n"
				+ "call 1003\nname = Cy Dunn\ncallback = 5552001111\nkind = Urgent\nstatus = Complete\ntime = 2024-02-03 AM 10:00:05\n"
				+ "contact 501\nfirst = Gil\nlast = Hart\ncompany = Hart Co\nphones = Work|(555) 400-1000|\nphones = Mobile|(555) 400-2000|\n"
				+ "contact 502\nfirst = Ivy\nlast = Jones\ncompany = Jones AG\nphones = Work|(555) 500-1000|\n"));
		main = runner.launch();
		dialog().dismiss();
		menu(main, 1006);
	}

	@After
	public void tearDown()
	{
		runner.server.stop();
	}

	// B1
	@Test
	public void listGroupsCallsByStatusWithIconsAndTodaysTime() throws Exception
	{
		assertEquals("3 Calls", main.getActionBar().getTitle());
		assertEquals(Arrays.asList("Bob Ray", "Ann Lee", "Cy Dunn"), listedNames());
		assertEquals("Pending", header("Bob Ray"));
		assertEquals("Partial", header("Ann Lee"));
		assertEquals("Complete", header("Cy Dunn"));
		assertEquals("9:05 AM", ((TextView) row("Bob Ray").findViewById(R.id.call_date)).getText().toString());
		assertEquals("02/01/24", ((TextView) row("Ann Lee").findViewById(R.id.call_date)).getText().toString());
		assertEquals(R.drawable.status_none, icon("Bob Ray"));
		assertEquals(R.drawable.status_partial, icon("Ann Lee"));
		assertEquals("Partial|" + local("Ann Lee").getAsString("_id"), row("Ann Lee").findViewById(R.id.call_status).getTag());
	}

	// B2, with the rule that no status can be left off, and the downloaded kind order (B4) in the sort
	@Test
	public void filterStoresAndAppliesStatusesSortFieldAndDirection() throws Exception
	{
		menu(main, 1008);
		AlertDialog filter = dialog();
		ToggleButton pending = (ToggleButton) filter.findViewById(R.id.pendingToggleButton);
		ToggleButton partial = (ToggleButton) filter.findViewById(R.id.partialToggleButton);
		ToggleButton complete = (ToggleButton) filter.findViewById(R.id.completeToggleButton);
		pending.performClick();
		partial.performClick();
		complete.performClick();
		assertTrue(pending.isChecked() && partial.isChecked() && complete.isChecked());
		complete.performClick();
		((Spinner) filter.findViewById(R.id.sortSpinner)).setSelection(1);
		filter.findViewById(R.id.ascRadioButton).performClick();
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.settle();

		assertEquals("Pending,Partial|Kind|ASC", Utility.getSortingPreferences(main));
		assertEquals("2 Calls", main.getActionBar().getTitle());
		// WCB before FYI: the server's kind order, not the alphabet
		assertEquals(Arrays.asList("Bob Ray", "Ann Lee"), listedNames());
		assertEquals("WCB", header("Bob Ray"));
		menu(main, 1008);
		assertFalse(((ToggleButton) dialog().findViewById(R.id.completeToggleButton)).isChecked());
		assertEquals("Kind", ((Spinner) dialog().findViewById(R.id.sortSpinner)).getSelectedItem());
	}

	// B4
	@Test
	public void getAllCallsReplacesTheLocalCallsWithTheServerCopy() throws Exception
	{
		runner.server.delete(user, "call", 1003);
		runner.server.load(new StringReader("user " + user + "\ncall 1004\nname = Dee Fox\nkind = FYI\nstatus = Pending\ntime = 2024-03-01 AM 08:00:00\n"));
		menu(main, 1006);

		assertEquals(Arrays.asList("Bob Ray", "Dee Fox", "Ann Lee"), listedNames());
		assertEquals("3 Calls", main.getActionBar().getTitle());
		assertNull(local("Cy Dunn"));
		assertEquals("1004", local("Dee Fox").getAsString("rec_id"));
		assertEquals("WCB,Urgent,FYI", Utility.getKindOrder(main));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// B5, and the error for a callback value without a type
	@Test
	public void callButtonCallsTextsOrMailsTheCaller() throws Exception
	{
		row("Ann Lee").findViewById(R.id.call_button).performClick();
		assertEquals("What would you like to do?", Shadows.shadowOf(dialog()).getTitle());
		Shadows.shadowOf(dialog()).clickOnItem(0);
		Intent call = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:(555) 200-3000x12", call.getDataString());
		row("Ann Lee").findViewById(R.id.call_button).performClick();
		Shadows.shadowOf(dialog()).clickOnItem(1);
		assertEquals("sms:(555) 200-3000x12", Shadows.shadowOf(main).getNextStartedActivity().getDataString());

		row("Bob Ray").findViewById(R.id.call_button).performClick();
		Intent mail = Shadows.shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("bob@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		row("Cy Dunn").findViewById(R.id.call_button).performClick();
		assertEquals("Error", Shadows.shadowOf(dialog()).getTitle());
		assertTrue(Shadows.shadowOf(dialog()).getMessage().toString().contains("isn't properly formatted"));
		assertNull(Shadows.shadowOf(main).getNextStartedActivity());
	}

	// B6
	@Test
	public void statusIconChangesTheStatusAndTheSyncUploadsIt() throws Exception
	{
		row("Ann Lee").findViewById(R.id.call_status).performClick();
		assertEquals("Change call status from Partial to:", Shadows.shadowOf(dialog()).getTitle());
		Shadows.shadowOf(dialog()).clickOnItem(1);
		runner.settle();

		assertEquals(Arrays.asList("Bob Ray", "Cy Dunn", "Ann Lee"), listedNames());
		assertEquals(R.drawable.status_complete, icon("Ann Lee"));
		assertEquals("Complete", local("Ann Lee").getAsString("status"));
		assertEquals("0", local("Ann Lee").getAsString("dirty"));
		assertEquals("Complete", onServer("Ann Lee")[6]);
		assertEquals("Pending", onServer("Bob Ray")[6]);
	}

	@Test
	public void rowOpensTheCallDetail() throws Exception
	{
		Activity detail = openDetail("Ann Lee");

		assertEquals("Ann Lee", detail.getActionBar().getTitle());
		List<String> texts = AppRunner.visibleTexts();
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("FYI", "Partial", "(555) 200-3000x12 Work", "Ring back",
				"02/01/2024 01:15 PM")));
		TextView links = (TextView) detail.findViewById(R.id.callLinks);
		assertEquals("Gil Hart\n\nKim Lund\n\n", links.getText().toString());
		assertEquals(2, ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class).length);
	}

	// B8, and B5 from the detail (the x extension becomes the ; wait)
	@Test
	public void moreNumbersAddsButtonsThatCallOrText() throws Exception
	{
		Activity detail = openDetail("Ann Lee");
		detail.findViewById(R.id.moreCallsButton).performClick();
		runner.settle();

		ViewGroup more = (ViewGroup) detail.findViewById(R.id.moreNumbersLL);
		assertEquals(1, more.getChildCount());
		assertEquals("(555) 200-4000 Mobile", ((TextView) more.getChildAt(0)).getText().toString());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.moreCallsButton).getVisibility());
		more.getChildAt(0).performClick();
		Shadows.shadowOf(dialog()).clickOnItem(1);
		assertEquals("sms:(555) 200-4000 ", Shadows.shadowOf(detail).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.callButton).performClick();
		Shadows.shadowOf(dialog()).clickOnItem(0);
		assertEquals("tel:(555) 200-3000;12 ", Shadows.shadowOf(detail).getNextStartedActivity().getDataString());
	}

	@Test
	public void moreNumbersWithTheServerDownClosesTheSpinnerAndKeepsTheButton() throws Exception
	{
		Activity detail = openDetail("Ann Lee");
		runner.server.stop();
		detail.findViewById(R.id.moreCallsButton).performClick();
		runner.settle();

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ((ViewGroup) detail.findViewById(R.id.moreNumbersLL)).getChildCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.moreCallsButton).getVisibility());
	}

	// B9
	@Test
	public void contactLinkOpensTheLocalContactOrSearchesContacts() throws Exception
	{
		downloadContacts();
		Activity detail = openDetail("Ann Lee");
		TextView links = (TextView) detail.findViewById(R.id.callLinks);
		ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);

		spans[0].onClick(links);
		Intent contact = Shadows.shadowOf(detail).getNextStartedActivity();
		assertEquals(IEViewContactActivity.class.getName(), contact.getComponent().getClassName());
		Cursor c = main.getContentResolver().query(contact.getData(), new String[] {RawContacts.SOURCE_ID}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("501", c.getString(0));
		c.close();

		spans[1].onClick(links);
		assertTrue(Shadows.shadowOf(dialog()).getMessage().toString().contains("search the server?"));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.settle();
		assertTrue(detail.isFinishing());
		Shadows.shadowOf(main).receiveResult(detail.getIntent(), Shadows.shadowOf(detail).getResultCode(),
				Shadows.shadowOf(detail).getResultIntent());
		new Instrumentation().callActivityOnResume(main);
		runner.settle();

		assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
		List<String> texts = AppRunner.visibleTexts();
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Kim Lund", "Continue Search on Server...")));
	}

	// B10, with the missing-name check
	@Test
	public void addCallChecksTheNameSavesAndUploads() throws Exception
	{
		Activity add = addScreen();
		menu(add, 4000);
		assertEquals("You need to enter a call name.", Shadows.shadowOf(dialog()).getMessage());
		assertFalse(add.isFinishing());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		type(add, R.id.callName, "Dee Fox");
		type(add, R.id.callCompany, "Fox Inc");
		type(add, R.id.callPhone, "(555) 300-1000 Home");
		type(add, R.id.callNotes, "About the quote");
		Spinner kinds = (Spinner) add.findViewById(R.id.kindSpinner);
		assertEquals(3, kinds.getCount());
		kinds.setSelection(1);
		add.findViewById(R.id.togglePartial).performClick();
		menu(add, 4000);
		assertTrue(add.isFinishing());
		runner.settle();

		assertEquals("4 Calls", main.getActionBar().getTitle());
		assertEquals("Partial", header("Dee Fox"));
		ContentValues row = local("Dee Fox");
		String[] server = onServer("Dee Fox");
		assertEquals(server[0], row.getAsString("rec_id"));
		assertEquals(Arrays.asList("Dee Fox", "Fox Inc", "(555) 300-1000 Home", "Urgent", "Partial", "About the quote"),
				Arrays.asList(server[2], server[3], server[4], server[5], server[6], server[9]));
	}

	// B11 with the update-call-time setting on: a new kind at the same time stamps the call now
	@Test
	public void editSavesTheCallAndStampsANewKindNow() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("IEUpdateCallTime", true).commit();
		Activity edit = editScreen("Ann Lee");
		assertEquals("Lee Ltd", ((TextView) edit.findViewById(R.id.callCompany)).getText().toString());
		assertEquals("2/1/2024", ((TextView) edit.findViewById(R.id.callDate)).getText().toString());
		((Spinner) edit.findViewById(R.id.kindSpinner)).setSelection(0);
		type(edit, R.id.callNotes, "Ring back; left a message");
		long before = System.currentTimeMillis() / 1000 * 1000;
		menu(edit, 4000);
		runner.settle();

		ContentValues row = local("Ann Lee");
		assertEquals("WCB", row.getAsString("kind"));
		assertTrue(row.getAsLong("modified") >= before);
		String[] server = onServer("Ann Lee");
		assertEquals("WCB", server[5]);
		assertEquals("Ring back; left a message", server[9]);
		assertEquals(Utility.getFormattedDate(new Date(row.getAsLong("modified")), FORMAT), server[8]);
	}

	// ... for a call whose time has seconds too
	@Test
	public void editOfACallWhoseTimeHasSecondsStampsANewKindNow() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("IEUpdateCallTime", true).commit();
		Activity edit = editScreen("Cy Dunn");
		((Spinner) edit.findViewById(R.id.kindSpinner)).setSelection(0);
		long before = System.currentTimeMillis() / 1000 * 1000;
		menu(edit, 4000);

		assertTrue(local("Cy Dunn").getAsLong("modified") >= before);
	}

	// B11 keeps what the form doesn't show, so B9 still finds the links
	@Test
	public void editKeepsTheLinksPriorityAndRelatedIdOfTheCall() throws Exception
	{
		ContentValues stored = local("Ann Lee");
		Activity edit = editScreen("Ann Lee");
		type(edit, R.id.callNotes, "Ring back; left a message");
		menu(edit, 4000);

		for (String column : new String[] {"links", "priority", "related_rec_id", "notes_length", "final_item"})
		{
			assertEquals(column, stored.getAsString(column), local("Ann Lee").getAsString(column));
		}
		assertTrue(stored.getAsString("links").contains("Kim Lund"));
		assertEquals(Arrays.asList("77", "High"), Arrays.asList(onServer("Ann Lee")[1], onServer("Ann Lee")[7]));
	}

	// B10, B6 and B11 with the server out of reach: each call the server hasn't seen changes alone
	@Test
	public void callsTheServerHasNotSeenYetChangeOneAtATime() throws Exception
	{
		runner.offline();
		for (String name : new String[] {"Ola Berg", "Ida Falk"})
		{
			Activity add = addScreen();
			type(add, R.id.callName, name);
			menu(add, 4000);
		}
		row("Ola Berg").findViewById(R.id.call_status).performClick();
		Shadows.shadowOf(dialog()).clickOnItem(1);
		runner.settle();
		Activity edit = editScreen("Ida Falk");
		type(edit, R.id.callNotes, "After lunch");
		menu(edit, 4000);
		assertEquals(Arrays.asList("Complete", "Pending"), Arrays.asList(local("Ola Berg").getAsString("status"), local("Ida Falk").getAsString("status")));
		runner.online();
		runner.settle();

		assertEquals("Complete", onServer("Ola Berg")[6]);
		assertEquals("After lunch", onServer("Ida Falk")[9]);
		assertEquals(5, runner.server.list(user, "call").size());
		assertFalse(runner.server.requests.toString().contains("Svt_UpdateCallNotes"));
	}

	@Test
	public void editWithTheUpdateCallTimeSettingOffKeepsTheCallsTime() throws Exception
	{
		Activity edit = editScreen("Ann Lee");
		((Spinner) edit.findViewById(R.id.kindSpinner)).setSelection(0);
		menu(edit, 4000);
		runner.settle();

		assertEquals("WCB", onServer("Ann Lee")[5]);
		assertEquals("2024-02-01 PM 01:15:00", onServer("Ann Lee")[8]);
		assertEquals("02/01/24", ((TextView) row("Ann Lee").findViewById(R.id.call_date)).getText().toString());
	}

	// B12
	@Test
	public void datePickerAndTimePickerSetTheCallsTime() throws Exception
	{
		Activity add = addScreen();
		add.findViewById(R.id.callDate).performClick();
		runner.settle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2024, 2, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		add.findViewById(R.id.callTime).performClick();
		runner.settle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 7);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals("3/5/2024", ((TextView) add.findViewById(R.id.callDate)).getText().toString());
		assertEquals("2:07 PM", ((TextView) add.findViewById(R.id.callTime)).getText().toString());
		type(add, R.id.callName, "Dee Fox");
		menu(add, 4000);
		runner.settle();
		assertEquals("03/05/24", ((TextView) row("Dee Fox").findViewById(R.id.call_date)).getText().toString());
		assertEquals("2024-03-05 PM 02:07:00", onServer("Dee Fox")[8]);
	}

	// B13
	@Test
	public void selectContactFillsTheFormAndOffersTheContactsNumbers() throws Exception
	{
		downloadContacts();
		Activity add = addScreen();
		AlertDialog select = selectContact(add);
		assertEquals(Arrays.asList("Gil Hart", "Ivy Jones"), shownContacts(select));
		type(select, R.id.searchText, "Gil");
		runner.settle();
		assertEquals(Arrays.asList("Gil Hart", "Continue Search on Server..."), shownContacts(select));
		pickContact(select, 0);

		assertEquals("Select Contact Phone Number", Shadows.shadowOf(dialog()).getTitle());
		Shadows.shadowOf(dialog()).clickOnItem(1);
		assertEquals("Gil Hart", ((TextView) add.findViewById(R.id.callName)).getText().toString());
		assertEquals("Hart Co", ((TextView) add.findViewById(R.id.callCompany)).getText().toString());
		assertEquals("(555) 400-2000 Mobile", ((TextView) add.findViewById(R.id.callPhone)).getText().toString());
	}

	// B14, then B13 again in the same form
	@Test
	public void serverSearchFillsTheFormFromTheChosenRecord() throws Exception
	{
		downloadContacts();
		Activity add = addScreen();
		AlertDialog select = selectContact(add);
		type(select, R.id.searchText, "Lund");
		runner.settle();
		assertEquals(Arrays.asList("Continue Search on Server..."), shownContacts(select));
		pickContact(select, 0);
		assertEquals(Arrays.asList("Kim Lund"), shownContacts(select));
		pickContact(select, 0);

		Shadows.shadowOf(dialog()).clickOnItem(1);
		assertEquals("Kim Lund", ((TextView) add.findViewById(R.id.callName)).getText().toString());
		assertEquals("Lund Ltd", ((TextView) add.findViewById(R.id.callCompany)).getText().toString());
		assertEquals("(555) 700-2000 Home", ((TextView) add.findViewById(R.id.callPhone)).getText().toString());


		// a new pick lists and reads the local contacts again; one number fills the phone at once
		select = selectContact(add);
		assertEquals(Arrays.asList("Gil Hart", "Ivy Jones"), shownContacts(select));
		pickContact(select, 1);
		assertEquals("Ivy Jones", ((TextView) add.findViewById(R.id.callName)).getText().toString());
		assertEquals("(555) 500-1000 Work", ((TextView) add.findViewById(R.id.callPhone)).getText().toString());
	}

	// ---- helpers ----

	private void menu(Activity activity, int id) throws Exception
	{
		activity.onMenuItemSelected(0, new RoboMenuItem(id));
		runner.settle();
	}

	private static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void type(Object screen, int id, String text)
	{
		View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((AlertDialog) screen).findViewById(id);
		((TextView) view).setText(text);
	}

	private ListView list()
	{
		return (ListView) main.findViewById(android.R.id.list);
	}

	private View row(String name)
	{
		for (int i = 0; i < list().getChildCount(); i++)
		{
			TextView text = (TextView) list().getChildAt(i).findViewById(R.id.call_name);
			if (text != null && text.getText().toString().equals(name))
			{
				return list().getChildAt(i);
			}
		}
		return null;
	}

	private List<String> listedNames()
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getChildCount(); i++)
		{
			TextView text = (TextView) list().getChildAt(i).findViewById(R.id.call_name);
			if (text != null)
			{
				names.add(text.getText().toString());
			}
		}
		return names;
	}

	/** The group header over the row, or null when the row has none. */
	private String header(String name)
	{
		TextView header = (TextView) row(name).findViewById(R.id.call_header);
		return header.isShown() ? header.getText().toString() : null;
	}

	private int icon(String name)
	{
		ImageView icon = (ImageView) row(name).findViewById(R.id.call_status);
		return Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private ContentValues local(String name)
	{
		Cursor c = main.getContentResolver().query(Call.CallTableMetaData.CONTENT_URI, null, "call_name=?", new String[] {name}, null);
		ContentValues values = null;
		if (c.moveToFirst())
		{
			values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, values);
		}
		c.close();
		return values;
	}

	private String[] onServer(String name)
	{
		for (String[] call : runner.server.list(user, "call"))
		{
			if (call[2].equals(name))
			{
				return call;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Activity start(Intent intent) throws Exception
	{
		assertNotNull(intent);
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		runner.settle();
		return activity;
	}

	private Activity openDetail(String name) throws Exception
	{
		View row = row(name);
		int position = list().getPositionForView(row);
		list().performItemClick(row, position, list().getItemIdAtPosition(position));
		return start(Shadows.shadowOf(main).getNextStartedActivityForResult().intent);
	}

	private Activity addScreen() throws Exception
	{
		menu(main, 1003);
		return start(Shadows.shadowOf(main).getNextStartedActivity());
	}

	private Activity editScreen(String name) throws Exception
	{
		Activity detail = openDetail(name);
		menu(detail, 4001);
		return start(Shadows.shadowOf(detail).getNextStartedActivity());
	}

	/** Contacts tab, Get All Contacts; then one more contact that only the server has. */
	private void downloadContacts() throws Exception
	{
		main.getActionBar().setSelectedNavigationItem(1);
		runner.settle();
		menu(main, 1007);
		main.getActionBar().setSelectedNavigationItem(0);
		runner.settle();
		runner.server.load(new StringReader("user " + user + "\ncontact 503\nfirst = Kim\nlast = Lund\ncompany = Lund Ltd\n"
				+ "phones = Work|(555) 700-1000|\nphones = Home|(555) 700-2000|\n"));
	}

	private AlertDialog selectContact(Activity add) throws Exception
	{
		add.findViewById(R.id.contactSelectButton).performClick();
		runner.settle();
		assertEquals("Select Contact", Shadows.shadowOf(dialog()).getTitle());
		return dialog();
	}

	private static List<String> shownContacts(AlertDialog select)
	{
		ListView list = (ListView) select.findViewById(R.id.contactListView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText().toString());
		}
		return names;
	}

	private void pickContact(AlertDialog select, int position) throws Exception
	{
		ListView list = (ListView) select.findViewById(R.id.contactListView);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		runner.settle();
	}
}
