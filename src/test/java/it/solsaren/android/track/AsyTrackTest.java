/*
 * Tests AsyTrack, the thread that posts tracking events to tracking.php. Each test drops the
 * singleton, queues events with executeTrack and then polls the test server's hits for the event
 * with a given dettaglio. Online, an event goes out with its fields and the device's identifiers;
 * with no network, stopTrack writes the queue to track_bck and startTrack picks it up. Restoring
 * the network and interrupting the thread's timed wait then sends the queue and removes the file.
 */
package it.solsaren.android.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import it.Host;
import it.taldalor.sfogliatore.utility.UUIDHandler;

import java.io.File;

import newsserver.NewsServer.Hit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(Host.Runner.class)
public class AsyTrackTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
	/**
	 * Read when the test instance is created, before any test changes the network, so the offline
	 * test can put this network back.
	 */
	private final NetworkInfo rete = cm.getActiveNetworkInfo();

	/** The server is up; a new process: the singleton of an earlier test holds that test's context. */
	@Before
	public void nuovoProcesso() {
		Host.server();
		AsyTrack._INSTANCE = null;
	}

	/** The event posted to tracking.php with this dettaglio, once it has arrived. */
	private static JSONObject evento(String dettaglio) {
		JSONObject[] trovato = new JSONObject[1];
		Host.until(() -> (trovato[0] = cerca(dettaglio)) != null, 10000);
		return trovato[0];
	}

	private static JSONObject cerca(String dettaglio) {
		// The scan covers every hit, other tests' too, so each test uses a dettaglio of its own,
		// such as "T_ONLINE".
		for (Hit h : Host.server().hits)
			if (h.path.equals("/php/WS/tracking.php") && h.method.equals("POST"))
				try {
					// The "param" form field holds the event as a JSON object.
					JSONObject o = new JSONObject(h.params.get("param"));
					if (dettaglio.equals(o.optString("dettaglio")))
						return o;
				} catch (JSONException e) {
					// another test's event whose text cut the raw form body short
				}
		return null;
	}

	@Test
	public void onlineInviaSubito() throws Exception {
		// A menu event with an edition and userid "42", and null for page and article.
		AsyTrack.getInstance(ctx).executeTrack(AsyTrack.MENU_EV, "T_ONLINE", "20140102_RM", null, null, "42");
		JSONObject o = evento("T_ONLINE");
		assertEquals("MENU", o.getString("azione"));
		assertEquals("20140102_RM", o.getString("edizione"));
		// The null page and article are sent as "0".
		assertEquals("0", o.getString("numero_pagina"));
		assertEquals("0", o.getString("id_articolo"));
		assertEquals("42", o.getString("userid"));
		assertEquals(ctx.getPackageName(), o.getString("app"));
		assertEquals(UUIDHandler.getIdentifier(ctx), o.getString("uuid"));
		assertEquals(UUIDHandler.getHash(ctx), o.getString("hash"));
	}

	@Test
	public void unDispositivoSoloWifiConIlWifiSpentoSiPresentaColSuoAndroidId() throws Exception {
		WifiInfo spento = ShadowWifiInfo.newInstance();
		// A WifiInfo with a null MAC address stands for Wi-Fi that is switched off.
		shadowOf(spento).setMacAddress(null);
		shadowOf(ctx.getSystemService(WifiManager.class)).setConnectionInfo(spento);
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		AsyTrack.getInstance(ctx).executeTrack(AsyTrack.MENU_EV, "T_SENZA_WIFI", null, null, null, null);
		// Without a MAC address, the uuid is "android-a-" followed by the hash of ANDROID_ID
		// "a1b2c3".
		assertEquals("android-a-" + UUIDHandler.getHash("a1b2c3"), evento("T_SENZA_WIFI").getString("uuid"));
	}

	@Test
	public void offlineLaCodaPassaPerIlFileEParteAlRitornoDellaRete() throws Exception {
		// A null active network makes the tracker treat the device as offline, so both events stay
		// queued.
		shadowOf(cm).setActiveNetworkInfo(null);
		AsyTrack t = AsyTrack.getInstance(ctx);
		t.executeTrack(AsyTrack.ARTICOLO_EV, "T_CODA1", "20140102_RM", "3", "a7", "42");
		t.executeTrack(AsyTrack.SFOGLIATORE_EV, "T_CODA2", null, null, null, null);
		// Stopping the thread saves the queue to the file checked below.
		t.stopTrack();
		File file = new File(ctx.getExternalFilesDir(null), "track_bck");
		assertTrue(file.exists());
		// the reader's next opening reads the saved queue back
		t.startTrack();

		shadowOf(cm).setActiveNetworkInfo(rete);
		// the thread checks the network every 10 minutes: wake it as that time passing would
		Host.until(() -> t.getState() == Thread.State.TIMED_WAITING, 5000);
		t.interrupt();
		JSONObject uno = evento("T_CODA1"), due = evento("T_CODA2");
		assertEquals("ARTICOLO", uno.getString("azione"));
		assertEquals("20140102_RM", uno.getString("edizione"));
		assertEquals("3", uno.getString("numero_pagina"));
		assertEquals("a7", uno.getString("id_articolo"));
		assertEquals("42", uno.getString("userid"));
		assertEquals("SFOGLIO", due.getString("azione"));
		// The event's null edition and userid arrive as "ALL" and "0", and SFOGLIATORE_EV arrives
		// as "SFOGLIO".
		assertEquals("ALL", due.getString("edizione"));
		assertEquals("0", due.getString("userid"));
		// The file is removed once its queue has been sent.
		Host.until(() -> !file.exists(), 5000);
	}
}
