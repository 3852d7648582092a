/*
 * Shows one call record read through a content-provider URI and offers actions on it: calling,
 * texting or emailing the callback number, opening linked contacts, editing, and fetching extra
 * numbers. callURI comes from the launching intent's data in onActivityCreated, or from setURI,
 * and each onResume passes it to populateCallFields, which fills the views and keeps the record id
 * in ieRecID. The more-numbers button registers this fragment with the call manager and requests
 * numbers for ieRecID. notifyListener then shows a progress dialog, and on the closing event adds
 * one button per returned number, all routed through the same onClick. isDualPane decides whether
 * the action bar title is set and how a server search for a missing contact is handed back.
 */
package com.evriria.activities.calls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.RawContacts;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.activities.TabBarNavActivity;
import com.evriria.activities.contacts.IEViewContactActivity;
import com.evriria.listeners.IEEventObject;
import com.evriria.listeners.IEUIListener;
import com.evriria.types.IECall;
import com.evriria.utility.Utility;

import java.util.Date;

public class IEViewCallFragment extends Fragment implements OnClickListener, IEUIListener
{
	private TextView nameView;
	private Button callButton;
	private TextView notesView;
	private TextView dateView;
	private TextView kindView;
	private TextView statusView;
	private TextView linksView;
	
	private Button moreNumbers;
	private LinearLayout moreNumbersLL;
	
	/**
	 * Record id of the displayed call, copied in populateCallFields and sent with the more-numbers
	 * request; it stays 0 until a record has been loaded.
	 */
	private int ieRecID;
	
	private String LOG_TAG = "IEViewCallFragment";
	
	final int EDIT_MENU_ID = 4001;
	
	private ProgressDialog progressDialog = null;
	
	/**
	 * Tag placed on every generated number button so onClick treats those buttons like callButton.
	 */
	private final String EXTRA_NUMBERS_TAG = "MoreNumbersButton";
	
