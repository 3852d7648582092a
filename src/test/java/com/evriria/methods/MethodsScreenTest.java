package com.evriria.methods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.evriria.EvriRiaActivity;
import com.evriria.IEApplication;
import com.evriria.activities.TabBarNavActivity;

import stubs.AppRunner;

/** The methods screen (jobs X1-X12), opened from the main screen's menu as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MethodsScreenTest
{
	private AppRunner runner;

	@After
	public void tearDown()
	{
		runner.server.stop();
		IEApplication.setDebugging(false);
	}

	@Test
	public void methodsMenuOpensTheScreenWhoseButtonsReachTheServerAndTheStores() throws Exception
	{
		runner = new AppRunner();
		runner.server.put("*", "call", "66700", "0", "Old Call");
		openMethods();

		// X1: the download fills the call store and closes the screen's progress dialog.
		click("Get All Calls");
		assertEquals(1, count(Uri.parse("content://com.evriria.providers.iecall/calls"), "call_name=?", "Old Call"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// X5, X3, X8: the tasks post to the IEServer setting's server, which deletes the fixed record.
		click("Delete Call");
		assertNull(runner.server.get("*", "call", 66700));
		click("Can Sync Contacts");
		click("Get Server CAE");
		String requests = runner.server.requests.toString();
		assertTrue(requests, requests.contains("Svt_CanSyncAddresses") && requests.contains("Svt_GetServerCAE"));

		// X2: the test event lands in the calendar; X11: call sync is turned on for the call store.
		click("Add Event");
		assertEquals(1, count(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE + "=?", "Sunday Basketball"));
		click("Sync Calls");
		assertTrue(ContentResolver.getSyncAutomatically(new Account("EvriRia", "com.evriria"), "com.evriria.providers.iecall"));

		// X6: the test call is stored and uploaded by the call sync.
		click("Add Call");
		assertEquals(1, count(Uri.parse("content://com.evriria.providers.iecall/calls"), "call_name=?", "Natalie BeGood"));
		assertTrue(runner.server.requests.toString().contains("Natalie BeGood"));

		// Each manager's answer closes its dialog; Can Sync Calls asks the server and leaves the call manager free.
		for (String button : new String[] { "Can Sync Events", "Can Sync Contacts", "Get All Notes", "Update Call Kind",
				"Update Call Status", "Update Call Notes", "Can Sync Calls" })
		{
			click(button);
			assertFalse(button, ShadowDialog.getLatestDialog().isShowing());
		}
		assertTrue(runner.server.requests.toString().contains("Svt_CanSyncCalls"));
		runner.server.put("*", "call", "66701", "0", "New Call");
		click("Get All Calls");
		assertEquals(1, count(Uri.parse("content://com.evriria.providers.iecall/calls"), "call_name=?", "New Call"));
	}

	@Test
	public void leavingTheMethodsScreenLetsTheStateMachineGoOfIt() throws Exception
	{
		runner = new AppRunner();
		ActivityController<EvriRiaActivity> methods = openMethods();
		assertSame(methods.get(), ReflectionHelpers.getField(((IEApplication) runner.app).getSMInstance(), "listener"));
		methods.get().onBackPressed();
		methods.pause().stop().destroy();
		assertNull(ReflectionHelpers.getField(((IEApplication) runner.app).getSMInstance(), "listener"));
	}

	@Test
	public void printCallsFindsTheNameRowsOfTheContactsInTheAppsGroup() throws Exception
	{
		runner = new AppRunner();
		runner.server.put("*", "contact", "", "Zoe", "Zed", "", "", "Zed Co", "", "Mobile|555-0001");
		openMethods();
		click("Get All Contacts");
		IEApplication.setDebugging(true);
		click("Print Calls");
		String logs = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EvriRiaActivity.LOG_TAG))
			logs += item.msg + "\n";
		assertTrue(logs, logs.contains("Cursor Count: 1") && logs.contains("DISPLAY NAME: Zoe Zed"));
	}

	private ActivityController<EvriRiaActivity> openMethods() throws Exception
	{
		Activity main = runner.launch();
		Menu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem methods = menu.findItem(TabBarNavActivity.METHODS_MENU_ID);
		assertEquals("Methods", methods.getTitle());
		main.onOptionsItemSelected(methods);
		Intent started = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(EvriRiaActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(EvriRiaActivity.class, started).setup();
	}

	private void click(String text) throws Exception
	{
		assertTrue(text, AppRunner.click(text));
		runner.settle();
	}

	private int count(Uri uri, String selection, String value)
	{
		Cursor c = runner.app.getContentResolver().query(uri, null, selection, new String[] { value }, null);
		assertNotNull(c);
		int count = c.getCount();
		c.close();
		return count;
	}
}
