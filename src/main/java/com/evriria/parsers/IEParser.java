/*
 * Turns a brace-delimited text payload into event, call and contact objects, sorted by the action
 * code each record carries. A public entry point clears its target lists and hands the text to
 * parseRecords. That method cuts the text into records at each "$##$" and passes each record to
 * the parser picked by the type code. The parser cuts its record into "{...}" items separated by
 * "!@#$", fills one object by item position and appends it to the add, update, delete or view list
 * named by the first item. The lists are fields reused across calls, so lists returned by one call
 * are the same objects the next call of that kind clears and refills. If splitting the whole text
 * fails, parseRecords returns -1 and the entry points return null.
 */
package com.evriria.parsers;

import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.types.IECall;
import com.evriria.types.IEContact;
import com.evriria.types.IEEvent;

import java.util.ArrayList;

public class IEParser 
{
	public static final String			LOG_TAG						= "IEParser";
	
	// XML DATA
	public static final int   PARSE_EVENTS = 0;
	/**
	 * Type codes passed to parseRecords pick parseEvent, parseCall or a contact parser for each
	 * record; any other value parses nothing but still counts the records.
	 */
	public static final int	  PARSE_CALLS = 1;
	public static final int   PARSE_CONTACTS = 2;
	
	// root elements
	public static final String xmlOpen				= "<ie>";
	public static final String xmlClose				= "</ie>";
	
	/**
	 * Each block pair wraps one section's text in a CDATA section, so an XML reader takes the
	 * braces and separators inside it as plain text.
	 */
	public static final String eventsBlockOpen		= "<E><![CDATA[";
	public static final String eventsBlockClose		= "]]></E>";
	
	public static final String callsBlockOpen		= "<C><![CDATA[";
	public static final String callsBlockClose		= "]]></C>";
	
	public static final String contactsBlockOpen	= "<A><![CDATA[";
	public static final String contactsBlockClose	= "]]></A>";
	
	// element values
	public static final String cnoOpen	= "<cno>";
	public static final String cnoClose	= "</cno>";
	public static final String enoOpen	= "<eno>";
	public static final String enoClose	= "</eno>";
	public static final String rnoOpen	= "<rno>";
	public static final String rnoClose	= "</rno>";
	public static final String anoOpen	= "<ano>";
	public static final String anoClose	= "</ano>";
	public static final String sentnoOpen	= "<sentno>";
	public static final String sentnoClose	= "</sentno>";
	
	/**
	 * Ends every item but the last inside a record; an item ends only at a "}" directly followed
	 * by this, so a lone "}" inside a value that is not last does not end it.
	 */
	public static final String itemSeparator	= "!@#$";
	public static final String recordSeparator	= "$##$";
	
	private boolean		PRINT_OUTPUT			= false;
	
	/**
	 * Result lists shared by every call: an entry point clears its three lists and returns these
	 * same objects, so a list a caller keeps across a second parse of the same kind is emptied and
	 * refilled.
	 */
	private ArrayList<IEEvent> updateEventsList = new ArrayList<IEEvent>();
	private ArrayList<IEEvent> addEventsList = new ArrayList<IEEvent>();
	private ArrayList<IEEvent> deleteEventsList = new ArrayList<IEEvent>();
	
	private ArrayList<IECall> updateCallsList = new ArrayList<IECall>();
	private ArrayList<IECall> addCallsList = new ArrayList<IECall>();
	private ArrayList<IECall> deleteCallsList = new ArrayList<IECall>();
	
	private ArrayList<IEContact> updateContactsList = new ArrayList<IEContact>();
	private ArrayList<IEContact> addContactsList = new ArrayList<IEContact>();
	private ArrayList<IEContact> deleteContactsList = new ArrayList<IEContact>();
	/**
	 * Holds contacts whose action is "V"; only parseAddressInfo clears and reads it, so records of
	 * that kind found by parseGetAllContactsXML stay here until then.
	 */
	private ArrayList<IEContact> viewContactsList = new ArrayList<IEContact>();
	
	
	public IEParser()
	{
		
	}
	