	/**
	 * Stays null until the launching intent carries data or setURI is called; onResume skips
	 * loading while it is null.
	 */
	Uri callURI = null;
	private boolean isDualPane = false;
  
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);

		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onAttach:" + String.valueOf(activity.getClass()));
	}

	
    @Override 
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if(IEApplication.PRINT_OUTPUT)
        	Log.d(LOG_TAG, "onCreate");
        
        // Without this call onCreateOptionsMenu is never invoked and the Edit item would not
        // appear.
        setHasOptionsMenu(true);
    }
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{         
		super.onCreateView(inflater, container, savedInstanceState);
		
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onCreateView");
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.view_call_fragment_view, container, false);
		
		nameView = (TextView)view.findViewById(R.id.viewCallName);
		
		callButton = (Button)view.findViewById(R.id.callButton);
	    callButton.setOnClickListener(this);  
	    
	    notesView = (TextView)view.findViewById(R.id.callNotes);
	    
	    dateView = (TextView)view.findViewById(R.id.callDate);
	    
	    kindView = (TextView)view.findViewById(R.id.callKindValue);
	    
	    statusView = (TextView)view.findViewById(R.id.callStatusValue);
	    
	    linksView = (TextView)view.findViewById(R.id.callLinks);
	    
	    moreNumbersLL = (LinearLayout)view.findViewById(R.id.moreNumbersLL);
	    
	    moreNumbers = (Button)view.findViewById(R.id.moreCallsButton);
	    // Both buttons share this fragment's onClick, which tells them apart by id or tag.
	    moreNumbers.setOnClickListener(this);
	    
	    return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onActivityCreated");
		
		Intent launchingIntent = getActivity().getIntent();
		// Only an intent with data replaces callURI, so a URI given earlier through setURI
		// survives an intent without data.
		if(launchingIntent.getData() != null)
			callURI = launchingIntent.getData();
		 
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "callURI: " + callURI);
		 
		View detailsFrame = getActivity().findViewById(R.id.details);
		// True only when the host layout has a details container and it is visible.
		isDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onPause");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onResume");
		
		// The record is queried again on every resume, so returning from the edit screen shows the
		// stored values anew.
		if(callURI != null)
			populateCallFields(callURI);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onCreateOptionMenu");

		menu.add(Menu.NONE, EDIT_MENU_ID, Menu.NONE, "Edit").setIcon(R.drawable.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onOptionItemSelected: " + item.getTitle() + " ID: " + item.getItemId());
		
		if (item.getItemId() == EDIT_MENU_ID)
		{
			Intent i = new Intent(getActivity(), IEAddCallActivity.class);
			// The editor receives the same URI, so it opens this record rather than a new one.
			i.setData(callURI);
			startActivity(i);
		}
			
		return true;
	}
	
	public void populateCallFields(Uri _callUri)
	{
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "populateCallFields");
		
		// These columns feed createCallFromCursor; only the cursor's first row is used.
		String[] projection = new String[] {"call_name", "company", "callback_num", "kind", "status", "notes", "modified", "rec_id", "links"};
		
		Cursor c = getActivity().getContentResolver().query(_callUri, projection, null, null, null);
		
		// A reused dual-pane fragment drops the previous call's extra numbers.
		moreNumbersLL.removeAllViews();
		// Undoes the INVISIBLE state that addNumbers leaves after loading extra numbers.
		moreNumbers.setVisibility(View.VISIBLE);
		
		if(c != null)
		{
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "cursor not null");
			
			// With no row, the other views keep the previous call's values, but the extra-number
			// area has already been cleared.
			if(c.moveToFirst())
			{
				IEApplication app = (IEApplication)getActivity().getApplication();
				IECall callToView = app.getCallManagerInstance().createCallFromCursor(c);
				
				if(IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "CallToView: " + callToView.toString());
				
				nameView.setText(callToView.getCallName());
				
				// The action bar title is only changed in single-pane mode.
				if(!isDualPane)
					getActivity().getActionBar().setTitle(callToView.getCallName());
				
				// An empty callback number hides the button; a reused fragment shows it again.
				if(callToView.getCallbackPhoneNum().length() == 0)
					callButton.setVisibility(View.GONE);
				else
				{
					callButton.setText(callToView.getCallbackPhoneNum());
					callButton.setVisibility(View.VISIBLE);
				}
				
				notesView.setText(callToView.getNotes());
				
				if(callToView.getLinks().length() > 0)
				{
					// Entries are separated by the literal "{##}", and each entry is
					// "text|kind|id" split on "|". For example, "Ann|e|42{##}Memo|n" yields a
					// clickable "Ann" that opens contact 42, and a plain "Memo". Each entry needs
					// at least one "|", because components[1] is read for every entry.
					String[] links = callToView.getLinks().split("\\{##\\}"); //need to escape
					
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					
					for(String aLink : links)
					{
						if(IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Link:" + aLink);
						
						final String[] components = aLink.split("\\|");
							
						SpannableString ss = new SpannableString(components[0]);
						
						// Only kind "e", in either case, becomes clickable; components[2] is then
						// the source id handed to launchContact, together with the shown text.
						if(components[1].equalsIgnoreCase("e"))
						{
							ClickableSpan span = new ClickableSpan() 
							{
								@Override
								public void onClick(View widget) 
								{
									if(IEApplication.PRINT_OUTPUT)
										Log.d(LOG_TAG, "String clicked:" + components[2]);
									
									launchContact(components[2], components[0]);
								}
							};
							
							ss.setSpan(span, 0, ss.length(),  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  
						}
						
						ssb.append(ss);
						// A blank line follows each entry, including the last one.
						ssb.append("\n\n");
					}
					linksView.setText(ssb);
					// ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
					linksView.setMovementMethod(LinkMovementMethod.getInstance());
				}
				else
					linksView.setText("");
				
				// The stored text is parsed with this pattern into milliseconds, then shown in the
				// 24-hour or 12-hour form chosen by the device setting.
				long timeStamp = Utility.getMillisForDateString(callToView.getCallTimeStamp(), "yyyy-MM-dd aa hh:mm:ss");
				
				if(DateFormat.is24HourFormat(getActivity()))
					dateView.setText(Utility.getFormattedDate(new Date(timeStamp), "MM/dd/yyyy H:mm" + "   "));
				else
					dateView.setText(Utility.getFormattedDate(new Date(timeStamp), "MM/dd/yyyy hh:mm aa"));
				
				kindView.setText(callToView.getKind());
				
				// An empty status hides the view, and a reused fragment makes it visible again for
				// a call that has one.
				if(callToView.getStatus().length() == 0)
					statusView.setVisibility(View.GONE);
				else
				{
					statusView.setText(callToView.getStatus());
					statusView.setVisibility(View.VISIBLE);
				}
				
				ieRecID = callToView.getRecID();
			}
			
			// The cursor is closed whether or not a row was found.
			c.close();
		}
	}
	@Override
	public void onClick(View _view) 
	{
		// Matches the main button by id, or any generated button by its tag. A null tag is
		// compared as "", which avoids a NullPointerException, and any non-null tag is assumed to
		// be a String.
		if((_view.getId() == R.id.callButton) || ((_view.getTag() == null ? "" : (String)_view.getTag()).equalsIgnoreCase(EXTRA_NUMBERS_TAG)) )
		{
			Button callBackButton = (Button)_view;
			final String callBackNumber = callBackButton.getText().toString();
			
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "CallBackNumber: " + callBackNumber);
			
			if(callBackNumber.contains("@"))
			{
				// Text containing "@" is treated as an email entry: the token before the first
				// whitespace is the address, and the rest is description.
				final String[] emailAndDescription=callBackNumber.split("\\s+");
				
				if(IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "EAD: " + emailAndDescription[0]);
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        	    intent.setType("plain/text");
        	    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAndDescription[0] });
        	    startActivity(Intent.createChooser(intent, "Send your email in:"));
			}
			else
			{
				// x or X becomes ";", then every remaining letter is removed. For example,
				// "555-1234 ext" becomes "555-1234 e;t", then "555-1234 ;", and the loop below
				// trims it to "555-1234 ".
				String strippedNumber = callBackNumber.replace("x",";").replace("X",";").replaceAll("[a-zA-Z]", "");
				
				// Removes every trailing ";" left over, for example from an extension marker with
				// no digits after it.
				while(strippedNumber.endsWith(";"))
				{
					strippedNumber = strippedNumber.substring(0, strippedNumber.length() -1);
				}
				
				final String number = strippedNumber;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				// The item index chosen in the dialog selects the action: 0 places a call, 1 opens
				// an SMS composer, and any other index does nothing.
				builder.setTitle("What would you like to do?").setItems(new String[] {"Call", "SMS"}, new DialogInterface.OnClickListener() 
				{
				    @Override
				    public void onClick(DialogInterface dialog, int which) 
				    {
				    	if(IEApplication.PRINT_OUTPUT)
				    		Log.d(LOG_TAG, "Option Selected: " + which);
				    	
				    	switch(which)
				    	{
				    	case 0:
				    		// ACTION_CALL dials immediately rather than opening the dialer, which
				    		// requires the CALL_PHONE permission.
				    		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
				    		startActivity(intent);
				    		break;
				    	case 1:
				    		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				    		smsIntent.setData(Uri.parse("sms:"+number));
				    		startActivity(smsIntent);
				    		break;
				    	default:
				    		break;
				    	}
				    }
				}).setNegativeButton("Cancel", null);
				
				AlertDialog alert = builder.create();
				
				alert.show();
			}	
		}	
		else if(_view.getId() == R.id.moreCallsButton)
		{
			IEApplication app = (IEApplication)getActivity().getApplication();
			// The fragment registers itself on every click; the manager's events then arrive in
			// notifyListener.
			app.getCallManagerInstance().registerIEUIListener(this);
			app.getCallManagerInstance().getMorePhoneNumbersForCall(ieRecID);
		}
	}
	
	@Override
	public void notifyListener(IEEventObject _eventObject) 
	{
		if(_eventObject.getEventType() == IEEventObject.EVENT_TYPE_SHOW_DIALOG)
		{
			// A non-cancelable, indeterminate dialog showing the event's message stays open until
			// the closing event arrives.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(_eventObject.getMessage());
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		else if(_eventObject.getEventType() == IEEventObject.EVENT_TYPE_CLOSE_DIALOG)
		{	
			// The closing event carries the newline-separated numbers; an empty string adds no
			// buttons.
			String moreNumbers = _eventObject.getAdditionalData();
			
			if(moreNumbers.length() > 0)
				addNumbers(moreNumbers);
			
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "moreNumbers: " + moreNumbers);
			
			// The dialog is dismissed only if one was shown, and the reference is cleared in
			// either case.
			if(progressDialog != null)
				progressDialog.dismiss(); 
			
			progressDialog = null;
		}
	}
	
	private void addNumbers(String _numbers)
	{
		String[] numbers = _numbers.split("\n");
		
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "Numbers Count:" + numbers.length);
		
		// Each number that differs, ignoring case, from the main button's text gets its own
		// button; repeats within the list are not filtered.
		for(int i = 0; i < numbers.length; ++i)
		{
			if(!callButton.getText().toString().equalsIgnoreCase(numbers[i]))
			{
				moreNumbersLL.addView(createButtonWithNumber(numbers[i]));
			}
		}
		
		// INVISIBLE keeps the button's layout space, and populateCallFields shows it again for the
		// next call.
		moreNumbers.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Builds a styled button whose tag and listener route its clicks through the same call, SMS
	 * and email handling as callButton.
	 */
	private Button createButtonWithNumber(String _number)
	{
		Button newButton = new Button(getActivity());
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 10);
		newButton.setLayoutParams(layoutParams);
		newButton.setBackgroundResource(R.drawable.button_states);
		newButton.setTextSize(12);
		newButton.setTextColor(Color.parseColor("#60605f"));
		newButton.setPadding(5, 5, 5, 5);
		newButton.setText(_number);
		newButton.setTag(EXTRA_NUMBERS_TAG);
		
		newButton.setOnClickListener(this);
		
		return newButton;
	}
	
	/**
	 * Only stores the URI; the view changes on the next onResume or an explicit populateCallFields
	 * call.
	 */
	public void setURI(Uri _callURI)
	{
		callURI = _callURI;
	}
	
	private void launchContact(String _contactID, final String _contactName)
	{
		// Finds the raw contact whose sourceid equals the id from the link; only the first
		// matching row is read.
		Cursor c = getActivity().getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID, RawContacts.CONTACT_ID}, "sourceid =?", new String[]{_contactID}, null);
		
		int rawContactID = -1;
		int contactID = -1;
		
		// If no row matches, rawContactID stays at -1, which selects the search-the-server dialog
		// below.
		if(c.moveToFirst())
		{
			rawContactID = c.getInt(c.getColumnIndex(RawContacts._ID));
			contactID = c.getInt(c.getColumnIndex(RawContacts.CONTACT_ID));
		}
		
		c.close();
		
		if(rawContactID != -1)
		{
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "rawContactID:" + rawContactID);
			
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Display Name:" + contactID);
			
			Intent i = new Intent(getActivity(), IEViewContactActivity.class);
			
			// The contact screen is opened with the raw contact's URI, not the aggregate contact
			// id.
			Uri contactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactID); 
			
			i.setData(contactUri);
			
			startActivity(i);
		}
		else
		{
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Couldn't find contact");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("The selected contact isn't in your address book. Would you like to search the server?").setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					if(IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Search Server");
					
					// In single-pane mode the activity returns result code 1 with the name under
					// "SearchKey" and finishes, leaving the search to its caller. In dual-pane
					// mode the host is cast to TabBarNavActivity and asked to search directly.
					if(!isDualPane)
					{
						Intent i = new Intent();
						Bundle extra = new Bundle();
						extra.putString("SearchKey", _contactName);
						i.putExtras(extra);
					
						getActivity().setResult(1, i);
						getActivity().finish();
					}
					else
					{
						if(IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "FragmentActivity:" + String.valueOf(getActivity().getClass()));
						
						TabBarNavActivity tabBar = (TabBarNavActivity)getActivity();
						tabBar.searchContact(_contactName);
					}
				}
			}).setNegativeButton("No", null);
			
			AlertDialog alert = builder.create();
			
			alert.show();
		}
	}
}
