/*
 * Shows a splash layout while a background thread, which runs this activity's own run(), does the
 * loading. That thread checks the app version against a remote JSON and wipes the cache folder. It
 * then retries a login check, downloads three files into the cache and parses them, and launches
 * Edicola with the results as intent extras. The loading thread's interrupt flag is the cancel
 * signal: an update prompt or a back press sets it, and apriEdicola opens Edicola only while it is
 * clear. Separately, a launch URI carrying a token starts a second thread that runs the Edicola
 * Italiana login and reports the outcome in a toast.
 */
package it.solsaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import it.taldalor.taldalor.utility.NetworkUtility;
import it.taldalor.sfogliatore.utility.FileUtility;
import it.taldalor.sfogliatore.utility.Utility;
import it.solsaren.models.Abbonamento;
import it.solsaren.models.Issue;
import it.solsaren.models.ToolbarButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity implements Runnable {

	/**
	 * Held so the anonymous runnables can use this instance as the toast context.
	 */
	private Activity activity_splash;
	/**
	 * Runs this class's run(); its interrupt flag is what apriEdicola checks before launching.
	 */
	private Thread loading;
	/**
	 * True only when the server reports a higher version_code than the installed one.
	 */
	private boolean version_check = false;
	/**
	 * Public static result of the second login check. It is reset to null at the start of each
	 * run() before its retries, so a value from an earlier launch is not kept.
	 */
	public static Abbonamento abbonamento_promo;
	private String token_edicola_italiana;
	public static boolean popUpShowed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splashscreen);
		activity_splash = this;

		// Starts one loader per instance; a recreated activity has a fresh field and so gets a new
		// thread.
		if (loading == null) {
			loading = new Thread(this);
			loading.start();
		}

		// Controllo token Edicola italiana
		try {
			// Data is present only when the activity is launched from a link; normal launches skip
			// the login thread.
			if (getIntent().getData() != null) {

				token_edicola_italiana = getIntent().getData().toString();

				// Strips the expected link prefix. If the URI does not start with it, the whole
				// URI string is passed on as the token.
				token_edicola_italiana = token_edicola_italiana.replace("android-app://" + activity_splash.getPackageName() + "/edicolaitaliana?STOK=", "");

				Thread threadEdicolaIta;
				// Runs the network login off the UI thread; every outcome toast is posted back
				// with runOnUiThread.
				threadEdicolaIta = new Thread(new Runnable() {

					@Override
					public void run() {
						org.json.JSONObject response = ProfiloHandler.checkEdicolaItaliana(activity_splash, token_edicola_italiana);
						if (response == null) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(activity_splash, "Errore durante la login.", Toast.LENGTH_SHORT).show();
								}
							});

						} else {
							try {

								// The server message is shown only when status is "OK" and a msg
								// key exists. A null response, another status, or a missing msg
								// all give the generic error toast. A missing status key ends in
								// the JSONException catch with no toast at all.
								if (response.getString("status").equals("OK")) {
									if (response.has("msg")) {
										final String msg = response.getString("msg");
										SplashScreen.this.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(activity_splash, msg, Toast.LENGTH_SHORT).show();
											}
										});

									} else {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(activity_splash, "Errore durante la login.", Toast.LENGTH_SHORT).show();
											}
										});

									}

								} else {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(activity_splash, "Errore durante la login.", Toast.LENGTH_SHORT).show();
										}
									});

								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

					}

				});

				threadEdicolaIta.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		// Start time for the minimum two-second splash computed further down.
		long starting_time = System.currentTimeMillis();

		// Controllo versione APP
		String[] str_version = Utility.getStringFromUrlUTF8("http://tablet.newspaper.example/2014/_edicola/version_check.json");
		// Element 0 is a status and element 1 the body; any status other than "OK" skips the check
		// and loading goes on.
		if (str_version[0].equals("OK")) {
			try {
				JSONObject json_object = new JSONObject(str_version[1]);
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String versionName = pInfo.versionName;
				int version_code = pInfo.versionCode;

				// Example: installed 12, server 13 gives true; installed 13 gives false, so equal
				// versions pass.
				version_check = version_code < json_object.getInt("version_code");
				if (version_check) {
					// run() executes on loading, so this sets the current thread's own flag. The
					// work below still runs, but apriEdicola will not open Edicola and the dialog
					// stays in charge.
					loading.interrupt();

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
							builder.setTitle(R.string.dialog_name);
							builder.setMessage("E’ disponibile una nuova versione dell’App Quotidiano Online, si prega di aggiornare da Play Store");
							builder.setIcon(R.drawable.ic_launcher);
							builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// apre il play store
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
									// The dialog has no other button, so the only way on is the
									// store and the splash closes behind it.
									finish();
								}
							});
							AlertDialog alert_dialog = builder.create();
							alert_dialog.show();

						}
					});

				}

			} catch (JSONException | PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		String pathFolderCache = getApplicationContext().getFilesDir() + "/cache/";
		File folderCache = new File(pathFolderCache);

		// The cache is wiped on every launch, so the files below exist only if this run downloaded
		// them; mkdirs recreates the folder for the downloads.
		FileUtility.deleteFolder(folderCache);
		if (!folderCache.exists()) {
			folderCache.mkdirs();
		}

		String pathFile_arretrati = getApplicationContext().getFilesDir() + "/cache/last_arretrati";
		String pathfile_testate = getApplicationContext().getFilesDir() + "/cache/last_testate";
		String pathfile_menu = getApplicationContext().getFilesDir() + "/cache/last_menu";

		File file_arretrati = new File(pathFile_arretrati);
		File file_testate = new File(pathfile_testate);
		File file_menu = new File(pathfile_menu);

		int testTry = 0;
		Abbonamento abbonamento = null;
		// At most two attempts; abbonamento stays null if both return null.
		while (abbonamento == null && testTry < 2) {
			abbonamento = ProfiloHandler.checkLogin(getApplicationContext());
			testTry++;
		}

		int testTry_promo = 0;
		abbonamento_promo = null;
		while (abbonamento_promo == null && testTry_promo < 2) {
			abbonamento_promo = ProfiloHandler.checkLogin(getApplicationContext());
			testTry_promo++;
		}

		// All three downloads share one try, so an IOException on one skips those after it.
		try {

			NetworkUtility.downloadFile(getApplicationContext(), "http://tablet.newspaper.example//2014/_edicola/get_toolbar_buttons.php?appname=@APPNAME&appversion=@APPVERSION", pathfile_menu, null, true);
			NetworkUtility.downloadFile(getApplicationContext(), "http://tablet.newspaper.example//2014/_edicola/get_testate_android.php?notte=notte", pathfile_testate, null, true);
			NetworkUtility.downloadFile(getApplicationContext(), "http://tablet.newspaper.example/2014/get_avail_issues_arretrati_android_fix.php", pathFile_arretrati, null, true);

		} catch (IOException ex) {
			ex.printStackTrace();
		}

		ArrayList<Issue> issues = null;
		ArrayList<ToolbarButton> toolbarButtons = null;

		// Each parse is guarded by a file check, and issues or toolbarButtons stay null when their
		// file is missing; parseArretrati is called regardless.
		if (file_testate.exists()) {
			issues = Issue.parse(pathfile_testate);
		}
		DBArretrati.parseArretrati(getApplicationContext(), pathFile_arretrati);
		if (file_menu.exists()) {
			toolbarButtons = ToolbarButton.getMenuItems(getApplicationContext(), pathfile_menu);
		}

		// Time left to reach 2000 ms. Example: work took 500 ms, so it waits 1500; work took 3000
		// ms gives -1000, so there is no sleep.
		long waiting_time = (starting_time - System.currentTimeMillis()) + 2000;// millisecondi
		if (waiting_time > 0) {
			try {
				Thread.sleep(waiting_time);
			} catch (InterruptedException e) {
				// ripristina lo stato di interruzione, controllato da apriEdicola
				Thread.currentThread().interrupt();
			}
		}
		// offline is true when any of the three cache files is missing.
		apriEdicola(issues, toolbarButtons, abbonamento, !file_arretrati.exists() || !file_menu.exists() || !file_testate.exists());

	}

	@Override
	public void onBackPressed() {
		// Sets the loader's interrupt flag so apriEdicola does not launch Edicola after the user
		// has left.
		loading.interrupt();
		super.onBackPressed();
	}

	private void apriEdicola(ArrayList<Issue> issues, ArrayList<ToolbarButton> toolbarButtons, Abbonamento abbonamento, boolean offline) {

		// The flag is set by an update prompt or a back press; when it is set nothing is launched
		// and the activity is not finished here.
		if (!Thread.currentThread().isInterrupted()) {
			Intent intent = new Intent(this, Edicola.class);
			intent.putExtra("issues", issues);
			intent.putExtra("toolbarButtons", toolbarButtons);
			intent.putExtra("abbonamento", abbonamento);
			intent.putExtra("offline", offline);
			startActivity(intent);
			finish();
		}
	}
}
