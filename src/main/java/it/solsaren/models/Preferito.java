/*
 * Turns one database row into a favourite: either a header row carrying only the issue, edizione
 * and testata codes with their descriptions, or a full article with page, section, titles, byline
 * and text. parsePreferito tells the two apart by whether the query's columns include "testo", and
 * the header flag records which case was chosen.
 */
package it.solsaren.models;

import android.database.Cursor;

public class Preferito
{
	private String	issue;
	private String	issue_descrizione;
	private String	edizione;
	private String	edizione_descrizione;
	private String	testata;
	private String	testata_descrizione;
	private String	pagina;
	private String	art_id;
	private String	occhiello;
	private String	titolo;
	private String	sezione;
	private String	sottotitolo;
	private String	firma;
	private String	testo;

	private boolean	header	= false;

	/*
	 * GETTERS
	 */

	public String getIssue()
	{
		return issue;
	}

	public String getIssue_descrizione()
	{
		return issue_descrizione;
	}

	public String getEdizione()
	{
		return edizione;
	}

	public String getEdizione_descrizione()
	{
		return edizione_descrizione;
	}

	public String getTestata()
	{
		return testata;
	}

	public String getTestata_descrizione()
	{
		return testata_descrizione;
	}

	public String getPagina()
	{
		return pagina;
	}

	public String getArt_id()
	{
		return art_id;
	}

	public String getOcchiello()
	{
		return occhiello;
	}

	public String getTitolo()
	{
		return titolo;
	}

	public String getSezione()
	{
		return sezione;
	}

	public String getSottotitolo()
	{
		return sottotitolo;
	}

	public String getFirma()
	{
		return firma;
	}

	public String getTesto()
	{
		return testo;
	}

	public boolean isHeader()
	{
		return header;
	}

	/**
	 * Parsing di un preferito
	 * 
	 * @param cursor
	 *            il cursore che punta al record di tipo preferito
	 * @return il preferito completo
	 */
	public static Preferito parsePreferito(Cursor cursor)
	{
		// The issue, edizione and testata columns and their descriptions are read in every case,
		// so any cursor passed here must include all six.
		Preferito preferito = new Preferito();
		preferito.issue = cursor.getString(cursor.getColumnIndex("issue"));
		preferito.issue_descrizione = cursor.getString(cursor.getColumnIndex("issue_descrizione"));
		preferito.edizione = cursor.getString(cursor.getColumnIndex("edizione"));
		preferito.edizione_descrizione = cursor.getString(cursor.getColumnIndex("edizione_descrizione"));
		preferito.testata = cursor.getString(cursor.getColumnIndex("testata"));
		preferito.testata_descrizione = cursor.getString(cursor.getColumnIndex("testata_descrizione"));
		// getColumnIndex returns -1 for a column that is not in the result set, so a query without
		// "testo" marks the row as a header and leaves every article field null.
		if (cursor.getColumnIndex("testo") == -1)
			preferito.header = true;
		else
		{
			// Article rows must also carry art_id, pagina, sezione, occhiello, titolo, sottotitolo
			// and firma, since only "testo" is checked.
			preferito.art_id = cursor.getString(cursor.getColumnIndex("art_id"));
			preferito.pagina = cursor.getString(cursor.getColumnIndex("pagina"));
			preferito.sezione = cursor.getString(cursor.getColumnIndex("sezione"));
			preferito.occhiello = cursor.getString(cursor.getColumnIndex("occhiello"));
			preferito.titolo = cursor.getString(cursor.getColumnIndex("titolo"));
			preferito.sottotitolo = cursor.getString(cursor.getColumnIndex("sottotitolo"));
			preferito.firma = cursor.getString(cursor.getColumnIndex("firma"));
			preferito.testo = cursor.getString(cursor.getColumnIndex("testo"));
			preferito.header = false;
		}

		return preferito;
	}
}
