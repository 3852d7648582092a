/*
 * Static helpers for the app: date formatting and parsing, preference and file persistence, sync
 * scheduling, and AES encryption with hex encoding. Dates and times are handled in three ways: in
 * the device zone, in a named zone, or in UTC for all-day values, so that an all-day date keeps
 * its calendar day on any device. Most settings live in the "UserPreferences" file, while the user
 * ID, server URL, sync interval and debug flags come from the default shared preferences. The last
 * call, contact and event sync times are each kept as decimal text in their own private file.
 * encrypt and decrypt are inverses only when both get the same key, such as the one from
 * getEncryptionKey, and decrypt expects the hex form that toHex produces.
 */
package com.evriria.utility;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;

import com.evriria.IEApplication;
import com.evriria.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*
* This class contains utility static functions that can be called
* by anyone. These functions are used for simple tasks.
*/
public class Utility 
{
	private static final String LOG_TAG = "Utility";
	//Text for shared preference file
	private final static String USER_PREFERENCES = "UserPreferences";
	/**
	 * Key under which getHHSyncID keeps the last handed-out sync ID in UserPreferences.
	 */
	private final static String syncKey = "SyncIDKey";
	/**
	 * Key for the sort string read by getSortingPreferences and written by setSortingPreferences.
	 */
	private final static String sortKey = "SortKey";
	
	//Parts of the encryption key
	private static String chunk1 = "KEY01";
	/**
	 * getEncryptionKey joins these in the order chunk2, chunk1, chunk3, so changing any part or
	 * the order changes the key and leaves earlier ciphertext undecryptable.
	 */
	private static String chunk2 = "KEY0";
	private static String chunk3 = "KEY0002";
	
