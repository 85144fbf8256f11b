/*
 * Loads page enrichments (video, link and gallery hotspots) from the XML file at
 * Timone.pathArrichimenti into a table keyed by page number, and getArricchimento picks each
 * entry's subclass from its tipo attribute. The other static methods read that table through the
 * static Sfogliatore.timone.arrichimenti. ridimensionaArricchimenti turns each entry's fractional
 * bounds into pixels; disegnaArrichimenti then draws a square icon centred in that area and stores
 * its screen rectangle in selezione. cercaArricchimento and checkClick hit-test taps against that
 * rectangle, so resizing and drawing must run before taps can match the drawn icon.
 */
package it.taldalor.sfogliatore.timone.arricchimenti;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.arricchimenti.Gallery;
import it.taldalor.sfogliatore.arricchimenti.Link;
import it.taldalor.sfogliatore.arricchimenti.Video;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.timone.pagine.SerializableRect;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Arrichimento implements Serializable {
	private static final long serialVersionUID = 1018438150396911400L;
	private static final String TAG = "Arricchimento";

	public static final String VIDEO = "psvideo";
	public static final String LINK = "pslink";
	public static final String FOTO = "psgallery";
	
	public int npagina = -1;
	
	public String tipo;
	/**
	 * top, left, sw and sh are fractions of the page size read from the XML, and are multiplied by
	 * the page's pixel size on resize.
	 */
	public double top;
	public double left;
	public double sw;
	public double sh;
	
	/**
	 * Pixel position and size relative to the page origin, set by ridimensionaArricchimenti and
	 * truncated to whole pixels although stored as double.
	 */
	public double x;
	public double y;
	public double w;
	public double h;
	
	/**
	 * Screen rectangle of the drawn icon, written by disegnaArrichimenti and read by the tap
	 * hit-tests.
	 */
	public SerializableRect selezione = null;

	/**
	 * Each of top, left, width and height must parse as a number, or Double.parseDouble throws
	 * NumberFormatException.
	 */
	public Arrichimento(Element element, int pagina) {
		selezione = new SerializableRect();
		top =  Double.parseDouble(element.getAttribute("top"));
		left = Double.parseDouble(element.getAttribute("left"));
		sw = Double.parseDouble(element.getAttribute("width"));
		sh = Double.parseDouble(element.getAttribute("height"));
		npagina = pagina;
		tipo = element.getAttribute("tipo");
	}
	
	/**
	 * A base instance is built only to read tipo, then rebuilt as the matching subclass. An
	 * unknown tipo returns the base instance, for which getBitmap yields no icon.
	 */
	public static Arrichimento getArricchimento(Element element, int pagina){
		Arrichimento arrichimento = new Arrichimento(element, pagina);
		if(arrichimento.tipo.equals(VIDEO)){
			arrichimento = new ArricchimentoVideo(element, pagina);
		} else if(arrichimento.tipo.equals(LINK)){
			arrichimento = new ArricchimentoLink(element, pagina);
		} else if(arrichimento.tipo.equals(FOTO)){
			arrichimento = new ArricchimentoFoto(element, pagina);
		}
		return arrichimento;
	}

	/**
	 * The icon bitmap is decoded from resources on every call, and the result is null for any tipo
	 * other than the three known ones.
	 */
	public Bitmap getBitmap(Sfogliatore sfogliatore){
		Bitmap b = null;
		if(tipo.equals(FOTO)){
			b = BitmapFactory.decodeResource(sfogliatore.getResources(), R.drawable.arricchimenti_foto);
		} else if(tipo.equals(VIDEO)){
			b = BitmapFactory.decodeResource(sfogliatore.getResources(), R.drawable.arricchimenti_video);
		} else if(tipo.equals(LINK)){
			b = BitmapFactory.decodeResource(sfogliatore.getResources(), R.drawable.arricchimenti_link);
		}
		return b;
	}

	/**
	 * Returns null when the file is missing or parsing fails. Otherwise, every pagina element maps
	 * its pgnum to its ps entries, and a repeated pgnum replaces the earlier list.
	 */
	public static Hashtable<Integer, ArrayList<Arrichimento>> caricaArrichimenti() {
		File xmlArrichimenti = new File(Timone.pathArrichimenti);
		if (xmlArrichimenti.exists()) {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			Hashtable<Integer, ArrayList<Arrichimento>> arrichimenti = new Hashtable<Integer, ArrayList<Arrichimento>>();

			try {
				DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
				Document doc = docBuilder.parse(new File(Timone.pathArrichimenti));
				NodeList arricchimenti_pagina = doc.getElementsByTagName("pagina");
				for (int p = 0; p < arricchimenti_pagina.getLength(); p++) {
					ArrayList<Arrichimento> listaArrichimenti = new ArrayList<Arrichimento>();
					Element ele_pagina = (Element) arricchimenti_pagina.item(p);
					// getElementsByTagName searches all descendants, so ps elements nested at any
					// depth under this pagina are included.
					NodeList arricchimento_pagina = ele_pagina.getElementsByTagName("ps");
					String pg_num = ele_pagina.getAttribute("pgnum");
					for (int n = 0; n < arricchimento_pagina.getLength(); n++) {
						Element ele_arricchimento = (Element) arricchimento_pagina.item(n);
						Arrichimento arrichimento = getArricchimento(ele_arricchimento, Integer.parseInt(pg_num));
						listaArrichimenti.add(arrichimento);
					}
					// A page with no ps elements still gets an empty list under its number.
					arrichimenti.put(Integer.parseInt(pg_num), listaArrichimenti);
				}
				return arrichimenti;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Scales each entry of page nPagina by the page size. For example, dimX 800 with left 0.25 and
	 * sw 0.5 gives x 200 and w 400.
	 */
	public static void ridimensionaArricchimenti(Sfogliatore sfogliatore,
			int nPagina, int dimX, int dimY) {
		Log.e(TAG, "ridimensionaArricchimenti larghezzaPagina: " + dimX
				+ " altezzaPagina: " + dimY + " nPagina: " + nPagina);
		if (Sfogliatore.timone.arrichimenti != null) {
			ArrayList<Arrichimento> arrichimenti = Sfogliatore.timone.arrichimenti
					.get(nPagina);
			if (arrichimenti != null) {
				for (Arrichimento arr : arrichimenti) {
					int width = (int) (dimX * arr.sw);
					int height = (int) (dimY * arr.sh);
					arr.x = (int) (arr.left * dimX);
					arr.y = (int) (arr.top * dimY);
					arr.w = width;
					arr.h = height;
				}
			}
		}
	}

	public static void disegnaArrichimenti(Sfogliatore sfogliatore,
			Point origine, int nPagina, Canvas canvas, Resources resources,
			int offset) {
		if (Sfogliatore.timone.arrichimenti != null) {
			if (Sfogliatore.timone.arrichimenti.get(nPagina) != null) {
				for (Arrichimento arr : Sfogliatore.timone.arrichimenti.get(nPagina)) {
					// width is the side of the square icon. With x 200, w 400, width 64 and
					// origine.x 10, the icon spans 378 to 442, centred on the area 210 to 610.
					int width = (int) sfogliatore.getResources().getDimension(R.dimen.arricchimenti_sfogliatore_port);
					if (Sfogliatore.adapter.isLandScape()) {
						width = (int) sfogliatore.getResources().getDimension(R.dimen.arricchimenti_sfogliatore_landscape);
					}

					// icona quadrata centrata nell'area dell'arricchimento
					arr.selezione.setmRect(
								new Rect(
									(int) ((arr.x + origine.x) + ((arr.w - width) / 2)),
									(int) ((arr.y + origine.y) + ((arr.h - width) / 2)),
									(int) ((arr.x + width + origine.x) + ((arr.w - width) / 2)),
									(int) ((arr.y + width + origine.y) + ((arr.h - width) / 2))
								)
						);
					// Debug mode also fills the full enrichment area in translucent red, to
					// compare it with the icon.
					if (ZoomLayout.GDEBUG) {
						Paint p = new Paint();
						Rect rect = new Rect((int) (arr.x + origine.x),
								(int) (arr.y + origine.y),
								(int) (arr.x + origine.x + arr.w),
								(int) (arr.y + origine.y + arr.h));
						p.setColor(Color.argb(150, 255, 0, 0));
						canvas.drawRect(rect, p);
					}
					Paint paint = new Paint();
					paint.setFilterBitmap(true);
					// A null source rectangle scales the whole bitmap into the icon rectangle; an
					// unknown tipo has no icon.
					Bitmap icona = arr.getBitmap(sfogliatore);
					if (icona != null)
						canvas.drawBitmap(icona, null, arr.selezione.getRect(), paint);
				}
			}
		}
	}

	/**
	 * The table is looked up under nPagina + 1, so a zero-based page position maps to its
	 * page-number key. The first entry in list order whose icon contains the point wins when icons
	 * overlap.
	 */
	public static Arrichimento cercaArricchimento(float x, float y, int nPagina) {
		if(Sfogliatore.timone != null && Sfogliatore.timone.arrichimenti != null){
			List<Arrichimento> listaArrichimenti = Sfogliatore.timone.arrichimenti.get(nPagina+1);
			if (listaArrichimenti != null) {
				Iterator<Arrichimento> iterator = listaArrichimenti.iterator();
				while (iterator.hasNext()) {
					Arrichimento arr = iterator.next();
					if (arr != null && arr.selezione != null
							&& arr.selezione.getRect()!=null && arr.selezione.getRect().contains((int) x, (int) y)) {
						return arr;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Unlike the hit-test, this uses nPagina directly as the key and returns the first non-null
	 * entry of that page.
	 */
	public static Arrichimento cercaArricchimento(int nPagina) {
		if(Sfogliatore.timone != null && Sfogliatore.timone.arrichimenti != null){
			Hashtable<Integer, ArrayList<Arrichimento>> arrichimenti = Sfogliatore.timone.arrichimenti;
			List<Arrichimento> listaArrichimenti = arrichimenti.get(nPagina);
			if (listaArrichimenti == null) {
				return null;
			}
			Iterator<Arrichimento> iterator = listaArrichimenti.iterator();
			while (iterator.hasNext()) {
				Arrichimento arr = iterator.next();
				if (arr != null) {
					return arr;
				}
			}
		}
		return null;
	}

	/**
	 * On a spread, a tap left of the centre belongs to the left page at position, otherwise to the
	 * right page at position + 1. Any tapped enrichment returns true, even when its tipo opens no
	 * activity.
	 */
	public static boolean checkClick(float x, float y, ZoomLayout zoom) {
		boolean found = false;
		boolean pag_sx = false;
		if(zoom.isSinglePage){
			pag_sx = true;
		} else {
			// Devo capire qual'è la pagina sotto, sinistra o destra
			if(x<zoom.centro.x){
				pag_sx = true;
			}
		}
		// position parte con 0
		Arrichimento cliccato = cercaArricchimento(x, y, (pag_sx?zoom.position:zoom.position+1));
		if(cliccato!=null){
			// Internal page links switch page directly and return before any activity starts;
			// other links fall through to the Link activity.
			if(cliccato.tipo.equals(LINK)){
				ArricchimentoLink arricchimento_link = (ArricchimentoLink)cliccato; 
				if(arricchimento_link.isTipo_pagina()){
					zoom.activity.CambiaPaginaReal(arricchimento_link.getnPagina()-1);
					return true;
				}
			}
			
			Intent intent = null;
			if(cliccato.tipo.equals(FOTO)){
				intent = new Intent(zoom.activity, Gallery.class);
			} else if(cliccato.tipo.equals(LINK)){
				intent = new Intent(zoom.activity, Link.class);
			} else if(cliccato.tipo.equals(VIDEO)){
				intent = new Intent(zoom.activity, Video.class);
			}
			if(intent!=null){
				// The whole enrichment, with its subclass fields, travels to the activity as a
				// Serializable extra.
				intent.putExtra("arricchimento", cliccato);
				zoom.activity.startActivity(intent);
			}
			found = true;
		} 
		return found;
	}

	/**
	 * Frees the native memory of the two static patch bitmaps when present, then re-enables the
	 * layout and resets the zoom to 1.0 before refreshing.
	 */
	public static void refreshZoom(ZoomLayout zoom) {
		if( ZoomLayout.patch != null ) { 
			ZoomLayout.patch.recycle( ); 
		}
		if( ZoomLayout.patch2 != null ) { 
			ZoomLayout.patch2.recycle( ); 
		}
		ZoomLayout.enable(zoom.activity,true);
		zoom.mScaleFactor = 1.0f;
		zoom.refresh();
	}
}
