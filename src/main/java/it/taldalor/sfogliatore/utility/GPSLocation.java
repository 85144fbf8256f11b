/*
 * Polls the last known location every ten seconds on a background Timer thread and publishes it in
 * the static latitude and longitude fields, which other code reads without locking.
 */
package it.taldalor.sfogliatore.utility;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Timer;
import java.util.TimerTask;

public class GPSLocation
{
	private static final int TEMPO_CONTROLLO_GPS = 10000;
	private static final boolean STAMPA_COORDINATE = false; 

	public static Activity activity;

	public static double latitude;
	public static double longitude;

	public static void start(Activity activity)
	{
		
		// Must be set before the first timer run, since _getLocation reads it; the task runs
		// immediately with zero delay.
		GPSLocation.activity = activity;
		
		activity.getSystemService(Context.LOCATION_SERVICE);

		// Definisco il task
		TimerTask task = new TimerTask()
			{
				public void run()
				{
					_getLocation();
				}
			};
		// Each call to start creates another Timer, so calling it twice doubles the polling.
		new Timer().scheduleAtFixedRate(task,0,TEMPO_CONTROLLO_GPS);

	}

	private static void _getLocation()
	{
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location location_network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		if (location_network != null)
		{
			latitude=location_network.getLatitude();
			longitude=location_network.getLongitude();
		}

		// la posizione GPS, se presente, sovrascrive quella di rete
		Location location_gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		if (location_gps != null)
		{
			latitude=location_gps.getLatitude();
			longitude=location_gps.getLongitude();
		}

		// When neither provider has a fix, the coordinates reset to 0,0 rather than keeping the
		// previous values.
		if ((location_gps == null) && (location_network == null))
		{
			latitude=0;
			longitude=0;
		}
		
	}

}
