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

	/** Starts the server stand-in on a free port and sets the app's IEServer setting to it. */
	public AppRunner() throws Exception
	{
		server = ServerStandIn.start(0);
		app = RuntimeEnvironment.getApplication();
		syncs = new SyncManagerStandIn(app);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("IEServer", "http://127.0.0.1:" + server.getPort() + "/ie/").commit();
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
		List<String> texts = new ArrayList<String>();
		for (View root : WindowManagerGlobal.getInstance().getWindowViews())
		{
			collectTexts(root, texts);
		}
		return texts;
	}

	private static void collectTexts(View view, List<String> texts)
	{
		if (!view.isShown())
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	/**
	 * Clicks the shown view with this text, top window first, as a finger would: the view or its
	 * nearest clickable parent, or the row of a list that holds it. False when no such view shows.
	 */
	public static boolean click(String text)
	{
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = roots.size() - 1; i >= 0; i--)
		{
			View view = find(roots.get(i), text);
			for (View child = view; child != null; child = child.getParent() instanceof View ? (View) child.getParent() : null)
			{
				if (child.isClickable())
				{
					return child.performClick();
				}
				if (child.getParent() instanceof AdapterView)
				{
					AdapterView<?> list = (AdapterView<?>) child.getParent();
					int position = list.getPositionForView(child);
					return list.performItemClick(child, position, list.getItemIdAtPosition(position));
				}
			}
		}
		return false;
	}

	private static View find(View view, String text)
	{
		if (!view.isShown())
		{
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
		{
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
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
