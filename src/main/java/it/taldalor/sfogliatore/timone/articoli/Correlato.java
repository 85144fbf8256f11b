/*
 * Turns an XML string into related-news items, one per News element. Each item holds the text of
 * its Sezione, Titolo, Testo and Data children and the url text under its image, imageh and imagem
 * children. parseCorrelati creates the objects and writes their private fields, and the class
 * exposes only getters. Parse and read errors are printed, not rethrown, so callers get a list
 * that may be empty or shorter than the number of News elements.
 */
package it.taldalor.sfogliatore.timone.articoli;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Correlato implements Serializable {

	private static final String TAG = "Correlato";
	private String sezione;
	private String titolo;
	private String testo;
	private String image;
	private String imageh;
	private String imagem;
	private String data;

	public String getData() {
		return this.data;
	}

	public String getImage() {
		return this.image;
	}

	public String getImageh() {
		return this.imageh;
	}

	public String getImagem() {
		return this.imagem;
	}

	public String getSezione() {
		return this.sezione;
	}

	public String getTesto() {
		return this.testo;
	}

	public String getTitolo() {
		return this.titolo;
	}

	public static LinkedList<Correlato> parseCorrelati(String xml_correlati) {
		LinkedList<Correlato> correlati = new LinkedList<Correlato>();

		/* Creo la factory dei parser XML */
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();

		/* Disabilito le entità esterne, dove il parser lo consente */
		String[] entityFeatures = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities" };
		// A parser that does not recognise a feature throws ParserConfigurationException. It is
		// ignored for that feature only, so the other feature is still tried and parsing
		// continues.
		for (String feature : entityFeatures) {
			try {
				dbfac.setFeature(feature, false);
			} catch (ParserConfigurationException ignored) {
				// feature non supportata da questo parser
			}
		}

		/* Creo un documento basato sulla struttura XML */
		Document document;

		try {
			/* Creo il parserXML */
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			// The string is encoded as UTF-8 bytes before parsing. A null xml_correlati throws
			// NullPointerException here, and none of the catch clauses below handle it.
			InputSource is = new InputSource(new ByteArrayInputStream(
					xml_correlati.getBytes("UTF-8")));

			/* Effettuo il parserXML del file */
			document = docBuilder.parse(is);

			try {
				/* Ottengo la lista dei correlati */
				NodeList list_correlati = document
						.getElementsByTagName("News");

				if (list_correlati != null) {

					/* Ciclo per ogni correlato */
					for (int i = 0; i < list_correlati.getLength(); i++) {
						// Recupero gli attributi dell'elemento
						Element ele_correlato = (Element) list_correlati
								.item(i);

						// Each field reads only the first matching descendant. If one is missing,
						// item(0) returns null and the next call throws; the inner catch prints
						// it, and the items already added are returned. For example, a failure on
						// the third News yields a list of two.
						Correlato correlato = new Correlato();
						correlato.sezione = ele_correlato
								.getElementsByTagName("Sezione").item(0)
								.getTextContent();
						correlato.titolo = ele_correlato
								.getElementsByTagName("Titolo").item(0)
								.getTextContent();
						correlato.testo = ele_correlato
								.getElementsByTagName("Testo").item(0)
								.getTextContent();
						// The first image element is searched for its first url descendant, and
						// that url's text is stored.
						correlato.image = ((Element) ele_correlato
								.getElementsByTagName("image").item(0))
								.getElementsByTagName("url").item(0)
								.getTextContent();
						correlato.imageh = ((Element) ele_correlato
								.getElementsByTagName("imageh").item(0))
								.getElementsByTagName("url").item(0)
								.getTextContent();
						correlato.imagem = ((Element) ele_correlato
								.getElementsByTagName("imagem").item(0))
								.getElementsByTagName("url").item(0)
								.getTextContent();
						correlato.data = ele_correlato
								.getElementsByTagName("Data").item(0)
								.getTextContent();

						correlati.add(correlato);
					}
					return correlati;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return correlati;
	}
}
