/*
 * Shows a URL from the intent in a WebView with back, forward, reload and close buttons. App name,
 * app version and a device identifier are added to the URL, either into placeholders or as query
 * parameters. A WebViewClient drives the progress bar and keeps the navigation buttons in step
 * with the WebView history after each page. When navigation reaches a back-connect URL carrying a
 * token, the token goes to the Edicola Italiana login on a background thread, the result is
 * toasted, and the activity finishes. Leaving by close or back clears all WebStorage data.
 */
package it.solsaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.taldalor.sfogliatore.utility.UUIDHandler;
import it.taldalor.taldalor.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class WebChild extends Activity {

	public static final String TAG = "WebChild";
	private WebView webChild;
	private ImageView btn_close, btn_prev, btn_forw, btn_reload;
	private ProgressBar progress_webchild;
	/**
	 * Static reference to the most recently created instance; the login thread uses it to toast
	 * and to finish the activity.
	 */
	private static Activity activity_webchild;

	/**
	 * Attached to btn_prev only while the WebView can go back; reloadButtons swaps it in and out.
	 */
	private View.OnClickListener click_prev = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out));
			webChild.goBack();
		}
	};
	/**
	 * Attached to btn_forw only while forward history exists, managed by reloadButtons like
	 * click_prev.
	 */
	private View.OnClickListener click_forw = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out));
			webChild.goForward();
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_in_bottom);
		setContentView(R.layout.activity_web_child);

		activity_webchild = this;
		String url = getIntent().getStringExtra("url");

		// Edicola Italiana URLs carry @APPNAME, @APPVERSION and @UUID placeholders that are
		// replaced in place; other URLs get the same values appended as encoded query parameters.
		boolean isEdicolaItaliana = getIntent().getBooleanExtra("isEdicolaItaliana", false);
		// Carica in URL le costanti se si sta caricando dal feed Edicola
		// Italiana
		if (isEdicolaItaliana) {
			// Dal feed Edicola Italiana
			url = url.replace("@APPNAME", getApplicationContext().getPackageName());
			url = url.replace("@APPVERSION", Utility.getAppVersion(getApplicationContext())); // -->
																								// Versione
																								// app
			url = url.replace("@UUID", UUIDHandler.getIdentifier(getApplicationContext()));
		} else {
			url += (url.contains("?") ? "&" : "?") + String.format(
					"appname=%s&appversion=%s&uuid=%s",
					Uri.encode(getApplicationContext().getPackageName()),
					Uri.encode(Utility.getAppVersion(getApplicationContext())),
					Uri.encode(UUIDHandler.getIdentifier(getApplicationContext())));
		}

		progress_webchild = (ProgressBar) findViewById(R.id.progress_webchild);
		webChild = (WebView) findViewById(R.id.webchild);
		webChild.getSettings().setJavaScriptEnabled(true);
		webChild.getSettings().setDomStorageEnabled(true);
		webChild.getSettings().setUseWideViewPort(true);
		webChild.getSettings().setLoadWithOverviewMode(true);
		webChild.getSettings().setBuiltInZoomControls(true);
		// On versions newer than Honeycomb this hides the on-screen zoom buttons, while the
		// built-in pinch zoom enabled above stays on.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			webChild.getSettings().setDisplayZoomControls(false);
		}

		btn_forw = (ImageView) findViewById(R.id.btn_forw);
		btn_prev = (ImageView) findViewById(R.id.btn_prev);
		btn_reload = (ImageView) findViewById(R.id.btn_reload);
		btn_close = (ImageView) findViewById(R.id.btn_close);

		btn_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out));
				// Clears web storage for all origins before closing, so DOM storage from the page
				// does not outlive this screen.
				WebStorage.getInstance().deleteAllData();
				finish();
				overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_out_bottom);
			}
		});

		webChild.loadUrl(url);
		// Sets the initial button state; onPageFinished refreshes it as the history changes.
		reloadButtons(webChild);

		webChild.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Mostra la progress bar sul thread della view
				super.onPageStarted(view, url, favicon);
				// Posts the visibility change to the view's message queue rather than changing it
				// inside the callback.
				view.post(new Runnable() {

					@Override
					public void run() {

						try {
							progress_webchild.setVisibility(View.VISIBLE);
						} catch (NullPointerException ex) {
							ex.printStackTrace();
						}

					}
				});
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e("URL redirect: ", url);

				// The prefix match identifies the login callback, and whatever follows the prefix
				// is used as the STOK token.
				if (url.contains("http://backconnect.example/EI/backconnect?STOK=")) {

					String url_temp = url;

					url_temp = url_temp.replace("http://backconnect.example/EI/backconnect?STOK=", "");
					String STOK_TOKEN = url_temp;
					Thread threadEdicolaIta;
					// The login runs off the UI thread, and its toasts are posted back with
					// runOnUiThread. They use activity_webchild as context even though the
					// activity is finished below.
					threadEdicolaIta = new Thread(new Runnable() {

						@Override
						public void run() {
							JSONObject response = ProfiloHandler.checkEdicolaItaliana(activity_webchild, STOK_TOKEN);
							if (response == null) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(activity_webchild, "Errore durante la login.", Toast.LENGTH_SHORT).show();
									}
								});

							} else {
								try {

									// Same outcome rules as the splash link: msg is toasted only
									// on status "OK" with a msg key; otherwise the generic error
									// appears.
									if (response.getString("status").equals("OK")) {
										if (response.has("msg")) {
											final String msg = response.getString("msg");
											WebChild.this.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(activity_webchild, msg, Toast.LENGTH_SHORT).show();
												}
											});

										} else {
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(activity_webchild, "Errore durante la login.", Toast.LENGTH_SHORT).show();
												}
											});

										}

									} else {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(activity_webchild, "Errore durante la login.", Toast.LENGTH_SHORT).show();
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

					// Closes the web screen right after starting the login, without waiting for
					// its result.
					activity_webchild.finish();

				}

				// Returns the default, so the WebView still handles the callback URL itself.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Nasconde la progress bar e aggiorna i pulsanti sul thread
				// della view
				view.post(new Runnable() {

					@Override
					public void run() {
						try {
							// Refreshes the prev and forward buttons after each page, since the
							// history only changes on navigation.
							view.setVisibility(View.VISIBLE);
							reloadButtons(view);
							progress_webchild.setVisibility(View.INVISIBLE);
						} catch (NullPointerException ex) {
							ex.printStackTrace();
						}

					}
				});

				super.onPageFinished(view, url);
			}
		});

		btn_reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out));
				webChild.reload();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity first; the storage clearing and the exit animation follow.
		super.onBackPressed();
		WebStorage.getInstance().deleteAllData();
		overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_out_bottom);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the WebView's resources when the activity is torn down.
		webChild.destroy();

	}

	/**
	 * The enabled look is full alpha with the listener attached; the disabled look is half alpha
	 * with the listener removed, so taps do nothing.
	 */
	private void reloadButtons(WebView view) {
		if (view.canGoBack()) {
			Utility.setAlpha(btn_prev, 1);
			btn_prev.setOnClickListener(click_prev);
		} else {
			btn_prev.setOnClickListener(null);
			Utility.setAlpha(btn_prev, 0.5f);
		}
		if (view.canGoForward()) {
			Utility.setAlpha(btn_forw, 1);
			btn_forw.setOnClickListener(click_forw);
		} else {
			Utility.setAlpha(btn_forw, 0.5f);
			btn_forw.setOnClickListener(null);
		}
	}
}
