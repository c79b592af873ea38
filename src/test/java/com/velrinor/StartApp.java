/*
 * Runs the app under Robolectric as the launcher would and saves a picture of its first screen. It
 * asks the package manager for the package's MAIN and LAUNCHER activity, builds that class through
 * create, start and resume with setup, then measures and lays out the window's decor view at 480
 * by 800 and draws it into a bitmap of the same size. The PNG goes to the path in the "screenshot"
 * system property, or to build/screenshot.png when that is unset.
 */
package com.velrinor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** "bash build.sh start": starts the app as Android's launcher would and saves a PNG of its first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The storage state is set to mounted before the activity is built, the state that
		// Util.isSDPresent checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// resolveActivity returns null when no activity matches, and the next line would then
		// throw a NullPointerException.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
				.setup().get();

		View root = activity.getWindow().getDecorView();
		// EXACTLY specs force the decor view to the bitmap's size; layout must follow with the
		// same bounds before draw, or nothing is positioned.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File png = new File(System.getProperty("screenshot", "build/screenshot.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + launcher.activityInfo.name + "; screenshot: " + png);
	}
}
