package it.taldalor.sfogliatore.articolo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.timone.articoli.Articolo;
import it.taldalor.sfogliatore.utility.Utility;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ArticoloFragment extends Fragment {
    private static final String TAG = "ArticoloFragment";
    private WebView webView;
    private Articolo articolo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_articolo_digitale_articolo, null);

        // The arguments must hold a Serializable under "articolo" and a string under "sezione".
        // getArguments() is used without a null check, so the fragment must be created with a
        // bundle.
        articolo = (Articolo) getArguments().getSerializable("articolo");
        final String sezione = getArguments().getString("sezione");

        webView = (WebView) view.findViewById(R.id.webview_articolo);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearCache(true);

        // Normal-size screens get the smartphone page, and every other screen size gets the
        // atdigmess page.
        if (Utility.isNormalScreen(container.getContext())) {
            webView.loadUrl("file:///android_asset/articolo_digitale_smartphone/atdig_smartphone.html");
        } else {
            webView.loadUrl("file:///android_asset/articolo_digitale/atdigmess.html");
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView webView, int error_code, String description, String failing_url) {
                super.onReceivedError(webView, error_code, description, failing_url);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true for every URL keeps the WebView on the bundled page. Only the
                // share scheme triggers an action, and any other link is ignored.
                if (url.startsWith("dsh://artdig.share")) {
                    Activity activity = (Activity) webView.getContext();
                    Intent intent = new Intent(activity, ArticoloShare.class);
                    // The activity, not the fragment, starts ArticoloShare, so the activity's
                    // onActivityResult receives the chosen share type under
                    // ArticoloShare.REQUEST_CODE.
                    activity.startActivityForResult(intent, ArticoloShare.REQUEST_CODE);
                }
                return true;
            }

            @Override
            public void onPageFinished(final WebView webView, String url) {
                super.onPageFinished(webView, url);

                final JSONObject json_object = new JSONObject();

                try {
                    // Only the first photo's URL is sent. An article with no photos sends an empty
                    // string.
                    if (articolo.getFotos().size() > 0) {
                        json_object.put("foto", articolo.getFotos().get(0).getUrl());
                    } else {
                        json_object.put("foto", "");
                    }

                    json_object.put("titolo", merge_list(articolo.getTitoli(), false));
                    json_object.put("tipo", "articolo");
                    json_object.put("sezione", sezione);
                    json_object.put("sottotitolo", merge_list(articolo.getSottotitoli(), true));
                    String testo = "<span>" + merge_list(articolo.getTesti(), false) + "</span>";
                    json_object.put("testo", "<br/>" + testo);
                    json_object.put("dida", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException ex) {
                    // If the photo list or the article is null, filling stops at that point. The
                    // JSON keeps whatever keys were already put and is still sent to the page
                    // below.
                    ex.printStackTrace();
                }

                /* Inserimento ritardato del Json sull'HTML */

                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The JSON text is pasted directly as the argument of setTesti, so the
                        // page receives it as an object literal. The call runs 250 ms after
                        // onPageFinished rather than at once.
                        String funzione = "javascript:setTesti(" + json_object.toString() + ");";
                        Log.e("setTesti: ", json_object.toString());
                        webView.loadUrl(funzione);
                    }
                }, 250);
            }
        });

        return view;
    }

    /* Unisce tutti gli elementi testuali di un articolo */

    public String merge_list(LinkedList<String> lista, boolean isSottotitolo) {
        // Joins the list in order. Subtitles get "<br/>" after each entry and other lists get a
        // single space. trim removes only whitespace, so ["A","B"] gives "A B", but as subtitles
        // it gives "A<br/>B<br/>". A null list, or a null articolo field, yields an empty string.
        String titolo = "";
        if (articolo != null && lista != null) {
            for (String str_titolo : lista) {
                if (isSottotitolo) {
                    titolo += str_titolo + "<br/>";
                } else {
                    titolo += str_titolo + " ";
                }
            }
            titolo = titolo.trim();
            return titolo;
        }
        return titolo;
    }
}
