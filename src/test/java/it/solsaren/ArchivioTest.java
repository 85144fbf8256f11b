/*
 * Drives the newsstand end to end under Robolectric against the test news server. Issues are first
 * put in the archive by opening them in the reader. The tests then check the archive list, the
 * offline start, the back-issues list and the reload through the views their adapters build. The
 * helpers share one pattern: a tap on a view, then Host.nextStarted or Host.until to pick up the
 * activity or state that follows, and Host.build to bring a started intent up as a live activity.
 * Tests that call NewsServer.stop call Host.server() again in a finally block, whatever the
 * outcome.
 */
package it.solsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.util.ArrayList;

import newsserver.NewsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import it.Host;
import it.solsaren.main.NetworkCover;
import it.solsaren.models.Issue;
import it.taldalor.sfogliatore.LoaderSfoglio;
import it.taldalor.sfogliatore.Sfogliatore;

/** The newsstand's archive (downloaded issues, also the offline start), back issues and reload. */
@RunWith(Host.Runner.class)
public class ArchivioTest {

	/**
	 * Runs before each test, so every test in the class starts after Host.wifi().
	 */
	@Before
	public void nuovaInstallazione() {
		Host.wifi();
	}

	/** The next activity of the given class that the activity starts (others, like the promo pop-up, are skipped). */
	private static Intent avviata(Activity from, Class<?> cls) {
		// Started intents are taken in order, and any whose component is not cls is consumed and
		// dropped. The loop ends only when cls is reached, and each call gets its own 20000 bound.
		Intent i = Host.nextStarted(from, 20000);
		while (!i.getComponent().getClassName().equals(cls.getName()))
			i = Host.nextStarted(from, 20000);
		return i;
	}

	/** Opens the issue in the reader from its loader (which records it among the downloaded issues), then leaves it with back. */
	private static void scarica(Intent loader) {
		// The loader must start the reader. Pressing back on the reader must then start
		// SplashScreen, and waiting for that start shows the reader has been left before the next
		// step runs.
		Sfogliatore sfogliatore = Host.build(avviata(Host.build(loader), Sfogliatore.class));
		sfogliatore.onBackPressed();
		avviata(sfogliatore, SplashScreen.class);
	}

	private static String testo(View item) {
		// Reads the label of an issue cell built by numero.
		return ((TextView) item.findViewById(R.id.text_numero)).getText().toString();
	}

	/** The item views of the numbers' grid and of the editions' list, as the adapters make them. */
	private static View numero(Activity edicola, int position) {
		GridView grid = (GridView) edicola.findViewById(R.id.grid_numeri_lista);
		// Passing a null convertView makes the adapter inflate a fresh item, so the result does
		// not depend on what the grid has laid out and works before layout.
		return grid.getAdapter().getView(position, null, grid);
	}

	private static String edizione(Activity edicola, int position) {
		ListView list = (ListView) edicola.findViewById(R.id.list_edizioni_lista);
		// The cast requires each editions row to be a bare TextView.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	private static int numeri(Activity edicola) {
		// This is the adapter's count, which changes when an edition is chosen or an issue is
		// deleted.
		return ((GridView) edicola.findViewById(R.id.grid_numeri_lista)).getAdapter().getCount();
	}

