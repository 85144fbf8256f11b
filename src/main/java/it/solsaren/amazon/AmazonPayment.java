/*
 * Gates Amazon in-app purchasing on a Kindle check made once at class load, and forwards purchase,
 * user-data and restore requests to the Amazon purchasing service.
 */
package it.solsaren.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;

import it.taldalor.taldalor.utility.Utility;

public class AmazonPayment {
	
	private static boolean enabled = false;
	
	static {
		enabled = Utility.isKindle("Android");
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	public static void registerObserver(Context ctx) {
		if(enabled) {
			AmazonPurchasingObserver observe = new AmazonPurchasingObserver(ctx);
			PurchasingService.registerListener( ctx, observe );
			Log.e("AMAZON MANAGER", "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE);
		}
	}
	
	public static void initiateGetUserIdRequest() {
		if(enabled) {
			PurchasingService.getUserData();
		}
	}
	
	/**
	 * Returns the request ID as text; the outcome arrives later in the registered observer's
	 * onPurchaseResponse.
	 */
	public static String initiatePurchaseRequest(String sku) {
		String str = PurchasingService.purchase(sku).toString();
		return str;
	}
	
	public static void restore(){
		// Passing true makes the observer show a completion alert and restart the splash screen
		// after the sync.
		AmazonPurchasingObserver.Restore(true);
	}
}
