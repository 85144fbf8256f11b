/*
 * Tests the settings activity Impostazioni and its fragments against the shared test server. apri
 * boots the newsstand, and daEdicola clicks its settings control and builds Impostazioni from the
 * intent started for result, keeping that intent in richiesta. ritorna later waits for the
 * settings to finish and passes their result back to the newsstand under that same intent, so the
 * newsstand's abbonamento can be checked afterwards. top, dialogo and tracciato wait for a
 * fragment, an alert and a tracking hit. Tests that bind the device or add users undo it in
 * finally, because the server outlives each test.
 */
package it.solsaren.impostazioni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.CEDApplication;
import it.Host;
import it.solsaren.Edicola;
import it.solsaren.R;
import it.solsaren.models.Abbonamento;
import it.taldalor.sfogliatore.utility.UUIDHandler;
import newsserver.NewsServer;

/** The account jobs, from the app's start: the newsstand's settings control, Impostazioni and its fragments. */
@RunWith(Host.Runner.class)
public class ImpostazioniTest {

	/**
	 * Set by apri or daEdicola; ritorna needs both fields, so it works only after daEdicola has
	 * run in the same test.
	 */
	private Edicola edicola;
	/**
	 * The request intent is kept so the result can be delivered against it.
	 */
	private Intent richiesta;

	/** Boots the app and opens the settings from the newsstand's control. */
	private Impostazioni apri() {
		edicola = (Edicola) Host.boot();
		return daEdicola();
	}

	private Impostazioni daEdicola() {
		edicola.findViewById(R.id.btn_impostazioni).performClick();
		ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		// Polls the started-for-result intents, passing over others, until one targets
		// Impostazioni.
		Host.until(() -> (next[0] = shadowOf(edicola).getNextStartedActivityForResult()) != null
				&& next[0].intent.getComponent().getClassName().equals(Impostazioni.class.getName()), 5000);
		assertEquals(Impostazioni.REQUEST_CODE, next[0].requestCode);
		richiesta = next[0].intent;
		return Host.build(richiesta);
	}

	/** Hands the result of the finished settings back to the newsstand, as the device does. */
	private Intent ritorna(Impostazioni impostazioni) {
		Host.until(impostazioni::isFinishing, 5000);
		Intent result = shadowOf(impostazioni).getResultIntent();
		// The settings' own result code is passed on, so closing without a choice reaches the
		// newsstand as RESULT_CANCELED.
		shadowOf(edicola).receiveResult(richiesta, shadowOf(impostazioni).getResultCode(), result);
		return result;
	}