	private static void tocca(Activity edicola, int id, int position) {
		AdapterView<?> view = (AdapterView<?>) edicola.findViewById(id);
		// Fires the AdapterView's item-click listener with a freshly built row. Position is passed
		// as both position and id, so the listener sees the position as the row id.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	@Test
	public void theArchiveListsTheDownloadedIssuesNewestFirstOpensAndDeletesThem() {
		NewsServer server = Host.server();
		// today's issue from the cover, yesterday's from the back issues
		Activity edicola = Host.boot();
		edicola.findViewById(R.id.container_cover).performClick();
		scarica(avviata(edicola, LoaderSfoglio.class));
		// Each Host.boot starts a fresh newsstand.
		edicola = Host.boot();
		edicola.findViewById(R.id.btn_arretrati).performClick();
		// Grid position 0 of the back issues is the newest back issue, the one the archive later
		// lists second.
		tocca(edicola, R.id.grid_numeri_lista, 0);
		scarica(avviata(edicola, LoaderSfoglio.class));

		Activity archivio = Host.boot();
		// Hits recorded before the click are counted, so the wait below accepts only a
		// tracking.php request made after it.
		int hits = server.hits.size();
		archivio.findViewById(R.id.btn_archivio).performClick();
		Host.until(() -> server.hits.size() > hits && server.hits.get(server.hits.size() - 1).path.endsWith("tracking.php"), 10000);
		// The last hit's param must name both the section and the screen.
		String track = server.hits.get(server.hits.size() - 1).params.get("param");
		assertTrue(track.contains("EDICOLA") && track.contains("ARCHIVIO"));
		assertEquals(View.VISIBLE, archivio.findViewById(R.id.container_lista).getVisibility());
		assertEquals("Archivio", ((TextView) archivio.findViewById(R.id.text_titolo_lista)).getText().toString());
		// Archive rows are a testata header at 0 and its edition at 1. Below them, the cover's
		// issue comes first and the back issue second, newest first.
		assertEquals("Il Quotidiano", edizione(archivio, 0));
		assertEquals("Citt\u00e0", edizione(archivio, 1));
		assertEquals(2, numeri(archivio));
		assertEquals("Mercoled\u00ec 10 gennaio 2024", testo(numero(archivio, 0)));
		assertEquals("Marted\u00ec 9 gennaio 2024", testo(numero(archivio, 1)));

		// delete: asks first, "Annulla" keeps it
		numero(archivio, 0).findViewById(R.id.btn_elimina_numero).performClick();
		// getLatestDialog returns the confirmation the delete button just raised. Its negative
		// button must close it and leave both issues in place.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.until(() -> !dialog.isShowing(), 5000);
		assertEquals(2, numeri(archivio));
		numero(archivio, 0).findViewById(R.id.btn_elimina_numero).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The count is polled because deletion completes after the click. DBArchivio is then
		// queried directly, so the stored record must be gone as well as the row.
		Host.until(() -> numeri(archivio) == 1, 5000);
		assertFalse(DBArchivio.isIssueInArchivio(archivio, "ILM", "CIT", "20240110"));

		// Only the older issue remains, now at 0. Tapping it must hand the loader that issue's
		// testata, issue and edizione extras.
		tocca(archivio, R.id.grid_numeri_lista, 0);
		Intent loader = avviata(archivio, LoaderSfoglio.class);
		assertEquals("ILM", loader.getStringExtra("testata"));
		assertEquals("20240109", loader.getStringExtra("issue"));
		assertEquals("CIT", loader.getStringExtra("edizione"));
	}

	@Test
	public void theOfflineStartShowsTheArchive() {
		Activity edicola = Host.boot();
		edicola.findViewById(R.id.container_cover).performClick();
		scarica(avviata(edicola, LoaderSfoglio.class));
		// The server is stopped after one download, so the SplashScreen below cannot reach it and
		// must start the newsstand with offline true.
		NewsServer.stop();
		try {
			Intent intent = Host.nextStarted(Robolectric.buildActivity(SplashScreen.class).setup().get(), 20000);
			// The default of false makes this fail when the extra is absent, too.
			assertTrue(intent.getBooleanExtra("offline", false));
			Activity offline = Host.build(intent);
			assertEquals(View.VISIBLE, offline.findViewById(R.id.container_lista).getVisibility());
			assertEquals("Archivio", ((TextView) offline.findViewById(R.id.text_titolo_lista)).getText().toString());
			// Only the cover's issue was downloaded in this test, so the offline archive holds
			// exactly one issue.
			assertEquals(1, numeri(offline));
			assertEquals("Mercoled\u00ec 10 gennaio 2024", testo(numero(offline, 0)));
			// closing it leaves the offline message
			offline.findViewById(R.id.btn_chiudi_lista).performClick();
			assertEquals(View.GONE, offline.findViewById(R.id.container_lista).getVisibility());
			assertEquals(View.VISIBLE, offline.findViewById(R.id.text_edicola_offline).getVisibility());
		} finally {
			// Runs even when an assertion fails, undoing the stop above through Host.server().
			Host.server();
		}
	}

	@Test
	public void theBackIssuesShowTheServersEditionsWithCoversAndOpenTheChosenIssue() {
		// an app updated from the first version of the back issues' database
		File db = RuntimeEnvironment.getApplication().getDatabasePath("arretrati");
		// A version-1 database file named arretrati, with a one-column table, is written before
		// boot. The app therefore meets an old schema rather than no file when it opens the back
		// issues.
		db.getParentFile().mkdirs();
		SQLiteDatabase vecchio = SQLiteDatabase.openOrCreateDatabase(db, null);
		vecchio.execSQL("CREATE TABLE arretrati (testata TEXT)");
		vecchio.setVersion(1);
		vecchio.close();
		Activity edicola = Host.boot();
		edicola.findViewById(R.id.btn_arretrati).performClick();
		assertEquals("Arretrati", ((TextView) edicola.findViewById(R.id.text_titolo_lista)).getText().toString());
		// every testata with back issues, then its editions (for ILM without MAC); the first edition is chosen
		ListView edizioni = (ListView) edicola.findViewById(R.id.list_edizioni_lista);
		// Five rows mixing headers and editions: positions 0 and 3 are testata headers, and 1, 2
		// and 4 are editions.
		assertEquals(5, edizioni.getAdapter().getCount());
		assertEquals("Il Quotidiano", edizione(edicola, 0));
		assertEquals("Provincia", edizione(edicola, 2));
		assertEquals("La Nazionale", edizione(edicola, 3));
		// With the first edition chosen, the grid shows its two back issues, newest first.
		assertEquals(2, numeri(edicola));
		View primo = numero(edicola, 0);
		assertEquals("Marted\u00ec 9 gennaio 2024", testo(primo));
		assertEquals("Luned\u00ec 8 gennaio 2024", testo(numero(edicola, 1)));
		// The expected URL is Config.GET_COVER_ARRETRATI with its @testata, @issue and @edizione
		// placeholders filled for the first cell.
		assertEquals(Config.GET_COVER_ARRETRATI.replace("@testata", "ILM").replace("@issue", "20240109").replace("@edizione", "CIT"),
				((NetworkImageView) primo.findViewById(R.id.img_numero_cover)).getImageURL());
		// the cover on screen comes from the server
		GridView grid = (GridView) edicola.findViewById(R.id.grid_numeri_lista);
		// Unlike the detached item above, this waits on the grid's laid-out child, whose image is
		// set only after the server answers.
		Host.until(() -> grid.getChildCount() > 0
				&& ((ImageView) grid.getChildAt(0).findViewById(R.id.img_numero_cover)).getDrawable() != null, 10000);

		// a header chooses nothing; another testata's edition shows its issues
		tocca(edicola, R.id.list_edizioni_lista, 3);
		assertEquals(2, numeri(edicola));
		tocca(edicola, R.id.list_edizioni_lista, 4);
		assertEquals(1, numeri(edicola));
		tocca(edicola, R.id.grid_numeri_lista, 0);
		Intent loader = avviata(edicola, LoaderSfoglio.class);
		assertEquals("NAZ", loader.getStringExtra("testata"));
		assertEquals("20240109", loader.getStringExtra("issue"));
		assertEquals("CIT", loader.getStringExtra("edizione"));
		assertEquals(Config.GET_TIMONE, loader.getStringExtra("GET_TIMONE"));
	}

	/** Taps the reload control, runs ReloadEdicola and hands its result back to the newsstand. */
	private static void aggiorna(Activity edicola) {
		edicola.findViewById(R.id.btn_reload).performClick();
		// A one-element array lets the lambda store what it finds, because a lambda may only read
		// effectively final locals.
		ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		// Each poll takes one queued for-result start, so anything started before ReloadEdicola is
		// skipped.
		Host.until(() -> (next[0] = shadowOf(edicola).getNextStartedActivityForResult()) != null
				&& next[0].intent.getComponent().getClassName().equals(ReloadEdicola.class.getName()), 5000);
		// The code must be ReloadEdicola.REQUEST_RELOAD, the same code receiveResult delivers back
		// below.
		assertEquals(ReloadEdicola.REQUEST_RELOAD, next[0].requestCode);
		Activity reload = Host.build(next[0].intent);
		// ReloadEdicola finishes itself, and its result code and data are read from its shadow
		// only after that.
		Host.until(reload::isFinishing, 20000);
		// receiveResult calls the newsstand's onActivityResult with the original intent, result
		// code and data.
		shadowOf(edicola).receiveResult(next[0].intent, shadowOf(reload).getResultCode(), shadowOf(reload).getResultIntent());
	}

	@Test
	public void theReloadWithTheServerUpShowsTheFeedsItBringsBack() {
		// The newsstand is built while the server is down, so it starts offline. The server is
		// back before aggiorna, so the reload can fetch the feeds.
		NewsServer.stop();
		Activity edicola;
		try {
			edicola = Host.build(Host.nextStarted(Robolectric.buildActivity(SplashScreen.class).setup().get(), 20000));
		} finally {
			Host.server();
		}
		assertEquals(View.VISIBLE, edicola.findViewById(R.id.text_edicola_offline).getVisibility());

		aggiorna(edicola);
		Host.until(() -> edicola.findViewById(R.id.img_cover) != null, 5000);
		// Issues are read from getIntent(), so the reload result must leave its list there; the
		// test server yields four.
		ArrayList<Issue> issues = (ArrayList<Issue>) edicola.getIntent().getSerializableExtra("issues");
		assertEquals(4, issues.size());
		assertTrue(((NetworkCover) edicola.findViewById(R.id.img_cover)).getImageURL()
				.contains("testata=" + issues.get(0).getTestata() + "&issue=" + issues.get(0).getIssue()));
		assertEquals(View.GONE, edicola.findViewById(R.id.text_edicola_offline).getVisibility());
		assertEquals(View.GONE, edicola.findViewById(R.id.container_lista).getVisibility());
		assertNotNull(((Edicola) edicola).getAbbonamento());
	}

	@Test
	public void theReloadWithTheServerDownKeepsWhatItHad() {
		Edicola edicola = (Edicola) Host.boot();
		// The main fragment and the cover URL are captured before the reload so the checks can
		// show that the failed reload replaces neither.
		Fragment main = edicola.getSupportFragmentManager().findFragmentById(R.id.container_edicola);
		String cover = ((NetworkCover) edicola.findViewById(R.id.img_cover)).getImageURL();
		NewsServer.stop();
		try {
			aggiorna(edicola);
		} finally {
			Host.server();
		}
		Host.until(() -> true, 0); // whatever the result posts runs
		// assertSame checks identity, so even an equivalent new fragment would fail.
		assertSame(main, edicola.getSupportFragmentManager().findFragmentById(R.id.container_edicola));
		assertEquals(cover, ((NetworkCover) edicola.findViewById(R.id.img_cover)).getImageURL());
	}
}
