/*
 * Fills a fixed advertising request template by replacing placeholder tokens with the package
 * name, a UUIDHandler device identifier, the app version and a position code; getADVURL turns the
 * result into a URL.
 */
package it.taldalor.sfogliatore.utility;

import android.app.Activity;
import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

public class ADVHandler
{
	private static String getUrlADV(Context c, String adv)
	{
    	// invio identificativo univoco dispositivo (UUID)
    	adv = adv.replace("@APPNAME", c.getPackageName());
    	adv = adv.replace("@UUID", UUIDHandler.getIdentifier(c) );
    	// The Context is cast to Activity here, so callers must pass an Activity or a
    	// ClassCastException is thrown.
    	adv = adv.replace("@APPVERSION", Utility.getAppVersion((Activity)c) );

    	return adv;
    	
	}

	public static String getADVPosition(Context c, String codePos)
	{
    	String adv = "http://tablet.example/_adv/get_adv_test.php?pos=@POS&uuid=@UUID&appname=@APPNAME&appversion=@APPVERSION";
    	
    	adv = getUrlADV(c,adv);
    	adv = adv.replace("@POS", codePos);
    	
    	return adv;
    }

	public static URL getADVURL(Context c, String codePos)
	{
    	URL url = null;
    	
    	try {
    		
       		url = new URL(getADVPosition(c, codePos));
    		
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
			// Returns null on a malformed address, so callers must check before opening it.
			url = null;
			
		}
    	
    	return url;
    	
	}


}
