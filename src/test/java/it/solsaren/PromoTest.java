/*
 * Tests the newsstand's promo web views: the banner at position 007 and the pop-up at position
 * 009, which the static flag SplashScreen.popUpShowed gates. Each test reads the URL a WebView
 * loaded from its shadow, fetches that page from the test server and takes an anchor's href with
 * link. It feeds that href to the view's WebViewClient and checks which activity was started.
 * @Before saves the flag and the device's binding on the shared server, and @After restores both,
 * so each test may change them freely.
 */
package it.solsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import it.Host;
import it.taldalor.sfogliatore.LoaderSfoglio;
import it.taldalor.sfogliatore.ReaderHost;
import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.articolo.ArticoloDigitale;
import it.taldalor.sfogliatore.utility.UUIDHandler;

/** The promo banner of the newsstand (ad position 007), whose article link the reader opens, and the promo pop-up (position 009). */
@RunWith(Host.Runner.class)
public class PromoTest extends ReaderHost {

	private boolean popUpShowed;
	private String uuid, userid;

	@Before
	public void ricorda() {
		// The flag is static and outlives a test, so its value is saved here and restored
		// afterwards.
		popUpShowed = SplashScreen.popUpShowed;
		uuid = UUIDHandler.getIdentifier(RuntimeEnvironment.getApplication());
		// The user bound to this device on the test server; it is null when the device is unbound.
		userid = Host.server().dispositivi.get(uuid);
	}

	@After
	public void ripristina() {
		SplashScreen.popUpShowed = popUpShowed;
		// Puts back the binding that tests overwrite with put or remove.
		Host.bind(uuid, userid);
	}

	@Test
	public void bannerArticleLinkOpensThatIssueAtItsPageAndArticle() {
		// With the flag set, booting starts no pop-up, so the next started activity is the one the
		// banner link opens.
		SplashScreen.popUpShowed = true;
		Activity edicola = Host.boot();
		WebView banner = (WebView) edicola.findViewById(R.id.webview_promo1);
		String url = shadowOf(banner).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://tablet.newspaper.example/_adv/get_adv_test.php?pos=007&"));
		// The query must have no empty or merged parameters.
		assertWellFormed(url);
		assertEquals("1", Uri.parse(url).getQueryParameter("inApp"));

		// The return value is not checked here; what matters is the loader the link starts.
		shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, link(Host.get(url), "articolo"));

		Intent loader = Host.nextStarted(edicola, 2000);
		assertEquals(LoaderSfoglio.class.getName(), loader.getComponent().getClassName());
		assertEquals("ILM", loader.getStringExtra("testata"));
		assertEquals("NAZ", loader.getStringExtra("edizione"));
		assertEquals("20240110", loader.getStringExtra("issue"));
		assertEquals("3", loader.getStringExtra("pagina"));
		// The loader's extras come from the link: newspaper, edition, issue, page "3" and article
		// id "4711".
		assertEquals("4711", loader.getStringExtra("artid"));

