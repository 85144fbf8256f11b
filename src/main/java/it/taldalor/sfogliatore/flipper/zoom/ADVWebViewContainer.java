/*
 * Places an ArricchimentoADV HTML overlay over a page and manages its web view. init sizes and
 * positions this layout from the page size, the page origin and the overlay's fractional box. It
 * then shows a spinner and loads a local page chosen by orientation. removeAllViews destroys the
 * web view, after which paint and loadUrl do nothing.
 */
package it.taldalor.sfogliatore.flipper.zoom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.WebChild;
import it.taldalor.sfogliatore.arricchimenti.ArricchimentoADV;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.utility.Utility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ADVWebViewContainer extends RelativeLayout {

	/*
	 * Container
	 */
	private ProgressBar progressBar	= null;
	private RelativeLayout.LayoutParams layoutParams;
	private double container_width;
	private double container_height;
	
	/*
	 * WebView
	 */
	private ADVWebView 	webview;
	private String 		url_webview;
	private double 		container_top;
	private ZoomLayout 	zoomLayout;
	private ArricchimentoADV arricchimentoADV;
	private double scale;
	private double container_left;
	
	public ADVWebViewContainer(Context context, ArricchimentoADV arricchimentoADV, ZoomLayout zoomLayout) {
		super(context);
		this.zoomLayout = zoomLayout;
		this.arricchimentoADV = arricchimentoADV;
	}

	
	
	public interface OnCompleted {
		public void completed();
	}
	private OnCompleted onCompletedListener;
	
	public void setOnCompletedListener(OnCompleted onCompleted) {
		this.onCompletedListener=onCompleted;
	}
	
	/*
	 * Altezze di riferimento dello schermo
	 */
	private double real_height_portrait  = 1024.0;
	/**
	 * These are reference screen heights; the one for the current orientation divides the overlay
	 * height when the web view scale is computed.
	 */
	private double real_height_landscape = 727.0;
	
	/*
	 * Init dell'arricchiemento ADV 
	 */

	@SuppressLint("NewApi")
	public void init(double larghezzaPagina, double altezzaPagina, double offsetY, double offset_bottom_y, Point origine) {
		
		this.webview = new ADVWebView(getContext(), zoomLayout);
		setVisibility(View.VISIBLE);
		addView(this.webview);

		double real_height = 0;
		if (this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			real_height = real_height_landscape;
		} else {
			real_height = real_height_portrait;
		}
		
		/* Imposto larghezza e altezza dell'arricchimento */
		container_height 	= altezzaPagina * arricchimentoADV.height;
		// Size and offsets are fractions of the page. A 800×1000 page at origin (10, 20), with
		// width 0.5, height 0.25, left 0.1 and top 0.2, gives a 400×250 box at left 90 and top
		// 220.
		container_width  	= larghezzaPagina * arricchimentoADV.width;
		
		/* Setto la posizione left e top a partire dall'origine della pagina */
		container_left 		= origine.x + (((larghezzaPagina) * arricchimentoADV.left));
		// In the scale computed next, the height fraction cancels, leaving altezzaPagina /
		// real_height × 100. The 1000-high page in portrait therefore gives about 97.66.
		container_top 		= origine.y + (((altezzaPagina) * arricchimentoADV.top));
		
		
		/* Lo scale da passare al webview è basato sull'altezza di riferimento dello schermo */
		scale = (container_height / (real_height * arricchimentoADV.height)) * 100; 

		/* Passo i parametri al webview per le varie impostazioni */
		webview.init(container_width, container_height, container_left, container_top, scale);

		/* Preparo il progress bar */
		progressBar = new ProgressBar(getContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		progressBar.setLayoutParams(lp);
		addView(progressBar);
		
		/* Associo il progress bar al caricamento del file html che costituisce l'arricchimento */
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Any navigation the page starts opens WebChild with the URL in the "url" extra.
				// Returning true keeps the overlay on its local page; the context must be an
				// Activity.
				Intent intent = new Intent(getContext(), WebChild.class);
				intent.putExtra("url", url);
				((Activity)getContext()).startActivity(intent);

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				// postDelayed and loadUrl here resolve to this container. The JavaScript start
				// call therefore goes through loadUrl, which skips it once removeAllViews has run.
				postDelayed(new Runnable() {
					
					@Override
					public void run() {

						loadUrl("javascript:start('testata', 'edizione', 'issue', '1', true);");
					}
				},250);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				
				
				super.onReceivedError(view, errorCode, description, failingUrl);
				// On a load error the whole container is hidden, not only the web view.
				setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		});

		/* Completo la costruzione dell'arricchimento */
		layoutParams = new RelativeLayout.LayoutParams((int) container_width, (int) container_height);
		
		layoutParams.topMargin = (int) container_top;
		layoutParams.leftMargin = (int) container_left;
		this.setLayoutParams(layoutParams);
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		
		/* Indico il file html da caricare nell'arricchimento */
		String folder = Timone.getFolderTimone() + "/"+ Utility.md5(arricchimentoADV.url) + "/";
		
		String url_webview;
		// The files sit under the reader folder in a directory named by the MD5 of the overlay
		// url.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			url_webview =  folder + "index_l.html";
		} else {
			url_webview = folder + "index.html";
		}
		
		/* Sfondo trasparente; sui Kindle rendering software */
		webview.setBackgroundColor(0x00000000); // transparent

		// On devices Utility reports as Kindle, the hardware layer set by ADVWebView.init is
		// replaced with a software layer.
		if(Utility.isKindle(Build.MANUFACTURER)) {
			webview.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
			try {
				Method m = webview.getClass().getMethod("setLayerType", int.class, Paint.class);
				m.invoke(webview, View.LAYER_TYPE_SOFTWARE, null);
			} catch (NoSuchMethodException nsme) {
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
		webview.setWebChromeClient(new WebChromeClient());
		setPadding(0,0,0,0);
		
		/* Carico la pagina html */
		webview.loadUrl("file://"+url_webview);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	public void removeAllViews() {
		if(webview!=null) {
			// The web view is paused before it is destroyed. Clearing the field then turns later
			// paint and loadUrl calls into no-ops.
			webview.stop();
			webview.destroy();
			webview = null;
		}

		super.removeAllViews();
	}

	public void paint(Canvas canvas, Rect mClipBound, float mScaleFactor) {
		if(webview!=null)
			webview.paint(canvas, mClipBound, mScaleFactor);
	}

	public void loadUrl(String url) {
		if(webview!=null) {
			url_webview = url; 
			webview.loadUrl(url_webview);
		}
	}
}
