/*
 * Holds fixed settings: two boolean flags, both false, and a platform label set to "Android".
 */
package it.solsaren;

public class CheckAmazon {
	
	public static final boolean paywallKindle = false;
	public static final boolean paywallTest = false;
	
	public static final String AndroidOrKindle = "Android";

}
