package it.taldalor.sfogliatore.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility
{

	/**
	 * Scarica url nel file destPath. Restituisce true se il file e' stato scritto; in caso di
	 * errore il file parziale viene cancellato e restituisce false.
	 * packageName e la versione dell'app formano lo User-Agent della richiesta.
	 */
	public static boolean download(String url, String destPath, Context c, String packageName)
	{
		File dest = new File(destPath);
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestProperty("User-Agent", packageName + "/" + getAppVersion(c));
			in = conn.getInputStream();
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			int letti;
			while ((letti = in.read(buffer)) != -1)
				out.write(buffer, 0, letti);
			out.close();
			out = null;
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			if (out != null)
			{
				try { out.close(); } catch (IOException ex) {}
			}
			dest.delete();
			return false;
		}
		finally
		{
			if (in != null)
			{
				try { in.close(); } catch (IOException ex) {}
			}
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * GET di url: {"OK", corpo} in caso di successo, {"KO", messaggio d'errore} altrimenti.
	 * Il corpo e' letto con il charset di default della piattaforma.
	 */
	public static String[] getStringFromUrl(String url)
	{
		return getStringFromUrl(url, Charset.defaultCharset());
	}

	/**
	 * Come getStringFromUrl, con il corpo letto in UTF-8.
	 */
	public static String[] getStringFromUrlUTF8(String url)
	{
		return getStringFromUrl(url, Charset.forName("UTF-8"));
	}

	private static String[] getStringFromUrl(String url, Charset charset)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			Reader reader = new InputStreamReader(conn.getInputStream(), charset);
			StringBuilder testo = new StringBuilder();
			char[] buffer = new char[4096];
			int letti;
			while ((letti = reader.read(buffer)) != -1)
				testo.append(buffer, 0, letti);
			reader.close();
			return new String[] { "OK", testo.toString() };
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return new String[] { "KO", e.toString() };
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * null se la richiesta fallisce o il corpo non e' un oggetto JSON.
	 */
	public static JSONObject getJSONObjectFromUrl(String url)
	{
		String[] risposta = getStringFromUrlUTF8(url);
		if (!risposta[0].equals("OK"))
			return null;
		try
		{
			return new JSONObject(risposta[1]);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Nome del file (senza estensione) per il nome dato: l'MD5 del nome.
	 */
	public static String creaNomeFile(String nome)
	{
		return md5(nome);
	}

	/**
	 * MD5 in esadecimale minuscolo (32 caratteri) dei byte UTF-8 della stringa.
	 */
	public static String md5(String s)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * versionName dell'app, "" se non si trova.
	 */
	public static String getAppVersion(Context c)
	{
		try
		{
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return "";
		}
	}

	public static void setAlpha(View v, float alpha)
	{
		v.setAlpha(alpha);
	}

	public static boolean isNormalScreen(Context c)
	{
		return ScreenUtility.dimensione(c) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	public static boolean isXLargeScreen(Context c)
	{
		return ScreenUtility.dimensione(c) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * true per i dispositivi Amazon (Kindle): il produttore e' "Amazon".
	 */
	public static boolean isKindle(String manufacturer)
	{
		return "Amazon".equalsIgnoreCase(manufacturer);
	}

	public static void hideKeyboard(Activity a)
	{
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(a.getWindow().getDecorView().getWindowToken(), 0);
	}

}
