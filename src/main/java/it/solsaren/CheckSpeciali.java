/*
 * Runs as a screen with no user exit that asks the server which testate need a check, then tells
 * its caller whether to open the requested issue or show the paywall. onCreate reads issue,
 * testata and edizione from the launching intent and starts run on a worker thread. run calls
 * ProfiloHandler.check_speciali only when the testata is in the server's list, and every path
 * through it calls finish.
 */
package it.solsaren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import it.taldalor.sfogliatore.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckSpeciali extends Activity implements Runnable {
	
	
	private static final String TAG = "CheckSpeciali";
	
	/**
	 * Callers read the ACTION extra of the result intent and compare it with ACTION_PAYWALL or
	 * ACTION_APRI_ISSUE, the only two values run sets.
	 */
	public static int REQUEST_CODE = 106;
	public static String ACTION = "ACTION";
	public static String ACTION_PAYWALL = "ACTION_PAYWALL";
	public static String ACTION_APRI_ISSUE = "ACTION_ISSUE";
	
	private Thread checkSpeciali;
	
	private String issue;
	private String testata;
	private String edizione;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_speciali);
		// Recupero i parametri passati
		issue		= getIntent().getStringExtra("issue");
		testata		= getIntent().getStringExtra("testata");
		edizione	= getIntent().getStringExtra("edizione");
		// Creo il thread
		checkSpeciali = new Thread(this);
		checkSpeciali.start();
	}

	/**
	 * Left empty so Back does nothing; the activity closes only through the finish calls in run.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	@Override
	public void run() {
		// The URL comes from GET_SPECIALI_FOR_CHECK with its lowercase @appname and @appversion
		// tokens replaced by the package name and app version.
		try {
			// Recupero le testate supportate
			String url = Config.GET_SPECIALI_FOR_CHECK
				.replaceAll("@appname", getApplicationContext().getPackageName())
				.replaceAll("@appversion", Utility.getAppVersion(this));
			String[] response = Utility.getStringFromUrl(url);
			// response[0] carries the outcome and response[1] the body, read here as a JSON array
			// of testata codes.
			if(response[0].equals("OK")){
				// Controllo che la testata sia tra quelle prese in considerazione
				boolean found_testata = false;
				JSONArray lista_testate = new JSONArray(response[1]);
				for(int i = 0; i < lista_testate.length(); i++){
					String testata_remota = lista_testate.getString(i);
					// A null testata from the intent never matches, so it ends in the paywall
					// result.
					if(testata_remota.equals(testata)){
						found_testata = true;
						break;
					}
				}
				
				// Se la testata è tra quelle previste
				if(found_testata){
					// Effettuo il check
					JSONObject check = ProfiloHandler.check_speciali(getApplicationContext(), edizione, testata);
					if(check.getString("status").equals("OK")){
						Intent response_intent = new Intent();
						response_intent.putExtra(ACTION, ACTION_APRI_ISSUE);
						response_intent.putExtra("issue", issue);
						response_intent.putExtra("testata", testata);
						response_intent.putExtra("edizione", edizione);
						setResult(Activity.RESULT_OK, response_intent);
						finish();
						return;
					}
				}
			}
			// Reached when the answer is not OK, the testata is not listed, or the check status is
			// not OK.
			Intent response_intent = new Intent();
			response_intent.putExtra(ACTION, ACTION_PAYWALL);
			setResult(Activity.RESULT_OK, response_intent);
			finish();
		} catch (Exception ex) {
			// a malformed or missing answer leaves the newsstand as it was
			ex.printStackTrace();
			finish();
		}
		
	}
	
}
