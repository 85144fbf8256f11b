/*
 * Builds the paywall address from Config.URL_PAYWALL plus the UrlPaywall.getParams query, loads it
 * in a JavaScript-enabled WebView and shows a progress bar until a page finishes. The close button
 * and back both go through onBackPressed, which wipes web storage before finishing; onDestroy then
 * clears the cache and destroys the WebView.
 */
package it.solsaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.taldalor.taldalor.utility.UrlPaywall;

/**
 * Paywall page of the shop (Config.URL_PAYWALL with the device parameters of UrlPaywall), opened
 * by the promo pop-up. Close button and back finish it.
 */
public class Paywall extends Activity {

	private WebView webChild;
	private ImageView btn_chiudi;
	private ProgressBar progressBar;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paywall);

		// The parameters are joined with "?", so Config.URL_PAYWALL is expected to carry no query
		// of its own.
		final String url = Config.URL_PAYWALL + "?" + UrlPaywall.getParams(this);

		webChild = (WebView) findViewById(R.id.webview_paywall);
		btn_chiudi = (ImageView) findViewById(R.id.btn_chiudi);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		webChild.setWebChromeClient(new WebChromeClient());
		webChild.getSettings().setDisplayZoomControls(false);
		webChild.getSettings().setBuiltInZoomControls(true);
		webChild.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// The smallest initial scale, together with the wide viewport and overview mode, makes the
		// page open fitted to the screen width.
		webChild.setInitialScale(1);
		webChild.getSettings().setUseWideViewPort(true);
		webChild.getSettings().setLoadWithOverviewMode(true);
		webChild.getSettings().setJavaScriptEnabled(true);
		webChild.getSettings().setDomStorageEnabled(true);
		webChild.setVerticalScrollBarEnabled(false);
		webChild.setHorizontalScrollBarEnabled(false);
		webChild.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The bar is only ever hidden, so it disappears on the first finished page,
				// redirects included, and stays hidden.
				progressBar.setVisibility(View.GONE);
			}
		});

		webChild.loadUrl(url);

		btn_chiudi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// This clears the DOM storage enabled above for every WebView of the app, so the next
		// paywall opens without stored page state.
		WebStorage.getInstance().deleteAllData();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check and reset keep a second onDestroy from touching a destroyed WebView.
		if (webChild != null) {
			webChild.clearCache(true);
			webChild.destroy();
			webChild = null;
		}
	}
}
