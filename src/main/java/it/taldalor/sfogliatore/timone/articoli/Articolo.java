/*
 * Builds an article from one DOM element, gathering the text of each descendant element of a given
 * tag into its own list and each Foto descendant into a Foto holding that element's text and its
 * nome attribute. The constructor fills every list once through parseNode. After that the class
 * only reads the lists, either handing them out through the list getters or joining them into one
 * string through the single-value getters. The getters return the object's own lists, so a caller
 * that changes one changes what later reads see.
 */
package it.taldalor.sfogliatore.timone.articoli;

import java.io.Serializable;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Articolo implements Serializable{

	private String id;
	private LinkedList<String> titoli;
	private LinkedList<String> testi;
	private LinkedList<String> sottotitoli;
	private LinkedList<String> firme;
	private LinkedList<String> occhielli;
	private LinkedList<Foto> fotos;
	private LinkedList<String> chiaves;

	public Articolo(Element ele_articolo) {
		this.id = ele_articolo.getAttribute("id");

		titoli = new LinkedList<String>();
		testi = new LinkedList<String>();
		sottotitoli = new LinkedList<String>();
		firme = new LinkedList<String>();
		occhielli = new LinkedList<String>();
		this.fotos = new LinkedList<Foto>();
		chiaves = new LinkedList<String>();

		parseNode(ele_articolo, titoli, "Titolo");
		parseNode(ele_articolo, testi, "Testi");
		parseNode(ele_articolo, sottotitoli, "Sottotitolo");
		parseNode(ele_articolo, firme, "Firma");
		parseNode(ele_articolo, occhielli, "Occhiello");
		parseNode(ele_articolo, chiaves, "PChiave");

		// getElementsByTagName matches descendants at any depth, so a Foto nested inside another
		// tag is collected too.
		NodeList fotos = ele_articolo.getElementsByTagName("Foto");
		if (fotos != null) {
			for (int i = 0; i < fotos.getLength(); i++) {
				Element element = (Element) fotos.item(i);

				Foto foto = new Foto();
				// The whole text of the element, including the text of any child elements, becomes
				// the description.
				foto.descrizione = element.getTextContent();
				foto.url = element.getAttribute("nome");
				this.fotos.add(foto);
			}
		}
	}

	// Utility del costruttore

	private void parseNode(Element ele_articolo, LinkedList<String> node,
			String nome_nodo) {
		// Matches descendants at any depth in document order. When no element has the tag, the
		// target list stays empty.
		NodeList titoli = ele_articolo.getElementsByTagName(nome_nodo);
		if (titoli != null) {
			for (int i = 0; i < titoli.getLength(); i++) {
				node.add(titoli.item(i).getTextContent());
			}
		}
	}

	public String getId() {
		return this.id;
	}

	public LinkedList<String> getChiaves() {
		return this.chiaves;
	}

	public LinkedList<Foto> getFotos() {
		return fotos;
	}

	public LinkedList<String> getSottotitoli() {
		return sottotitoli;
	}

	public String getSottotitolo() {
		// Each part is prefixed with a space, so ["A", "B"] gives " A B" and an empty list gives
		// "". getTesto, getFirma, getOcchiello and getTitolo join their lists the same way.
		String str_testo = "";

		if (testi != null) {
			for (String testo : this.getSottotitoli()) {
				str_testo = str_testo + " " + testo;
			}

			return str_testo;
		}
		return str_testo;
	}

	public LinkedList<String> getTesti() {
		return testi;
	}

	public String getTesto() {
		String str_testo = "";

		if (testi != null) {
			for (String testo : this.getTesti()) {
				str_testo = str_testo + " " + testo;
			}

			return str_testo;
		}
		return str_testo;
	}

	public LinkedList<String> getTitoli() {
		return this.titoli;
	}

	public LinkedList<String> getFirme() {
		return firme;
	}

	public LinkedList<String> getOcchielli() {
		return occhielli;
	}

	public String getFirma() {
		String str_testo = "";

		if (testi != null) {
			for (String testo : this.getFirme()) {
				str_testo = str_testo + " " + testo;
			}

			return str_testo;
		}
		return str_testo;
	}

	public String getOcchiello() {
		String str_testo = "";

		if (testi != null) {
			for (String testo : this.getOcchielli()) {
				str_testo = str_testo + " " + testo;
			}

			return str_testo;
		}
		return str_testo;
	}

	public String getTitolo() {
		String str_testo = "";

		if (testi != null) {
			for (String testo : this.getTitoli()) {
				str_testo = str_testo + " " + testo;
			}

			return str_testo;
		}
		return str_testo;
	}

	@Override
	public String toString() {
		// With titles "A" and "B" the result is "ARTICOLO - Titolo: A B". The trim drops the space
		// after the last title, and with no titles it leaves "ARTICOLO - Titolo:".
		String str_articolo = "ARTICOLO ";

		str_articolo += "- Titolo: ";
		for (String titolo : this.titoli) {
			str_articolo += titolo + " ";
		}

		return str_articolo.trim();
	}

	/**
	 * Articolo's constructor writes these private fields directly, and Foto has no setters.
	 */
	public static class Foto implements Serializable {

		private String descrizione;
		private String url;

		public String getDescrizione() {
			return descrizione;
		}

		public String getUrl() {
			return url;
		}
	}
}
