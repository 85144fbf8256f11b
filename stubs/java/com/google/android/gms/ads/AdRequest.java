// Stand-in for Google Mobile Ads (play-services-ads) AdRequest: an ad request with no targeting.
package com.google.android.gms.ads;

public class AdRequest {

	/** The code every load fails with here: no ad is ever served. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
