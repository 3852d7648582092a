/*
 * Hosts one EventSyncAdapter shared by the whole process and returns its binder to binding
 * clients. The adapter is created on the first onCreate, from the application's event manager, and
 * every later instance reuses it.
 */
package com.evriria.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evriria.IEApplication;

public class EventSyncService extends Service {
    public static final String EVENT_SYNC_FINISHED = "EventSyncFinished";
    private final String LOG_TAG = "EventSyncService";
    private static final Object sSyncAdapterLock = new Object();
    private static EventSyncAdapter sSyncAdapter = null;

    public EventSyncService() {

    }

    @Override
    public void onCreate() {
        if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onCreate");
        // The check and the creation happen under one lock, so concurrent onCreate calls cannot
        // build two adapters.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                // The application object must be an IEApplication, or this cast throws
                // ClassCastException.
                IEApplication app = (IEApplication) getApplication();
                sSyncAdapter = new EventSyncAdapter(getApplicationContext(), true, app.getEventManagerInstance());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onBind");
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
