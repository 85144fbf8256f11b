/*
 * Covers the newsstand from boot onward: SplashScreen's handoff to Edicola with its serialized
 * feeds, the update prompt when the server's version is higher, and the offline start. It also
 * covers cover changes from the issue strip and edition picker across recreation, recycled rows of
 * disabled issues, toolbar pages in WebChild, and opening the cover in the reader. Most tests read
 * the issues list from the Edicola intent and compare the cover URL's parameters with it. The
 * first issue of that list is the one shown at boot.
 */
package it.solsaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.Host;
import it.solsaren.main.ListIssuesAdapter;
import it.solsaren.main.NetworkCover;
import it.solsaren.models.Issue;
import it.solsaren.models.ToolbarButton;
import it.taldalor.sfogliatore.LoaderSfoglio;
import newsserver.NewsServer;

@RunWith(Host.Runner.class)
public class EdicolaTest {

	private static String coverUrl(Activity edicola) {
		// The URL carries testata, issue and edizione parameters, which the tests search with
		// contains.
		return ((NetworkCover) edicola.findViewById(R.id.img_cover)).getImageURL();
	}

	static View stripItem(Activity edicola, int position) {
		// The horizontal menu holds one container whose children are the strip items, and the
		// tests index them by position in the issues list.
		return ((ViewGroup) ((ViewGroup) edicola.findViewById(R.id.menu_list_horizontal)).getChildAt(0)).getChildAt(position);
	}

	@Test
	public void bootOpensTheNewsstandOnTheFirstIssue() {
		Host.server();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent intent = Host.nextStarted(splash, 20000);
		assertEquals(Edicola.class.getName(), intent.getComponent().getClassName());
		// The default of true makes this fail when the extra is absent, too.
		assertFalse(intent.getBooleanExtra("offline", true));
		assertNotNull(intent.getSerializableExtra("toolbarButtons"));
		assertNotNull(intent.getSerializableExtra("abbonamento"));
		Issue first = ((ArrayList<Issue>) intent.getSerializableExtra("issues")).get(0);

		Activity edicola = Host.build(intent);
		assertTrue(coverUrl(edicola).contains("testata=" + first.getTestata() + "&issue=" + first.getIssue()));
		// The placeholder is polled until it is GONE, and only then must the cover drawable be
		// set.
		Host.until(() -> edicola.findViewById(R.id.placeholder_cover).getVisibility() == View.GONE, 10000);
		assertNotNull(((ImageView) edicola.findViewById(R.id.img_cover)).getDrawable());
		assertEquals(first.getEdizioni_disponibili().get(0).getDescrizione(),
				((TextView) edicola.findViewById(R.id.text_nome_edizione)).getText().toString());
		assertEquals(first.getIssue_descr(), ((TextView) edicola.findViewById(R.id.text_descrizione_edizione)).getText().toString());
	}

	@Test
	public void aNewerVersionOnTheServerAsksForTheUpdate() {
		NewsServer server = Host.server();
		int before = server.versionCode;
		// Raised to 1000 so the splash shows the update dialog; the old value is restored in
		// finally.
		server.versionCode = 1000;
		try {
			SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
			Host.until(() -> ShadowDialog.getLatestDialog() != null, 10000);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Intent market = Host.nextStarted(splash, 5000);
			assertEquals("market://details?id=it.solsaren", market.getDataString());
			// Waiting three seconds past the market start shows the splash starts nothing else, so
			// the boot stops at the update.
			long end = System.currentTimeMillis() + 3000;
			Host.until(() -> System.currentTimeMillis() > end, 5000);
			assertNull(shadowOf(splash).getNextStartedActivity());
		} finally {
			server.versionCode = before;
		}
	}

	@Test
	public void withTheServerDownTheNewsstandOpensOffline() {
		NewsServer.stop();
		try {
			SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
			Intent intent = Host.nextStarted(splash, 20000);
			assertTrue(intent.getBooleanExtra("offline", false));
			Host.build(intent);
		} finally {
			Host.server();
		}
	}

	@Test
	public void theStripAndTheEditionPickerChangeTheCoverAndSurviveRecreation() {
		Host.server();
		Intent intent = Host.nextStarted(Robolectric.buildActivity(SplashScreen.class).setup().get(), 20000);
		ActivityController<Edicola> controller = Robolectric.buildActivity(Edicola.class, intent).setup();
		Activity edicola = controller.get();
		ArrayList<Issue> issues = (ArrayList<Issue>) intent.getSerializableExtra("issues");
		int disabled = -1, other = -1;
		// Scans from 1, skipping the issue shown at boot, and keeps the last disabled issue and
		// the last enabled one with more than one edition. If either is missing it stays -1 and
		// stripItem fails.
		for (int i = 1; i < issues.size(); i++)
			if (!issues.get(i).isAbilitato())
				disabled = i;
			else if (issues.get(i).getEdizioni_disponibili().size() > 1)
				other = i;

		String first = coverUrl(edicola);
		// A disabled issue's strip item must leave the cover unchanged.
		stripItem(edicola, disabled).performClick();
		assertEquals(first, coverUrl(edicola));

		ListView editions = (ListView) edicola.findViewById(R.id.list_edizioni);
		// Tapping the edition container shows the editions list. Choosing row 1 switches the cover
		// to the first issue's second edition.
		edicola.findViewById(R.id.container_edizioni).performClick();
		assertEquals(View.VISIBLE, editions.getVisibility());
		editions.performItemClick(editions.getAdapter().getView(1, null, editions), 1, 1);
		assertTrue(coverUrl(edicola).contains("edizione=" + issues.get(0).getEdizioni_disponibili().get(1).getCodice()));

		// Switching issue resets the edition to its first one and refills the picker with that
		// issue's editions.
		stripItem(edicola, other).performClick();
		String cover = coverUrl(edicola);
		assertTrue(cover.contains("testata=" + issues.get(other).getTestata()));
		assertTrue(cover.contains("edizione=" + issues.get(other).getEdizioni_disponibili().get(0).getCodice()));
		assertEquals(issues.get(other).getEdizioni_disponibili().size(), editions.getCount());

		// recreate rebuilds the activity with its saved state, so the chosen issue and edition
		// must come back from that state rather than from the intent's first issue.
		controller.recreate();
		assertEquals(cover, coverUrl(controller.get()));
	}

