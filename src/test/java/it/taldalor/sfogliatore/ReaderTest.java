/*
 * Exercises the reader end to end under Robolectric, from the newsstand to page turning. The
 * newsstand starts LoaderSfoglio with the issue's keys and server addresses, the loader reads the
 * timone and starts Sfogliatore, and the reader downloads, renders, zooms and turns pages. Tests
 * use ReaderHost's setup, which clears the issue folder before each test and waits for downloads
 * after it, and its helpers apri, caricato, finche and avanti. Much of the reader's state is
 * static (timone, CURRENT_PAGE, adapter, viewPager, patch), so assertions read it directly.
 * Analytics and tracking are checked by scanning the test server's hits recorded after a count
 * taken first.
 */
package it.taldalor.sfogliatore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import newsserver.NewsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import it.Host;
import it.solsaren.Config;
import it.solsaren.R;
import it.solsaren.SplashScreen;
import it.taldalor.sfogliatore.articolo.ArticoloDigitale;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.sfogliatore.GalleryChangePage;
import it.taldalor.sfogliatore.timone.articoli.Articolo;
import it.taldalor.sfogliatore.utility.UUIDHandler;

/** The reader, from the newsstand's cover tap: ILM 20240110 CIT (4 pages, free) and NAZ 20240110 CIT (reserved to subscribers). */
@RunWith(Host.Runner.class)
public class ReaderTest extends ReaderHost {

	@Test
	public void theCoverTapOpensTheIssueInTheReader() {
		NewsServer server = Host.server();
		String uuid = UUIDHandler.getIdentifier(RuntimeEnvironment.getApplication());
		// Mapping the device's identifier to a user makes the newsstand pass that user to the
		// loader; the finally block removes it so other tests see an unregistered device.
		server.dispositivi.put(uuid, "abbonato");
		try {
			Activity edicola = Host.boot();
			edicola.findViewById(R.id.container_cover).performClick();
			Intent avvio = avviata(edicola, LoaderSfoglio.class);
			assertEquals("ILM", avvio.getStringExtra("testata"));
			assertEquals("20240110", avvio.getStringExtra("issue"));
			assertEquals("CIT", avvio.getStringExtra("edizione"));
			assertEquals("abbonato", avvio.getStringExtra("userID"));
			// The loader receives the server endpoints and the PDF secret as extras, each equal to
			// the Config value.
			assertEquals(Config.GET_TIMONE, avvio.getStringExtra("GET_TIMONE"));
			assertEquals(Config.GET_ARRICCHIMENTI, avvio.getStringExtra("URL_ARRICCHIMENTI"));
			assertEquals(Config.URL_DEPLOY, avvio.getStringExtra("URL_DEPLOY"));
			assertEquals(Config.PDF_SECRET, avvio.getStringExtra("PDF_SECRET"));
			assertEquals(Config.BASE_URL, avvio.getStringExtra("BASE_URL"));

			LoaderSfoglio loader = Host.build(avvio);
			// The loader parses the timone and starts Sfogliatore with the Timone serialized under
			// the extra timone.
			Intent sfoglio = avviata(loader, Sfogliatore.class);
			// the timone read: the issue, its pages and sections
			Timone timone = (Timone) sfoglio.getSerializableExtra("timone");
			assertEquals(4, timone.nPagine);
			// The descriptions and userID are static fields of Timone, while the page count and
			// sections belong to the instance.
			assertEquals("Il Quotidiano", Timone.descTestata);
			assertEquals("Mercoled\u00ec 10 gennaio 2024", Timone.descrIssue);
			assertEquals("Citt\u00e0", Timone.descrEdizione);
			// The section map's values give the section names in the order the map keeps them.
			assertEquals("[Prima pagina, Cronaca, Sport]", timone.getLista_sezioni().values().toString());
			assertEquals("abbonato", Timone.userID);
			// its cover on the loader, and no bookmark
			assertNotNull(((ImageView) loader.findViewById(R.id.starter_cover)).getDrawable());
			// -1 means no bookmark page is saved.
			assertEquals(-1, Sfogliatore.BOOKMARK_PAGE);
			// recorded among the downloaded issues
			SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(loader), null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = db.rawQuery("SELECT testata_descrizione, issue_descrizione FROM downloadedIssues WHERE testata = ? AND issue = ? AND edizione = ?",
					new String[] { "ILM", "20240110", "CIT" });
			assertTrue(c.moveToFirst());
			assertEquals("Il Quotidiano", c.getString(0));
			c.close();
			db.close();
			// the first three pages are downloaded (and queued for rendering), the others are left to the reader
			for (int p = 0; p < 4; p++) {
				// Only indices 0 to 2 have their PDF and geometry XML here; the XML files are
				// named by page number from 1, so 1.xml to 3.xml exist and 4.xml does not.
				assertEquals(p < 3, timone.pagine.get(p).esistePDF());
				assertEquals(p < 3, new File(Timone.getFolder(), (p + 1) + ".xml").exists());
			}

			// The reader is built from the loader's intent, and its Caricamento is registered so
			// chiudi waits for it.
			controller = Robolectric.buildActivity(Sfogliatore.class, sfoglio).setup();
			caricamenti.add(controller.get().caricamento);
			assertEquals(4, Sfogliatore.adapter.getCount());
			assertEquals(0, Sfogliatore.viewPager.getCurrentItem());
		} finally {
			server.dispositivi.remove(uuid);
		}
	}

