/*
 * Tests the favourites screen end to end. Each test boots the newsstand and saves articles
 * straight into DBPreferiti. It then taps the newsstand's favourites control and builds Preferiti
 * from the intent started for result. The helpers read the drawer ListView through its adapter,
 * where position 0 is a header view, so the row count is the adapter count minus one; they also
 * click rows, read the last HTML loaded into the article WebView and answer the delete dialog.
 */
package it.solsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import newsserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.xml.sax.InputSource;

import it.Host;
import it.solsaren.preferiti.Preferiti;
import it.taldalor.sfogliatore.articolo.DBPreferiti;
import it.taldalor.sfogliatore.timone.articoli.Articolo;

/** The favourites: saved by the reader's article screen, opened from the newsstand. */
@RunWith(Host.Runner.class)
public class PreferitiTest {

	/**
	 * The newsstand booted by the current test; salva uses it as the database context and apri
	 * clicks its control, so each test assigns it before calling either.
	 */
	private Activity edicola;

	/** Saves an article of ILM CIT as the article screen's favourite button does. */
	private void salva(String issue, String issueDescrizione, String id, String titolo) throws Exception {
		// The title is concatenated into the XML unescaped, so titles passed here must hold no
		// markup characters; "Terzo a 2 $" is fine.
		String xml = "<articolo id=\"" + id + "\"><Occhiello>Occhiello " + id + "</Occhiello><Titolo>" + titolo
				+ "</Titolo><Sottotitolo>Sottotitolo " + id + "</Sottotitolo><Firma>Redazione</Firma><Testi>Testo di " + titolo + "</Testi></articolo>";
		// Parses the string and hands the root element to Articolo, the type the article screen
		// saves from.
		Articolo articolo = new Articolo(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement());
		// Page "3", the issue's code and description, newspaper ILM "Il Quotidiano" and edition
		// CIT "Città" are what later make the header "Il Quotidiano Mercoledì 10 gennaio 2024
		// Città" and the row "Pagina 3"; asserting true stops the test at a failed save.
		assertTrue(DBPreferiti.salvaPreferito(edicola, articolo, "3", issue, issueDescrizione, "ILM", "Il Quotidiano", "CIT", "Citt\u00e0"));
	}

	private void salva(String issue, String id, String titolo) throws Exception {
		// The description follows the code: "20240110" gets Wednesday 10 January, any other code
		// gets Tuesday 9 January, which covers the two issues these tests use.
		salva(issue, issue.equals("20240110") ? "Mercoled\u00ec 10 gennaio 2024" : "Marted\u00ec 9 gennaio 2024", id, titolo);
	}

	/** Taps the newsstand's favourites control and opens what it starts. */
	private Preferiti apri() {
		edicola.findViewById(R.id.btn_preferiti).performClick();
		// A one-element array lets the lambda hand back what it found, since a lambda can only
		// capture effectively final locals.
		ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		// Polls the started-for-result intents until one targets Preferiti, passing over any other
		// activity the click or boot started.
		Host.until(() -> (next[0] = shadowOf(edicola).getNextStartedActivityForResult()) != null
				&& next[0].intent.getComponent().getClassName().equals(Preferiti.class.getName()), 5000);
		// The request code is what lets the newsstand tell this result apart from others.
		assertEquals(Preferiti.REQUEST_CODE, next[0].requestCode);
		return Host.build(next[0].intent);
	}

	/** The list item at the position (0 is the list's own header view). */
	private static View voce(Preferiti preferiti, int position) {
		ListView list = (ListView) preferiti.findViewById(R.id.left_drawer);
		// Asks the adapter for a fresh view instead of taking a ListView child, so any position
		// can be read whether or not it is laid out on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String testo(View voce, int id) {
		return ((TextView) voce.findViewById(id)).getText().toString().trim();
	}

	private static void tocca(Preferiti preferiti, int position) {
		ListView list = (ListView) preferiti.findViewById(R.id.left_drawer);
		// The id argument is position - 1, the entry's index once the header view is left out.
		list.performItemClick(voce(preferiti, position), position, position - 1);
	}

	/** The article on show. */
	private static ShadowWebView.LoadDataWithBaseURL articolo(Preferiti preferiti) {
		// The shadow keeps only the latest loadDataWithBaseURL call, so this is whichever article
		// was shown last.
		return shadowOf((WebView) preferiti.findViewById(R.id.articolo_digitale)).getLastLoadDataWithBaseURL();
	}

	private static void elimina(Preferiti preferiti, int button) {
		preferiti.findViewById(R.id.btn_cancella_articolo).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		// Waiting for the dialog to close lets the list and the shown article update before the
		// caller's next assertion.
		Host.until(() -> !dialog.isShowing(), 5000);
	}

	private static int voci(Preferiti preferiti) {
		// Minus one for the header view, so an empty favourites list counts 0.
		return ((ListView) preferiti.findViewById(R.id.left_drawer)).getAdapter().getCount() - 1;
	}

