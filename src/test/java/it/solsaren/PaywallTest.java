/*
 * Checks the shop paywall page and Paywall_Kindle. Paywall_Kindle's page links are handed to its
 * web view client and turned into purchase, restore or alert actions through the Amazon purchasing
 * service and AmazonPurchasingObserver. Pagato.imposta decides whether the store reports a
 * purchase as paid. Before each test the pop-up flag is forced, the device is unbound and the
 * server's user ids are saved. After each test, Pagato is reset, the listener cleared, users added
 * during the test dropped and the old binding restored.
 */
package it.solsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.amazon.device.iap.Pagato;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import it.Host;
import it.solsaren.amazon.AmazonPurchasingObserver;
import it.solsaren.models.Issue;
import it.taldalor.sfogliatore.LoaderSfoglio;
import it.taldalor.sfogliatore.utility.UUIDHandler;
import newsserver.NewsServer;

/** The shop's paywall, and the Kindle paywall with Amazon billing (run as where AmazonPayment is enabled). */
@RunWith(Host.Runner.class)
public class PaywallTest {

	/**
	 * State restored after each test: the static pop-up flag, the device binding, and the set of
	 * user ids present before the test.
	 */
	private boolean popUpShowed;
	private String uuid, userid;
	private Set<String> utenti;

	@Before
	public void ricorda() {
		popUpShowed = SplashScreen.popUpShowed;
		SplashScreen.popUpShowed = true;
		uuid = UUIDHandler.getIdentifier(RuntimeEnvironment.getApplication());
		userid = Host.server().dispositivi.remove(uuid);
		// A copy of the key set, so later changes to the map do not alter it.
		utenti = new HashSet<String>(Host.server().utenti.keySet());
	}

	@After
	public void ripristina() {
		Pagato.imposta(false);
		PurchasingService.registerListener(RuntimeEnvironment.getApplication(), null);
		SplashScreen.popUpShowed = popUpShowed;
		NewsServer server = Host.server();
		// retainAll on the live key set removes from utenti every user created during the test,
		// such as by a paid purchase.
		server.utenti.keySet().retainAll(utenti);
		Host.bind(uuid, userid);
	}

	@Test
	public void aDeviceThatMayNotReadTheSpecialGetsThePaywallPageWhichClosesWithItsXAndBack() {
		Activity edicola = Host.boot();
		// SpecialiTest helpers open a special and read CheckSpeciali's outcome, which for an
		// unbound device must be the paywall action.
		Intent check = SpecialiTest.apriSpeciale(edicola);
		assertEquals(CheckSpeciali.ACTION_PAYWALL, SpecialiTest.esito(edicola, check).getStringExtra(CheckSpeciali.ACTION));
		Intent intent = Host.nextStarted(edicola, 5000);
		assertEquals(Paywall.class.getName(), intent.getComponent().getClassName());

		Paywall paywall = Host.build(intent);
		String url = shadowOf((WebView) paywall.findViewById(R.id.webview_paywall)).getLastLoadedUrl();
		// The URL must carry the device uuid, the app name, the OS version and inApp=1.
		assertTrue(url, url.startsWith(Config.URL_PAYWALL + "?uuid=" + uuid + "&appname=it.solsaren&versionOS="));
		assertTrue(url, url.contains("&inApp=1"));
		assertTrue(Host.get(url).contains("Accedi o abbonati"));
		paywall.findViewById(R.id.btn_chiudi).performClick();
		assertTrue(paywall.isFinishing());

		// A second instance from the same intent checks that back also closes the paywall.
		paywall = Host.build(intent);
		paywall.onBackPressed();
		assertTrue(paywall.isFinishing());
	}

