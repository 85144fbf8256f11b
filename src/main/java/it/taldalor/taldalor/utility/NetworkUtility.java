package it.taldalor.taldalor.utility;

import android.content.Context;

import java.io.IOException;

public class NetworkUtility
{

	/**
	 * Scarica url nel file destPath (vedi Utility.download); se il download fallisce lancia
	 * IOException e il file non resta.
	 * packageName: quello da dichiarare al server, null = il package dell'app.
	 * sostituisciParametri: riempie i segnaposto @APPNAME (package dell'app) e @APPVERSION
	 * (versione dell'app) dell'URL prima della richiesta.
	 */
	public static void downloadFile(Context c, String url, String destPath, String packageName, boolean sostituisciParametri) throws IOException
	{
		if (sostituisciParametri)
			url = url.replace("@APPNAME", c.getPackageName()).replace("@APPVERSION", Utility.getAppVersion(c));
		if (packageName == null)
			packageName = c.getPackageName();
		if (!Utility.download(url, destPath, c, packageName))
			throw new IOException("Download non riuscito: " + url);
	}

}
