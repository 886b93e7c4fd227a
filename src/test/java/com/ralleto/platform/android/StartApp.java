/*
 * Runs the app's launch in Robolectric. WelcomePageActivity is built first, and the test waits up
 * to about five seconds for it to start another activity. Each started activity is then built in
 * turn until one starts none. Every screen is laid out at 480x800, drawn to a PNG with native
 * graphics, and has its visible texts printed.
 */
package com.ralleto.platform.android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralleto.platform.android.app.WelcomePageActivity;

/**
 * The start: does what the phone does when the app is launched. It starts the launcher activity,
 * lets it forward, and for each screen it reaches writes a picture to target/screens/ and prints
 * the texts shown. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
		show(screen, "1-welcome");
		Intent next = null;
		// Polls up to 50 times, 100 ms apart, running the main looper each time, so a start that
		// was posted or delayed is still seen.
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		while (next != null) {
			// The next screen is built from the class named in the intent and with that intent, so
			// it gets the extras it was started with.
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			show(screen, "2-" + screen.getClass().getSimpleName());
			// Only the first activity a screen starts is followed, and the loop ends at a screen
			// that starts none.
			next = shadowOf(screen).getNextStartedActivity();
		}
	}

	/** Writes the screen's picture and prints its texts. */
	static void show(Activity activity, String name) throws Exception {
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		// No real window lays the views out, so they are measured and placed by hand at 480x800 px
		// before being drawn into the bitmap of the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
		if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null) {
			System.out.println("   [title] " + activity.getActionBar().getTitle());
		}
		printTexts(root);
	}

	private static void printTexts(View view) {
		// A view that is not visible skips its whole subtree, so only texts shown on screen are
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		// Walks the view tree depth first, so the texts print in layout order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
