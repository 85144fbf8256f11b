/*
 * Describes one edition with a code, a description, a testata code and a header flag. parse fills
 * only code and description from JSON, so the other two come from the setters afterwards.
 */
package it.solsaren.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Edizione implements Serializable
{
	private String codice;
	private String descrizione;
	private boolean header = false;
	private String codice_testata;

	public boolean isHeader()
	{
		return header;
	}

	public String getCodice()
	{
		return codice;
	}

	public String getDescrizione()
	{
		return descrizione;
	}

	public String getCodice_testata()
	{
		return codice_testata;
	}

	public void setCodice_testata(String codice_testata)
	{
		this.codice_testata = codice_testata;
	}

	public void setCodice(String codice)
	{
		this.codice = codice;
	}

	public void setHeader(boolean header)
	{
		this.header = header;
	}

	public void setDescrizione(String descrizione)
	{
		this.descrizione = descrizione;
	}

	/**
	 * Both keys are required: a missing one makes getString throw JSONException to the caller.
	 * header stays false and codice_testata stays null.
	 */
	public static Edizione parse(JSONObject edizione_object) throws JSONException
	{
		Edizione edizione = new Edizione();
		edizione.codice = edizione_object.getString("codice");
		edizione.descrizione = edizione_object.getString("descrizione");

		return edizione;
	}

	@Override
	public String toString()
	{
		return "CODICE: " + codice + " DESCRIZIONE: " + getDescrizione() + " HEADER: " + isHeader() + " TESTATA: " + getCodice_testata();
	}
}
