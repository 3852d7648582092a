package com.evriria.activities.contacts;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evriria.IEApplication;
import com.evriria.R;
import com.evriria.types.IEContact;

import java.util.ArrayList;

/**
 * Edits one contact's name, company, title, notes and any number of phone, email, address and
 * website rows. Each row is a LinearLayout whose child order and tag carry meaning when saving.
 */
public class IEAddOrEditContactFragment extends Fragment {

	private String LOG_TAG = "IEAddOrEditContactFragment";

	private ArrayList<LinearLayout> phoneLayouts;
	private ArrayList<LinearLayout> emailLayouts;
	private ArrayList<LinearLayout> addressLayouts;
	private ArrayList<LinearLayout> websiteLayouts;

	private Uri contactURI = null;
	private IEContact storedContact = null;

	//Add field button
	private ImageView addFieldView;

	//Save Menu Constant
	final int SAVE_MENU_ID = 5000;

	//Text Field Views
	private TextView firstNameView;
	private TextView lastNameView;
	private TextView companyView;
	private TextView titleView;
	
	//Text View Constants
	final String WORK1_TYPE = "Work 1";
	final String WORK2_TYPE = "Work 2";
	final String HOME1_TYPE = "Home 1";
	final String HOME2_TYPE = "Home 2";
	final String MOBILE_TYPE = "Cell";
	final String PAGER_TYPE = "Pager";
	final String FAX_TYPE = "Fax";
	final String OTHER_TYPE = "Other";
	final String DEFAULT_TYPE = "Type";
	
	private TextView notesView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(IEApplication.PRINT_OUTPUT)
        {
        	Log.d(LOG_TAG, "onCreate");
        }
        setHasOptionsMenu(true);

