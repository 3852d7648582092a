/*
 * Shows one contact's details. The contact comes from a contacts-provider URI or from a contact
 * object that the fragment renders directly. onActivityCreated reads the launching intent into
 * contactURI or retrievedContact plus viewOnly, and detects the two-pane layout. setURI,
 * setContact and setViewOnly can set the same state from outside. Each onResume re-renders from
 * whichever source is set and syncs the Edit menu item. populateContactFields fills the fixed
 * header fields, then generateFullContactView rebuilds the phone, email, address and web rows.
 * Each row's button launches a call/SMS, email chooser, map or browser intent.
 */
package com.evriria.activities.contacts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.parsers.IEParser;
import com.evriria.types.IEContact;

/**
 * The Contact Detail Fragment allows you to see all the details regarding this contact. This allows you to take action(dial/sms/email)
 * with the contact's details or edit them :).
 */
public class IEViewContactFragment extends Fragment implements OnClickListener {
	/**
	 * Tag for every debug log in this class; logging happens only when IEApplication.PRINT_OUTPUT
	 * is true.
	 */
	private String LOG_TAG="IEViewContactFragment";
	
	// Full Contact View
	private LinearLayout phoneLL;
	/**
	 * Each section comes as a pair: the outer *LL layout is shown or hidden as a whole, and the
	 * inner *LinearLayout is the container that generateFullContactView empties and refills with
	 * rows.
	 */
	private LinearLayout phoneLinearLayout;
	private LinearLayout emailLL;
	private LinearLayout emailLinearLayout;
	private LinearLayout addressLL;
	private LinearLayout addressLinearLayout;
	private LinearLayout webLL;
	private LinearLayout webLinearLayout;
	private TextView nameView;
	/**
	 * The *View text views hold the values and the *Text views are their captions;
	 * populateContactFields always shows or hides each pair together.
	 */
	private TextView nameText;
	private TextView companyView;
	private TextView companyText;
	private TextView titleView;
	private TextView titleText;
	private TextView workAddressView;
	private TextView homeAddressView;
	private Button webButton;
	private LinearLayout notesLL;
	private TextView notesText;

	// Other
	private Uri contactURI=null;
	/**
	 * Alternative source to contactURI; onResume and the Notes item use contactURI first and fall
	 * back to this only when the URI is null.
	 */
	private IEContact retrievedContact=null;
	/**
	 * Kept from onCreateOptionsMenu so setEditMenu can add or remove Edit later; it stays null
	 * until the menu has been created, and setEditMenu does nothing then.
	 */
	private Menu menu=null;	
	/**
	 * When true, no Edit item is offered; onCreateOptionsMenu and setEditMenu both read it.
	 */
	private boolean viewOnly=false;
	private boolean isDualPane=false; // If there are 2 fragments being displayed (no need to set the action bar then)

