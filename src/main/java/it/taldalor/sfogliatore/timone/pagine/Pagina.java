/*
 * Models one page of an issue, read from an XML node that gives the page number, PDF path,
 * thumbnail, optional XML path and section, and viewport size. SalvaPDF must run before the PDF
 * can be checked or rendered: it fixes the local paths absPDF and pathPreview, derives the MD5
 * password pwd and can download the PDF. getBitmap(Rect, float, Rect) then renders a region of
 * that local PDF through RenderService using absPDF and pwd. The page's article XML is cached in
 * the issue folder as nPagina.xml; LeggiGeometrie fills geometrie from it for CercaGeometria, and
 * LeggiArticolo extracts one article's text. nomeFile_low is read but not assigned in this class.
 */
package it.taldalor.sfogliatore.timone.pagine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;

import it.taldalor.Config;
import it.taldalor.sfogliatore.FlipConfig;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.render.service.RenderService;
import it.taldalor.sfogliatore.utility.UUIDHandler;
import it.taldalor.sfogliatore.utility.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Pagina implements Serializable {


	/**
	 * All fields start as empty strings so LeggiArticolo can append to them with + without a
	 * leading "null".
	 */
	public class OneArticolo {
		public String titolo, testo, occhiello, sottotitolo, firma, id;

		public OneArticolo() {
			titolo="";
			testo="";
			occhiello="";
			sottotitolo="";
			firma="";
			id = "";
		}
	}

	/**
	 * Null until LeggiGeometrie runs; after that it holds the geometries in reverse XML order.
	 */
	public Vector<Geometria> geometrie;
	public String nomeFile;
	public String pathPreview;
	public String absPDF = "";
	private String sezione;
	/**
	 * The 32-character lowercase hex MD5 that CreaPwd derives during SalvaPDF; passed to the
	 * render service with absPDF.
	 */
	public String pwd;
	private boolean prima_sezione = false;
	private String pdf = "";
	private int nPagina;
	public double vWidth;
	public double vHeight;
	public String xml;
	public String preview;
	public String nomeFile_low;

	/**
	 * The pgnum, vWidth and vHeight attributes and the pdf and thumb elements are required: a
	 * missing element throws NullPointerException and a non-numeric attribute throws
	 * NumberFormatException. The xml and sezione elements are optional and leave their fields
	 * null.
	 */
	public Pagina(Node nodo) { 
		Element elNodo = (Element) nodo;
		nPagina = Integer.parseInt(elNodo.getAttribute("pgnum"));
		pdf = ((Element) elNodo.getElementsByTagName("pdf").item(0)).getTextContent();
		if(((Element) elNodo.getElementsByTagName("xml").item(0))!=null)
			xml = ((Element) elNodo.getElementsByTagName("xml").item(0)).getTextContent();
		if(((Element) elNodo.getElementsByTagName("sezione").item(0))!=null)
			sezione = ((Element) elNodo.getElementsByTagName("sezione").item(0)).getTextContent();
		preview = ((Element) elNodo.getElementsByTagName("thumb").item(0)).getTextContent();
		vWidth = Double.parseDouble(elNodo.getAttribute("vWidth"));
		vHeight = Double.parseDouble(elNodo.getAttribute("vHeight"));
	}

	public int getnPagina() {
		return nPagina;
	}

	public String getSezione() {
		return sezione;
	}

	public void setPrima_sezione(boolean prima_sezione) {
		this.prima_sezione = prima_sezione;
	}

	public boolean isPrima_sezione() {
		return prima_sezione;
	}

	public boolean SalvaPDF(Activity activity, boolean salvaPDF) {

		String URL;

		String srcDirIssue = Timone.getFolder();

		File dirIssue = new File(srcDirIssue);
		if (!dirIssue.exists())
			dirIssue.mkdirs();

		// The name comes from Utility.creaNomeFile applied to, for page 12, "12.pdf", and the
		// extension is appended again afterwards.
		String pathfile = srcDirIssue + "/" + Utility.creaNomeFile(getnPagina() + ".pdf") + ".pdf";

		pathPreview = srcDirIssue + "/" + Utility.creaNomeFile(getnPagina() + ".jpg") + ".jpg";

		absPDF = pathfile;

		String[] nomi_p = pdf.split("/");
		// For pdf "a/b/page_012.pdf" the last segment "page_012.pdf" gives nome_p "page_012";
		// replace strips every ".pdf" occurrence, not only a trailing one.
		String nome_p = nomi_p[nomi_p.length - 1].replace(".pdf", "");

		String pwd_p = nome_p + "_" + Config.DEPLOY_SECRET;
		String uuid = UUIDHandler.getIdentifier(activity);
		String encodedPath = "";
		try {
			// If UTF-8 encoding fails, encodedPath stays "" and the per-device URL gets an empty
			// segment.
			encodedPath = URLEncoder.encode(Utility.md5(uuid + "/" + Config.SECRET_PDF + "/" + pdf), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// An issue folder whose path contains "LGO" fetches straight from the deploy URL; any
		// other folder uses BASE_URL plus the device uuid and the encoded hash.
		if (srcDirIssue.contains("LGO")) {
			URL = Config.URL_DEPLOY + pdf;
		} else
			URL = Config.BASE_URL + uuid + "/" + encodedPath + "/" + pdf;

		nomeFile = nome_p;
		CreaPwd(pwd_p);
		// With salvaPDF false the paths, nomeFile and pwd are still set and the result is true
		// with no download.
		if (salvaPDF)
			return CreaFile(pathfile, URL, activity);
		else
			return true;
	}

	public boolean esistePDF() {
		File fpdf = new File(absPDF);

		// A zero-length file counts as absent, so an empty leftover file is reported as missing.
		return (fpdf.exists() && fpdf.length() > 0);
	}
	public boolean esisteLOW() {
		File fpdf = new File(Timone.getFolder()+"IMG/"+nomeFile_low+".jpg");

		return (fpdf.exists() && fpdf.length() > 0);
	}
	public boolean esistePreview() {
		File prv = new File(pathPreview);

		return (prv.exists() && prv.length() > 0);
	}

	private void CreaPwd(String password) {

		try {
			MessageDigest m;

			m = MessageDigest.getInstance("MD5");

			m.reset();
			m.update(password.getBytes());
			byte[] digest = m.digest();
			// Signum 1 keeps the value positive so toString(16) gives no minus sign; leading zero
			// bytes vanish, e.g. a digest starting 0x0a yields text starting "a".
			BigInteger bigInt = new BigInteger(1, digest);
			password = bigInt.toString(16);

			// Now we need to zero pad it if you actually want the full 32 chars.
			while (password.length() < 32) {
				password = "0" + password;
			}

		} catch (NoSuchAlgorithmException e) {
			// If MD5 is unavailable, pwd receives the unhashed input string.
			e.printStackTrace();
		}
		pwd = password;
	}

	/**
	 * Returns null when the image file is absent, decoding fails or memory runs out.
	 */
	public synchronized Bitmap getBitmap() {
		Bitmap bmp = null;
		try{
			try {
				File immagine = new File(Timone.getFolder()+"/IMG/"+nomeFile_low+".jpg");
				if(immagine.exists())
					bmp = BitmapFactory.decodeFile(immagine.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}catch (OutOfMemoryError  e) {
			e.printStackTrace();
			
		}
		return bmp;
	}

	/**
	 * rect is the wanted region and rectImage the full page, both in unzoomed pixels; the service
	 * receives the full size, the region's offset and its size, all multiplied by zoom.
	 */
	public synchronized Bitmap getBitmap(Rect rect, float zoom, Rect rectImage) {


		Bitmap bmp = null;
		try{
			try {
				// caps the rendered height at 6000 px
				if (rectImage.height()* zoom  >FlipConfig.MAX_HEIGHT_PATCH) {
					// The reduced zoom is used for both the page size and the region below, so the
					// region stays aligned with the smaller page.
					zoom = (float) FlipConfig.MAX_HEIGHT_PATCH /rectImage.height();

				}


				// Without a local PDF or a bound render service the method returns null.
				if (new File(absPDF).exists() && RenderService.mIRemoteService != null){

					// From API level 14 the service returns the bitmap; on older levels it writes
					// an image under IMG/ and returns its path, which is decoded here.
					if(Build.VERSION.SDK_INT>= 14)
						bmp = RenderService.mIRemoteService.getImage(1, absPDF, pwd, (int) (rectImage.width() * zoom),(int) (rectImage.height() *  zoom), (int) (rect.left * zoom), (int)( rect.top * zoom), (int) (rect.width() * zoom), (int)( rect.height()*zoom));

					else{
						String pathFile = RenderService.mIRemoteService.getImageS(1, Timone.getFolder()+"IMG/", absPDF, pwd, (int) (rectImage.width() * zoom),(int) (rectImage.height() *  zoom), (int) (rect.left * zoom), (int)( rect.top * zoom), (int) (rect.width() * zoom), (int)( rect.height()*zoom));

						bmp = BitmapFactory.decodeFile(pathFile);
					}
				}
			} catch (Exception e) {
				// Any exception ends with a null result.
				e.toString();
			}
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bmp;
	}

	private boolean CreaFile(String dest, String URL, Activity activity) {

		File filePDF = new File(dest);

		// An existing file, even an empty one, skips the download; a URL not starting with "http"
		// gets URL_DEPLOY prepended.
		if (!filePDF.exists())
			if(URL.startsWith("http"))
				return Utility.download(URL, dest, activity, activity.getPackageName());
			else return Utility.download(Config.URL_DEPLOY +URL, dest, activity, activity.getPackageName());
		else
			return true;
	}

	/**
	 * Returns the first geometry whose rectangle contains the point truncated to int; because
	 * LeggiGeometrie reverses the list, the last matching Lista in the XML wins when rectangles
	 * overlap.
	 */
	public Geometria CercaGeometria(float x, float y, ZoomLayout fp) {
		
		if(geometrie!=null){
			for(Geometria g : geometrie){
				if(g!=null){
					if(g.getRect()!=null && g.getRect().contains((int)x,(int) y))
						return g;
				} 
			}
			return null;
		}else
			return null;
	}

	/**
	 * If the file is missing, scarica=true downloads it from URL_DEPLOY + xml and caches it. With
	 * scarica=false the method returns null instead. On an IOException the non-existent file is
	 * still returned.
	 */
	public File getXMLGeometrie(boolean scarica) {
		// Same cache path that esisteXMLGeometrie and LeggiArticolo use.
		File paginaXML = new File(Timone.getFolder() + "/" + nPagina + ".xml");

		try {
			if (!paginaXML.exists())
				if(scarica) {
					String xmlText = Timone.getXMl(Config.URL_DEPLOY + xml);

					BufferedWriter writer = new BufferedWriter(new FileWriter(paginaXML));
					try {
						writer.write(xmlText);
					} finally {
						writer.close();
					}
				}else
					paginaXML=null;
		} catch (IOException e) {
			// Removing the file means a later call, or esisteXMLGeometrie, sees it as missing.
			paginaXML.delete();
			e.printStackTrace();
		}
		return paginaXML;

	}
	public boolean esisteXMLGeometrie() {
		File fileXML = new File(Timone.getFolder()+"/"+nPagina+".xml");
		return fileXML.exists();
	}

	// factory that does not load external entities from the downloaded XML
	private static DocumentBuilderFactory nuovaFactory() {
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		try {
			// If the parser rejects a feature the factory is returned with whatever settings were
			// applied before the exception.
			dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		return dbfac;
	}

	public void LeggiGeometrie() {
		// Reset first, so after any call geometrie is at worst empty, never null.
		geometrie = new Vector<Geometria>();
		// False only reads the cache; the XML must have been downloaded earlier with
		// getXMLGeometrie(true).
		File paginaXML = getXMLGeometrie(false);
		if(paginaXML!=null){
			if(paginaXML.exists() && paginaXML.length()>0){

				DocumentBuilderFactory dbfac = nuovaFactory();

				DocumentBuilder docBuilder;
				try {
					docBuilder = dbfac.newDocumentBuilder();
					Document doc = null;
					doc = docBuilder.parse(paginaXML);
					try{
						NodeList listGeometrie = doc.getElementsByTagName("Lista");
						NodeList articoli = doc.getElementsByTagName("Articolo");
						for (int i = 0; i < listGeometrie.getLength(); i++) {

							// Each Lista element is parsed together with the page's full Articolo
							// list.
							Geometria g = Geometria.ParseGeometria((Element) listGeometrie.item(i), articoli);
							geometrie.add(g);
						}
						Collections.reverse(geometrie);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Returns the first Articolo whose id equals IDArt, or null when the cache is absent, no id
	 * matches or parsing fails. Each field joins the text of every descendant element with that
	 * tag, each followed by a space: two Testo elements "A" and "B" give "A B ".
	 */
	public OneArticolo LeggiArticolo(String IDArt) {
		File paginaXML = getXMLGeometrie(false);
		if(paginaXML!=null){
			DocumentBuilderFactory dbfac = nuovaFactory();
			DocumentBuilder docBuilder;

			try {
				docBuilder = dbfac.newDocumentBuilder();
				Document doc = docBuilder.parse(new File (Timone.getFolder()+"/"+nPagina+".xml"));
				NodeList listPagine = doc.getElementsByTagName("Articolo");
				for (int i = 0; i < listPagine.getLength(); i++) {
					Element elNodo = (Element) listPagine.item(i);
					if(elNodo.getAttribute("id").equals(IDArt)){
						OneArticolo oneArt = new OneArticolo();
						oneArt.id = elNodo.getAttribute("id");
						if(elNodo.getElementsByTagName("Testo")!= null && elNodo.getElementsByTagName("Testo").getLength()>0){
							NodeList testi = elNodo.getElementsByTagName("Testo");
							for(int contTesto = 0; contTesto < testi.getLength(); contTesto ++)
								oneArt.testo=oneArt.testo + elNodo.getElementsByTagName("Testo").item(contTesto).getTextContent()+" ";
						}
						if(elNodo.getElementsByTagName("Titolo")!= null && elNodo.getElementsByTagName("Titolo").getLength()>0){
							NodeList testi = elNodo.getElementsByTagName("Titolo");
							for(int contTesto = 0; contTesto < testi.getLength(); contTesto ++)
								oneArt.titolo=oneArt.titolo + elNodo.getElementsByTagName("Titolo").item(contTesto).getTextContent()+" ";
						}
						if(elNodo.getElementsByTagName("Occhiello")!= null && elNodo.getElementsByTagName("Occhiello").getLength()>0){
							NodeList testi = elNodo.getElementsByTagName("Occhiello");
							for(int contTesto = 0; contTesto < testi.getLength(); contTesto ++)
								oneArt.occhiello=oneArt.occhiello + elNodo.getElementsByTagName("Occhiello").item(contTesto).getTextContent()+" ";
						}
						if(elNodo.getElementsByTagName("Sottotitolo")!= null && elNodo.getElementsByTagName("Sottotitolo").getLength()>0){
							NodeList testi = elNodo.getElementsByTagName("Sottotitolo");
							for(int contTesto = 0; contTesto < testi.getLength(); contTesto ++)
								oneArt.sottotitolo=oneArt.sottotitolo + elNodo.getElementsByTagName("Sottotitolo").item(contTesto).getTextContent()+" ";
						}
						if(elNodo.getElementsByTagName("Firma")!= null && elNodo.getElementsByTagName("Firma").getLength()>0){
							NodeList testi = elNodo.getElementsByTagName("Firma");
							for(int contTesto = 0; contTesto < testi.getLength(); contTesto ++)
								oneArt.firma=oneArt.firma + elNodo.getElementsByTagName("Firma").item(contTesto).getTextContent()+" ";
						}
						return oneArt;
					}
				}
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