		Sfogliatore sf = apri((LoaderSfoglio) Host.build(loader));
		// CURRENT_PAGE is zero-based, so page "3" of the link becomes index 2.
		assertEquals(2, Sfogliatore.CURRENT_PAGE);
		// avviata gives the intent Sfogliatore started for ArticoloDigitale, which is then built.
		ArticoloDigitale articolo = Host.build(avviata(sf, ArticoloDigitale.class));
		assertEquals("3", articolo.getIntent().getStringExtra("pagina"));
		WebView web = articolo.findViewById(R.id.webview_articolo);
		// Robolectric does not run page loads, so onPageFinished is called by hand; only then does
		// the article screen make the later load that the wait expects.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		Host.until(() -> shadowOf(web).getLastLoadedUrl().contains("Un anno di traffico nello scalo"), 5000);
	}

	@Test
	public void bannerOtherLinkGoesToTheBrowser() {
		SplashScreen.popUpShowed = true;
		Activity edicola = Host.boot();
		WebView banner = (WebView) edicola.findViewById(R.id.webview_promo1);
		String promo = link(Host.get(shadowOf(banner).getLastLoadedUrl()), "promo");

		// True means the client handled the link itself instead of letting the web view load it.
		assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, promo));

		Intent browser = Host.nextStarted(edicola, 2000);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser intent carries the href unchanged.
		assertEquals(promo, browser.getDataString());
	}

	@Test
	public void popUpShowsPosition009AndItsPaywallLinkOpensThePaywallPage() {
		// Binding the device to "abbonato" is what makes the pop-up URL end in abbonatoAttivo=1.
		Host.server().dispositivi.put(uuid, "abbonato");
		SplashScreen.popUpShowed = false;
		Activity edicola = Host.boot();
		// With the flag cleared, the first activity the newsstand starts is the pop-up.
		Intent intent = Host.nextStarted(edicola, 2000);
		assertEquals(PromoPopUp.class.getName(), intent.getComponent().getClassName());
		String url = intent.getStringExtra("url_promo");
		assertTrue(url, url.startsWith("http://tablet.newspaper.example/_adv/get_adv_test.php?pos=009&"));
		assertWellFormed(url);
		assertTrue(url, url.endsWith("&abbonatoAttivo=1"));

		PromoPopUp popUp = Host.build(intent);
		WebView web = (WebView) popUp.findViewById(R.id.webview_promo);
		// The pop-up loads the URL from its extra exactly as given.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(Host.get(url), "abbonati"));

		// The pop-up finishes itself before the paywall is opened from it.
		assertTrue(popUp.isFinishing());
		Paywall paywall = Host.build(Host.nextStarted(popUp, 2000));
		String pagina = shadowOf((WebView) paywall.findViewById(R.id.webview_paywall)).getLastLoadedUrl();
		// The paywall URL starts with the paywall address and this device's uuid, followed by
		// further parameters.
		assertTrue(pagina, pagina.startsWith(Config.URL_PAYWALL + "?uuid=" + UUIDHandler.getIdentifier(paywall) + "&"));
		assertTrue(Host.get(pagina).contains("Abbonati"));
	}

	@Test
	public void popUpClosesFromItsXItsBackdropAndItsCloseLinkAndOpensHttpLinksInWebChild() {
		SplashScreen.popUpShowed = false;
		Intent intent = Host.nextStarted(Host.boot(), 2000);
		// The page is fetched once and reused for all four pop-up instances below.
		String page = Host.get(intent.getStringExtra("url_promo"));

		// Each way of closing is tried on a freshly built pop-up, because the previous one is
		// already finishing.
		PromoPopUp popUp = Host.build(intent);
		popUp.findViewById(R.id.btn_close_popup).performClick();
		assertTrue(popUp.isFinishing());

		popUp = Host.build(intent);
		popUp.findViewById(R.id.background_close).performClick();
		assertTrue(popUp.isFinishing());

		popUp = Host.build(intent);
		WebView web = (WebView) popUp.findViewById(R.id.webview_promo);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(page, "chiudi"));
		assertTrue(popUp.isFinishing());
		// The close link finishes the pop-up and starts nothing.
		assertNull(shadowOf(popUp).getNextStartedActivity());

		popUp = Host.build(intent);
		web = (WebView) popUp.findViewById(R.id.webview_promo);
		String promo = link(page, "promo");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, promo);
		assertTrue(popUp.isFinishing());
		Intent child = Host.nextStarted(popUp, 2000);
		assertEquals(WebChild.class.getName(), child.getComponent().getClassName());
		// An http link goes to WebChild, which receives the href in the "url" extra.
		assertEquals(promo, child.getStringExtra("url"));
		// the device parameters join the link's own query
		Uri aperta = Uri.parse(shadowOf((WebView) Host.build(child).findViewById(R.id.webchild)).getLastLoadedUrl());
		assertEquals("estate", aperta.getQueryParameter("campagna"));
		assertEquals(popUp.getPackageName(), aperta.getQueryParameter("appname"));
	}

	@Test
	public void popUpOpensOncePerProcessAndTellsANonSubscriberSo() {
		// With no binding, the same boot gives abbonatoAttivo=0.
		Host.server().dispositivi.remove(uuid);
		SplashScreen.popUpShowed = false;
		Intent intent = Host.nextStarted(Host.boot(), 2000);
		assertTrue(intent.getStringExtra("url_promo").endsWith("&abbonatoAttivo=0"));

		// The first boot has set the flag, so a second boot in the same process starts no pop-up.
		Activity again = Host.boot();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/** Every parameter of the query is name=value: no "&&", no parameter glued to the one before. */
	private static void assertWellFormed(String url) {
		// Takes everything after the first '?'; with no '?', indexOf returns -1 and the whole URL
		// is checked.
		String query = url.substring(url.indexOf('?') + 1);
		// The -1 limit keeps trailing empty parts. For example, "a=1&&b=2" splits into "a=1", ""
		// and "b=2", and the empty part has no '='; "a=1b=2" has two '=' and fails the second
		// check.
		for (String p : query.split("&", -1))
			assertTrue(url, p.indexOf('=') > 0 && p.indexOf('=') == p.lastIndexOf('='));
	}

	/** The href of the anchor with that id in the page, as the web view hands it to its client. */
	static String link(String page, String id) {
		// The id attribute must come directly before href, separated by one space, and the
		// captured value stops at the next double quote.
		Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
		assertTrue(id, m.find());
		// Only "&amp;" is decoded: "?x=1&amp;y=2" becomes "?x=1&y=2".
		return m.group(1).replace("&amp;", "&");
	}
}
