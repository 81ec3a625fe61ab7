/*
 * Polls the main looper up to 50 times, 100 ms apart, about five seconds, for the first dialog.
 * draw lays a decor view out over the whole display, or centres a dialog at its own size, before
 * drawing it; the dialog picture goes over the screen picture after a half-opaque black fill dims
 * it.
 */
package com.AlreRel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * THE START: runs the app under Robolectric as a phone would. The stand-ins run (device id, licence
 * server, an address book with three contacts), the activity that the manifest's MAIN/LAUNCHER
 * intent resolves to starts, and its start sequence runs. It saves target/start.png, a screenshot of
 * the screen, and target/start-dialog.png, the dialog on top of it when one shows, and prints their
 * paths. Run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		final ContactsStub contacts = PhoneStub.install();
		contacts.addPhone(1, "Anna Berg", "+46701112233");
		contacts.addPhone(2, "Jonas Lind", "+46702223344");
		contacts.addPhone(3, "Maria Holm", "+46703334455");

		final Context context = RuntimeEnvironment.getApplication();
		final Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		final Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();

		// The start sequence runs in the background and posts its dialog to the main thread.
		Dialog dialog = null;
		for (int i = 0; i < 50 && dialog == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowDialog.getLatestDialog();
		}

		final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		final Bitmap screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		draw(activity.getWindow().getDecorView(), new Canvas(screen), screen.getWidth(), screen.getHeight(), false);
		save(screen, "target/start.png");
		if (dialog != null) {
			final Canvas canvas = new Canvas(screen);
			canvas.drawARGB(128, 0, 0, 0);
			draw(dialog.getWindow().getDecorView(), canvas, screen.getWidth(), screen.getHeight(), true);
			save(screen, "target/start-dialog.png");
		}
	}

	/** Lays a view out in the given space and draws it, centred when aCentre is set */
	private static void draw(final View aView, final Canvas aCanvas, final int aWidth, final int aHeight,
			final boolean aCentre) {
		final int mode = aCentre ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
		aView.measure(View.MeasureSpec.makeMeasureSpec(aWidth, mode), View.MeasureSpec.makeMeasureSpec(aHeight, mode));
		aView.layout(0, 0, aView.getMeasuredWidth(), aView.getMeasuredHeight());
		aCanvas.save();
		if (aCentre) {
			aCanvas.translate((aWidth - aView.getMeasuredWidth()) / 2f, (aHeight - aView.getMeasuredHeight()) / 2f);
		}
		aView.draw(aCanvas);
		aCanvas.restore();
	}

	private static void save(final Bitmap aBitmap, final String aPath) throws Exception {
		final File file = new File(aPath);
		final FileOutputStream out = new FileOutputStream(file);
		aBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
