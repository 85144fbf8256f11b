/*
 * Drives SS_appAnalytics under Robolectric against the server from Host.server() and checks the
 * hits that reach it. Hits are filtered by the USER parameter. Each test gives user and app its
 * own name and opens SS_DbHelper under that name. hits(user, n) idles the main looper until n hits
 * have arrived. Codes are compared sorted because the requests travel in parallel. Offline
 * storage, flushing, crash reports across restarts and opt-out are checked both on the server and
 * in the stored rows.
 */
package it.shiny.appAnalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import it.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import newsserver.NewsServer;
import newsserver.NewsServer.Hit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(Host.Runner.class)
public class SS_appAnalyticsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
	/**
	 * A connected Wi-Fi network, reused after senzaReteConservaEPoiInvia removes the active
	 * network.
	 */
	private final NetworkInfo rete = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED);

	/** The server is up, and the device's network has a type name (Robolectric's default one has none). */
	@Before
	public void wifi() {
		// Also clears the shared image loader and the reader database path before starting the
		// server.
		Host.server();
		// ShadowNetworkInfo leaves the type name empty, so it is set by reflection before the
		// network becomes active.
		ReflectionHelpers.setField(rete, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(rete);
	}

	/** The hits of one user that reached the analytics server, once there are at least n. */
	private static List<Hit> hits(String user, int n) {
		// Runs the main looper while it waits, and fails with an AssertionError after 10 seconds.
		Host.until(() -> hitsOf(user).size() >= n, 10000);
		// The list is read again, so it may hold more than n hits.
		return hitsOf(user);
	}

	private static List<Hit> hitsOf(String user) {
		List<Hit> out = new ArrayList<Hit>();
		// Every user's hits share one server list, so other users' traffic must be filtered out.
		for (Hit h : Host.server().hits)
			if (user.equals(h.params.get("USER")))
				out.add(h);
		return out;
	}

	/** The codes of the hits, sorted: the requests are sent in parallel and may arrive in any order. */
	private static List<String> codes(List<Hit> hits) {
		List<String> out = new ArrayList<String>();
		for (Hit h : hits)
			out.add(h.params.get("CODE"));
		// For example, arrivals 002, 000, 001 become 000, 001, 002.
		Collections.sort(out);
		return out;
	}

	private static Hit hit(List<Hit> hits, String code) {
		for (Hit h : hits)
			if (code.equals(h.params.get("CODE")))
				return h;
		// Returns the first match only. Where a test holds two hits with one code, it picks by
		// position or by other parameters instead.
		throw new AssertionError("no hit " + code + " in " + hits);
	}

	@Test
	public void sessioneAvvioESecondoAvvioEFine() {
		SS_appAnalytics a = new SS_appAnalytics(ctx, "sessione", "sessione");
		a.start();
		List<Hit> h = hits("sessione", 2);
		assertEquals(Arrays.asList("000", "001"), codes(h));
		Hit primo = hit(h, "000"), avvio = hit(h, "001");
		assertEquals("app.analytics.example", avvio.host);
		assertEquals("/cgi-bin/shinystatm.cgi", avvio.path);
		SS_DbHelper db = new SS_DbHelper(ctx, "sessione");
		// The first start creates the stored-data table and a GUID, and the 000 hit must carry
		// that same GUID.
		assertTrue(db.existWebTable());
		assertEquals(db.getSystemValue("GUID"), primo.params.get("GUID"));
		assertEquals("1", primo.params.get("NEW"));
		assertEquals("1", avvio.params.get("FD"));
		assertEquals("1", avvio.params.get("FW"));
		assertEquals("1", avvio.params.get("FM"));

		a.stop();
		Hit fine = hit(hits("sessione", 3), "005");
		assertEquals(avvio.params.get("SESSION"), fine.params.get("SESSION"));
		assertTrue(Long.parseLong(fine.params.get("ST")) >= 0);
		assertEquals("1", fine.params.get("END"));

		// a later start on a new day of the same week and month
		db.insertSystemRow("lastDayHit", "-1");
		new SS_appAnalytics(ctx, "sessione", "sessione").start();
		h = hits("sessione", 4);
		assertEquals(Arrays.asList("000", "001", "001", "005"), codes(h));
		// Index 3 is the fourth arrival, the second 001, because the 005 was awaited before this
		// start.
		Hit secondo = h.get(3);
		assertEquals("1", secondo.params.get("FD"));
		assertNull(secondo.params.get("FW"));
		assertNull(secondo.params.get("FM"));
		// No CRASH, because stop() closed the earlier session.
		assertNull(secondo.params.get("CRASH"));
	}

	@Test
	public void avvioDopoSessioneNonChiusaRiportaIlCrash() {
		SS_appAnalytics a = new SS_appAnalytics(ctx, "crash", "crash");
		a.start();
		String sessione = hit(hits("crash", 2), "001").params.get("SESSION");

		// No stop() comes before this start, and that unclosed session is what the next 001
		// reports.
		new SS_appAnalytics(ctx, "crash", "crash").start();
		Hit dopo = hits("crash", 3).get(2);
		assertEquals("001", dopo.params.get("CODE"));
		assertEquals(sessione, dopo.params.get("CRASH"));
		assertTrue(dopo.params.get("CRASHTS") != null);
	}

	@Test
	public void vistaEventoEPubblicita() {
		SS_appAnalytics a = new SS_appAnalytics(ctx, "viste", "viste");
		a.start();
		hits("viste", 2);
		a.sendView("prima", "edicola", "1");
		a.sendView("seconda", "lettura", "2");
		// Spaces, & and = check that the value is encoded and read back unchanged.
		a.sendEvent("tocco", "5 & 6=sei");
		a.sendAdvImpression("banner", "campagna");
		a.sendAdvClick("banner", "campagna");
		List<Hit> h = hits("viste", 7);
		assertEquals(Arrays.asList("000", "001", "002", "002", "004", "008", "009"), codes(h));
		for (Hit x : h)
			if (x.params.get("CODE").equals("002") && x.params.get("VIEW").equals("seconda")) {
				assertEquals("lettura", x.params.get("CAT"));
				assertEquals("2", x.params.get("PAG"));
				assertEquals("prima", x.params.get("OV"));
				assertEquals("edicola", x.params.get("OC"));
				assertTrue(Long.parseLong(x.params.get("DT")) >= 0);
			}
		assertEquals("5 & 6=sei", hit(h, "004").params.get("VALUE"));
		assertEquals("tocco", hit(h, "004").params.get("EVENT"));
		assertEquals("banner", hit(h, "008").params.get("ADV_IMP"));
		assertEquals("campagna", hit(h, "008").params.get("CAMPAIGN"));
		assertEquals("banner", hit(h, "009").params.get("ADV_CLICK"));
		assertEquals("campagna", hit(h, "009").params.get("CAMPAIGN"));
	}

	@Test
	public void senzaReteConservaEPoiInvia() {
		SS_appAnalytics a = new SS_appAnalytics(ctx, "offline", "offline");
		a.start();
		hits("offline", 2);
		SS_DbHelper db = new SS_DbHelper(ctx, "offline");

		// With no active network the event is stored. setOffline(true) then stores the next one
		// even while connected.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.sendEvent("senza", "rete");
		shadowOf(cm).setActiveNetworkInfo(rete);
		a.setOffline(true);
		a.sendEvent("modo", "offline");
		List<String> righe = new ArrayList<String>(db.getWebData().values());
		assertEquals(2, righe.size());
		for (String r : righe)
			assertTrue(r, r.contains("OFFLINE=1"));

		// Leaving offline mode sends the two stored rows along with the new event. Only the new
		// event lacks OFFLINE.
		a.setOffline(false);
		a.sendEvent("di", "nuovo");
		List<Hit> h = hits("offline", 5);
		for (Hit x : h)
			if (x.params.get("CODE").equals("004"))
				assertEquals(x.params.get("VALUE").equals("nuovo") ? null : "1", x.params.get("OFFLINE"));
		assertEquals(Arrays.asList("000", "001", "004", "004", "004"), codes(h));
		// Waits until the sent rows are removed from the table.
		Host.until(() -> db.getWebData().isEmpty(), 10000);
	}

	@Test
	public void sendStoredDataContaLeRigheInviate() {
		SS_appAnalytics a = new SS_appAnalytics(ctx, "conta", "conta");
		a.start();
		hits("conta", 2);
		a.setOffline(true);
		a.sendEvent("uno", "1");
		a.sendEvent("due", "2");
		a.sendEvent("tre", "3");
		SS_DbHelper db = new SS_DbHelper(ctx, "conta");
		// with the server down the rows wait for the next flush
		NewsServer.stop();
		assertEquals(3, (int) new SS_WebHelper(db).sendStoredData());
		assertEquals(3, db.getWebData().size());
		// Once the server is back, the same three rows go out and the table empties.
		Host.server();
		assertEquals(3, (int) new SS_WebHelper(db).sendStoredData());
		hits("conta", 3);
		Host.until(() -> db.getWebData().isEmpty(), 10000);
	}

	@Test
	public void optOutFermaTuttoAncheDopoIlRiavvio() {
		SS_appAnalytics a = new SS_appAnalytics(ctx, "optout", "optout");
		a.start();
		hits("optout", 2);
		// Turning opt-out on still sends a single 010 hit. The final code list shows that nothing
		// else follows.
		a.setOptOut(true);
		assertEquals("1", hit(hits("optout", 3), "010").params.get("OPT-OUT"));
		// Neither this event nor the 005 from stop() reaches the server.
		a.sendEvent("non", "inviato");
		a.stop();

		SS_appAnalytics b = new SS_appAnalytics(ctx, "optout", "optout");
		// This start sends no 000 or 001, because the final code list holds only one of each.
		b.start();
		// Opt-out is kept across instances.
		assertTrue(b.isOptOut());
		b.setOffline(true);
		b.sendEvent("non", "conservato");
		// While opted out, even offline mode stores nothing.
		assertTrue(new SS_DbHelper(ctx, "optout").getWebData().isEmpty());
		b.setOffline(false);

		// turning it off again is reported at once: nothing sent in between is on the server
		b.setOptOut(false);
		List<Hit> h = hits("optout", 4);
		assertEquals(Arrays.asList("000", "001", "010", "010"), codes(h));
		assertFalse(b.isOptOut());
	}

	@Test
	public void mappaSenzaServerUsaIValoriPredefiniti() {
		LinkedHashMap<String, String> m = new LinkedHashMap<String, String>();
		m.put("USER", "mappa");
		m.put("APP", "mappa");
		// With no server settings, the default host and path are used, and APP gets a -android
		// suffix after the given name.
		new SS_appAnalytics(ctx, m).start();
		Hit h = hit(hits("mappa", 2), "001");
		assertEquals("app.analytics.example", h.host);
		assertEquals("/cgi-bin/shinystatm.cgi", h.path);
		assertTrue(h.params.get("APP").startsWith("mappa-android"));

		// An empty map falls back to defaultUserName and defaultAppName.
		new SS_appAnalytics(ctx, new LinkedHashMap<String, String>()).start();
		assertTrue(hit(hits("defaultUserName", 2), "001").params.get("APP").startsWith("defaultAppName-android"));
	}
}
