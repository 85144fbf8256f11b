package it;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import it.solsaren.Edicola;
import it.solsaren.SplashScreen;

/**
 * The app's start: runs the news server stand-in and the app under Robolectric, starting each activity
 * the app asks for, printing what each screen shows and writing a PNG of it to target/screens, and ends
 * on the newsstand. Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private int screens;

	@Test
	public void start() throws Exception {
		Host.server();
		Activity current = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Activity edicola = null;
		show(current);
		while (true) {
			Intent next;
			try {
				next = Host.nextStarted(current, edicola == null ? 30000 : 3000);
			} catch (AssertionError timedOut) {
				break;
			}
			current = Host.build(next);
			if (current instanceof Edicola)
				edicola = current;
			show(current);
		}
		if (edicola == null)
			return;
		// the covers and icons arrive from the server through the main looper
		long end = System.currentTimeMillis() + 2000;
		Host.until(() -> System.currentTimeMillis() > end, 5000);
		show(edicola);
	}

	private void show(Activity activity) throws Exception {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getName());
		print(root);
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			File dir = new File("target/screens");
			dir.mkdirs();
			File png = new File(dir, String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   (screen: " + png + ")");
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
