/*
 * In-app browser for a link enrichment. It loads the enrichment's url in a JavaScript-enabled
 * WebView and offers back, forward, reload and close buttons. After each page finishes loading,
 * reloadButtons enables or dims back and forward according to the WebView's history. If the extra
 * is missing or its url is null or empty, nothing is wired and webChild stays null, which the
 * teardown methods check.
 */
package it.taldalor.sfogliatore.arricchimenti;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.timone.arricchimenti.ArricchimentoLink;
import it.taldalor.sfogliatore.utility.Utility;

public class Link extends Activity {
	private WebView webChild;
	public static final String TAG = "WebChild";
	private ImageView btn_prev;
	private ImageView btn_forw;
	private ImageView btn_reload;
	private ImageView btn_close;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses translate_in as both the enter and the exit animation for this transition.
		overridePendingTransition(R.anim.translate_in, R.anim.translate_in);
		setContentView(R.layout.activity_arricchimento_link);
		// Read from the same "arricchimento" extra key that the gallery uses.
		ArricchimentoLink link = (ArricchimentoLink) getIntent().getSerializableExtra("arricchimento");
		if(link != null && link.getUrl() != null && !link.getUrl().equals("")){
			webChild = (WebView)findViewById(R.id.webchild);
			webChild.getSettings().setJavaScriptEnabled(true);
			btn_forw = (ImageView) findViewById(R.id.btn_forw);
			btn_prev = (ImageView) findViewById(R.id.btn_prev);
			btn_reload = (ImageView) findViewById(R.id.btn_reload);
			btn_close = (ImageView) findViewById(R.id.btn_close);
			webChild.getSettings().setAllowFileAccess(true);

			btn_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out));
					finish();
					overridePendingTransition(R.anim.translate_out, R.anim.translate_out);
				}
			});

			
			webChild.loadUrl(link.getUrl());
			// Runs right after loadUrl on a fresh WebView, whose history is still empty, so both
			// navigation buttons start dimmed and without listeners.
			reloadButtons(webChild);
			webChild.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageFinished(final WebView view, String url) {
					// Posting to the view's queue runs the visibility change and the button
					// refresh on the UI thread, after this callback returns.
					view.post(new Runnable() {
						@Override
						public void run() {
							view.setVisibility(View.VISIBLE);
							reloadButtons(view);
						}
					});
					super.onPageFinished(view, url);
				};
			});
			
			btn_reload.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out));
					webChild.reload();
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(webChild != null)
			webChild.destroy();
		overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// webChild is null when no url was loaded, so the check avoids destroying a WebView that
		// was never set up.
		if(webChild != null)
			webChild.destroy();
	}

	/**
	 * These shared listeners are attached or removed by reloadButtons each time the history
	 * changes, not set once.
	 */
	private View.OnClickListener click_prev = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out));
			webChild.goBack();
		}
	};
	private View.OnClickListener click_forw = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_out));
			webChild.goForward();
		}
	};
	
	/**
	 * Available directions get full opacity and their listener; unavailable ones get alpha 0.5 and
	 * a null listener, so taps do nothing. It uses the button fields, so it must run after they
	 * are found in onCreate.
	 */
	private void reloadButtons(WebView webChild){
		if(webChild.canGoBack()){
			Utility.setAlpha(btn_prev, 1f);
			btn_prev.setOnClickListener(click_prev);
		}else{
			btn_prev.setOnClickListener(null);
			Utility.setAlpha(btn_prev, 0.5f);
		}
		
		if(webChild.canGoForward()){
			Utility.setAlpha(btn_forw, 1f);
			btn_forw.setOnClickListener(click_forw);
		}else{
			Utility.setAlpha(btn_forw, 0.5f);
			btn_forw.setOnClickListener(null);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
}