	/**
	 * Returns the events as [added, updated, deleted], or null when parseRecords reports -1. An
	 * empty string parses no records and gives three empty lists, not null.
	 */
	public ArrayList<ArrayList<IEEvent>> parseGetAllEventsXML(String _xml)
	{
		if(IEApplication.PRINT_OUTPUT){
			Log.d(LOG_TAG,"parseGetAllEventsXML");}
		
		// Cleared first because the parsers only append; without this, events from earlier calls
		// would be returned again.
		updateEventsList.clear();
		addEventsList.clear();
		deleteEventsList.clear();
		
		// Only a failure to split the text itself gives -1; a record that fails inside parseEvent
		// is left out and does not change the count to -1.
		int eventCount = parseRecords(_xml, PARSE_EVENTS, false);
		ArrayList<ArrayList<IEEvent>> returnList = null;
		
		if(eventCount!=-1)
		{
			returnList = new ArrayList<ArrayList<IEEvent>>(3);
			returnList.add(0, addEventsList);
			returnList.add(1, updateEventsList);
			returnList.add(2, deleteEventsList);
		}
		
		return returnList;
	}
	
	/**
	 * Same shape as the events entry point: index 0 holds added calls, 1 updated, 2 deleted, or
	 * the result is null if splitting failed. A call marked "D" reaches the delete list only when
	 * it carries a positive record ID.
	 */
	public ArrayList<ArrayList<IECall>> parseGetAllCallsXML(String _xml)
	{
		if(PRINT_OUTPUT){
			if(IEApplication.PRINT_OUTPUT){
				Log.d(LOG_TAG,"parseGetAllCallsXML");
			}
		}
		
		updateCallsList.clear();
		addCallsList.clear();	
		deleteCallsList.clear();
		
		ArrayList<ArrayList<IECall>> returnList = null;
		int callCount = parseRecords(_xml, PARSE_CALLS, false);

		if(callCount!=-1)
		{
			returnList = new ArrayList<ArrayList<IECall>>(3);
			returnList.add(0, addCallsList);
			returnList.add(1, updateCallsList);
			returnList.add(2, deleteCallsList);
		}
		
		return returnList;
	}
	
	/**
	 * _getFullContacts picks parseFullContact's 14-item layout over parseContact's 35-item one.
	 * Records marked "V" go to viewContactsList, which this method neither clears nor returns.
	 */
	public ArrayList<ArrayList<IEContact>> parseGetAllContactsXML(String _xml, boolean _getFullContacts)
	{
		if(PRINT_OUTPUT){
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"parseGetAllCallsXML");}
		
		updateContactsList.clear();
		addContactsList.clear();
		deleteContactsList.clear();
		
		ArrayList<ArrayList<IEContact>> returnList = null;

		int contactCount = parseRecords(_xml, PARSE_CONTACTS, _getFullContacts);

		if(contactCount!=-1)
		{
			returnList = new ArrayList<ArrayList<IEContact>>(3);
			
			returnList.add(0, addContactsList);
			returnList.add(1, updateContactsList);
			returnList.add(2, deleteContactsList);
		}
		
