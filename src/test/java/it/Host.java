package it;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import it.solsaren.SplashScreen;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.utility.VolleyHandler;

/** The app's host under Robolectric: runs the main looper and builds the activities the app starts. */
public class Host {

	/**
	 * Robolectric with the app's whole Apache HTTP client from httpclient 4.5: android-all's few legacy classes of
	 * it (the SSL socket factory among them) do not fit 4.5's, and https requests would fail.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> test) throws InitializationError {
			super(test);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
		}
	}

	public static NewsServer server() {
		// each test is a new process of the app, on a new data folder: its one image loader starts anew,
		// without the deliveries that an earlier test's end left pending, and the reader finds its database anew
		ReflectionHelpers.setStaticField(VolleyHandler.class, "imageLoader", null);
		ReflectionHelpers.setStaticField(Timone.class, "pathDBConfigurazione", "");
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
			// the looper's clock follows real time, so delayed posts (layout frames, timers) run too
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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

	/** Reads a page of the news server stand-in as a browser would (GET); fails on an HTTP error. */
	public static String get(String url) {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Binds the device to the user on the server, or unbinds it when userid is null. */
	public static void bind(String uuid, String userid) {
		if (userid == null)
			server().dispositivi.remove(uuid);
		else
			server().dispositivi.put(uuid, userid);
	}

	/** Puts the device on Wi-Fi: Robolectric's default network has no type name, which the analytics read. */
	public static void wifi() {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}

	/** Starts the app from its launcher activity and follows it to the newsstand. */
	public static Activity boot() {
		server();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		return build(nextStarted(splash, 20000));
	}
}
