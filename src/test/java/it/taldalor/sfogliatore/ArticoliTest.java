/*
 * Drives the reader under Robolectric from the newsstand's cover tap to an article or an
 * enrichment of the issue's first page. It then checks what the started activity shows and what
 * reached the test news server. Each test goes through articolo or arricchimento, which open the
 * issue with ReaderHost's apri and wait for its pages with caricato. Each then sends a tap through
 * tocca, which maps page coordinates to screen coordinates from the current ZoomLayout's scale and
 * clip bounds. Tracking posts are found by scanning server hits past a count taken before the
 * action, and the texts given to the article page are parsed back from the WebView's last loaded
 * URL.
 */
package it.taldalor.sfogliatore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.net.URI;
import java.util.List;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVideoView;

import it.Host;
import it.solsaren.R;
import it.taldalor.sfogliatore.arricchimenti.Gallery;
import it.taldalor.sfogliatore.arricchimenti.Link;
import it.taldalor.sfogliatore.arricchimenti.Video;
import it.taldalor.sfogliatore.arricchimenti.VideoFullScreen;
import it.taldalor.sfogliatore.articolo.ArticoloDigitale;
import it.taldalor.sfogliatore.articolo.ArticoloShare;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.sfogliatore.GalleryChangePage;
import it.taldalor.sfogliatore.timone.arricchimenti.Arrichimento;
import it.taldalor.sfogliatore.timone.articoli.Articolo;
import it.taldalor.sfogliatore.timone.pagine.Geometria;

/** Articles, related items, sharing and enrichments of ILM 20240110 CIT (enrichments on page 1: link, page jump, video, gallery, audio). */
@RunWith(Host.Runner.class)
public class ArticoliTest extends ReaderHost {