	@Test
	public void theReaderDownloadsRendersAndTurnsThePages() {
		Sfogliatore sf = apri();
		caricato(sf);
		// the loading mask counted PDF, preview and XML of every page, and went away at the end
		assertEquals(4 * 3 + 1, Caricamento.progressBar.getMax());
		finche(sf, () -> Caricamento.progressBar.getProgress() == 4 * 3 + 1, 5000);
		assertEquals("Caricamento 100%", ((TextView) sf.findViewById(R.id.textCaricamento)).getText().toString());
		assertEquals(View.GONE, sf.findViewById(R.id.mascheraCaricamento).getVisibility());
		// the first page on screen, rendered at the screen's height, with its article boxes
		ZoomLayout prima = GalleryChangePage.findZoomlayout(0);
		assertTrue(prima.isSinglePage);
		// The page bitmap is rendered at the screen's height, 470 pixels here.
		assertEquals(470, prima.bPagina1.getHeight());
		assertEquals(2, prima.geometrie.size());

		// Item indices: forward to 1, forward to 2, then back to 1.
		avanti(sf, 1, 1);
		avanti(sf, 1, 2);
		avanti(sf, -1, 1);
		assertEquals(1, Sfogliatore.viewPager.getCurrentItem());
		// a swipe to the left
		View pager = Sfogliatore.viewPager;
		long t = SystemClock.uptimeMillis();
		// A drag from x 280 to 30 in five moves of 50 pixels over 60 ms is a fling to the left,
		// which turns forward to item 2.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 240, 0));
		for (int i = 1; i <= 5; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 280 - i * 50, 240, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 30, 240, 0));
		finche(sf, () -> Sfogliatore.CURRENT_PAGE == 2, 5000);

