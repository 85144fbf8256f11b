/*
 * A WebView set up to show HTML content inside the zoomable reader. init configures the layer
 * type, JavaScript, layout and initial scale. It also routes every gesture except press and
 * release to the ZoomLayout given at construction. stop pauses the page through a reflective call
 * to onPause.
 */
package it.taldalor.sfogliatore.flipper.zoom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import it.taldalor.sfogliatore.flipper.ZoomLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ADVWebView extends WebView {
	private ZoomLayout zoomlayout;
	private RelativeLayout.LayoutParams layoutParams;

	public ADVWebView(Context context, ZoomLayout zoomlayout) {
		super(context);
		this.zoomlayout = zoomlayout;
	}

	/**
	 * This constructor leaves zoomlayout null, and the touch listener installed by init forwards
	 * move gestures to it. A view that will receive move gestures needs the two-argument
	 * constructor.
	 */
	public ADVWebView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Invalidating after each draw schedules another draw, so the view keeps redrawing while
		// it is visible.
		invalidate();
	}

	public void paint(Canvas canvas, Rect mClipBound, float mScaleFactor) {
		invalidate();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void init(double larghezza, double altezza, double left, double top, double scale) {

		try {
			// setLayerType invocato tramite reflection
			Method m;
			// setLayerType is looked up by reflection. On a platform without it, the
			// NoSuchMethodException is ignored and the view keeps its default layer.
			m = this.getClass().getMethod("setLayerType", int.class, Paint.class);
			m.invoke(this, View.LAYER_TYPE_HARDWARE, null);
		} catch (NoSuchMethodException nsme) {
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		
		/*
		 * Abilita il debug remoto sul webview nelle build di debug
		 */
		
		try { 
			
			if(Build.VERSION.SDK_INT >= 19) 
			{ 
				getSettings().setMediaPlaybackRequiresUserGesture(false);
				// Remote debugging of web contents is turned on only when the application is
				// flagged debuggable. Media may also play without a user gesture.
				setWebContentsDebuggingEnabled((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
			} 
		} catch(Exception ex) { ex.printStackTrace();} 

		

		// The view stays invisible until something shows it, as the container's client does when
		// the page finishes loading.
		setVisibility(View.INVISIBLE);
		this.getSettings().setJavaScriptEnabled(true);
		this.setWebChromeClient(new WebChromeClient());
		this.clearCache(true);

		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		setLayoutParams(layoutParams);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);

		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				/* Tocco e rilascio restano al webview, gli altri eventi vanno allo zoom */
				
				if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
				{
					// Returning false on press and release lets the WebView handle taps and links.
					// Every other action goes to the zoom layout and is consumed.
					return false;
				} 
				else 
				{
					zoomlayout.onTouchEvent(event);

					return true;
				}
			}
		});

		getSettings().setLoadWithOverviewMode(true);
		getSettings().setUseWideViewPort(false);
		setPadding(0, 0, 0, 0);
		// The cast truncates, so for example 97.66 becomes an initial scale of 97 percent.
		setInitialScale((int) scale);

	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	/**
	 * Mette in pausa il webview invocando onPause tramite reflection.
	 */
	public void stop() {
		try {
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(this, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
