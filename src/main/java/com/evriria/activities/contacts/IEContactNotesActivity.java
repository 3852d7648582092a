/*
 * Shows one contact's notes as a list. onCreate reads the record id from the intent, wires the
 * adapter and row clicks, and creates a Volley queue. Each onResume shows the spinner and asks the
 * application's contact manager for notes, passing this activity as the listener. The listener
 * callbacks either parse the JSON reply into two parallel lists (notesLoaded) or show an alert
 * (onError), and both hide the spinner. Tapping a row opens the detail activity with that note's
 * fields.
 */
package com.evriria.activities.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.managers.IEContactManager;
import com.evriria.types.IEContactNote;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity used to display a list view of contact notes
 */
public class IEContactNotesActivity extends Activity implements IEContactManager.ContactNotesListener 
{
	private String LOG_TAG = "IEContactNotesActivity";

	private int iERecID = -1;
	
	// Used for the list view
	private ListView notesListView = null;
	private ArrayList<String> notesList = new ArrayList<String>();
	private ArrayAdapter<String> listAdapter = null;
	/**
	 * Parallel to notesList: entry i here is the full note whose title is entry i there, so an
	 * adapter position indexes both.
	 */
	private ArrayList<IEContactNote> notes = new ArrayList<IEContactNote>();

	RequestQueue requestQueue = null;
	
	private ProgressBar progressBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.view_contact_notes_view);
		
		// Bundle.getInt returns 0 when the key is absent, so the -1 default is replaced either
		// way.
		iERecID = getIntent().getExtras().getInt("IE_REC_ID");
		
		listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, notesList);
		
		if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "iERecID:" + iERecID);
		
		notesListView = (ListView)findViewById(R.id.contact_notes_list_view);
		notesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {
				if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onItemClick");
				
				// Position maps straight into notes because notesLoaded fills notes and notesList
				// in the same order.
				IEContactNote note = notes.get(position);
				
				// Need to open up the detail view.
				Intent intent = new Intent(IEContactNotesActivity.this, IEContactNoteDetailActivity.class);
				intent.putExtra("noteID", note.getNoteID());
				intent.putExtra("noteTitle", note.getNoteTitle());
				intent.putExtra("note", note.getNote());
				IEContactNotesActivity.this.startActivity(intent);
			}});
		
		notesListView.setAdapter(listAdapter);
		
		if (requestQueue == null)
		{
			requestQueue = Volley.newRequestQueue(this);
		}
		
		// Initialize the progress spinner.
		progressBar = (ProgressBar) findViewById(R.id.view_contact_notes_progress_bar);
		progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Will trigger a request for contact notes
	 */
	@Override
	protected void onResume() {
		super.onResume();

		IEContactManager contactManager = ((IEApplication)getApplication()).getContactManagerInstance();
		// Runs on every resume, not only the first, so coming back from the detail view reloads
		// the list.
		contactManager.getContactNotes(String.valueOf(iERecID), this, 
				requestQueue, this);
		
		// Show spinner
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Stops the queue's threads, which onCreate started
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		requestQueue.stop();
	}

	/**
	 * Will repopulate notesList with notes from the given contact
	 */
	@Override
	public void notesLoaded(String response) {
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
		
		try
		{
			JSONObject jsonResponse = new JSONObject(response);
			
			if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, jsonResponse.toString());
			
			// Any response_type other than "success" (case ignored) leaves the current list
			// untouched. A missing key throws and falls to the catch below.
			if (jsonResponse.getString("response_type").equalsIgnoreCase("success"))
			{
				JSONArray results = jsonResponse.getJSONArray("response");
				
				// Both lists are cleared together so their indexes stay aligned. If a later entry
				// lacks a key, the loop stops partway and notifyDataSetChanged is skipped.
				notesList.clear();
				notes.clear();
				
				for (int i = 0; i < results.length(); i++)
				{
					JSONObject note = results.getJSONObject(i);
					
					notes.add(new IEContactNote(
							note.getString("note_id"),
							note.getString("note_title"),
							note.getString("note")));
					
					notesList.add(note.getString("note_title"));
				}
				
				listAdapter.notifyDataSetChanged();
			}
		}
		catch (Exception e)
		{
			if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, e.getLocalizedMessage());
		}
	}

	
	/**
	 * This will raise an alert when there is an error connecting with the server
	 */
	@Override
	public void onError(String errorMsg) {
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Set the message, title and button
	    builder.setMessage(errorMsg).setTitle("Error Connecting!");
	    // A null listener means OK only dismisses the dialog.
	    builder.setPositiveButton("OK", null);
	    
	    // Create the AlertDialog object and show it
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}	
}
