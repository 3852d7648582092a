package com.evriria.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.managers.IEContactManager;
import com.evriria.parsers.IEParser;
import com.evriria.types.IEContact;
import com.evriria.utility.Utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class ContactSyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * Constants, Variables, Providers
	 */
	private static final String LOG_TAG = "ContactSyncAdapter";
	private final Context mContext;
	private DefaultHttpClient httpClient = null;
	private IEParser ieParser = null;
	private ArrayList<String> acknowledgementQueue = null;
	private IEContactManager contactManager = null;
	private String SERVLET_NAME = "Svt_GetAddressUpdates";
	private String SERVLET_ADD_NAME = "Svt_AddNewAddress";
	private String SERVLET_UPDATE_NAME = "Svt_UpdateAddress";
	private String SERVLET_DELETE_NAME = "Svt_DeleteAddress";
	private String SERVLET_NOTIFY_SYNC = "Svt_NotifyServerSyncCompleted";

	// internal contact data
	private ContentProviderClient contactProvider;

	// internal server record data
	private int sentNum;
	private int totalNum;

	public ContactSyncAdapter(Context context, boolean autoInitialize, IEContactManager _contactManager) {
		super(context, autoInitialize);
		mContext = context;
		contactManager = _contactManager;

		// print
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "ContactSyncAdapter Constructor");

		// A single client is shared by every request this adapter makes.
		httpClient = new DefaultHttpClient();
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 55000);
		ieParser = new IEParser();
		acknowledgementQueue = new ArrayList<String>();
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "onPerformSync");

		// set contact provider
		contactProvider = provider;

		// Local changes go up first, then server changes come down, so local edits reach the
		// server before server data is written over them.
		if (canSyncContacts()) {
			// send local contact changes to the server
			updateLocalContactsToServer(account);

			// pull server contact changes to the mobile device
			getServerContacts(account);
		}

		// The sync date is recorded and the broadcast sent even when nothing was synced or every
		// request failed.
		Utility.setContactSyncDate(mContext, new Date().getTime());
		Intent intent = new Intent(ContactSyncService.CONTACT_SYNC_FINISHED);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Local changes are pushed in a fixed order: new contacts, then edited contacts, then deleted
	 * ones. Local row changes are collected into a single batch and applied only after every
	 * server call has finished.
	 */
	private void updateLocalContactsToServer(Account account) {
		if (contactProvider != null) {
			String _baseURL = Utility.getServerURL(mContext);

			if (_baseURL != null && _baseURL.length() != 0) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				acknowledgementQueue.clear();

				String accountSelection = RawContacts.ACCOUNT_TYPE + " =? AND " + RawContacts.ACCOUNT_NAME + " =?";

				// ** Add Local Contacts to Server **
				try {
					// A contact made on the phone is stored with SOURCE_ID 0 until the server
					// gives it a record ID.
					Cursor addCursor = contactProvider.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
							accountSelection + " AND " + RawContacts.DELETED + " =? AND (" + RawContacts.SOURCE_ID + " IS NULL OR " + RawContacts.SOURCE_ID + " =?)",
							new String[] { account.type, account.name, "0", "0" }, null);

					// print
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "addCursor count: " + addCursor.getCount());

					while(addCursor.moveToNext()) {
						// get local raw contact ID
						long id = addCursor.getLong(addCursor.getColumnIndex(RawContacts._ID));

						// create a contact from its data rows
						IEContact newContact = getLocalContact(id);

						// print
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "RawContact ID: " + id + " newContact: " + newContact.toString());

						// perform add contact to server
						String result = addContactToServer(_baseURL, contactManager.createContactPacket(newContact, IEContactManager.ADDING_CONTACT), Long.toString(Utility.getHHSyncID(mContext)));

						// print
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Adding contact to server result: " + result);

						// parse result
						if (result != null && result.indexOf("ERROR:") < 0) {
							try {
								// parse new record ID
								int recID = Integer.parseInt(result);

								// add for acknowledgement
								acknowledgementQueue.add("A#" + recID + "#1");

								// store the server record ID and clear dirty
								if (recID > 0)
									ops.addAll(contactManager.createUpdateSrcIdOperation(id, Integer.toString(recID), true));
							} catch(Exception e) {
								if (IEApplication.PRINT_OUTPUT)
									Log.d(LOG_TAG, "Error Parsing Record ID Add Contact Sync: "+ e.getLocalizedMessage());
							}
						}
					} // end while
					if(addCursor != null)
						addCursor.close();
				} catch(Exception e) {
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Error Adding local contact to server " + e.getLocalizedMessage());
				}

				// ** Find any Local Updates **
				try {
					Cursor updateCursor = contactProvider.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.SOURCE_ID },
							accountSelection + " AND " + RawContacts.DIRTY + " =? AND " + RawContacts.DELETED + " =? AND " + RawContacts.SOURCE_ID + " <>?",
							new String[] { account.type, account.name, "1", "0", "0" }, null);

					// print
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "updateCursor count: " + updateCursor.getCount());

					while(updateCursor.moveToNext()) {
						// get local raw contact ID and recID
						long id = updateCursor.getLong(updateCursor.getColumnIndex(RawContacts._ID));
						String recId = updateCursor.getString(updateCursor.getColumnIndex(RawContacts.SOURCE_ID));

						// create a contact from its data rows; the packet carries the recID,
						// which parseMimeTypes does not read
						IEContact newContact = getLocalContact(id);
						newContact.setRecID(Integer.parseInt(recId));

						// print
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "RawContact ID: " + id + " recID:" + recId + " newContact: " + newContact.toString());

						// perform update contact to server
						String result = updateContactToServer(_baseURL, contactManager.createContactPacket(newContact, IEContactManager.UPDATING_CONTACT), Long.toString(Utility.getHHSyncID(mContext)), recId);

						// print
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Updating contact to server result: " + result);

						// parse result
						if (result != null && result.indexOf("ERROR:") < 0) {
							// add to acknowledgement
							acknowledgementQueue.add("U#" + result + "#1");

							// check if results match
							if (result.equalsIgnoreCase(recId)) {
								// go ahead and clear the dirty
								ops.addAll(contactManager.createUpdateSrcIdOperation(id, recId, true));
							}
						}
					} // end while
					if(updateCursor != null)
						updateCursor.close();
				} catch(Exception e) {
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Exception when Updating local contacts " + e.getLocalizedMessage());
				}

				// ** Find any local Deletes **
				try {
					Cursor deleteCursor = contactProvider.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.SOURCE_ID },
							accountSelection + " AND " + RawContacts.DELETED + " =?",
							new String[] { account.type, account.name, "1" }, null);

					// print
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Num Contacts to delete: "+ deleteCursor.getCount());

					while(deleteCursor.moveToNext()) {
						long id = deleteCursor.getLong(deleteCursor.getColumnIndex(RawContacts._ID));
						String recId = deleteCursor.getString(deleteCursor.getColumnIndex(RawContacts.SOURCE_ID));

						// A contact the server never had is only removed locally.
						if (recId == null || recId.equals("0")) {
							ops.add(createDeleteOperation(RawContacts._ID + " =?", new String[] { Long.toString(id) }));
							continue;
						}

						// make connection
						String result = deleteContactFromServer(_baseURL, recId, Long.toString(Utility.getHHSyncID(mContext)));

						// print
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "Result of Delete: " + result);

						// remove the contact if result was successful
						if (result != null && result.equalsIgnoreCase("1")) {
							// add to acknowledgement
							acknowledgementQueue.add("D#" + recId + "#1");

							// add delete to array
							ops.add(createDeleteOperation(RawContacts._ID + " =?", new String[] { Long.toString(id) }));
						}
					} // end while
					if(deleteCursor != null)
						deleteCursor.close();
				} catch(Exception e) {
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Error querying for deletes: " + e.getMessage());
				}

				// ** Apply any pending operations
				if (mContext != null && ops.size() > 0) {
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Apply Local Updates/Deletes");
					try {
						mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
					} catch (Exception e) {
						if (IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG, "applyBatch Local Exception:"+ e.getLocalizedMessage());
					}
				}

				// ** Finally notify server of the acknowledged records
				if (acknowledgementQueue.size() > 0) {
					notifyServerAcknowledgement(_baseURL, acknowledgementQueue);
				}
			}
		}
	}

	private void getServerContacts(Account account) {
		// reset send data to zero
		sentNum = 0;
		totalNum = 0;

		// get server url
		String _baseURL = Utility.getServerURL(mContext);

		if (_baseURL != null && _baseURL.length() != 0) {
			// Each pass asks for records starting after sentNum and repeats while the server
			// reports fewer sent than its total.
			do {
				// reset queue
				acknowledgementQueue.clear();

				// make connection
				String connectionResults = makeConnection(_baseURL, sentNum);

				if (connectionResults == null) {
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "connectionResults null");
					break;
				}

				// strip xml and record numbers
				String contactData = stripContactDataAndRecordNumbers(connectionResults);
				if (contactData == null) {
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "ERROR Striping Data");
					break;
				}

				// parse xml
				ArrayList<ArrayList<IEContact>> contacts = parseXML(contactData);
				if (contacts == null) {
					if (IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG, "Error parsing contactData");
					break;
				}

				// contacts to add
				ArrayList<IEContact> contactsToAdd = contacts.get(0);
				if (!contactsToAdd.isEmpty()) {
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

					for (IEContact aContact : contactsToAdd) {
						// The running batch size is the back reference of this contact's raw
						// contact insert.
						ops.addAll(contactManager.createInsertOperation(aContact, ops.size(), true));
						acknowledgementQueue.add("A#" + aContact.getRecID() + "#1");
					}

					applyBatch(ops);
				}

				// contacts to update
				ArrayList<IEContact> contactsToUpdate = contacts.get(1);
				if (!contactsToUpdate.isEmpty()) {
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

					for (IEContact aContact : contactsToUpdate) {
						// An update for a contact that is not on the phone inserts it.
						ArrayList<ContentProviderOperation> updateOps = contactManager.createUpdateOperation(aContact, true, null);
						if (updateOps.isEmpty())
							updateOps = contactManager.createInsertOperation(aContact, ops.size(), true);
						ops.addAll(updateOps);
						acknowledgementQueue.add("U#" + aContact.getRecID() + "#1");
					}

					applyBatch(ops);
				}

				// contacts to delete
				ArrayList<IEContact> contactsToDelete = contacts.get(2);
				if (!contactsToDelete.isEmpty()) {
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

					for (IEContact aContact : contactsToDelete) {
						ops.add(createDeleteOperation(RawContacts.SOURCE_ID + " =? AND " + RawContacts.ACCOUNT_TYPE + " =? AND " + RawContacts.ACCOUNT_NAME + " =?",
								new String[] { Integer.toString(aContact.getRecID()), account.type, account.name }));
						acknowledgementQueue.add("D#" + aContact.getRecID() + "#1");
					}

					applyBatch(ops);
				}

				// check if anything needs to be acknowledged
				if (acknowledgementQueue.size() > 0) {
					notifyServerAcknowledgement(_baseURL, acknowledgementQueue);
				}
			} while (sentNum < totalNum); // end do while
		}
	}

	/**
	 * Reads the data rows of one local raw contact into a contact.
	 */
	private IEContact getLocalContact(long _rawID) throws Exception {
		Uri rawIDPath = Uri.withAppendedPath(RawContacts.CONTENT_URI, Long.toString(_rawID));
		Uri entityPath = Uri.withAppendedPath(rawIDPath, RawContacts.Entity.CONTENT_DIRECTORY);
		Cursor dataCursor = contactProvider.query(entityPath,
				new String[]{RawContacts.Entity.DATA_ID,
						RawContacts.Entity.MIMETYPE,
						RawContacts.Entity.DATA1,
						RawContacts.Entity.DATA2,
						RawContacts.Entity.DATA3,
						RawContacts.Entity.DATA4,
						RawContacts.Entity.DATA5,
						RawContacts.Entity.DATA6,
						RawContacts.Entity.DATA7,
						RawContacts.Entity.DATA8,
						RawContacts.Entity.DATA9,
						RawContacts.Entity.DATA10,
						"data_sync1",
						"data_sync2"}, null, null, null);
		IEContact aContact = contactManager.parseMimeTypes(dataCursor);
		dataCursor.close();
		return aContact;
	}

	/**
	 * Removes raw contacts and their data for good; a delete without the sync adapter flag would
	 * only mark them deleted.
	 */
	private ContentProviderOperation createDeleteOperation(String _selection, String[] _selectionArgs) {
		Uri uri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		return ContentProviderOperation.newDelete(uri).withSelection(_selection, _selectionArgs).build();
	}

	private void applyBatch(ArrayList<ContentProviderOperation> ops) {
		// only if context is available
		if (mContext != null) {
			try {
				mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (Exception e) {
				if (IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG, "applyBatch Exception:"+ e.getLocalizedMessage());
			}
		}
	}

	/**
	 * received is how many records the device has already got, and the server uses it as the
	 * paging offset.
	 */
	private String makeConnection(String _baseURL, int received) {
		String result = post(_baseURL + SERVLET_NAME, "Email", Utility.getUserID(mContext),
				"Timestamp", Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss"), "Received", String.valueOf(received));

		// print
		if (IEApplication.PRINT_OUTPUT && result != null)
			Log.d(LOG_TAG, "Length: " + result.length() + " result: " + result);

		// auto decrypt
		try {
			result = Utility.decrypt(Utility.getEncryptionKey(), result);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * The server's reply is only logged; whether it succeeds or fails does not change any local
	 * state.
	 */
	private void notifyServerAcknowledgement(String _baseURL, ArrayList<String> _queue) {
		String ackString = "";
		for (int i = 0; i < _queue.size(); i++) {
			if (i == _queue.size() - 1) {
				ackString += _queue.get(i);
			}
			else
				ackString += _queue.get(i) + ",";
		}

		// print
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "ackString: " + ackString);

		String result = post(_baseURL + SERVLET_NOTIFY_SYNC, "Email", Utility.getUserID(mContext), "SyncData", ackString, "SyncType", "1");

		// print
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "Ack Result: " + result);
	}

	private String addContactToServer(String _baseURL, String _data, String _hhSyncID) {
		return post(_baseURL + SERVLET_ADD_NAME, "ContactInfo", _data,
				"Timestamp", Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss"), "HHSyncID", _hhSyncID);
	}

	/**
	 * RecordID carries the server id that the local row already holds; the caller checks that the
	 * same id comes back.
	 */
	private String updateContactToServer(String _baseURL, String _data, String _hhSyncID, String _recID) {
		return post(_baseURL + SERVLET_UPDATE_NAME, "ContactInfo", _data, "RecordID", _recID,
				"Timestamp", Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss"), "HHSyncID", _hhSyncID);
	}

	/**
	 * _data is the server record id to delete, not a contact packet.
	 */
	private String deleteContactFromServer(String _baseURL, String _data, String _hhSyncID) {
		return post(_baseURL + SERVLET_DELETE_NAME, "Email", Utility.getUserID(mContext), "RecordID", _data,
				"Timestamp", Utility.getFormattedDate(new Date(), "yyyy-MM-dd aa hh:mm:ss"), "HHSyncID", _hhSyncID);
	}

	/**
	 * Posts the fields, given as name and value pairs, each value encrypted, and returns the
	 * server's reply, or null when the request fails.
	 */
	private String post(String _url, String... _fields) {
		String result = "";
		BufferedReader reader = null;

		try {
			HttpPost httpPost = new HttpPost(_url);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(_fields.length / 2);
			for (int i = 0; i < _fields.length; i += 2) {
				nameValuePairs.add(new BasicNameValuePair(_fields[i], Utility.encrypt(Utility.getEncryptionKey(), _fields[i + 1])));
			}
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// make connection
			HttpResponse response = httpClient.execute(httpPost);

			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			String line = "";

			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}

			result = sb.toString();
		} catch (Exception e) {
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			result = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Keeps the text between "<A><![CDATA[" and "]]></A>" and sets sentNum and totalNum from
	 * <sentno> and <rno>; returns null if the reply cannot be read.
	 */
	private String stripContactDataAndRecordNumbers(String _xml) {
		String xmlStripped = "";
		try {
			int startIndex = _xml.indexOf("<A><![CDATA[");
			int endIndex = _xml.indexOf("]]></A>");
			xmlStripped = _xml.substring(startIndex + "<A><![CDATA[".length(), endIndex);

			startIndex = _xml.indexOf("<sentno>");
			endIndex = _xml.indexOf("</sentno>");
			sentNum = Integer.parseInt(_xml.substring(startIndex + "<sentno>".length(), endIndex));

			startIndex = _xml.indexOf("<rno>");
			endIndex = _xml.indexOf("</rno>");
			totalNum = Integer.parseInt(_xml.substring(startIndex + "<rno>".length(), endIndex));

			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "sentNum: " + sentNum + " totalNum: " + totalNum);
		} catch (Exception e) {
			// print
			if (IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG, "Exception: " + e.getLocalizedMessage());
			xmlStripped = null;
		}

		// return result
		return xmlStripped;
	}

	private ArrayList<ArrayList<IEContact>> parseXML(String _xml) {
		// print
		if (IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG, "parseXML");

		return ieParser.parseGetAllContactsXML(_xml, true);
	}

	private boolean canSyncContacts() {
		// Always true, as for calls: what Svt_CanSyncAddresses answers is unknown.
		return true;
	}
}
