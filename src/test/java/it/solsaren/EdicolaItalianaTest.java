/*
 * Checks the token login that binds this device to a user on the test server. It is reached two
 * ways: a view intent carrying STOK that starts SplashScreen, and the login page in WebChild,
 * whose backconnect link the web view client intercepts. Before each test the device's binding is
 * taken out of the server's dispositivi map and kept. After each test, Host.bind puts it back, so
 * every test starts unbound.
 */
package it.solsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.Host;
import it.solsaren.impostazioni.Impostazioni;
import it.taldalor.sfogliatore.utility.UUIDHandler;

/** The login with Edicola Italiana: its token binds the device to the user it names. */
@RunWith(Host.Runner.class)
public class EdicolaItalianaTest {

	/**
	 * Prefix of the backconnect link; the token is whatever follows STOK= up to the closing quote.
	 */
	private static final String BACKCONNECT = "http://backconnect.example/EI/backconnect?STOK=";

	/**
	 * The device id and the user it was bound to before the test. userid is null when the map had
	 * no entry for it.
	 */
	private String uuid, userid;

	@Before
	public void sbinda() {
		uuid = UUIDHandler.getIdentifier(RuntimeEnvironment.getApplication());
		userid = Host.server().dispositivi.remove(uuid);
	}

	@After
	public void ripristina() {
		Host.bind(uuid, userid);
	}

	@Test
	public void linkWithAKnownTokenBindsTheDeviceShowsTheMessageAndTheBootGoesOn() {
		String page = Host.get("http://tablet.quotidiano.example/2014/get_edicola_italiana.php?username=mario.ei&password=edicola1");
		// Takes the text from the end of BACKCONNECT up to the next double quote after it, so the
		// page must contain the prefix and a quoted end.
		String token = page.substring(page.indexOf(BACKCONNECT) + BACKCONNECT.length(), page.indexOf('"', page.indexOf(BACKCONNECT)));

		SplashScreen splash = splash(token);

		// The binding is polled until the device maps to abbonato.
		Host.until(() -> "abbonato".equals(Host.server().dispositivi.get(uuid)), 10000);
		Host.until(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("Accesso con Edicola Italiana effettuato: benvenuto abbonato!", ShadowToast.getTextOfLatestToast());
		// The toast does not stop the boot: SplashScreen must still start Edicola.
		assertEquals(Edicola.class.getName(), Host.nextStarted(splash, 20000).getComponent().getClassName());
	}

	@Test
	public void linkWithAnUnknownTokenShowsTheErrorAndTheBootGoesOn() {
		SplashScreen splash = splash("0123456789abcdef0123456789abcdef");

		Host.until(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("Errore durante la login.", ShadowToast.getTextOfLatestToast());
		assertEquals(Edicola.class.getName(), Host.nextStarted(splash, 20000).getComponent().getClassName());
	}

	@Test
	public void loginScreenButtonLoadsTheLoginPageAndItsBackconnectBindsTheDeviceAndClosesWebChild() {
		// popUpShowed is a static shared by every test, so it is forced true here and its previous
		// value restored in finally.
		boolean popUpShowed = SplashScreen.popUpShowed;
		SplashScreen.popUpShowed = true;
		try {
			Activity edicola = Host.boot();
			edicola.findViewById(R.id.btn_impostazioni).performClick();
			Impostazioni impostazioni = Host.build(Host.nextStarted(edicola, 2000));
			impostazioni.findViewById(R.id.btn_giaregistrato).performClick();
			// The button exists only once the already-registered view is shown, so it is polled
			// for.
			Host.until(() -> impostazioni.findViewById(R.id.button_edicola_italiana) != null, 2000);
			impostazioni.findViewById(R.id.button_edicola_italiana).performClick();

			WebChild child = Host.build(Host.nextStarted(impostazioni, 2000));
			WebView web = (WebView) child.findViewById(R.id.webchild);
			String url = shadowOf(web).getLastLoadedUrl();
			// The page URL carries the app name, version 1.0, this device's uuid and the device
			// type.
			assertEquals("http://tablet.quotidiano.example/2014/get_edicola_italiana.php?appname=it.solsaren&appversion=1.0&deviceid="
					+ uuid + "&devicetype=android", url);
			assertTrue(Host.get(url).contains("<form"));
			// The page is fetched again with credentials, and PromoTest.link pulls out the link
			// with id backconnect.
			String backconnect = PromoTest.link(Host.get(url + "&username=mario.ei&password=edicola1"), "backconnect");
			assertTrue(backconnect, backconnect.startsWith(BACKCONNECT));

			// Handing the link to the web view client, as a navigation would, must make WebChild
			// finish and bind the device.
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, backconnect);

			assertTrue(child.isFinishing());
			Host.until(() -> "abbonato".equals(Host.server().dispositivi.get(uuid)), 10000);
			Host.until(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
			assertEquals("Accesso con Edicola Italiana effettuato: benvenuto abbonato!", ShadowToast.getTextOfLatestToast());
		} finally {
			SplashScreen.popUpShowed = popUpShowed;
		}
	}

	private static SplashScreen splash(String token) {
		// Starts SplashScreen as a deep link with the token in STOK, driven through Robolectric's
		// full setup.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("android-app://it.solsaren/edicolaitaliana?STOK=" + token));
		return Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
	}
}
