/*
 * Holds a user's subscription state read from a JSON object by parse, with every field kept as a
 * string. isLoggato and isAbbonato turn those strings into yes/no answers by comparing them with
 * fixed values, so a caller parses first and then queries.
 */
package it.solsaren.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Abbonamento implements Serializable
{
	private static final String TAG = Abbonamento.class.getSimpleName();

	private String k_user;
	private String debugMode;
	private String abbonamento;
	private String status;
	private String edizione;
	private String userid;
	private String useridfake;
	private String scadenza;

	public String getEdizione()
	{
		return edizione;
	}

	public String getAbbonamento()
	{
		return abbonamento;
	}

	public String getDebugMode()
	{
		return debugMode;
	}

	public String getK_user()
	{
		return k_user;
	}

	public String getScadenza()
	{
		return scadenza;
	}

	public String getStatus()
	{
		return status;
	}

	public String getUserid()
	{
		return userid;
	}

	public String getUseridfake()
	{
		return useridfake;
	}
	
	/**
	 * True only when status is exactly "OK" and useridfake is exactly "0"; a null in either field
	 * gives false, since the literal is the receiver of equals.
	 */
	public boolean isLoggato()
	{
		return "OK".equals(getStatus()) && "0".equals(getUseridfake());
	}

	/**
	 * True only when abbonamento and status are both non-null and both equal "OK". The flag starts
	 * true and is cleared only in that case, so abbonamento "OK" with status "KO" leaves it true
	 * and the method returns false.
	 */
	public boolean isAbbonato()
	{
		boolean checkAbbonamento = true;
		if (getAbbonamento() != null && getStatus() != null)
			checkAbbonamento = !(getAbbonamento().equals("OK") && getStatus().equals("OK"));
		return !checkAbbonamento;
	}

	/**
	 * Each key is optional and an absent one leaves its field null; if a getString call throws,
	 * the fields read so far are kept and the partly filled object is still returned.
	 */
	public static Abbonamento parse(JSONObject object)
	{
		Abbonamento abbonamento = new Abbonamento();
		try
		{
			if (object.has("k_user"))
				abbonamento.k_user = object.getString("k_user");
			if (object.has("debugMode"))
				abbonamento.debugMode = object.getString("debugMode");
			if (object.has("abbonamento"))
				abbonamento.abbonamento = object.getString("abbonamento");
			if (object.has("status"))
				abbonamento.status = object.getString("status");
			if (object.has("edizione"))
				abbonamento.edizione = object.getString("edizione");
			if (object.has("userid"))
				abbonamento.userid = object.getString("userid");
			if (object.has("useridfake"))
				abbonamento.useridfake = object.getString("useridfake");
			if (object.has("scadenza"))
				abbonamento.scadenza = object.getString("scadenza");
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}

		return abbonamento;
	}

	@Override
	public String toString()
	{
		return String.format("[k_user: %s, debugMode: %s, abbonamento: %s, status: %s, edizione: %s, userid: %s, useridfake: %s, scadenza: %s]", getK_user(), getDebugMode(), getAbbonamento(), getStatus(), getEdizione(), getUserid(), getUseridfake(), getScadenza());
	}
}
