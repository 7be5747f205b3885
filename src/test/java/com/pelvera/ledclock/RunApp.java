/*
 * Boots the app's launcher activity under Robolectric with real native drawing, runs three seconds
 * of main-looper time, then renders the window's decor view into a PNG. Each step needs the one
 * before: the launch intent names the activity class, setup lays the window out, and the looper
 * time lets the clock's posted ticks redraw before the capture.
 */
package com.pelvera.ledclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part only: starts the app as a phone's launcher would (Robolectric creates the
 * manifest's Application, then the launcher activity), lets the clock tick a few seconds and
 * writes target/screen.png. Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// This is null when the manifest declares no launcher activity, and the next line then
		// fails.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		for (int i = 0; i < 3; i++) {
			// Each idleFor moves the paused looper's clock one second and runs every task that
			// falls due, so repeating ticks fire three times.
			shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		View screen = activity.getWindow().getDecorView();
		// The decor view already has its size from setup's layout pass; a zero width or height
		// would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist,
		// as it does in a Maven build.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Launched " + launcher.getName() + "; wrote target/screen.png");
	}
}