		// turned to landscape: the cover alone, then two pages a screen
		RuntimeEnvironment.setQualifiers("+land");
		// The land qualifier plus configurationChange makes the reader rebuild its adapter for
		// landscape.
		controller.configurationChange();
		finche(sf, () -> Sfogliatore.adapter.isLandScape() && GalleryChangePage.findZoomlayout(Sfogliatore.CURRENT_PAGE) != null
				&& GalleryChangePage.findZoomlayout(Sfogliatore.CURRENT_PAGE).bPagina2 != null, 20000);
		// Four pages in landscape: page 0 alone, pages 1 and 2 together, page 3 alone, for 3
		// items.
		assertEquals(3, Sfogliatore.adapter.getCount());
		ZoomLayout doppia = GalleryChangePage.findZoomlayout(Sfogliatore.CURRENT_PAGE);
		// Page index 2, current in portrait, is shown by landscape item 1 together with page 1.
		assertEquals(1, Sfogliatore.CURRENT_PAGE);
		assertFalse(doppia.isSinglePage);
		assertEquals(1, doppia.position);
		assertEquals(2, doppia.position2);
	}

	/** A touch of as many fingers as heights, at x 160. */
	private static MotionEvent tocco(long down, long t, int action, float[] y) {
		// Each pointer gets an id equal to its index, finger type, x 160, pressure 1 and size 1,
		// so only y differs.
		MotionEvent.PointerProperties[] dita = new MotionEvent.PointerProperties[y.length];
		MotionEvent.PointerCoords[] punti = new MotionEvent.PointerCoords[y.length];
		for (int i = 0; i < y.length; i++) {
			dita[i] = new MotionEvent.PointerProperties();
			dita[i].id = i;
			dita[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			punti[i] = new MotionEvent.PointerCoords();
			punti[i].x = 160;
			punti[i].y = y[i];
			punti[i].pressure = 1;
			punti[i].size = 1;
		}
		// The pointer count is y.length; meta and button states, device, edge flags, source and
		// flags are 0, and both precisions are 1.
		return MotionEvent.obtain(down, t, action, y.length, dita, punti, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void doubleTapAndPinchZoomTheRenderedPage() {
		Sfogliatore sf = apri();
		caricato(sf);
		ZoomLayout pagina = GalleryChangePage.findZoomlayout(0);
		// The sharper patch is static, one for the whole reader, and starts out null.
		assertNull(ZoomLayout.patch);

		// a double tap zooms in, and the visible region is rendered sharper
		long t = SystemClock.uptimeMillis();
		// Two taps at y 240, 150 ms apart with 50 ms presses, make a double tap.
		sf.dispatchTouchEvent(tocco(t, t, MotionEvent.ACTION_DOWN, new float[] { 240 }));
		sf.dispatchTouchEvent(tocco(t, t + 50, MotionEvent.ACTION_UP, new float[] { 240 }));
		sf.dispatchTouchEvent(tocco(t + 150, t + 150, MotionEvent.ACTION_DOWN, new float[] { 240 }));
		sf.dispatchTouchEvent(tocco(t + 150, t + 200, MotionEvent.ACTION_UP, new float[] { 240 }));
		// The zoom sets intImg1, the visible page region, and a later render fills patch, hence
		// the wait for both.
		finche(sf, () -> ZoomLayout.patch != null && pagina.intImg1 != null, 10000);
		assertTrue(pagina.mScaleFactor >= ZoomLayout.getMAX_ZOOM() / 2);
		// The patch renders the visible region at the zoom scale, so its width is intImg1's width
		// times mScaleFactor, within 1 pixel.
		assertEquals(pagina.intImg1.width() * pagina.mScaleFactor, ZoomLayout.patch.getWidth(), 1);

		// another one zooms out, and the sharper patch goes
		t += 1000;
		sf.dispatchTouchEvent(tocco(t, t, MotionEvent.ACTION_DOWN, new float[] { 240 }));
		sf.dispatchTouchEvent(tocco(t, t + 50, MotionEvent.ACTION_UP, new float[] { 240 }));
		sf.dispatchTouchEvent(tocco(t + 150, t + 150, MotionEvent.ACTION_DOWN, new float[] { 240 }));
		sf.dispatchTouchEvent(tocco(t + 150, t + 200, MotionEvent.ACTION_UP, new float[] { 240 }));
		// Zooming out brings the scale back to exactly 1 and drops the patch.
		finche(sf, () -> pagina.mScaleFactor == 1 && ZoomLayout.patch == null, 10000);

		// two fingers moving apart zoom in, and on release above 1.5x the patch is rendered again
		t += 1000;
		sf.dispatchTouchEvent(tocco(t, t, MotionEvent.ACTION_DOWN, new float[] { 200 }));
		// The pointer index shift encodes index 1 in the action, so the second finger comes down
		// at y 280.
		sf.dispatchTouchEvent(tocco(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] { 200, 280 }));
		// Six moves of 25 pixels each way spread the fingers from 80 to 380 pixels apart.
		for (int i = 1; i <= 6; i++)
			sf.dispatchTouchEvent(tocco(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, new float[] { 200 - i * 25, 280 + i * 25 }));
		// The second finger lifts at y 430, ending the pinch before the last finger goes up.
		sf.dispatchTouchEvent(tocco(t, t + 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] { 50, 430 }));
		sf.dispatchTouchEvent(tocco(t, t + 160, MotionEvent.ACTION_UP, new float[] { 50 }));
		// The scale is read right after release, while the patch only appears after a render,
		// hence the wait.
		assertTrue(pagina.mScaleFactor > 1.5);
		finche(sf, () -> ZoomLayout.patch != null, 10000);
	}

	@Test
	public void homeAndBackCloseTheReaderAndRestartTheApp() {
		Sfogliatore sf = apri();
		sf.findViewById(R.id.btn_home).performClick();
		assertEquals(SplashScreen.class.getName(), avviata(sf, SplashScreen.class).getComponent().getClassName());
		assertTrue(sf.isFinishing());
		assertFalse(Sfogliatore.open);
		// Closing clears the static timone, so nothing of the issue stays for the next open.
		assertNull(Sfogliatore.timone);

		// A second open checks that the back button takes the same path as home.
		sf = apri();
		sf.onBackPressed();
		assertEquals(SplashScreen.class.getName(), avviata(sf, SplashScreen.class).getComponent().getClassName());
		assertTrue(sf.isFinishing());
		assertFalse(Sfogliatore.open);
	}

	@Test
	public void aReaderTheSystemDestroysStopsWatchingItsRenderService() {
		apri();
		// The timer is captured before destroy so the test keeps a handle on that same Timer.
		Timer controllo = Sfogliatore.checkServiceStatus;
		// Pause, stop and destroy go through the full teardown; java.util.Timer.schedule throws
		// IllegalStateException once the timer is cancelled.
		controller.pause().stop().destroy();
		// a cancelled timer takes no more tasks
		assertThrows(IllegalStateException.class, () -> controllo.schedule(new TimerTask() {
			public void run() {
			}
		}, 1000));
	}

	@Test
	public void anIssueForSubscribersIsRefusedToADeviceWithoutSubscription() throws Exception {
		Activity edicola = Host.boot();
		// La Nazionale, second on the newsstand
		((ViewGroup) ((ViewGroup) edicola.findViewById(R.id.menu_list_horizontal)).getChildAt(0)).getChildAt(1).performClick();
		edicola.findViewById(R.id.container_cover).performClick();
		Intent avvio = avviata(edicola, LoaderSfoglio.class);
		assertEquals("NAZ", avvio.getStringExtra("testata"));
		LoaderSfoglio loader = Host.build(avvio);
		// The loader restarts the app at SplashScreen instead of opening the reader.
		assertEquals(SplashScreen.class.getName(), Host.nextStarted(loader, 20000).getComponent().getClassName());
		// the server's answer, kept by the loader
		assertTrue(new String(Files.readAllBytes(new File(Timone.getFolderTimone(), "Timone.xml").toPath()), StandardCharsets.UTF_8)
				.contains("error=\"Numero riservato agli abbonati\""));
		// Nothing is started after SplashScreen, so the reader never opens.
		assertNull(shadowOf(loader).getNextStartedActivity());
	}

	/** The ShinyStat hits of the reader's account (caltamess) that reached the server after the first n hits. */
	private static JSONArray shinystat(NewsServer server, int n) {
		// Hits to the analytics host for the account caltamess, with their CODE values kept in
		// arrival order.
		JSONArray codici = new JSONArray();
		for (NewsServer.Hit h : server.hits.subList(n, server.hits.size()))
			if (h.host.equals("app.analytics.example") && "caltamess".equals(h.params.get("USER")))
				codici.put(h.params.get("CODE"));
		return codici;
	}

	/** The first tracking post of the action that reached the server after the first n hits, or null. */
	private static JSONObject traccia(NewsServer server, int n, String azione) {
		try {
			for (NewsServer.Hit h : server.hits.subList(n, server.hits.size()))
				if (h.path.endsWith("tracking.php") && new JSONObject(h.params.get("param")).getString("azione").equals(azione))
					return new JSONObject(h.params.get("param"));
			return null;
		} catch (org.json.JSONException e) {
			// The checked JSONException is rethrown unchecked so this can run inside Host.until's
			// lambda.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void openingAndClosingTheReaderSendItsAnalytics() throws Exception {
		NewsServer server = Host.server();
		int prima = server.hits.size();
		java.util.List<Map<String, String>> ga = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).hits;
		// The library's hit count before opening separates this test's screen from earlier ones.
		int schermate = ga.size();
		Sfogliatore sf = apri();
		// Google Analytics: the reader's screen, with the issue and edition
		assertEquals(schermate + 1, ga.size());
		assertEquals("SFOGLIO", ga.get(schermate).get("&cd"));
		// &cd holds the screen name, and the SFOGLIO key holds the issue and edition joined by an
		// underscore.
		assertEquals("20240110_CIT", ga.get(schermate).get("SFOGLIO"));
		// ShinyStat: a session starts (code 001)
		Host.until(() -> shinystat(server, prima).toString().contains("\"001\""), 10000);
		// AsyTrack: SFOGLIO / APRI with the issue and edition
		JSONObject[] apri = new JSONObject[1];
		// The array cell keeps the found post for the assertions after the wait.
		Host.until(() -> (apri[0] = traccia(server, prima, "SFOGLIO")) != null, 10000);
		assertEquals("APRI", apri[0].getString("dettaglio"));
		assertEquals("20240110_CIT", apri[0].getString("edizione"));

		// closing ends the ShinyStat session (code 005)
		int aperto = server.hits.size();
		sf.onBackPressed();
		Host.until(() -> shinystat(server, aperto).toString().contains("\"005\""), 10000);
	}

	@Test
	public void everyNumSfogliPageTurnsTheReaderAsksForAnInterstitial() {
		Sfogliatore sf = apri();
		caricato(sf);
		// the server's config: every 3 page turns
		assertEquals(3, Timone.numSfogli);
		// The interstitial requested at opening is kept to compare identities after the turns.
		InterstitialAd apertura = Sfogliatore.interstitial;
		assertNotNull(apertura);
		avanti(sf, 1, 1);
		avanti(sf, 1, 2);
		// Two turns keep the same ad object, and the third, reaching numSfogli, replaces it with a
		// new request.
		assertSame(apertura, Sfogliatore.interstitial);
		avanti(sf, 1, 3);
		assertNotSame(apertura, Sfogliatore.interstitial);
		// the ads stand-in has none (its answer is posted), so none is shown
		Host.until(() -> true, 100);
		assertTrue(Sfogliatore.firstInterstitial);
	}

	@Test
	public void aLinkToAnArticleOnTheLastPageOpensIt() {
		Activity edicola = Host.boot();
		WebView promo = edicola.findViewById(R.id.webview_promo1);
		shadowOf(promo).getWebViewClient().shouldOverrideUrlLoading(promo, "dsh://artdig?testata=ILM&edizione=CIT&issue=20240110&pagina=4&articoloid=11005");
		Sfogliatore sf = apri((LoaderSfoglio) Host.build(avviata(edicola, LoaderSfoglio.class)));
		// Page 4 of the link is index 3, since CURRENT_PAGE counts from 0.
		assertEquals(3, Sfogliatore.CURRENT_PAGE);
		// The reader starts the article screen itself, with the page still counted from 1 and the
		// article's section.
		Intent articolo = avviata(sf, ArticoloDigitale.class);
		assertEquals("11005", ((Articolo) articolo.getSerializableExtra("articolo")).getId());
		assertEquals("4", articolo.getStringExtra("pagina"));
		assertEquals("Sport", articolo.getStringExtra("sezione"));
	}
}
