/*
 * Tracks an app's usage sessions and turns each one (first install, session start, view, event, ad
 * impression or click, opt-out change, stop) into a URL query string. That string is sent through
 * SS_WebHelper, or stored in the local database when offline mode is set or no network is
 * available. The constructors resolve user, app, server and script names and build the database
 * and web helpers. start() must come before any message goes out: it opens the session, creates or
 * loads the device GUID and opt-out flag, and sends a start message. Each sender builds a
 * LinkedHashMap that begins with CODE and the default USER/APP/SESSION fields, then hands it to
 * manageMessage. Timestamps and the last view, category and page live in sessionStatus and are
 * shared by every call.
 */
package it.shiny.appAnalytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

public class SS_appAnalytics {
	
	//Shinystat Library release string: do NOT modify
	private String RELEASE = "4.0.3"; 
	
	//micro-cached properties
	private Boolean hasOldData = false;
	/**
	 * checkOldData fills this with the last day, week and month hit values of an older database.
	 * firstStart copies them into the system table once, then drops the map.
	 */
	LinkedHashMap<String,String> oldHits = new LinkedHashMap<String,String>();

	//==================BASIC VARIABLES===================//
	//(with default values)
	private String uniqueID = "N.A.";
	/**
	 * Rebuilt by generatePrefix on each start(); composeMessage puts it in front of every message.
	 */
	private String prefix = "";
	private SS_sessionStatus sessionStatus = new SS_sessionStatus(); 
	private SS_sessionParams sessionParams = new SS_sessionParams();
	private SS_DbHelper databaseHelper ;
	private SS_WebHelper webHelper;
	/**
	 * Chooses the "-tab" app-name suffix and the device label printed by printDeviceParams.
	 */
	private Boolean isTabletDevice;


	private Context ctx; 

	/**
	 * The shorter constructors pass false for debug and null for names. The six-argument
	 * constructor then replaces those nulls with the sessionParams defaults.
	 */
	public SS_appAnalytics(Context ctx){
		this(ctx,false);
	}	
	
	public SS_appAnalytics(Context ctx, Boolean debugValue){
		this(ctx,null,null,debugValue);
	}
	
	public SS_appAnalytics(Context ctx, String userName, String appName){
		this(ctx,userName,appName,false);
	}
	

	public SS_appAnalytics(Context ctx, String userName, String appName, Boolean debugValue){
		this(ctx,userName,appName,null,null,debugValue);
	}

	public SS_appAnalytics(Context ctx, String userName, String appName, String serverName, String scriptName){
		this(ctx,userName,appName,serverName,scriptName,false);
	}

	/**
	 * calculatedAppName is the app name plus "-android", or "-android-tab" on a tablet; for
	 * example "myapp" becomes "myapp-android-tab". Messages send it as APP.
	 */
	public SS_appAnalytics(Context ctx, String userName, String appName, String serverName, String scriptName, Boolean debugValue){
		String suffix = "-android";
		isTabletDevice = SS_utils.isTabletDevice(ctx);
		if (isTabletDevice)
			suffix = suffix + "-tab";
		
		if(userName==null) userName = sessionParams.defaultUserName;
		if(appName==null) appName = sessionParams.defaultAppName; 
		if(serverName==null) serverName = sessionParams.defaultServerName;
		if(scriptName==null) scriptName = sessionParams.defaultScriptName;
		
		sessionStatus.isDebug = debugValue;
		sessionParams.userName = userName;
		sessionParams.appName = appName;
		sessionParams.calculatedAppName = sessionParams.appName + suffix;
		// The debug override comes after the null defaults, so in debug mode even explicit server
		// and script arguments are replaced by the debug ones.
		if(sessionStatus.isDebug){
			serverName = sessionParams.debugServerName;
			scriptName = sessionParams.debugScriptName;
		}
		sessionParams.serverName = serverName;
		sessionParams.scriptName = scriptName;
		this.ctx = ctx ;
		
		// The database is opened by the plain appName, so the device suffix never changes which
		// database is used.
		databaseHelper = new SS_DbHelper(ctx,sessionParams.appName);
		webHelper = new SS_WebHelper(databaseHelper);
	}

	public SS_appAnalytics(Context ctx,LinkedHashMap<String, String> hMap) {
		this(ctx,hMap,false);
	}

