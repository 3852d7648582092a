package com.evriria.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evriria.EvriRiaActivity;
import com.evriria.R;
import com.evriria.activities.TabBarNavActivity;
import com.evriria.activities.contacts.IEContactNoteDetailActivity;
import com.evriria.activities.contacts.IEContactNotesActivity;
import com.evriria.activities.contacts.IEViewContactActivity;
import com.evriria.utility.Utility;

import stubs.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactNotesTest
{
	private AppRunner runner;
	private Activity tabs;
	private ActivityController<IEContactNotesActivity> notesController;
	private Activity notes;

	@Before
	public void setUp() throws Exception
	{
		runner = new AppRunner();
		runner.server.load(new StringReader("contact 501\nfirst = Jane\nlast = Roe\n"
				+ "cnote = Kickoff | Discussed pricing\ncnote = Follow-up | Send contract\n"));
		tabs = runner.launch();
		tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(1));
		runner.settle();
	}

	@After
	public void tearDown()
	{
		runner.server.stop();
	}

	@Test
	public void c9NotesOfALocalContactListTheServerNoteTitles() throws Exception
	{
		openLocalContactNotes();

		assertNotNull(find(notes.getWindow().getDecorView(), TextView.class, "Kickoff"));
		assertNotNull(find(notes.getWindow().getDecorView(), TextView.class, "Follow-up"));
		assertEquals(2, ((ListView) notes.findViewById(R.id.contact_notes_list_view)).getCount());
		assertTrue(runner.server.notes("*", 501).contains("\"Follow-up\""));
	}

	@Test
	public void c9NotesOfAContactFoundOnTheServerUseItsRecordId() throws Exception
	{
		ArrayList<View> searchItem = new ArrayList<View>();
		tabs.getWindow().getDecorView().findViewsWithText(searchItem, "Search", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		searchItem.get(0).performClick();
		find(tabs.getWindow().getDecorView(), EditText.class, null).setText("Jane");
		runner.settle();
		clickRow(tabs, "Continue Search on Server...");
		waitFor(tabs, "Jane Roe");
		clickRow(tabs, "Jane Roe");
		runner.settle();
		openNotes(Shadows.shadowOf(tabs).getNextStartedActivity());

		assertEquals(501, notes.getIntent().getIntExtra("IE_REC_ID", -1));
		assertNotNull(find(notes.getWindow().getDecorView(), TextView.class, "Follow-up"));
	}

	@Test
	public void c10SavingAnEditedNoteUpdatesItOnTheServer() throws Exception
	{
		openLocalContactNotes();
		Activity detail = openNote("Kickoff");
		EditText field = (EditText) detail.findViewById(R.id.noteEditText);
		assertEquals("Discussed pricing", field.getText().toString());

		field.setText("Discussed pricing and terms");
		Shadows.shadowOf(detail).clickMenuItem(1000);
		waitForFinish(detail);

		assertTrue(runner.server.notes("*", 501).contains("\"Discussed pricing and terms\""));
		notesController.pause().resume();
		waitForList();
		assertEquals("Discussed pricing and terms", ((EditText) openNote("Kickoff").findViewById(R.id.noteEditText)).getText().toString());
	}

	@Test
	public void c11DeletingANoteAfterYesRemovesItFromServerAndList() throws Exception
	{
		openLocalContactNotes();
		Activity detail = openNote("Follow-up");

		detail.findViewById(R.id.deleteButton).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure?", Shadows.shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		runner.settle();
		assertFalse(detail.isFinishing());
		assertTrue(runner.server.notes("*", 501).contains("Follow-up"));

		detail.findViewById(R.id.deleteButton).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForFinish(detail);

		assertFalse(runner.server.notes("*", 501).contains("Follow-up"));
		notesController.pause().resume();
		waitForList();
		assertNull(find(notes.getWindow().getDecorView(), TextView.class, "Follow-up"));
	}

	@Test
	public void unreachableServerShowsErrorConnectingOnSaveAndOnTheList() throws Exception
	{
		openLocalContactNotes();
		Activity detail = openNote("Kickoff");
		runner.server.stop();

		((EditText) detail.findViewById(R.id.noteEditText)).setText("Lost");
		Shadows.shadowOf(detail).clickMenuItem(1000);
		waitFor(null, "Error Connecting!");
		assertFalse(detail.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		notesController.pause().resume();
		waitForList();
		assertTrue(AppRunner.visibleTexts().contains("Error Connecting!"));
		assertNotNull(find(notes.getWindow().getDecorView(), TextView.class, "Kickoff"));
	}

	@Test
	public void getAllNotesOnTheMethodsScreenAsksForTheUsersOwnNotes() throws Exception
	{
		Shadows.shadowOf(tabs).clickMenuItem(TabBarNavActivity.METHODS_MENU_ID);
		Robolectric.buildActivity(EvriRiaActivity.class, Shadows.shadowOf(tabs).getNextStartedActivity()).setup();
		assertTrue(AppRunner.click("Get All Notes"));
		runner.settle();

		String requests = runner.server.requests.toString();
		assertTrue(requests, requests.contains("Svt_GetAllNotes {Email=" + Utility.getUserID(runner.app) + ", "));
	}

	/** Get All Contacts, tap the contact, then its Notes menu item. */
	private void openLocalContactNotes() throws Exception
	{
		Shadows.shadowOf(tabs).clickMenuItem(1007);
		runner.settle();
		clickRow(tabs, "Jane Roe");
		openNotes(Shadows.shadowOf(tabs).getNextStartedActivity());
	}

	private void openNotes(Intent contactIntent) throws Exception
	{
		Activity contact = Robolectric.buildActivity(IEViewContactActivity.class, contactIntent).setup().get();
		runner.settle();
		Shadows.shadowOf(contact).clickMenuItem(5002);
		notesController = Robolectric.buildActivity(IEContactNotesActivity.class, Shadows.shadowOf(contact).getNextStartedActivity()).setup();
		notes = notesController.get();
		waitForList();
	}

	private Activity openNote(String title) throws Exception
	{
		clickRow(notes, title);
		return Robolectric.buildActivity(IEContactNoteDetailActivity.class, Shadows.shadowOf(notes).getNextStartedActivity()).setup().get();
	}

	/** Volley answers on its own threads, which settle() does not wait for. */
	private void waitFor(Activity activity, String text) throws Exception
	{
		for (int i = 0; i < 30; i++)
		{
			runner.settle();
			if (activity == null ? AppRunner.visibleTexts().contains(text) : find(activity.getWindow().getDecorView(), TextView.class, text) != null)
			{
				return;
			}
		}
		throw new AssertionError("no " + text + " in " + AppRunner.visibleTexts());
	}

	/** Until the list's spinner, shown on each resume, is hidden by the reply or the error. */
	private void waitForList() throws Exception
	{
		for (int i = 0; i < 30 && notes.findViewById(R.id.view_contact_notes_progress_bar).getVisibility() != View.GONE; i++)
		{
			runner.settle();
		}
		assertEquals(View.GONE, notes.findViewById(R.id.view_contact_notes_progress_bar).getVisibility());
	}

	private void waitForFinish(Activity activity) throws Exception
	{
		for (int i = 0; i < 30 && !activity.isFinishing(); i++)
		{
			runner.settle();
		}
		assertTrue(AppRunner.visibleTexts().toString(), activity.isFinishing());
	}

	private static void clickRow(Activity activity, String text)
	{
		ListView list = find(activity.getWindow().getDecorView(), ListView.class, null);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			if (find(list.getChildAt(i), TextView.class, text) != null)
			{
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type, String text)
	{
		if (type.isInstance(view) && (text == null || view.isShown() && text.equals(((TextView) view).getText().toString())))
		{
			return (T) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			T found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
