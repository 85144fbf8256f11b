/*
 * Shows a promotional page, whose URL comes from the url_promo intent extra, as a popup WebView
 * that becomes visible only after the page finishes loading. shouldOverrideUrlLoading routes the
 * page's links: a close link ends the popup, and a paywall link opens Paywall. Any other http link
 * opens WebChild with that URL, and each of these routes also closes the popup.
 */
package it.solsaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PromoPopUp extends Activity {
	
	private Activity activity_popup;
	private WebView webChild;
	private ImageView btn_close;
	private RelativeLayout containerPopUp;
	private RelativeLayout background_close;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_webview_promo_popup);
		
		// Kept so the anonymous listeners below can finish this activity.
		activity_popup = this;
		
		webChild = (WebView)findViewById(R.id.webview_promo);
		containerPopUp = (RelativeLayout)findViewById(R.id.container_pop_up_promo);
		
		btn_close = (ImageView)findViewById(R.id.btn_close_popup);
		btn_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity_popup.finish();
			}
		});
		
		background_close = (RelativeLayout)findViewById(R.id.background_close);
		background_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity_popup.finish();
				
			}
		});
		
		webChild.getSettings().setJavaScriptEnabled(true);
		webChild.setInitialScale(1);
		webChild.getSettings().setUseWideViewPort(true);
		webChild.getSettings().setLoadWithOverviewMode(true);
		webChild.getSettings().setDomStorageEnabled(true);
		webChild.getSettings().setBuiltInZoomControls(false);
		webChild.getSettings().setDisplayZoomControls(false);
		
		webChild.setWebChromeClient(new WebChromeClient());
		
		String url = getIntent().getStringExtra("url_promo");
		
		webChild.loadUrl(url);
		
		webChild.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageFinished(WebView view, String url) {
				containerPopUp.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				if (url.contains("dsh://close.popup")) {

					activity_popup.finish();
					return true;

				} else if (url.contains("dsh://open.paywall")) {

					Intent intent = new Intent(activity_popup, Paywall.class);
					startActivity(intent);

					activity_popup.finish();
					return true;

				} else if (url.startsWith("http")) {
					
					Intent intent = new Intent(activity_popup, WebChild.class);
					intent.putExtra("url", url);
					startActivity(intent);
					
					activity_popup.finish();
					return true;
				}

				// Other schemes fall back to the default handling of WebViewClient.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		
		// This client replaces the one set above; JavaScript alerts are logged and confirmed at
		// once, so no dialog appears and the page script continues.
		webChild.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				
				Log.e("LogTag", message);
				
				result.confirm();
				
				return true;
			}
		});
	}
}
