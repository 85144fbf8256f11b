/*
 * Reads an XML file from a path into a DOM document, walks its "issues" elements and returns an
 * ArrayList of Arretrato.
 */
package it.solsaren.models;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Arretrato
{
	private String testata;
	private String testata_descrizione;
	private String edizione;
	private String edizione_descrizione;
	private String edizione_id;
	private String issue;
	private String issue_descrizione;
	private String totissues;
	private String ordine;

	/**
	 * A parser setup, XML syntax or file read error only prints its stack trace; the method then
	 * returns the list it holds instead of throwing, so a caller cannot tell a failed read from an
	 * empty one.
	 */
	public static ArrayList<Arretrato> parse(String pathArretrati)
	{
		DocumentBuilder db;
		ArrayList<Arretrato> arretrati = new ArrayList<Arretrato>();
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// no DOCTYPE and no entity expansion, so external entities are never resolved
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(new File(pathArretrati));
			// getElementsByTagName matches "issues" elements at any depth of the document, in
			// document order.
			NodeList node_issues = doc.getElementsByTagName("issues");
			for (int i_issue = 0; i_issue < node_issues.getLength(); i_issue++)
			{
				Arretrato arretrato = new Arretrato();
				Element elm = (Element)node_issues.item(i_issue);
				elm.getAttribute("testata");
			}
		}
		catch (ParserConfigurationException ex)
		{
			ex.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return arretrati;
	}
}
