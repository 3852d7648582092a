/*
 * Run harness for the app under Robolectric (not part of the app): starts the server stand-in and
 * points the app's IEServer setting at it, starts the manifest's launcher activity as a device does
 * (Robolectric has already created the application class from the manifest), pumps the main looper,
 * runs requested syncs through SyncManagerStandIn, and reads the screen back as texts and a PNG.
 * RunApp (the README's run command) and the tests drive the app through it.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

public class AppRunner
{
	public final ServerStandIn server;
	public final Context app;
	public final SyncManagerStandIn syncs;
	/** The launcher activity's controller, once launch() has run. */
	public ActivityController<? extends Activity> launched;
	private final int port;
	private NetworkInfo network;

	/** Starts the server stand-in on a free port and sets the app's IEServer setting to it. */
	public AppRunner() throws Exception
	{
		server = ServerStandIn.start(0);
		port = server.getPort();
		app = RuntimeEnvironment.getApplication();
		syncs = new SyncManagerStandIn(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("IEServer", "http://127.0.0.1:" + port + "/ie/").commit();
	}

	/**
	 * The server out of reach: the device has no network (the app then runs no licence check, and
	 * the sync manager holds its syncs) and the server stand-in takes no requests.
	 */
	public void offline()
	{
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		network = connectivity.getActiveNetworkInfo();
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
		server.stop();
	}

	/** The network and the server stand-in back, as before offline(). */
	public void online() throws Exception
	{
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		server.listen(port);
	}

	/** Starts the launcher activity that the manifest names, and lets it settle. */
	@SuppressWarnings("unchecked")
	public Activity launch() throws Exception
	{
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		launched = Robolectric.buildActivity(cls, intent).setup();
		settle();
		return launched.get();
	}

	/**
	 * Pumps the main looper, waits for the app's background tasks and runs the syncs it asked for,
	 * until nothing has happened for a while (at most 60 seconds).
	 */
	public void settle() throws Exception
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = SystemClock.uptimeMillis() + 60000;
		int quiet = 0;
		while (quiet < 5 && SystemClock.uptimeMillis() < end)
		{
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			busy |= syncs.runPendingSyncs() > 0;
			busy |= !Shadows.shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(100);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of every shown TextView in every window, top window last. */
	public static List<String> visibleTexts()
	{
		List<TextView> views = new ArrayList<TextView>();
		for (View root : WindowManagerGlobal.getInstance().getWindowViews())
		{
			collectTextViews(root, views);
		}
		List<String> texts = new ArrayList<String>();
		for (TextView view : views)
		{
			texts.add(view.getText().toString());
		}
		return texts;
	}

	/** Adds the shown TextViews with text below the view, in drawing order. */
	private static void collectTextViews(View view, List<TextView> views)
	{
		if (!view.isShown())
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			views.add((TextView) view);
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				collectTextViews(group.getChildAt(i), views);
			}
		}
	}

	/** The first shown view with this resource id name, top window first; null when none shows. */
	public static View shown(String idName)
	{
		Context app = RuntimeEnvironment.getApplication();
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = roots.size() - 1; i >= 0; i--)
		{
			View view = roots.get(i).findViewById(id);
			if (view != null && view.isShown())
			{
				return view;
			}
		}
		return null;
	}

	/**
	 * Clicks the shown view with this text, top window first, as a finger would: the view or its
	 * nearest clickable parent, or the row of a list that holds it; "#NAME" clicks the view that
	 * shown(NAME) finds. False when no such view shows.
	 */
	public static boolean click(String text)
	{
		return click(text, false);
	}

	/** As click(text), held down when hold is true (a long press). */
	public static boolean click(String text, boolean hold)
	{
		if (text.startsWith("#"))
		{
			View view = shown(text.substring(1));
			return view != null && (hold ? view.performLongClick() : view.performClick());
		}
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = roots.size() - 1; i >= 0; i--)
		{
			List<TextView> views = new ArrayList<TextView>();
			collectTextViews(roots.get(i), views);
			View view = null;
			for (TextView candidate : views)
			{
				if (view == null && candidate.getText().toString().equals(text))
				{
					view = candidate;
				}
			}
			for (View child = view; child != null; child = child.getParent() instanceof View ? (View) child.getParent() : null)
			{
				if (child.isClickable())
				{
					return hold ? child.performLongClick() : child.performClick();
				}
				if (child.getParent() instanceof AdapterView)
				{
					AdapterView<?> list = (AdapterView<?>) child.getParent();
					int position = list.getPositionForView(child);
					return hold ? list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position))
							: list.performItemClick(child, position, list.getItemIdAtPosition(position));
				}
			}
		}
		return false;
	}

	/** Draws every window, dialogs centred over the activity, into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception
	{
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (View root : WindowManagerGlobal.getInstance().getWindowViews())
		{
			if (root.isShown())
			{
				canvas.save();
				canvas.translate((decor.getWidth() - root.getWidth()) / 2, (decor.getHeight() - root.getHeight()) / 2);
				root.draw(canvas);
				canvas.restore();
			}
		}
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
