/*
 * Models entries loaded from a JSON file. parse reads the file as a top-level array and builds one
 * Issue per object, each carrying its own list of Edizione objects built through Edizione.parse.
 * The OnClickListener callback hands back the tapped issue together with its view and position.
 */
package it.solsaren.models;

import android.view.View;

import it.taldalor.sfogliatore.utility.FileReader;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue implements Serializable
{
	public interface OnClickListener
	{
		public void onClick(Issue issue, View view, int position);
	}

	private String		tipo;
	private String		testata;
	private String		testata_descr;					// descrizione testata
	private String		issue;
	private String		issue_descr;					// nome della testata dell'issue	
	private String		icona;							// path icona
	private String		link;
	/**
	 * Stays true unless the JSON "active" value is exactly the string "false"; any other value, or
	 * no key at all, keeps it enabled.
	 */
	private boolean		abilitato					= true;

	private ArrayList<Edizione> edizioni_disponibili	= new ArrayList<Edizione>();

	/*
	 * GETTERS
	 */

	public String getTipo()
	{
		return tipo;
	}

	public String getTestata()
	{
		return testata;
	}

	public String getTestata_descr()
	{
		return testata_descr;
	}

	public String getIssue()
	{
		return issue;
	}

	public String getIssue_descr()
	{
		return issue_descr;
	}

	public String getIcona()
	{
		return icona;
	}

	/**
	 * Returns the field itself, so changes made by the caller alter this issue's list.
	 */
	public ArrayList<Edizione> getEdizioni_disponibili()
	{
		return edizioni_disponibili;
	}

	public String getLink()
	{
		return link;
	}

	/**
	 * Metodo di supporto
	 */
	@Override
	public String toString()
	{
		return "TESTATA: " + getTestata() + " ISSUE: " + getIssue() + " EDIZIONI: " + getEdizioni_disponibili().size();
	}

	public boolean isAbilitato()
	{
		return abilitato;
	}

	// ==============================================================================
	// PARSING
	// ==============================================================================

	public static ArrayList<Issue> parse(String pathFile)
	{
		ArrayList<Issue> issues = new ArrayList<Issue>();
		try
		{
			JSONArray jsonArray = new JSONArray(FileReader.readFile(pathFile));
			for (int i = 0; i < jsonArray.length(); i++)
			{
				Issue issue = new Issue();
				JSONObject issue_object = jsonArray.getJSONObject(i);

				issue.tipo = issue_object.getString("tipo");
				if (issue_object.has("testata"))
					issue.testata = issue_object.getString("testata");
				if (issue_object.has("testata_descr"))
					issue.testata_descr = issue_object.getString("testata_descr");
				if (issue_object.has("issue"))
					issue.issue = issue_object.getString("issue");
				if (issue_object.has("issue_descr"))
					issue.issue_descr = issue_object.getString("issue_descr");
				// Only spaces are encoded, e.g. "a b.png" becomes "a%20b.png"; other characters
				// are kept as they are.
				if (issue_object.has("icona"))
					issue.icona = issue_object.getString("icona").replaceAll(" ", "%20");
				if (issue_object.has("active"))
					issue.abilitato = !(issue_object.getString("active").equals("false"));
				if (issue_object.has("link"))
					issue.link = issue_object.getString("link");
				if (issue_object.has("edizioni_disponibili"))
				{
					JSONArray array_edizioni = issue_object.getJSONArray("edizioni_disponibili");
					for (int e = 0; e < array_edizioni.length(); e++)
					{
						JSONObject edizione_object = array_edizioni.getJSONObject(e);
						issue.edizioni_disponibili.add(Edizione.parse(edizione_object));
					}
				}

				issues.add(issue);
			}
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}

		return issues;
	}
}