	/** The fragment on top of the settings' container. */
	private static Fragment top(Impostazioni impostazioni, Class<? extends Fragment> tipo) {
		Fragment[] f = new Fragment[1];
		// The wait also requires the fragment's view, because a fragment transaction is applied
		// after the click that commits it.
		Host.until(() -> tipo.isInstance(f[0] = impostazioni.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
				&& f[0].getView() != null, 5000);
		return f[0];
	}

	private static void scrivi(Fragment f, int id, String testo) {
		((EditText) f.getView().findViewById(id)).setText(testo);
	}

	/** Waits for the alert with this message and returns it. */
	private static AlertDialog dialogo(String messaggio) {
		Host.until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// A ProgressDialog is also an AlertDialog and can be the latest one while a request
			// runs, so it is excluded. String.valueOf turns a null message into "null" instead of
			// throwing.
			return d != null && !(d instanceof ProgressDialog) && d.isShowing()
					&& messaggio.equals(String.valueOf(shadowOf(d).getMessage()));
		}, 10000);
		// Returns the latest alert again, which is the one the wait matched unless a newer one has
		// appeared since.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String testo(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String uuid() {
		return UUIDHandler.getIdentifier(RuntimeEnvironment.getApplication());
	}

	/** Waits for a tracking post, after the first da hits, that contains all the given words. */
	private static void tracciato(NewsServer server, int da, String... parole) {
		Host.until(() -> {
			// Only hits after the first da are searched, so events from before the action cannot
			// match.
			for (NewsServer.Hit hit : server.hits.subList(da, server.hits.size())) {
				// A hit that is not a tracking post gives a null p, so tutte starts false and the
				// hit is skipped.
				String p = hit.path.endsWith("tracking.php") ? hit.params.get("param") : null;
				boolean tutte = p != null;
				for (String parola : parole)
					tutte = tutte && p.contains(parola);
				if (tutte)
					return true;
			}
			return false;
		}, 10000);
	}

	@Test
	public void theNewsstandControlTracksAndOpensTheSettingsWithItsAbbonamento() {
		NewsServer server = Host.server();
		edicola = (Edicola) Host.boot();
		Abbonamento prima = edicola.getAbbonamento();
		int hits = server.hits.size();
		Impostazioni impostazioni = daEdicola();
		// The words are quoted so they match whole JSON string values.
		tracciato(server, hits, "\"EDICOLA\"", "\"PROFILO\"");
		assertEquals(prima.toString(), richiesta.getSerializableExtra("abbonamento").toString());
		// With no user bound, the settings open on the profile form.
		assertTrue(top(impostazioni, Fragment.class) instanceof ImpostazioniProfilo);

		// closed without a result, the newsstand keeps its abbonamento
		impostazioni.findViewById(R.id.btn_chiudi).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(impostazioni).getResultCode());
		ritorna(impostazioni);
		// After a cancel, the newsstand's abbonamento still equals the one it had before.
		assertEquals(prima, edicola.getAbbonamento());
	}

	@Test
	public void theMenuOpensEachPageWithTheDeviceParametersAndClosingFinishes() {
		NewsServer server = Host.server();
		int hits = server.hits.size();
		Impostazioni impostazioni = apri();
		ListView menu = (ListView) impostazioni.findViewById(R.id.lista_menu);
		// Six entries: the profile at 0, then the five pages used below.
		Host.until(() -> menu.getChildCount() == 6, 5000);
		String[] url = { "http://tablet.quotidiano.example/_edicola/guida_android.html", "http://shop.quotidiano.example/faq",
				"http://shop.quotidiano.example/contatti", "http://shop.quotidiano.example/terminiecondizioni",
				"http://shop.quotidiano.example/privacy" };
		String[] titolo = { "Guida", "FAQ", "Contattaci", "T&C", "Privacy" };
		// Items 1 to 5 map to url[i - 1] and titolo[i - 1]; item 0 is the profile, which the
		// consent test uses.
		for (int i = 1; i <= 5; i++) {
			shadowOf(menu).performItemClick(i);
			// the server reads each entry's event whole, "T&C" too
			tracciato(server, hits, "\"dettaglio\":\"" + titolo[i - 1].toUpperCase() + "\"");
			Fragment web = top(impostazioni, ImpostazioniWeb.class);
			String caricato = shadowOf((WebView) web.getView().findViewById(R.id.webchild)).getLastLoadedUrl();
			// Each page gets the device parameters: uuid, appname and then versionOS.
			assertTrue(caricato, caricato.startsWith(url[i - 1] + "?uuid=" + uuid() + "&appname=it.solsaren&versionOS="));
			assertTrue(Host.get(caricato).contains("<h1>"));
			assertEquals(titolo[i - 1], ((TextView) impostazioni.findViewById(R.id.title_impostazioni)).getText().toString());
		}
		// each page has replaced the one before
		assertEquals(1, impostazioni.getSupportFragmentManager().getFragments().stream().filter(f -> f != null && f.getId() == R.id.fragment_container).count());
		impostazioni.findViewById(R.id.btn_chiudi).performClick();
		assertTrue(impostazioni.isFinishing());

		// A second settings screen opened from the same newsstand finishes on back as well.
		Impostazioni altra = daEdicola();
		altra.onBackPressed();
		assertTrue(altra.isFinishing());
	}

	@Test
	public void aGoodFormRegistersTheUserAndReturnsRegistrazione() {
		NewsServer server = Host.server();
		Impostazioni impostazioni = apri();
		// The newsstand starts with an abbonamento, which the registration result then clears.
		assertNotNull(edicola.getAbbonamento());
		try {
			// Mixed-case input is stored in lower case: "Nuovo01" is kept as "nuovo01" with the
			// password "segreta1".
			registra(top(impostazioni, ImpostazioniProfilo.class), "Nuovo01", "Segreta1");
			dialogo(testo(R.string.profilo_registrazione_completata)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals("segreta1", server.utenti.get("nuovo01").password);
			// Registering does not bind the device.
			assertNull(server.dispositivi.get(uuid()));
			Intent result = ritorna(impostazioni);
			assertEquals(Impostazioni.ACTION_REGISTRAZIONE, result.getStringExtra("action"));
			// The ACTION_REGISTRAZIONE result leaves the newsstand with no abbonamento.
			assertNull(edicola.getAbbonamento());
		} finally {
			server.utenti.remove("nuovo01");
		}
	}

	private static void registra(Fragment profilo, String username, String password) {
		scrivi(profilo, R.id.text_username, username);
		scrivi(profilo, R.id.text_password, password);
		scrivi(profilo, R.id.text_conferma_password, password);
		profilo.getView().findViewById(R.id.radio_primo_yes).performClick();
		profilo.getView().findViewById(R.id.radio_secondo_yes).performClick();
		// The registration button is clicked only after every field and both consent choices are
		// filled, so a valid form is sent.
		profilo.getView().findViewById(R.id.btn_registrazione).performClick();
	}

	@Test
	public void aBadFormShowsItsMessageAndSendsNothing() {
		NewsServer server = Host.server();
		Fragment profilo = top(apri(), ImpostazioniProfilo.class);
		int utenti = server.utenti.size();
		View registrati = profilo.getView().findViewById(R.id.btn_registrazione);

		scrivi(profilo, R.id.text_username, "corto");
		registrati.performClick();
		// "corto" fails the username check before anything else is looked at.
		dialogo(testo(R.string.registrazione_username)).dismiss();

		scrivi(profilo, R.id.text_username, "lungoabbastanza");
		scrivi(profilo, R.id.text_password, "segreta1");
		// A confirmation that differs from the password gives the confirmation message.
		scrivi(profilo, R.id.text_conferma_password, "segreta2");
		registrati.performClick();
		dialogo(testo(R.string.registrazione_passwordconferma)).dismiss();

		// "Segreta1" against "segreta1" passes the confirmation check, since the next message is
		// about the choices, so the two are compared ignoring case.
		scrivi(profilo, R.id.text_conferma_password, "Segreta1");
		// Only the first consent answered gives the radio-button message.
		profilo.getView().findViewById(R.id.radio_primo_yes).performClick();
		registrati.performClick();
		dialogo(testo(R.string.registrazione_radiobutton)).dismiss();

		// No progress dialog was ever shown, and the user count below is unchanged, so no request
		// was sent.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog);
		assertEquals(utenti, server.utenti.size());
	}

	@Test
	public void theConsentLinksCoverTheirWordsAndOpenTheirPages() {
		Impostazioni impostazioni = apri();
		String[] parole = { "Condizioni Generali", "Informativa" };
		String[] pagine = { "/terminiecondizioni?", "/privacy?" };
		for (int i = 0; i < 2; i++) {
			// the page replaces the form: the menu's Profilo brings it back
			if (i > 0)
				shadowOf((ListView) impostazioni.findViewById(R.id.lista_menu)).performItemClick(0);
			TextView informativa = (TextView) top(impostazioni, ImpostazioniProfilo.class).getView()
					.findViewById(R.id.txt_informativa_primo_blocco);
			Spanned testo = (Spanned) informativa.getText();
			ClickableSpan[] link = testo.getSpans(0, testo.length(), ClickableSpan.class);
			// Both links sit in the same text, and link[i] is the span for parole[i].
			assertEquals(2, link.length);
			assertEquals(parole[i], testo.subSequence(testo.getSpanStart(link[i]), testo.getSpanEnd(link[i])).toString());
			// The span's onClick is called directly, as a tap on its words would call it.
			link[i].onClick(informativa);
			Fragment web = top(impostazioni, ImpostazioniWeb.class);
			String caricato = shadowOf((WebView) web.getView().findViewById(R.id.webchild)).getLastLoadedUrl();
			assertTrue(caricato, caricato.contains(pagine[i]));
		}
	}

	private static Fragment giaRegistrato(Impostazioni impostazioni) {
		top(impostazioni, ImpostazioniProfilo.class).getView().findViewById(R.id.btn_giaregistrato).performClick();
		return top(impostazioni, ImpostazioniGiaRegistrato.class);
	}

	private static void login(Fragment form, String username, String password) {
		scrivi(form, R.id.text_username, username);
		scrivi(form, R.id.text_password, password);
		form.getView().findViewById(R.id.button_login).performClick();
	}

	@Test
	public void theRightPasswordBindsTheDeviceAndReturnsLoginWithTheAbbonamento() {
		NewsServer server = Host.server();
		Impostazioni impostazioni = apri();
		try {
			Fragment form = giaRegistrato(impostazioni);
			login(form, "abbonato", "sbagliata1");
			dialogo("Username o password non corretti.").dismiss();
			// A wrong password leaves the device unbound.
			assertNull(server.dispositivi.get(uuid()));

			login(form, "abbonato", "abbonato1");
			AlertDialog fatto = dialogo("Login effettuato con successo.");
			// The right password binds the device on the server before the alert is confirmed.
			assertEquals("abbonato", server.dispositivi.get(uuid()));
			fatto.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Intent result = ritorna(impostazioni);
			assertEquals(Impostazioni.ACTION_LOGIN, result.getStringExtra("action"));
			Abbonamento abbonamento = (Abbonamento) result.getSerializableExtra("abbonamento");
			assertTrue(abbonamento.isLoggato() && abbonamento.isAbbonato());
			assertEquals("31/12/2099", abbonamento.getScadenza());
			// The application's abbonamento carries the new user as well as the newsstand's.
			assertEquals("abbonato", ((CEDApplication) impostazioni.getApplication()).getAbbonamento().getUserid());
			assertEquals("abbonato", edicola.getAbbonamento().getUserid());

			// the newsstand's toolbar tracks with the new user
			int hits = server.hits.size();
			((ViewGroup) edicola.findViewById(R.id.container_toolbar)).getChildAt(0).performClick();
			tracciato(server, hits, "\"EDICOLA\"", "abbonato");
		} finally {
			server.dispositivi.remove(uuid());
		}
	}

	@Test
	public void aUserWhoRegisteredWithCapitalsLogsInTypingThem() {
		NewsServer server = Host.server();
		Impostazioni impostazioni = apri();
		try {
			// The user registers as "MarioRossi" and is stored as "mariorossi".
			registra(top(impostazioni, ImpostazioniProfilo.class), "MarioRossi", "Segreta1");
			dialogo(testo(R.string.profilo_registrazione_completata)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ritorna(impostazioni);

			// The settings are opened again from the same newsstand, after ritorna has delivered
			// the first result.
			login(giaRegistrato(daEdicola()), "MarioRossi", "Segreta1");
			dialogo("Login effettuato con successo.");
			assertEquals("mariorossi", server.dispositivi.get(uuid()));
		} finally {
			server.utenti.remove("mariorossi");
			server.dispositivi.remove(uuid());
		}
	}

	@Test
	public void passwordRecoveryCompletesForAKnownUserAndShowsTheServersErrorOtherwise() {
		Impostazioni impostazioni = apri();
		giaRegistrato(impostazioni).getView().findViewById(R.id.btn_password_dimenticata).performClick();
		Fragment recupero = top(impostazioni, ImpostazioniPasswordDimenticata.class);

		scrivi(recupero, R.id.text_username, "Lettore");
		recupero.getView().findViewById(R.id.btn_recupera_password).performClick();
		// "Lettore" is a user the server knows, so recovery completes.
		dialogo(testo(R.string.profilo_password_recovery_completed)).dismiss();

		scrivi(recupero, R.id.text_username, "nessuno");
		recupero.getView().findViewById(R.id.btn_recupera_password).performClick();
		// For an unknown user, the server's own message is shown.
		dialogo("Utente non registrato.");
	}

	@Test
	public void theProfileShowsTheUserAndLogoutUnbindsAndReturnsLoginWithoutAbbonamento() {
		NewsServer server = Host.server();
		// The device is bound before boot, so the settings open on the logged-in profile.
		server.dispositivi.put(uuid(), "abbonato");
		try {
			Impostazioni impostazioni = apri();
			Fragment profilo = top(impostazioni, ImpostazioniLoggato.class);
			assertTrue(((TextView) profilo.getView().findViewById(R.id.profilo_username)).getText().toString().contains("abbonato"));
			assertTrue(((TextView) profilo.getView().findViewById(R.id.data_scadenza)).getText().toString().contains("31/12/2099"));

			profilo.getView().findViewById(R.id.button_logout).performClick();
			dialogo("Logout completato con successo.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Logging out removes the device's binding on the server.
			assertNull(server.dispositivi.get(uuid()));
			Intent result = ritorna(impostazioni);
			assertEquals(Impostazioni.ACTION_LOGIN, result.getStringExtra("action"));
			// The ACTION_LOGIN result carries no abbonamento, and the newsstand's becomes null.
			assertNull(result.getSerializableExtra("abbonamento"));
			assertNull(edicola.getAbbonamento());
		} finally {
			server.dispositivi.remove(uuid());
		}
	}

	@Test
	public void logoutOfADeviceNoLongerBoundShowsTheServersMessageAndStays() {
		NewsServer server = Host.server();
		server.dispositivi.put(uuid(), "abbonato");
		try {
			Impostazioni impostazioni = apri();
			Fragment profilo = top(impostazioni, ImpostazioniLoggato.class);
			// The binding is removed after the profile is already on show, so the server rejects
			// the logout. The settings stay open and the newsstand keeps the user.
			server.dispositivi.remove(uuid());
			profilo.getView().findViewById(R.id.button_logout).performClick();
			dialogo("Dispositivo non associato ad alcun utente.").dismiss();
			assertFalse(impostazioni.isFinishing());
			assertEquals("abbonato", edicola.getAbbonamento().getUserid());
		} finally {
			server.dispositivi.remove(uuid());
		}
	}
}
