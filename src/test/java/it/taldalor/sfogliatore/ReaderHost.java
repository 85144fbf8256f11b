package it.taldalor.sfogliatore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import it.Host;
import it.solsaren.Config;
import it.solsaren.R;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.sfogliatore.GalleryChangePage;
import it.taldalor.sfogliatore.timone.pagine.Pagina;
import it.taldalor.sfogliatore.utility.FileUtility;

/** The reader's host for tests: opens an issue from the newsstand's cover tap and waits for its pages. */
public abstract class ReaderHost {

	protected ActivityController<Sfogliatore> controller;
	protected final List<Caricamento> caricamenti = new ArrayList<Caricamento>();

	@Before
	public void dispositivo() throws Exception {
		// the issue is downloaded anew (the app keeps its files under the real /data/data)
		FileUtility.deleteFolder(new File(Environment.getDataDirectory(), "data/it.solsaren/ILM"));
		Host.wifi();
	}

	@After
	public void chiudi() throws InterruptedException {
		if (controller != null && Sfogliatore.open)
			controller.get().onBackPressed();
		// the downloads under way end before the next test clears the folder
		for (Caricamento caricamento : caricamenti)
			caricamento.join(20000);
	}

	/** The next activity of the given class that the activity starts (others, like the promo pop-up, are skipped). */
	protected static Intent avviata(Activity from, Class<?> cls) {
		Intent i = Host.nextStarted(from, 20000);
		while (!i.getComponent().getClassName().equals(cls.getName()))
			i = Host.nextStarted(from, 20000);
		return i;
	}

	/** Follows the loader to the reader and opens it. */
	protected Sfogliatore apri(LoaderSfoglio loader) {
		controller = Robolectric.buildActivity(Sfogliatore.class, avviata(loader, Sfogliatore.class)).setup();
		caricamenti.add(controller.get().caricamento);
		return controller.get();
	}

	/** Boots the app, taps the cover of the newsstand's first issue and opens it. */
	protected Sfogliatore apri() {
		Activity edicola = Host.boot();
		edicola.findViewById(R.id.container_cover).performClick();
		return apri((LoaderSfoglio) Host.build(avviata(edicola, LoaderSfoglio.class)));
	}

	/** Waits, drawing the screen as the device does, until the condition holds. */
	protected static void finche(Activity activity, BooleanSupplier condition, long millis) {
		Host.until(() -> {
			View root = activity.getWindow().getDecorView();
			root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
			return condition.getAsBoolean();
		}, millis);
	}

	/** Waits until every page is downloaded and rendered and the current one is on screen. */
	protected static void caricato(Activity sf) {
		finche(sf, () -> {
			for (Pagina p : Sfogliatore.timone.pagine)
				if (!p.esistePDF() || !p.esistePreview() || !p.esisteXMLGeometrie() || !p.esisteLOW())
					return false;
			ZoomLayout z = GalleryChangePage.findZoomlayout(Sfogliatore.CURRENT_PAGE);
			return z != null && z.bPagina1 != null && z.img1 != null;
		}, 60000);
	}

	/** Taps the next (1) or previous (-1) button and waits for the pager to settle on the item. */
	protected static void avanti(Activity sf, int direzione, int pagina) {
		sf.findViewById(direzione > 0 ? R.id.imgAvanti : R.id.imgIndietro)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		finche(sf, () -> Sfogliatore.CURRENT_PAGE == pagina, 5000);
	}
}