	@Test
	public void aRecycledRowOfADisabledIssueOpensNothing() {
		Activity edicola = Host.boot();
		ArrayList<Issue> issues = (ArrayList<Issue>) edicola.getIntent().getSerializableExtra("issues");
		// A standalone adapter whose listener records every issue it is given.
		ListIssuesAdapter adapter = new ListIssuesAdapter(issues);
		ArrayList<Issue> clicked = new ArrayList<Issue>();
		adapter.setOnClickListener((issue, view, position) -> clicked.add(issue));
		ViewGroup parent = (ViewGroup) edicola.findViewById(R.id.container_toolbar);
		// The row built for position 0 is passed back as convertView for each disabled position.
		// Whatever listener the first binding set must not fire for them.
		View row = adapter.getView(0, null, parent);
		for (int i = 0; i < issues.size(); i++)
			if (!issues.get(i).isAbilitato())
				adapter.getView(i, row, parent).performClick();
		assertTrue(clicked.isEmpty());
	}

	@Test
	public void aToolbarItemTracksAndOpensItsPage() {
		NewsServer server = Host.server();
		Activity edicola = Host.boot();
		ViewGroup toolbar = (ViewGroup) edicola.findViewById(R.id.container_toolbar);
		assertTrue(toolbar.getChildCount() >= 2);
		View item = toolbar.getChildAt(0);
		assertNotNull(((ImageView) item.findViewById(R.id.toolbar_icon)).getDrawable());
		String title = ((TextView) item.findViewById(R.id.toolbar_text)).getText().toString();
		assertFalse(title.isEmpty());

		// Hits are counted before the click, so only a tracking.php request made after it
		// satisfies the wait.
		int hits = server.hits.size();
		item.performClick();
		Host.until(() -> server.hits.size() > hits && server.hits.get(server.hits.size() - 1).path.endsWith("tracking.php"), 10000);
		String track = server.hits.get(server.hits.size() - 1).params.get("param");
		// The tracking param must contain the item's title in upper case.
		assertTrue(track.contains("EDICOLA") && track.contains(title.toUpperCase()));

		Intent web = Host.nextStarted(edicola, 5000);
		// Started intents other than WebChild are skipped, each wait bounded by 5000.
		while (!web.getComponent().getClassName().equals(WebChild.class.getName()))
			web = Host.nextStarted(edicola, 5000);
		WebChild child = Host.build(web);
		WebView page = (WebView) child.findViewById(R.id.webchild);
		String loaded = shadowOf(page).getLastLoadedUrl();
		// The loaded URL must be the first toolbar button's url followed by appname, appversion
		// and a uuid query.
		assertTrue(loaded.startsWith(((ArrayList<ToolbarButton>) edicola.getIntent().getSerializableExtra("toolbarButtons")).get(0).getUrl()
				+ "?appname=it.solsaren&appversion=1.0&uuid="));

		// Two history entries are pushed and onPageFinished is reported, so WebChild sees a page
		// with history behind it. Idling the main looper runs what that posts before prev is
		// pressed.
		shadowOf(page).pushEntryToHistory(loaded);
		shadowOf(page).pushEntryToHistory(loaded + "#next");
		shadowOf(page).getWebViewClient().onPageFinished(page, loaded + "#next");
		shadowOf(Looper.getMainLooper()).idle();
		child.findViewById(R.id.btn_prev).performClick();
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		// A second onPageFinished on the earlier page precedes the forward press; each control
		// must reach the web view exactly once.
		shadowOf(page).getWebViewClient().onPageFinished(page, loaded);
		shadowOf(Looper.getMainLooper()).idle();
		child.findViewById(R.id.btn_forw).performClick();
		assertEquals(1, shadowOf(page).getGoForwardInvocations());
		child.findViewById(R.id.btn_reload).performClick();
		assertEquals(1, shadowOf(page).getReloadInvocations());
		child.findViewById(R.id.btn_close).performClick();
		assertTrue(child.isFinishing());
	}

	@Test
	public void tappingTheCoverOpensTheSelectedIssueInTheReader() {
		Activity edicola = Host.boot();
		edicola.findViewById(R.id.container_cover).performClick();
		Intent loader = Host.nextStarted(edicola, 5000);
		while (!loader.getComponent().getClassName().equals(LoaderSfoglio.class.getName()))
			loader = Host.nextStarted(edicola, 5000);
		Issue first = ((ArrayList<Issue>) edicola.getIntent().getSerializableExtra("issues")).get(0);
		assertEquals(first.getTestata(), loader.getStringExtra("testata"));
		assertEquals(first.getIssue(), loader.getStringExtra("issue"));
		// The reader loader gets the first issue's testata and issue, its first edition's code,
		// and both Config URLs.
		assertEquals(first.getEdizioni_disponibili().get(0).getCodice(), loader.getStringExtra("edizione"));
		assertEquals(Config.GET_TIMONE, loader.getStringExtra("GET_TIMONE"));
		assertEquals(Config.URL_DEPLOY, loader.getStringExtra("URL_DEPLOY"));
	}
}
