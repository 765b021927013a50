/*
 * Boots the app through AppHarness.startApp and walks the decor view of the activity it lands on,
 * printing each visible text. It then renders that view into a 480 by 800 bitmap and saves it as a
 * PNG under target. Measure and layout must run before draw, or the views have no size and the
 * picture is blank.
 */
package jaltetix.phone.gip;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher (mvn -B test -Dtest=Start), prints the texts of the screen it
 * reaches and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Activity home = AppHarness.startApp();
		View screen = home.getWindow().getDecorView();
		System.out.println("Screen: " + home.getClass().getSimpleName());
		for (String text : AppHarness.visibleTexts(screen)) {
			System.out.println("  " + text);
		}
		// Both specs are EXACTLY, so the whole window gets the same 480 by 800 size as the bitmap
		// it is drawn into.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Try-with-resources closes the stream even when compress throws; the target folder must
		// already exist, or opening the file fails.
		try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