        //Initialize References
        phoneLayouts = new ArrayList<LinearLayout>();
        emailLayouts = new ArrayList<LinearLayout>();
        addressLayouts = new ArrayList<LinearLayout>();
        websiteLayouts = new ArrayList<LinearLayout>();
        
	}//End onCreate
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);

		if(IEApplication.PRINT_OUTPUT)
        {
			Log.d(LOG_TAG, "onCreateView");
        }

        View view = inflater.inflate(R.layout.add_or_edit_full_contact_fragment_view, container, false);

        firstNameView = (TextView)view.findViewById(R.id.firstNameTextView);
        lastNameView = (TextView)view.findViewById(R.id.lastNameTextView);
        companyView = (TextView)view.findViewById(R.id.companyTextView);
        titleView = (TextView)view.findViewById(R.id.jobTitleTextView);
        addFieldView = (ImageView)view.findViewById(R.id.addFieldButton);    
        addFieldView.setOnClickListener(addFieldListener);
        notesView = (TextView)view.findViewById(R.id.notesView);
        
		return view;
	}//End onCreateView method
	
	@Override
	public void onPause()
	{
		super.onPause();
		if(IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onPause");
		}
	}//End onPause method
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		if(IEApplication.PRINT_OUTPUT)
        {
			Log.d(LOG_TAG, "onActivityCreated");
        }

		Intent launchingIntent = getActivity().getIntent();
		if(launchingIntent.getData() != null)
		{
			contactURI = launchingIntent.getData();
			getActivity().getActionBar().setTitle("Edit Contact");	
		}
		else
		{
			getActivity().getActionBar().setTitle("Add Contact");
		}
		
		populateContactFields(contactURI); //Sets views
	}//End onActivityCreated method
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		if(IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onCreateOptionsMenu");
		}

		menu.add(0, SAVE_MENU_ID, 0, "Save")
		.setIcon(R.drawable.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);	

	}//End onCreateOptionsMenu
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "onOptionItemSelected: " + item.getTitle() + " ID: " + item.getItemId());
		}

		boolean ans = false;

		switch(item.getItemId()){
		case SAVE_MENU_ID:
			validateAndSave();
			ans = true;
			break;
		}

		return ans;
	}//End onOptionItemSelected
	
	//
	//Private Instance Methods
	//

	/**This method determines the following: 1)Valid or Not, if not then show dialog 
	 * 2)IsAdd or Edit, if adding use default method, if editing use other method.
	 * Validates and saves the data entered into the form. 
	 */	
	private void validateAndSave(){
		IEContact aContact = new IEContact();

		//Get first and last names
		String firstName = firstNameView.getText().toString();
		String lastName = lastNameView.getText().toString();		
		String company = companyView.getText().toString();
		if(IEApplication.PRINT_OUTPUT)
		{
			Log.d(LOG_TAG, "Company: " + company);
		}

		//Proceed only if at least one of first name, last name or company is filled in
		if(firstName.length() != 0 || lastName.length() != 0 || company.length() != 0)
		{
			//Add the name info to the contact
			aContact.setFirstName(firstName);
			aContact.setLastName(lastName);
			aContact.setCompanyName(company);
			aContact.setJobTitle(titleView.getText().toString());

			TextView tv = (TextView)getActivity().findViewById(R.id.notesView);
			aContact.setNotes(tv.getText().toString());

			String fullEmail = "";
			//Populate emails
			for(int i=0; i<emailLayouts.size(); i++){
				LinearLayout ll = emailLayouts.get(i);
				// The child indexes depend on the order in which createEmailItemLayout adds the
				// views: label first, then value. Reordering the views there breaks this loop.
				EditText label = (EditText)ll.getChildAt(0);
				EditText email = (EditText)ll.getChildAt(1);

				if(IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "Email Label: " + label.getText() + " Email:" + email.getText());
				}

				//Determine if either label or email is empty for this specific email. If so they must enter value
				if((label.length() == 0 && email.length() > 0) || (label.length() > 0 && email.length() == 0)){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("You need to enter both a label and email for each email you plan to add.")
					.setTitle("Error")
					.setCancelable(false)
					.setPositiveButton("Ok", null);
					AlertDialog alert = builder.create();
					alert.show();
					
					return;
				}
				else if(label.length() > 0 && email.length() > 0){ //Add label and email
					if(fullEmail.length() > 0){
						fullEmail += "{##}";
					}
					
					// Putting the tag last keeps empty inner fields through the split on load. For
					// example, "Home||0" splits into "Home", "" and "0", because Java's split
					// drops only trailing empty strings.
					fullEmail += label.getText() + "|" + email.getText() + "|" + ll.getTag();
				}
			}

			if(IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "Email: " + fullEmail);
			}
			aContact.setFullEmail(fullEmail);

			String fullPhoneNumbers = "";
			
			//Populate phone numbers
			for(int i=0; i<phoneLayouts.size(); i++){
				LinearLayout ll = phoneLayouts.get(i);
				EditText label = (EditText)ll.getChildAt(0);
				EditText number = (EditText)ll.getChildAt(1);

				if(IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "Number Label: " + label.getText() + " Number:" + number.getText());
				}

				//Determine if either label or number is empty for this specific number. If so they must enter value
				if((label.length() == 0 && number.length() > 0) || (label.length() > 0 && number.length() == 0)){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("You need to enter both a label and number for each number you plan to add.")
					.setTitle("Error")
					.setCancelable(false)
					.setPositiveButton("Ok", null);
					AlertDialog alert = builder.create();
					alert.show();
					
					return;
				}
				else if(label.length() > 0 && number.length() > 0){ //Add label and number
					if(fullPhoneNumbers.length() > 0){
						fullPhoneNumbers += "{##}";
					}
					
					fullPhoneNumbers += label.getText() + "|" + number.getText() + "|" + ll.getTag();
				}
			}
			
			if(IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "Phone: " + fullPhoneNumbers);
			}
			aContact.setFullPhoneNumbers(fullPhoneNumbers);
			
			String fullWebsites = "";
			//Populate web pages
			for(int i=0; i<websiteLayouts.size(); i++){
				LinearLayout ll = websiteLayouts.get(i);
				EditText label = (EditText)ll.getChildAt(0);
				EditText website = (EditText)ll.getChildAt(1);

				if(IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "Website Label: " + label.getText() + " Website:" + website.getText());
				}

				//Determine if either label or website is empty for this specific website. If so they must enter value
				if((label.length() == 0 && website.length() > 0) || (label.length() > 0 && website.length() == 0)){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("You need to enter both a label and website for each website you plan to add.")
					.setTitle("Error")
					.setCancelable(false)
					.setPositiveButton("Ok", null);
					AlertDialog alert = builder.create();
					alert.show();
					
					return;
				}
				else if(label.length() > 0 && website.length() > 0){ //Add label and website
					if(fullWebsites.length() > 0){
						fullWebsites += "{##}";
					}
					
					fullWebsites += label.getText() + "|" + website.getText() + "|" + ll.getTag();
				}
			}
			
			if(IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "Web: " + fullWebsites);
			}
			aContact.setFullWebPages(fullWebsites);
					
			String fullAddresses = "";
			
			//Populate Addresses
			for(int i=0; i<addressLayouts.size(); i++){
				if(IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "AddressLayouts");
				}
				LinearLayout ll = addressLayouts.get(i);
				// Indexes 0 to 5 follow the order of the fields added in createAddressItemLayout:
				// label, address, city, state, zip, then country.
				EditText label = (EditText)ll.getChildAt(0);
				EditText address = (EditText)ll.getChildAt(1);
				EditText city = (EditText)ll.getChildAt(2);
				EditText state = (EditText)ll.getChildAt(3);
				EditText zip = (EditText)ll.getChildAt(4);
				EditText country = (EditText)ll.getChildAt(5);

				if(IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "Address Label: " + label.getText() + " Address:" + address.getText() + " " + city.getText() + " " + state.getText() + " " + zip.getText() + " " + country.getText() );
				}

				//Determine if either label or address, city, state, zip, or country is empty for this specific address. If so they must enter value
				if((label.length() == 0 && (address.length() > 0 || city.length() > 0 || state.length() > 0 || zip.length() > 0 || country.length() > 0 ) ) || ( (label.length() > 0) && (address.length() == 0 && city.length() == 0 && state.length() == 0 && zip.length() == 0 && country.length() == 0 ) ) )
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("You need to enter both a label and at least one address field for each address you plan to add.")
					.setTitle("Error")
					.setCancelable(false)
					.setPositiveButton("Ok", null);
					AlertDialog alert = builder.create();
					alert.show();
					
					return;
				}
				else if(label.length() > 0 && (address.length() > 0 || city.length() > 0 || state.length() > 0 || zip.length() > 0 || country.length() > 0 ) ) //Add label and address fields
				{ 
					if(fullAddresses.length() > 0){
						fullAddresses += "{##}";
					}
					
					// An address row serializes to seven "|" fields: label, address, city, state,
					// zip, country and tag. populateContactFields reads indexes 0 to 6 in that
					// same order.
					fullAddresses += label.getText() + "|" + address.getText() + "|" + city.getText() + "|" + state.getText() + "|" + zip.getText() + "|" + country.getText() + "|" + ll.getTag();
				}
			}
			
			if(IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "Address: " + fullAddresses);
			}
			aContact.setFullAddresses(fullAddresses);
			
			//Save or Edit Contact
			IEApplication app = (IEApplication)getActivity().getApplication();
			
			// A non-null URI means the screen was opened from an intent carrying data, so the save
			// is an update of that contact rather than an add.
			if(contactURI != null){ //Editing an existing contact
				if(IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "Updating Contact:");
				}
				
				//First Must get the Contact's ID
				Cursor rawContactCursor = getActivity().getContentResolver().query(
									contactURI, new String[] {RawContacts.SOURCE_ID}, null, null, null);
				
				String srcID = null;
				if(rawContactCursor.moveToFirst()){
					srcID = rawContactCursor.getString(rawContactCursor.getColumnIndex(RawContacts.SOURCE_ID));
					if(IEApplication.PRINT_OUTPUT)
					{
						Log.d(LOG_TAG, "srcID: " + srcID);
					}
					
					// The raw contact's SOURCE_ID is used as the record ID that updateContact
					// works with.
					aContact.setRecID(Integer.parseInt(srcID));
				}
			
				// The form doesn't show the name's prefix and suffix, so the edit keeps them
				aContact.setPrefix(storedContact.getPrefix());
				aContact.setSuffix(storedContact.getSuffix());
				app.getContactManagerInstance().updateContact(aContact, contactURI);
				
				if(rawContactCursor != null){
					rawContactCursor.close();
				}
			}
			else{ //Adding a new contact
				app.getContactManagerInstance().addContact(aContact, false);
			}
			
			//Trigger sync of contacts in Android Contacts Application after save	
			String accountName = getString(R.string.account_name);
			String accountType = getString(R.string.account_type);
			Account account = new Account(accountName, accountType);
			
			// A sync is requested only when none is already running for this account, so repeated
			// saves do not stack sync requests.
			if(!ContentResolver.isSyncActive(account, ContactsContract.AUTHORITY)) {
				if(IEApplication.PRINT_OUTPUT)
				{
					Log.d(LOG_TAG, "Requesting Contacts Sync after save");
				}
				
				// The extras Bundle is empty, so a plain sync is requested with no options.
				Bundle extras = new Bundle();
				ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);	
    		} 

			//Return Back to previous view
			getActivity().finish();
		}
		else //All of the name fields were empty
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("You need to enter a first and/or last name or company name.")
			.setTitle("Error")
			.setCancelable(false)
			.setPositiveButton("Ok", null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}//End validateAndSave
	
	/**Populates the Views from the contact at the given URI, or adds empty 
	 * items when a new contact is being added.**/
	private void populateContactFields(Uri _contactURI){
		//If contactURI is null then user is adding a new contact otherwise we are editing a contact
		if(_contactURI == null){ 
			//Add a default phone item
			phoneLayouts.add(createPhoneItemLayout(phoneLayouts.size(), DEFAULT_TYPE, null, null, null));
			
			//Add a default email item
			emailLayouts.add(createEmailItemLayout(emailLayouts.size(), DEFAULT_TYPE, null, null));
			
			//Add a default address item
			addressLayouts.add(createAddressItemLayout(null, null, null, null, null, null, null));
			
			//Add a default website item
			websiteLayouts.add(createWebItemLayout(null, null, null));
		}
		else{
			if(IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "ContactURI: " + _contactURI.toString());
			}
			
			// The entity directory returns one row per data item of the contact. parseMimeTypes
			// turns these rows into the same "{##}" and "|" strings that validateAndSave builds.
			Uri entityUri = Uri.withAppendedPath(_contactURI, RawContacts.Entity.CONTENT_DIRECTORY);
			
			//Query the database for the contact masterList
			Cursor dataCursor = getActivity().getContentResolver().query(entityUri, new String[] {Contacts.Entity.DATA_ID
									, Contacts.Entity.MIMETYPE, Contacts.Entity.DATA1, Contacts.Entity.DATA2, Contacts.Entity.DATA3,
									Contacts.Entity.DATA4, Contacts.Entity.DATA5, Contacts.Entity.DATA6, Contacts.Entity.DATA7, Contacts.Entity.DATA8,
									Contacts.Entity.DATA9, Contacts.Entity.DATA10, "data_sync1", "data_sync2"}, null, null, null);
			
			// A contact that is gone (no rows) shows as an empty form
			IEContact displayContact = new IEContact();
			
			if(IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "dataCursor count: " + dataCursor.getCount());
			}
			
			if (dataCursor.getCount() > 0) {
				
				IEApplication app = (IEApplication)getActivity().getApplication();
				displayContact = app.getContactManagerInstance().parseMimeTypes(dataCursor);
			}
			storedContact = displayContact;
			
			if(IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "newContact: " + displayContact.toString());
			}
			
			//Close cursor properly
			if (dataCursor != null) {
				dataCursor.close();
			}
			
			//Populate the display text fields
			firstNameView.setText(displayContact.getFirstName());
			lastNameView.setText(displayContact.getLastName());
			companyView.setText(displayContact.getCompanyName());
			titleView.setText(displayContact.getJobTitle());
			
			//Populate Phone Numbers
			if(displayContact.getFullPhoneNumbers().length() > 0){
				// Both separators are regex metacharacters, so they are escaped for split: "{##}"
				// becomes "\\{##\\}" and "|" becomes "\\|".
				String[] phoneNumbers = displayContact.getFullPhoneNumbers().split("\\{##\\}");
				for(int j=0; j<phoneNumbers.length; j++){
					String[] phoneComponents = phoneNumbers[j].split("\\|", -1);
					
					if(IEApplication.PRINT_OUTPUT)
					{
						Log.d(LOG_TAG, "phoneComponents: " + phoneComponents[0] + " " + phoneComponents[1] + " " + phoneComponents[2]);
					}
					
					// The components are stored as label, number, recID, but this method takes
					// number, recID, label. So indexes 1, 2 and 0 are passed in that order.
					phoneLayouts.add(createPhoneItemLayout(phoneLayouts.size(), DEFAULT_TYPE, 
							phoneComponents[1], phoneComponents[2], phoneComponents[0]));
				}
				
			}
			
			//Populate email addresses
			if(displayContact.getFullEmail().length() > 0){
				String[] emails = displayContact.getFullEmail().split("\\{##\\}");
				for(int j=0; j<emails.length; j++){
					String[] emailComponents = emails[j].split("\\|", -1);
					
					// Index 0, the label, is passed as _label. createEmailItemLayout shows it as
					// the label text, except that a label equal to "Type" (ignoring case) is shown
					// blank.
					emailLayouts.add(createEmailItemLayout(emailLayouts.size(), emailComponents[0], 
							emailComponents[1], emailComponents[2]));
				}
				
			}
			
			//Populate web pages
			if(displayContact.getFullWebPages().length() > 0){
				String[] webpages = displayContact.getFullWebPages().split("\\{##\\}");
				for(int j=0; j<webpages.length; j++){
					String[] webComponents = webpages[j].split("\\|", -1);
					websiteLayouts.add(createWebItemLayout(webComponents[0], webComponents[1], webComponents[2]));
				}
			}
			
			//Populate addresses
			if(displayContact.getFullAddresses().length() > 0){
				String[] addresses = displayContact.getFullAddresses().split("\\{##\\}");
				for(int j=0; j<addresses.length; j++){
					String[] addressComponents = addresses[j].split("\\|", -1);
					
					addressLayouts.add(createAddressItemLayout(addressComponents[0], addressComponents[1], 
							addressComponents[2], addressComponents[3], addressComponents[4], addressComponents[5], addressComponents[6]));
				}
			}
			
			//Populate Notes
			if(displayContact.getNotes().length() > 0){
				//Replace {##} notation with newlines
				String parsedNotes = displayContact.getNotes().replaceAll("\\{##\\}", "\n");
				
				notesView.setText(parsedNotes);
			}
		}
		
		//Add Phone Layouts to View
		LinearLayout phoneLL = (LinearLayout)getActivity().findViewById(R.id.phoneLayout);
		//Insert each phone layout after the section's first child, keeping their order
		for(int j=0; j<phoneLayouts.size(); j++){
			LinearLayout ll = phoneLayouts.get(j);
			// Using index j+1 leaves the section's existing first child at index 0 and stacks the
			// rows below it in list order. For example, with 2 rows they land at indexes 1 and 2.
			phoneLL.addView(ll, j+1);

		}

		//Add Email Layouts to View
		LinearLayout emailLL = (LinearLayout)getActivity().findViewById(R.id.emailLayout);
		//Insert each email layout after the section's first child, keeping their order
		for(int j=0; j<emailLayouts.size(); j++){
			LinearLayout ll = emailLayouts.get(j);
			emailLL.addView(ll, j+1);

		}

		//Add Address Layouts to View
		LinearLayout addressLL = (LinearLayout)getActivity().findViewById(R.id.addressContainer);
		//Append each address layout at the end of the container
		for(int j=0; j<addressLayouts.size(); j++){
			LinearLayout ll = addressLayouts.get(j);
			// The address and website containers take rows appended at the end, unlike the phone
			// and email sections, which insert after their first child.
			addressLL.addView(ll);

		}
		
		//Add Website Layouts to View
		LinearLayout webLL = (LinearLayout)getActivity().findViewById(R.id.websiteContainer);
		//Append each website layout at the end of the container
		for(int j=0; j<websiteLayouts.size(); j++){
			LinearLayout ll = websiteLayouts.get(j);
			webLL.addView(ll);

		}
		
	}//End populateContactFields method
	
	//Helper Method for creating address layouts
	private LinearLayout createAddressItemLayout(String _label, String _address, String _city, String _region, String _zip, 
			String _country, String _recID){
		LinearLayout ll = new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The top and bottom margins of 10 are in pixels, because LayoutParams margins take raw
		// pixels.
		lp.setMargins(0, 10, 0, 10); //Add margin to top and bottom
		ll.setLayoutParams(lp);    
		ll.setOrientation(LinearLayout.VERTICAL);
		
		if(_recID != null){
			ll.setTag(_recID);
		}
		else{
			ll.setTag("0");
		}

		//Label
		EditText textField = new EditText(getActivity());     
		textField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textField.setInputType(InputType.TYPE_CLASS_TEXT);
		textField.setHint("Label");
		textField.setText((_label == null) ? "" : _label);
		textField.setEms(10);
		ll.addView(textField);

		//Address
		EditText textField1 = new EditText(getActivity());     
		textField1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textField1.setInputType(InputType.TYPE_CLASS_TEXT);
		textField1.setHint("Address");
		textField1.setText((_address == null) ? "" : _address);
		textField1.setEms(10);
		ll.addView(textField1);

		//City
		EditText textField2 = new EditText(getActivity());     
		textField2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textField2.setInputType(InputType.TYPE_CLASS_TEXT);
		textField2.setHint("City");
		textField2.setText((_city == null) ? "" : _city);
		textField2.setEms(10);
		ll.addView(textField2);

		//State
		EditText textField3 = new EditText(getActivity());     
		textField3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textField3.setInputType(InputType.TYPE_CLASS_TEXT);
		textField3.setHint("State");
		textField3.setText((_region == null) ? "" : _region);
		textField3.setEms(10);
		ll.addView(textField3);

		//Zip
		EditText textField4 = new EditText(getActivity());     
		textField4.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textField4.setInputType(InputType.TYPE_CLASS_TEXT);
		textField4.setHint("Zip");
		textField4.setText((_zip == null) ? "" : _zip);
		textField4.setEms(10);
		ll.addView(textField4);

		//Country
		EditText textField5 = new EditText(getActivity());     
		textField5.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textField5.setInputType(InputType.TYPE_CLASS_TEXT);
		textField5.setHint("Country");
		textField5.setText((_country == null) ? "" : _country);
		textField5.setEms(10);
		ll.addView(textField5);

		return ll;
	}

	//Helper Method for creating phone number layouts
	private LinearLayout createPhoneItemLayout(int _typeID, String _type, String _number, String _phoneRecID, String _phoneLabel){
		if(_number == null){
			_number = "";
			_phoneRecID = "0";
		}

		LinearLayout ll = new LinearLayout(getActivity());
		ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));    
		ll.setOrientation(LinearLayout.HORIZONTAL);
		
		ll.setTag(_phoneRecID);
		
		//Adds an edit text for the label
		EditText phoneLabel = new EditText(getActivity());     
		// A width of 0 with weight 1 on both fields splits the row's width equally between the
		// label and the number.
		phoneLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		phoneLabel.setInputType(InputType.TYPE_CLASS_TEXT);
		phoneLabel.setHint("Label");
		phoneLabel.setText((_phoneLabel == null) ? "" : _phoneLabel);
		ll.addView(phoneLabel);

		//Adds an edit text for the phone number
		EditText phoneTextView = new EditText(getActivity());     
		phoneTextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		phoneTextView.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneTextView.setText(_number);
		phoneTextView.setHint("Number");
		ll.addView(phoneTextView);

		return ll;
	}

	//Helper Method for creating Email layouts
	private LinearLayout createEmailItemLayout(int _typeID, String _label, String _email, String _emailID){
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));    
		ll.setOrientation(LinearLayout.HORIZONTAL);
		
		if(_emailID != null){
			ll.setTag(_emailID);
		}
		else{
			ll.setTag("0");
		}

		//Adds an edit text for the label
		EditText emailLabel = new EditText(getActivity());     
		emailLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		emailLabel.setInputType(InputType.TYPE_CLASS_TEXT);
		emailLabel.setHint("Label");
		emailLabel.setText(_label.equalsIgnoreCase(DEFAULT_TYPE) ? "" : _label);
		ll.addView(emailLabel);

		//Adds an edit text for the email address
		EditText emailTextView = new EditText(getActivity());        
		emailTextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		if(_email != null){
			emailTextView.setText(_email);
		}
		emailTextView.setHint("Email");
		ll.addView(emailTextView);

		return ll;
	}

	//Helper Method for creating Web layouts
	private LinearLayout createWebItemLayout(String _label, String _website, String _recID){
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));    
		ll.setOrientation(LinearLayout.HORIZONTAL);
		
		if(_recID != null){
			ll.setTag(_recID);
		}
		else{
			ll.setTag("0");
		}

		//Adds an edit text for the label
		EditText websiteLabel = new EditText(getActivity());     
		websiteLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		websiteLabel.setInputType(InputType.TYPE_CLASS_TEXT);
		websiteLabel.setHint("Label");
		websiteLabel.setText((_label == null) ? "" : _label);
		ll.addView(websiteLabel);

		//Adds an edit text for the web address
		EditText webTextView = new EditText(getActivity());        
		webTextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		if(_website != null){
			webTextView.setText(_website);
		}
		webTextView.setHint("Website");
		ll.addView(webTextView);

		return ll;
	}
	
	//
	//OnClick Listeners
	//

	private OnClickListener addFieldListener = new OnClickListener() 
	{		
		public void onClick(View v) {
			if(IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG, "onClick: " + v.getId());
			}

			//This will list all types (address, email, etc.)
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		
			builder.setTitle("Choose Field Type")
			.setItems(R.array.add_full_field_values, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The 'which' argument contains the index position of the selected item
					String[] types = getActivity().getResources().getStringArray(R.array.add_full_field_values);
					if(IEApplication.PRINT_OUTPUT)
					{
						Log.d(LOG_TAG, "Types: " + types[which]);
					}

					//Add Email if Email pressed
					if(types[which].equalsIgnoreCase("Email")){
						//Add email layout to main screen and add it to the emailLayouts
						LinearLayout emailLL = (LinearLayout)getActivity().findViewById(R.id.emailLayout);
						LinearLayout newEmailLL = createEmailItemLayout(emailLayouts.size(), DEFAULT_TYPE, null, null);
						// addView with no index appends at the end, after any rows already shown
						// in the section.
						emailLL.addView(newEmailLL);
						emailLayouts.add(newEmailLL);
					}
					//Add Phone if Phone pressed
					else if(types[which].equalsIgnoreCase("Phone")){		
						//Add phone layout to main screen and add it to the phoneLayouts
						LinearLayout phoneLL = (LinearLayout)getActivity().findViewById(R.id.phoneLayout);
						LinearLayout newPhoneLL = createPhoneItemLayout(phoneLayouts.size(), DEFAULT_TYPE, null, null, null);
						phoneLL.addView(newPhoneLL);
						phoneLayouts.add(newPhoneLL);
					}
					//Add Address if Address pressed
					else if(types[which].equalsIgnoreCase("Address")){
						//Add address layout to main screen and add it to the addressLayouts
						LinearLayout addressLL = (LinearLayout)getActivity().findViewById(R.id.addressContainer);
						LinearLayout newAddressLL = createAddressItemLayout(null, null, null, null, null, null, null);
						addressLL.addView(newAddressLL);
						addressLayouts.add(newAddressLL);
					}
					//Add Website if Website pressed
					else if(types[which].equalsIgnoreCase("Website")){
						//Add website layout to main screen and add it to the websiteLayouts
						LinearLayout webLL = (LinearLayout)getActivity().findViewById(R.id.websiteContainer);
						LinearLayout newWebLL = createWebItemLayout(null, null, null);
						webLL.addView(newWebLL);
						websiteLayouts.add(newWebLL);
					}

				}
			});

			AlertDialog alert = builder.create();
			alert.show();

		}//End onClick method
	};//End onClickListener for addFieldListener

}
