package it.solsaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.solsaren.amazon.AmazonPayment;

public class Paywall_Kindle extends Activity {
	
	private WebView webChild;
	private ImageView btn_chiudi;
	private ProgressBar progressBar;
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled", "InlinedApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paywall_kindle);
		
		final String url 	= 	"http://tablet.quotidiano.example/2014/_edicola/paywall_kindle.php";
		
		webChild 		= 	(WebView) findViewById(R.id.webview_paywall_kindle);
		btn_chiudi 		= 	(ImageView) findViewById(R.id.btn_chiudi);
		progressBar		=	(ProgressBar)findViewById(R.id.progressBar);
		
		// setDisplayZoomControls exists only from API 11; with built-in zoom enabled below, pinch
		// zoom works while the on-screen zoom buttons stay hidden.
		if (Build.VERSION.SDK_INT >= 11) {
			webChild.getSettings().setDisplayZoomControls(false);
		}
		
		webChild.setWebChromeClient(new WebChromeClient());
		webChild.getSettings().setUseWideViewPort(true);
		webChild.getSettings().setLoadWithOverviewMode(false);
		webChild.getSettings().setBuiltInZoomControls(true);
		webChild.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// Scale 1, together with the wide viewport and overview mode set next, makes the page open
		// fully zoomed out; these later calls decide the final values of the settings set above.
		webChild.setInitialScale(1);
		webChild.getSettings().setUseWideViewPort(true);
		webChild.getSettings().setLoadWithOverviewMode(true);
		webChild.getSettings().setJavaScriptEnabled(true);
		webChild.setVerticalScrollBarEnabled(false);
		webChild.setHorizontalScrollBarEnabled(false);
		webChild.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				if(url.startsWith("dsh://edicola.buy/")) {
					
					String product_id = url;
					product_id = product_id.replace("dsh://edicola.buy/", "");
					
					final String requestID = AmazonPayment.initiatePurchaseRequest(product_id);
					
					Log.e("requestID", requestID);
					Log.e("productID", product_id);
					
					finish();
				}
				
				else if(url.equals("dsh://edicola.restore")) {
					
					// Only the exact restore URL matches; the restore runs only if the user picks
					// the positive button, which also closes this screen.
					AlertDialog.Builder builder = new AlertDialog.Builder(Paywall_Kindle.this);
					builder.setPositiveButton("Continua", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							AmazonPayment.restore();
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					final AlertDialog alertDialog = builder.create();
					
					alertDialog.setTitle(getResources().getString(R.string.dialog_name));
					alertDialog.setMessage("Vuoi ripristinare i tuoi abbonamenti?");
					alertDialog.show();
				}
				
				else if(url.startsWith("dsh://edicola.alert")) {
					
					// Any URL starting with the alert prefix shows the same fixed message; the
					// rest of the URL is ignored.
					AlertDialog.Builder builder = new AlertDialog.Builder(Paywall_Kindle.this);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					final AlertDialog alertDialog = builder.create();
					
					alertDialog.setTitle(getResources().getString(R.string.dialog_name));
					alertDialog.setMessage("Selezionare una testata per poter acquistare");
					alertDialog.show();
				}
				
				// Returning true for every URL keeps the WebView on the loaded page, so any link
				// other than the three dsh actions does nothing.
				return true;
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
		// Both exits go through here, since the close button calls onBackPressed; the stored web
		// data of all pages is wiped before the activity closes.
		WebStorage.getInstance().deleteAllData();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check and reset make a second call skip cleanup; clearCache(true) also removes
		// cached files on disk.
		if (webChild != null) {
			webChild.clearCache(true);
			webChild.destroy();
			webChild = null;
		}
	}
}
