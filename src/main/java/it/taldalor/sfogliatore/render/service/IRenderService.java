package it.taldalor.sfogliatore.render.service;

import android.graphics.Bitmap;
import android.os.RemoteException;

/**
 * Interfaccia del servizio di render delle pagine PDF.
 */
public interface IRenderService {

	/**
	 * Disegna la pagina (1 = prima) del PDF, aperto con la password, alla dimensione intera
	 * larghezza x altezza e restituisce la sola zona x, y, w, h.
	 */
	Bitmap getImage(int pagina, String pathPDF, String pwd, int larghezza, int altezza, int x, int y, int w, int h) throws RemoteException;

	/**
	 * Come getImage, ma salva la zona in JPEG nella cartella e restituisce il percorso del file.
	 */
	String getImageS(int pagina, String cartella, String pathPDF, String pwd, int larghezza, int altezza, int x, int y, int w, int h) throws RemoteException;
}