	/**
	 * The delegated constructor has already set the default names and built helpers with them. The
	 * status is then replaced, the map's names replace the defaults, and the helpers are rebuilt
	 * below. isTabletDevice is kept from that first pass.
	 */
	public SS_appAnalytics(Context ctx ,LinkedHashMap<String, String> hMap, Boolean debugValue){
		this(ctx,debugValue);
		String suffix = "-android";
		String TAG = "SS_constructorWithHmap";
		sessionStatus = new SS_sessionStatus();
		
		// USER and APP must both be present, otherwise the defaults set by the delegated constructor
		// are kept. CUSTOMURL and CUSTOMSCRIPT are used only as a pair.
		if(hMap.containsKey("USER") && hMap.containsKey("APP")){
				sessionParams.userName = hMap.get("USER");
				sessionParams.appName = hMap.get("APP");
				if (isTabletDevice)
					suffix = suffix + "-tab";
				sessionParams.calculatedAppName = sessionParams.appName + suffix;

			// The custom server and script are read only when USER and APP are both present.
			// Otherwise server and script stay as the delegated constructor chose them, including
			// the debug values when debugValue is true.
			if(hMap.containsKey("CUSTOMURL") && hMap.containsKey("CUSTOMSCRIPT")){
					sessionParams.serverName = hMap.get("CUSTOMURL");
					sessionParams.scriptName = hMap.get("CUSTOMSCRIPT");
			}
			else{
				Log.e(TAG, "The hashmap is WROG: using default CUSTOMURL, CUSTOMSCRIPT values");
			}

		}
		else{
			Log.e(TAG, "The hashmap is WROG: using default USER, APP values");
		}


		this.ctx = ctx ;
		// Rebuilt because appName may have changed, and the database is opened by that name.
		databaseHelper = new SS_DbHelper(ctx,sessionParams.appName);
		webHelper = new SS_WebHelper(databaseHelper);		
	}

	/**
	 * Runs only when isFirstRun has just created the tables. It stores a new "SS_"-prefixed random
	 * GUID and opt-out "0", then sends a code "00" message carrying the GUID, LV, and either
	 * UPDATE=1 (history migrated from an older database) or NEW=1. start() sets isSessionOpen
	 * before calling this, so manageMessage lets the message through.
	 */
	private void firstStart(){
		String TAG = "SS_firstStart";
		
		//==========FIRST STEP: generate the unique GUID=========// 
		uniqueID = "SS_" + UUID.randomUUID().toString();
		databaseHelper.insertSystemRow("GUID", uniqueID);
		databaseHelper.insertSystemRow("OPT-OUT", "0");
		sessionStatus.isOptOutMode = false;
		
		Log.i(TAG, "this is the VERY first start of the app on this device");
		Log.i(TAG, "Setting GUID to: " + uniqueID );
		LinkedHashMap<String, String> hMap = new LinkedHashMap<String, String>();
		hMap.put("CODE", SS_utils.getServiceType() + "00");
		hMap.putAll(getDefaultHmap());
		
		hMap.put("GUID",uniqueID);
		
		//========FIRST, check OLD DATA========//
		checkOldData();		
		// The migrated last-hit values are written before start() calls startSession. isFirstHit
		// there then counts the current day, week or month as already hit if the older install had
		// already reached it.
		if(hasOldData){
			hMap.put("UPDATE", "1");
			Log.i(TAG, "checking old data in old DB");
			for(String key: oldHits.keySet()){
				Log.i(TAG, "found key: " + key + " =  " + oldHits.get(key) + "updating DB"); 
				databaseHelper.insertSystemRow(key, oldHits.get(key));
			}
			hasOldData = false;
			oldHits = null;
		}
		else 
			hMap.put("NEW", "1");

		//=======SECOND: set hit day etc.==============//
		hMap.put("LV", RELEASE);
		// manageMessage adds OFFLINE on its own whenever offline mode is set or the network is
		// down; this only puts the flag earlier in the field order.
		if(sessionStatus.isOffline)
			hMap.put("OFFLINE", "1");
		
		manageMessage(hMap);
	}

