/*
 * Splash activity that loads an edition's Timone on a worker thread, then opens the Sfogliatore
 * viewer or returns to the launching activity. startSfoglio builds the intent carrying the extras
 * that onCreate reads; onCreate copies the network settings into static Config fields and starts a
 * thread running run(). run() lets at least 750 ms pass, then opens the viewer only if loading
 * succeeded and the loader was not closed. Back press goes through chiudiLoader, which interrupts
 * the thread and clears startTimone, the signal run() checks.
 */
package it.taldalor.sfogliatore;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import it.taldalor.Config;
import it.taldalor.flipper.R;

public class LoaderSfoglio extends Activity implements Runnable {

	public static final String TAG = "LoaderSfoglio";
	public String testata;
	public String issue;
	public String edizione;
	public String userID;
	public String pagina;
	public String artID;
	public int numeroPagina;
	public String starter;
	public String starter_package;

	/**
	 * Volatile so run() on the worker thread sees the null written by chiudiLoader on the UI
	 * thread.
	 */
	public volatile Thread startTimone;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resets static state in Sfogliatore and Timone before each load.
		Sfogliatore.firstInterstitial = true;
		Timone.currentNumSfogli = 0;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		testata = getIntent().getExtras().getString("testata");
		issue = getIntent().getExtras().getString("issue");
		edizione = getIntent().getExtras().getString("edizione");
		pagina = getIntent().getExtras().getString("pagina");
		artID = getIntent().getExtras().getString("artid");
		starter = getIntent().getExtras().getString("starter");
		starter_package = getIntent().getExtras().getString("starter_package");
		userID = getIntent().getStringExtra("userID");

		// estraggo i parametri per la connessione alla rete
		Config.GET_TIMONE = getIntent().getStringExtra("GET_TIMONE");
		Config.URL_GET_ARRICCHIMENTI = getIntent().getStringExtra("URL_ARRICCHIMENTI");
		Config.URL_DEPLOY = getIntent().getStringExtra("URL_DEPLOY");
		Config.DEPLOY_SECRET = getIntent().getStringExtra("PDF_SECRET");
		Config.BASE_URL = getIntent().getStringExtra("BASE_URL");

		setContentView(R.layout.activity_sfogliatore_flipper_starter);
		startTimone = new Thread(this);
		startTimone.start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void onBackPressed() {
		chiudiLoader();
	}

	private void chiudiLoader() {
		if (startTimone != null) {
			startTimone.interrupt();
			startTimone = null;
		}
		// chiudo questa activity e apro quella chiamante
		Intent intent = new Intent();
		// Returns to the activity named by the starter and starter_package extras.
		intent.setComponent(new ComponentName(starter_package, starter));
		startActivity(intent);
		finish();
	}

	private void apriSfoglio(Timone timone, boolean chiudiSplash) {
		Intent intent = new Intent(this, Sfogliatore.class);
		// userID is static on Timone, so it is set before the viewer starts.
		Timone.userID = userID;
		intent.putExtra("timone", timone);
		intent.putExtra("starter", starter);
		intent.putExtra("starter_package", starter_package);
		intent.putExtra("pagina", numeroPagina);
		intent.putExtra("artid", artID);
		apriActivity(intent, chiudiSplash);
	}

	private void apriEdicola(boolean chiudiSplash) {
		chiudiLoader();
	}

	/**
	 * Called from the worker thread, so the start is posted to the UI thread; chiudi only selects
	 * the fade transition.
	 */
	public void apriActivity(final Intent intent, final boolean chiudi) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (intent != null) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// avvio la nuova activity
					startActivity(intent);
				}
				if (chiudi)
					overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
			}
		});
	}

	public static void startSfoglio(final Activity activity, String userID, String testata, String issue, String edizione, String get_timone,
			String get_arricchimenti, String url_deploy, String secret, String base_url, String pagina, String artID) {
		Intent i = new Intent(activity, LoaderSfoglio.class);
		i.putExtra("testata", testata);
		i.putExtra("issue", issue);
		i.putExtra("edizione", edizione);
		i.putExtra("userID", userID);

		i.putExtra("pagina", pagina);
		i.putExtra("artid", artID);

		i.putExtra("GET_TIMONE", get_timone);
		i.putExtra("URL_ARRICCHIMENTI", get_arricchimenti);
		i.putExtra("URL_DEPLOY", url_deploy);
		i.putExtra("PDF_SECRET", secret);
		i.putExtra("BASE_URL", base_url);
		i.putExtra("starter", "it.solsaren.SplashScreen");
		i.putExtra("starter_package", activity.getPackageName());

		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		activity.startActivity(i);
		activity.finish();
	}

	@Override
	public void run() {

		long now = System.currentTimeMillis();

		// -1 means no page requested: "12" gives 12, while null, "" or "abc" leave -1.
		numeroPagina = -1;
		if (pagina != null && !pagina.equals(""))
			try {
				numeroPagina = Integer.parseInt(pagina);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		Timone t = new Timone(testata, issue, edizione, numeroPagina, artID, this);

		// If building the Timone took 200 ms, the thread sleeps 550 ms more.
		long delay = System.currentTimeMillis() - now;

		// attendo almeno 750 ms prima di proseguire
		if (delay < 750)
			try {
				Thread.sleep(750 - delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		// Thread.sleep clears the interrupt status when it throws, so the startTimone null check
		// is what reliably detects a back press during the wait.
		if (t.isLoaded && !Thread.currentThread().isInterrupted() && (startTimone != null)) {
			apriSfoglio(t, true);
			finish();
		} else {
			apriEdicola(true);

		}

	}

}
