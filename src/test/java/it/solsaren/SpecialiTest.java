/*
 * Tests the special issues path. apriSpeciale taps the special in the newsstand strip and then its
 * cover, and the newsstand starts CheckSpeciali for result. risultato builds that activity, waits
 * for it to finish and reads its result; esito also hands the result to the newsstand as the
 * device would. The result's ACTION extra says what follows: ACTION_APRI_ISSUE leads to the
 * reader's loader, ACTION_PAYWALL to the paywall. Setup sets the static pop-up flag and records
 * the device's server binding, and teardown restores both.
 */
package it.solsaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import it.Host;
import it.solsaren.models.Issue;
import it.taldalor.sfogliatore.LoaderSfoglio;
import it.taldalor.sfogliatore.utility.UUIDHandler;
import newsserver.NewsServer;

/** Special issues: opening one goes through CheckSpeciali, whose result Edicola follows. */
@RunWith(Host.Runner.class)
public class SpecialiTest {

	private boolean popUpShowed;
	private String uuid, userid;

	@Before
	public void ricorda() {
		popUpShowed = SplashScreen.popUpShowed;
		// Setting the flag keeps the pop-up from starting, so the next started activity is the one
		// the strip tap leads to.
		SplashScreen.popUpShowed = true;
		uuid = UUIDHandler.getIdentifier(RuntimeEnvironment.getApplication());
		userid = Host.server().dispositivi.get(uuid);
	}

	@After
	public void ripristina() {
		SplashScreen.popUpShowed = popUpShowed;
		Host.bind(uuid, userid);
	}

	@Test
	public void aSubscribersDeviceGetsTheSpecialOpenedInTheReader() {
		// Binding the device to "abbonato" makes it a subscriber for the server's specials check.
		Host.server().dispositivi.put(uuid, "abbonato");
		Activity edicola = Host.boot();
		Intent check = apriSpeciale(edicola);

		assertEquals(CheckSpeciali.ACTION_APRI_ISSUE, esito(edicola, check).getStringExtra(CheckSpeciali.ACTION));
		// The newsstand starts the loader only after it receives the result from esito.
		Intent loader = Host.nextStarted(edicola, 5000);
		assertEquals(LoaderSfoglio.class.getName(), loader.getComponent().getClassName());
		// Newspaper, issue and edition pass from the check to the loader unchanged.
		for (String extra : new String[] { "testata", "issue", "edizione" })
			assertEquals(check.getStringExtra(extra), loader.getStringExtra(extra));
	}

	@Test
	public void outsideTheSpecialsListOrWithoutTheListEvenASubscriberGetsThePaywall() {
		Host.server().dispositivi.put(uuid, "abbonato");
		// Built without the newsstand: an ordinary ILM issue is outside the specials list, so even
		// a subscriber gets the paywall.
		Intent check = new Intent(RuntimeEnvironment.getApplication(), CheckSpeciali.class);
		check.putExtra("testata", "ILM").putExtra("issue", "20240110").putExtra("edizione", "CIT");
		assertEquals(CheckSpeciali.ACTION_PAYWALL, risultato(check).getStringExtra(CheckSpeciali.ACTION));

		// putExtra replaces the three values with a specials issue. With the server stopped, the
		// check cannot fetch the list and must still answer ACTION_PAYWALL.
		check.putExtra("testata", Config.SPECIALI_TESTATA).putExtra("issue", "20231225").putExtra("edizione", "NAT");
		NewsServer.stop();
		try {
			assertEquals(CheckSpeciali.ACTION_PAYWALL, risultato(check).getStringExtra(CheckSpeciali.ACTION));
		} finally {
			// Host.server() is called again in finally so that later tests have a server even if
			// the assertion fails.
			Host.server();
		}
	}

	/** Taps the special issue in the newsstand's strip, then its cover; returns the CheckSpeciali that the newsstand starts for result. */
	@SuppressWarnings("unchecked")
	static Intent apriSpeciale(Activity edicola) {
		// The newsstand's own "issues" extra lists the issues in strip order, so an index here is
		// also a strip position.
		ArrayList<Issue> issues = (ArrayList<Issue>) edicola.getIntent().getSerializableExtra("issues");
		int speciale = 0;
		// This scan assumes the list holds an issue of the specials newspaper; without one, get
		// throws once the index passes the end.
		while (!issues.get(speciale).getTestata().equals(Config.SPECIALI_TESTATA))
			speciale++;
		EdicolaTest.stripItem(edicola, speciale).performClick();
		edicola.findViewById(R.id.container_cover).performClick();

		Intent check = Host.nextStarted(edicola, 2000);
		assertEquals(CheckSpeciali.class.getName(), check.getComponent().getClassName());
		assertEquals(CheckSpeciali.REQUEST_CODE, shadowOf(edicola).getNextStartedActivityForResult().requestCode);
		assertEquals(issues.get(speciale).getIssue(), check.getStringExtra("issue"));
		return check;
	}

	/** Runs CheckSpeciali and hands its result back to the newsstand that started it. */
	static Intent esito(Activity edicola, Intent check) {
		Intent result = risultato(check);
		shadowOf(edicola).receiveResult(check, Activity.RESULT_OK, result);
		return result;
	}

	private static Intent risultato(Intent check) {
		CheckSpeciali activity = Host.build(check);
		// CheckSpeciali answers on its own and finishes, within 10000 ms.
		Host.until(activity::isFinishing, 10000);
		// Every outcome, the paywall included, comes back as RESULT_OK; the ACTION extra tells
		// them apart.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent();
	}
}
