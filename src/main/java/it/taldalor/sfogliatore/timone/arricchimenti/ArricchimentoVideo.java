/*
 * Builds a video enrichment from an optional URLSourceMedia text, an optional titolo text and the
 * url attribute of the first elem descendant. The fields start as empty strings, so any part
 * missing from the XML leaves its getter returning "" rather than null.
 */
package it.taldalor.sfogliatore.timone.arricchimenti;

import org.w3c.dom.Element;

public class ArricchimentoVideo extends Arrichimento {
		public String getURL() {
			return mURL;
		}

		public String getURLSourceMedia() {
			return mURLSourceMedia;
		}

		public String getTitolo() {
			return titolo;
		}

		private String mURLSourceMedia = "";
		private String mURL = "";
		private String titolo = "";
		
		public ArricchimentoVideo(Element element, int pagina) {
			super(element, pagina);
			if(element == null){
				return;
			}
			if(element.getElementsByTagName("URLSourceMedia")!=null 
					&& element.getElementsByTagName("URLSourceMedia").getLength()>0){
				mURLSourceMedia = element.getElementsByTagName("URLSourceMedia").item(0).getTextContent();
			}
			if(element.getElementsByTagName("titolo") != null && 
				element.getElementsByTagName("titolo").getLength()>0){
				titolo = element.getElementsByTagName("titolo").item(0)
						.getTextContent();
			}
			// item(0) returns null when no elem exists, so the cast is harmless and mURL keeps its
			// empty default.
			Element ele_video = (Element)element.getElementsByTagName("elem").item(0);
			if(ele_video!=null)
				mURL = ele_video.getAttribute("url");
		}
		
	}
