/*
 * Builds a form for adding or editing a call record: name, company, callback number, kind, status,
 * notes, and a date and time. When the launching intent carries a data URI, the fields are filled
 * from that call first. A contact picker dialog lists the app account's raw contacts through a
 * CursorLoader that is filtered as the user types. A typed search adds a row that asks the server
 * instead, and the replies come back through notifyListener, with the searchingServer and
 * resultsReceived flags deciding how each reply and each later tap is handled. The Save menu item
 * runs validateAndSave, which adds or updates the call through the call manager and then finishes
 * the activity.
 */
package com.evriria.activities.calls;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.activities.contacts.ContactListCursorAdapter;
import com.evriria.activities.events.IEAddEventActivity;
import com.evriria.activities.events.IEAddEventActivity.DatePickerFragment;
import com.evriria.listeners.IEEventObject;
import com.evriria.listeners.IEUIListener;
import com.evriria.parsers.IEParser;
import com.evriria.types.IECall;
import com.evriria.types.IEContact;
import com.evriria.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Fragment to let the user add or edit a call. When a call URI is passed
 * in the launching intent, the fields are pre-filled for editing.
 *
 */
public class IEAddOrEditCallFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,View.OnClickListener,
																 AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor>, TextWatcher,IEUIListener {
	private String LOG_TAG = "IEAddOrEditFragment";
	private TextView nameView;
	private TextView companyView;
	private TextView phoneView;
	private TextView notesView;
	/**
	 * A value of -1 means the date part is not set, and validateAndSave refuses to save while
	 * year, month or day is still -1; month is zero-based as Calendar gives it.
	 */
	private int year = -1;
	private int month = -1;
	private int day = -1;
	/**
	 * hour is 0 to 23, as from Calendar.HOUR_OF_DAY, and together with minute uses -1 for not set.
	 */
	private int hour = -1;
	private int minute = -1;
	// The stored call's seconds, kept until the user picks another time
	private int second = 0;
	private Button callDate;
	private Button callTime;
	private Button contactSelect;
	private ToggleButton toggleNone;
	private ToggleButton togglePartial;
	private ToggleButton toggleComplete;
	private Spinner kindSpinner;
	/**
	 * originalKindValue and originalCallTime are recorded by populateCallFields and compared in
	 * validateAndSave to decide whether an edited call's timestamp moves to the current time.
	 */
	private String originalKindValue = "";
	private String originalCallTime = "";
	private String originalNotes = "";
	private String kindValue;
	/**
	 * Copied from the loaded call in populateCallFields and written back onto the call before
	 * updateCall; it stays 0 while adding a new call.
	 */
	private int callRecID;
	/**
	 * Non-null only in edit mode; validateAndSave then edits this object instead of a fresh
	 * IECall.
	 */
	private IECall storedCall = null;
	final int SAVE_MENU_ID = 4000;
	private final int CONTACT_SELECT_LOADER_ID = 600;
	/**
	 * Null means a new call; once set from the intent, validateAndSave updates instead of adding.
	 */
	private Uri callURI = null;
	/**
	 * Created the first time the contact dialog opens and reused by later dialogs and loader
	 * callbacks.
	 */
	private ContactListCursorAdapter adapter = null;
	/**
	 * WHERE clause read by onCreateLoader; onClick and afterTextChanged rebuild it before each
	 * loader restart.
	 */
	private String selection = null; 
	/**
	 * Excludes deleted raw contacts, and its two ? placeholders are bound to the account type and
	 * name in onCreateLoader, so any selection built on it must keep exactly those two.
	 */
	private String baseSelection = ContactsContract.RawContacts.DELETED + " <>1 AND " + 
							   ContactsContract.RawContacts.ACCOUNT_TYPE + " =? AND " + 
							   ContactsContract.RawContacts.ACCOUNT_NAME + " =?";
	/**
	 * The contact selection dialog, kept in a field so the list's click listener can dismiss it.
	 */
	AlertDialog alert = null;
	/**
	 * Text typed in the dialog's search field; when it is non-empty, onLoadFinished appends the
	 * server search row.
	 */
	private String searchString = "";
	/**
	 * Used as both _ID and CONTACT_ID of the appended row, so onItemClick can tell that row apart
	 * by its id.
	 */
	private int SERVER_SEARCH_ID = -200;
	private String SERVER_SEARCH_STRING = "Continue Search on Server...";
	/**
	 * searchingServer turns true when the server row is tapped, and resultsReceived turns true
	 * once server results fill the list; together they route the next server reply and the next
	 * tap.
	 */
	boolean searchingServer = false;
	boolean resultsReceived = false;
	private ProgressDialog progressDialog = null;
	
	
	@Override
	public void onCreate(Bundle _savedInstanceState){
		super.onCreate(_savedInstanceState);
		if(IEApplication.PRINT_OUTPUT){
			Log.d(LOG_TAG,"onCreate");
		}
		// Without this the fragment would not receive onCreateOptionsMenu, and the Save item would
		// not appear.
		setHasOptionsMenu(true);
	}
	
	/**
	 * Inflates the form, fills the kind spinner, wires the toggles and buttons, and sets the date
	 * and time buttons to the current moment. It runs before onActivityCreated, so edit mode can
	 * overwrite these defaults.
	 */
	@Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState){
        super.onCreateView(_inflater, _container, _savedInstanceState);
        if(IEApplication.PRINT_OUTPUT){
        	Log.d(LOG_TAG,"onCreateView");
        }
        View view = _inflater.inflate(R.layout.add_call_fragment_view, _container, false);
        
        notesView = (TextView) view.findViewById(R.id.callNotes);
        nameView = (TextView) view.findViewById(R.id.callName);
        companyView = (TextView) view.findViewById(R.id.callCompany);
        phoneView = (TextView) view.findViewById(R.id.callPhone);
        //Get a reference to the kind spinner
        kindSpinner = (Spinner) view.findViewById(R.id.kindSpinner);
        
        //Create an adapter from the kind prefs.
        ArrayAdapter<CharSequence> adapter = null;
        // The preference is a comma-separated list; for example "a,b,c" gives spinner items a, b
        // and c in that order. Null or empty falls back to the kind_values resource.
        String kindOrder = Utility.getKindOrder(getActivity());
        if(IEApplication.PRINT_OUTPUT){
        	Log.d(LOG_TAG,"kindPrefs:" + kindOrder);
        }
        if(kindOrder != null && kindOrder.length() > 0){
        	String [] kindArray = kindOrder.split(",");
        	adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, kindArray);
        } else {
        	adapter = ArrayAdapter.createFromResource(getActivity(), R.array.kind_values,
        		android.R.layout.simple_spinner_item);
        }
        if(adapter != null){
        	
        	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	kindSpinner.setAdapter(adapter);
        	kindSpinner.setOnItemSelectedListener(this);
        	// Seeds kindValue from the first item so that a save without touching the spinner
        	// still has a kind; onItemSelected replaces it later.
        	kindValue = (String) kindSpinner.getItemAtPosition(kindSpinner.getFirstVisiblePosition());
        }
        
        toggleNone = (ToggleButton) view.findViewById(R.id.toggleNone);
        // None starts checked so a new call has a status; onCheckedChanged keeps the three toggles
        // exclusive.
        toggleNone.setChecked(true);
        toggleNone.setOnCheckedChangeListener(this);
        togglePartial = (ToggleButton) view.findViewById(R.id.togglePartial);
        togglePartial.setOnCheckedChangeListener(this);
        toggleComplete = (ToggleButton) view.findViewById(R.id.toggleComplete);
        toggleComplete.setOnCheckedChangeListener(this);
        callDate = (Button) view.findViewById(R.id.callDate);
        callDate.setOnClickListener(this);
        callTime = (Button) view.findViewById(R.id.callTime);
        callTime.setOnClickListener(this);
        contactSelect = (Button) view.findViewById(R.id.contactSelectButton);
        contactSelect.setOnClickListener(this);
        
        Calendar c = Calendar.getInstance();
        // These locals shadow the fields of the same names, which are only set through setDate and
        // setTime below.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        setDate(year, month, day);
        // setTime also resets second to 0, so a new call is saved with zero seconds.
        setTime(hour, minute);
        return view;
    }
	
	@Override
	public void onPause(){
		super.onPause();
		if(IEApplication.PRINT_OUTPUT){
			Log.d(LOG_TAG,"onPause");
		}
		
	}
	
	/**
	 * Runs after onCreateView, so the views exist when populateCallFields fills them. Edit mode is
	 * chosen only by whether the intent has data.
	 */
	public void onActivityCreated(Bundle _savedInstanceState){
		super.onActivityCreated(_savedInstanceState);
		if(IEApplication.PRINT_OUTPUT){
			Log.d(LOG_TAG,"onActivityCreated");
		}
		//Get a reference to the activity's intent
		Intent launchingIntent = getActivity().getIntent();
		//Did we pass the uri of the specific note to show for editing
		if(launchingIntent.getData() != null){
			callURI = launchingIntent.getData();
			if(IEApplication.PRINT_OUTPUT){
				Log.d(LOG_TAG,"callURI: " + callURI.toString());
			}
		}
		//If there is a uri, populate the fields.
		if(callURI != null){
			populateCallFields(callURI);
		}
	}
	
	@Override
    public void onCreateOptionsMenu(Menu _menu, MenuInflater _inflater){
        super.onCreateOptionsMenu(_menu, _inflater);
        if(IEApplication.PRINT_OUTPUT){
        	Log.d(LOG_TAG,"onCreateOptionMenu");
        }
        // The item id SAVE_MENU_ID is what onOptionsItemSelected matches to start the save.
        _menu.add(0,SAVE_MENU_ID, 0,"Save").
			setIcon(R.drawable.save).
			setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem _menuItem){
		// Only the Save item returns true; any other id returns false so that it can be handled
		// elsewhere.
		boolean returnValue = false;
		if(IEApplication.PRINT_OUTPUT){
        	Log.d(LOG_TAG,"onOptionItemSelected: " + _menuItem.getTitle() + " ID: " + _menuItem.getItemId());
        }
		switch(_menuItem.getItemId()){
			case SAVE_MENU_ID:
				validateAndSave();
				returnValue = true;
				break;
		}
		
		return returnValue;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean _isChecked) {
		// Checking one toggle unchecks the other two, which calls back here with false and so
		// changes nothing more. Unchecking a toggle by hand can leave none checked, and
		// validateAndSave then asks for a status.
		if(buttonView.getId() == R.id.toggleNone){
			if(IEApplication.PRINT_OUTPUT){
				Log.d(LOG_TAG,"None Pressed");
			}
			if(_isChecked){
				togglePartial.setChecked(false);
				toggleComplete.setChecked(false);
			}
		} else if(buttonView.getId() == R.id.togglePartial){
			if(_isChecked){
				toggleNone.setChecked(false);
				toggleComplete.setChecked(false);
			}
		} else if(buttonView.getId() == R.id.toggleComplete){
			if(_isChecked){
				togglePartial.setChecked(false);
				toggleNone.setChecked(false);
			}
		}
	}

	@Override
	public void onClick(View target) {
		if(target.getId() == R.id.callDate){
			// Shows the date picker under the tag "callDate" in the activity's fragment manager.
			DialogFragment newFragment = new DatePickerFragment();
			newFragment.show(getActivity().getFragmentManager(), "callDate");
		} else if(target.getId() == R.id.callTime){
			DialogFragment newFragment = new IEAddEventActivity.TimePickerFragment();
			newFragment.show(getActivity().getFragmentManager(), "callTime");
		} else if(target.getId() == R.id.contactSelectButton){
			//Inflate the layout for the dialog.
			LayoutInflater dialogInflater = getActivity().getLayoutInflater();
			View dialogView = dialogInflater.inflate(R.layout.select_contact_dialog_view, null);
			//Get a reference to the listview and set the click listener
			ListView lv = (ListView) dialogView.findViewById(R.id.contactListView);
			// A tap on the server row starts a server search, and a tap on any other row fills the
			// form from that contact, either from the local provider or from the server, depending
			// on resultsReceived.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> _parent, View _view, int _position, long _id) {
					if(IEApplication.PRINT_OUTPUT){
						Log.d(LOG_TAG,"onItemClick: " + _position + " id: " + _id);
					}
					if(_id == SERVER_SEARCH_ID){
						if(IEApplication.PRINT_OUTPUT){
							Log.d(LOG_TAG,"Searching server for:" + searchString);
						}
						// The dialog stays open, so the server results can replace the list
						// through parseSearchResults when notifyListener receives them.
						searchingServer = true;
						resultsReceived =  false;
						IEApplication app = (IEApplication) getActivity().getApplication();
						app.getContactManagerInstance().registerIEUIListener(IEAddOrEditCallFragment.this);
						app.getContactManagerInstance().searchServerForContact(searchString);
					} else { //Selected a contact from the list.
						// When resultsReceived is true, the list rows come from server results and
						// their ids are server ids. The address is then requested from the server,
						// and the reply reaches parseAddressInfo through notifyListener.
						if(resultsReceived){
							IEApplication app = (IEApplication) getActivity().getApplication();
							app.getContactManagerInstance().registerIEUIListener(IEAddOrEditCallFragment.this);
							app.getContactManagerInstance().getAddressInfo(_id);
							alert.dismiss();
							
						} else {
							// Here _id is a local RawContacts _ID, which
							// populateCallWithContactInfo reads from the contacts provider.
							populateCallWithContactInfo(_id);
							alert.dismiss();
						}
					}
				}
			});
			//Get a reference to the search text field and set the text change listener.
			TextView searchView = (TextView) dialogView.findViewById(R.id.searchText);
			// Each opening inflates a new search field, so the watcher is added to that new view.
			searchView.addTextChangedListener(this);
			// Each opening of the dialog resets the filter to the account-only selection, dropping
			// text and server results from an earlier search.
			selection = baseSelection;
			searchString = "";
			searchingServer = false;
			resultsReceived = false;
			//Now if we don't have the list adapter setup, do it here
			if(adapter == null){
				// Each row shows the raw contact's SYNC1 value in text1; the cursor starts null
				// and is supplied by onLoadFinished.
				String [] fromColumns = {ContactsContract.RawContacts.SYNC1};
				int [] toViews = {android.R.id.text1};
				adapter = new ContactListCursorAdapter(getActivity().getApplicationContext(), R.layout.contact_list_row, null,
													fromColumns, toViews, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			}
			lv.setAdapter(adapter);
			//Now initialize the loader
			getLoaderManager().restartLoader(CONTACT_SELECT_LOADER_ID, null, this);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Select Contact");
			builder.setView(dialogView);
			alert = builder.create();
			alert.show();
			
		}
	}
	
	/**
	 * Reads every data row of one raw contact, has the contact manager parse them into an
	 * IEContact, and fills the name, company and phone fields. Phone numbers arrive joined by
	 * {##}; a single number is written straight in, and several open a chooser.
	 */
	private void populateCallWithContactInfo(long _rawID){
		IEContact newContact = null;
		//Null out the values again
		nameView.setText("");
		companyView.setText("");
		phoneView.setText("");
		
		if(IEApplication.PRINT_OUTPUT){
			Log.d(LOG_TAG,"Contact: " + _rawID);
		}
		if(IEApplication.PRINT_OUTPUT){
			Log.d(LOG_TAG,"rawID: " + _rawID);
		}
		//Construct a Uri that will allow us to retrieve all of the data for this contact.
		Uri rawIDPath = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, Long.toString(_rawID));
		Uri entityPath = Uri.withAppendedPath(rawIDPath, ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);
		//Run the query
		Cursor dataCursor = getActivity().getContentResolver().query(entityPath, 
				new String[]{ContactsContract.RawContacts.Entity.DATA_ID,
						ContactsContract.RawContacts.Entity.MIMETYPE,
						ContactsContract.RawContacts.Entity.DATA1,
						ContactsContract.RawContacts.Entity.DATA2,
						ContactsContract.RawContacts.Entity.DATA3,
						ContactsContract.RawContacts.Entity.DATA4,
						ContactsContract.RawContacts.Entity.DATA5,
						ContactsContract.RawContacts.Entity.DATA6,
						ContactsContract.RawContacts.Entity.DATA7,
						ContactsContract.RawContacts.Entity.DATA8,
						ContactsContract.RawContacts.Entity.DATA9,
						ContactsContract.RawContacts.Entity.DATA10,
						"data_sync1",
						"data_sync2"}, null, null, null);
		if(IEApplication.PRINT_OUTPUT){
			Log.d(LOG_TAG,"dataCursor count: " + dataCursor.getCount());
		}
		if(dataCursor.getCount() > 0){//If we found data for the contact, continue
			IEApplication app = (IEApplication) getActivity().getApplication();
			newContact = app.getContactManagerInstance().parseMimeTypes(dataCursor);
		}
		if(IEApplication.PRINT_OUTPUT){
			Log.d(LOG_TAG,"newContact: " + newContact.toString());
		}
		if(dataCursor != null){
			dataCursor.close();
		}
		
		// A missing first name gives " Doe", and trim turns it into "Doe".
		String name = newContact.getFirstName() + " " + newContact.getLastName();
		nameView.setText(name.trim());
		companyView.setText(newContact.getCompanyName().trim());
		ArrayList<String> phoneNumbers = new ArrayList<String>();
		String fullPhoneNumbers = newContact.getFullPhoneNumbers();
		
		if(fullPhoneNumbers != null && fullPhoneNumbers.length() > 0){
			// For example "a{##}b" splits into two entries, so the chooser dialog below is shown
			// instead of filling the field directly.
			String [] splitPhoneNumbers = fullPhoneNumbers.split("\\{##\\}");
			for(String aNumber : splitPhoneNumbers){
				phoneNumbers.add(aNumber);
			}
		}
		if(phoneNumbers.size() == 1){
			phoneView.setText(parseNumber(phoneNumbers.get(0)));
		} else if(phoneNumbers.size() > 1){
			final String [] phoneSelection = new String[phoneNumbers.size()];
			for(int i = 0;i < phoneSelection.length;++i){
				phoneSelection[i] = parseNumber(phoneNumbers.get(i));
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Select Contact Phone Number");
			// The chosen entry, already formatted by parseNumber, goes into the phone field.
			builder.setItems(phoneSelection, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int _which) {
					if(IEApplication.PRINT_OUTPUT){
						Log.d(LOG_TAG,"Number Selected: " + phoneSelection[_which]);
					}
					phoneView.setText(phoneSelection[_which]);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Splits on "|" and, when there are more than two parts, returns the second part, a space,
	 * then the first. For example "555-0100|Work|1" becomes "Work 555-0100", while "555-0100|Work"
	 * is returned unchanged.
	 */
	private String parseNumber(String _number){
		String returnNumber = null;
		String [] phoneComponents = _number.split("\\|");
		if(phoneComponents.length > 2){//more than likely a full number with extension
			returnNumber = phoneComponents[1] + " " + phoneComponents[0];
		} else {
			returnNumber = _number;
		}
		return returnNumber;
	}
	
	/**
	 * Stores the zero-based month; the button shows it plus one, so month 0 and day 5 appear as
	 * 1/5 followed by the year.
	 */
	public void setDate(int _year, int _month, int _day){
		//Save the date as class variables
		year = _year;
		month = _month;
		day = _day;
		//Set the button text
		callDate.setText((month+1) +  "/" + day + "/" + year);
	}
	
	/**
	 * Stores the time and shows it in the device's 24-hour or 12-hour style. It zeroes second, so
	 * picking a new time drops the seconds kept from a stored call.
	 */
	public void setTime(int _hour, int _minute){
		//Save the time values as class variables (used for determining if a time was set
		hour = _hour;
		minute = _minute;
		second = 0;
		//Now add a string to the button
		if(DateFormat.is24HourFormat(getActivity())){
			// Minutes below ten get a leading zero, so 9:5 shows as 9:05.
			String minuteString = minute < 10 ? "0"+minute : minute + "";
			callTime.setText(hour + ":" + minuteString);
		} else {
			boolean pmFlag = false;
			int adjustedHour = _hour;
			// pmFlag is set for hours 12 to 23, which the marker below prints as "PM".
			if(_hour >= 12){
				pmFlag = true;
				// In 12-hour style, hour 0 shows as 12 AM, hour 12 as 12 PM and hour 13 as 1 PM.
				if(_hour > 12){
					adjustedHour -= 12;
				}
			} else if(_hour == 0){
				adjustedHour = 12;
			}
			String minuteString = _minute < 10 ? "0"+_minute : _minute + "";
			String amMarker = pmFlag ? "PM" : "AM";
			callTime.setText(adjustedHour + ":" + minuteString + " " + amMarker);
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> _parent, View _view, int _pos, long _id) {
		if(IEApplication.PRINT_OUTPUT){
			Log.d(LOG_TAG,"onItemSelected: " + _pos + " " + _id + " kindValue: " + kindValue);
		}
		// The selected item's text becomes the kind that validateAndSave stores on the call.
		kindValue = (String) _parent.getItemAtPosition(_pos);
		if(IEApplication.PRINT_OUTPUT){
			Log.d(LOG_TAG,"New Kind Value: " + kindValue);
		}
	}

	/**
	 * Not implemented.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		//Don't really have to do anything here.
	}
	
	/**
	 * Populate the fields on the fragment from the call content provider
	 * @param _callUri The URI of the specific call
	 */
	private void populateCallFields(Uri _callUri){
		if(IEApplication.PRINT_OUTPUT){
			Log.d(LOG_TAG,"populateCallFields");
		}
		// These columns are handed with the cursor to createCallFromCursor, which builds the
		// IECall.
		String [] projection = new String[]{"call_name","company",
										"callback_num","kind",
										"status", "notes",
										"modified", "rec_id",
										"links", "priority", "related_rec_id",
										"notes_length", "final_item"};
		Cursor c = getActivity().getContentResolver().query(_callUri, projection, null, null, null);
		if(c != null){
			if(IEApplication.PRINT_OUTPUT){
				Log.d(LOG_TAG,"cursor not null");
			}
			// Only the first row is used; an empty cursor leaves the form at its defaults and
			// storedCall null.
			if(c.moveToFirst()){
				IEApplication app = (IEApplication) getActivity().getApplication();
				IECall callToView = app.getCallManagerInstance().createCallFromCursor(c);
				// The edit is saved on this call, so what the form doesn't show is kept
				storedCall = callToView;
				if(IEApplication.PRINT_OUTPUT){
					Log.d(LOG_TAG,"CallToView: " + callToView.toString());
				}
				nameView.setText(callToView.getCallName());
				companyView.setText(callToView.getCompany());
				phoneView.setText(callToView.getCallbackPhoneNum());
				//Only populate the notes if there are any.
				if(callToView.getNotes().length() > 0){
					notesView.setText(callToView.getNotes());
				}
				//Save the original notes
				originalNotes = callToView.getNotes();
				//Save the original timestamp so that we can check against it to determine
				//if we update it on a save.
				originalCallTime = callToView.getCallTimeStamp();
				// The stored timestamp uses a 12-hour pattern with an AM/PM marker. It is turned
				// into milliseconds and then into calendar fields for the date and time buttons.
				long callTimeMillis = Utility.getMillisForDateString(callToView.getCallTimeStamp(), "yyyy-MM-dd aa hh:mm:ss");
				GregorianCalendar callCalendar = new GregorianCalendar();
				callCalendar.setTimeInMillis(callTimeMillis);
				// setTime zeroes second, so the stored seconds are assigned after it. This lets
				// validateAndSave rebuild the exact original timestamp when the user leaves the
				// pickers alone.
				setTime(callCalendar.get(Calendar.HOUR_OF_DAY), callCalendar.get(Calendar.MINUTE));
				second = callCalendar.get(Calendar.SECOND);
				setDate(callCalendar.get(Calendar.YEAR), callCalendar.get(Calendar.MONTH), callCalendar.get(Calendar.DAY_OF_MONTH));
				kindValue = callToView.getKind();
				//Save the original kind. Used for determining if the call time should be updated
				//when a save is done or not.
				originalKindValue = callToView.getKind();
				// Selects the first spinner item that equals the stored kind, ignoring case; with
				// no match the selection is left as it was.
				for(int i = 0;i < kindSpinner.getCount();++i){
					if(kindValue.equalsIgnoreCase(kindSpinner.getItemAtPosition(i).toString())){
						kindSpinner.setSelection(i);
						break;
					}
				}
				// Status strings map to the toggles ignoring case; any other value leaves None
				// checked from onCreateView.
				if(callToView.getStatus().equalsIgnoreCase("Pending")){
					toggleNone.setChecked(true);
				} else if(callToView.getStatus().equalsIgnoreCase("Partial")){
					togglePartial.setChecked(true);
				} else if(callToView.getStatus().equalsIgnoreCase("Complete")){
					toggleComplete.setChecked(true);
				}
				callRecID = callToView.getRecID();
			}
			c.close();
		}
	}
	
	/**
	 * The checks run in order, and the first one that fails shows an error dialog and returns
	 * without saving. After that the call's fields are filled, the timestamp rule is applied, the
	 * call is added or updated, and the activity finishes.
	 */
	private void validateAndSave(){
		AlertDialog.Builder builder = null;
		AlertDialog alert = null;
		String callName = nameView.getText().toString();
		if(IEApplication.PRINT_OUTPUT){
			Log.d(LOG_TAG,"callName: " + (callName == null? "YES" : "NO") + " length:" + callName.length());
		}
		// An empty name stops the save.
		if(callName == null || callName.length() == 0){
			builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("You need to enter a call name.")
			       .setTitle("Error")
			       .setCancelable(false)
			       .setPositiveButton("Ok", null);
			alert = builder.create();
			alert.show();
			return;
		}
		if(year == -1 || month == -1 || day == -1){
			builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("You need to enter a call date.")
			       .setTitle("Error")
			       .setCancelable(false)
			       .setPositiveButton("Ok", null);
			alert = builder.create();
			alert.show();
			return;
		}
		if(hour == -1 || minute == -1){
			builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("You need to enter a call time.")
			       .setTitle("Error")
			       .setCancelable(false)
			       .setPositiveButton("Ok", null);
			alert = builder.create();
			alert.show();
			return;
		}
		if(!toggleNone.isChecked() && !togglePartial.isChecked() && !toggleComplete.isChecked()){
			builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("You need to select a status.")
			       .setTitle("Error")
			       .setCancelable(false)
			       .setPositiveButton("Ok", null);
			alert = builder.create();
			alert.show();
			return;
		}
		if(kindValue == null || kindValue.length() == 0){
			builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("You need to select a kind value for this call.")
			       .setTitle("Error")
			       .setCancelable(false)
			       .setPositiveButton("Ok", null);
			alert = builder.create();
			alert.show();
			return;
		}
		// GregorianCalendar takes the same zero-based month as the month field.
		GregorianCalendar calendar = new GregorianCalendar(year, month, day, hour, minute, second);
		String status = "Pending";
		if(toggleNone.isChecked()){
			status = "Pending";
		} else if(togglePartial.isChecked()){
			status = "Partial";
		} else if(toggleComplete.isChecked()){
			status = "Complete";
		}
		// Reusing storedCall keeps any fields of the edited call that the form does not show.
		IECall call = (storedCall == null) ? new IECall() : storedCall;
		call.setCallName(callName);
		call.setCompany(companyView.getText().toString());
		call.setCallbackPhoneNum(phoneView.getText().toString());
		call.setKind(kindValue);
		call.setStatus(status);
		call.setNotes(notesView.getText().toString());
		//Determine if we need to update the calls timestamp or not.
		if(callURI == null){
			call.setCallTimeStamp(Utility.getFormattedDate(calendar.getTime(), "yyyy-MM-dd aa hh:mm:ss"));
		} else {
			String currentTimeStamp = Utility.getFormattedDate(calendar.getTime(), "yyyy-MM-dd aa hh:mm:ss");
			// An edited call is restamped with the current time only when the update-call-time
			// preference is on, the kind changed, and the picked time still formats to the
			// original timestamp. For example, kind changed from a to b with untouched pickers
			// takes the current time, while changed pickers keep the picked time.
			if(Utility.getUpdateCallTimeKey(getActivity()) && !originalKindValue.equalsIgnoreCase(kindValue) &&
					currentTimeStamp.equalsIgnoreCase(originalCallTime)){
				call.setCallTimeStamp(Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss"));
			} else {
				call.setCallTimeStamp(currentTimeStamp);
			}
		}
		
		IEApplication app = (IEApplication) getActivity().getApplication();
		//Run the add, update query.
		if(callURI == null){
			app.getCallManagerInstance().addCall(call);
		} else {
			if(IEApplication.PRINT_OUTPUT){
				Log.d(LOG_TAG,"ID: " + callRecID);
			}
			// The rec id loaded by populateCallFields is put back on the call before the update.
			call.setRecID(callRecID);
			//Add the notes to the call notes before we call updateCall; a call the server hasn't
			//seen yet (rec_id 0) takes its notes up with the call itself
			if(notesView.getText().toString().length() > 0 && callRecID != 0){//Only add if there are notes
				app.getCallManagerInstance().updateCallNotes(callRecID, notesView.getText().toString(), true, false);
			}
			app.getCallManagerInstance().updateCall(call, callURI);
		}
		// Closes the hosting activity after the add or update call has been made.
		getActivity().finish();
	}

	/**
	 * Queries raw contacts for _ID and SYNC1 under the current selection, binds the account type
	 * and name resources to its two placeholders, and sorts by SYNC1.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int _id, Bundle _bundle) {
		//Get and return a cursor loader
		return new CursorLoader(getActivity(),ContactsContract.RawContacts.CONTENT_URI,
				new String[]{ContactsContract.RawContacts._ID,ContactsContract.RawContacts.SYNC1}, selection,
				new String[]{getActivity().getString(R.string.account_type), getActivity().getString(R.string.account_name)},
				ContactsContract.RawContacts.SYNC1 + " ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> _loader, Cursor _cursor) {
		// A non-empty search appends the server search row after the local matches through a
		// MergeCursor, so it is the last row in the list.
		if(searchString != null && searchString.length() > 0){
			if(IEApplication.PRINT_OUTPUT){
				Log.d(LOG_TAG,"MergeCursor");
			}
			MatrixCursor matrixCursor = new MatrixCursor(new String [] {ContactsContract.RawContacts._ID,
																		ContactsContract.RawContacts.CONTACT_ID,
																		ContactsContract.RawContacts.SYNC1});
			matrixCursor.addRow(new Object[]{SERVER_SEARCH_ID, SERVER_SEARCH_ID, SERVER_SEARCH_STRING});
			MergeCursor mergeCursor = new MergeCursor(new Cursor [] {_cursor, matrixCursor});
			adapter.swapCursor(mergeCursor);
		} else {
			adapter.swapCursor(_cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> _loader) {
		// Drops the adapter's cursor so it no longer refers to the loader's cursor.
		adapter.swapCursor(null);
	}

	@Override
	public void afterTextChanged(Editable _s) {
		if(IEApplication.PRINT_OUTPUT){
			Log.d(LOG_TAG,"New Text: " + _s.toString());
		}
		// Typing resets resultsReceived but not searchingServer, so the list goes back to local
		// contacts.
		searchString = _s.toString();
		// The list shows local contacts again, so a tap reads the local provider.
		resultsReceived = false;
		//Escape single quotes so the search text stays inside the SQL string literal
		selection = baseSelection + " AND " + ContactsContract.RawContacts.SYNC1 +
				" LIKE '%" + _s.toString().replace("'", "''") + "%'";
		getLoaderManager().restartLoader(CONTACT_SELECT_LOADER_ID, null, this);
		
	}

	@Override
	public void beforeTextChanged(CharSequence _s, int _start, int _count, int _after) {
		//Not Implemented
		
	}

	@Override
	public void onTextChanged(CharSequence _s, int _start, int _before, int _count) {
		//Not Implemented
	}

	/**
	 * SHOW_DIALOG opens an indeterminate progress dialog. CLOSE_DIALOG passes any non-empty result
	 * to the parser that fits the current state, then closes the dialog.
	 */
	@Override
	public void notifyListener(IEEventObject _eventObject) {
		if(_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_DIALOG){
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(_eventObject.getMessage());
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		
		} else if(_eventObject.getEventType() == IEEventObject.EVENT_TYPE_CLOSE_DIALOG){
			String results = _eventObject.getAdditionalData();
			if(IEApplication.PRINT_OUTPUT){
				Log.d(LOG_TAG,"results: " + results);
			}
			if(results != null && results.length() > 0){
				// The first reply after the server row is tapped is the search list; the reply
				// after a server result is tapped is that contact's address info.
				if(searchingServer && !resultsReceived){
					parseSearchResults(results);
				} else if(searchingServer && resultsReceived){
					parseAddressInfo(results);
				}
			}
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			// Clearing the field lets a later CLOSE_DIALOG without a new SHOW_DIALOG skip the
			// dismiss.
			progressDialog = null;
		}
	}
	
	/**
	 * Takes the text between <ie> and </ie>, splits it on {##}, and turns each name|id entry into
	 * a row. For example "<ie>Ann|17{##}Bob|23</ie>" gives rows (17, 17, Ann) and (23, 23, Bob).
	 */
	private void parseSearchResults(String _searchResults){
		// Set before parsing, so the next tap in the list requests address info from the server
		// instead of reading the local provider.
		resultsReceived = true;
		if(_searchResults != null){
			//Get the index of the starting and ending ie tags.
			int start = _searchResults.indexOf("<ie>");
			int end = _searchResults.indexOf("</ie>");
			//Strip the results section from the complete response and then split
			//on the {##} separator. Each entry is a name and id separated by |,
			//which are put into a cursor for the list view.
			String [] splitResults = _searchResults.substring("<ie>".length() + start, end).split("\\{##\\}");
			MatrixCursor matrixCursor = new MatrixCursor(new String [] {ContactsContract.RawContacts._ID,
																		ContactsContract.RawContacts.CONTACT_ID,
																		ContactsContract.RawContacts.SYNC1});
			for(int i = 0;i < splitResults.length;++i){
				//No matches leave one empty entry, which adds no row
				if(splitResults[i].length() > 0){
					String [] aResult = splitResults[i].split("\\|");
					// The server id fills both _ID and CONTACT_ID and the name fills SYNC1, so the
					// tapped row's id is what getAddressInfo receives.
					matrixCursor.addRow(new Object[]{aResult[1], aResult[1], aResult[0]});
				}
				adapter.swapCursor(matrixCursor);
			}
			
		}
	}
	
	/**
	 * Takes the text between the <ie> tags, has IEParser turn it into an IEContact, and fills the
	 * form the same way as populateCallWithContactInfo, including the chooser for several numbers.
	 */
	private void parseAddressInfo(String _addressInfo){
		// resultsReceived stays true, so further taps in the list still fetch address info from
		// the server until the search text changes.
		resultsReceived = true;
		if(_addressInfo != null){
			final int start = _addressInfo.indexOf("<ie>");
			final int end= _addressInfo.indexOf("</ie>");
			String strippedResults = _addressInfo.substring("<ie>".length() + start, end);
			if(IEApplication.PRINT_OUTPUT){
				Log.d(LOG_TAG, "Contact Info: " + strippedResults);
			}
			IEParser parser = new IEParser();
			IEContact retrievedContact = parser.parseAddressInfo(strippedResults, true);
			//See if we got what we expected.
			if(IEApplication.PRINT_OUTPUT){
				Log.d(LOG_TAG,"RetrievedContact:" + retrievedContact.toString());
			}
			
			String name = retrievedContact.getFirstName() + " " + retrievedContact.getLastName();
			nameView.setText(name.trim());
			// trim removes leading and trailing blanks from the company name before it is shown.
			companyView.setText(retrievedContact.getCompanyName().trim());
			ArrayList<String> phoneNumbers = new ArrayList<String>();
			String fullPhoneNumbers = retrievedContact.getFullPhoneNumbers();
			
			if(fullPhoneNumbers != null && fullPhoneNumbers.length() > 0){
				// Numbers are joined by {##} here as well; each part is formatted by parseNumber
				// before it is shown or offered.
				String [] splitPhoneNumbers = fullPhoneNumbers.split("\\{##\\}");
				for(String aNumber : splitPhoneNumbers){
					phoneNumbers.add(aNumber);
				}
			}
			if(phoneNumbers.size() == 1){
				phoneView.setText(parseNumber(phoneNumbers.get(0)));
			} else if(phoneNumbers.size() > 1){
				final String [] phoneSelection = new String[phoneNumbers.size()];
				for(int i = 0;i < phoneSelection.length;++i){
					phoneSelection[i] = parseNumber(phoneNumbers.get(i));
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Select Contact Phone Number");
				// The chosen entry from the chooser replaces the phone field's text.
				builder.setItems(phoneSelection, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int _which) {
						if(IEApplication.PRINT_OUTPUT){
							Log.d(LOG_TAG,"Number Selected: " + phoneSelection[_which]);
						}
						phoneView.setText(phoneSelection[_which]);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}
