/*
 * The app's start, for the README's run command (not part of the app): through AppRunner it starts
 * the server stand-in, points IEServer at it, starts the launcher activity under Robolectric, prints
 * the screen's visible texts and writes target/screen.png. Run with -Dtest=RunApp, not as a test.
 * -Dserver.data=FILE loads records into the server stand-in before the start. -Dapp.qualifiers takes
 * the device's resource qualifiers, e.g. "large-land" for a large screen. -Dapp.steps takes what a
 * user then does, comma-separated: "ok" presses the shown alert's positive button, "tab:NAME" selects
 * a tab, "menu:TITLE" picks an options menu item, "click:TEXT" clicks the shown view with that text
 * ("click:#ID" the shown view with that resource id name; "hold:" presses it long), "type:ID=TEXT"
 * puts the text into the shown text field with that id name, "pick:ID=ITEM" selects the item of the
 * shown spinner or list with that id name, "back" leaves the top screen (as a screen that finishes
 * itself does), "offline" takes the device's network and the server stand-in away (the server out of
 * reach) and "online" brings them back. A screen that a step starts opens on top, and the next steps
 * act on it. The texts and the server requests show after each step.
 */
package stubs;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.Menu;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp
{
	@Test
	public void run() throws Exception
	{
		if (System.getProperty("app.qualifiers") != null)
		{
			RuntimeEnvironment.setQualifiers(System.getProperty("app.qualifiers"));
		}
		AppRunner runner = new AppRunner();
		String data = System.getProperty("server.data");
		if (data != null && !data.isEmpty())
		{
			runner.server.load(new File(data));
		}
		Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
		runner.launch();
		screens.push(runner.launched);
		printTexts("start");
		String steps = System.getProperty("app.steps", "");
		for (String step : steps.isEmpty() ? new String[0] : steps.split(","))
		{
			Activity activity = screens.peek().get();
			int requests = runner.server.requests.size();
			if (step.equals("ok"))
			{
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			else if (step.startsWith("tab:"))
			{
				for (int i = 0; i < activity.getActionBar().getTabCount(); i++)
				{
					if (activity.getActionBar().getTabAt(i).getText().equals(step.substring(4)))
					{
						activity.getActionBar().setSelectedNavigationItem(i);
					}
				}
			}
			else if (step.startsWith("menu:"))
			{
				Menu menu = new RoboMenu(activity);
				activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
				activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
				for (int i = 0; i < menu.size(); i++)
				{
					if (step.substring(5).equals(String.valueOf(menu.getItem(i).getTitle())))
					{
						activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
					}
				}
			}
			else if (step.startsWith("click:") || step.startsWith("hold:"))
			{
				AppRunner.click(step.substring(step.indexOf(':') + 1), step.startsWith("hold:"));
			}
			else if (step.startsWith("type:"))
			{
				String[] field = step.substring(5).split("=", 2);
				((TextView) AppRunner.shown(field[0])).setText(field[1]);
			}
			else if (step.equals("offline"))
			{
				runner.offline();
			}
			else if (step.equals("online"))
			{
				runner.online();
			}
			else if (step.startsWith("pick:"))
			{
				String[] field = step.substring(5).split("=", 2);
				AdapterView<?> list = (AdapterView<?>) AppRunner.shown(field[0]);
				for (int i = 0; i < list.getCount(); i++)
				{
					if (String.valueOf(list.getItemAtPosition(i)).equals(field[1]))
					{
						list.setSelection(i);
					}
				}
			}
			else if (step.equals("back") && screens.size() > 1)
			{
				activity.onBackPressed();
			}
			runner.settle();
			if (activity.isFinishing() && screens.size() > 1)
			{
				// As on a device, the screen below comes back.
				screens.pop().pause().stop().destroy();
				screens.peek().restart().resume().visible();
				runner.settle();
			}
			Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
			if (started != null)
			{
				// As on a device, the screen below stops and its window hides.
				screens.peek().pause().stop().get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
				screens.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
				runner.settle();
			}
			printTexts(step);
			System.out.println("== Server requests ==");
			for (String request : runner.server.requests.subList(requests, runner.server.requests.size()))
			{
				System.out.println(request);
			}
		}
		AppRunner.screenshot(screens.peek().get(), new File("target/screen.png"));
		System.out.println("== Screenshot: target/screen.png ==");
		runner.server.stop();
	}

	private static void printTexts(String after)
	{
		System.out.println("== Visible texts after " + after + " ==");
		for (String text : AppRunner.visibleTexts())
		{
			System.out.println(text);
		}
	}
}