	/**
	 * Asks databaseHelper for the name of an older database. If a name comes back, a second helper
	 * reads lastDayHit, lastWeekHit and lastMonthHit from it; each key is stored even when its
	 * value is null or empty, and only the log line is skipped. The older database is then deleted
	 * through the Context, so the migration happens once.
	 */
	private void checkOldData(){
		String TAG = "checkOldData";
		String oldDB = databaseHelper.existOldDB();
		if(oldDB != null && !oldDB.isEmpty()){
			Log.i(TAG, "found an old DB");
			hasOldData = true;
			SS_DbHelper oldDbHelper = new SS_DbHelper(oldDB, ctx);
			String[] hitList = {"Day","Week","Month"};
			for(int i = 0; i < hitList.length; i++){
				String curHit = "last" +  hitList[i] + "Hit";
				String curValue = oldDbHelper.getSystemValue(curHit);
				if(curValue != null && !curValue.isEmpty())
					Log.i(TAG, "FOUND OLD " + curHit + ": " + curValue);
				oldHits.put(curHit,curValue);
			}
			Log.i(TAG, "removing the old DB");
			ctx.deleteDatabase(oldDB);
			Log.i(TAG, oldDB + " REMOVED ahahahah!");
		}

	}

	/**
	 * Sends a code "01" message with the defaults, app info and hit and crash status.
	 * getHitAndCrashStatus must run before the CRASH row is rewritten below, because it reads the
	 * value the previous session left there. The new CRASH/CRASHTS rows are removed by stop(); if
	 * they are still present at the next start, that session never reached stop().
	 */
	private void startSession(){
		//=========SECOND STEP: manage the session=======//
		LinkedHashMap<String, String> hMap = new LinkedHashMap<String, String>();
		hMap.put("CODE", SS_utils.getServiceType() + "01");
		hMap.putAll(getDefaultHmap());
		hMap.putAll(getAppInfo());
		hMap.putAll(getHitAndCrashStatus());
		// ST in stop() is measured from startTS. The first DT is measured from lastTS, which
		// starts equal to startTS.
		sessionStatus.startTS = System.currentTimeMillis();
		sessionStatus.lastTS = sessionStatus.startTS;
		manageMessage(hMap);
		databaseHelper.insertSystemRow("CRASH",sessionStatus.sessionID);
		databaseHelper.insertSystemRow("CRASHTS",Long.toString(sessionStatus.lastTS));		
		// The first view of the session then reports "start" as its previous view, category and
		// page.
		sessionStatus.OV = "start";
		sessionStatus.OC = "start";
		sessionStatus.OP = "start";
	}

	/**
	 * Ignored while a session is already open. isSessionOpen is set first because manageMessage
	 * drops every message while closed. The prefix must exist before any message is composed, and
	 * the GUID must be known before printStructure logs it.
	 */
	public void start(){
		String TAG = "SS_start";
		
		if(!sessionStatus.isSessionOpen){
			sessionStatus.isSessionOpen = true;
			sessionStatus.sessionID = UUID.randomUUID().toString();
			//pre-construct the prefix for the URL
			prefix = generatePrefix();
			if(isFirstRun()){
				firstStart();
			}
			else{
				//==========SECOND STEP-ALT: retrieve the unique GUID=========//
				//manage the GUID
				uniqueID = databaseHelper.getSystemValue("GUID");
		
				//manage the OPT-OUT status
				String optOutStatus = databaseHelper.getSystemValue("OPT-OUT");
				Log.i(TAG, "retrieving OPT-OUT status for app");
				// Only the exact value "1" turns opt-out on; a missing or different value leaves
				// isOptOutMode unchanged.
				if(optOutStatus != null && !optOutStatus.isEmpty() && optOutStatus.equals("1"))
					sessionStatus.isOptOutMode = true;
	
			}
			printStructure();//print basic parameters
			startSession();
		}
		else{
			Log.w(TAG, "the session is already OPEN, cannot open TWICE");
		}

	}

	/**
	 * Removing CRASH and CRASHTS first marks the session as cleanly closed.
	 * getAndUpdateSessionStatus moves lastTS to now, so ST is now minus startTS; for example,
	 * start at 1000 and stop at 61000 gives ST "60000". isSessionOpen is cleared only after
	 * manageMessage, since a closed session would drop this message.
	 */
	public void stop(){
		String TAG = "SS_stop";
		if(sessionStatus.isSessionOpen){
			//close the status 
			databaseHelper.removeSystemRow("CRASH");
			databaseHelper.removeSystemRow("CRASHTS");
		
			LinkedHashMap<String, String> tmpMap = new LinkedHashMap<String, String>();				
			tmpMap.put("CODE", SS_utils.getServiceType() + "05");				
			tmpMap.putAll(getDefaultHmap());
			tmpMap.putAll(getAndUpdateSessionStatus());
			
			tmpMap.put("ST", Long.toString(sessionStatus.lastTS-sessionStatus.startTS) );
			tmpMap.put("END", "1");

			manageMessage(tmpMap);
			sessionStatus.isSessionOpen = false;
		}
		else{
			Log.w(TAG, "the session is already CLOSED, cannot close TWICE");
		}
	}