	@Test
	public void theFavouritesListTheSavedArticlesByIssueShowTheChosenOneAndDeleteAfterConfirmation() throws Exception {
		NewsServer server = Host.server();
		edicola = Host.boot();
		// The older issue is saved first, yet the list must show the newer one first. Three
		// articles in two issues give two headers plus three rows, hence the count of 5.
		salva("20240109", "c", "Terzo a 2 $");
		salva("20240110", "a", "Primo");
		salva("20240110", "b", "Secondo");

		// Counting hits before opening makes the wait below accept only a request made after this
		// point.
		int hits = server.hits.size();
		Preferiti preferiti = apri();
		// The tracking hit must be the latest request and come after the count taken above.
		Host.until(() -> server.hits.size() > hits && server.hits.get(server.hits.size() - 1).path.endsWith("tracking.php"), 10000);
		String track = server.hits.get(server.hits.size() - 1).params.get("param");
		assertTrue(track.contains("EDICOLA") && track.contains("PREFERITI"));

		// a header per issue, newest first, each followed by its articles
		assertEquals(5, voci(preferiti));
		assertEquals("Il Quotidiano Mercoled\u00ec 10 gennaio 2024 Citt\u00e0", testo(voce(preferiti, 1), R.id.text_header));
		assertEquals("Primo", testo(voce(preferiti, 2), R.id.text_row_sottotitolo));
		assertEquals("Pagina 3", testo(voce(preferiti, 2), R.id.text_row_titolo));
		assertEquals("Secondo", testo(voce(preferiti, 3), R.id.text_row_sottotitolo));
		assertEquals("Il Quotidiano Marted\u00ec 9 gennaio 2024 Citt\u00e0", testo(voce(preferiti, 4), R.id.text_header));
		// The "$" in the title checks that the row and the HTML below keep the character as typed.
		assertEquals("Terzo a 2 $", testo(voce(preferiti, 5), R.id.text_row_sottotitolo));

		// the first article shows, through the favourites' template
		ShadowWebView.LoadDataWithBaseURL pagina = articolo(preferiti);
		assertEquals("file:///android_asset/articolo_preferiti/preferiti.html", pagina.baseUrl);
		// The heading, the body text and the kicker all come from the first article, Primo.
		assertTrue(pagina.data.contains("<h1> Primo</h1>") && pagina.data.contains("Testo di Primo") && pagina.data.contains("Occhiello a"));
		assertTrue(pagina.data.contains("Il Quotidiano &middot; Mercoled\u00ec 10 gennaio 2024 &middot; Citt\u00e0 &middot; pag. 3"));
		assertFalse(pagina.data.contains("__"));
		// a header chooses nothing, an article shows
		tocca(preferiti, 4);
		assertTrue(articolo(preferiti).data.contains("<h1> Primo</h1>"));
		tocca(preferiti, 5);
		assertTrue(articolo(preferiti).data.contains("<h1> Terzo a 2 $</h1>"));

		// delete: "Annulla" keeps it, "Conferma" removes it
		tocca(preferiti, 2);
		elimina(preferiti, DialogInterface.BUTTON_NEGATIVE);
		// "Annulla" keeps all five entries.
		assertEquals(5, voci(preferiti));
		elimina(preferiti, DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, voci(preferiti));
		// After the confirmed delete, Secondo moves up into Primo's place at position 2 and
		// becomes the article on show.
		assertEquals("Secondo", testo(voce(preferiti, 2), R.id.text_row_sottotitolo));
		assertTrue(articolo(preferiti).data.contains("<h1> Secondo</h1>"));
		// The removal reaches the database as well as the list.
		assertFalse(DBPreferiti.isPreferito(preferiti, "20240110", "ILM", "CIT", "a"));
	}

	@Test
	public void afterADeleteTheSelectionStaysOnAnArticleAndTheLastDeleteEmptiesTheList() throws Exception {
		Host.server();
		edicola = Host.boot();
		// One article in the 10 January issue and two in the 9 January issue give adapter
		// positions 1 to 5 as [H1, Primo, H2, Secondo, Terzo].
		salva("20240110", "a", "Primo");
		salva("20240109", "b", "Secondo");
		salva("20240109", "c", "Terzo");
		Preferiti preferiti = apri();

		// [H1, Primo, H2, Secondo, Terzo]: deleting Secondo would step back onto H2, it goes on to Primo
		tocca(preferiti, 4);
		elimina(preferiti, DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, voci(preferiti));
		assertTrue(articolo(preferiti).data.contains("<h1> Primo</h1>"));
		// The grey background on the row at position 2, Primo's row, marks it as the selected
		// entry.
		assertEquals(0xffcecece, ((ColorDrawable) voce(preferiti, 2).findViewById(R.id.container_row).getBackground()).getColor());

		// [H1, Primo, H2, Terzo]: deleting Terzo, the last, leaves [H1, Primo]: the selection comes back within the list
		tocca(preferiti, 4);
		elimina(preferiti, DialogInterface.BUTTON_POSITIVE);
		// Two entries remain: the 9 January header goes together with its last article.
		assertEquals(2, voci(preferiti));
		assertTrue(articolo(preferiti).data.contains("<h1> Primo</h1>"));

		// deleting Primo, the last favourite, empties the list
		elimina(preferiti, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, voci(preferiti));
		assertEquals(View.VISIBLE, preferiti.findViewById(R.id.container_vuoto).getVisibility());
	}
}
