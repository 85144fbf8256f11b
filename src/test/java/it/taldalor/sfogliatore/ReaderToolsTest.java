/*
 * Robolectric tests that drive the reader's tool buttons and check both the screen and the
 * tracking posts the local NewsServer receives. A test opens the issue through ReaderHost's
 * helpers and taps a button. tocca builds the child activity that the tap starts, and the test
 * acts in it. torna then feeds the child's result back so the reader can act on it. Page jumps are
 * checked on Sfogliatore.CURRENT_PAGE, which counts from 0, so page 4 is 3. Tracking checks look
 * only at hits after the count taken at a test's start, so posts from earlier tests cannot satisfy
 * them.
 */
package it.taldalor.sfogliatore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import it.Host;
import it.solsaren.CheckSpeciali;
import it.solsaren.R;
import it.solsaren.SplashScreen;
import it.taldalor.sfogliatore.flipper.bookmark.Bookmark;
import it.taldalor.sfogliatore.flipper.luminosita.Luminosita;
import it.taldalor.sfogliatore.flipper.sezioni.ListaSezioni;
import it.taldalor.sfogliatore.flipper.sfogliatore.GalleryChangePage;
import it.taldalor.sfogliatore.flipper.thumbnail.Thumbnails;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.search.Search;
import it.taldalor.sfogliatore.utility.UUIDHandler;

/** The reader's tools on ILM 20240110 CIT: pages 1-4, sections Prima pagina (1), Cronaca (2), Sport (4). */
@RunWith(Host.Runner.class)
public class ReaderToolsTest extends ReaderHost {

	/**
	 * The exact ARGB pixel the bookmark ribbon is expected to be drawn with; nastro() is compared
	 * against it, so any change to the ribbon's colour at the sampled point breaks these asserts.
	 */
	private static final int NASTRO = 0xffe01010;

	/**
	 * Runs after every test, so a bookmark left by one test cannot make a later one reopen at a
	 * marked page; it is skipped when controller is null.
	 */
	@After
	public void togliSegnalibro() {
		if (controller != null)
			Bookmark.deleteBookmark(controller.get(), "ILM", "CIT", "20240110");
	}

	/** Taps the reader's button and builds the activity it starts. */
	private static <T extends Activity> T tocca(Activity sf, int bottone, Class<T> cls) {
		// The click only asks for the activity to start; the returned instance is built from the
		// start Intent that avviata picks up for that class.
		sf.findViewById(bottone).performClick();
		return Host.build(avviata(sf, cls));
	}

	/** Hands the closed activity's result back to the one that started it, as the device does. */
	private static void torna(Activity da, Activity figlia) {
		// The child must have called finish(), or a device would deliver no result.
		assertTrue(figlia.isFinishing());
		// receiveResult passes the child's result code and data to the starting activity's
		// onActivityResult, matched by the child's start Intent.
		shadowOf(da).receiveResult(figlia.getIntent(), shadowOf(figlia).getResultCode(), shadowOf(figlia).getResultIntent());
	}

	/** What the list's rows show. */
	private static List<String> righe(Adapter adapter) {
		// Each row is read through its item's toString, so the tests can compare the whole list as
		// one string such as "[Cronaca, Cultura, Sport]".
		List<String> righe = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			righe.add(adapter.getItem(i).toString());
		return righe;
	}

	/** Waits for the MENU post with this detail (and the open issue) after the first n hits. */
	private static void menu(NewsServer server, int n, String dettaglio) {
		// Polls until a matching hit arrives or the 10000 limit passes.
		Host.until(() -> {
			// Hits before index n are skipped, and the rest are copied so the loop does not walk a
			// list that is still being appended to.
			for (NewsServer.Hit h : new ArrayList<NewsServer.Hit>(server.hits.subList(n, server.hits.size()))) {
				// Only tracking.php hits count; their JSON comes in the param parameter, and any
				// other hit gets "" and never matches.
				String p = h.path.endsWith("tracking.php") ? h.params.get("param") : "";
				// Plain substring checks on the JSON text; the edizione check keeps MENU posts
				// about other issues from passing.
				if (p.contains("\"azione\":\"MENU\"") && p.contains("\"dettaglio\":\"" + dettaglio + "\"") && p.contains("\"edizione\":\"20240110_CIT\""))
					return true;
			}
			return false;
		}, 10000);
	}

