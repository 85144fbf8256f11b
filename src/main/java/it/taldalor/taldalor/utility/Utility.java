package it.taldalor.taldalor.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Le funzioni comuni (getAppVersion, isKindle, setAlpha, md5, ...) sono quelle di
 * it.taldalor.sfogliatore.utility.Utility; qui solo quelle in piu' usate dall'edicola.
 */
public class Utility extends it.taldalor.sfogliatore.utility.Utility
{

	/**
	 * Diagonale dello schermo in pollici.
	 */
	public static double getScreenSize(Activity a)
	{
		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		double x = dm.widthPixels / dm.xdpi;
		double y = dm.heightPixels / dm.ydpi;
		return Math.sqrt(x * x + y * y);
	}

	public static Point getWindowSize(Activity a)
	{
		Point size = new Point();
		a.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * Tipo della connessione attiva ("mobile", "wifi", ...), "" se non c'e' connessione.
	 */
	public static String getConnectionType(Context c)
	{
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null)
			return "";
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return "WIFI";
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return "MOBILE";
		return "";
	}

	/**
	 * Nome (SSID) della rete Wi-Fi a cui si e' collegati, "" se nessuna.
	 */
	public static String getCurrentOperatorWifi(Context c)
	{
		WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		if (info == null || info.getNetworkId() == -1 || info.getSSID() == null)
			return "";
		return info.getSSID().replace("\"", "");
	}

	/**
	 * Nome dell'operatore della rete mobile.
	 */
	public static String getCurrentOperatorMobile(Context c)
	{
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}

	public static String MD5(String s)
	{
		return md5(s);
	}

	/**
	 * Blocca l'activity nell'orientamento attuale.
	 */
	public static void lockOrientation(Activity a)
	{
		if (a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public static void releaseOrientation(Activity a)
	{
		a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

}
