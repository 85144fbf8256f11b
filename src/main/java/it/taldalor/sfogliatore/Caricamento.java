/*
 * Makes sure each page of the edition has its PDF, preview image and geometry XML on disk,
 * downloading them when any is missing, and feeds pages to the render queue. The constructor binds
 * the progress views and must run where views may be touched. run() works off the UI thread and
 * reports each step through UpdateProgress, which posts to the UI thread. interrupt() sets the
 * flag that the retry loops check.
 */
package it.taldalor.sfogliatore;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.taldalor.Config;
import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.render.coda.CodaRender;
import it.taldalor.sfogliatore.timone.pagine.Pagina;
import it.taldalor.sfogliatore.utility.AnimationUtility;
import it.taldalor.sfogliatore.utility.Utility;

import java.io.File;

public class Caricamento extends Thread {
	Activity activity;
	RelativeLayout maschera;

	public static ProgressBar progressBar;
	public static TextView textProgress;
	public double progress = 0;
	public double maxProgress = 0;
	public volatile boolean interrotto = false;

	public Caricamento(Activity activity) {
		this.activity = activity;
		progressBar = (ProgressBar) activity.findViewById(R.id.progressBar1);
		textProgress = (TextView) activity.findViewById(R.id.textCaricamento);
		// tre passi per pagina (PDF, anteprima, XML) più quello iniziale
		maxProgress = Sfogliatore.timone.pagine.size() * 3 + 1;
		progressBar.setMax((int) maxProgress);
		progressBar.setProgress(0);
		maschera = (RelativeLayout) activity.findViewById(R.id.mascheraCaricamento);
		// Stays hidden until the first UpdateProgress call, so when nothing needs downloading the
		// mask never appears.
		maschera.setVisibility(View.INVISIBLE);
	}

	@Override
	public void run() {
		boolean download = false;
		// Stops at the first page lacking a preview, PDF or XML; each page examined whose PDF
		// exists is queued for rendering.
		for (Pagina pagina : Sfogliatore.timone.pagine) {
			if (!pagina.esistePreview())
				download = true;
			if (!pagina.esistePDF())
				// se c'è una pagina mancante, tutto il sistema comincia a scaricare
				download = true;
			else
				CodaRender.aggiungiPagina(pagina, activity);

			if (!pagina.esisteXMLGeometrie())
				// pagina mancante dell'XML delle geometrie
				download = true;
			if (download)
				break;
		}
		// Once anything is missing, every page goes through all three downloads again.
		if (download) {
			// Counts the initial step: with 4 pages this is 1 of 13, shown as 8%.
			UpdateProgress();
			for (Pagina pagina : Sfogliatore.timone.pagine) {
				boolean scaricato = false;
				// Repeats until the save reports success or the interrotto flag is set.
				while (scaricato == false && interrotto == false) {
					scaricato = pagina.SalvaPDF(activity, true);// download
				}

				// aggiungo alla coda di rendering
				CodaRender.aggiungiPagina(pagina, activity);

				// aggiorno barra di progresso
				UpdateProgress();

				// scarico l'anteprima
				String percorso = Config.URL_DEPLOY + pagina.preview;
				scaricato = false;
				while (scaricato == false && interrotto == false) {
					scaricato = Utility.download(percorso, pagina.pathPreview, activity, activity.getPackageName());
				}
				// aggiorno barra di progresso
				UpdateProgress();

				// poi scarico l'XML
				percorso = Config.URL_DEPLOY + pagina.xml;
				scaricato = false;
				while (scaricato == false && interrotto == false) {
					// The XML is saved in the edition folder as the page number plus .xml, e.g.
					// 5.xml for page 5.
					scaricato = Utility.download(percorso, Timone.getFolder() + "/" + pagina.getnPagina() + ".xml", activity,
							activity.getPackageName());
				}
				UpdateProgress();

				// Checked only after a page's three loops, each of which exits at once once the
				// flag is set.
				if (interrotto)
					break;
			}
		}
	}

	/**
	 * True only when the database file at Timone.pathDB exists and its articolo table has at least
	 * one row.
	 */
	public boolean ricercaAbilitata() {
		boolean ret = false;
		File f = new File(Timone.pathDB);
		if (f.exists()) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.pathDB, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			String sql = "SELECT COUNT(*) as conteggio FROM articolo";
			Cursor cursore = db.rawQuery(sql, null);

			if (cursore != null) {
				try {
					if (cursore.moveToFirst()) {
						int conteggio = cursore.getInt(cursore.getColumnIndex("conteggio"));
						ret = (conteggio != 0);
					}
				} finally {
					cursore.close();
					db.close();
				}
			}

		}
		return ret;
	}

	public void UpdateProgress() {
		activity.runOnUiThread(new Runnable() {
			public void run() {

				// mostro la maschera
				mostraMaschera();
				progress++;

				progressBar.setProgress((int) progress);
				// With maxProgress 13, progress 6 gives round(46.15) = 46; only the last step
				// reaches exactly 100 and hides the mask.
				int percentuale = (int) Math.round((progress / maxProgress) * 100);

				String testo = "Caricamento " + percentuale + "%";
				textProgress.setText(testo);
				if (percentuale == 100) {
					nascondiMaschera();
				}

			}
		});
	}

	public void interrupt() {
		// Set before interrupting so the retry loops in run() stop at their next check.
		interrotto = true;
		super.interrupt();
	}

	public void nascondiMaschera() {
		// The visibility guard keeps repeated calls from restarting the animations.
		if (maschera.getVisibility() != View.GONE) {
			maschera.startAnimation(AnimationUtility.moveOutBottom());
			maschera.startAnimation(AnimationUtility.getFadeOutAnimation());
			maschera.setVisibility(View.GONE);
		}
	}

	public void mostraMaschera() {
		if (maschera.getVisibility() != View.VISIBLE) {
			maschera.startAnimation(AnimationUtility.moveInBottom());
			maschera.startAnimation(AnimationUtility.getFadeInAnimation());
			maschera.setVisibility(View.VISIBLE);
		}

	}
}
