package com.evriria.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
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

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evriria.R;
import com.evriria.activities.TabBarNavActivity;
import com.evriria.activities.contacts.IEAddOrEditContactActivity;
import com.evriria.activities.contacts.IEViewContactActivity;
import com.evriria.utility.Utility;

import stubs.AppRunner;

/** The contact jobs C1, C2, C4-C8, each started from the main screen's Contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest
{
	private static final String SERVER_ROW = "Continue Search on Server...";
	private static final Uri SA_RAW = RawContacts.CONTENT_URI.buildUpon()
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

	private AppRunner runner;
	private String user;
	private int zoe, acme, amy;
	private TabBarNavActivity main;
	private ListView list;

	/** Three contacts on the server, downloaded with Get All Contacts from the Contacts tab. */
	@Before
	public void setUp() throws Exception
	{
		runner = new AppRunner();
		user = Utility.getUserID(runner.app);
		zoe = runner.server.put(user, "contact", "", "Zoe", "Zed", "", "Home|zoe@z.example", "Zed Co", "Owner",
				"Mobile|555-0001", "Home|1 Main St|Town|ST|12345|US", "", null, "Met at fair", "Blog|zoe.example");
		acme = runner.server.put(user, "contact", "", "", "", "", "", "Acme Corp", "", "Work|555-0002");
		amy = runner.server.put(user, "contact", "Ms.", "Amy", "Adams", "PhD", "", "", "Buyer");
		main = (TabBarNavActivity) runner.launch();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
		runner.settle();
		list = (ListView) main.findViewById(android.R.id.list);
		main.onOptionsItemSelected(new RoboMenuItem(TabBarNavActivity.GET_ALL_CONTACTS_MENU_ID));
		runner.settle();
	}

	@After
	public void tearDown()
	{
		runner.server.stop();
	}

	@Test
	public void c1ListsOnlyTheAppAccountsLiveContactsFromAToZ() throws Exception
	{
		insertRaw("Olga Other", "com.other", 0);
		insertRaw("Dan Deleted", runner.app.getString(R.string.account_type), 1);
		insertRaw("Bea Bell", runner.app.getString(R.string.account_type), 0);
		runner.settle();

		assertEquals(List.of("Acme Corp", "Amy Adams", "Bea Bell", "Zoe Zed"), rows());
		assertTrue(AppRunner.visibleTexts().containsAll(rows()));
		assertFalse(AppRunner.visibleTexts().contains("Olga Other"));
	}

	@Test
	public void c2SearchesLocallyThenOnTheServerAndShowsAServerContactReadOnly() throws Exception
	{
		int quinn = runner.server.put(user, "contact", "", "Zoe", "Quinn", "", "", "Quinn Ltd", "", "Work|555-0009");
		search("Zoe");
		assertEquals(List.of("Zoe Zed", SERVER_ROW), rows());

		tap(SERVER_ROW);
		runner.settle();
		assertEquals(List.of("Zoe Quinn", "Zoe Zed"), rows());
		assertTrue(lastRequest("Svt_SearchAddresses").contains("SearchText=Zoe"));

		tap("Zoe Quinn");
		runner.settle();
		assertTrue(lastRequest("Svt_GetAddressInfo").contains("RecordID=" + quinn));
		Activity view = started(main, IEViewContactActivity.class);
		assertTrue(AppRunner.visibleTexts().containsAll(List.of("Zoe Quinn", "Quinn Ltd", "555-0009")));
		assertNull(Shadows.shadowOf(view).getOptionsMenu().findItem(5001));
		assertNotNull(Shadows.shadowOf(view).getOptionsMenu().findItem(5002));
		assertEquals(List.of("Acme Corp", "Amy Adams", "Zoe Zed"), local());
	}

	@Test
	public void c4GetAllContactsReplacesLocalContactsPageByPageWithProgressAndAcknowledgements() throws Exception
	{
		insertRaw("Old Local", runner.app.getString(R.string.account_type), 0);
		int bob = runner.server.put(user, "contact", "", "Bob", "Baker");
		runner.server.pageSize = 2;
		runner.server.requests.clear();

		main.onOptionsItemSelected(new RoboMenuItem(TabBarNavActivity.GET_ALL_CONTACTS_MENU_ID));
		ProgressDialog bar = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(bar.isShowing());
		assertTrue(AppRunner.visibleTexts().contains("Loading Contacts..."));
		runner.settle();

		assertFalse(bar.isShowing());
		assertEquals(4, bar.getMax());
		assertEquals(4, bar.getProgress());
		assertEquals(List.of("Acme Corp", "Amy Adams", "Bob Baker", "Zoe Zed"), rows());
		assertEquals(rows(), local());
		List<String> acks = new ArrayList<String>();
		for (String request : runner.server.requests)
		{
			if (request.startsWith("Svt_NotifyServerSyncCompleted"))
			{
				assertTrue(request, request.contains("SyncType=1"));
				acks.add(request.replaceAll(".*SyncData=(\\S*), .*", "$1"));
			}
		}
		assertEquals(List.of("A#" + zoe + "#1,A#" + acme + "#1", "A#" + amy + "#1,A#" + bob + "#1"), acks);
	}

	@Test
	public void c5LongPressAsksAndDeletesTheContactOnlyOnYes() throws Exception
	{
		longPress("Acme Corp").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		runner.settle();
		assertEquals(List.of("Acme Corp", "Amy Adams", "Zoe Zed"), rows());

		AlertDialog dialog = longPress("Acme Corp");
		assertTrue(AppRunner.visibleTexts().containsAll(List.of("Warning!!!", "Are you sure you want to delete this contact?")));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runner.settle();

		assertEquals(List.of("Amy Adams", "Zoe Zed"), rows());
		assertEquals(rows(), local());
		assertFalse(AppRunner.visibleTexts().contains("Acme Corp"));
	}

	@Test
	public void c6ViewShowsTheContactAndCallsTextsMailsMapsAndBrowses() throws Exception
	{
		tap("Zoe Zed");
		runner.settle();
		Activity view = started(main, IEViewContactActivity.class);
		assertEquals("Zoe Zed", view.getActionBar().getTitle());
		assertTrue(AppRunner.visibleTexts().containsAll(List.of("Zed Co", "Owner", "Mobile", "555-0001", "zoe@z.example",
				"1 Main St\nTown,ST 12345\nUS", "Blog", "zoe.example", "Met at fair")));
		assertNotNull(Shadows.shadowOf(view).getOptionsMenu().findItem(5001));

		click(view, "555-0001");
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertIntent(view, Intent.ACTION_CALL, "tel:555-0001");
		click(view, "555-0001");
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertIntent(view, Intent.ACTION_VIEW, "sms:555-0001");
		click(view, "zoe@z.example");
		Intent chooser = Shadows.shadowOf(view).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("zoe@z.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		LinearLayout address = (LinearLayout) ((ViewGroup) view.findViewById(R.id.addressViewLinearLayout)).getChildAt(0);
		((ViewGroup) address.getChildAt(2)).getChildAt(0).performClick();
		assertIntent(view, Intent.ACTION_VIEW, "geo:0,0?q=1 Main St,Town,ST 12345,US");
		click(view, "zoe.example");
		assertIntent(view, Intent.ACTION_VIEW, "http://zoe.example");
	}

	@Test
	public void c7AddsAContactWithItsRowsAndAFieldChosenWithPlus() throws Exception
	{
		main.onOptionsItemSelected(new RoboMenuItem(TabBarNavActivity.ADD_CONTACT_MENU_ID));
		Activity add = started(main, IEAddOrEditContactActivity.class);
		assertEquals("Add Contact", add.getActionBar().getTitle());
		text(add, R.id.lastNameTextView, "Baker");
		row(add, R.id.phoneLayout, 1, "Work", "555-1111");
		row(add, R.id.emailLayout, 1, "Home", "baker@b.example");
		row(add, R.id.addressContainer, 0, "Shop", "2 High St", "Bath", "", "BA1", "UK");
		row(add, R.id.websiteContainer, 0, "Site", "baker.example");
		add.findViewById(R.id.addFieldButton).performClick();
		assertTrue(AppRunner.visibleTexts().containsAll(List.of("Choose Field Type", "Email", "Phone", "Address", "Website")));
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		row(add, R.id.phoneLayout, 2, "Cell", "555-2222");

		Shadows.shadowOf(add).clickMenuItem(5000);
		assertTrue(add.isFinishing());
		runner.settle();

		assertEquals(List.of("Acme Corp", "Amy Adams", "Baker", "Zoe Zed"), rows());
		assertEquals(rows(), local());
		assertEquals(List.of("Shop|2 High St|Bath|BA1|UK", "Home|baker@b.example", "Work|555-1111", "Cell|555-2222",
				"Site|baker.example"), data("Baker"));
	}

	@Test
	public void c8EditsAContactFromItsViewScreen() throws Exception
	{
		Activity edit = editScreen("Amy Adams");
		assertEquals("Edit Contact", edit.getActionBar().getTitle());
		assertEquals("Amy", ((TextView) edit.findViewById(R.id.firstNameTextView)).getText().toString());
		assertEquals("Buyer", ((TextView) edit.findViewById(R.id.jobTitleTextView)).getText().toString());
		text(edit, R.id.lastNameTextView, "Archer");
		edit.findViewById(R.id.addFieldButton).performClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		row(edit, R.id.phoneLayout, 1, "Work", "555-3333");

		Shadows.shadowOf(edit).clickMenuItem(5000);
		assertTrue(edit.isFinishing());
		runner.settle();

		assertEquals(List.of("Acme Corp", "Amy Archer", "Zoe Zed"), rows());
		assertEquals(rows(), local());
		assertEquals(List.of("Work|555-3333"), data("Amy Archer"));
	}

	@Test
	public void c8KeepsTheNamePrefixAndSuffixThatTheFormDoesNotShow() throws Exception
	{
		Activity edit = editScreen("Amy Adams");
		text(edit, R.id.jobTitleTextView, "Head Buyer");
		Shadows.shadowOf(edit).clickMenuItem(5000);
		runner.settle();

		Cursor c = runner.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"data4", "data6"},
				"raw_contact_id IN (SELECT _id FROM raw_contacts WHERE sync1 = ?) AND mimetype = ?",
				new String[] {"Amy Adams", "vnd.android.cursor.item/name"}, null);
		assertTrue(c.moveToFirst());
		assertEquals(List.of("Ms.", "PhD"), List.of(c.getString(0), c.getString(1)));
		c.close();
		String[] server = runner.server.get(user, "contact", amy);
		assertEquals(List.of("Ms.", "PhD", "Head Buyer"), List.of(server[0], server[3], server[6]));
	}

	@Test
	public void c7AndC8WithTheServerOutOfReachEditOnlyTheContactThatWasOpened() throws Exception
	{
		runner.offline();
		for (String[] contact : new String[][] {{"Ann", "Alpha", "555-1001"}, {"Ben", "Beta", "555-2002"}})
		{
			main.onOptionsItemSelected(new RoboMenuItem(TabBarNavActivity.ADD_CONTACT_MENU_ID));
			Activity add = started(main, IEAddOrEditContactActivity.class);
			text(add, R.id.firstNameTextView, contact[0]);
			text(add, R.id.lastNameTextView, contact[1]);
			row(add, R.id.phoneLayout, 1, "Work", contact[2]);
			Shadows.shadowOf(add).clickMenuItem(5000);
			runner.settle();
		}
		Activity edit = editScreen("Ben Beta");
		text(edit, R.id.lastNameTextView, "Bell");
		row(edit, R.id.phoneLayout, 1, "Work", "555-2999");
		Shadows.shadowOf(edit).clickMenuItem(5000);
		runner.settle();

		assertEquals(List.of("Acme Corp", "Amy Adams", "Ann Alpha", "Ben Bell", "Zoe Zed"), rows());
		assertEquals(List.of("Work|555-1001"), data("Ann Alpha"));
		assertEquals(List.of("Work|555-2999"), data("Ben Bell"));
		runner.online();
		runner.settle();
		List<String> onServer = new ArrayList<String>();
		for (String[] contact : runner.server.list(user, "contact"))
		{
			onServer.add(contact[1] + " " + contact[2]);
		}
		onServer.sort(null);
		assertEquals(List.of(" ", "Amy Adams", "Ann Alpha", "Ben Bell", "Zoe Zed"), onServer);
	}

	@Test
	public void saveRefusesAContactWithoutNameOrCompanyAndARowMissingItsValue() throws Exception
	{
		main.onOptionsItemSelected(new RoboMenuItem(TabBarNavActivity.ADD_CONTACT_MENU_ID));
		Activity add = started(main, IEAddOrEditContactActivity.class);
		text(add, R.id.jobTitleTextView, "Chef");
		Shadows.shadowOf(add).clickMenuItem(5000);
		assertTrue(AppRunner.visibleTexts().contains("You need to enter a first and/or last name or company name."));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		text(add, R.id.companyTextView, "Cole Co");
		row(add, R.id.phoneLayout, 1, "Work", "");
		Shadows.shadowOf(add).clickMenuItem(5000);
		assertTrue(AppRunner.visibleTexts().contains("You need to enter both a label and number for each number you plan to add."));
		runner.settle();

		assertFalse(add.isFinishing());
		assertEquals(List.of("Acme Corp", "Amy Adams", "Zoe Zed"), local());
	}

	@Test
	public void aServerSearchThatCannotConnectLeavesTheListAndTheNextSearchWorks() throws Exception
	{
		String server = Utility.getServerURL(runner.app);
		PreferenceManager.getDefaultSharedPreferences(runner.app).edit().putString("IEServer", "http://127.0.0.1:1/ie/").commit();
		search("Amy");
		tap(SERVER_ROW);
		AlertDialog spinner = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppRunner.visibleTexts().contains("Searching Server"));
		runner.settle();
		assertFalse(spinner.isShowing());
		assertEquals(List.of("Amy Adams", SERVER_ROW), rows());

		PreferenceManager.getDefaultSharedPreferences(runner.app).edit().putString("IEServer", server).commit();
		tap(SERVER_ROW);
		runner.settle();
		assertEquals(List.of("Amy Adams"), rows());
		assertEquals("Svt_SearchAddresses", runner.server.requests.get(runner.server.requests.size() - 1).split(" ")[0]);
	}

	@Test
	public void c4GetAllContactsThatCannotReachTheServerKeepsTheContactsAndTheLastUpdate() throws Exception
	{
		long updated = Utility.getContactSyncDate(runner.app);
		PreferenceManager.getDefaultSharedPreferences(runner.app).edit().putString("IEServer", "http://127.0.0.1:1/ie/").commit();
		main.onOptionsItemSelected(new RoboMenuItem(TabBarNavActivity.GET_ALL_CONTACTS_MENU_ID));
		runner.settle();

		assertEquals(List.of("Acme Corp", "Amy Adams", "Zoe Zed"), local());
		assertEquals(updated, Utility.getContactSyncDate(runner.app));
	}

	@Test
	public void c5AServerSearchResultOffersNoDeleteOfTheLocalContactWithItsNumber() throws Exception
	{
		runner.server.put(user, "contact", "", "Zoe", "Quinn", "", "", "", "", "", "", "", String.valueOf(rawID("Acme Corp")));
		search("Zoe");
		tap(SERVER_ROW);
		runner.settle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();

		assertSame(shown, longPress("Zoe Quinn"));
	}

	@Test
	public void c6AndC8AnAddressAddedOutsideTheAppShowsAndSurvivesAnEdit() throws Exception
	{
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, rawID("Amy Adams"));
		v.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
		v.put(StructuredPostal.LABEL, "Home");
		v.put(StructuredPostal.STREET, "9 Elm St");
		runner.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		runner.settle();

		Activity edit = editScreen("Amy Adams");
		assertEquals("9 Elm St", ((EditText) ((ViewGroup) ((ViewGroup) edit.findViewById(R.id.addressContainer)).getChildAt(0)).getChildAt(1)).getText().toString());
		Shadows.shadowOf(edit).clickMenuItem(5000);
		runner.settle();
		assertEquals(List.of("Home|9 Elm St|||"), data("Amy Adams"));
	}

	@Test
	public void c8EditOfAContactThatASyncRemovedOpensAnEmptyForm() throws Exception
	{
		tap("Amy Adams");
		runner.settle();
		Activity view = started(main, IEViewContactActivity.class);
		runner.server.delete(user, "contact", amy);
		ContentResolver.requestSync(new Account(runner.app.getString(R.string.account_name), runner.app.getString(R.string.account_type)),
				ContactsContract.AUTHORITY, new Bundle());
		runner.settle();
		assertEquals(List.of("Acme Corp", "Zoe Zed"), local());

		Shadows.shadowOf(view).clickMenuItem(5001);
		Activity edit = started(view, IEAddOrEditContactActivity.class);
		assertEquals("", ((TextView) edit.findViewById(R.id.firstNameTextView)).getText().toString());
	}

	@Test
	public void c8EditChangesTheAppsContactAndNotAnotherAccountsWithTheSameServerId() throws Exception
	{
		insertRaw("Olga Other", "com.other", 0);
		ContentValues v = new ContentValues();
		v.put(RawContacts.SOURCE_ID, amy);
		runner.app.getContentResolver().update(SA_RAW, v, "sync1 = ?", new String[] {"Olga Other"});
		main.onOptionsItemSelected(new RoboMenuItem(TabBarNavActivity.GET_ALL_CONTACTS_MENU_ID));
		runner.settle();

		Activity edit = editScreen("Amy Adams");
		edit.findViewById(R.id.addFieldButton).performClick();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		row(edit, R.id.phoneLayout, 1, "Work", "555-3333");
		Shadows.shadowOf(edit).clickMenuItem(5000);
		runner.settle();
		assertEquals(List.of("Work|555-3333"), data("Amy Adams"));
		Cursor c = runner.app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts.SYNC1}, "account_type = ?",
				new String[] {"com.other"}, null);
		assertTrue(c.moveToFirst());
		assertEquals("Olga Other", c.getString(0));
		c.close();
	}

	// ---- helpers ----

	private void insertRaw(String name, String type, int deleted)
	{
		ContentValues v = new ContentValues();
		v.put(RawContacts.ACCOUNT_TYPE, type);
		v.put(RawContacts.ACCOUNT_NAME, runner.app.getString(R.string.account_name));
		v.put(RawContacts.SYNC1, name);
		v.put(RawContacts.SOURCE_ID, 0);
		v.put(RawContacts.DELETED, deleted);
		runner.app.getContentResolver().insert(SA_RAW, v);
	}

	private long rawID(String name)
	{
		Cursor c = runner.app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID}, "sync1 = ?", new String[] {name}, null);
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** The names the contact list holds, top to bottom. */
	private List<String> rows()
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
		{
			if (list.getItemAtPosition(i) instanceof Cursor)
			{
				Cursor c = (Cursor) list.getItemAtPosition(i);
				names.add(c.getString(c.getColumnIndex(RawContacts.SYNC1)));
			}
		}
		return names;
	}

	/** The names of the app account's live raw contacts in the provider, A-Z. */
	private List<String> local()
	{
		List<String> names = new ArrayList<String>();
		Cursor c = runner.app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts.SYNC1},
				"deleted <>1 AND account_type =?", new String[] {runner.app.getString(R.string.account_type)}, "sync1 ASC");
		while (c.moveToNext())
		{
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}

	/** A contact's phones, emails, websites and addresses in the provider as label|value rows. */
	private List<String> data(String name)
	{
		List<String> rows = new ArrayList<String>();
		Cursor c = runner.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] {"data3", "data1", "data4", "data7", "data9", "data10", "mimetype"},
				"raw_contact_id IN (SELECT _id FROM raw_contacts WHERE sync1 = ?) AND mimetype IN (?, ?, ?, ?)",
				new String[] {name, "vnd.android.cursor.item/phone_v2", "vnd.android.cursor.item/email_v2",
						"vnd.android.cursor.item/website", "vnd.android.cursor.item/postal-address_v2"}, "_id");
		while (c.moveToNext())
		{
			boolean postal = c.getString(6).endsWith("postal-address_v2");
			rows.add(c.getString(0) + "|" + (postal ? c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5) : c.getString(1)));
		}
		c.close();
		return rows;
	}

	private void search(String text) throws Exception
	{
		((EditText) main.actionBarMenu.getItem(0).getActionView()).setText(text);
		runner.settle();
	}

	private int position(String name)
	{
		for (int i = 0; i < list.getCount(); i++)
		{
			if (list.getItemAtPosition(i) instanceof Cursor)
			{
				Cursor c = (Cursor) list.getItemAtPosition(i);
				if (name.equals(c.getString(c.getColumnIndex(RawContacts.SYNC1))))
				{
					return i;
				}
			}
		}
		throw new AssertionError(name + " not in " + rows());
	}

	private void tap(String name)
	{
		int i = position(name);
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
	}

	private AlertDialog longPress(String name)
	{
		int i = position(name);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String lastRequest(String servlet)
	{
		String found = null;
		for (String request : runner.server.requests)
		{
			found = request.startsWith(servlet + " ") ? request : found;
		}
		return String.valueOf(found);
	}

	private Activity started(Activity from, Class<? extends Activity> type) throws Exception
	{
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		runner.settle();
		return activity;
	}

	/** Opens the contact from the list, then Edit on its view screen. */
	private Activity editScreen(String name) throws Exception
	{
		tap(name);
		runner.settle();
		Activity view = started(main, IEViewContactActivity.class);
		Shadows.shadowOf(view).clickMenuItem(5001);
		return started(view, IEAddOrEditContactActivity.class);
	}

	private static void text(Activity activity, int id, String value)
	{
		((TextView) activity.findViewById(id)).setText(value);
	}

	/** Fills the fields of the index-th row of a section of the add/edit screen. */
	private static void row(Activity activity, int section, int index, String... values)
	{
		ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(section)).getChildAt(index);
		for (int i = 0; i < values.length; i++)
		{
			((EditText) row.getChildAt(i)).setText(values[i]);
		}
	}

	private static void click(Activity activity, String text)
	{
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(found.size() - 1).performClick();
	}

	private static void assertIntent(Activity activity, String action, String data)
	{
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
	}
}
