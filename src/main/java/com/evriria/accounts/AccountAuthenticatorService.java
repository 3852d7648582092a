/*
 * Android service that creates one AccountAuthenticatorImpl in onCreate and hands that
 * authenticator's binder to each client that binds, logging start and stop only when
 * IEApplication.PRINT_OUTPUT is set.
 */
package com.evriria.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evriria.IEApplication;

public class AccountAuthenticatorService extends Service {
	
	public final String LOG_TAG = AccountAuthenticatorService.class.getSimpleName();
	
	// Instance of the custom authenticator.
	private AccountAuthenticatorImpl mAuthenticator;
	
	@Override
	public void onCreate() {
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "SampleSyncAdapter Authentication Service started.");
		}
		mAuthenticator = new AccountAuthenticatorImpl(this);
	}
	
	@Override
	public void onDestroy() {
		if (IEApplication.PRINT_OUTPUT) {
			Log.d(LOG_TAG, "SampleSyncAdapter Authentication Service stopped.");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The system calls onCreate before onBind, so mAuthenticator is already set here; the
		// intent is not looked at.
		return mAuthenticator.getIBinder();
	}

}
