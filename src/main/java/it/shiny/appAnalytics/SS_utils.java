package it.shiny.appAnalytics;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Utility class
 */
public class SS_utils 
{

	/**
	 * returns a random int-converted-string 
	 */
	public static String rand()
	{
        // Math.abs keeps the result non-negative except for Integer.MIN_VALUE, whose absolute
        // value is still negative.
        return Integer.toString( Math.abs(UUID.randomUUID().hashCode()) );
	}

	
	/**
	 * check if network is available for reachability
	 */
	public static boolean isNwAvailable(Context ctx)
	{
		boolean netAvailable = false;
        // Only reports whether some network is active, not whether a remote host can be reached.
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo activeNW = connectivity.getActiveNetworkInfo();
        
        if(activeNW == null){
        	Log.d("checkNwStatus:", ">>> NO connection available <<<");
        }
        else{
        	Log.d("checkNwStatus: ", ">>>" + activeNW.getTypeName() + "<<<");
        	netAvailable = true;
        }
		
		return netAvailable;
	}
	
	
	/**
	 * returns the type name of the active network, "3G" for mobile
	 * connections, "N.A." when no network is active
	 */
	public static String getNWoperator(Context ctx)
    {
	   String ntw = "N.A.";

	   ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	   NetworkInfo activeNW = connectivity.getActiveNetworkInfo();

	   if(activeNW != null)
	   {
		   ntw = activeNW.getTypeName();

		   Log.d("sysInfo: ", "CARRIER >>>" + ntw + "<<<");

		   // Any mobile connection type is reported as "3G", whatever its real generation.
		   if(ntw.equalsIgnoreCase("mobile")) // it means the connection via mobile phone
		   {
			   ntw = "3G";
			   Log.d("sysInfo: ", "Setting CARRIER to: \"" + ntw + "\"");
		   }
	   }

	   return ntw;

    }

	/**
	 * determine if the device is tablet or smartphone/phone device,
	 * combining the results of three checks: checks that throw are
	 * not counted, and the device is a tablet when all the remaining
	 * checks, or all but one of them, say so (at least one positive)
	 */
	public static boolean isTabletDevice(Context ctx)
	{
		boolean isTablet = false;
		
		int nPos	= 0;
		int nAtt	= 3;
		
		try
		{
			if(isLayoutAtLeastXLarge(ctx))
				nPos++;
		}
		catch(Exception e){
			// Each check that throws lowers the number of votes needed, so one failure does not
			// count as a "no".
			nAtt--;
		}

		try
		{
			if(isDiagonalAtLeastSixInches(ctx))
				nPos++;

		}catch(Exception e){
			nAtt--;
		}

		try{
			if(isLayoutAtLeastLarge(ctx))
				nPos++;

		}catch(Exception e){
			nAtt--;
		}
		
		// With all three checks counted, 2 or 3 positives make a tablet; with one check failing
		// (nAtt 2), 1 or 2 positives do. If every check throws, nPos stays 0 and the result is
		// false.
		if(nPos != 0)
		{
			if(nPos == nAtt)
				isTablet = true;
			else if(nAtt - nPos == 1)
				isTablet = true;
		}
		
		return isTablet;
	}
	
	
	/**
	 * method 1: call of isLayoutSizeAtLeast()
	 */
    private static boolean isLayoutAtLeastXLarge(Context ctx)
	{
		boolean isTablet = false;
		
		// Below Honeycomb this check returns false without trying the reflective call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
		    Configuration con       = ctx.getResources().getConfiguration();
		    Method mIsLayoutSizeAtLeast;
		    try
		    {
		    	mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", Integer.TYPE);
		    	// Any exception from the reflective lookup or call leaves the result false.
		    	Boolean layoutAtLeast   = (Boolean)mIsLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_XLARGE);
		    	isTablet = layoutAtLeast;
		    }
		    catch(Exception e){
		    	e.printStackTrace();
		    }
		    
		}
	    
	    return isTablet;
	}
	
	/**
	 * method 2: computing screen-size
	 */
	private static boolean isDiagonalAtLeastSixInches(Context ctx)
	{
		boolean isTablet  = false;
		
		String TAG = "isDiagonalAtLeastSixInches";
	    
		// Compute screen size
        try
        {
	        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
	        // Pixels divided by dots per inch give inches: 1200 px at 200 dpi is 6 inches, and
	        // with a height of 8 inches the diagonal is 10.
	        float screenWidth  = dm.widthPixels / dm.xdpi;
	        float screenHeight = dm.heightPixels / dm.ydpi;
	        double size = Math.sqrt(Math.pow(screenWidth, 2) +
	                Math.pow(screenHeight, 2));
	        
	        // Tablet devices should have a screen size of at least 6 inches
	        isTablet = (size >= 6);
        }
        catch(Throwable t){
        	Log.e(TAG, "Failed to compute screen size", t);
        }
     
        return isTablet;
	}

	
	/**
	 * method 3: screen layout size class at least "large"
	 */
	private static boolean isLayoutAtLeastLarge(Context ctx){
		  // Compares the masked size class numerically, so sizes above large, such as xlarge, also
		  // count.
		  return (ctx.getResources().getConfiguration().screenLayout
		  & Configuration.SCREENLAYOUT_SIZE_MASK) >= 
		  Configuration.SCREENLAYOUT_SIZE_LARGE;
		}
	
	/**
	 * returns the type of service for this app, always "0"
	 */
	public static String getServiceType()
	{
		return "0";
	}
}
