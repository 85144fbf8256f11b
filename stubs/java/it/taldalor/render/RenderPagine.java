// Stand-in for the external page-render service (the remote PDF renderer that RenderService binds): renders the asked region of a page PDF through Apache PDFBox.
package it.taldalor.render;

import android.graphics.Bitmap;
import android.os.RemoteException;

import it.taldalor.sfogliatore.render.service.IRenderService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Renders a region of one PDF page with Apache PDFBox: getImage scales the page (1-based pagina)
 * to larghezza by altezza and returns the w by h window starting at (x, y) as a Bitmap; getImageS
 * writes that Bitmap as a JPEG and returns its path.
 */
public class RenderPagine implements IRenderService {

	@Override
	public Bitmap getImage(int pagina, String pathPDF, String pwd, int larghezza, int altezza, int x, int y, int w, int h) throws RemoteException {
		try {
			PDDocument doc = Loader.loadPDF(new File(pathPDF), pwd);
			try {
				PDPage page = doc.getPage(pagina - 1);
				PDRectangle box = page.getCropBox();
				float pw = box.getWidth(), ph = box.getHeight();
				if (page.getRotation() % 180 != 0) {
					pw = box.getHeight();
					ph = box.getWidth();
				}
				// pagina intera larghezza x altezza, spostata in modo che (x, y) sia l'origine
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setBackground(Color.WHITE);
				g.clearRect(0, 0, w, h);
				g.translate(-x, -y);
				new PDFRenderer(doc).renderPageToGraphics(pagina - 1, g, larghezza / pw, altezza / ph);
				g.dispose();
				int[] pixel = img.getRGB(0, 0, w, h, null, 0, w);
				return Bitmap.createBitmap(pixel, w, h, Bitmap.Config.ARGB_8888);
			} finally {
				doc.close();
			}
		} catch (IOException e) {
			throw new RemoteException(e.toString());
		}
	}

	@Override
	public String getImageS(int pagina, String cartella, String pathPDF, String pwd, int larghezza, int altezza, int x, int y, int w, int h) throws RemoteException {
		Bitmap b = getImage(pagina, pathPDF, pwd, larghezza, altezza, x, y, w, h);
		new File(cartella).mkdirs();
		File file = new File(cartella, new File(pathPDF).getName().replace(".pdf", "") + "_patch.jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RemoteException(e.toString());
		} finally {
			b.recycle();
		}
		return file.getAbsolutePath();
	}
}