	/**
	 * Sends code "10" with OPT-OUT 1 or 0. manageMessage still drops it while isOptOutMode is
	 * true, so setOptOut has to order its flag change around this call.
	 */
	private void sendOptOut(Boolean isOptOut) {
		String TAG = "SS_sendOptOut";
		if(sessionStatus.isSessionOpen){
			LinkedHashMap<String, String> tmpMap = new LinkedHashMap<String, String>();
			tmpMap.put("CODE", SS_utils.getServiceType() + "10");
			tmpMap.putAll(getDefaultHmap());
			if(isOptOut)
				tmpMap.put("OPT-OUT","1");
			else
				tmpMap.put("OPT-OUT","0");
			manageMessage(tmpMap);
		}
		else{
			Log.w(TAG, "the session is CLOSED, cannot send OPT-OUT event");
		}
	}
	
	public void sendEvent(String EVENT, String VALUE){
		LinkedHashMap<String, String> userMap = new LinkedHashMap<String, String>();
		userMap.put("EVENT", EVENT);
		userMap.put("VALUE", VALUE);
		
		sendEvent(userMap);
	}

	/**
	 * Requires EVENT and VALUE; any extra keys are passed along as well. User keys are added after
	 * the defaults, so a user USER, APP or SESSION key replaces the default value but keeps its
	 * place in the order.
	 */
	public void sendEvent(LinkedHashMap<String, String> hMap){
		String TAG = "SS_sendEvent";
		LinkedHashMap<String, String> tmpMap = new LinkedHashMap<String, String>();
		Vector<String> v = new Vector<String>();
		v.add("EVENT");v.add("VALUE");

		if(checkMessageSyntax(v,hMap)){
			tmpMap.put("CODE", SS_utils.getServiceType() + "04");
			tmpMap.putAll(getDefaultHmap());
			tmpMap.putAll(hMap);
			manageMessage(tmpMap);
		}
		else{
			Log.e(TAG, "MISSING PARAMETER, the event could not be generated");
		}
	}
	
	public void sendView(String VIEW, String CAT, String PAG){
		LinkedHashMap<String, String> userMap = new LinkedHashMap<String, String>();
		userMap.put("VIEW", VIEW);
		userMap.put("CAT", CAT);
		userMap.put("PAG", PAG);
		
		sendView(userMap);
	}

	/**
	 * Sends code "02" with the given view, then the previous view as OV/OC/OP and DT since the
	 * last update of lastTS. The session status is added after the user keys so it overrides them.
	 * Afterwards this view becomes the previous one: view A then view B sends OV=A with B.
	 */
	public void sendView(LinkedHashMap<String, String> hMap){
		String TAG = "SS_sendView";
		LinkedHashMap<String, String> tmpMap = new LinkedHashMap<String, String>();
		Vector<String> v = new Vector<String>();
		v.add("VIEW");v.add("CAT");v.add("PAG");

		if(checkMessageSyntax(v,hMap)){
			tmpMap.put("CODE", SS_utils.getServiceType() + "02");
			tmpMap.putAll(getDefaultHmap());
			tmpMap.putAll(hMap);
			tmpMap.putAll(getAndUpdateSessionStatus());
			manageMessage(tmpMap);
			sessionStatus.OV = hMap.get("VIEW");
			sessionStatus.OC = hMap.get("CAT");
			sessionStatus.OP = hMap.get("PAG");
		}
		else{
			Log.e(TAG, "MISSING PARAMETER, the view could not be generated");
		}

	}
	
	public void sendAdvImpression(String advImpressionTag, String campaignTag){
		LinkedHashMap<String, String> userMap = new LinkedHashMap<String, String>();
		userMap.put("ADV_IMP", advImpressionTag);
		userMap.put("CAMPAIGN", campaignTag);
		
		sendAdvImpression(userMap);
	}
	
	public void sendAdvClick(String advClickTag, String campaignTag){
		LinkedHashMap<String, String> userMap = new LinkedHashMap<String, String>();
		userMap.put("ADV_CLICK", advClickTag);
		userMap.put("CAMPAIGN", campaignTag);
		
		sendAdvClick(userMap);
	}

