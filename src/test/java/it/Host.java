package it;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.robolectric.Robolectric;

import it.solsaren.SplashScreen;

/** The app's host under Robolectric: runs the main looper and builds the activities the app starts. */
public class Host {

	public static NewsServer server() {
		try {
			return NewsServer.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Idles the main looper until the condition holds; fails after the deadline. */
	public static void until(BooleanSupplier condition, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the next activity that this one starts and returns its intent. */
	public static Intent nextStarted(Activity from, long millis) {
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, millis);
		return next[0];
	}

	/** Builds the activity that the intent names, as the device would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T build(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the app from its launcher activity and follows it to the newsstand. */
	public static Activity boot() {
		server();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		return build(nextStarted(splash, 20000));
	}
}
