/*
 * Parses an XML string with the default DOM parser and returns its root element. Parser and I/O
 * errors go to the caller.
 */
package it.taldalor.taldalor.utility;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtility
{

	/**
	 * Elemento radice del documento XML contenuto nella stringa.
	 */
	public static Element getRootElement(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		// Each call uses a new factory with default settings.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)))
				.getDocumentElement();
	}

}
