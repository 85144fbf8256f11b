/*
 * Sends account and subscription requests to the shop and newsstand servers and returns their JSON
 * replies. Every public method starts from the same device fields built by getJSONParams and adds
 * its own fields. It then passes them to getResponse, which posts them as one form field and
 * parses the reply. A null return means the request, the read or the JSON parse failed, or the
 * reply had no body. All calls block on the network, so callers run them off the UI thread, as
 * ReloadEdicola does from its worker thread.
 */
package it.solsaren;

import android.app.Activity;
import android.content.Context;

import it.taldalor.sfogliatore.utility.UUIDHandler;
import it.taldalor.taldalor.utility.UrlPaywall;
import it.taldalor.taldalor.utility.Utility;
import it.solsaren.models.Abbonamento;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfiloHandler {
	
	private static final String TAG = "ProfiloHandler";
	
	/**
	 * Both limits are in milliseconds: 30 seconds to connect and 30 seconds of silence while
	 * waiting for data.
	 */
	private static final int CONNECTION_TIMEOUT = 30000; //(ms)
	private static final int WAIT_RESPONSE_TIMEOUT = 30000; //(ms)
	
	/**
	 * Returns the parsed subscription for this device, or null when getResponse returns null; no
	 * user credentials are sent, only the device fields.
	 */
	public static Abbonamento checkLogin(Context activity) {
		
		String url_checkLogin = "http://shop.quotidiano.example/php/SH/mobileLoginUtente.php";
		Abbonamento abb = null;
		
		JSONObject jsonObject = getJSONParams(activity);
		JSONObject response = getResponse(url_checkLogin, jsonObject);
		
		if(response != null) {
			abb = Abbonamento.parse(response);
		}
		
		return abb;
	}
	
	
	public static JSONObject checkEdicolaItaliana(Activity activity,String token) {
		
		// The placeholders are replaced after the extra params and the token are appended, so a
		// placeholder inside those parts is replaced too; the token is appended as given.
		String url_checkLogin = "http://tablet.quotidiano.example/2014/get_edicola_italiana.php?appname=@APPNAME&appversion=@APPVERSION&deviceid=@UUID&devicetype=android";
		url_checkLogin += "&" + UrlPaywall.getParams(activity);
		url_checkLogin += "&token=" + token;
		url_checkLogin = url_checkLogin.replace("@APPNAME", activity.getPackageName());
		url_checkLogin = url_checkLogin.replace("@APPVERSION", Utility.getAppVersion(activity));
		url_checkLogin = url_checkLogin.replace("@UUID", UUIDHandler.getIdentifier(activity));
		JSONObject edicolaItaliana = null;
		
		JSONObject jsonObject = getJSONParams(activity);
		JSONObject response = getResponse(url_checkLogin, jsonObject);
		
		// The response is returned as is, or null on failure; the device identifier goes both in
		// the query string and in the POST body.
		if(response != null)
			edicolaItaliana = response;
		
		return edicolaItaliana;
	}
	
	
	public static JSONObject unBind(Context activity){
		
		String url_unbind = "http://shop.quotidiano.example/php/SH/mobileUnbind.php";
		JSONObject responseCode = null;
		
		JSONObject jsonObject = getJSONParams(activity);
		JSONObject response = getResponse(url_unbind, jsonObject);

		if(response != null)
			responseCode = response; 
			
		return responseCode;
	}
	
	public static JSONObject check_speciali(Context activity, String specialeCode, String testata) {
		
		String url_check_speciale = "http://shop.quotidiano.example/php/SH/mobileCheckSpeciale.php";
		JSONObject check_speciale = null;
		
		JSONObject jsonObject = getJSONParams(activity);
		// If a put fails, the exception is only logged and the request is still sent with the
		// device fields alone.
		try {
			jsonObject.put("speciale",  specialeCode);
			jsonObject.put("testata", testata);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject response = getResponse(url_check_speciale, jsonObject);
		
		if(response != null)
			check_speciale = response;
		
		return check_speciale;
	}
	
	
	public static JSONObject registrazione(Context activity, String username, String password, String email, boolean consenso1, boolean consenso2) {
		
		String url_checkLogin = "https://shop.quotidiano.example/php/SH/mobileRegistraUtente.php";
		JSONObject registra = null;
		
		JSONObject jsonObject = getJSONParams(activity);
		try {
			jsonObject.put("userid", username);
			jsonObject.put("password", password);
			jsonObject.put("email", email);
			jsonObject.put("consenso1", consenso1);
			jsonObject.put("consenso2", consenso2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject response = getResponse(url_checkLogin, jsonObject);
		
		if(response != null)
			registra = response; 
			
		return registra;
	}
	
	public static JSONObject recuperaPassword(Context activity, String email) {
		
		String url_checkLogin = "https://shop.quotidiano.example/php/SH/mobileRecuperaPassword.php";
		JSONObject recuperaPassword = null;
		
		JSONObject jsonObject = getJSONParams(activity);
		try {
			jsonObject.put("email", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject response = getResponse(url_checkLogin, jsonObject);
		
		if(response != null)
			recuperaPassword = response; 
			
		return recuperaPassword;
	}
	
	public static JSONObject login(Context activity, String username, String password) {
		
		String url_checkLogin = "https://shop.quotidiano.example/php/SH/mobileLoginUtente.php";
		JSONObject responseCode = null;
		
		JSONObject jsonObject = getJSONParams(activity);
		try {
			jsonObject.put("userid", username);
			jsonObject.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject response = getResponse(url_checkLogin, jsonObject);
		
		if(response != null)
			responseCode = response; 
			
		return responseCode;
	}	
	
	/**
	 * Builds the base payload shared by every request: the device identifier, a hash from
	 * UUIDHandler.getHash with the fixed key, and the package name.
	 */
	private static JSONObject getJSONParams(Context activity) {
		JSONObject requestObject = new JSONObject();
		try {
			requestObject.put("uuid", UUIDHandler.getIdentifier(activity));
			requestObject.put("hashcode", UUIDHandler.getHash(activity, "12345678901234567890123456789012"));
			requestObject.put("app", activity.getPackageName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requestObject;
	}
	
	private static JSONObject getResponse(String stringUrl, JSONObject requestObject) {
		
		try {
			HttpClient client = new DefaultHttpClient();  
			HttpPost request = new HttpPost(stringUrl);
			HttpResponse response;
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  
			// The payload is sent as a single form field named param holding the object wrapped in
			// a JSON array, e.g. param=[{"uuid":...}], while the reply must be a single JSON
			// object.
			nameValuePairs.add(new BasicNameValuePair("param", "[" + requestObject.toString() + "]")); 
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpParams httpParameters = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, WAIT_RESPONSE_TIMEOUT);
			// The status code is not checked, so the body of an error reply is still parsed and
			// gives null only if it is not a JSON object.
			response = client.execute(request);
			HttpEntity entity = response.getEntity();
			if(entity != null) {
				InputStream is = entity.getContent();
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				StringBuilder total = new StringBuilder();
				String line;
				// readLine drops line breaks, so a multi-line reply is joined into one string
				// before parsing.
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
				return new JSONObject(total.toString());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
