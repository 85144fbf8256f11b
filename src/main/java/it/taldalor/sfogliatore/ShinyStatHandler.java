/*
 * Lazily creates one SS_appAnalytics object shared by the whole process, passing editore as both
 * its second and third argument, and returns it on every call.
 */
package it.taldalor.sfogliatore;

import android.content.Context;

import it.shiny.appAnalytics.SS_appAnalytics;

public class ShinyStatHandler {


	private static SS_appAnalytics appAnalytics;
	
	private ShinyStatHandler(Context c, String editore){
		appAnalytics = new SS_appAnalytics(c, editore, editore);		
	}
	
	public static SS_appAnalytics getInstance(Context c, String editore) {
		if (appAnalytics == null)
			new ShinyStatHandler(c, editore);
		 
		return appAnalytics;
	}
}
