/*
 * Runs ExampleActivity under Robolectric with native graphics, with HTTP routed to the local
 * MapServer, and waits until the map reports initialization. It then prints the latest toast and
 * the initialization result and saves a PNG of the window's decor view. Nothing is asserted beyond
 * the wait, so the output is for inspection.
 */
package beldatro.android.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import beldatro.android.map.MapTestSupport;

/**
 * Starts ExampleActivity against the stand-in map servers, prints what initialization answered
 * and writes a screenshot of the window to target/example.png. Run: mvn -B test -Dtest=ExampleMain
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleMain {
	@Test
	public void run() throws Exception {
		// The proxy is pointed at MapServer before the activity is built, so the map's first
		// requests already go there.
		MapTestSupport.useStandIn();
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// Returns once onMapInitializing has run, or fails the test after waitFor's 20-second
		// limit.
		MapTestSupport.waitFor(() -> activity.initializeResult != null);

		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("onMapInitializing: " + activity.initializeResult);

		View window = activity.getWindow().getDecorView();
		// Draws the whole window, not only the map, so the screenshot has the decor view's
		// laid-out size.
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		File file = new File("target/example.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The quality value of 100 is ignored for lossless PNG.
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