		return returnList;
	}
	
	/**
	 * Returns the first "V" contact in the text, or null. Only the view list is cleared here; any
	 * "A", "U" or "D" records in the same text are still appended to the other contact lists,
	 * which keep them until parseGetAllContactsXML clears them.
	 */
	public IEContact parseAddressInfo(String _xml, boolean _getFullContacts)
	{	
		viewContactsList.clear();
		
		int contactCount = parseRecords(_xml, PARSE_CONTACTS, _getFullContacts);
		IEContact parsedContact = null;
		
		// A count above 0 does not mean the list has an entry: with no "V" record, null is returned.
		if(contactCount > 0 && !viewContactsList.isEmpty())
			parsedContact = viewContactsList.get(0);
		
		return parsedContact;
	}
	
	/**
	 * Returns how many loop passes ran, which equals the record count when the split succeeds, or
	 * -1 when anything throws, such as a null data. Each record runs from its first "{" up to the
	 * next "$##$", or to the end of the text for the last one. The per-record parsers catch their
	 * own exceptions, so a bad record is dropped without failing the count.
	 */
	private int parseRecords(String data, int parseType, boolean _getFullContacts)
	{		
		int i = 0;
		try
		{
			while(data.length()>0)
			{
				i++;
				
				String record;
				
				// Example: "{A}{1}$##${U}{2}" gives start 0 and end 6, so the record is "{A}{1}"
				// and the text left is "##${U}{2}"; the next pass finds no separator and takes
				// "{U}{2}" from index 3 to the end, giving a count of 2.
				int start = data.indexOf("{");
				int end = data.indexOf(recordSeparator);
				
				if(IEApplication.PRINT_OUTPUT){
					Log.d(LOG_TAG,"start:"+start+" end:"+end+" data:"+data);
				}
				
				// With no separator left this is the last record; it runs to the end of the text,
				// which then becomes empty and ends the loop.
				if(end == -1)
				{
					end = data.length();
					
					// If no "{" remains, start is -1 and this substring throws, so text ending in
					// "$##$" (which leaves "##$") or trailing text without a brace makes the whole
					// result -1.
					record = data.substring(start, end);
					
					if(PRINT_OUTPUT)
					{
						if(IEApplication.PRINT_OUTPUT)
						{
							Log.d(LOG_TAG,"aRecord end: " + record);
						}
					}
				
					if(parseType == PARSE_EVENTS)
						parseEvent(record);
					else if(parseType == PARSE_CALLS)
						parseCall(record);
					else if(parseType ==  PARSE_CONTACTS)
						if(_getFullContacts)
							parseFullContact(record);
						else
							parseContact(record);
					
					data = data.substring(end);
				}
				else
				{
					record = data.substring(start, end);
					
					if(PRINT_OUTPUT)
					{
						if(IEApplication.PRINT_OUTPUT)
						{
							Log.d(LOG_TAG,"aRecord: " + record);
						}
					}
					
					if(parseType == PARSE_EVENTS)
						parseEvent(record);
					else if(parseType == PARSE_CALLS)
						parseCall(record);
					else if(parseType ==  PARSE_CONTACTS)
						if(_getFullContacts)
							parseFullContact(record);
						else
							parseContact(record);
					
					// Skips only the "$" of the separator; the next indexOf("{") passes over the
					// "##$" left at the front.
					data = data.substring(end + 1);
				}
			}
		}
		catch(Exception e)
		{
			if(IEApplication.PRINT_OUTPUT)
			{
				Log.d(LOG_TAG,"Exception: "+e.getLocalizedMessage());
			}
			
			// Reported to the entry points as a failed parse, which they turn into a null result.
			i=-1;
		}

		return i;
	}
	
	/**
	 * Fills one event from positional items: 0 action, 1 record ID, 2 subject, 3 location, 4
	 * all-day flag, 5 start, 6 end, 7 time zone, 8 status, 9 reminder, 10 count flag, 11 notes, 12
	 * attendee count. Items after 12 are read and ignored.
	 */
	private void parseEvent(String _record)
	{
		try
		{
			IEEvent aEvent = new IEEvent();
			String subValue;
			int i = 0;
			String action = "";
			int end;
			int begin;
			
			if(IEApplication.PRINT_OUTPUT){
				Log.d(LOG_TAG,"Event record:"+_record);}
			
			while(_record.length() > 0)
			{			
				// After the first item the text left starts with "!@#$", so the next "{" is the
				// opening brace of the next item.
				begin = _record.indexOf("{") + 1;
				end = _record.indexOf("}" + itemSeparator);
				
				if (end == -1)
				{
					// the last item has no separator after it, so look for the closing brace
					end = _record.indexOf("}");
				}		
				
				// Example: for "{A}!@#${12}" the first pass has begin 1 and end 2, giving "A" and
				// leaving "!@#${12}"; the next pass has begin 5 and fallback end 7, giving "12".
				subValue = _record.substring(begin, end);
		 		// Drops the item and its "}" but keeps the separator. When the text left has
		 		// neither "{" nor "}", substring(0, -1) throws and the outer catch drops the whole
		 		// event.
		 		_record = _record.substring(end + 1);
		 		
		 		switch(i)
				{
					case 0:
						action = subValue;
						break;
					case 1:
						// Each setter has its own guard, so a non-numeric ID leaves that field
						// unset and parsing goes on with the next item.
						try
						{
							aEvent.setRecID(Integer.parseInt(subValue));
						}
						catch(RuntimeException e)
						{
						}			
						break;
					case 2:
						try
						{
							aEvent.setSubject(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 3:
						try
						{
							aEvent.setLocation(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 4:
						try
						{
							// Any text other than "true", in any letter case, gives false.
							aEvent.setIsAllDayEvent(subValue.equalsIgnoreCase("true"));
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 5:
						try
						{
							aEvent.setStartDate(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 6:
						try
						{
							aEvent.setEndDate(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 7:
						try
						{
							aEvent.setTimeZone(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 8:
						try
						{
							aEvent.setStatus(subValue);
						}
						catch(RuntimeException e)
						{
						}			
						break;
					case 9:
						try
						{
							aEvent.setReminder(Integer.parseInt(subValue));
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 10:
						try
						{
							aEvent.setCountBool(subValue.equalsIgnoreCase("true"));
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 11:
						try
						{
							aEvent.setNotes(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 12:
						try
						{
							aEvent.setAttendeesCount(Integer.parseInt(subValue));
						}
						catch(RuntimeException e)
						{
						}
						break;
				}
				
				i++;
				
				try
				{
					// A delete needs only the action and a positive ID. The check runs after each
					// item, so for events it fires right after item 1 and the rest of the record
					// is not read.
					if(action.equals("D") && aEvent.getRecID()> 0)
					{
						deleteEventsList.add(aEvent);
						return;
					}
				}
				catch(Exception e)
				{
				}
			}
			
			// Add and update codes match in any letter case, but delete only as uppercase "D".
			// This branch takes a "D" record whose ID never parsed as positive. Any other code
			// drops the event.
			if(action.equalsIgnoreCase("A"))
				addEventsList.add(aEvent);
			else if(action.equalsIgnoreCase("U"))
				updateEventsList.add(aEvent);
			else if(action.equals("D"))
				deleteEventsList.add(aEvent);
		}
		catch(Exception e)
		{
			// means something beyond the action was not bracketed.. so ignore record.
		}
	}
	
	/**
	 * Same item scheme as parseEvent, with its own layout: item 1 is the record ID, items 2 and 11
	 * are also read as integers, and items after 13 are ignored.
	 */
	private void parseCall(String _record)
	{
		try
		{	
			IECall aCall = new IECall();
			String subValue;
			String action = "";
			int i = 0;
			int end;
			int begin;
			
			while (_record.length() > 0)
			{
				begin = _record.indexOf("{") + 1;
				end = _record.indexOf("}" + itemSeparator);
				
				if (end == -1)
				{
					// the last item has no separator after it, so look for the closing brace
					end = _record.lastIndexOf("}");
				}
				
				// Unlike the event and contact parsers, the last item ends at the last "}" in the
				// text, so a "}" inside the final value stays in it; for example "!@#${a}b}" gives
				// "a}b".
				subValue = _record.substring(begin, end);
				_record = _record.substring(end + 1);
				
				if(IEApplication.PRINT_OUTPUT){
					Log.d(LOG_TAG,"Sub-"+i+":"+subValue);}
				
				switch(i)
				{
					case 0:
						action = subValue;
						break;
					case 1:
						try
						{
							aCall.setRecID(Integer.parseInt(subValue));
						}
						catch(RuntimeException e)
						{
						}			
						break;
					case 2:
						try
						{
							aCall.setRelatedRecID(Integer.parseInt(subValue));
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 3:
						try
						{
							aCall.setCallName(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 4:
						try
						{
							aCall.setCompany(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 5:
						try
						{
							aCall.setCallbackPhoneNum(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 6:
						try
						{
							aCall.setKind(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 7:
						try
						{
							aCall.setStatus(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 8:
						try
						{
							aCall.setPriority(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 9:
						try
						{
							aCall.setCallTimeStamp(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 10:
						try
						{
							aCall.setNotes(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 11:
						try
						{
							aCall.setNotesLength(Integer.parseInt(subValue));
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 12:
						try
						{
							aCall.setFinalItem(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 13:
						try
						{
							aCall.setLinks(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
				}
				
				i++;
				
				try
				{
					// A "D" call is stored only here, once item 1 gives a positive ID; the code
					// after the loop has no delete branch, so a "D" call without one is dropped.
					if(action.equals("D") && aCall.getRecID()> 0)
					{
						deleteCallsList.add(aCall);
						return;
					}
				}
				catch(Exception e)
				{
					if(PRINT_OUTPUT)
					{
						if(IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG,"");
					}
				}
			}
			
			if(PRINT_OUTPUT)
			{
				if(IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG,aCall.toString());
			}
			
			// After the loop only "A" and "U", in any letter case, keep the call.
			if(action.equalsIgnoreCase("A"))
				addCallsList.add(aCall);
			else if(action.equalsIgnoreCase("U"))
				updateCallsList.add(aCall);
		}
		catch(Exception e)
		{
			// means something beyond the action was not bracketed.. so ignore record.
		}
	}
	
	/**
	 * Reads the short contact layout of 35 positional items. Phone numbers, countries and the web
	 * page arrive as "|"-joined parts split by helper methods, and emails as a comma list. The
	 * record ID is item 1 for a "D" record and item 29 otherwise.
	 */
	private void parseContact(String _record)
	{
		try
		{	
			IEContact aContact = new IEContact();
			
			String subValue;
			int i = 0;
			String action = "";
			int end;
			int begin;
			
			while (_record.length() > 0)
			{
				begin = _record.indexOf("{") + 1;
				end = _record.indexOf("}" + itemSeparator);
				
				if (end == -1)
				{
					// the last item has no separator after it, so look for the closing brace
					end = _record.indexOf("}");
				}		
				
				subValue = _record.substring(begin, end);
				_record = _record.substring(end + 1);
				
				switch(i)
				{
				case 0:
					action = subValue;
					break;
				// Item 1 changes meaning with the action, which item 0 has already set: a delete
				// record carries its ID here and is stored right after this item.
				case 1:
					try
					{
						if(action.equals("D"))
							aContact.setRecID(Integer.parseInt(subValue));
						else
							aContact.setPrefix(subValue);
					}
					catch(RuntimeException e)
					{
					}		
					break;
				case 2:
					try
					{
						aContact.setFirstName(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 3:
					try
					{
						aContact.setLastName(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				// parseEmail can throw partway through on an entry with fewer than three parts;
				// this catch keeps the addresses already set and moves on.
				case 4:
					try
					{
						parseEmail(aContact, subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 5:
					try
					{
						aContact.setCompanyName(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 6:
					try
					{
						aContact.setJobTitle(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 7:
					try
					{
						// parsePhoneNumber returns three strings in every case, so reading indexes
						// 0 to 2 cannot go out of bounds; malformed input gives an empty label and
						// number and the ID "0".
						String [] parsedNumber = parsePhoneNumber(subValue);
						aContact.setWorkPhone1Label(parsedNumber[0]);
						aContact.setWorkPhone1(parsedNumber[1]);	
						aContact.setWorkPhone1ID(parsedNumber[2]);	
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 8:
					try
					{
						String [] parsedNumber = parsePhoneNumber(subValue);
						aContact.setWorkPhone2Label(parsedNumber[0]);
						aContact.setWorkPhone2(parsedNumber[1]);	
						aContact.setWorkPhone2ID(parsedNumber[2]);	
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 9:
					try
					{
						String [] parsedNumber = parsePhoneNumber(subValue);
						aContact.setHomePhone1Label(parsedNumber[0]);
						aContact.setHomePhone1(parsedNumber[1]);	
						aContact.setHomePhone1ID(parsedNumber[2]);	
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 10:
					try
					{
						String [] parsedNumber = parsePhoneNumber(subValue);
						aContact.setHomePhone2Label(parsedNumber[0]);
						aContact.setHomePhone2(parsedNumber[1]);	
						aContact.setHomePhone2ID(parsedNumber[2]);	
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 11:
					try
					{
						String [] parsedNumber = parsePhoneNumber(subValue);
						aContact.setMobileLabel(parsedNumber[0]);
						aContact.setMobile(parsedNumber[1]);	
						aContact.setMobilePhone1ID(parsedNumber[2]);	
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 12:
					try
					{
						String [] parsedNumber = parsePhoneNumber(subValue);
						aContact.setPagerLabel(parsedNumber[0]);
						aContact.setPager(parsedNumber[1]);		
						aContact.setPagerID(parsedNumber[2]);	
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 13:
					try
					{
						String [] parsedNumber = parsePhoneNumber(subValue);
						aContact.setFaxLabel(parsedNumber[0]);
						aContact.setFax(parsedNumber[1]);	
						aContact.setFaxID(parsedNumber[2]);	
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 14:
					try
					{
						String [] parsedNumber = parsePhoneNumber(subValue);
						aContact.setOtherPhoneLabel(parsedNumber[0]);
						aContact.setOtherPhone(parsedNumber[1]);		
						aContact.setOtherPhoneID(parsedNumber[2]);	
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 15:
					try
					{
						aContact.setPin(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 16:
					try
					{
						aContact.setWorkAddress1(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 17:
					try
					{
						aContact.setWorkAddress2(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 18:
					try
					{
						aContact.setWorkCity(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 19:
					try
					{
						aContact.setWorkState(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 20:
					try
					{
						aContact.setWorkZip(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 21:
					try
					{
						// parseCountry gives the name at index 0 and its ID at index 1, or "" and
						// "0" when the value has another shape.
						String [] parsedCountry = parseCountry(subValue);
						aContact.setWorkCountry(parsedCountry[0]);
						aContact.setWorkCountryID(parsedCountry[1]);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 22:
					try
					{
						aContact.setHomeAddress1(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 23:
					try
					{
						aContact.setHomeAddress2(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 24:
					try
					{
						aContact.setHomeCity(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 25:
					try
					{
						aContact.setHomeState(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 26:
					try
					{
						aContact.setHomeZip(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 27:
					try
					{
						String [] parsedCountry = parseCountry(subValue);
						aContact.setHomeCountry(parsedCountry[0]);
						aContact.setHomeCountryID(parsedCountry[1]);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 28:
					try
					{
						aContact.setCategory(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 29:
					try
					{
						// The ID for non-delete records comes this late; a "D" record has already
						// been stored after item 1.
						aContact.setRecID(Integer.parseInt(subValue));
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 30:
					try
					{
						aContact.setUser2(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 31:
					try
					{
						aContact.setUser3(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 32:
					try
					{
						aContact.setUser4(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;	
				case 33:
					try
					{
						aContact.setNotes(subValue);
					}
					catch(RuntimeException e)
					{
					}
					break;
				case 34:
					try
					{
						String [] parsedWeb = parseWebPage(subValue);
						aContact.setWebPage(parsedWeb[0]);
						aContact.setWebID(parsedWeb[1]);
					}
					catch(RuntimeException e)
					{
					}
					break;
				}
				
				i++;
				
				try
				{
					// For a "D" contact this fires after item 1 if that item parsed to a positive
					// ID. Otherwise the contact is not stored, because the code after the loop has
					// no delete branch.
					if(action.equals("D") && aContact.getRecID()> 0)
					{
						deleteContactsList.add(aContact);
						return;
					}
				}
				catch(Exception e)
				{
				}
			}
			
			if(PRINT_OUTPUT)
				if(IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG,aContact.toString());
			
			// "A", "U" and "V" match in any letter case; "V" records are kept for
			// parseAddressInfo.
			if(action.equalsIgnoreCase("A"))
				addContactsList.add(aContact);
			else if(action.equalsIgnoreCase("U"))
				updateContactsList.add(aContact);
			else if(action.equalsIgnoreCase("V"))
				viewContactsList.add(aContact);
		}
		catch(Exception e)
		{
			// means something beyond the action was not bracketed.. so ignore record.
		}
	}
	
	/**
	 * Reads the long contact layout of 14 items. Emails, phone numbers, addresses and web pages
	 * each arrive as one string, passed whole to the contact's setters instead of being split
	 * here. Item 1 and the delete rule work as in parseContact; for other actions the record ID is
	 * item 11.
	 */
	private void parseFullContact(String _record)
	{
		if(IEApplication.PRINT_OUTPUT)
			Log.d(LOG_TAG,"parseFullContact: "+_record);
		
		try
		{	
			IEContact aContact = new IEContact();
			
			String subValue;
			int i = 0;
			String action = "";
			int end;
			int begin;
			
			while (_record.length() > 0)
			{
				if(IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG,"while loop: ");
				
				begin = _record.indexOf("{") + 1;
				end = _record.indexOf("}" + itemSeparator);
				
				
				if (end == -1)
				{
					// the last item has no separator after it, so look for the closing brace
					end = _record.indexOf("}");
				}
				
				if(IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG,"start: " + begin + "end:" + end);
				
				subValue = _record.substring(begin, end);		
				_record = _record.substring(end + 1);

				if(IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG,"sub: " + subValue + " record:" + _record + "i" + i);
				
				switch(i)
				{
					case 0:
						action = subValue;
						break;
					case 1:
						try
						{
							if(action.equals("D"))
								aContact.setRecID(Integer.parseInt(subValue));
							else
								aContact.setPrefix(subValue);
						}
						catch(RuntimeException e)
						{
						}		
						break;
					case 2:
						try
						{
							aContact.setFirstName(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 3:
						try
						{
							aContact.setLastName(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 4:
						try
						{
							aContact.setSuffix(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 5:
						try
						{
							aContact.setFullEmail(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 6:
						try
						{
							aContact.setCompanyName(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 7:
						try
						{
							aContact.setJobTitle(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 8:
						try
						{
							aContact.setFullPhoneNumbers(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 9:
						try
						{
							// "{$$}" inside a value marks a line break, so "12 Main{$$}Apt 4"
							// becomes two lines. The marker's "}" does not end the item, because
							// items 9 and 12 are not last and a non-final item ends only at "}"
							// followed by the item separator.
							subValue = subValue.replace("{$$}", "\n");
							if(IEApplication.PRINT_OUTPUT)
								Log.d(LOG_TAG,"Address Substring: "+subValue);
							
							aContact.setFullAddresses(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 10:
						try
						{
							aContact.setCategory(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 11:
						try
						{
							aContact.setRecID(Integer.parseInt(subValue));
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 12:
						try
						{
							subValue = subValue.replace("{$$}", "\n");
							aContact.setNotes(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
					case 13:
						try
						{
							aContact.setFullWebPages(subValue);
						}
						catch(RuntimeException e)
						{
						}
						break;
				}
				
				i++;
				
				try
				{
					if(action.equals("D") && aContact.getRecID()> 0)
					{
						deleteContactsList.add(aContact);
						return;
					}
				}
				catch(Exception e)
				{
					// general
					if(PRINT_OUTPUT)
						if(IEApplication.PRINT_OUTPUT)
							Log.d(LOG_TAG,"Error parsing"+e.getMessage());
				}
				
				if(PRINT_OUTPUT)
					if(IEApplication.PRINT_OUTPUT)
						Log.d(LOG_TAG,"End While Pass");
			}
			
			if(PRINT_OUTPUT)
				if(IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG,"After While");
			
			if(action.equalsIgnoreCase("A"))
				addContactsList.add(aContact);
			else if(action.equalsIgnoreCase("U"))
				updateContactsList.add(aContact);
			else if(action.equalsIgnoreCase("V"))
				viewContactsList.add(aContact);
		}
		catch(Exception e)
		{
			// general
			if(PRINT_OUTPUT)
				if(IEApplication.PRINT_OUTPUT)
					Log.d(LOG_TAG,"Error After:"+e.getMessage());
		}
	}
	
	/**
	 * Splits "label|number|id" into exactly three strings; any other part count gives "", "" and
	 * "0", for example "555" alone or "Work|555|12|x".
	 */
	private String[] parsePhoneNumber(String _phone)
	{	
		if(PRINT_OUTPUT)
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"parsePhoneNumber: " + _phone);
		
		String [] parsedNumber = new String[3];
		
		if(PRINT_OUTPUT)
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"parsePhoneNumber: " + _phone);
		
		// Expects "label|number|id". The -1 limit keeps an empty id, so "Work|555|" yields 3 parts.
		String [] splitNum = _phone.split("\\|", -1);
		
		if(PRINT_OUTPUT)
			if(IEApplication.PRINT_OUTPUT)
				Log.d(LOG_TAG,"split: " + splitNum[0]);
		
		if(splitNum.length == 3)
		{
			parsedNumber[0] = splitNum[0];
			parsedNumber[1] = splitNum[1];
			parsedNumber[2] = splitNum[2];
		}
		else
		{
			parsedNumber[0] = "";
			parsedNumber[1] = "";
			parsedNumber[2] = "0";
		}
			
		return parsedNumber;
	}
	
	/**
	 * Takes a three-part "|" value and returns parts 1 and 2, skipping the first. Without a limit,
	 * split drops trailing empty parts, so "x|url|" gives two parts and falls back to "" and "0".
	 * "|url|7" still gives three parts, because a leading empty part is kept.
	 */
	private String[] parseWebPage(String _web)
	{
		String [] parsedWeb = new String[2];
		
		String [] splitWeb = _web.split("\\|");
		if(splitWeb.length == 3)
		{
			parsedWeb[0] = splitWeb[1];
			parsedWeb[1] = splitWeb[2];
		}
		else
		{
			parsedWeb[0] = "";
			parsedWeb[1] = "0";
		}		
		
		return parsedWeb;
	}
	
	/**
	 * Same rule as parseWebPage: a three-part value gives parts 1 and 2, and any other part count
	 * gives "" and "0".
	 */
	private String[] parseCountry(String _country)
	{
		String [] parsedCountry = new String[2];
		
		String [] splitCountry = _country.split("\\|");
		if(splitCountry.length == 3)
		{
			parsedCountry[0] = splitCountry[1];
			parsedCountry[1] = splitCountry[2];
		}
		else
		{
			parsedCountry[0] = "";
			parsedCountry[1] = "0";
		}		
		
		return parsedCountry;
	}
	
	private void parseEmail(IEContact _contact, String _emailStr)
	{
		if(_emailStr != null && _emailStr.length()>0)
		{
			String [] splitEmail = _emailStr.split("\\,");
			
			for(int i = 0; i < splitEmail.length; i++)
			{
				if(i==0)
				{
					String [] parsedEmail = splitEmail[i].split("\\|");	
					_contact.setEmail1(parsedEmail[1]);
					_contact.setEmail1Id(parsedEmail[2]);
				}
				else if(i==1)
				{
					String [] parsedEmail = splitEmail[i].split("\\|");	
					_contact.setEmail2(parsedEmail[1]);
					_contact.setEmail2Id(parsedEmail[2]);
				}
				
				if(i==2)
				{
					String [] parsedEmail = splitEmail[i].split("\\|");	
					_contact.setEmail3(parsedEmail[1]);	
					_contact.setEmail3Id(parsedEmail[2]);
				}
			}
		}
	}
}
