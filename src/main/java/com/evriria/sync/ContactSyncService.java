/*
 * Hosts one ContactSyncAdapter shared by the whole process and returns its binder to binding
 * clients. The adapter is built from the application's contact manager and lives in a static
 * field, so it outlives each service instance.
 */
package com.evriria.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evriria.IEApplication;

public class ContactSyncService extends Service {
    public static final String CONTACT_SYNC_FINISHED = "ContactSyncFinished";
    private final String LOG_TAG = "ContactSyncService";
    private static final Object sSyncAdapterLock = new Object();
    private static ContactSyncAdapter sSyncAdapter = null;

    public ContactSyncService() {

    }

    @Override
    public void onCreate() {
        if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onCreate");
        // The null check runs inside the lock, so the adapter is built only once even when
        // instances are created concurrently.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                IEApplication app = (IEApplication) getApplication();
                sSyncAdapter = new ContactSyncAdapter(getApplicationContext(), true, app.getContactManagerInstance());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (IEApplication.PRINT_OUTPUT) Log.d(LOG_TAG, "onBind");
        // Android calls onCreate before onBind, so sSyncAdapter is already set here.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
