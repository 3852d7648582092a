/*
 * Stand-in for the device's sync manager, for runs and tests under Robolectric; not part of the app.
 * When the app has called ContentResolver.requestSync for an authority, or a provider has notified a
 * change with syncToNetwork for an authority whose automatic sync is on, it starts the sync service
 * that the manifest names for that authority and runs its adapter through the binder that onBind
 * returns, as a device does. While the device has no network, the syncs wait.
 */
package stubs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

public class SyncManagerStandIn
{
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final String SYNC_ADAPTER = "android.content.SyncAdapter";

	private final Context context;
	private int handledNotifications = 0;
	private final Set<Class<?>> startedServices = new HashSet<Class<?>>();

	public SyncManagerStandIn(Context context)
	{
		this.context = context.getApplicationContext();
	}

	/** Runs, one after another, every sync asked for since the last call; returns how many ran. */
	public int runPendingSyncs() throws Exception
	{
		// As on a device, syncs wait while there is no network and run once it is back.
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network == null || !network.isConnected())
		{
			return 0;
		}
		int ran = 0;
		boolean more = true;
		while (more)
		{
			more = false;
			List<ShadowContentResolver.NotifiedUri> notified = Shadows.shadowOf(context.getContentResolver()).getNotifiedUris();
			List<ShadowContentResolver.NotifiedUri> fresh = new ArrayList<ShadowContentResolver.NotifiedUri>(notified.subList(handledNotifications, notified.size()));
			handledNotifications = notified.size();
			PackageManager pm = context.getPackageManager();
			Intent query = new Intent(SYNC_ADAPTER).setPackage(context.getPackageName());
			for (ResolveInfo info : pm.queryIntentServices(query, PackageManager.GET_META_DATA))
			{
				String[] adapter = readSyncAdapterXml(pm, info.serviceInfo);
				String authority = adapter[0];
				for (Account account : AccountManager.get(context).getAccountsByType(adapter[1]))
				{
					ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority, true);
					boolean requested = status.syncRequests > 0;
					boolean changed = false;
					for (ShadowContentResolver.NotifiedUri uri : fresh)
					{
						changed |= uri.syncToNetwork && authority.equals(uri.uri.getAuthority())
								&& ContentResolver.getSyncAutomatically(account, authority);
					}
					if (requested || changed)
					{
						Bundle extras = requested && status.syncExtras != null ? status.syncExtras : new Bundle();
						int asked = status.syncRequests;
						runSync(info.serviceInfo, authority, account, extras);
						// A finished sync is no longer active (Robolectric's isSyncActive is
						// syncRequests > 0); requests made during the run stay pending.
						status.syncRequests -= asked;
						ran++;
						more = true;
					}
				}
			}
		}
		return ran;
	}

	/** Reads contentAuthority and accountType from the service's sync-adapter meta-data. */
	private String[] readSyncAdapterXml(PackageManager pm, ServiceInfo service) throws Exception
	{
		XmlResourceParser parser = service.loadXmlMetaData(pm, SYNC_ADAPTER);
		while (parser.next() != XmlPullParser.START_TAG)
		{
		}
		return new String[] {parser.getAttributeValue(ANDROID_NS, "contentAuthority"),
				parser.getAttributeValue(ANDROID_NS, "accountType")};
	}

	@SuppressWarnings("unchecked")
	private void runSync(ServiceInfo service, String authority, Account account, Bundle extras) throws Exception
	{
		Intent intent = new Intent(SYNC_ADAPTER).setClassName(context, service.name);
		Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(service.name);
		if (startedServices.add(serviceClass))
		{
			// A new run is a new process: an adapter that a service keeps in a static field from an
			// earlier run in this class loader would still hold that run's context.
			for (Field field : serviceClass.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()) && AbstractThreadedSyncAdapter.class.isAssignableFrom(field.getType()))
				{
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		Service instance = Robolectric.buildService(serviceClass, intent).create().get();
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(instance.onBind(intent));
		final CountDownLatch finished = new CountDownLatch(1);
		// The adapter takes sync requests from the system alone.
		int callingUid = Binder.getCallingUid();
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub()
		{
			@Override
			public void sendHeartbeat()
			{
			}

			@Override
			public void onFinished(SyncResult result)
			{
				finished.countDown();
			}
		}, authority, account, extras);
		ShadowBinder.setCallingUid(callingUid);
		if (!finished.await(120, TimeUnit.SECONDS))
		{
			throw new IllegalStateException("sync of " + authority + " did not finish");
		}
		instance.onDestroy();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
