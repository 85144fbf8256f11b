/*
 * Shows a publication's pages in a swipeable pager and keeps navigation state in static fields
 * that other classes read and change. onCreate takes the page collection and the return target
 * from the launching Intent, builds the pager, turns a requested or bookmarked page into a pager
 * index, and starts a timer that restarts the render service. A 1-based page number and a pager
 * index differ by orientation: in landscape one item holds two pages, so the same conversions
 * recur when opening, jumping, rotating and bookmarking. Back press clears all shared state in
 * destroySfoglio and then returns to the starter component.
 */
package it.taldalor.sfogliatore;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.taldalor.Config;
import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.flipper.CaricamentoRotazione;
import it.taldalor.sfogliatore.flipper.Menu;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.bookmark.Bookmark;
import it.taldalor.sfogliatore.flipper.bottoni.ListenerUI;
import it.taldalor.sfogliatore.flipper.luminosita.Luminosita;
import it.taldalor.sfogliatore.flipper.sfogliatore.Adapter;
import it.taldalor.sfogliatore.flipper.sfogliatore.CustViewPager;
import it.taldalor.sfogliatore.flipper.sfogliatore.GalleryChangePage;
import it.taldalor.sfogliatore.flipper.thumbnail.Thumbnails;
import it.taldalor.sfogliatore.flipper.zoom.ZoomListener;
import it.taldalor.sfogliatore.render.coda.CodaRender;
import it.taldalor.sfogliatore.render.service.RenderService;
import it.taldalor.sfogliatore.timone.pagine.Geometria;
import it.taldalor.sfogliatore.timone.pagine.Pagina;
import it.taldalor.sfogliatore.utility.ADVHandler;
import it.taldalor.sfogliatore.utility.AnimationUtility;
import it.taldalor.sfogliatore.utility.ScreenUtility;
import it.solsaren.android.track.AsyTrack;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Sfogliatore extends Activity {

	// controllo periodico dello stato del servizio di render
	public static Timer checkServiceStatus;

	/**
	 * Shared with static helpers such as CambioBottoni and impostaPagina, so creaViewPager must
	 * run before they are used; destroySfoglio detaches the adapter and sets it to null.
	 */
	public static CustViewPager viewPager;
	public static Adapter adapter;
	/**
	 * Pixel size of the default display, filled by getDisplaySize and reset to 0 by
	 * destroySfoglio.
	 */
	public static int screenHeight = 0;
	public static int screenWidth = 0;
	public static double density = 0;
	public static Display display;
	public static Timone timone;
	/**
	 * Class and package names from the launching Intent; chiudiSfogliatore builds an explicit
	 * Intent from them to return there.
	 */
	private static String starter, starter_package;

	/**
	 * Pager index, not page number: in portrait index = page - 1, in landscape index = floor(page
	 * / 2), so page 1 sits alone at index 0 and pages 2 and 3 share index 1.
	 */
	public static int CURRENT_PAGE = 0;
	/**
	 * 0-based position of the bookmarked page, or -1 when there is none.
	 */
	public static int BOOKMARK_PAGE = -1;
	public static boolean abilitaRicerca = false;

	/**
	 * True from onCreate until destroySfoglio.
	 */
	public static boolean open = false;
	/**
	 * Replaced by a new instance on every caricaInterstitial call.
	 */
	static InterstitialAd interstitial;
	private static Timer timerInterstitial;
	public static Activity activity_sfogliatore;
	
	/**
	 * Selects the "hp" ad units until the first interstitial has loaded, then the "sfoglio" ones.
	 */
	static boolean firstInterstitial = true;

	/**
	 * Set in onPause and cleared in onCreate and onResume; while it is true caricaInterstitial
	 * requests nothing.
	 */
	public static boolean art_digitale_aperto = false;

	public Menu menu;
	public static boolean isBound;

	/**
	 * -1 means no level has been chosen yet; it is replaced by the value returned from the
	 * brightness screen.
	 */
	private float luminosita = -1.0f;
	public static boolean enableCambioPagina = true;
	
	@Override
	protected void onStart() {
		super.onStart();
		// The service is started each time the activity becomes visible; the timer set up in
		// onCreate restarts it if its remote interface drops.
		RenderService.startService(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Moves the pager back to the shared CURRENT_PAGE index, which goToPage and setCurrentPage
		// update.
		viewPager.setCurrentItem(CURRENT_PAGE);
		ZoomLayout.enable(this, true);
		art_digitale_aperto = false;
	}

	Caricamento caricamento;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static methods such as caricaInterstitial reach resources and the UI thread through this
		// reference, so it must be set before the interstitial call at the end of onCreate.
		activity_sfogliatore = this;
		AsyTrack.getInstance(getApplicationContext()).startTrack();
		ShinyStatHandler.getInstance(getApplicationContext(), "caltamess")
				.start();

		// A fresh launch starts at index 0; a recreated instance keeps the static value.
		if (savedInstanceState == null)
			CURRENT_PAGE = 0;

		// google analytics
		Tracker t = GoogleAnalytics.getInstance(this).newTracker(
				"UA-XXXXXXXX-X");
		t.setScreenName("SFOGLIO");
		// The issue and edition come from Timone's static fields, read here before the Intent's
		// timone is assigned below.
		t.send(new HitBuilders.ScreenViewBuilder().set("SFOGLIO",
				Timone.issue + "_" + Timone.edizione).build());
		
		AsyTrack.getInstance(this).executeTrack(
				AsyTrack.SFOGLIATORE_EV, "APRI", Timone.issue + "_"
						+ Timone.edizione, null, null,  Timone.userID);
								
		open = true;
		// Every later step (article lookup, menu, thumbnails) reads this collection, so the extra
		// is expected to be present.
		timone = (Timone) getIntent().getSerializableExtra("timone");
		starter = getIntent().getStringExtra("starter");
		starter_package = getIntent().getStringExtra("starter_package");
		// 1-based page number chosen by the caller; -1 when absent selects the bookmark branch.
		int numeroPagina = getIntent().getIntExtra("pagina", -1);
		String artID = getIntent().getStringExtra("artid");
		
		// Testate for which Config.disabilita returns true are held to the portrait variants; all
		// others follow the sensor in every orientation.
		if (Config.disabilita(Timone.testata))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		setContentView(R.layout.activity_sfogliatore);
		changeResolution(getResources().getConfiguration());
		density = getResources().getDisplayMetrics().density;
		ImageView IMGAvanti = (ImageView) findViewById(R.id.imgAvanti);
		IMGAvanti.setOnTouchListener(new ListenerUI(ListenerUI.BOTTONE_AVANTI));
		ImageView IMGIndietro = (ImageView) findViewById(R.id.imgIndietro);
		IMGIndietro.setOnTouchListener(new ListenerUI(ListenerUI.BOTTONE_INDIETRO));

		// Kept in a field so destroySfoglio can interrupt it.
		caricamento = new Caricamento(this);
		caricamento.start();

		getDisplaySize();
		
		// riavvia il servizio di render se non e' attivo
		TimerTask checkAlive = new TimerTask() {
			@Override
			public void run() {
				if (!isMyServiceRunning()) {
					startService();
				}
			}
		};
		// Held statically so that both onDestroy and destroySfoglio can cancel it.
		checkServiceStatus = new Timer();
		// Checks every second, starting at once, and restarts the render service whenever its
		// remote interface is null; it runs until this activity is destroyed.
		checkServiceStatus.scheduleAtFixedRate(checkAlive, 0, 1000);

		// The pager must exist before the branches below call setCurrentItem.
		creaViewPager(savedInstanceState);

		if (numeroPagina == -1) {
			// Converts the 0-based bookmark position; for example position 4 in landscape gives
			// floor(5 / 2) = 2, the spread with pages 4 and 5.
			if (BOOKMARK_PAGE != -1) {
				if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
					Sfogliatore.CURRENT_PAGE = (int) Math
							.floor((Sfogliatore.BOOKMARK_PAGE + 1f) / 2f);
					viewPager.setCurrentItem(Sfogliatore.CURRENT_PAGE);
				} else {
					Sfogliatore.CURRENT_PAGE = Sfogliatore.BOOKMARK_PAGE;
					viewPager.setCurrentItem(Sfogliatore.CURRENT_PAGE);
				}
			}
		} else {
			// When an article id is given, the page's geometries are searched and the last match
			// wins; the article is opened for the 0-based page before the pager is moved.
			if (artID != null && !artID.equals(""))//se ho un articolo mostro quello
			{
				// Converts the 1-based number into an index into timone.pagine.
				int realPage = numeroPagina - 1;
				Pagina pagina = timone.pagine.get(realPage);
				Geometria g=null;
				if(pagina.geometrie!=null)
				for (Geometria geometria : pagina.geometrie) {
					if(geometria.getArt_id().equals(artID))
					{
						g=geometria;
					}
				}
				if(g!=null)//richiamo metodo di apriarticolo
				{
					ZoomListener.apriArticolo(this, g, realPage);
				}
			}
			
			// For example page 7 gives index floor(7 / 2) = 3 in landscape and 6 in portrait.
			if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				Sfogliatore.CURRENT_PAGE = (int) Math.floor((numeroPagina) / 2f);
				viewPager.setCurrentItem(Sfogliatore.CURRENT_PAGE);
			} else {
				Sfogliatore.CURRENT_PAGE = (numeroPagina - 1);
				viewPager.setCurrentItem(Sfogliatore.CURRENT_PAGE);
			}
		}

		// The section list comes from the collection read above.
		menu = new Menu(this, timone.getLista_sezioni());
		initThumbnail();

		art_digitale_aperto = false;
		// The first request uses the "hp" ad unit, because firstInterstitial starts true.
		caricaInterstitial();

	}

	private static void avviaTimerInterstitial() {
		timerInterstitial = new Timer();

		timerInterstitial.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				activity_sfogliatore.runOnUiThread(new Runnable() {
					public void run() {

						if (interstitial != null) {
							if (!interstitial.isLoaded()) {
								caricaInterstitial();
							}
						} else {
							caricaInterstitial();
						}
					}
				});
			}
		}, 0, Timone.numSfogli * 1000);

	}

	/**
	 * Does nothing while the activity is paused; otherwise creates a new ad, picks its unit by
	 * screen size and by whether an ad has loaded yet, and requests it on the UI thread.
	 */
	public static void caricaInterstitial() {
		if (!art_digitale_aperto) {
			interstitial = new InterstitialAd(activity_sfogliatore);
			if (ScreenUtility.isLarge(activity_sfogliatore)) {
				if(firstInterstitial)
					interstitial.setAdUnitId(activity_sfogliatore.getResources()
							.getString(R.string.ads_interstitial_large_hp));
				else
					interstitial.setAdUnitId(activity_sfogliatore
						.getResources().getString(
								R.string.ads_interstitial_large_sfoglio));
			} else {
				if(firstInterstitial)
					interstitial.setAdUnitId(activity_sfogliatore.getResources()
						.getString(R.string.ads_interstitial_xlarge_hp));
				else
					interstitial.setAdUnitId(activity_sfogliatore
						.getResources().getString(
								R.string.ads_interstitial_xlarge_sfoglio));
			}
	
			// Building the request and listener through runOnUiThread lets this static method be
			// called from threads other than the UI thread.
			activity_sfogliatore.runOnUiThread(new Runnable() {
				public void run() {
					AdRequest adRequest = new AdRequest.Builder().build();
	
					interstitial.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
							// The ad is shown as soon as it loads, and later requests then switch
							// to the "sfoglio" units.
							interstitial.show();
							firstInterstitial=false;
						}
					});
	
					interstitial.loadAd(adRequest);
				}
			});
		}
	}

	/**
	 * Both buttons open screens for a result, which onActivityResult handles through their
	 * REQUEST_CODE values.
	 */
	public void initThumbnail() {
		findViewById(R.id.btn_brightness).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Sfogliatore.this,
								Luminosita.class);
						// Passes the current level, -1 if none, so the brightness screen can start
						// from it.
						intent.putExtra("luminosita", luminosita);
						startActivityForResult(intent, Luminosita.REQUEST_CODE);
						AnimationUtility.highlight(view);
					}
				});

		findViewById(R.id.btn_thumb).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							AnimationUtility.highlight(v);
							Intent intent = new Intent(Sfogliatore.this,
									Thumbnails.class);
							// Sends the 0-based position of the ZoomLayout at CURRENT_PAGE, not
							// the pager index, which differs in landscape.
							int current_page = GalleryChangePage
									.findZoomlayout(CURRENT_PAGE).position;
							// The list is copied into a new ArrayList so it travels as a
							// Serializable extra.
							intent.putExtra("pagine", new ArrayList<Pagina>(timone.pagine));
							intent.putExtra("current_page", current_page);
							intent.putExtra("bookmark_page", BOOKMARK_PAGE);
							intent.putExtra("abilita_sezioni", Config.abilitaSezioni(Timone.testata));
							intent.putExtra("lista_sezioni",
									timone.getLista_sezioni());
							startActivityForResult(intent, Thumbnails.REQUEST_CODE);
						} catch (NullPointerException e) {
							// ignoro bottone premuto quando tutti i bottoni
							// sono stati rimossi
						}
					}
				});

	}

	/**
	 * Only RESULT_OK results are handled; both the thumbnail screen and request code 501 return a
	 * 1-based page that goToPage converts, and a missing extra gives -1, which goToPage ignores.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == Luminosita.REQUEST_CODE) {
				luminosita = data.getFloatExtra("luminosita", -1);
				Luminosita.setBrightness(this, luminosita);
			}
			if (requestCode == Thumbnails.REQUEST_CODE) {
				int nPagina = data.getIntExtra("selected_page", -1);
				goToPage(nPagina);
			}

			if (requestCode == 501) {
				int nPagina = data.getIntExtra("pagina", -1);
				goToPage(nPagina);
			}
		}
	}

	/**
	 * Posted to the pager so it runs on the UI thread after pending work; page 6 gives index 3 in
	 * landscape and 5 in portrait.
	 */
	public void goToPage(final int nPagina) {
		if (nPagina != -1) {
			viewPager.post(new Runnable() {
				@Override
				public void run() {
					if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
						Sfogliatore.CURRENT_PAGE = (int) Math.floor(nPagina / 2f);
						viewPager.setCurrentItem(Sfogliatore.CURRENT_PAGE);
					} else {
						Sfogliatore.CURRENT_PAGE = (nPagina - 1);
						viewPager.setCurrentItem(Sfogliatore.CURRENT_PAGE);
					}
				}
			});
		}
		
	}

	/**
	 * The view stays hidden until the loaded page reports through the injected script whether an
	 * ad was served; "1" shows it, any other value collapses its height to 0 and hides it.
	 */
	public void loadPromo(final WebView web_promo, String position) {

		web_promo.setVisibility(View.GONE);

		web_promo.setBackgroundColor(0x00000000);
		web_promo.clearCache(true);
		// Cache is cleared and disabled so each call fetches the promo again.
		web_promo.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		String url_promo = ADVHandler.getADVURL(web_promo.getContext(),
				position).toString();

		web_promo.getSettings().setJavaScriptEnabled(true);
		web_promo.loadUrl(url_promo);
		// Registered under the name the script in onPageFinished calls; JavascriptInterface
		// methods run off the UI thread, hence the post before touching the view.
		web_promo.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void erogato(final String erogato) {
				web_promo.post(new Runnable() {
					@Override
					public void run() {
						if (erogato.equals("1")) {
							web_promo.setVisibility(View.VISIBLE);
						} else {
							web_promo.getLayoutParams().height = 0;
							web_promo.setVisibility(View.INVISIBLE);
						}
					}
				});

			}
		}, "JSInterface");
		// Returning true stops the WebView from navigating; each link is opened by an external
		// ACTION_VIEW handler instead.
		web_promo.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				
				view.post(new Runnable() {
					@Override
					public void run() {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));

						view.getContext().startActivity(browserIntent);

					}
				});
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Reports ErogaAdvIpad when the page defines it, otherwise '0', so erogato is
				// always called once the page finishes.
				view.loadUrl("javascript:if(typeof ErogaAdvIpad !== 'undefined' && ErogaAdvIpad !== null) { JSInterface.erogato(ErogaAdvIpad ); } else { JSInterface.erogato('0'); }");
				super.onPageFinished(view, url);

			}
		});
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		 art_digitale_aperto = true;

	}

	/**
	 * Converts CURRENT_PAGE to the new orientation after a rotation: landscape floor((p + 1) / 2)
	 * turns portrait 5 into 3, portrait max(2p - 1, 0) turns landscape 3 into 5 and keeps 0 at 0.
	 */
	private void checkOrientation() {
		if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			Sfogliatore.CURRENT_PAGE = (int) Math
					.floor((Sfogliatore.CURRENT_PAGE + 1f) / 2f);
		} else {
			Sfogliatore.CURRENT_PAGE = (int) Math.max(Math
					.floor((Sfogliatore.CURRENT_PAGE * 2f)) - 1, 0);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onBackPressed() {
		// State is cleared first, then chiudiSfogliatore launches the starter and finishes this
		// activity.
		destroySfoglio(this);
		chiudiSfogliatore(this);
		super.onBackPressed();
	}

	/**
	 * NEW_TASK with CLEAR_TOP brings the starter forward, clearing activities above it; destroy
	 * then runs the onDestroy cleanup and stops the stat handler.
	 */
	public static void chiudiSfogliatore(Sfogliatore sfogliatore) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(starter_package, starter));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		sfogliatore.startActivity(intent);
		sfogliatore.overridePendingTransition(R.animator.fade_in,
				R.animator.fade_out);
		sfogliatore.finish();
		sfogliatore.destroy();
	}

	private void creaViewPager(Bundle savedInstanceState) {
		viewPager = (CustViewPager) findViewById(R.id.pager);
		viewPager.setActivity(this);
		if (savedInstanceState == null)
			viewPager.setTime(System.currentTimeMillis());
		// The adapter fixes its landscape mode at construction, which is why a rotation needs a
		// new adapter.
		adapter = new Adapter(this.getApplicationContext(), this,
				((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)));
		adapter.notifyDataSetChanged();
		viewPager.setAdapter(adapter);
		// Must follow setAdapter, because refreshBottoni reads adapter.getCount.
		refreshBottoni();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/**
	 * Removes ads from the current pages, shows the rotation loader, then converts CURRENT_PAGE
	 * and builds a new adapter on a worker thread before attaching it on the UI thread; any
	 * exception is printed and swallowed.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		try {
			// pulisco pagine vecchie
			for (int i = 0; i < viewPager.getChildCount(); i++) {
				ZoomLayout zoomLayout = ((ZoomLayout) viewPager.getChildAt(i));
				if (zoomLayout != null) {
					zoomLayout.removeADV();
				}
			}
			
			viewPager = (CustViewPager) findViewById(R.id.pager);
			adapter.notifyDataSetChanged();
			// Android requires the super call from this override.
			super.onConfigurationChanged(newConfig);
			CaricamentoRotazione.mostra(this);

			Thread t = new Thread() {
				@Override
				public void run() {
					checkOrientation();

					viewPager.setActivity(Sfogliatore.this);
					adapter = new Adapter(
							Sfogliatore.this.getApplicationContext(),
							Sfogliatore.this,
							newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

					// Attaching the adapter and moving the pager must happen on the UI thread; the
					// loader is hidden only after the buttons are refreshed.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
							viewPager.setAdapter(adapter);
							viewPager.setCurrentItem(CURRENT_PAGE);
							refreshBottoni();
							CaricamentoRotazione.nascondi();
						}
					});
				}
			};

			t.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setCurrentPage(int pagina) {
		CURRENT_PAGE = pagina;
	}

	/**
	 * Uses the deprecated Display getters; the values are in pixels.
	 */
	@SuppressWarnings("deprecation")
	public void getDisplaySize() {
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		screenWidth = display.getWidth();
		screenHeight = display.getHeight(); // deprecated
	}

	public static int getCurrentPage() {
		return Sfogliatore.CURRENT_PAGE;
	}

	/**
	 * The configuration is ignored; only the display size is read again.
	 */
	public void changeResolution(Configuration config) {

		getDisplaySize();
	}

	/**
	 * Listener apposto sui bottoni avanti-indietro: Listener primario.
	 * 
	 * @param direzione
	 */
	public static void CambioBottoni(final int direzione) {
		// Forwards the direction to the first child whose position matches CURRENT_PAGE; in
		// landscape a non-zero position is mapped to position / 2 + 1 with integer division, so 4
		// becomes 3.
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			//controllo
			int position = ((ZoomLayout) viewPager.getChildAt(i)).position;
			if (adapter.isLandScape() && position !=0)
				position = position / 2 + 1;
			if (position == CURRENT_PAGE) {
				((ZoomLayout) viewPager.getChildAt(i)).cambiaPagina(direzione);
				break;
			}
		}
	}

	/**
	 * Sposta la vista di direzione pagine rispetto a quella corrente.
	 * 
	 * @param direzione
	 */
	public void CambiaPagina(int direzione) {
		// One step moves one pager item, which is two pages in landscape.
		impostaPagina(Sfogliatore.CURRENT_PAGE + direzione);
	}

	/**
	 * Takes a 0-based page position: in landscape 4 becomes floor(5 / 2) = 2, in portrait it is
	 * used unchanged.
	 */
	public void CambiaPaginaReal(int nPAgina) {
		impostaPagina((adapter.isLandScape() == true ? (int) Math
				.floor((nPAgina + 1f) / 2f) : nPAgina));
	}

	/**
	 * Setta una pagina nella vista.
	 * 
	 * @param nPagina
	 *            : numero pagina osservabile.
	 */
	public static void impostaPagina(int nPagina) {
		viewPager.setCurrentItem(nPagina, true);
	}

	/**
	 * The back arrow hides at index 0 and the forward arrow at the last index; with 10 items,
	 * index 9 hides forward.
	 */
	public void refreshBottoni() {
		if (adapter != null) {

			toggleVis(
					R.id.imgIndietro,
					(Sfogliatore.CURRENT_PAGE == 0) ? false : true,
					true);
			toggleVis(
					R.id.imgAvanti,
					(Sfogliatore.CURRENT_PAGE + 1 == adapter.getCount()) ? false
							: true, false);
		}
	}

	/**
	 * Animates only when the visibility actually changes; sinistra chooses the left-side or
	 * right-side slide.
	 */
	public void toggleVis(int id, boolean visibilita, boolean sinistra) {
		ImageView vIMG = (ImageView) findViewById(id);
		if (vIMG.getVisibility() != View.VISIBLE && visibilita == true) {
			if (sinistra) {
				vIMG.startAnimation(AnimationUtility.moveInLeft());
			} else if (!sinistra) {
				vIMG.startAnimation(AnimationUtility.moveInRight());
			}
		} else if (vIMG.getVisibility() != View.INVISIBLE && visibilita == false) {
			if (sinistra) {
				vIMG.startAnimation(AnimationUtility.moveOutLeft());
			} else if (!sinistra) {
				vIMG.startAnimation(AnimationUtility.moveOutRight());
			}
		}
		vIMG.setVisibility(visibilita ? View.VISIBLE : View.INVISIBLE);
	}

	public void destroy() {
		onDestroy();
		
		ShinyStatHandler.getInstance(getApplicationContext(), "caltamess").stop();
	}

	@Override
	protected void onDestroy() {
		AsyTrack.getInstance(getApplicationContext()).stopTrack();
		// Checked because destroySfoglio may already have cancelled and cleared the timer.
		if (checkServiceStatus != null) {
			checkServiceStatus.cancel();
			checkServiceStatus = null;
		}
		super.onDestroy();

	}

	/**
	 * Resets every static field so the next opening starts clean: it cancels the timers,
	 * interrupts the loader, unbinds the render service, empties its queue, interrupts each page's
	 * tasks and clears it, then detaches the adapter.
	 */
	public void destroySfoglio(Sfogliatore sfogliatore) {
		//pulisco pagine vecchie
		try {
			if(viewPager!=null)
			for (int i = 0; i < viewPager.getChildCount(); i++) {
				ZoomLayout zoomLayout = ((ZoomLayout) viewPager.getChildAt(i));
				if (zoomLayout != null) {
					zoomLayout.removeADV();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (checkServiceStatus != null) {
			checkServiceStatus.cancel();
			checkServiceStatus.purge();
			checkServiceStatus = null;
		}
		if (timerInterstitial != null) {
			timerInterstitial.cancel();
			timerInterstitial.purge();
			timerInterstitial = null;
		}

		if (caricamento != null) {
			caricamento.interrupt();
			caricamento = null;
		}
		open = false;
		ZoomLayout.selezionata = null;
		
		if (viewPager != null)
		{
			if (viewPager.getAdapter() != null)
				viewPager.getAdapter().notifyDataSetChanged();
			// The pager is moved to item 0 before the render service is unbound and the pages are
			// cleared.
			viewPager.setCurrentItem(0, true);
		}
		
		// The render queue is emptied after unbinding so no queued work outlives this viewer.
		RenderService.unbindService(this);
		CodaRender.clearQueue();
		//risparmio memoria
		int childCount = viewPager.getChildCount();
		for (int i = 0; i < childCount; i++) {
			ZoomLayout zoomlayout = (ZoomLayout) viewPager.getChildAt(i);
			
			if(zoomlayout.task1!=null)
				zoomlayout.task1.interrupt();
			if(zoomlayout.task2!=null)
				zoomlayout.task2.interrupt();
			zoomlayout.clear();
		}
		if (viewPager != null)
			viewPager.setAdapter(null);
		adapter = null;
		display = null;

		timone = null;

		screenHeight = 0;
		screenWidth = 0;
		density = 0;
		CURRENT_PAGE = 0;
		BOOKMARK_PAGE = -1;
		abilitaRicerca = false;

		open = false;
		// Only a hint to the runtime; collection is not guaranteed.
		System.gc();
	}

	/**
	 * With a bookmark on the current page it is removed; with one elsewhere it moves here; with
	 * none a new one is saved here. Positions compared are 0-based ZoomLayout positions, and the
	 * pages are redrawn afterwards.
	 */
	public void toggleBookmark(Sfogliatore sfogliatore) {
		boolean esisteBookmark = Bookmark.existBookmark(this, Timone.testata,Timone.edizione,Timone.issue);
		boolean paginaBookmark = false;
		if (GalleryChangePage.findZoomlayout(CURRENT_PAGE).position == BOOKMARK_PAGE) {
			paginaBookmark = true;
		}

		if (paginaBookmark && esisteBookmark) {
			Bookmark.deleteBookmark(this, Timone.testata,Timone.edizione,Timone.issue);
			BOOKMARK_PAGE = -1;
		} else if (!paginaBookmark && esisteBookmark) {
			Bookmark.deleteBookmark(this,Timone.testata,Timone.edizione,Timone.issue);
			BOOKMARK_PAGE = GalleryChangePage.findZoomlayout(CURRENT_PAGE).position;
			Bookmark.salvaBookmark(this,Timone.testata,Timone.edizione,Timone.issue,
					BOOKMARK_PAGE);
		} else if (!esisteBookmark) {
			BOOKMARK_PAGE = GalleryChangePage.findZoomlayout(CURRENT_PAGE).position;
			Bookmark.salvaBookmark(this,Timone.testata,Timone.edizione,Timone.issue,
					BOOKMARK_PAGE);
		}
		refresh(sfogliatore);
	}

	public void refreshUiThread() {
		// Running on the UI thread lets refresh be called from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				for (int i = 0; i < viewPager.getChildCount(); i++) {
					((ZoomLayout) viewPager.getChildAt(i)).invalidate();
				}
			}
		});
	}

	public static void refresh(Sfogliatore sfogliatore) {
		sfogliatore.refreshUiThread();
	}

	/**
	 * Controlla se il servizio e' attivo
	 * 
	 * @return true se il servizio remoto di render e' collegato
	 */
	private boolean isMyServiceRunning() {
		// A null remote interface counts as not running, which is what makes the one-second timer
		// restart the service.
		return RenderService.mIRemoteService != null;
	}

	/**
	 * Starta il servizio.
	 */
	private void startService() {
		RenderService.startService(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
