/*
 * Reads the screen-size bucket from the configuration and compares it with the platform's large
 * and normal constants.
 */
package it.taldalor.sfogliatore.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Dimensione dello schermo dalla configurazione (small, normal, large, xlarge).
 */
public class ScreenUtility
{

	static int dimensione(Context c)
	{
		// The mask drops the other flags that screenLayout also packs.
		return c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static boolean isLarge(Activity a)
	{
		return dimensione(a) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isNormal(Activity a)
	{
		return dimensione(a) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

}