	/** A single tap on the screen point that shows the point (x, y) of the current page. */
	private static void tocca(Activity sf, int x, int y) {
		// The current page's zoom factor; a page point is shifted by the clip origin and then
		// scaled, so with mClipBound.left 10 and a scale of 2, x 50 lands at screen x 80.
		float scala = GalleryChangePage.findZoomlayout(Sfogliatore.CURRENT_PAGE).mScaleFactor;
		float sx = (x - ZoomLayout.mClipBound.left) * scala, sy = (y - ZoomLayout.mClipBound.top) * scala;
		// Both events carry the same down time t and end 50 ms apart, so the activity receives
		// them as one short gesture.
		long t = SystemClock.uptimeMillis();
		sf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
		sf.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0));
	}

	/** Opens the issue and taps the icon of the first page's enrichment i; the activity the tap starts, of the class. */
	private <T extends Activity> T arricchimento(int i, Class<T> cls) {
		Sfogliatore sf = apri();
		caricato(sf);
		// Enrichments are keyed by page number counted from 1, so get(1) is the first page's list,
		// and i indexes it in the server's order.
		Rect r = Sfogliatore.timone.arrichimenti.get(1).get(i).selezione.getRect();
		tocca(sf, r.centerX(), r.centerY());
		// Host.build creates the activity from the matched intent, so the caller gets a live
		// screen of class T.
		return Host.build(avviata(sf, cls));
	}

	/** Opens the issue and taps the box of the first page's first article (11001). */
	private ArticoloDigitale articolo() {
		Sfogliatore sf = apri();
		caricato(sf);
		// Pages are indexed from 0 here, unlike the enrichment map; each geometry box of article
		// 11001 gets a tap, and avviata returns the first article screen they start.
		for (Geometria g : Sfogliatore.timone.pagine.get(0).geometrie)
			if (g.getArt_id().equals("11001"))
				tocca(sf, g.getRect().centerX(), g.getRect().centerY());
		return Host.build(avviata(sf, ArticoloDigitale.class));
	}

	/** The first tracking post containing the text that reached the server after the first n hits. */
	private static JSONObject traccia(NewsServer server, int n, String testo) throws Exception {
		// A one-element array lets the lambda hand the matching param out, since a local captured
		// by a lambda must be effectively final.
		String[] t = new String[1];
		// Only hits after index n are scanned, so posts from earlier actions don't match; the
		// search repeats for up to 10 seconds until some hit's param contains the text.
		Host.until(() -> server.hits.subList(n, server.hits.size()).stream().map(h -> h.params.get("param"))
				.filter(p -> p != null && p.contains(testo)).findFirst().map(p -> t[0] = p).isPresent(), 10000);
		return new JSONObject(t[0]);
	}

	/** The object the page's setTesti receives: the WebView's last URL, once it is the javascript call. */
	private static JSONObject testi(WebView web) throws Exception {
		// The page first loads its HTML template, and the javascript call follows only after
		// onPageFinished, so callers fire that callback before calling this.
		Host.until(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:setTesti("), 5000);
		String url = shadowOf(web).getLastLoadedUrl();
		// Drops the 20 characters of javascript:setTesti( and the closing two, so
		// javascript:setTesti({...}); leaves just the JSON object.
		return new JSONObject(url.substring(20, url.length() - 2));
	}

	@Test
	public void aTapOnAnArticleBoxOpensTheArticleAndTracksItsPage() throws Exception {
		NewsServer server = Host.server();
		// The hit count before opening marks where this test's tracking begins.
		int prima = server.hits.size();
		ArticoloDigitale art = articolo();
		// The tap's post is matched by its action text; the page number, article id and section
		// are then read from it.
		JSONObject traccia = traccia(server, prima, "\"azione\":\"ARTICOLO\"");
		assertEquals("1", traccia.getString("numero_pagina"));
		assertEquals("11001", traccia.getString("id_articolo"));
		assertEquals("Prima pagina", traccia.getString("dettaglio"));
		// the page template, then its titles and text
		WebView web = art.findViewById(R.id.webview_articolo);
		String pagina = shadowOf(web).getLastLoadedUrl();
		assertEquals("file:///android_asset/articolo_digitale_smartphone/atdig_smartphone.html", pagina);
		// The test ends the template load itself through the client, and that is what makes the
		// screen push its texts through setTesti.
		shadowOf(web).getWebViewClient().onPageFinished(web, pagina);
		JSONObject testi = testi(web);
		assertEquals("Il porto riapre dopo sei mesi di lavori", testi.getString("titolo"));
		assertTrue(testi.getString("testo").startsWith("<br/><span>Le banchine rinnovate"));
		assertEquals("Prima pagina", testi.getString("sezione"));
	}

	@Test
	public void theRelatedItemsAreListedAndATapShowsOne() throws Exception {
		ArticoloDigitale art = articolo();
		// The related list comes from the server, and the progress view turning GONE marks it as
		// filled.
		Host.until(() -> art.findViewById(R.id.progress_correlati).getVisibility() == View.GONE, 10000);
		// list_correlati holds one child layout, whose children are the rows, one per related
		// item.
		ViewGroup lista = (ViewGroup) ((ViewGroup) art.findViewById(R.id.list_correlati)).getChildAt(0);
		assertEquals(2, lista.getChildCount());
		assertEquals("Porto, i lavori in cifre", ((TextView) lista.getChildAt(0).findViewById(R.id.text_correlato)).getText().toString());

		NewsServer server = Host.server();
		int prima = server.hits.size();
		lista.getChildAt(1).performClick();
		// The chosen related article is added to container as its second child, and the related
		// bar above becomes visible.
		Host.until(() -> ((ViewGroup) art.findViewById(R.id.container)).getChildCount() == 2, 5000);
		assertEquals(View.VISIBLE, art.findViewById(R.id.top_container_correlati).getVisibility());
		WebView web = ((ViewGroup) art.findViewById(R.id.container)).getChildAt(1).findViewById(R.id.webview_articolo);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		JSONObject testi = testi(web);
		assertEquals("Nuove rotte per l'estate", testi.getString("titolo"));
		assertEquals("correlato", testi.getString("tipo"));
		// The related item's post is told apart by its section, Economia, while it still carries
		// the main article's id 11001.
		JSONObject traccia = traccia(server, prima, "\"dettaglio\":\"Economia\"");
		assertEquals("ARTICOLO", traccia.getString("azione"));
		assertEquals("11001", traccia.getString("id_articolo"));

		// recreated with no list saved (it had not come yet), the screen loads it again
		ArticoloDigitale ricreato = Robolectric.buildActivity(ArticoloDigitale.class, art.getIntent()).setup(new Bundle()).get();
		Host.until(() -> ricreato.findViewById(R.id.progress_correlati).getVisibility() == View.GONE, 10000);
		assertEquals(2, ((ViewGroup) ((ViewGroup) ricreato.findViewById(R.id.list_correlati)).getChildAt(0)).getChildCount());
	}

	/** Taps the button of the share pop-up and hands its result back to the article screen. */
	private static void scegli(ArticoloDigitale art, Intent share, int bottone) {
		// Each call builds a new pop-up from the same intent, so every choice starts from a fresh
		// screen.
		ArticoloShare popup = Host.build(share);
		popup.findViewById(bottone).performClick();
		// The pop-up's result code and intent go back through the article's onActivityResult, as
		// the system would deliver them after it finishes.
		shadowOf(art).receiveResult(share, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
	}

	@Test
	public void theShareLinkSavesAFavouriteOnceAndSharesTheArticle() throws Exception {
		ArticoloDigitale art = articolo();
		Articolo articolo = (Articolo) art.getIntent().getSerializableExtra("articolo");
		WebView web = art.findViewById(R.id.webview_articolo);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dsh://artdig.share");
		IntentForResult share = shadowOf(art).getNextStartedActivityForResult();
		assertEquals(ArticoloShare.class.getName(), share.intent.getComponent().getClassName());
		// Favourites live in the app's configuration database, opened directly to check the row
		// and to remove it afterwards.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(art), null, 0);
		try {
			scegli(art, share.intent, R.id.btn_salva_preferiti);
			// Saving twice must still leave one row for the issue and article, and that row's
			// pagina is the article's page, 1.
			scegli(art, share.intent, R.id.btn_salva_preferiti);
			Cursor c = db.rawQuery("SELECT pagina FROM preferiti WHERE issue = ? AND art_id = ?", new String[] { "20240110", "11001" });
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("1", c.getString(0));
			c.close();
		} finally {
			// The finally block removes the row even when an assertion fails, so later tests start
			// with no favourite.
			db.delete("preferiti", "issue = ? AND art_id = ?", new String[] { "20240110", "11001" });
			db.close();
		}

		scegli(art, share.intent, R.id.btn_condividi_facebook);
		// The Facebook share opens in the app's WebChild screen, whose WebView loads the sharer
		// address with the article link as u.
		WebChild facebook = Host.build(Host.nextStarted(art, 5000));
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=http://tablet.quotidiano.example/articolo.php?artid=11001",
				shadowOf((WebView) facebook.findViewById(R.id.webchild)).getLastLoadedUrl());
		scegli(art, share.intent, R.id.btn_condividi_twitter);
		String twitter = Host.nextStarted(art, 5000).getStringExtra("url");
		// The text parameter is the article's text cut to its first 100 characters, following the
		// article link in the query.
		assertEquals("url=http://tablet.quotidiano.example/articolo.php?artid=11001&text=" + articolo.getTesto().substring(0, 100),
				new URI(twitter).getQuery());
		scegli(art, share.intent, R.id.btn_condividi_email);
		// The e-mail is wrapped in another intent, whose EXTRA_INTENT holds the actual send intent
		// with its text.
		Intent email = Host.nextStarted(art, 5000).getParcelableExtra(Intent.EXTRA_INTENT);
		String testo = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The body starts with the article title followed by a semicolon and ends with a source
		// line built from the newspaper and issue descriptions.
		assertTrue(testo.startsWith("Il porto riapre dopo sei mesi di lavori;"));
		assertTrue(testo.endsWith("Da Il Quotidiano del Mercoled\u00ec 10 gennaio 2024"));
	}

	@Test
	public void theEnrichmentIconsShowAndALinkOpensOrJumps() {
		// Index 0 is the link enrichment, whose screen loads its address in a WebView.
		Link link = arricchimento(0, Link.class);
		// the server's five enrichments, drawn as icons on the first page only (the reader has none for audio)
		List<Arrichimento> icone = Sfogliatore.timone.arrichimenti.get(1);
		assertEquals(5, icone.size());
		for (Arrichimento a : icone)
			assertEquals(40, a.selezione.getRect().width());
		// The map has no entry for page 2, so get returns null rather than an empty list.
		assertNull(Sfogliatore.timone.arrichimenti.get(2));
		assertEquals("http://www.quotidiano.example/porto.html", shadowOf((WebView) link.findViewById(R.id.webchild)).getLastLoadedUrl());

		// page://?3 turns to page 3
		Rect r = icone.get(1).selezione.getRect();
		// The tap goes to the reader, which is still the controller's activity, rather than to the
		// Link screen.
		tocca(controller.get(), r.centerX(), r.centerY());
		// CURRENT_PAGE counts from 0, so page 3 of the link is 2; finche redraws while it waits so
		// the pager can settle.
		finche(controller.get(), () -> Sfogliatore.CURRENT_PAGE == 2, 5000);
	}

	@Test
	public void aVideoPlaysItsStreamAndFullScreenKeepsThePosition() {
		Video video = arricchimento(2, Video.class);
		VideoView player = video.findViewById(R.id.video_view);
		ShadowVideoView shadow = shadowOf(player);
		assertEquals("http://www.quotidiano.example/_media/porto.mp4", shadow.getVideoURIString());
		// The video starts as soon as its screen opens.
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// The 4000 ms position is what full screen has to carry over.
		player.seekTo(4000);

		video.findViewById(R.id.btn_fullscreen).performClick();
		// Going full screen pauses the small player before VideoFullScreen is started for a
		// result.
		assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
		IntentForResult full = shadowOf(video).getNextStartedActivityForResult();
		VideoFullScreen schermo = Host.build(full.intent);
		VideoView grande = schermo.findViewById(R.id.video_view);
		assertEquals("http://www.quotidiano.example/_media/porto.mp4", shadowOf(grande).getVideoURIString());
		// The large player opens at the small one's position, 4000 ms, and plays.
		assertEquals(4000, grande.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadowOf(grande).getCurrentVideoState());
		grande.seekTo(9000);
		schermo.findViewById(R.id.btn_chiudi_fullscreen).performClick();
		// Closing at 9000 ms returns that position as the result; delivering it to Video moves the
		// small player there and resumes it.
		shadowOf(video).receiveResult(full.intent, shadowOf(schermo).getResultCode(), shadowOf(schermo).getResultIntent());
		assertEquals(9000, player.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertEquals(View.VISIBLE, player.getVisibility());

		// shared on Twitter with its page, whose own query stays in the shared link
		video.findViewById(R.id.btn_share).performClick();
		video.findViewById(R.id.btn_twitter).performClick();
		Uri twitter = Uri.parse(avviata(video, WebChild.class).getStringExtra("url"));
		// getQueryParameter decodes the url parameter, so the page's own id=7&formato=hd survives
		// as part of one value.
		assertEquals("http://www.quotidiano.example/video/porto?id=7&formato=hd", twitter.getQueryParameter("url"));
		// getQueryParameter gives null for a missing parameter, so an empty result means text is
		// sent without a value.
		assertEquals("", twitter.getQueryParameter("text"));
	}

	@Test
	public void aGalleryShowsItsPhotosInAPagerAndAStrip() {
		Gallery gallery = arricchimento(3, Gallery.class);
		assertEquals("Il porto rinnovato", ((TextView) gallery.findViewById(R.id.gallery_title)).getText().toString());
		ViewPager pager = gallery.findViewById(R.id.image_gallery);
		// The pager's adapter and the thumbnail strip each hold one item per photo, two here.
		assertEquals(2, pager.getAdapter().getCount());
		// gallery_list wraps a single layout whose children are the thumbnails.
		ViewGroup striscia = (ViewGroup) ((ViewGroup) gallery.findViewById(R.id.gallery_list)).getChildAt(0);
		assertEquals(2, striscia.getChildCount());
		// the photos come from the server
		ImageView foto = striscia.getChildAt(1).findViewById(R.id.gallery_item);
		// The images load asynchronously, so the check polls for up to 10 seconds.
		Host.until(() -> foto.getDrawable() != null, 10000);
		striscia.getChildAt(1).performClick();
		// A thumbnail tap moves the pager to the same index, here 1.
		assertEquals(1, pager.getCurrentItem());

		// shared by e-mail with its page
		gallery.findViewById(R.id.btn_share).performClick();
		gallery.findViewById(R.id.btn_email).performClick();
		// As for articles, the wrapper's EXTRA_INTENT carries the mail, with the gallery title as
		// subject and its page address in the body.
		Intent email = Host.nextStarted(gallery, 5000).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Il porto rinnovato", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Guarda il contenuto su http://www.quotidiano.example/foto/porto"));
	}
}
