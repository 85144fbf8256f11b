/*
 * Holds fixed viewer constants and builds file paths under the app's private data folder.
 */
package it.taldalor.sfogliatore;

import android.app.Activity;
import android.os.Environment;

public class FlipConfig  {
	
	
	public final static boolean AVANTI=false;		
	public final static int MAX_HEIGHT_PATCH=6000;
	public final static int MARGINE_PR = 15;
	public static String srcRoot=null;
	public final static int NPAGINEPRELOAD=3;
	
	public final static int N_PAGINE_ADAPTER=1;
	public static  String dbconfigurazione = "Configurazione.db";
	
	public static String getSrcRoot(Activity activity) {
		if (srcRoot==null) {
			// Computed once and cached: with data directory /data and package p it is
			// /data/data/p/, and getPathDB appends / and the database name.
			srcRoot=Environment.getDataDirectory()+"/data/"+activity.getPackageName()+"/";
		}
		return srcRoot;
	}
	
	public static String getPathDB(Activity activity) {
		return getSrcRoot(activity)+"/"+dbconfigurazione;
		
	}
}
