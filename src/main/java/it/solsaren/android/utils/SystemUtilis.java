/*
 * Static device helpers: a connectivity check used by the tracker, the screen diagonal in inches,
 * orientation, width and height, a random number with a given digit count, and an Android release
 * check. Only the inch value is cached, in a static field.
 */
package it.solsaren.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.text.DecimalFormat;
import java.util.Random;

public class SystemUtilis {
	
	/*-----------------------------------------------------*/
	/*----------------Inizio delle operazioni relative al device------------------*/
	/*-----------------------------------------------------*/	

	//funzione generale per capire se ho connessione	
		public static boolean isOnline(Context c){
			ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nInfo = cm.getActiveNetworkInfo();
			// No active network gives false. A network that is still connecting counts as online.
			return (nInfo != null ) ? nInfo.isConnectedOrConnecting() : false;
		}

		/**
		 * inchDisplay compares this by reference with the same "" literal, so the diagonal is
		 * computed once and the formatted string is reused for the life of the process.
		 */
		static String inch="";
		public static String inchDisplay(Context c){
			if(inch==""){
				DisplayMetrics dm = c.getResources().getDisplayMetrics();
				// Example: 800x1280 pixels at 160 dpi gives 5 and 8 inches, so sqrt(25+64) ≈
				// 9.434, formatted as "9.43".
				double x = Math.pow(dm.widthPixels/dm.xdpi,2);
				double y = Math.pow(dm.heightPixels/dm.ydpi,2);
				double screenInches = Math.sqrt(x+y);
				// The format uses the default locale, so the separator may be a comma; device7poll
				// turns it into a dot before parsing.
				DecimalFormat int_format_one = new DecimalFormat("##.##");
				inch = int_format_one.format(screenInches);
			}
			return inch;
		}

		public static boolean checkScreenLand(Context c){
			DisplayMetrics displaymetrics = null;
			if(displaymetrics==null){
				displaymetrics = new DisplayMetrics();
				((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
			}
			int ht = displaymetrics.heightPixels;
			int wt = displaymetrics.widthPixels;
			// Landscape means width strictly greater than height, so a square screen reports
			// false.
			if(wt>ht) return true;
			else return false;

		}

		/**
		 * Example: charLength 3 gives nextInt(899), which is 0..898, plus 100, so 100..998.
		 * charLength 1 gives 1..8, and values below 1 give "0".
		 */
		public static String GenerateRandomNumber(int charLength) {
			return String.valueOf(charLength < 1 ? 0 : new Random()
					.nextInt((int) Math.pow(10, charLength - 1) * 9 - 1)
					+ (int) Math.pow(10, charLength - 1));
		}

		public static int getScreenWidth(Context c){
			DisplayMetrics displaymetrics = null;
			if(displaymetrics==null){
				displaymetrics = new DisplayMetrics();
				((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
			}
			int wt = displaymetrics.widthPixels;
			// A width of 10 pixels or less is reported as 0.
			if(wt<=10) return 0;
			else return wt;
		}
		public static int getScreenHeight(Context c){
			DisplayMetrics displaymetrics = null;
			if(displaymetrics==null){
				displaymetrics = new DisplayMetrics();
				((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
			}
			int wt = displaymetrics.heightPixels;
			if(wt<=10) return 0;
			else return wt;
		}
		public static boolean device7poll(Context c){
			// The 7-inch class means a diagonal strictly between 6.8 and 7.8 inches.
			if (Double.parseDouble(inchDisplay(c).replace(",", ".")) > 6.8 && Double.parseDouble(inchDisplay(c).replace(",", "."))<7.8) {
				return true;
			}else return false;

		}
		
		public static boolean isbugosver(){
			// True for any Android release string that starts with "2.".
			if(Build.VERSION.RELEASE.startsWith("2.")){
				return true;
			}else return false;
		}
}
