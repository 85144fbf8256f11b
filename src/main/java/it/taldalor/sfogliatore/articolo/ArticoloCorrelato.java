/*
 * Fragment that shows a Correlato, taken from its "correlato" argument, inside a WebView that
 * loads a bundled HTML template. The template has a smartphone variant and a larger-screen
 * variant, chosen by Utility.isNormalScreen. When the page finishes loading, the item's fields are
 * packed into a JSON object and passed to the page's JavaScript setTesti function. Link navigation
 * inside the view is suppressed.
 */
package it.taldalor.sfogliatore.articolo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.timone.articoli.Correlato;
import it.taldalor.sfogliatore.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class ArticoloCorrelato extends Fragment{

	private static final String TAG = "ArticoloCorrelato";

	
	private Correlato correlato;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_articolo_digitale_articolo, null);
		
		// The caller must supply a Serializable Correlato under this key; it is read later, when
		// the page finishes loading.
		correlato = (Correlato)getArguments().getSerializable("correlato");
		
		WebView webview = (WebView)v.findViewById(R.id.webview_articolo);
		webview.setWebChromeClient(new WebChromeClient());
		// JavaScript must be on, because the text is injected by calling setTesti through a
		// javascript: URL.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		// Uses the container's context, so this relies on the fragment being attached to a parent
		// view.
		if(Utility.isNormalScreen(container.getContext()))
			webview.loadUrl("file:///android_asset/articolo_digitale_smartphone/atdigmess.html");
		else
			webview.loadUrl("file:///android_asset/articolo_digitale/atdigmess.html");
		webview.setWebViewClient(new WebViewClient(){
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			
			// Returning true keeps the WebView from loading tapped links, so the template page
			// stays in place.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}
			
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				JSONObject json_object = new JSONObject();
				try{
					json_object.put("foto", correlato.getImageh());
					json_object.put("titolo", correlato.getTitolo());
					json_object.put("tipo", "correlato");
					json_object.put("sezione", correlato.getSezione());
					json_object.put("sottotitolo", "");
					String testo_correlato = correlato.getTesto();
					// Jsoup.clean with the relaxed whitelist strips any tag not on that list
					// before the markup reaches the page; a null text skips cleaning and is
					// concatenated below as the word null.
					if(testo_correlato != null)
						testo_correlato = Jsoup.clean(testo_correlato, Whitelist.relaxed());
					String testo ="<span>"+testo_correlato+"</span>";
					json_object.put("testo", testo);
					json_object.put("dida", "");
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				// The JSON text is valid JavaScript object syntax, so it is inserted directly as
				// the function argument.
				String funzione = "javascript:setTesti("+json_object.toString()+");";
				view.loadUrl(funzione);
			}
		});
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
