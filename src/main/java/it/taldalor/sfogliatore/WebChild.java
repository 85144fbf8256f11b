/*
 * Shows a web page in a full-screen activity. It loads the url extra in a WebView, optionally tags
 * it with the app name, version and device identifier, and offers back, forward, reload and close
 * controls. A WebViewClient shows a progress bar while a page loads and, when loading finishes,
 * refreshes which navigation buttons are active. Leaving by close or back clears all WebView
 * storage, and the WebView is destroyed with the activity.
 */
package it.taldalor.sfogliatore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.utility.UUIDHandler;
import it.taldalor.sfogliatore.utility.Utility;

public class WebChild extends Activity{

	public final static String TAG= "WebChild";
	private WebView webChild;
	private ImageView btn_close;
	private ImageView btn_reload;
	private ImageView btn_forw;
	private ImageView btn_prev;
	private ProgressBar progress_webchild;
	
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The same animation is used for both the entering and the exiting side.
        this.overridePendingTransition(R.anim.translate_in, R.anim.translate_in);
        this.setContentView(R.layout.activity_web_child);
        
        String url = this.getIntent().getStringExtra("url");
        // addParams defaults to true when the extra is absent.
        boolean addParams = this.getIntent().getBooleanExtra("addParams", true);
        // page?a=1 becomes page?a=1&appname=..., while a URL without ? gets ? instead; each
        // appended value is URL-encoded.
        if(addParams)
        	url += (url.contains("?") ? "&" : "?") + String.format("appname=%s&appversion=%s&uuid=%s",
        			Uri.encode(this.getApplicationContext().getPackageName()),
        			Uri.encode(Utility.getAppVersion(this)),
        			Uri.encode(UUIDHandler.getIdentifier(this.getApplicationContext())));
        progress_webchild = (ProgressBar) findViewById(R.id.progress_webchild);
        
        webChild = (WebView)findViewById(R.id.webchild);
        // JavaScript and DOM storage are enabled; that storage is what close and back later wipe.
        webChild.getSettings().setJavaScriptEnabled(true);
        webChild.getSettings().setDomStorageEnabled(true);
        
        // A wide viewport with overview mode opens pages zoomed out to fit the screen width.
        webChild.getSettings().setUseWideViewPort(true);
        webChild.getSettings().setLoadWithOverviewMode(true);  
        
        webChild.getSettings().setBuiltInZoomControls(true);
        // On newer releases the on-screen zoom buttons are hidden while pinch zoom stays active.
        if(Build.VERSION.SDK_INT > 11)
        {
        	webChild.getSettings().setDisplayZoomControls(false);
        }
        
        btn_forw = (ImageView)findViewById(R.id.btn_forw);
        btn_prev = (ImageView)findViewById(R.id.btn_prev);
        btn_reload = (ImageView)findViewById(R.id.btn_reload);
        btn_close = (ImageView)findViewById(R.id.btn_close);
        
        btn_close.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(WebChild.this.getApplicationContext(), R.anim.abc_fade_out));
				// Clears web storage for every origin, not only this page's.
				WebStorage.getInstance().deleteAllData();
				finish();
				overridePendingTransition(R.anim.translate_out, R.anim.translate_out);
			}
		});
        
        webChild.loadUrl(url);
        // Right after loadUrl the history is empty, so both arrows start dimmed and inactive.
        reloadButtons(webChild);
        
        // Qui viene forzato il webView in modo che ogni link cliccato verrà comunque aperto nella stessa pagina
        webChild.setWebViewClient(new WebViewClient(){
        	

        	@Override
        	public void onPageStarted(WebView view, String url,
        			android.graphics.Bitmap favicon) {
        		super.onPageStarted(view, url, favicon);
        		
        		// post runs the visibility change on the view's UI thread.
        		view.post(new Runnable(){

					@Override
					public void run() {
						try{
							progress_webchild.setVisibility(View.VISIBLE);
						}catch(NullPointerException ex)
						{ex.printStackTrace();}						
					}
        		});
        	}
        	
            @Override
            public void onPageFinished(final WebView view, String url) {
            	view.post(new Runnable(){
					
					@Override
					public void run() {
						try{
							view.setVisibility(View.VISIBLE);
							// A finished load changes the history, so the arrows are recomputed
							// here.
							reloadButtons(view);
							
							progress_webchild.setVisibility(View.INVISIBLE);
						}
						catch(NullPointerException ex) {ex.printStackTrace();}	
					}
				});
                super.onPageFinished(view, url);
            }
        }); 
        
        btn_reload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(WebChild.this.getApplicationContext(), R.anim.abc_fade_out));
				webChild.reload();
			}
		});
    }
    
    @Override 
    public void onBackPressed() {
    	super.onBackPressed();
    	// Runs after super has finished the activity, clearing storage just as the close button
    	// does.
    	WebStorage.getInstance().deleteAllData();
		overridePendingTransition(R.anim.translate_out, R.anim.translate_out);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Releases the WebView after super; webChild is assigned in onCreate.
    	webChild.destroy();
    }
    
    /**
     * Created with the activity, but attached to btn_prev only when reloadButtons finds back
     * history.
     */
    private View.OnClickListener click_prev = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			v.startAnimation(AnimationUtils.loadAnimation(WebChild.this.getApplicationContext(), R.anim.abc_fade_out));
			webChild.goBack();
		}
	};
	
    private View.OnClickListener click_forw = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			v.startAnimation(AnimationUtils.loadAnimation(WebChild.this.getApplicationContext(), R.anim.abc_fade_out));
			webChild.goForward();
		}
	};
	
    /**
     * Active arrows get full alpha and their listener; otherwise alpha 0.5 and a null listener
     * make a tap do nothing.
     */
    private void reloadButtons(WebView wv){
		if(wv.canGoBack()){
			Utility.setAlpha(btn_prev, 1.0f);
			btn_prev.setOnClickListener(click_prev);
		}else{
			btn_prev.setOnClickListener(null);
			Utility.setAlpha(btn_prev, 0.5f);
		}
		if(wv.canGoForward()){
			Utility.setAlpha(btn_forw, 1.0f);
			btn_forw.setOnClickListener(click_forw);
		}
		else{
			Utility.setAlpha(btn_forw, 0.5f);
			btn_forw.setOnClickListener(null);
		}
	}
}
