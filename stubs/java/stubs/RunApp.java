/*
 * The app's start, for the README's run command (not part of the app): through AppRunner it starts
 * the server stand-in, points IEServer at it, starts the launcher activity under Robolectric, prints
 * the screen's visible texts and writes target/screen.png. Run with -Dtest=RunApp, not as a test.
 * -Dserver.data=FILE loads records into the server stand-in before the start.
 */
package stubs;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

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
		System.out.println("== Visible texts ==");
		for (String text : AppRunner.visibleTexts())
		{
			System.out.println(text);
		}
		AppRunner.screenshot(activity, new File("target/screen.png"));
		System.out.println("== Screenshot: target/screen.png ==");
		runner.server.stop();
	}
}
