package it.taldalor.sfogliatore.flipper.sfogliatore;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.util.Log;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.timone.arricchimenti.Arrichimento;

//Listener della gallery
public class GalleryChangePage implements ViewPager.OnPageChangeListener {

	/**
	 * Counts every page selection across all listeners.
	 */
	public static int pagineSfogliate = 0;
	
	private int nPagina = 0;
	private Activity activity;
	private long current_time = 0;

	public GalleryChangePage (Activity activity) {
		this.activity = activity;
	}

	public void setnPagina(int nPagina) { 
		this.nPagina = nPagina; 
	}
	
	/*
	 * This method is invoked when the state in the ViewPager widget changes.
	 * One of the three states: STATE_IDLE (0) - This is the default state.
	 * It indicates that the pager is in an idle, settled state. The current
	 * page is fully in view and no animation is in progress. STATE_DRAGGING
	 * (1) - This state indicates that the pager is currently being dragged by
	 * the user. STATE_SETTLING (2) - This state indicates that the pager is
	 * in the process of settling to a final position.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		
		// Update parents 
		try {
			activity.getWindow().getDecorView().postInvalidate();
		} catch (Exception ex) { ex.printStackTrace(); }
		// On settling to idle, with pages loaded, the final page is applied: enrichments moved,
		// swipes re-enabled and buttons refreshed.
		if ( state == ViewPager.SCROLL_STATE_IDLE && Sfogliatore.adapter != null && Sfogliatore.timone != null ) {

			eliminaPrev(nPagina);
			caricaImmagine(nPagina);

			CustViewPager.impostaAbilitato( true);

			// Page change from the activity is allowed again only 100 ms after the pager settles.
			new Thread() {
				public void run() {
					try {
						sleep(100);
					} catch (InterruptedException e) {

					} finally {
						Sfogliatore.enableCambioPagina = true;

					}
				};
			}.start();

			Sfogliatore.setCurrentPage(nPagina);

			// Aggiorno i bottoni dello sfogliatore
			((Sfogliatore)activity).refreshBottoni();
			
			// aggiorna il numero di pagina
			int position = nPagina;
			if (Sfogliatore.adapter.isLandScape() && position != 0) {
				position = (position * 2) - 1;
			}
		}

		

		
	}

	/*
	 * This method is invoked when the current page is scrolled, either as part
	 * of a programmatically initiated smooth scroll or a user initiated touch
	 * scroll. This method will be provided the position of page passed in,
	 * positionOffset containing value [0,1) and the positionOffsetPixels 
	 */
	@Override
	public void onPageScrolled(int nPagina, float positionOffset, int positionOffsetPixels) {
		// Update parents 
		try {
			activity.getWindow().getDecorView().postInvalidate();
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	/*
	 * This method is invoked when a new page becomes selected. Animation is
	 * not necessarily complete. Counts the pages turned, shows an interstitial
	 * every numSfogli pages and reloads the enrichments when more than five
	 * minutes have passed since the last download.
	 */
	@Override
	public void onPageSelected(int nPagina) {
		
		// Update parents 
		try {
			activity.getWindow().getDecorView().postInvalidate();
		} catch (Exception ex) { ex.printStackTrace(); }

		// Stored so the idle state handler acts on the page last selected.
		this.nPagina = nPagina;

		// Aggiorno il counter di views delle pagine
		if (Timone.numSfogli > 0) {
			Timone.currentNumSfogli++;
			if (Timone.currentNumSfogli == Timone.numSfogli) {
				Sfogliatore.caricaInterstitial();
				Timone.currentNumSfogli = 0;
			}
		}

		pagineSfogliate++;
		Log.e("ChangePage", "CURRENT TIME: "+(System.currentTimeMillis()-current_time));
		// Re-downloads enrichments when more than 5 minutes (300000 ms) passed since current_time;
		// with current_time 0 the first selection always triggers it.
		if ( (System.currentTimeMillis()-current_time) > (1000*60*5)) {
			new Thread() {
				public void run() {
					
					Timone.scaricaArrichimenti(activity);
					try {
						Sfogliatore.timone.arrichimenti = Arrichimento.caricaArrichimenti();
					} catch(NullPointerException ex) { ex.printStackTrace(); }					
					// Set on the worker thread after download, so selections during the download
					// can start another one.
					current_time = System.currentTimeMillis();
					
					Log.e("ChangePage", "SCARICATI ARRICCHIMENTI");

					if( activity != null) {
						final Sfogliatore sfogliatore = (Sfogliatore)activity;
						
						final ViewPager viewPager = Sfogliatore.viewPager;
						
						if (viewPager != null) {
							
							// View sizes are recomputed on the UI thread, as the views belong to
							// it.
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									for (int i = 0; i < viewPager.getChildCount(); i++) {
										final ZoomLayout zoomLayout = (ZoomLayout) viewPager.getChildAt(i);
										if (zoomLayout != null) {
											zoomLayout.calcolaDimensioni();
										}
									}
								}
							});
						}
					}
					
				};

			}.start();
		}
	}

	/**
	 * Removes enrichments from every loaded page except pager item nPagina, then adds them to that
	 * item if it is loaded.
	 */
	public void caricaImmagine(int nPagina) {
		
		final Sfogliatore activity = (Sfogliatore) this.activity;
		final ViewPager viewPager = Sfogliatore.viewPager;

		final ZoomLayout currZoom = GalleryChangePage.findZoomlayout(nPagina);

		for (int i = 0; i < viewPager.getChildCount(); i++) {
			ZoomLayout zoomLayout = (ZoomLayout) viewPager.getChildAt(i);
			if (zoomLayout != null) {
				// Elimino l'arricchimento per le pagine diverse da quella corrente
				if (zoomLayout.realPosition != nPagina) {
					zoomLayout.removeADV();		
				}
			}
		}

		if (currZoom != null) {
			currZoom.addADV();
		}
		
	}
	
	public void eliminaPrev(int nPagina) {
	}

	/**
	 * Finds the loaded view for pager item nPosition, or null; in landscape it converts the view's
	 * page index back to an item index, e.g. page 5 gives (5+1)/2 = 3, with pages 0 and 1 kept
	 * as-is.
	 */
	public static ZoomLayout findZoomlayout(int nPosition) {

		int totChild = Sfogliatore.viewPager.getChildCount();
		for (int i = 0; i < totChild; i++) {

			final ZoomLayout zoomlayout = (ZoomLayout) Sfogliatore.viewPager.getChildAt(i);

			if 	(!Sfogliatore.adapter.isLandScape()) {
				if (nPosition == zoomlayout.position) {
					return zoomlayout;
				}	
					
			} else {

				int position = zoomlayout.position;
				if ( !(zoomlayout.position == 0 || zoomlayout.position == 1))
					position = (zoomlayout.position + 1) / 2;

				if (nPosition == position) {
					return zoomlayout;
				}
			}
			
		}
		
		return null;
	}

	public void setcurrentTime(long currentTimeMillis) {
		current_time = currentTimeMillis; 
	}

}
