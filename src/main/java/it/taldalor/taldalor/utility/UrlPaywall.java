package it.taldalor.taldalor.utility;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import it.taldalor.sfogliatore.utility.UUIDHandler;

import java.text.DecimalFormat;

public class UrlPaywall
{

	/**
	 * Parametri del dispositivo per le pagine del paywall, gli stessi che ImpostazioniWeb
	 * aggiunge alle sue pagine: uuid, appname, versionOS, connection (3G|WIFI|""), screen
	 * (pollici, 2 decimali), model, vendor, inApp=1 e, se c'e', operator.
	 */
	public static String getParams(Activity a)
	{
		String connection_type = Utility.getConnectionType(a);
		String connection = "";
		if (connection_type.equalsIgnoreCase("mobile"))
			connection = "3G";
		else if (connection_type.equalsIgnoreCase("wifi"))
			connection = "WIFI";

		String operator = Utility.getCurrentOperatorWifi(a);
		if (operator.equals(""))
			operator = Utility.getCurrentOperatorMobile(a);

		StringBuilder params = new StringBuilder()
			.append("uuid=").append(UUIDHandler.getIdentifier(a))
			.append("&appname=").append(a.getPackageName())
			.append("&versionOS=").append(Build.VERSION.SDK_INT)
			.append("&connection=").append(connection)
			.append("&screen=").append(new DecimalFormat("##.00").format(Utility.getScreenSize(a)))
			.append("&model=").append(Uri.encode(Build.MODEL))
			.append("&vendor=").append(Uri.encode(Build.BRAND))
			.append("&inApp=1");

		if (operator != null && !operator.equals(""))
			params.append("&operator=").append(Uri.encode(operator));

		return params.toString();
	}

}
