package it.taldalor.sfogliatore.timone.arricchimenti;

import org.w3c.dom.Element;

public class ArricchimentoLink extends Arrichimento {

		private String url = ""; 
		private boolean tipo_pagina = false;
		private int nPagina = 0;
		
		public int getnPagina() {
			return nPagina;
		}

		public boolean isTipo_pagina() {
			return tipo_pagina;
		}

		public String getUrl() {
			return url;
		}

		public ArricchimentoLink(Element element, int pagina) {
			super(element, pagina);
			url = ((Element)element.getElementsByTagName("elem").item(0)).getAttribute("url");
			tipo_pagina = url.startsWith("page://?");
			if(tipo_pagina){
				String str_npagina = url.replace("page://?", "");
				try {
					// A non-numeric remainder is only logged, leaving nPagina at 0 while
					// tipo_pagina stays true.
					nPagina = Integer.parseInt(str_npagina);
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			}
		}
		
	}
