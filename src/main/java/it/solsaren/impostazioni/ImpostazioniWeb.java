/*
 * Loads a web page from the "url" argument into a WebView, appending query parameters that
 * describe the device, app and connection. onCreateView gathers screen size, connection type, OS
 * level, model, brand, device identifier and carrier, builds the URL, and installs a WebViewClient
 * before loading it. The client hides the WebView and sets receivedError when a load fails. When a
 * page finishes, it hides the progress bar and fades the WebView in only if no error was seen.
 */
package it.solsaren.impostazioni;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.taldalor.taldalor.utility.Utility;
import it.taldalor.sfogliatore.utility.UUIDHandler;
import it.solsaren.R;

import java.text.DecimalFormat;

/**
 * Classe che visualizza il paywall
 */

@SuppressLint("NewApi")
public class ImpostazioniWeb extends Fragment {

	public static String TAG = "ImpostazioniWeb";
	private WebView webView;
	private boolean receivedError = false;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

		webView = (WebView) rootView.findViewById(R.id.webchild);


		//Lista di parametri da aggiungere nell'URL del paywall
        double screen_size = Utility.getScreenSize((Activity) container.getContext());
        String connection_type = Utility.getConnectionType(container.getContext());
        int version = Build.VERSION.SDK_INT;
        
        // The Wi-Fi operator name is preferred; the mobile operator is used only when that name is
        // empty.
        String operator = Utility.getCurrentOperatorWifi(container.getContext());
        if (operator.equals(""))
        	operator = Utility.getCurrentOperatorMobile(container.getContext());
        // Only "mobile" and "wifi", in any letter case, map to 3G and WIFI; any other type leaves
        // connection empty, and it is still sent as an empty value.
        String connection = "";
        if (connection_type.equalsIgnoreCase("mobile")) 
            connection = "3G";
        else if (connection_type.equalsIgnoreCase("wifi")) 
            connection = "WIFI";
        // Always two decimals, for example 4.7 becomes "4.70"; the separator follows the default
        // locale, so it is a comma under an Italian locale.
        DecimalFormat f = new DecimalFormat("##.00");
        String str_screen_size = f.format(screen_size);
        // Uri.encode percent-encodes the values, so spaces or symbols in names do not split the
        // query string.
        operator = Uri.encode(operator);
        connection = Uri.encode(connection);
        
        String model = Uri.encode(Build.MODEL);
        String vendor = Uri.encode(Build.BRAND);
        
        //costruzione dell'URL da caricare nella webview
		String url_paywall = new StringBuilder(String.valueOf(getArguments().getString("url")))
            .append("?uuid=")
            .append(UUIDHandler.getIdentifier(container.getContext()))
            .append("&appname=")
            .append(container.getContext().getPackageName())
            .append("&versionOS=")
            .append(version)
            .append("&connection=")
            .append(connection)
            .append("&screen=")
        	.append(str_screen_size)
        	.append("&model=")
        	.append(model)
	   		.append("&vendor=")
	   		.append(vendor)
            .append("&inApp=1")
            .toString();
        
        // The operator parameter is added only when a name was found.
        if (operator != null && !operator.equals("")) {
        	url_paywall = new StringBuilder(url_paywall)
            .append("&operator=")
            .append(operator)
            .toString();
        }
        
        // Reset before loading, so a failure from an earlier load on this fragment does not block
        // the fade-in.
        receivedError = false;
		
		getScale();
    	webView.setPadding(0, 0, 0, 0);
		webView.setWebViewClient(new WebViewClient() {
		   
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				webView.setVisibility(View.GONE);
				receivedError = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		   
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
				
				try {
					// The fade runs only while the WebView is still INVISIBLE, so later page loads
					// do not replay it; after an error the view stays hidden.
					if(!receivedError && view.getVisibility()==View.INVISIBLE) {
						Animation fadeIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.abc_fade_in);
						view.startAnimation(fadeIn);
						view.setVisibility(View.VISIBLE);
					}
				}
				catch (NullPointerException ex) { ex.printStackTrace(); }
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url_paywall);
		
		return rootView;
	}

	private int getScale(){
	    Point size = Utility.getWindowSize(getActivity());
	    int width = size.x;
	    Double val = new Double(width) / new Double(750.0);
	    val = val * 100d;
	    return val.intValue();
	}
}
