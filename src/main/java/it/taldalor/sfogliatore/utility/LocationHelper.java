/*
 * Requests a single fine-accuracy location fix: getLocation registers a listener, which stores the
 * first reported location in a static field and then unregisters itself. getLastKnown returns that
 * stored fix, or null until getLocation has run and a fix has arrived.
 */
package it.taldalor.sfogliatore.utility;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class LocationHelper
{
    private static Location 			lastLocation;
    private static LocationListener 	locationListener;
    private static LocationManager 	locationManager;

    public static void getLocation(Activity activity)
    {
    	
    	locationListener = new LocationListener()
    	{			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			
			@Override
			public void onProviderEnabled(String provider) {}
			
			@Override
			public void onProviderDisabled(String provider) {}
			
			@Override
			public void onLocationChanged(Location location) 
			{
				LocationHelper.lastLocation = location;
				// Removing updates here makes the listener one-shot; later fixes are not recorded
				// until getLocation is called again.
				LocationHelper.destroyListener();
				
			}
		};

		locationManager = (LocationManager)activity.getSystemService( Context.LOCATION_SERVICE );	
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// Zero minimum time and distance ask for updates as soon as possible; callbacks arrive on
		// the calling thread's Looper, so that thread must have one.
		locationManager.requestLocationUpdates( 0, 0, criteria, locationListener,Looper.myLooper() ); // prendo la locazione
		
    }

    public static void destroyListener()
    {
    	if ( (locationManager != null) && (locationListener != null))
    	{
    		locationManager.removeUpdates(locationListener);
        }
    }

    public static Location getLastKnown()
    {
    	if (locationManager != null)
    	{
    		if (lastLocation != null)
    		{
    			return lastLocation;
    		}
    	}

		return null;
    }

}
