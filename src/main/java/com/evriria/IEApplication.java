/*
 * Builds one state machine and three managers when the process starts, each given this application
 * as its context, and hands them out through getters. After building them, it makes sure an
 * account of the configured type exists, asks the contact manager to create its contact group, and
 * then reads the debugging flag. PRINT_OUTPUT starts false and is only set at the end of
 * initialize, so the log calls in onCreate stay silent unless setDebugging ran earlier.
 */
package com.evriria;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.util.Log;

import com.evriria.fsm.IEStateMachine;
import com.evriria.managers.IECallManager;
import com.evriria.managers.IEContactManager;
import com.evriria.managers.IEEventManager;
import com.evriria.utility.Utility;

public class IEApplication extends Application {

	private static final String LOG_TAG = "IEApplication";
	/**
	 * Static and public, so one value is shared across the whole process; both setDebugging and
	 * initialize overwrite it.
	 */
	public static boolean PRINT_OUTPUT = false;
	
	private IEStateMachine iEStateMachine = null;
	
	private IEContactManager contactManager = null;
	private IECallManager callManager = null;
	private IEEventManager eventManager = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		if (PRINT_OUTPUT) Log.d(LOG_TAG, "IEApplication onCreate()");

	    // Each field starts null, so each object is built once per Application instance; every
	    // getter returns null until onCreate has run.
	    if (iEStateMachine == null) {
	    	iEStateMachine = createStateMachine();
	    }
	    
	    if (contactManager == null) {
	    	contactManager = createContactManager();
	    }
	    
	    if (callManager == null) {
	    	callManager = createCallManager();
	    }
	    
	    if (eventManager == null) {
	    	eventManager = createEventManager();
	    }
	    
	    initialize(); 
	}
	
	private IEStateMachine createStateMachine() {
		return new IEStateMachine(this);
	}
	
	public IEStateMachine getSMInstance() {
		return iEStateMachine;
	}
	
	private IEContactManager createContactManager() {
		return new IEContactManager(this);
	}
	
	private IECallManager createCallManager() {
		return new IECallManager(this);
	}
	
	private IEEventManager createEventManager() {
		return new IEEventManager(this);
	}
	
	public IEContactManager getContactManagerInstance() {
		return contactManager;
	}
	
	public IECallManager getCallManagerInstance() {
		return callManager;
	}
	
	public IEEventManager getEventManagerInstance() {
		return eventManager;
	}
	
	private void initialize()
	{
		AccountManager accountManager = AccountManager.get(this);
        String accountName = this.getString(R.string.account_name);
        String accountType = this.getString(R.string.account_type);
        
        // Existence is checked by account type only, so an existing account of this type under
        // another name also stops a new one from being added.
        Account[] accounts = accountManager.getAccountsByType(accountType);
        
		if (accounts.length == 0)
		{
			if (PRINT_OUTPUT) Log.d(LOG_TAG, "Account Doesn't Exist...create!");
			Account account = new Account(accountName, accountType);
	        // The account is added with no password and no user data. The result is only logged,
	        // and the contact group is created whether or not the add succeeded.
	        if(accountManager.addAccountExplicitly(account, null, null))
	        {
	        	if (PRINT_OUTPUT) Log.d(LOG_TAG, "Account added successfully");
	        }
	        else
	        {
	        	if (PRINT_OUTPUT) Log.d(LOG_TAG, "Account Failed");
	        }
		}
		
		// Needs contactManager to be built already, which onCreate does before calling initialize.
		contactManager.createContactGroup();
		
		//Get the debugging key
		PRINT_OUTPUT = Utility.getDebuggingKey(this);
	}
	
	public static void setDebugging(boolean _debugOutput) {
		PRINT_OUTPUT = _debugOutput;
	}

}
