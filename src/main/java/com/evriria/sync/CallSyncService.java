/*
 * Hosts one CallSyncAdapter shared by the whole process and returns its binder to any client that
 * binds. The adapter is built once, from the application's call manager, and every later instance
 * of this service reuses it.
 */
package com.evriria.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evriria.IEApplication;

public class CallSyncService extends Service {
    public static final String CALL_SYNC_FINISHED = "CallSyncFinished";
    private final String LOG_TAG = "CallSyncService";
    private static final Object sSyncAdapterLock = new Object();
    private static CallSyncAdapter sSyncAdapter = null;

    public CallSyncService() {

    }

    @Override
    public void onCreate() {
        if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onCreate");
        // The lock ensures only one adapter is built, even if two service instances run onCreate
        // at the same time.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                IEApplication app = (IEApplication) getApplication();
                sSyncAdapter = new CallSyncAdapter(getApplicationContext(), true, app.getCallManagerInstance());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onBind");
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
