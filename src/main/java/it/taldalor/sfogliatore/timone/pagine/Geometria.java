/*
 * Describes one article's box on a page. x, y, w and h come from a DOM element's attributes, while
 * the pixel values, page number, full-page flag and rectangle are set by callers. ParseGeometria
 * builds the box and links it to the first article element whose id matches. getScaleFactor then
 * derives a zoom factor from w, h, realH and the screen state, and stores it in the public
 * scaleFactor and scaleY fields.
 */
package it.taldalor.sfogliatore.timone.pagine;

import android.graphics.Rect;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.timone.articoli.Articolo;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Geometria implements Serializable {

	private static final String TAG = "Geometria";
	private String art_id;
	private double x;
	private double y;
	private double w;
	private double h;
	private int realX;
	private int realY;
	private int realW;
	public float scaleFactor;
	public boolean scaleY = false;
	private int nPagina = 0;
	private boolean fullpage = false;
	private Articolo articolo;
	private SerializableRect rect;
	private int realH;

	public Geometria() {

	}

	/**
	 * A missing or non-numeric coordinate attribute makes Double.parseDouble throw
	 * NumberFormatException. Only this constructor creates rect; with the no-arg one, getRect
	 * returns null and setRect needs this constructor.
	 */
	public Geometria(Element element) {
		this.art_id = element.getAttribute("art_id");
		this.x = Double.parseDouble(element.getAttribute("x"));
		this.y = Double.parseDouble(element.getAttribute("y"));
		this.w = Double.parseDouble(element.getAttribute("w"));
		this.h = Double.parseDouble(element.getAttribute("h"));
		rect = new SerializableRect();
	}

	/**
	 * Stores its result rather than returning it, and reads realH, so setRealH should be called
	 * first. In portrait with w 0.5 the factor is 1/0.5 - 0.1 = 1.9. If realH is 500 and
	 * screenHeight is 800, then 950 exceeds 750, so the factor becomes 1/h - 0.1 and scaleY turns
	 * true. This method never sets scaleY back to false.
	 */
	public void getScaleFactor() {
		float scaleFactor = 1.0f;
		if(Sfogliatore.adapter.isLandScape())
			scaleFactor = (float) ( 2 / this.getW() - 0.1);
		else
			scaleFactor = (float) (1 / this.getW() - 0.1);
		if(scaleFactor * this.getRealH() > Sfogliatore.screenHeight - 50)
		{
			scaleFactor = (float) (1/this.getH() - 0.1);
			this.scaleY = true;			
		}		
		this.scaleFactor = scaleFactor;
	}
	
	public void setArticolo(Articolo articolo) {
		this.articolo = articolo;
	}

	public Articolo getArticolo() {
		return this.articolo;
	}

	public void setnPagina(int nPagina) {
		this.nPagina = nPagina;
	}

	public int getnPagina() {
		return this.nPagina;
	}

	public boolean isFullpage() {
		return this.fullpage;
	}

	public void setFullpage(boolean fullpage) {
		this.fullpage = fullpage;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getW() {
		return w;
	}

	public void setW(double w) {
		this.w = w;
	}

	public double getH() {
		return h;
	}

	public void setH(double h) {
		this.h = h;
	}

	public String getArt_id() {
		return art_id;
	}

	public void setArt_id(String art_id) {
		this.art_id = art_id;
	}

	public int getRealX() {
		return realX;
	}

	public void setRealX(int realX) {
		this.realX = realX;
	}

	public int getRealY() {
		return realY;
	}

	public void setRealY(int realY) {
		this.realY = realY;
	}

	public int getRealW() {
		return realW;
	}

	public void setRealW(int realW) {
		this.realW = realW;
	}

	public int getRealH() {
		return realH;
	}

	public void setRealH(int realH) {
		this.realH = realH;
	}

	public Rect getRect() {
		return (rect != null ? rect.getRect() : null);
	}

	public void setRect(Rect rect) {
		this.rect.setmRect(rect);
	}

	public static Geometria ParseGeometria(Element element,
			NodeList nodelist_articoli) {
		Geometria geometria = new Geometria(element);
		for (int i = 0; i < nodelist_articoli.getLength(); i++) {
			// Recupero l'elemento articolo
			Element ele_articolo = (Element) nodelist_articoli.item(i);
			// Linear search in which the first matching id wins. With no match, articolo stays
			// null.
			if (ele_articolo.getAttribute("id").equals(geometria.getArt_id())) {
				geometria.setArticolo(new Articolo(ele_articolo));
				break;
			}

		}
		return geometria;
	}

}