	/** The colour of the ribbon's spot on a page (odd pages have it at the top left), as the screen draws it. */
	private static int nastro(int pagina) {
		ZoomLayout z = GalleryChangePage.findZoomlayout(pagina);
		// Draws the whole ZoomLayout into an offscreen bitmap, so whatever its draw pass paints,
		// the ribbon included, is what gets sampled.
		Bitmap b = Bitmap.createBitmap(z.getWidth(), z.getHeight(), Bitmap.Config.ARGB_8888);
		z.draw(new Canvas(b));
		// Samples 15 px right of and 10 px below z.origine; an origin at (0, 0) reads pixel (15,
		// 10).
		return b.getPixel(z.origine.x + 15, z.origine.y + 10);
	}

	@Test
	public void theBookmarkMarksThePageAndTheIssueReopensThere() {
		NewsServer server = Host.server();
		int prima = server.hits.size();
		Sfogliatore sf = apri();
		caricato(sf);
		avanti(sf, 1, 1);
		sf.findViewById(R.id.btn_bookmark).performClick();
		// avanti moved one page on, so the bookmark holds index 1, the second page; -1 means none.
		assertEquals(1, Bookmark.caricaBookMark("ILM", "CIT", "20240110", sf));
		assertEquals(NASTRO, nastro(1));
		// the code tracks this button under LUMINOSITA
		menu(server, prima, "LUMINOSITA");
		// a second tap removes it
		sf.findViewById(R.id.btn_bookmark).performClick();
		assertEquals(-1, Bookmark.caricaBookMark("ILM", "CIT", "20240110", sf));
		assertNotEquals(NASTRO, nastro(1));

		// marked again, the issue reopens at it
		sf.findViewById(R.id.btn_bookmark).performClick();
		// Back returns to the splash screen; reopening must read the stored bookmark and start the
		// pager at index 1.
		sf.onBackPressed();
		avviata(sf, SplashScreen.class);
		sf = apri();
		assertEquals(1, Sfogliatore.viewPager.getCurrentItem());
		caricato(sf);
		// After reloading, the ribbon must be drawn again from the stored bookmark.
		assertEquals(NASTRO, nastro(1));
	}

	@Test
	public void theSectionsListInPageOrderJumpsToTheSectionsFirstPage() {
		NewsServer server = Host.server();
		int prima = server.hits.size();
		Sfogliatore sf = apri();
		caricato(sf);
		ListaSezioni lista = tocca(sf, R.id.btn_list, ListaSezioni.class);
		AdapterView<?> righe = lista.findViewById(R.id.lista_sezioni);
		assertEquals("[Prima pagina, Cronaca, Sport]", righe(righe.getAdapter()).toString());
		// Row 2 is Sport, whose first page is 4, so the reader should land on CURRENT_PAGE 3.
		righe.performItemClick(null, 2, 2);
		torna(sf, lista);
		// Polled, with a 5000 limit, rather than asserted at once after the result is handed back.
		finche(sf, () -> Sfogliatore.CURRENT_PAGE == 3, 5000);
		menu(server, prima, "SEZIONI");
	}

	@Test
	public void sectionsPastTheSixteenthPageKeepTheirOrder() {
		// A LinkedHashMap keeps insertion order; pages 17 and 20 check that entries past page 16
		// are neither dropped nor reordered.
		LinkedHashMap<Integer, String> sezioni = new LinkedHashMap<Integer, String>();
		sezioni.put(2, "Cronaca");
		sezioni.put(17, "Cultura");
		sezioni.put(20, "Sport");
		// The list is built straight from the extra, with no reader behind it.
		ListaSezioni lista = Host.build(new Intent(RuntimeEnvironment.getApplication(), ListaSezioni.class).putExtra("lista_sezioni", sezioni));
		AdapterView<?> righe = lista.findViewById(R.id.lista_sezioni);
		assertEquals("[Cronaca, Cultura, Sport]", righe(righe.getAdapter()).toString());
		righe.performItemClick(null, 1, 1);
		// Row 1 is Cultura; selected_page is the page number as put in the map, 17, with no shift
		// to a 0-based index.
		assertEquals(17, shadowOf(lista).getResultIntent().getIntExtra("selected_page", -1));
	}