	/**
	 * Formats in the device's default time zone; Locale.US keeps month and day names in English
	 * whatever the device locale.
	 */
	public static String getFormattedDate(Date date, String _format)
	{
		String formattedDate = "";
		// Any failure, such as a bad pattern or a null date, is swallowed and the empty string is
		// returned, so callers must treat "" as failure.
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(_format, Locale.US);
			formattedDate = sdf.format(date);
		}
		catch (Exception e)
		{
		}
		return(formattedDate);
	}
	
	public static String getFormattedDate(Date date, String _format, String _timeZone)
	{
		String formattedDate = "";
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(_format, Locale.US);
			// TimeZone.getTimeZone falls back to GMT for an unknown ID instead of throwing, so a
			// misspelt zone silently formats as GMT.
			sdf.setTimeZone(TimeZone.getTimeZone(_timeZone));
			formattedDate = sdf.format(date);
		}
		catch (Exception e)
		{
		}
		return(formattedDate);
	}
	
	/**
	 * Formats in UTC, so an all-day date stored as UTC midnight keeps its day; in the device zone
	 * at UTC-5, midnight of the 2nd with "yyyy-MM-dd" would print the 1st.
	 */
	public static String getFormattedAllDayDate(Date date, String _format)
	{
		String formattedDate = "";
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(_format, Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			formattedDate = sdf.format(date);
		}
		catch (Exception e)
		{
		}
		return(formattedDate);
	}
	

	/*
	 *Sample usage:
	 *	String myDate = "2009/05/02 10:45:33";
	 *	long l = getMillisForDateString(myDate, "yyyy/MM/dd hh:mm:ss");
	 *	Date date = new Date(); ----- CONVERTING MILLIS TO A DATE
	 *	date.setTime(l);
	 */
	public static long getMillisForDateString(String _dateString, String _format)
	{
		// -1 is the failure result returned when parsing throws, for example when the text does
		// not match the pattern.
		long millis = -1;
		try
		{
			//Create a date formatter to extract the date from the string
			SimpleDateFormat sdf = new SimpleDateFormat(_format, Locale.US);
			//Create a Date object to get millis of the date
			Date theDate = sdf.parse(_dateString);
			//Retrieve the date is millis
			millis = theDate.getTime();
		}
		catch (Exception e)
		{
		}
		return(millis);
	}
	
	/**
	 * Same as the two-argument version, but the text is read as local time in the given zone
	 * before it is turned into epoch millis.
	 */
	public static long getMillisForDateString(String _dateString, String _format, String _timeZone)
	{
		long millis = -1;
		try
		{
			//Create a date formatter to extract the date from the string
			SimpleDateFormat sdf = new SimpleDateFormat(_format, Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone(_timeZone));
			//Create a Date object to get millis of the date
			Date theDate = sdf.parse(_dateString);
			//Retrieve the date is millis
			millis = theDate.getTime();
		}
		catch (Exception e)
		{
		}
		return(millis);
	}
	
	/**
	 * Reads the text as UTC, the inverse of getFormattedAllDayDate, so a parsed all-day date gives
	 * back UTC midnight of that day.
	 */
	public static long getMillisForAllDayDateString(String _dateString, String _format)
	{
		long millis = -1;
		try
		{
			//Create a date formatter to extract the date from the string
			SimpleDateFormat sdf = new SimpleDateFormat(_format, Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			//Create a Date object to get millis of the date
			Date theDate = sdf.parse(_dateString);
			//Retrieve the date is millis
			millis = theDate.getTime();
		}
		catch (Exception e)
		{
		}
		return(millis);
	}
	
	
	/*
	 * Returns the given time as "<Weekday> <Month> <day>, <year>".
	 * All-day times are read in UTC.
	 */
	public static String getFormattedDayForTime(long _timeInMillis, boolean _isAllDay)
	{
		// Builds the text by hand from calendar fields, so the result is English whatever the
		// device locale.
		String formattedDate = "";
		GregorianCalendar cal = null;
		// All-day times are read in UTC so the day matches the stored date; other times use the
		// device zone. For example, 0 with _isAllDay true gives "Thursday January 1, 1970".
		if(_isAllDay)
		{
			cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		}
		else
		{
			cal = new GregorianCalendar();
		}
        cal.setTimeInMillis(_timeInMillis);
        if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"getFormattedDayForTime: " + _timeInMillis + "," + cal.getTime() + "," + cal.getTimeInMillis());	

        //Decide day of week
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"dayOfWeek: " + dayOfWeek);
        String day = ""; 
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so every value is matched and day is
        // never left empty.
        switch(dayOfWeek)
        {
        	case GregorianCalendar.SUNDAY:
        		day = "Sunday";
        		break;
        	case GregorianCalendar.MONDAY:
        		day = "Monday";
        		break;
        	case GregorianCalendar.TUESDAY:
        		day = "Tuesday";
        		break;
        	case GregorianCalendar.WEDNESDAY:
        		day = "Wednesday";
        		break;
        	case GregorianCalendar.THURSDAY:
        		day = "Thursday";
        		break;
        	case GregorianCalendar.FRIDAY:
        		day = "Friday";
        		break;
        	case GregorianCalendar.SATURDAY:
        		day = "Saturday";
        		break;
        }
        
        //Decide month
        int monthVal = cal.get(Calendar.MONTH);
        String month = "";
        // Calendar.MONTH is zero-based, JANUARY being 0, so the constants are used here and not
        // the month numbers 1 to 12.
        switch(monthVal)
        {
        	case GregorianCalendar.JANUARY:
        		month = "January";
        		break;
        	case GregorianCalendar.FEBRUARY:
        		month = "February";
        		break;
        	case GregorianCalendar.MARCH:
        		month = "March";
        		break;
        	case GregorianCalendar.APRIL:
        		month = "April";
        		break;
        	case GregorianCalendar.MAY:
        		month = "May";
        		break;
        	case GregorianCalendar.JUNE:
        		month = "June";
        		break;
        	case GregorianCalendar.JULY:
        		month = "July";
        		break;
        	case GregorianCalendar.AUGUST:
        		month = "August";
        		break;
        	case GregorianCalendar.SEPTEMBER:
        		month = "September";
        		break;
        	case GregorianCalendar.OCTOBER:
        		month = "October";
        		break;
        	case GregorianCalendar.NOVEMBER:
        		month = "November";
        		break;
        	case GregorianCalendar.DECEMBER:
        		month = "December";
        		break;
        }
        
        //Decide day of month
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        
        //Decide year
        int year = cal.get(Calendar.YEAR);
        
        // There is no comma after the weekday, for example "Monday March 4, 2013".
        formattedDate = day + " " + month + " " + dayOfMonth + ", " + year;
		return(formattedDate);
	}
	
	/*
	 * Returns number of milliseconds required to z-adjust given time
	 * to UTC.
	 */
	public static long getCurrentTimeZoneOffset()
	{
		// Sums the zone's standard offset and the DST offset in effect now; at UTC+1 during summer
		// time this gives 3600000 + 3600000 = 7200000 ms.
		long currentOffset = 0;
		Calendar timeZoneCal = Calendar.getInstance();  
		currentOffset = timeZoneCal.get(Calendar.DST_OFFSET) + timeZoneCal.get(Calendar.ZONE_OFFSET);
		return(currentOffset);
	}
	
	/**
	 * Each call increments and persists the counter: the first call, with nothing stored, returns
	 * 1, the next returns 2, and so on.
	 */
	public static long getHHSyncID(Context _context)
	{
		long syncID = 1;
		SharedPreferences userPreferences = _context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
		long storedSyncID = userPreferences.getLong(syncKey, -1);
		// -1 is the "not stored" default, so a missing key starts the sequence at 1 and does not
		// add to -1.
		if(storedSyncID != -1)
		{
			syncID = storedSyncID + 1;
		}
	
		SharedPreferences.Editor prefEditor = userPreferences.edit();
		prefEditor.putLong(syncKey, syncID);
		// commit writes synchronously, so the new ID is stored before it is returned and a crash
		// cannot hand the same ID out twice.
		prefEditor.commit();
		
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"New SyncID: " + syncID);
	
		return(syncID);
	}
	
	/*
	 * Return false if device has no network connection
	 */
	public static boolean hasNetworkConnection(Context _context)
	{
    	// getActiveNetworkInfo returns null when there is no default network, which the null check
    	// turns into false.
    	ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    	return(activeNetwork!=null&&activeNetwork.isConnected());
	}
	
	
	/**
	 * MODE_MULTI_PROCESS reloads the file when other processes have written to it, so this and
	 * setKindOrder see each other's changes across processes.
	 */
	public static String getKindOrder(Context _context)
	{
		SharedPreferences userPreferences = _context.getSharedPreferences(USER_PREFERENCES, Context.MODE_MULTI_PROCESS);
		String kindOrder = userPreferences.getString("KindOrder", "");
		return(kindOrder);
	}
	
	public static void setKindOrder(Context _context, String _kindOrder)
	{
		// Null or empty values are ignored, so the stored order cannot be cleared through this
		// method.
		if(_kindOrder != null && _kindOrder.length()!=0)
		{
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"Setting KindOrder: " + _kindOrder);
			SharedPreferences userPreferences = _context.getSharedPreferences(USER_PREFERENCES, Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = userPreferences.edit();
			editor.putString("KindOrder", _kindOrder);
			editor.commit();//Save the bad boy
		}
	}
	
	/*
	 * Details about this user
	 */
	public static String getUserID(Context _context)
	{
        // An unset user key gives just "|android", so callers cannot tell a missing ID by a null
        // or empty result.
        String userID = PreferenceManager.getDefaultSharedPreferences(_context).getString("IEUserKey", "");
        userID += "|android";
		return(userID);
	}
	
	public static void setUserID(Context _context, String _userID)
	{
		// A null or empty ID is ignored and the stored ID is left unchanged.
		if(_userID !=null && _userID.length() != 0)
		{
        	SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"Setting User ID: ");
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"Inside Syncronized: ");
			SharedPreferences.Editor editor = userPreferences.edit();
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"Putting String: ");
			editor.putString("IEUserKey", _userID);
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"Committing: ");
			editor.commit();//Save the bad boy
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"Leaving: ");
		}
	}

	/**
	 * Returns false until setLicenseStatus has stored a value.
	 */
	public static boolean getLicenseStatus(Context _context)
	{
		SharedPreferences userPreferences = _context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
		boolean licenseStatus = userPreferences.getBoolean("LicenseStatus", false);
		return(licenseStatus);
	}
	
	public static void setLicenseStatus(Context _context, boolean _licenseStatus)
	{
		SharedPreferences userPreferences = _context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putBoolean("LicenseStatus", _licenseStatus);
		editor.commit();//Save the bad boy
	}
	
	/**
	 * Stored in UserPreferences; getCalendarID returns -1 until this has been called.
	 */
	public static void setCalendarID(Context _context, long _calID)
	{
		SharedPreferences userPreferences = _context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putLong("CalendarID", _calID);
		editor.commit();//Save the bad boy
	}
	
	public static long getCalendarID(Context _context)
	{
		SharedPreferences userPreferences = _context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
		long calendarID = userPreferences.getLong("CalendarID", -1);
		return(calendarID);
	}
	

	/**
	 * Defaults to true, so a fresh install counts as a first launch until setFirstLaunch(false) is
	 * called.
	 */
	public static boolean getIsFirstLaunch(Context _context)
	{
		SharedPreferences userPreferences = _context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
		boolean isFirstLaunch = userPreferences.getBoolean("FirstLaunch", true);
		return(isFirstLaunch);
	}
	
	public static void setFirstLaunch(Context _context, boolean _firstLaunch)
	{
		SharedPreferences userPreferences = _context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPreferences.edit();
		editor.putBoolean("FirstLaunch", _firstLaunch);
		editor.commit();//Save the bad boy
	}
	
	/**
	 * Read from the default preferences, where settings screens usually store values, not from
	 * UserPreferences.
	 */
	public static boolean getDebuggingKey(Context _context)
	{
		boolean debuggingKey =  PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("DebugKey", false);
		return(debuggingKey);		
	}

	
	public static boolean getUpdateCallTimeKey(Context _context)
	{
		boolean updateCallsKey =  PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("IEUpdateCallTime", false);
		return(updateCallsKey);
	}
	
	/*
	 * Builds an ID from the MD5 hash of the Android ID, keeping every
	 * other hex character. Returns null if no hash could be made.
	 */
	public static String generateUserID(Context _context)
	{
		// The result is deterministic for a given Android ID, so the same device gets the same ID
		// on every call.
		String m_szUniqueID = "";
		
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"generateUserID");
		String m_szAndroidID = "";
		try
		{
			// A null or failed lookup becomes "", which still hashes to a fixed value, so every
			// device without an ID gets the same result.
			m_szAndroidID = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if(m_szAndroidID == null)
			{
				m_szAndroidID = "";
			}
		}
		catch(Exception e)
		{
			m_szAndroidID = "";
		}
		
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"Android ID:" + m_szAndroidID);
		
		final String szLongID = m_szAndroidID;
        MessageDigest m = null;
		try {
			// If MD5 is missing, m stays null, m_szUniqueID stays "" and the method returns null
			// further down.
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if(m != null)
		{
			// Passes the string's length as the byte count, which matches the byte array only
			// while every character encodes to one byte.
			m.update(szLongID.getBytes(), 0, szLongID.length());
			byte p_md5Data[] = m.digest();
			for (int i=0;i<p_md5Data.length;i++) {
			    // Masking with 0xFF undoes sign extension, so a byte of -1 becomes 255 and prints
			    // as "ff", not a negative number.
			    int b =  (0xFF & p_md5Data[i]);
			    // if it is a single digit, make sure it have 0 in front (proper padding)
			    if (b <= 0xF) m_szUniqueID+="0";
			    // add number to string
				m_szUniqueID+=Integer.toHexString(b);
			}
			// Upper case makes the 32 hex characters of the 16-byte digest match the form toHex
			// uses.
			m_szUniqueID = m_szUniqueID.toUpperCase();
		}
		// Keeping the characters at even indexes halves the 32 characters to 16, for example
		// "0A1B..." becomes "01...".
		if(m_szUniqueID != null && m_szUniqueID.length() > 0)
		{
			String tmp = "";
			//Shorten the string, keeping every other letter
			for(int i=0;i<m_szUniqueID.length();i+=2)
			{
				tmp += m_szUniqueID.charAt(i);
			}
			m_szUniqueID = tmp;
		}
		else
		{
			// Only reached when no hash was built, giving the documented null result.
			m_szUniqueID = null;
		}
		return(m_szUniqueID);
	}
	
	/**
	 * Returns "" when no server has been configured.
	 */
	public static String getServerURL(Context _context)
	{
		String serverURL = PreferenceManager.getDefaultSharedPreferences(_context).getString("IEServer", "");
		return(serverURL);
	}
	
	/**
	 * The default value has three parts split by '|': the comma-separated status order, the field
	 * to sort on, and the direction.
	 */
	public static String getSortingPreferences(Context _context)
	{
		SharedPreferences userPreferences = _context.getSharedPreferences(USER_PREFERENCES, Context.MODE_MULTI_PROCESS);
		String sortPrefs = userPreferences.getString(sortKey, "NONE");
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"getSortPrefs:" + sortPrefs);
		// A stored value of "NONE" in any case counts as unset, the same as a missing key.
		if(sortPrefs.equalsIgnoreCase("NONE"))
		{
			sortPrefs = "Pending,Partial,Complete|Status|DESC";//first comma separated order, then sorting key, then sorting order
		}
		return(sortPrefs);
	}
	
	/**
	 * Unlike the other setters, there is no null or empty check, so an empty value is stored as it
	 * is.
	 */
	public static void setSortingPreferences(Context _context, String _sortingPreference)
	{
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"setSortingPreferences:" + _sortingPreference);
		SharedPreferences userPreferences = _context.getSharedPreferences(USER_PREFERENCES, Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor prefEditor = userPreferences.edit();
		prefEditor.putString(sortKey, _sortingPreference);
		prefEditor.commit();
	}
	
    public static void turnOnSyncing(Context _context)
    {
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"turnOnSyncing");
        // The interval is in minutes; a missing value falls back to 10 minutes.
        String syncInterval =  PreferenceManager.getDefaultSharedPreferences(_context).getString("IESyncInterval", "NONE");
        long interval = 10;
        if(!syncInterval.equalsIgnoreCase("NONE"))
        {
        	// A stored value that is not numeric makes parseLong throw NumberFormatException out
        	// of this method.
        	interval = Long.parseLong(syncInterval);
        }
        
		/*
    	 * Create a new dummy account for the sync adapter
    	 */
        
    	Account dummyAccount = new Account(_context.getString(R.string.account_name), _context.getString(R.string.account_type));
        // Turns on automatic sync for the account on the contacts, call and calendar authorities;
        // the account must already exist for the sync adapter to run.
        android.content.ContentResolver.setSyncAutomatically(dummyAccount, ContactsContract.AUTHORITY, true);
    	android.content.ContentResolver.setSyncAutomatically(dummyAccount, "com.evriria.providers.iecall", true);
    	android.content.ContentResolver.setSyncAutomatically(dummyAccount, CalendarContract.AUTHORITY, true);
    	
		//Set the syncing interval
		Bundle params = new Bundle();
		// addPeriodicSync takes seconds, so minutes are multiplied by 60, 10 minutes giving 600
		// seconds.
		android.content.ContentResolver.addPeriodicSync(dummyAccount, "com.evriria.providers.iecall", params, interval*60);
   
		//Set the syncing interval
		params = new Bundle();
		android.content.ContentResolver.addPeriodicSync(dummyAccount, CalendarContract.AUTHORITY, params , interval*60);
		
		//Set the syncing interval
		params = new Bundle();
		android.content.ContentResolver.addPeriodicSync(dummyAccount, ContactsContract.AUTHORITY, params , interval*60);
		
    }
	

    /**
     * Only turns off automatic sync on the three authorities; the account built here must match
     * the one in turnOnSyncing for the change to take effect.
     */
    public static void turnOffSyncing(Context _context)
    {
    	Account dummyAccount = new Account(_context.getString(R.string.account_name), _context.getString(R.string.account_type));
    	android.content.ContentResolver.setSyncAutomatically(dummyAccount, ContactsContract.AUTHORITY, false);
    	android.content.ContentResolver.setSyncAutomatically(dummyAccount, "com.evriria.providers.iecall", false);
    	android.content.ContentResolver.setSyncAutomatically(dummyAccount, CalendarContract.AUTHORITY, false);
    }
    
    /**
     * Returns the raw list built by setUpdatedNotes, or "" when none is stored; the caller must
     * split it.
     */
    public static String getUpdatedNotes(Context _context)
    {
    	String notes = "";
		SharedPreferences userPreferences = _context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
		notes = userPreferences.getString("IEUpdatedNotes", "");
    	return(notes);
    }
    
    public static void setUpdatedNotes(Context _context, String _recID, String _updatedNotes)
    {
    	//Uses: "<RecordID>^^<UpdatedNotes>|<RecordID>^^<UpdatedNotes>..."
		SharedPreferences userPreferences = _context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
		String updatedNotes= userPreferences.getString("IEUpdatedNotes", "");
		
    	// With "" stored, record 5 and note "hi" give "5^^hi"; then record 7 and "ok" give
    	// "5^^hi|7^^ok". Repeat records are appended again, not replaced.
    	if(updatedNotes.length() > 0)
    	{
    		updatedNotes += "|" + _recID + "^^" + _updatedNotes;
    	}
    	else
    	{
    		updatedNotes += _recID + "^^" +_updatedNotes;
    	}
    	
		SharedPreferences.Editor prefEditor = userPreferences.edit();
		prefEditor.putString("IEUpdatedNotes", updatedNotes);
		prefEditor.commit();//Commit the data to the file
    }
	
	/*
	 * ==========================Following code for storing latest sync date====================================
	 */

    /*
     * Returns -1 if no date has been stored
     * Otherwise returns the value of Long
     */
	public static long getCallSyncDate(Context _context)
	{
		// The file is private to the app and holds the time as decimal text written by
		// setCallSyncDate.
		String filename = "callSyncDate.txt";
		// Stays "-1" when the file is missing, so a first run parses to -1.
		String dateText = "-1";
		try 
		{
			InputStream inputStream = _context.openFileInput(filename);
			
			if ( inputStream != null ) 
			{
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				
				// Lines are joined without separators, so text split over several lines would be
				// read as one run of digits.
				while ( (receiveString = bufferedReader.readLine()) != null ) 
				{
					stringBuilder.append(receiveString);
				}
				
				inputStream.close();
				dateText = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e)
		{
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"FileNotFoundException:" + e.toString());
		}
		catch (IOException e)
		{
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"IOException:" + e.toString());
		} 
		// Text that is not numeric makes parseLong throw NumberFormatException to the caller.
		long callSyncDate = Long.parseLong(dateText);
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"callSyncDate:" + callSyncDate);
		return(callSyncDate);
	}
	
	public static void setCallSyncDate(Context _context, long _callSyncDate)
	{
		String filename = "callSyncDate.txt";
        FileOutputStream outputStream;
		try 
        {
			// MODE_PRIVATE replaces the file, so only the latest time is kept, with no newline
			// after it.
			outputStream = _context.openFileOutput(filename, Context.MODE_PRIVATE);
			outputStream.write(Long.toString(_callSyncDate).getBytes());
			outputStream.close();
        } 
        catch (Exception e) 
        {
			e.printStackTrace();
        }
		
	}

    /*
     * Returns -1 if no date has been stored
     * Otherwise returns the value of Long
     */
	public static long getContactSyncDate(Context _context)
	{
		// Same read path as getCallSyncDate, but on the contacts file.
		String filename = "contactSyncDate.txt";
		String dateText = "-1"; 
		try 
		{
			InputStream inputStream = _context.openFileInput(filename);
			
			if ( inputStream != null ) 
			{
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				
				while ( (receiveString = bufferedReader.readLine()) != null ) 
				{
					stringBuilder.append(receiveString);
				}
				
				inputStream.close();
				dateText = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e)
		{
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"FileNotFoundException:" + e.toString());
		}
		catch (IOException e)
		{
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"IOException:" + e.toString());
		} 
		long contactSyncDate = Long.parseLong(dateText);
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"contactSyncDate:" + contactSyncDate);
		return(contactSyncDate);
	}
	
	/**
	 * Replaces the contacts time file with the new value as decimal text.
	 */
	public static void setContactSyncDate(Context _context, long _contactSyncDate)
	{
		String filename = "contactSyncDate.txt";
        FileOutputStream outputStream;
		try 
        {
			outputStream = _context.openFileOutput(filename, Context.MODE_PRIVATE);
			outputStream.write(Long.toString(_contactSyncDate).getBytes());
			outputStream.close();
        } 
        catch (Exception e) 
        {
			e.printStackTrace();
        }
		
	}
	
    /*
     * Returns -1 if no date has been stored
     * Otherwise returns the value of Long
     */
	public static long getEventSyncDate(Context _context)
	{
		// Same read path as getCallSyncDate, but on the calendar events file.
		String filename = "eventSyncDate.txt";
		String dateText = "-1"; 
		try 
		{
			InputStream inputStream = _context.openFileInput(filename);
			
			if ( inputStream != null ) 
			{
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				
				while ( (receiveString = bufferedReader.readLine()) != null ) 
				{
					stringBuilder.append(receiveString);
				}
				
				inputStream.close();
				dateText = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e)
		{
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"FileNotFoundException:" + e.toString());
		}
		catch (IOException e)
		{
			if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"IOException:" + e.toString());
		} 
		long eventSyncDate = Long.parseLong(dateText);
		if(IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG,"eventSyncDate:" + eventSyncDate);
		return(eventSyncDate);
	}
	
	/**
	 * Replaces the events time file with the new value as decimal text.
	 */
	public static void setEventSyncDate(Context _context, long _eventSyncDate)
	{
		String filename = "eventSyncDate.txt";
        FileOutputStream outputStream;
		try 
        {
			outputStream = _context.openFileOutput(filename, Context.MODE_PRIVATE);
			outputStream.write(Long.toString(_eventSyncDate).getBytes());
			outputStream.close();
        } 
        catch (Exception e) 
        {
			e.printStackTrace();
        }
		
	}
	
    /*
     * AES-encrypts the text with the given key and returns it as hex.
     */
	public static String encrypt(String _key, String _textToEncrypt) throws Exception
	{
	    // The key's bytes are used directly as the AES key, so they must be 16, 24 or 32 bytes
	    // long or init throws.
	    SecretKeySpec skeyspec=new SecretKeySpec(_key.getBytes(),"AES");
	    
	    // Asks for the "BC" provider by name; if it is not installed, getInstance throws
	    // NoSuchProviderException.
	    Cipher cipher=Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
	    
	    cipher.init(Cipher.ENCRYPT_MODE, skeyspec);
	    
	    // PKCS7 padding rounds the output up to whole 16-byte blocks, so 5 bytes of text give 16
	    // bytes, or 32 hex characters.
	    byte[] encrypted=cipher.doFinal(_textToEncrypt.getBytes());
	    
	    return toHex(encrypted);
	}
	
    /*
     * Decrypts hex text made by encrypt() with the given key.
     */
	public static String decrypt(String _key, String _textToDecrypt) throws Exception
	{
	    // Must get the same key bytes as encrypt; a wrong key usually fails the padding check and
	    // doFinal throws.
	    SecretKeySpec skeyspec=new SecretKeySpec(_key.getBytes(),"AES");
	    
	    Cipher cipher=Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
	    
	    cipher.init(Cipher.DECRYPT_MODE, skeyspec);
	    
	    // The hex text is turned back into the raw ciphertext before it is decrypted.
	    byte[] decrypted=cipher.doFinal(hexToByte(_textToDecrypt));
	    
	    // Uses the platform default charset, the same one encrypt used with getBytes, so the text
	    // round-trips on the same device.
	    return new String(decrypted);
	}

	/**
	 * Accepts hex in upper or lower case; a character that is not hex makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static byte[] hexToByte(String hexString)
	{
	    // Integer division means an odd final character is dropped; "ABC" gives one byte.
	    int len = hexString.length()/2;
	    byte[] result = new byte[len];
	    
	    // Each pair is read as 0 to 255 and byteValue wraps it into Java's signed range, so "FF"
	    // becomes -1.
	    for (int i = 0; i < len; i++)
	        result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2),16).byteValue();
	    
	    return result;
	}


	/**
	 * Produces two upper-case hex characters per byte, the format hexToByte reads back.
	 */
	public static String toHex(byte buf[]) 
	{
	    // A null array gives "", not an exception.
	    if (buf == null)
	        return "";
	    
	    // Presized to two characters per byte, the exact final length.
	    StringBuffer result = new StringBuffer(2*buf.length);
	    
	    for (int i = 0; i < buf.length; i++) 
	        appendHex(result, buf[i]);
	    
	    return result.toString();
	}

	private final static String HEX = "0123456789ABCDEF";

	/**
	 * Masking after the shift removes sign extension: for (byte)0xAF, which is -81, (-81>>4)&0x0f
	 * is 10 and gives 'A', and -81&0x0f is 15 and gives 'F', so "AF".
	 */
	private static void appendHex(StringBuffer sb, byte b) 
	{
	    sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
	}
	/**
	 * Joins the parts in the order chunk2, chunk1, chunk3; this key is meant for encrypt and
	 * decrypt, which need its byte length to be a valid AES key size.
	 */
	public static String getEncryptionKey()
	{
		return(chunk2+chunk1+chunk3);
	}
}
