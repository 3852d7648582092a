package com.evriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.accounts.AccountManager;
import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;

import stubs.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private AppRunner runner;

	@After
	public void tearDown()
	{
		runner.server.stop();
	}

	@Test
	public void startCreatesAccountAndGroupAndShowsTheThreeTabsBehindTheLicenceRefusal() throws Exception
	{
		runner = new AppRunner();
		Activity activity = runner.launch();

		assertEquals(3, activity.getActionBar().getTabCount());
		List<String> texts = AppRunner.visibleTexts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Calls", "Contacts", "Events", "Licensing Error")));
		assertEquals(1, AccountManager.get(activity).getAccountsByType("com.evriria").length);
		Cursor groups = activity.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null,
				ContactsContract.Groups.ACCOUNT_TYPE + "=?", new String[] {"com.evriria"}, null);
		assertEquals(1, groups.getCount());
		groups.close();
	}
}
