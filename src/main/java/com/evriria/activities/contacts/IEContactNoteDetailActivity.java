/*
 * Shows one contact note in an editable field and lets the user save the edited text or delete the
 * note through the contact manager, which reports back through the EditContactNoteListener
 * callbacks. The note id, title and text arrive as intent extras. Save and delete both show the
 * progress bar and the callbacks hide it again, closing the activity on success or showing an
 * alert with the error message on failure.
 */
package com.evriria.activities.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.managers.IEContactManager;

public class IEContactNoteDetailActivity extends Activity implements IEContactManager.EditContactNoteListener {

	private String LOG_TAG = "ContactNoteDetail";
	
	private EditText noteView;
	private Button deleteButton;
	
	private String noteID;
	private String noteTitle;
	private String note;
	
	RequestQueue requestQueue = null;
	
	private ProgressBar progressBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		this.setContentView(R.layout.view_contact_note_detail_view);
		
		// getExtras() must not be null, so the starting intent has to carry the noteID, noteTitle
		// and note extras; a missing key leaves that field null.
		this.noteID = this.getIntent().getExtras().getString("noteID");
		this.noteTitle = this.getIntent().getExtras().getString("noteTitle");
		this.note = this.getIntent().getExtras().getString("note");
		
		this.setTitle(this.noteTitle);
		
		
		this.noteView = (EditText) this.findViewById(R.id.noteEditText);
		this.noteView.setText(this.note, TextView.BufferType.NORMAL);
		
		this.deleteButton = (Button) this.findViewById(R.id.deleteButton);
		this.deleteButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if(IEApplication.PRINT_OUTPUT)Log.d(LOG_TAG, "delete clicked");
				confirmDelete();
				
			}
			
		});
		
		// The field always starts null in a new instance, so each activity creates its own Volley
		// queue, which both server calls reuse.
		if(requestQueue == null){
			requestQueue = Volley.newRequestQueue(this);
		}
		
		/**
		 * Configure the work progress bar View
		 */
		this.progressBar = (ProgressBar) this.findViewById(R.id.note_detail_progress_bar);
		// The progress bar is optional in the layout, so every show and hide checks it for null.
		if(this.progressBar != null){
			this.progressBar.setVisibility(View.GONE);
		}		
		   		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the threads of the queue that onCreate started
		requestQueue.stop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu _menu) {
		super.onCreateOptionsMenu(_menu);

		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onCreateOptionsMenu");

		/**
		 * Add the save button
		 */
		_menu.add(0, 1000, 0, "Save")
				.setIcon(R.drawable.save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Item 1000 is the Save action added in onCreateOptionsMenu; the event still goes to
		// super, and super's result is returned.
		switch(item.getItemId()){
			case 1000:
				this.updateNote();
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * This method updates the note on the server
	 */
	private void updateNote(){
		
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "Update Note");
		
		this.hideKeyboard();
		
		if(this.progressBar != null){
			this.progressBar.setVisibility(View.VISIBLE);
		}
		
		IEApplication app = (IEApplication) this.getApplication();
		
		IEContactManager contactManager  = app.getContactManagerInstance();
		
		// The text is read from the field at call time, so the user's edits are sent rather than
		// the original note extra. This activity is both the context and the listener.
		contactManager.updateContactNote(this.noteID, this.noteView.getText().toString(), this, this.requestQueue, this);		
	}
	
	private void confirmDelete(){
		
		this.hideKeyboard();
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage("Deleting this note can't be undone.")
		       .setTitle("Are you sure?");
		
		
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {				
				deleteNote();				
			}
			
		});
		
		// A null listener makes No simply dismiss the dialog without deleting anything.
		builder.setNegativeButton("No", null);
		
		AlertDialog dialog = builder.create();
		dialog.show();
		
	}
	
	/**
	 * This method deletes the note on the server
	 */
	private void deleteNote(){
		
		if(this.progressBar != null){
			this.progressBar.setVisibility(View.VISIBLE);
		}
		
		IEApplication app = (IEApplication) this.getApplication();
		
		IEContactManager contactManager  = app.getContactManagerInstance();
		// This activity is passed as the listener, so the outcome arrives in didDeleteNote or
		// onError.
		contactManager.deleteContactNote(this.noteID, this, this.requestQueue, this);
		
	}
	
	private void hideKeyboard() {   
	    // Check if no view has focus:
	    View view = this.getCurrentFocus();
	    // With no focused view there is no window token to pass, so nothing is hidden.
	    if (view != null) {  
	        InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);      
	    }
	}

	@Override
	public void didDeleteNote() {
		
		if(IEApplication.PRINT_OUTPUT)Log.d(LOG_TAG, "Note Deleted");
		
		if(this.progressBar != null){
			this.progressBar.setVisibility(View.GONE);
		}
		
		// The activity closes only on success; onError leaves it open with the edited text still
		// in the field.
		this.finish();
		
	}

	@Override
	public void didUpdateNote() {
		
		if(IEApplication.PRINT_OUTPUT)Log.d(LOG_TAG, "Note Updated");
		
		if(this.progressBar != null){
			this.progressBar.setVisibility(View.GONE);
		}
		
		this.finish();
	}

	@Override
	public void onError(String errorMsg) {
		
		if(IEApplication.PRINT_OUTPUT)Log.d(LOG_TAG, "Delete Note Error:" + errorMsg);
		
		if(this.progressBar != null){
			this.progressBar.setVisibility(View.GONE);
		}
		
		// The manager's error message is shown as is, under a fixed title, with an OK button that
		// only dismisses the alert.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(errorMsg)
		       .setTitle("Error Connecting!");
		
		
		builder.setPositiveButton("OK", null);
		
		AlertDialog dialog = builder.create();
		dialog.show();
		
		
	}
	
	
	
	
}
