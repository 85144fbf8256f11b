/*
 * Shows a web-based interstitial ad in a dialog when the ad page says it should. startInterstitial
 * loads the ad URL into a fresh WebView. When the page finishes, injected JavaScript reads the
 * page's ErogaAdvIpad and NumSfogli globals and reports them through the JSInterface bridge. An
 * ErogaAdvIpad value of "1" makes mostraInterstitial show the dialog, and NumSfogli is stored in
 * the static counter. When the user closes the dialog and the counter is positive, a background
 * thread waits that many seconds and calls startInterstitial again, so the cycle repeats.
 */
package it.taldalor.sfogliatore.flipper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.utility.ADVHandler;

public class ADVInterstitial {

    /**
     * Shared by every interstitial. Each page load overwrites it, and the close handler reads it
     * as the delay in seconds before the next ad request.
     */
    static int counter = 0; // Variabile utilizzata per il timer

    public static void startInterstitial(final Activity activity) {

        LayoutInflater inflater = activity.getLayoutInflater();
        final View view_interstitial = inflater.inflate(R.layout.activity_interstitial, null);

        final WebView web_promo = (WebView) view_interstitial.findViewById(R.id.webview_interstitial);
        web_promo.clearCache(true);
        web_promo.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web_promo.getSettings().setJavaScriptEnabled(true);
        // Colour 0 is fully transparent, so only the page content shows inside the dialog.
        web_promo.setBackgroundColor(0); // WebView senza sfondo

        // The ad URL comes from ADVHandler, keyed with "002". Loading it does not show anything
        // yet; the dialog opens only if the page later reports "1".
        String url_promo = ADVHandler.getADVURL(web_promo.getContext(), "002").toString();
        web_promo.loadUrl(url_promo);

        // Risultato popup comunicato dal sito attraverso una funzione Javascript
        web_promo.addJavascriptInterface(new Object() {
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void erogato(String erogato) {
                // JavaScript interface methods run off the UI thread, so showing the dialog is
                // posted to the activity. Any value other than "1", after trimming, leaves the ad
                // hidden.
                if (erogato.trim().equals("1")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            web_promo.setVisibility(View.VISIBLE);
                            mostraInterstitial(activity, view_interstitial);
                        }
                    });
                }
            }

            @SuppressWarnings("unused")
            @JavascriptInterface
            public void counter(String numSfogli) {
                // parseInt throws on a non-numeric value. The "0" sent by the fallback script
                // stops the repeat cycle.
                counter = Integer.parseInt(numSfogli);
            }

        }, "JSInterface");

        web_promo.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                // Every link in the ad opens in the external browser, and the WebView never
                // navigates; a link no app handles is dropped.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            webView.getContext().startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Each script falls back to '0' when its global is missing or null, so each bridge
                // method is called once per finished page. Both calls arrive on the bridge thread,
                // and counter is read only when the close button is pressed.
                view.loadUrl("javascript:"
                        + "if(typeof ErogaAdvIpad !== 'undefined' && ErogaAdvIpad !== null) {"
                        + " JSInterface.erogato(ErogaAdvIpad); }"
                        + " else "
                        + "{ JSInterface.erogato('0'); }");
                view.loadUrl("javascript:"
                        + "if(typeof NumSfogli !== 'undefined' && NumSfogli !== null) {"
                        + " JSInterface.counter(NumSfogli); }"
                        + " else "
                        + "{ JSInterface.counter('0'); }");
                super.onPageFinished(view, url);
            }
        });

    }

    public static void destroyInterstitial() {

    }


    /* Mostra il dialog contenente l'interstitial */

    static void mostraInterstitial(final Activity activity, final View view) {
        // Any exception while building or showing the dialog is ignored, so the ad simply does not
        // appear.
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(view);
            dialog.setCancelable(false); // Non si può uscirne tramite il bottone indietro
            dialog.show();

            view.findViewById(R.id.close_interstitial).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss(); // Chiudo l'interstitial
                    // counter is read at click time. For example, 30 gives a 30000 ms sleep before
                    // a new WebView is loaded, and 0 or less ends the cycle.
                    if (counter > 0) {
                        new Thread() {
                            public void run() {
                                try {
                                    Thread.sleep(counter * 1000);
                                } catch (Exception e) {}
                                if (activity != null) {
                                    // startInterstitial creates and configures views, so it is
                                    // posted back to the UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ADVInterstitial.startInterstitial(activity);
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                }
            });
        } catch (Exception e) {}
    }
}