	@Test
	public void kindleBuyAsksTheStoreWhichAnswersUnpaidSoNothingOpens() {
		Activity edicola = kindle();
		Paywall_Kindle paywall = Host.build(new Intent(edicola, Paywall_Kindle.class));
		assertEquals("http://tablet.quotidiano.example/2014/_edicola/paywall_kindle.php",
				shadowOf((WebView) paywall.findViewById(R.id.webview_paywall_kindle)).getLastLoadedUrl());
		// The mensile link asks the store to buy, and the paywall finishes at once, before the
		// store answers.
		clicca(paywall, "mensile");
		assertTrue(paywall.isFinishing());

		// the store's answer reaches the observer, which shows its progress and closes it
		Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		// A second later the observer's progress alert must be closed, nothing started and the
		// device still unbound, since without Pagato set the store answers unpaid.
		long end = System.currentTimeMillis() + 1000;
		Host.until(() -> System.currentTimeMillis() > end, 3000);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(edicola).getNextStartedActivity());
		assertNull(Host.server().dispositivi.get(uuid));
	}

	@Test
	public void kindleRestoreAsksFirstThenRestoresAndRestartsTheApp() {
		Activity edicola = kindle();
		Paywall_Kindle paywall = Host.build(new Intent(edicola, Paywall_Kindle.class));
		clicca(paywall, "ripristina");
		assertEquals("Vuoi ripristinare i tuoi abbonamenti?", messaggio());
		// The negative button keeps the paywall open and restores nothing.
		premi(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(paywall.isFinishing());

		clicca(paywall, "ripristina");
		premi(DialogInterface.BUTTON_POSITIVE);
		assertTrue(paywall.isFinishing());
		// Once the restore completes, confirming its alert finishes the newsstand and starts
		// SplashScreen again.
		Host.until(() -> "Ripristino abbonamenti completato".equals(messaggio()), 10000);
		premi(DialogInterface.BUTTON_POSITIVE);
		assertTrue(edicola.isFinishing());
		assertEquals(SplashScreen.class.getName(), Host.nextStarted(edicola, 2000).getComponent().getClassName());
	}

	@Test
	public void kindleAlertLinkShowsItsMessage() {
		Paywall_Kindle paywall = Host.build(new Intent(kindle(), Paywall_Kindle.class));
		clicca(paywall, "alert");
		assertEquals("Selezionare una testata per poter acquistare", messaggio());
		premi(DialogInterface.BUTTON_POSITIVE);
		// Dismissing the alert makes messaggio return null, and the paywall stays open.
		assertNull(messaggio());
		assertFalse(paywall.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aPaidPurchasePostsTheReceiptAndOpensTheNewestIssue() {
		Activity edicola = kindle();
		// With Pagato set the store reports the purchase as paid, so the observer posts the
		// receipt and opens the newest issue.
		Pagato.imposta(true);
		clicca(Host.build(new Intent(edicola, Paywall_Kindle.class)), "mensile");

		Intent loader = Host.nextStarted(edicola, 10000);
		assertEquals(LoaderSfoglio.class.getName(), loader.getComponent().getClassName());
		Issue newest = ((ArrayList<Issue>) edicola.getIntent().getSerializableExtra("issues")).get(0);
		assertEquals(newest.getTestata(), loader.getStringExtra("testata"));
		assertEquals(newest.getIssue(), loader.getStringExtra("issue"));
		assertEquals(newest.getEdizioni_disponibili().get(0).getCodice(), loader.getStringExtra("edizione"));
		// the server took the receipt: the device now belongs to a subscriber
		String abbonato = Host.server().dispositivi.get(uuid);
		// The device's new user must be a subscriber in utenti; the id is shown if the assertion
		// fails.
		assertTrue(abbonato, Host.server().utenti.get(abbonato).abbonato());
	}

	@Test
	public void aPaidReceiptTheServerDoesNotAcceptShowsItsMessageAndOpensNothing() {
		Activity edicola = kindle();
		Pagato.imposta(true);
		Paywall_Kindle paywall = Host.build(new Intent(edicola, Paywall_Kindle.class));
		WebView web = (WebView) paywall.findViewById(R.id.webview_paywall_kindle);
		// A buy link for an item the server does not accept, passed straight to the client.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dsh://edicola.buy/it.solsaren.fuori.catalogo");

		Host.until(() -> "Ricevuta non valida per questo negozio.".equals(messaggio()), 10000);
		assertNull(shadowOf(edicola).getNextStartedActivity());
		assertNull(Host.server().dispositivi.get(uuid));
	}

	@Test
	public void aReceiptTheStoreNeverIssuedIsRefused() {
		Activity edicola = Host.boot();
		AmazonPurchasingObserver observer = new AmazonPurchasingObserver(edicola);
		PurchasingService.registerListener(edicola, observer);
		// getUserData plus an idle looper let the observer learn the current user id. Only then is
		// a hand-built SUCCESSFUL response with an invented receipt delivered directly.
		PurchasingService.getUserData();
		shadowOf(Looper.getMainLooper()).idle();
		Receipt inventata = new Receipt("ricevuta-inventata", "it.solsaren.abbonamento.mensile", new Date(), null);
		observer.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, inventata, new UserData(observer.getCurrentUserID())));

		Host.until(() -> "Ricevuta non valida per questo negozio.".equals(messaggio()), 10000);
		assertNull(shadowOf(edicola).getNextStartedActivity());
		assertNull(Host.server().dispositivi.get(uuid));
	}

	/** The newsstand, with the Amazon observer registered as Edicola registers it where AmazonPayment is enabled. */
	private static Activity kindle() {
		Activity edicola = Host.boot();
		PurchasingService.registerListener(edicola, new AmazonPurchasingObserver(edicola));
		return edicola;
	}

	/** Follows the link with that id of the Kindle paywall's page, as its web view hands it to its client. */
	private static void clicca(Paywall_Kindle paywall, String id) {
		WebView web = (WebView) paywall.findViewById(R.id.webview_paywall_kindle);
		// The page is fetched again from its loaded URL to find the link by id. A true return
		// means the client took the link instead of letting the view load it.
		String link = PromoTest.link(Host.get(shadowOf(web).getLastLoadedUrl()), id);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
	}

	/** Presses that button of the alert on screen (the dialog hands the press on through the main looper). */
	private static void premi(int bottone) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(bottone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the alert on screen, null when none is showing. */
	private static String messaggio() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest alert may be an older one already dismissed, hence the isShowing check.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}
}