	/**
	 * Code "08"; both ADV_IMP and CAMPAIGN must be present as keys.
	 */
	public void sendAdvImpression(LinkedHashMap<String, String> hMap){
		String TAG = "SS_sendAdvImpression";
		LinkedHashMap<String, String> tmpMap = new LinkedHashMap<String, String>();
		Vector<String> v = new Vector<String>();
		v.add("ADV_IMP");v.add("CAMPAIGN");

		if(checkMessageSyntax(v,hMap)){
			tmpMap.put("CODE", SS_utils.getServiceType() + "08");
			tmpMap.putAll(getDefaultHmap());
			tmpMap.putAll(hMap);
			manageMessage(tmpMap);
		}
		else{
			Log.e(TAG, "MISSING PARAMETER, the adv impression could not be generated");
		}

	}
	
	/**
	 * Code "09"; both ADV_CLICK and CAMPAIGN must be present as keys.
	 */
	public void sendAdvClick(LinkedHashMap<String, String> hMap){
		String TAG = "SS_sendAdvClick";
		LinkedHashMap<String, String> tmpMap = new LinkedHashMap<String, String>();
		Vector<String> v = new Vector<String>();
		v.add("ADV_CLICK");v.add("CAMPAIGN");

		if(checkMessageSyntax(v,hMap)){
			tmpMap.put("CODE", SS_utils.getServiceType() + "09");
			tmpMap.putAll(getDefaultHmap());
			tmpMap.putAll(hMap);
			manageMessage(tmpMap);
		}
		else{
			Log.e(TAG, "MISSING PARAMETER, the event could not be generated");
		}

	}
	
	/**
	 * Checks only that each required key is present, so a key mapped to null passes. The check
	 * stops at the first missing key and logs it.
	 */
	private boolean checkMessageSyntax(Vector<String> v,LinkedHashMap<String, String> hUser){
		boolean complete = true;
		for(int i = 0; i < v.size(); i++){
			String key = v.get(i);
			if(!hUser.containsKey(key)){
				complete = false;
				Log.d("appendHmap: ", key+"key not found");
				break;
			}
		}
		return complete;
	}
	
	private void printStructure(){
		String TAG = "SS_copyrightNotice";
		Log.i(TAG, "=====================================================================");
		Log.i(TAG, "Shinystat AppAnalytics Android Async library - rel. " + RELEASE);
		Log.i(TAG, "Copyright (c) 2014 by ShinyStat");
		Log.i(TAG, "support@analytics.example");
		Log.i(TAG, "=====================================================================");
		Log.i(TAG, "");		
		printDeviceParams();
		sessionParams.printStructure();
		sessionStatus.printStructure();
		Log.i(TAG, "=====================================================================");
	}
	
	/**
	 * Only changes the flag, which manageMessage reads on each message. Rows stored in the
	 * meantime stay in the database until an online send calls webHelper.sendStoredData.
	 */
	public void setOffline(Boolean offLineStatus){
		String TAG = "setOfflineStatus";
		String MSG = "", SUFFIX = "", STATUS = "";
		if(sessionStatus.isOffline == offLineStatus){
			MSG = "already:";
			SUFFIX = "nothing done." ;
		}
		else sessionStatus.isOffline = offLineStatus; 
		if(!offLineStatus) STATUS = "NOT";
		Log.i(TAG, "Offline Mode" + MSG + "set to: " + STATUS  + " ACTIVE" + SUFFIX);
	}

	public boolean isOptOut() {
		return sessionStatus.isOptOutMode;
	}

	/**
	 * Works only while a session is open. When enabling, the message goes out before the flag is
	 * set; when disabling, the flag is cleared first. In both cases manageMessage is not in
	 * opt-out mode when the message passes. The stored "1"/"0" is what start() restores next time.
	 */
	public void setOptOut(Boolean optOutMode) {
		String TAG = "setOptOutMode";
		String MSG = "", SUFFIX = "", STATUS = "";
		
		if(sessionStatus.isSessionOpen){
			if(sessionStatus.isOptOutMode == optOutMode){
				MSG = "already:";
				SUFFIX = "nothing done." ;
			}
			else{
				if(optOutMode) {
					sendOptOut(optOutMode);
					sessionStatus.isOptOutMode = optOutMode;
					databaseHelper.insertSystemRow("OPT-OUT", "1");
				}
				//optOutMode FALSE
				else{
					sessionStatus.isOptOutMode = optOutMode;
					/*beware of ORDER here: the event MUST be sent without doing
					 a real check on OPT-OUT (manageMessage())
					 */
					sendOptOut(optOutMode);
					databaseHelper.insertSystemRow("OPT-OUT", "0");
				}
				
			}
			if(!optOutMode) STATUS = "NOT" ;
			Log.i(TAG, "OPT-OUT Mode" + MSG + "set to: " + STATUS  + " ACTIVE" + SUFFIX);
		}
		else{
			Log.i(TAG, "cannot change OPT-OUT status: the session is CLOSED");
		}

	}
		
