/*
 * Builds the advertising URL for a position by filling its placeholders with the app package name,
 * device identifier, app version and the position.
 */
package it.solsaren.adv;

import android.content.Context;

import it.taldalor.sfogliatore.utility.UUIDHandler;
import it.taldalor.taldalor.utility.Utility;

import java.net.MalformedURLException;
import java.net.URL;

public class ADVHandler {
	
	// Fills the @APPNAME, @UUID and @APPVERSION placeholders of the URL template
	private static String getUrlADV(Context context, String url){
		return url.replace("@APPNAME", context.getPackageName())
				  .replace("@UUID", UUIDHandler.getIdentifier(context))
				  .replace("@APPVERSION", Utility.getAppVersion(context));
	}
	
	public static String getADVPosition(Context context, String pos){
		return getUrlADV(context, "http://tablet.newspaper.example/_adv/get_adv_test.php?pos=@POS&uuid=@UUID&appname=@APPNAME&appversion=@APPVERSION").replace("@POS", pos);
	}
	
	public static URL getADVURL(Context context, String pos){
		// Returns null when the filled string is not a valid URL, so callers must check.
		URL url = null;
	    try {
			url = new URL(getADVPosition(context, pos));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	    return url;
	}

}
