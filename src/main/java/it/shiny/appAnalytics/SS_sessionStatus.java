/*
 * Holds a session's mutable state as public fields: open flag, opt-out, debug and offline modes,
 * session id, and start and last timestamps. printStructure turns the flags into readable words
 * and logs them.
 */
package it.shiny.appAnalytics;

import android.util.Log;

class SS_sessionStatus {
	public String  OP, OV, OC             ;
	public Boolean isSessionOpen = false  ;
	public Boolean isOptOutMode = false   ;
	public String sessionID = "N.A."      ;
	/**
	 * lastTS is initialised from startTS, so both start at 0.
	 */
	public Long startTS = 0L, lastTS = startTS   ;

	public Boolean isDebug = false, isOffline = false;

	public SS_sessionStatus() {
	}

	/**
	 * Each label starts as "ACTIVE" (or "CLOSED") and is rewritten from its flag; for example,
	 * isDebug false prints "NOT ACTIVE". The flags are Boolean objects, so a field set to null
	 * makes this method throw when it unboxes.
	 */
	public void printStructure() {
		String TAG = "SS_sessionStatus";

		Log.i(TAG, "======= SESSION STATUS =======");

		Log.i(TAG, "==============================");
		String sessionStatus = "CLOSED";
		String debugMode = "ACTIVE";
		String offlineMode = "ACTIVE";
		String optOutMode = "ACTIVE";

		if (this.isSessionOpen)
			sessionStatus = "OPEN";
		if (!this.isDebug)
			debugMode = "NOT " + debugMode;
		if (!this.isOffline)
			offlineMode = "NOT " + offlineMode;
		if (!this.isOptOutMode)
			optOutMode = "NOT " + optOutMode;

		Log.i(TAG, "Session ID: " + this.sessionID);
		Log.i(TAG, "Session Status: " + sessionStatus);
		Log.i(TAG, "Debug Mode: " + debugMode);
		if (this.isDebug) {
			Log.i(TAG, "routing calls to SmartVerifier server");
		}
		Log.i(TAG, "Offline Mode: " + offlineMode);
		Log.i(TAG, "OPT-OUT Mode: " + optOutMode);

		Log.i(TAG, "==============================");
	}

}