	/**
	 * A first run means the system table does not exist yet; the system, log and web tables are
	 * then created together. The helper is closed in both branches.
	 */
	private boolean isFirstRun(){
		String TAG = "SS_isFirstRun";
		databaseHelper.getReadableDatabase();
		//===================================================================//
		boolean firstRun;
		if(!databaseHelper.existSystemTable()){
			databaseHelper.initSystemTable();
			databaseHelper.initLogTable();
			databaseHelper.initWebTable();

			databaseHelper.close();
			Log.d(TAG, " FIRST RUN" );

			firstRun = true;
		}
		else{
			databaseHelper.close();
			firstRun = false;
		}
		//===================================================================//
		return firstRun;
	}

	/**
	 * Changes the caller's map: in debug mode DEBUG is appended and GUID is set. Only values are
	 * passed through Uri.encode, not keys. TIME is the moment of composing, which for stored rows
	 * is when the event happened.
	 */
	private String composeMessage(LinkedHashMap<String, String> hMap){
		String out = "";
		
		if(sessionStatus.isDebug){
			hMap.put("DEBUG", "1");
			hMap.put("GUID", uniqueID);
		}

		// Fields are joined in map insertion order as key=value&, each value URL-encoded, then TIME
		// is appended last. Example: prefix plus "CODE=x00&USER=u&" plus "TIME=1700000000000".
		Iterator<Map.Entry<String, String>> it = hMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,String> pairs = it.next();
			out =  out + pairs.getKey()+"="+Uri.encode(pairs.getValue())+"&";
		}	
		String suffix = "TIME="+ Long.toString(System.currentTimeMillis());
		String output = prefix + out + suffix;
		return output;
	}

	/**
	 * A message passes only when a session is open and opt-out is off. When online, it is sent at
	 * once and any stored rows are then sent. Otherwise OFFLINE=1 is added and the whole URL is
	 * stored as one row in the web table.
	 */
	private void manageMessage(LinkedHashMap<String, String> hMap){
		String TAG = "manageMessage";
		String URItoSend;
		//**********************************************************************/
		// se nessuna sessione OPEN blocco tutto	
		if(sessionStatus.isSessionOpen && (!sessionStatus.isOptOutMode)){

			//is the device onLine?
			if(!sessionStatus.isOffline && SS_utils.isNwAvailable(ctx)) {
				URItoSend = composeMessage(hMap);
				webHelper.sendHttpRequest(URItoSend, null);
				//check and sending stored data (if any)
				webHelper.sendStoredData();
			}		
			else{
				//add an extra key representing the offline messages on the server
				hMap.put("OFFLINE", "1");
				URItoSend = composeMessage(hMap);
				if(sessionStatus.isOffline)Log.i(TAG, "Offline mode active: storing message to DB");
				else Log.i(TAG, "Network connection not available: storing message to DB");				
				
				boolean done = databaseHelper.insertWebRow(URItoSend);
				if(!done)
					Log.e(TAG, "Table TB_Webdoes not exists");
				else{
					Log.d(TAG, " putting a row into db \n ROW: " + URItoSend);
				}
			}
			if(sessionStatus.isDebug)
				Log.i(TAG, "URI: " + URItoSend);
		}
		else if(sessionStatus.isOptOutMode){
			Log.w(TAG, " Nothing to do: the Shinystat Engine is in OPT-OUT mode");
		}
		else{
			Log.w(TAG, " Nothing to do: the session is CLOSED");
		}
	}

	/**
	 * Put right after CODE by every sender, so USER, APP and SESSION always follow it in that
	 * order.
	 */
	private LinkedHashMap<String, String> getDefaultHmap(){
		LinkedHashMap<String, String> hMap = new LinkedHashMap<String, String>();
		hMap.put("USER", sessionParams.userName);
		hMap.put("APP",sessionParams.calculatedAppName);
		hMap.put("SESSION",sessionStatus.sessionID);
		return hMap;
	}

	/**
	 * Also moves lastTS forward. For example, lastTS 5000 and now 8000 give DT "3000" and leave
	 * lastTS at 8000.
	 */
	private LinkedHashMap<String, String> getAndUpdateSessionStatus() {
		LinkedHashMap<String, String> hMap = new LinkedHashMap<String, String>();
		hMap.put("OV", sessionStatus.OV);
		hMap.put("OC", sessionStatus.OC);
		hMap.put("OP", sessionStatus.OP);
		Long curTime = System.currentTimeMillis();
		hMap.put("DT", Long.toString(curTime - sessionStatus.lastTS));
		sessionStatus.lastTS = curTime;
		return hMap;
	}

	/**
	 * VER falls back to "(unknown)" when the package lookup throws NameNotFoundException.
	 */
	private LinkedHashMap<String, String> getAppInfo(){
		LinkedHashMap<String, String> hMap = new LinkedHashMap<String, String>();
		try {
			hMap.put("VER", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("getAppInfo", "Ver not present");
			hMap.put("VER", "(unknown)");
		}
		hMap.put("DEV", android.os.Build.DEVICE);
		hMap.put("MOD", android.os.Build.MODEL);
		hMap.put("FIR", android.os.Build.VERSION.RELEASE);
		hMap.put("OS", "Android");
		hMap.put("CARRIER", SS_utils.getNWoperator(ctx));

		return hMap;
	}

	/**
	 * For each of day, week and month, a first hit is stored through setFirstHit and flagged. FD
	 * is set for every first hit, FW also for week and FM also for month. An exception for one
	 * unit is logged and the loop goes on. A CRASH row that is absent or "-1" is a clean exit; any
	 * other value is reported with its CRASHTS.
	 */
	private LinkedHashMap<String, String> getHitAndCrashStatus(){
		String TAG = "SS_getHitAndCrashStatus";
		LinkedHashMap<String, String> hMap = new LinkedHashMap<String, String>();
		//flag the offline status
		if(sessionStatus.isOffline)
			hMap.put("OFFLINE", "1");
		//==========================SUB-STEP-B: calculate and update status on Hits===========================//
		String[] uniques = {"day","week","month"};
		for(String u : uniques){
			try{
				if (isFirstHit(u)){
					Log.d(TAG, "first " + u + "ly HIT, updating DB" );
					setFirstHit(ctx, u);
	
					if( u.equals("day")){
						hMap.put("FD", "1");
					}
					else if( u.equals("week")){
						hMap.put("FW", "1");
						hMap.put("FD", "1");
					}
					else{
						hMap.put("FM", "1");
						hMap.put("FD", "1");
					}					
				}
				else if(sessionStatus.isDebug)Log.d(TAG, "Sorry, NOT THE first "+ u + "ly HIT");
			}
			catch (Exception e) {
				Log.e(TAG,"attempt failed " + e.toString());
			}
		}
		//=================================SUB-STEP-C: handle clean exit events========================//
		String hasCrashed = databaseHelper.getSystemValue("CRASH");
		if(hasCrashed == null){
			Log.d(TAG, "We got a clean exit");
		}
		else{
			if(hasCrashed.equals("-1")){
				Log.d(TAG, "We got a clean exit");
			}
			else{
				Log.i(TAG, "We got a CRASH for SESSION: " + hasCrashed);

				hMap.put("CRASH", hasCrashed);
				hMap.put("CRASHTS", databaseHelper.getSystemValue("CRASHTS"));
			}
		}
		return hMap;
	}

	/**
	 * Compares the stored value with the current calendar field as a decimal string. For example,
	 * a stored "45" with DAY_OF_YEAR 45 gives false. Week uses WEEK_OF_YEAR, month uses the
	 * zero-based MONTH, and any other unit falls back to day. A missing key counts as a first hit.
	 */
	private boolean isFirstHit(String dayOfxx){
		String TAG = "SS_isFirstHit";
		String lastHit;				
		Calendar cal = Calendar.getInstance();
		String str_timeStamp;
		int timeStamp;
		
		//this implements the old style "switch" condition...
		if(dayOfxx.toLowerCase().equals("week")){
			lastHit ="lastWeekHit";
			timeStamp = cal.get(Calendar.WEEK_OF_YEAR);
		}
		else if(dayOfxx.toLowerCase().equals("month")){
			lastHit ="lastMonthHit";
			timeStamp = cal.get(Calendar.MONTH);
		}
		else{
			timeStamp = cal.get(Calendar.DAY_OF_YEAR);
			lastHit ="lastDayHit";
		}			

		boolean isFirstHit = true;
		if(databaseHelper.getSystemValue(lastHit)!=null){
			str_timeStamp = databaseHelper.getSystemValue(lastHit);
			if(Integer.toString(timeStamp).equals(str_timeStamp) ){
				if(sessionStatus.isDebug)Log.i(TAG, "THIS IS NOT THE FIRST " + dayOfxx.toUpperCase() + "LY RUN: last HIT = " + str_timeStamp );
				isFirstHit = false;
			}
			else{
				if(sessionStatus.isDebug)Log.i(TAG, "THIS IS THE VERY FIRST " + dayOfxx.toUpperCase() + "LY RUN");} 
		}
		/*
		 if the value at specific index is not present, we just have to
		 handle a basic first run
		 */
		else if(sessionStatus.isDebug)Log.i(TAG,"THIS IS THE VERY FIRST " + dayOfxx.toUpperCase() +"LY RUN");
		return isFirstHit;
	}

	/**
	 * Must choose the same key and calendar field as isFirstHit, so that the stored value matches
	 * later comparisons.
	 */
	private void setFirstHit(Context ctx, String dayOfxx){
		String lastHit;	
		Calendar cal = Calendar.getInstance();
		int timeStamp;
		
		//this implements the old style "switch" condition...
		if(dayOfxx.toLowerCase().equals("week")){
			lastHit ="lastWeekHit";
			timeStamp = cal.get(Calendar.WEEK_OF_YEAR);
		}
		else if(dayOfxx.toLowerCase().equals("month")){
			lastHit ="lastMonthHit";
			timeStamp = cal.get(Calendar.MONTH);
		}
		else{
			timeStamp = cal.get(Calendar.DAY_OF_YEAR);
			lastHit ="lastDayHit";
		}
		databaseHelper.insertSystemRow(lastHit, Integer.toString(timeStamp));
	}

	/**
	 * The local String named sessionStatus hides the field, which is why the field is reached
	 * through this.
	 */
	@SuppressWarnings("unused")
	private void printStatus(){
		String TAG = "SS_printStatus";
		String sessionStatus = "closed";
		if(this.sessionStatus.isSessionOpen) sessionStatus = "open";
		Log.i(TAG, "==============================");
		Log.i(TAG, "GUID: " +	uniqueID);
		Log.i(TAG, "Session ID: "+this.sessionStatus.sessionID);
		Log.i(TAG, "Session status: "+sessionStatus);
		Log.i(TAG, "==============================");
	}

	private void printDeviceParams(){
		String TAG = "SS_printDeviceParams";
		Log.i(TAG, "==============================");
		Log.i(TAG, "======= DEVICE  PARAMS =======");
		Log.i(TAG, "==============================");
		String deviceInUse = "Smartphone";
		if (isTabletDevice)
			deviceInUse = "Tablet";
		Log.i(TAG, "Device in use: " +	deviceInUse);
		Log.i(TAG, "GUID: " +	uniqueID);
		Log.i(TAG, "==============================");
	}

	/**
	 * Uses the same clean-exit rule as getHitAndCrashStatus, then closes the database helper.
	 */
	@SuppressWarnings("unused")
	private boolean isCleanExit(){
		String TAG = "SS_isCleanExit";
		boolean isCleanExit = false;
		String hasCrashed = databaseHelper.getSystemValue("CRASH");
		if(hasCrashed == null){
			isCleanExit = true;
			Log.d(TAG, "We got a clean exit");
		}
		else{
			if(hasCrashed.equals("-1")){
				isCleanExit = true;
				Log.d(TAG, "We got a clean exit");
			}
			else{
				Log.i(TAG, "We got a CRASH for SESSION: " + hasCrashed);
			}
		}
		databaseHelper.close();

		return isCleanExit;
	}

	private String generatePrefix(){
		String HTTPPREFIX = "http://"; 
		String OUTPUTPREFIX = ""; 
		
		if(!sessionParams.serverName.toLowerCase().contains("://"))
			OUTPUTPREFIX = HTTPPREFIX;
				
		OUTPUTPREFIX = OUTPUTPREFIX +  sessionParams.serverName + "/" +  sessionParams.scriptName + "?";	
		//collapse doubled slashes after the scheme
		String prePrefix = OUTPUTPREFIX.substring(0,7);
		String sufPrefix = OUTPUTPREFIX.substring(7);
		if(sufPrefix.contains("//"))
			sufPrefix = sufPrefix.replace("//", "/");
		return prePrefix + sufPrefix;
		
	}

}