	/**
	 * Item IDs used to tell the two menu items apart in onOptionsItemSelected and to find Edit
	 * again in setEditMenu.
	 */
	final int EDIT_MENU_ID=5001;
	final int MORE_NOTES_MENU_ID=5002;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"onCreate");
				
		// Without this, onCreateOptionsMenu is never called for this fragment and neither the
		// Notes nor the Edit item appears.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater,container,savedInstanceState);
		
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"onCreateView");
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; attaching here would add it a second time.
		View view=inflater.inflate(R.layout.view_full_contact_fragment_view, container, false);
		
		// The layout lookups below must run on every onCreateView, because a recreated view
		// hierarchy makes the earlier references stale.
		phoneLL=(LinearLayout)view.findViewById(R.id.phoneLinearLayout);
		phoneLinearLayout=(LinearLayout)view.findViewById(R.id.phoneViewLinearLayout);
		emailLL=(LinearLayout)view.findViewById(R.id.emailLinearLayout);
		emailLinearLayout=(LinearLayout)view.findViewById(R.id.emailViewLinearLayout);
		addressLL=(LinearLayout)view.findViewById(R.id.addressLinearLayout);
		addressLinearLayout=(LinearLayout)view.findViewById(R.id.addressViewLinearLayout);
		webLL=(LinearLayout)view.findViewById(R.id.webPageLinearLayout);
		webLinearLayout=(LinearLayout)view.findViewById(R.id.webViewLinearLayout);
		
		nameView=(TextView)view.findViewById(R.id.nameView);
		nameText=(TextView)view.findViewById(R.id.nameText);
		companyView=(TextView)view.findViewById(R.id.companyView);
		companyText=(TextView)view.findViewById(R.id.companyText);
		titleView=(TextView)view.findViewById(R.id.titleView);
		titleText=(TextView)view.findViewById(R.id.titleText);

		notesLL=(LinearLayout)view.findViewById(R.id.notesLinearLayout);
		notesText=(TextView)view.findViewById(R.id.notesText);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"onActivityCreated");
		
		Intent launchingIntent=getActivity().getIntent();
		
		// A data URI takes precedence; only when it is absent are the string contact and the
		// VIEW_ONLY flag read, so a URI launch keeps the current viewOnly value.
		if (launchingIntent.getData()!=null) {
			
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"Intent Data:" + launchingIntent.getData());
			
			contactURI=launchingIntent.getData();
		} else if (launchingIntent.getExtras() != null) {
			String contact=launchingIntent.getStringExtra("CONTACT_AS_STRING");
			
			// A null or empty CONTACT_AS_STRING leaves retrievedContact unchanged, so nothing is
			// rendered from extras in that case.
			if (contact!=null && contact.length()>0) {
				IEParser parser=new IEParser();
				retrievedContact=parser.parseAddressInfo(contact,true);
				
				if (IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG,"Contact:" + retrievedContact);
			}

			// Defaults to false when the extra is missing, which leaves Edit available.
			viewOnly=launchingIntent.getBooleanExtra("VIEW_ONLY", false);
			
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"Variable" + viewOnly);
		}	
		
		View detailsFrame=getActivity().findViewById(R.id.details);
	
		// Two-pane mode holds only when the host activity has a details frame that is currently
		// visible; populateContactFields checks this before writing the action bar title.
		isDualPane=detailsFrame!=null && detailsFrame.getVisibility()==View.VISIBLE;

	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"onResume");
		
		// Runs on every resume, so returning from the edit screen shows the updated data; the URI
		// source wins when both are set.
		if (contactURI!=null)	
			populateContactFieldsWithURI(contactURI);
		else if (retrievedContact!=null)
			populateContactFields(retrievedContact);
		
		// The first resume can come before the menu exists; setEditMenu ignores that case and
		// onCreateOptionsMenu applies viewOnly itself.
		setEditMenu(viewOnly);
	}
			
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"onCreateOptionMenu");
		
		// Stored for setEditMenu, which may need to change the items after this call.
		this.menu=menu;

        // Notes is always added; whether it does anything is decided in onOptionsItemSelected.
        MenuItem notesItem = menu.add(0, MORE_NOTES_MENU_ID, 0, "Notes").setIcon(R.drawable.more_notes);
        notesItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Edit starts out matching viewOnly, and setEditMenu brings it back in line if viewOnly
		// changes later.
		if (!viewOnly) {
	        MenuItem editItem = menu.add(0, EDIT_MENU_ID, 0, "Edit").setIcon(R.drawable.edit);
	        editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"onOptionItemSelected: " + item.getTitle() + " ID: " + item.getItemId());
		
		// Edit hands the raw contact URI to the edit activity; a contact set through setContact
		// has a null contactURI here.
		if (item.getItemId()==EDIT_MENU_ID) {
			Intent i=new Intent(getActivity(),IEAddOrEditContactActivity.class);
			i.setData(contactURI);
			startActivity(i);
		} else if (item.getItemId()==MORE_NOTES_MENU_ID && (contactURI!=null || retrievedContact!=null)) {
			Intent i=new Intent(getActivity(),IEContactNotesActivity.class);
			
			if (contactURI!=null) {	
				// Reads SOURCE_ID only from raw-contact rows that belong to this app's account
				// type and name, taken from string resources.
				Cursor recIDCursor=getActivity().getContentResolver().query(contactURI, new String[]{RawContacts.SOURCE_ID},RawContacts.ACCOUNT_TYPE + " =? AND " + RawContacts.ACCOUNT_NAME + " =?",new String[]{getActivity().getString(R.string.account_type),getActivity().getString(R.string.account_name)},null);
				// When no matching row exists, IE_REC_ID is not put and the notes activity starts
				// without it. A SOURCE_ID that is not a decimal integer makes Integer.parseInt
				// throw NumberFormatException.
				if (recIDCursor.moveToNext()) {
					String srcID=recIDCursor.getString(0);
					
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG,"srcID:" + srcID);
					
					i.putExtra("IE_REC_ID", Integer.parseInt(srcID));
				}
				recIDCursor.close();
			} else {
				if (IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG,"RecID: " + retrievedContact.getIERecID() + " ID: " + retrievedContact.getRecID());
				
				// The string-based contact supplies getRecID; getIERecID is only logged.
				i.putExtra("IE_REC_ID", retrievedContact.getRecID());
			}
			
			startActivity(i);
		}
		
		// Returning true for every item, including unknown ones, marks each selection as handled
		// here.
		return true;
	}
	
	public void populateContactFieldsWithURI(Uri _contactURI) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"populateContactFields");

		// Appends the entity directory to the raw-contact URI, so the query returns one row per
		// data item (name, phone, email and so on) of that single raw contact.
		Uri entityUri=Uri.withAppendedPath(_contactURI, RawContacts.Entity.CONTENT_DIRECTORY);
		
		// The projection gives the mime type plus DATA1 to DATA10 and two sync columns;
		// parseMimeTypes reads these rows to build the contact.
		Cursor dataCursor=getActivity().getContentResolver().query(entityUri,
				new String[] {
						Contacts.Entity.DATA_ID,
						Contacts.Entity.MIMETYPE,
						Contacts.Entity.DATA1,
						Contacts.Entity.DATA2,
						Contacts.Entity.DATA3,
						Contacts.Entity.DATA4,
						Contacts.Entity.DATA5,
						Contacts.Entity.DATA6,
						Contacts.Entity.DATA7,
						Contacts.Entity.DATA8,
						Contacts.Entity.DATA9,
						Contacts.Entity.DATA10,
						"data_sync1",
						"data_sync2"
		},null,null,null);

		IEContact newContact=null;
		
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"dataCursor count: " + dataCursor.getCount());

		// With zero rows newContact stays null, and populateContactFields then changes nothing, so
		// the views keep whatever they showed before.
		if (dataCursor.getCount()>0) {
			IEApplication app=(IEApplication)getActivity().getApplication();
			newContact=app.getContactManagerInstance().parseMimeTypes(dataCursor);
		}
		
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"newContact: " + newContact);

		if (dataCursor!=null)
			dataCursor.close();
	
		populateContactFields(newContact);
	}
	
	public void populateContactFields(IEContact displayContact) {

		// A null contact is ignored entirely. A non-null contact must return non-null strings from
		// every getter used below, because length() is called on each one.
		if (displayContact!=null) {
			String displayName="";
			
			// Uses the person's name when either part is non-empty, otherwise the company.
			// Example: first "" and last "Smith" give " Smith", trimmed to "Smith"; both empty
			// with company "Acme" gives "Acme".
			if (displayContact.getFirstName().length()>0 || displayContact.getLastName().length()>0)
				displayName=(displayContact.getFirstName() + " " + displayContact.getLastName()).trim();
			else
				displayName=displayContact.getCompanyName().trim();
			
			// In two-pane mode the action bar belongs to the list side, so the title is only set
			// when this fragment is shown alone.
			if (!isDualPane)
				getActivity().getActionBar().setTitle(displayName);
		
			// Each header field hides its value and caption together when empty, so no bare label
			// is shown.
			if (displayContact.getFirstName().length()==0 && displayContact.getLastName().length()==0) {	
				nameView.setVisibility(View.GONE);
				nameText.setVisibility(View.GONE);
			} else {	
				nameView.setText(displayContact.getFirstName() + " " + displayContact.getLastName());
				nameView.setVisibility(View.VISIBLE);
				nameText.setVisibility(View.VISIBLE);
			}

			if (displayContact.getCompanyName().length()==0) {
				companyView.setVisibility(View.GONE);
				companyText.setVisibility(View.GONE);
			} else {
				companyView.setText(displayContact.getCompanyName());
				companyView.setVisibility(View.VISIBLE);
				companyText.setVisibility(View.VISIBLE);
			}
			
			if (displayContact.getJobTitle().length()==0) {
				titleView.setVisibility(View.GONE);
				titleText.setVisibility(View.GONE);
			} else {
				titleView.setText(displayContact.getJobTitle());
				titleView.setVisibility(View.VISIBLE);
				titleText.setVisibility(View.VISIBLE);
			}
			if (displayContact.getNotes().length()==0) {
				notesLL.setVisibility(View.GONE);
			} else {
				// Notes store line breaks as the literal "{##}". For example "Call back{##}After
				// 5" is shown on two lines.
				notesText.setText(displayContact.getNotes().replaceAll("\\{##\\}", "\n"));
				notesLL.setVisibility(View.VISIBLE);
			}

			// The repeating sections are rebuilt last, after the fixed fields above have been set.
			generateFullContactView(displayContact);
		}
	}
		
	/**
	 * Returns the middle field only when the string has exactly three "|"-separated parts,
	 * otherwise an empty string. For example "Home|555-0100|1" gives "555-0100". Because split
	 * drops trailing empty strings, "Home|555-0100|" gives "".
	 */
	private String stripPhoneNumber(String _unstrippedNumber) {
		String number="";
		String[] phoneComponents=_unstrippedNumber.split("\\|");
		
		if (phoneComponents.length==3) {
			number=phoneComponents[1];
		}
		
		return number;
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. Phone ids open a Call/SMS chooser, email ids open a
		// send chooser, map ids open a geo search, and the web id opens a browser, each using the
		// clicked view's text.
		if (v.getId()==R.id.homePhone1Button || v.getId()==R.id.homePhone2Button || v.getId()==R.id.workPhone1Button ||
				v.getId()==R.id.workPhone2Button || v.getId()==R.id.mobilePhoneButton || v.getId()==R.id.pagerPhoneButton ||
				v.getId()==R.id.faxPhoneButton || v.getId()==R.id.otherPhoneButton) {
			final String number=((Button)v).getText().toString();
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			builder.setTitle("What would you like to do?").setItems(new String[]{"Call","SMS"},new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog,int which) {
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG,"Option Selected: " + which);
					
					// Item 0 is "Call" and item 1 is "SMS", matching the order of the items array;
					// Cancel simply closes the dialog.
					switch (which) {
					case 0:
						Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + number));
						startActivity(intent);
						break;
					case 1:
						Intent smsIntent=new Intent(Intent.ACTION_VIEW);
						smsIntent.setData(Uri.parse("sms:" + number));
						startActivity(smsIntent);
						break;
					}
				}
			}).setNegativeButton("Cancel",null);				
			AlertDialog alert=builder.create();
			alert.show();
		} else if (v.getId()==R.id.email1Button || v.getId()==R.id.email2Button || v.getId()==R.id.email3Button) {
			String email=((Button)v).getText().toString();
    		Intent intent=new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] {email});
            startActivity(Intent.createChooser(intent,"Send your email in:"));
		} else if (v.getId()==R.id.workMapButton || v.getId()==R.id.homeMapButton) {
			String address="";
			
			if (v.getId()==R.id.workMapButton) {
				address=(String)workAddressView.getText();
				// Turning line breaks into commas produces a one-line query for the geo URI.
				address=address.replace("\n", ",");
			} else if (v.getId()==R.id.homeMapButton) {
				address=(String)homeAddressView.getText();
				address=address.replace("\n", ",");
			}
			
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"address: " + address);
			
			Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("geo:0,0?q=" + address));
			startActivity(intent);
		} else if (v.getId()==R.id.webButton) {
			String url=webButton.getText().toString().trim();
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url="http://" + url;
			
			Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			startActivity(intent);
		}
	}
	
	/**
	 * Sets the contact that should be displayed.
	 */
	public void setURI(Uri _contactURI) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"setURI: " + _contactURI.toString());
		
		// retrievedContact is left as is; onResume still prefers this URI whenever it is non-null.
		contactURI=_contactURI;
	}
	
	/**
	 * Sets whether or not the contact is view-only, i.e. cannot be edited.
	 */
	public void setViewOnly(boolean _viewOnly) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"setViewOnly: " + _viewOnly);
		
		viewOnly=_viewOnly;
	}
	
	/**
	 * Sets whether or not the edit menu option should be available based on whether or not the record can be edited.
	 */
	public void setEditMenu(boolean _viewOnly) {
		// Does nothing until onCreateOptionsMenu has stored the menu.
		if (menu!=null) {
			if (_viewOnly) {
				// The findItem checks keep this idempotent: Edit is never removed when it is
				// absent and never added twice.
				if (menu.findItem(EDIT_MENU_ID)!=null) {	
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG,"Remvoing Edit");
					
					menu.removeItem(EDIT_MENU_ID);
				}
			} else {
				if (menu.findItem(EDIT_MENU_ID)==null) {
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG,"Adding Edit");
					
					MenuItem editItem = menu.add(0, EDIT_MENU_ID, 0, "Edit").setIcon(R.drawable.edit);
			        editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
			}
		}
	}
	
	/**
	 * Sets a contact given as a whole (from the server) to show instead of a URI; onResume and Notes
	 * use it because contactURI is cleared.
	 */
	public void setContact(IEContact _retrievedContact) {
		// Clearing contactURI matters because onResume and the Notes item check the URI first.
		retrievedContact=_retrievedContact;
		contactURI=null;
	}
	
	/**
	 * Every list is emptied first, because this runs again on each resume and would otherwise
	 * append duplicate rows. Entries are separated by the literal "{##}" and fields by "|". Each
	 * phone, email and web entry needs at least a label and a value, and each address needs six
	 * fields: label, street, city, region, zip and country; empty trailing fields count. Fewer
	 * fields throw ArrayIndexOutOfBoundsException. An empty string hides the whole section.
	 */
	private void generateFullContactView(IEContact _displayContact) {
		phoneLinearLayout.removeAllViews();
		
		if (_displayContact.getFullPhoneNumbers().length()>0) {
			// split drops trailing empty entries, so a trailing "{##}" adds no row. For example
			// "Home|555-0100{##}" yields one entry.
			String[] phoneNumbers=_displayContact.getFullPhoneNumbers().split("\\{##\\}");
			
			for (int i=0;i<phoneNumbers.length;i++) {
				// The -1 limit keeps trailing empty fields, so "Home|" gives ["Home", ""] and
				// index 1 exists. Without the limit that index would throw.
				String[] numberComponents=phoneNumbers[i].split("\\|", -1);
				LinearLayout ll=generatePhoneNumberLL(numberComponents[0],numberComponents[1],i);
				phoneLinearLayout.addView(ll);
			}
			
			phoneLL.setVisibility(View.VISIBLE);
		} else {
			phoneLL.setVisibility(View.GONE);
		}
			
		emailLinearLayout.removeAllViews();

		if (_displayContact.getFullEmail().length()>0) {
			String[] emails=_displayContact.getFullEmail().split("\\{##\\}");
			
			for (int i=0;i<emails.length;i++) {
				String[] emailComponents=emails[i].split("\\|", -1);
				LinearLayout ll=generateEmailLL(emailComponents[0],emailComponents[1]);
				emailLinearLayout.addView(ll);
			}
			
			emailLL.setVisibility(View.VISIBLE);
		} else {
			emailLL.setVisibility(View.GONE);
		}

		addressLinearLayout.removeAllViews();
			
		if (_displayContact.getFullAddresses().length()>0) {
			String[] addresses=_displayContact.getFullAddresses().split("\\{##\\}");
	
			for (int i=0;i<addresses.length;i++) {
				String[] addressComponents=addresses[i].split("\\|", -1);
				// For example "Home|1 Main St|Town|ST|12345|US" maps to label, street, city,
				// region, zip and country in that order.
				LinearLayout ll=generateAddressLL(addressComponents[0],addressComponents[1],addressComponents[2],addressComponents[3],addressComponents[4],addressComponents[5]);
				addressLinearLayout.addView(ll);
			}
			
			addressLL.setVisibility(View.VISIBLE);
		} else {
			addressLL.setVisibility(View.GONE);
		}
				
		webLinearLayout.removeAllViews();
		
		if (_displayContact.getFullWebPages().length()>0) {
			String[] webPages=_displayContact.getFullWebPages().split("\\{##\\}");
			
			for (int i=0;i<webPages.length;i++) {
				String[] webComponents=webPages[i].split("\\|", -1);
				// For example "Work|example.org" gives the label "Work" and the button text
				// "example.org"; the scheme is only added when the button is clicked.
				LinearLayout ll=generateWebLL(webComponents[0],webComponents[1]);
				webLinearLayout.addView(ll);
			}
			
			webLL.setVisibility(View.VISIBLE);
		} else {
			webLL.setVisibility(View.GONE);
		}

	}
		
	/**
	 * Builds one row. The label has weight 1 and the button holder has weight 3, so with zero
	 * widths the label takes a quarter of the row and the number button the rest.
	 */
	private LinearLayout generatePhoneNumberLL(String _label, final String _phoneNum,int index) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"generatePhoneNumber: " + _label + " " + _phoneNum);
		
		LinearLayout ll=new LinearLayout(getActivity());
		ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);
			
		TextView labelView=new TextView(getActivity());
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.weight=1f;
		labelView.setLayoutParams(lp);
		labelView.setEllipsize(TextUtils.TruncateAt.END);
		labelView.setGravity(Gravity.RIGHT);
		labelView.setPadding(8,8,8,8);
		labelView.setText(_label);
		// Long labels wrap to at most two lines and are ellipsized at the end, so the row height
		// stays bounded.
		labelView.setMaxLines(2);
		labelView.setTextColor(Color.parseColor("#60605f"));
		labelView.setTextSize(12);
		labelView.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
					
		LinearLayout buttonLL=new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.setMargins(0, 10, 0, 10);
		lp1.weight=3f;
		buttonLL.setLayoutParams(lp1);

		Button buttonView=new Button(getActivity());
		LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonView.setLayoutParams(lp2);
		buttonView.setBackgroundResource(R.drawable.button_states);
		buttonView.setPadding(5,0,5,0);
		buttonView.setTextColor(Color.parseColor("#60605f"));
		buttonView.setTextSize(12);
		buttonView.setText(_phoneNum);
		// Each button captures its own number in the final parameter, so several phone rows each
		// dial the right number.
		buttonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
				builder.setTitle("What would you like to do?").setItems(new String[]{"Call","SMS"},new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog,int which) {
						
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG,"Option Selected: " + which);
						
						switch (which) {
						case 0:
							// ACTION_CALL places the call directly rather than opening the dialer,
							// which requires the CALL_PHONE permission.
							Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + _phoneNum));
							startActivity(intent);
							break;
						case 1:
							// An sms: URI with ACTION_VIEW opens a messaging app addressed to the
							// number.
							Intent smsIntent=new Intent(Intent.ACTION_VIEW);
							smsIntent.setData(Uri.parse("sms:" + _phoneNum));
							startActivity(smsIntent);
							break;
						}
					}
				}).setNegativeButton("Cancel",null);				
				AlertDialog alert=builder.create();
				alert.show();
			}
		});
		buttonLL.addView(buttonView);

		ll.addView(labelView);
		ll.addView(buttonLL);

		return ll;
	}

	/**
	 * Same row layout as the phone row: a label at weight 1 and a button at weight 3 whose text is
	 * the address.
	 */
	private LinearLayout generateEmailLL(String _label, final String _email) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"generateEmail: " + _label + " " + _email);
		
		LinearLayout ll=new LinearLayout(getActivity());
		ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);

		TextView labelView=new TextView(getActivity());
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.weight=1f;
		labelView.setLayoutParams(lp);
		labelView.setEllipsize(TextUtils.TruncateAt.END);
		labelView.setGravity(Gravity.RIGHT);
		labelView.setPadding(8,8,8,8);
		labelView.setText(_label);
		labelView.setMaxLines(2);
		labelView.setTextColor(Color.parseColor("#60605f"));
		labelView.setTextSize(12);
		labelView.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
		
		LinearLayout buttonLL=new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.setMargins(0, 10, 0, 10);
		lp1.weight=3f;
		buttonLL.setLayoutParams(lp1);

		Button buttonView=new Button(getActivity());
		LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonView.setLayoutParams(lp2);
		buttonView.setBackgroundResource(R.drawable.button_states);
		buttonView.setPadding(5,0,5,0);
		buttonView.setTextColor(Color.parseColor("#60605f"));
		buttonView.setTextSize(12);
		buttonView.setText(_email);
		buttonView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		// EXTRA_EMAIL must be a String array, so the single address is wrapped in one. The
	    		// chooser lets the user pick the mail app on each send.
	    		Intent intent=new Intent(android.content.Intent.ACTION_SEND);
	            intent.setType("plain/text");
	            intent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] {_email});
	            startActivity(Intent.createChooser(intent,"Send your email in:"));
			}
		});
		buttonLL.addView(buttonView);

		ll.addView(labelView);
		ll.addView(buttonLL);

		return ll;
	}

	/**
	 * Three columns with weights 1:2:1 hold the label, the formatted address text and a map
	 * button.
	 */
	private LinearLayout generateAddressLL(String _label, String _address,String _city,String _region,String _zip,String _country) {
		
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"generateAddress: " + _label + " " + _address + " " + _city + " " + _region + " " + _country + " " + _zip);
		
		LinearLayout ll=new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0,8,0,8);
		ll.setLayoutParams(lp);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER);
		
		TextView labelView=new TextView(getActivity());
		LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.weight=1f;
		labelView.setLayoutParams(lp1);
		labelView.setEllipsize(TextUtils.TruncateAt.END);
		labelView.setGravity(Gravity.RIGHT);
		labelView.setPadding(8,8,8,8);
		labelView.setText(_label);
		labelView.setMaxLines(2);
		labelView.setTextColor(Color.parseColor("#60605f"));
		labelView.setTextSize(12);
		labelView.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
		
		TextView addressView=new TextView(getActivity());
		LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.weight=2f;
		addressView.setLayoutParams(lp2);
		addressView.setGravity(Gravity.LEFT);
		addressView.setPadding(8,8,8,8);
		String addressText="";
		// Street lines are separated by the literal "{$$}"
		String[] multiLineAddress=_address.split("\\{\\$\\$\\}");
		
		// Only the first two street lines are joined, with a space; any further "{$$}" parts are
		// not shown. For example "1 Main St{$$}Apt 2", "Town", "ST", "12345", "US" gives "1 Main
		// St Apt 2\nTown,ST 12345\nUS".
		if (multiLineAddress.length > 1) 
			addressText=multiLineAddress[0] + " " + multiLineAddress[1] + "\n" + _city + "," + _region + " " + _zip + "\n" + _country;
		else
			addressText=_address + "\n" + _city + "," + _region + " " + _zip + "\n" + _country;
		
		addressView.setText(addressText);
		addressView.setTextColor(Color.parseColor("#60605f"));
		addressView.setTextSize(11);
		addressView.setTypeface(Typeface.SANS_SERIF);
		
		LinearLayout buttonContainer=new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp3=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp3.weight=1f;
		buttonContainer.setLayoutParams(lp3);
		buttonContainer.setOrientation(LinearLayout.VERTICAL);
		
	
    	ImageButton mapButton=new ImageButton(getActivity());
		mapButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		mapButton.setBackgroundResource(R.drawable.mapbutton_states);
		
		// The same text with commas for newlines becomes the map query, for example "1 Main St Apt
		// 2,Town,ST 12345,US".
		final String address=addressText.replace("\n", ",");
		mapButton.setOnClickListener(new OnClickListener() {
			public void onClick(View _view) {
				// geo:0,0 with a q parameter asks the map app to search for the address text
				// rather than open a fixed coordinate.
				Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("geo:0,0?q=" + address));
				startActivity(intent);
			}
		});						
	
		buttonContainer.addView(mapButton);
		
		ll.addView(labelView);
		ll.addView(addressView);
		ll.addView(buttonContainer);
		
		return ll;
	}
	
	/**
	 * Same row layout as the phone and email rows; the button shows the page exactly as stored.
	 */
	private LinearLayout generateWebLL(String _label, final String _webpage) {
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"generateWeb: " + _label + " " + _webpage);
		
		LinearLayout ll=new LinearLayout(getActivity());
		ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);

		TextView labelView=new TextView(getActivity());
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.weight=1f;
		labelView.setLayoutParams(lp);
		labelView.setEllipsize(TextUtils.TruncateAt.END);
		labelView.setGravity(Gravity.RIGHT);
		labelView.setPadding(8,8,8,8);
		labelView.setText(_label);
		labelView.setMaxLines(2);
		labelView.setTextColor(Color.parseColor("#60605f"));
		labelView.setTextSize(12);
		labelView.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
		
		LinearLayout buttonLL=new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.setMargins(0, 10, 0, 10);
		lp1.weight=3f;
		buttonLL.setLayoutParams(lp1);

		Button buttonView=new Button(getActivity());
		LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonView.setLayoutParams(lp2);
		buttonView.setBackgroundResource(R.drawable.button_states);
		buttonView.setPadding(5,0,5,0);
		buttonView.setTextColor(Color.parseColor("#60605f"));
		buttonView.setTextSize(12);
		buttonView.setText(_webpage);
		buttonView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A local copy is used because the captured _webpage is final and cannot be
				// reassigned when the scheme is added.
				String webpage=_webpage;
				
				if (!webpage.startsWith("http://") && !webpage.startsWith("https://"))
					webpage="http://" + webpage;
				
				Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(webpage));
				startActivity(intent);
			}
		});
		buttonLL.addView(buttonView);

		ll.addView(labelView);
		ll.addView(buttonLL);

		return ll;
	}

}
