// Stand-in for Google Mobile Ads (play-services-ads) InterstitialAd: no ad is ever served, so every
// load ends with onAdFailedToLoad(ERROR_CODE_NO_FILL) posted on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		final AdListener listener = adListener;
		if (listener == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	/** Nothing is ever loaded. */
	public boolean isLoaded() {
		return false;
	}

	/** There is never an ad to show. */
	public void show() {
	}
}
