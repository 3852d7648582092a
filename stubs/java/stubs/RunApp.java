/*
 * The app's start, for the README's run command (not part of the app): through AppRunner it starts
 * the server stand-in, points IEServer at it, starts the launcher activity under Robolectric, prints
 * the screen's visible texts and writes target/screen.png. Run with -Dtest=RunApp, not as a test.
 * -Dserver.data=FILE loads records into the server stand-in before the start. -Dapp.steps takes what a
 * user then does on the main screen, comma-separated: "ok" presses the shown alert's positive button,
 * "tab:NAME" selects a tab, "menu:TITLE" picks an options menu item; the texts show after each step.
 */
package stubs;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;
import android.view.Window;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp
{
	@Test
	public void run() throws Exception
	{
		AppRunner runner = new AppRunner();
		String data = System.getProperty("server.data");
		if (data != null && !data.isEmpty())
		{
			runner.server.load(new File(data));
		}
		Activity activity = runner.launch();
		printTexts("start");
		String steps = System.getProperty("app.steps", "");
		for (String step : steps.isEmpty() ? new String[0] : steps.split(","))
		{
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
				for (int i = 0; i < menu.size(); i++)
				{
					if (step.substring(5).equals(String.valueOf(menu.getItem(i).getTitle())))
					{
						activity.onOptionsItemSelected(menu.getItem(i));
					}
				}
			}
			runner.settle();
			printTexts(step);
		}
		AppRunner.screenshot(activity, new File("target/screen.png"));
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
