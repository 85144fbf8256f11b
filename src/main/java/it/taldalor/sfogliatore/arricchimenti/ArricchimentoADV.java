/*
 * Parses an XML string into per-page lists of advertising enrichments, each with a rectangle
 * (height, width, top, left), a target url, an in_place value and a type string. The static parser
 * builds a DOM parser with external entities, DTD loading and XInclude switched off. It then walks
 * the "pagina" elements under the first "plussigns" element and fills a Hashtable keyed by each
 * page's pgnum attribute. Null or empty input returns an empty table. Malformed XML or a missing
 * required element or attribute surfaces as an exception to the caller.
 */
package it.taldalor.sfogliatore.arricchimenti;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ArricchimentoADV implements Serializable{
	private static final long serialVersionUID = 6344428613598367785L;
	/**
	 * When the matching attribute is absent, height and width default to 1.0 and top and left
	 * default to 0.
	 */
	public double height;
	public double width;
	public double top;
	public double left;
	public String url;
	/**
	 * Stays at the int default 0 when the element has no in_place attribute.
	 */
	public int in_place;
	public String tipo;
	
	/**
	 * Returns a map from page number to that page's enrichments, kept in document order. A
	 * repeated pgnum overwrites the earlier page's list, because put replaces it. Example:
	 * <plussigns><pagina pgnum="3"><ps tipo="x"><elem url="u"/></ps></pagina></plussigns> gives
	 * {3: [one item with height 1.0, width 1.0, top 0, left 0, in_place 0, tipo "x", url "u"]}.
	 */
	public static Hashtable<Integer, LinkedList<ArricchimentoADV>> parseArricchimentiADV(String str_xml) throws SAXException, IOException, ParserConfigurationException{
		Hashtable<Integer, LinkedList<ArricchimentoADV>> arricchimenti_adv = new Hashtable<Integer, LinkedList<ArricchimentoADV>>();
		if(str_xml != null && !str_xml.equals("")){
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			// These options are set on the factory before the builder is created. Options this
			// parser does not support are skipped instead of aborting the parse.
			setFeatureIfSupported(dbfac, "http://xml.org/sax/features/external-general-entities", false);
			setFeatureIfSupported(dbfac, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeatureIfSupported(dbfac, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbfac.setXIncludeAware(false);
			dbfac.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.parse(new InputSource(new StringReader(str_xml)));
			// Only the first plussigns element is read; if there is none, item(0) is null and the
			// chained call throws NullPointerException. getElementsByTagName matches descendants
			// at any depth, not only direct children.
			NodeList pagine = ((Element)doc.getElementsByTagName("plussigns").item(0)).getElementsByTagName("pagina");
			for(int i = 0; i < pagine.getLength(); i++){
				LinkedList<ArricchimentoADV> arricchimenti_pagina = new LinkedList<ArricchimentoADV>(); 
				Element pagina = (Element) pagine.item(i);
				// A missing pgnum attribute reads as "", and Integer.parseInt then throws
				// NumberFormatException.
				int page_number = Integer.parseInt(pagina.getAttribute("pgnum"));
				
				NodeList nodeArricchimenti = pagina.getElementsByTagName("ps");
				for(int j = 0; j < nodeArricchimenti.getLength(); j++){
					Element eleArricchimento = (Element) nodeArricchimenti.item(j);
					ArricchimentoADV arricchimento = new ArricchimentoADV();
					if(eleArricchimento.hasAttribute("height"))
						arricchimento.height = Double.parseDouble(eleArricchimento.getAttribute("height"));
					else
						arricchimento.height = 1.0; //Default height
					
					if(eleArricchimento.hasAttribute("width"))
						arricchimento.width = Double.parseDouble(eleArricchimento.getAttribute("width"));
					else
						arricchimento.width = 1.0; //Default width
					
					if(eleArricchimento.hasAttribute("top"))
						arricchimento.top = Double.parseDouble(eleArricchimento.getAttribute("top"));
					else
						arricchimento.top = 0; //Default
					
					if(eleArricchimento.hasAttribute("left"))
						arricchimento.left = Double.parseDouble(eleArricchimento.getAttribute("left"));
					else
						arricchimento.left = 0; //Default
					
					if(eleArricchimento.hasAttribute("in_place"))
						arricchimento.in_place = Integer.parseInt(eleArricchimento.getAttribute("in_place"));
					
					// getAttribute returns "" rather than null when tipo is absent.
					arricchimento.tipo = eleArricchimento.getAttribute("tipo");
					// The url comes from the first descendant elem element; a ps without one makes
					// item(0) null and throws NullPointerException.
					arricchimento.url = ((Element) eleArricchimento.getElementsByTagName("elem").item(0)).getAttribute("url");
					
					arricchimenti_pagina.add(arricchimento);
				}
				
				arricchimenti_adv.put(page_number, arricchimenti_pagina);
			}
			
			return arricchimenti_adv;
		}else
			return arricchimenti_adv;
	}
	
	/**
	 * Applies one parser feature and ignores ParserConfigurationException, so a feature this
	 * implementation lacks does not stop parsing.
	 */
	private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value){
		try{
			factory.setFeature(feature, value);
		}catch(ParserConfigurationException e){
			// feature not available in this parser implementation
		}
	}
}