	@Test
	public void theThumbnailsShowEveryPageAndJumpToTheTappedOneOrSection() {
		Sfogliatore sf = apri();
		caricato(sf);
		// Bookmarks index 1 (page 2) and then moves on to index 2 (page 3), so the current and
		// bookmarked thumbnails differ.
		avanti(sf, 1, 1);
		sf.findViewById(R.id.btn_bookmark).performClick();
		avanti(sf, 1, 2);
		Thumbnails pagine = tocca(sf, R.id.btn_thumb, Thumbnails.class);
		ViewGroup striscia = pagine.findViewById(R.id.thumbnail_container);
		// Waits, up to a 2000 limit, for the strip to become visible before reading it.
		finche(pagine, () -> striscia.getVisibility() == View.VISIBLE, 2000);
		ViewGroup miniature = (ViewGroup) striscia.getChildAt(0);
		assertEquals(4, miniature.getChildCount());
		for (int i = 0; i < 4; i++) {
			View m = miniature.getChildAt(i);
			assertNotNull(anteprima(miniature, i));
			TextView numero = m.findViewById(R.id.thumbnail_text);
			assertEquals(String.valueOf(i + 1), numero.getText().toString());
			// the current page in the app's colour, the bookmarked one flagged
			assertEquals(i == 2, ((ColorDrawable) numero.getBackground()).getColor() == pagine.getResources().getColor(R.color.app_color));
			assertEquals(i == 1 ? View.VISIBLE : View.GONE, m.findViewById(R.id.image_bookmark).getVisibility());
			// each page's own preview
			if (i > 0)
				assertFalse(anteprima(miniature, i).sameAs(anteprima(miniature, i - 1)));
		}
		// The fourth thumbnail is page 4, so CURRENT_PAGE must become 3.
		miniature.getChildAt(3).performClick();
		torna(sf, pagine);
		finche(sf, () -> Sfogliatore.CURRENT_PAGE == 3, 5000);

		pagine = tocca(sf, R.id.btn_thumb, Thumbnails.class);
		// The scroll view's first child holds one row per section.
		ViewGroup sezioni = (ViewGroup) ((ViewGroup) pagine.findViewById(R.id.scrollview_sezioni)).getChildAt(0);
		assertEquals(3, sezioni.getChildCount());
		assertEquals("Cronaca", ((TextView) sezioni.getChildAt(1).findViewById(R.id.text_sezione)).getText().toString());
		// Cronaca starts on page 2, hence CURRENT_PAGE 1.
		sezioni.getChildAt(1).performClick();
		torna(sf, pagine);
		finche(sf, () -> Sfogliatore.CURRENT_PAGE == 1, 5000);
	}

	private static Bitmap anteprima(ViewGroup miniature, int i) {
		// Assumes the thumbnail image holds a BitmapDrawable; any other drawable makes this cast
		// throw.
		return ((BitmapDrawable) ((ImageView) miniature.getChildAt(i).findViewById(R.id.thumbnail_image)).getDrawable()).getBitmap();
	}

