package it.taldalor.sfogliatore.render.coda;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.render.service.IRenderService;
import it.taldalor.sfogliatore.render.service.RenderService;
import it.taldalor.sfogliatore.timone.pagine.Pagina;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

/**
 * Coda di render: ogni pagina in coda, appena il suo PDF e' su disco e il servizio di render e'
 * collegato, viene disegnata in IMG/<nomeFile_low>.jpg nella cartella del numero, su un thread
 * in background. Lo sfogliatore aspetta quel file (Pagina.esisteLOW).
 */
public class CodaRender {

	private static class Lavoro {
		Pagina pagina;
		File file;
		int larghezza, altezza;
	}

	private static final LinkedList<Lavoro> coda = new LinkedList<Lavoro>();
	private static Thread thread = null;

	public static String creaNomeFile(Pagina pagina) {
		return pagina.getnPagina() + "_low";
	}

	public static void aggiungiPagina(Pagina pagina, Activity activity) {
		Lavoro lavoro = new Lavoro();
		lavoro.pagina = pagina;
		lavoro.file = new File(Timone.getFolder() + "IMG/" + pagina.nomeFile_low + ".jpg");
		// altezza dell'immagine = lato lungo dello schermo, larghezza in proporzione alla pagina
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		lavoro.altezza = Math.max(dm.widthPixels, dm.heightPixels);
		lavoro.larghezza = (int) (lavoro.altezza * pagina.vWidth / pagina.vHeight);

		synchronized (coda) {
			for (Lavoro l : coda)
				if (l.file.equals(lavoro.file))
					return;
			coda.add(lavoro);
			if (thread == null) {
				thread = new Thread(new Runnable() {
					public void run() {
						elabora();
					}
				});
				thread.setDaemon(true);
				thread.start();
			}
		}
	}

	public static void clearQueue() {
		synchronized (coda) {
			coda.clear();
		}
	}

	private static void elabora() {
		while (true) {
			Lavoro lavoro = null;
			IRenderService servizio = RenderService.mIRemoteService;
			synchronized (coda) {
				if (coda.isEmpty()) {
					thread = null;
					return;
				}
				if (servizio != null)
					for (Lavoro l : coda)
						if (l.pagina.esistePDF()) {
							lavoro = l;
							break;
						}
				if (lavoro != null)
					coda.remove(lavoro);
			}
			if (lavoro == null) {
				// nessuna pagina pronta: PDF non ancora scaricati o servizio non collegato
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				continue;
			}
			if (!lavoro.file.exists())
				disegna(lavoro, servizio);
		}
	}

	private static void disegna(Lavoro lavoro, IRenderService servizio) {
		try {
			Bitmap b = servizio.getImage(1, lavoro.pagina.absPDF, lavoro.pagina.pwd, lavoro.larghezza, lavoro.altezza, 0, 0, lavoro.larghezza, lavoro.altezza);
			lavoro.file.getParentFile().mkdirs();
			// scrivo su un file temporaneo e poi rinomino, cosi' chi aspetta il file non lo legge a meta'
			File temp = new File(lavoro.file.getPath() + ".tmp");
			FileOutputStream out = new FileOutputStream(temp);
			try {
				b.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
				b.recycle();
			}
			temp.renameTo(lavoro.file);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
}
