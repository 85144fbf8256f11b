/*
 * Holds the names a session reports under (user, app, calculated app, server and script) next to
 * default and debug fallback values, all as public mutable fields. It has no logic beyond
 * printStructure, which logs the current values.
 */
package it.shiny.appAnalytics;

import android.util.Log;

class SS_sessionParams {
	/**
	 * These stay null until a caller sets them, and printStructure then prints "null" for each
	 * unset one.
	 */
	public String  userName,      appName, calculatedAppName, serverName,   scriptName;
	public String defaultUserName="defaultUserName", defaultAppName = "defaultAppName"                                       ;
	public String debugServerName = "app.debug.analytics.example"                                                            ;
	public String debugScriptName = "cgi-bin/appc.cgi"                                                                       ;
	public String defaultServerName = "app.analytics.example"                                                                ;
	public String defaultScriptName = "cgi-bin/shinystatm.cgi"                                                               ;
	
	public SS_sessionParams() {
	}
	
	/*
	 * debug obtained value
	 */
	public void printStructure() {
		String TAG = "SS_sessionParams";

		Log.i(TAG, "======= SESSION PARAMS =======");

		Log.i(TAG, "==============================");
		Log.i(TAG, "User Name: " + this.userName);
		Log.i(TAG, "App Name: " + this.appName);
		Log.i(TAG, "Calculated App Name: " + this.calculatedAppName);
		Log.i(TAG, "Server Name: " + this.serverName);
		Log.i(TAG, "Script Name: " + this.scriptName);
		Log.i(TAG, "==============================");
}
	
}