	@Test
	public void theBrightnessBarSetsTheWindowAndBackHandsItToTheReader() {
		Sfogliatore sf = apri();
		Luminosita luminosita = tocca(sf, R.id.btn_brightness, Luminosita.class);
		((SeekBar) luminosita.findViewById(R.id.seek_luminosita)).setProgress(40);
		// Progress 40 gives a window brightness of 0.4, the progress divided by 100.
		assertEquals(0.4f, luminosita.getWindow().getAttributes().screenBrightness, 0.001);
		// Back closes the bar and hands the value to the reader, whose window must take it too.
		luminosita.onBackPressed();
		torna(sf, luminosita);
		assertEquals(0.4f, sf.getWindow().getAttributes().screenBrightness, 0.001);

		// the bar starts from it; a tap outside closes without handing a value
		luminosita = tocca(sf, R.id.btn_brightness, Luminosita.class);
		SeekBar barra = luminosita.findViewById(R.id.seek_luminosita);
		// The bar reopens at the reader's current brightness, 0.4 shown as 40.
		assertEquals(40, barra.getProgress());
		barra.setProgress(90);
		// Tapping the container outside the bar closes it, and the reader keeps 0.4 rather than
		// the 0.9 just set.
		luminosita.findViewById(R.id.container_brightness).performClick();
		torna(sf, luminosita);
		assertEquals(0.4f, sf.getWindow().getAttributes().screenBrightness, 0.001);
	}

	@Test
	public void searchListsTheArticlesHoldingTheQueryAndGoesToThePage() {
		NewsServer server = Host.server();
		int prima = server.hits.size();
		Sfogliatore sf = apri();
		caricato(sf);
		Search cerca = tocca(sf, R.id.btn_search, Search.class);
		EditText domanda = cerca.findViewById(R.id.search_query);
		AdapterView<?> risultati = cerca.findViewById(R.id.search_list);
		// in the text, in any case
		domanda.setText("CATENE");
		// "CATENE" matches the article text whatever its case; each row reads "Pag. <page> -
		// <title>".
		assertEquals("[Pag. 1 - Neve in collina, scuole chiuse]", righe(risultati.getAdapter()).toString());
		// A query of only a space lists nothing.
		domanda.setText(" ");
		assertEquals(0, risultati.getAdapter().getCount());
		domanda.setText("derby");
		assertEquals("[Pag. 4 - La squadra vince il derby]", righe(risultati.getAdapter()).toString());
		// The single derby result is on page 4, so CURRENT_PAGE must become 3.
		risultati.performItemClick(null, 0, 0);
		torna(sf, cerca);
		finche(sf, () -> Sfogliatore.CURRENT_PAGE == 3, 5000);
		menu(server, prima, "CERCA");
	}

	@Test
	public void whereATestataTurnsSectionsOffTheReaderHasNoSectionsButtonNorStrip() {
		// the specials (ILS, for subscribers): Speciale Natale, 2 pages
		NewsServer server = Host.server();
		// This device is registered as a subscriber so the server grants the special; the finally
		// block removes it so later tests see a non-subscriber.
		String uuid = UUIDHandler.getIdentifier(RuntimeEnvironment.getApplication());
		server.dispositivi.put(uuid, "abbonato");
		try {
			Activity edicola = Host.boot();
			WebView promo = edicola.findViewById(R.id.webview_promo1);
			shadowOf(promo).getWebViewClient().shouldOverrideUrlLoading(promo, "dsh://artdig?testata=ILS&issue=20231225&edizione=NAT");
			CheckSpeciali check = Host.build(avviata(edicola, CheckSpeciali.class));
			// The check finishes on its own; the test waits for that, up to a 10000 limit, before
			// handing its result back.
			Host.until(check::isFinishing, 10000);
			torna(edicola, check);
			Sfogliatore sf = apri((LoaderSfoglio) Host.build(avviata(edicola, LoaderSfoglio.class)));
			// a special is held upright (Config.disabilita)
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, sf.getRequestedOrientation());
			// With sections off, the sections button is hidden.
			assertEquals(View.GONE, sf.findViewById(R.id.btn_list).getVisibility());
			caricato(sf);
			Thumbnails pagine = tocca(sf, R.id.btn_thumb, Thumbnails.class);
			// The thumbnails screen hides its sections strip as well.
			assertEquals(View.GONE, pagine.findViewById(R.id.scrollview_sezioni).getVisibility());
		} finally {
			server.dispositivi.remove(uuid);
		}
	}
}
