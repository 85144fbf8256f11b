/*
 * Builds a photo-gallery enrichment from its XML element. The base class reads the position and
 * type first. This constructor then takes the title, an optional share URL, and one Foto for each
 * descendant elem element, filled from the text of its url and descrizione children. The Foto
 * objects are appended in document order to the list returned by getImmagini.
 */
package it.taldalor.sfogliatore.timone.arricchimenti;

import java.io.Serializable;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ArricchimentoFoto extends Arrichimento {
		public LinkedList<Foto> getImmagini() {
			return immagini;
		}

		private LinkedList<Foto> immagini = new LinkedList<Foto>();
		
		public String getUrl_share() {
			return url_share;
		}

		private String titolo;
		private String url_share;
		
		public ArricchimentoFoto(Element element,
				int pagina) {
			super(element, pagina);
			titolo = element.getElementsByTagName("titolo").item(0)
					.getTextContent();
			// URLSourceMedia is optional, and url_share stays null without it, while the element
			// must contain a titolo descendant.
			if(element.getElementsByTagName("URLSourceMedia")!=null 
					&& element.getElementsByTagName("URLSourceMedia").getLength()>0){
				url_share = element.getElementsByTagName("URLSourceMedia").item(0)
				.getTextContent();
			}
			NodeList node_ele = element.getElementsByTagName("elem");
			for(int i=0;i<node_ele.getLength();i++){
				Element ele_elem = (Element) node_ele.item(i);
				Foto foto = new Foto();
				foto.url = ele_elem.getElementsByTagName("url").item(0)
						.getTextContent();
				foto.descrizione = ele_elem.getElementsByTagName("descrizione").item(0)
						.getTextContent();
				this.getImmagini().add(foto);
			}
						
		}
		
		/**
		 * Foto must be Serializable because the enclosing enrichment, including this list, is put
		 * into an Intent extra when tapped.
		 */
		public static class Foto implements Serializable{
			public String getDescrizione() {
				return descrizione;
			}

			public String getUrl() {
				return url;
			}

			private String descrizione;
			private String url;
		}

		public String getTitolo() {
			return titolo;
		}
	}
