/*
 * Builds a device identifier and hashes derived from it. getUUID tries the telephony device id,
 * then the WiFi MAC address, then ANDROID_ID, prefixing the hex MD5 of the first one found with a
 * letter naming its source, or returns a fixed no-id string. getHash with a Context combines that
 * identifier with a key and returns an MD5 in Base64.
 */
package it.taldalor.sfogliatore.utility;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UUIDHandler
{
	
	/**
	 * Default key used by getHash(Context).
	 */
	private static String secret = "12345678901234567890123456789012";

	public static String getIdentifier(Context c)
	{
		return getUUID(c);
	}
	
	public static String getHash(Context c)
	{
		return getHash(c, secret);
	}

	/**
	 * The digest covers the key, a colon and the identifier, so the same device gives different
	 * hashes under different keys.
	 */
	public static String getHash(Context c, String key)
	{
		//Calcolo hash: MD5 (Base64) della stringa "key:identificativoUnivoco"
		String digest = generateMD5Base64( key+":"+getUUID(c));
		
		return digest;
		 		
	}

	
	private static String generateMD5Base64(String string)
	{
		MessageDigest MD5;
		try {
			MD5 = MessageDigest.getInstance("MD5");
	      
			MD5.update(string.getBytes());
			
			byte[] digest = MD5.digest();  

			String encodedBytes = Base64.encodeToString(digest, Base64.DEFAULT);
	      
			// Base64.DEFAULT ends the output with a newline, which is stripped; a 16-byte MD5
			// encodes to 24 characters.
			encodedBytes = encodedBytes.replaceAll("\n", "");
	        
			return encodedBytes;
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	      
 	    // Reached only when MD5 is unavailable, so callers can receive null.
 	    return null;
	}

    /**
     *  Genera un Identificativo Univoco del dispositivo
     */
    private static String getUUID(Context c) 
    {  
        String mDeviceId = null;  
  
        // Tenta di ottenere l'identificativo del device
        // Richiede READ_PHONE_STATE nel Manifest  
        TelephonyManager telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);         
   
        
        if ( (telephonyManager != null) && (telephonyManager.getDeviceId() != null) )
        {	
        	// Each source's raw value is hashed with getHash(String), so only the hex digest
        	// appears after the prefix.
        	mDeviceId = "android-t-" + getHash(telephonyManager.getDeviceId());
        }
        
        // Nel caso sia WiFi-Only, il device non possiede un identificativo
        // valido. Ottengo l'indirizzo MAC della scheda WiFi

        // Richiede ACCESS_WIFI_STATE nel Manifest
        if (mDeviceId == null) 
        {  
            WifiManager wifiManager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);  
            if (wifiManager != null)
            {  
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
                // getMacAddress may return null; the Android_id below is then used.
                if ( wifiInfo != null && wifiInfo.getMacAddress() != null)
                {  

                	mDeviceId = "android-w-" + getHash(wifiInfo.getMacAddress());
                }  
            } 
        }
        
        //Nel caso non venga ottenuto nessun identificativo, utilizzo l'Android_id
        if (mDeviceId == null) 
        {  
        	String android_id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); 
        	
            if (android_id != null)
            {
            	mDeviceId = "android-a-" + getHash(android_id);
            }	
        }
        
        if (mDeviceId == null)
        {
        	// Every device lacking all three sources gets this same value.
        	mDeviceId = "android-noid";
        }
    
        return mDeviceId;  
    }
    

	public static String getHash(String pass)
	{
		String base64 = pass;
		
		try
		{
			MessageDigest MD5 = MessageDigest.getInstance("MD5");
		
			MD5.update(pass.getBytes());
		
			byte[] digest = MD5.digest();  
			
			// The digest is read as a signed number and its absolute value taken, so the hex form
			// can have fewer than 32 digits; for example, 30 digits get two zeros prepended.
			BigInteger bigInt = new BigInteger(digest);
		
			bigInt = bigInt.abs();
		
			base64 = bigInt.toString(16); 
			
			while (base64.length() < 32)
			{
				base64 = "0"+base64;
			}
			
		}
		catch ( NoSuchAlgorithmException e)
		{}

		// If MD5 is unavailable, the input is returned unhashed.
		return base64;
	}
	
}
