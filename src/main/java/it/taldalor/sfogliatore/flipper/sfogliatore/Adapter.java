/*
 * Pager adapter that builds one ZoomLayout per pager position from the pages in
 * Sfogliatore.timone. In portrait each position shows one page. In landscape, position 0 shows the
 * single first page and each later position n shows page indexes 2n-1 and 2n, with the last one
 * shown alone when it has no partner. instantiateItem starts a TaskImg load for each shown page,
 * tags the view with its pager position and adds it to the container; destroyItem detaches and
 * clears it. getItemPosition returns POSITION_NONE, so every notifyDataSetChanged rebuilds all
 * views.
 */
package it.taldalor.sfogliatore.flipper.sfogliatore;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.adapters.TaskImg;
import it.taldalor.sfogliatore.timone.pagine.Pagina;

import java.util.Vector;

public class Adapter extends PagerAdapter {
	
	private Context context;
	private Vector<Pagina> pagine;

	private Sfogliatore activity;
	private boolean isLandScape = false;
	public static Vector<ZoomLayout> zoomViste;

	public Adapter(Context context, Activity activity, boolean isLandScape) {

		this.context = context;
		this.activity = (Sfogliatore) activity;

		if (Sfogliatore.timone != null)
			pagine = Sfogliatore.timone.pagine;

		zoomViste = new Vector<ZoomLayout>();
		
		this.isLandScape = isLandScape;

	}
	
	@Override
	public int getCount() {
		// Landscape count: with 10 pages, 10/2+1 gives 6 positions (0 for the first page, 1 to 4
		// for pairs, 5 for page index 9 alone). With 9 pages it gives 5, and position 4 pairs
		// indexes 7 and 8.
		return (isLandScape()) ? (getRealCount() / 2 + 1) : getRealCount();
	}
	
	public int getRealCount() {
		// Reads Sfogliatore.timone directly, so it must be set before the pager asks for a count.
		return Sfogliatore.timone.nPagine;
	}

	@Override
	public boolean isViewFromObject(View container, Object obj) {
		return (container == obj);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		boolean isPaginaSola = false;
		int difPaginaCorrente = 0;
		if (Sfogliatore.CURRENT_PAGE > position) {
			difPaginaCorrente = Math.abs(Sfogliatore.CURRENT_PAGE - position);
		}
		boolean preLoad = true; 
		isPaginaSola = isFirstPage(position) || isLastPage(position);

		boolean isLandScape = isLandScape();
		int totPagine = getRealCount();

		View layout;
		ZoomLayout zoomLayout = new ZoomLayout(context, activity);

		// realPosition keeps the pager position before it is turned into a page index; it becomes
		// the view tag and is what GalleryChangePage compares against the selected page.
		zoomLayout.realPosition = position; // reale

		if (isLandScape) {
			if (position != 0) {
				// Example: pager position 3 becomes page index 5, so the spread shows indexes 5
				// and 6, labelled "6 / 7".
				position = (position * 2) - 1;
			} else {
				position = 0;
			}
		}

		// In landscape a position is forced to a single page when it is the first one, or when
		// fewer than two pages remain from its index. For example, with 10 pages, index 9 gives 11
		// > 10.
		if ((isLandScape && isPaginaSola) || (!(position + 2 <= totPagine) && isLandScape)) { // Se non c'è 2 pagine
			layout = activity.getLayoutInflater().inflate(R.layout.page, container, false);
			isPaginaSola = true;
		} else {
			layout = activity.getLayoutInflater().inflate(R.layout.page, container, false);
		}

		TextView text = (TextView) layout.findViewById(R.id.txtNumeroPagina);
		// Labels are one-based, while page indexes start at 0.
		text.setText(Integer.toString(position + 1));
		
		zoomLayout.task1 = new TaskImg(zoomLayout, 1, true, position);
		if (preLoad) {
			zoomLayout.task1.start();
		}

		zoomLayout.position = position;
		if (isLandScape() && !isPaginaSola) {
			// The second page is added only when its index exists, so a spread never points past
			// the last page.
			if (position + 1 < getRealCount()) {
				zoomLayout.position2 = position + 1;
				text.setText(Integer.toString(position + 1) + " / " + Integer.toString((position + 2)));
				zoomLayout.isSinglePage = false;
				zoomLayout.task2 = new TaskImg(zoomLayout, 2, false, position + 1);
				if (preLoad) {
					zoomLayout.task2.start();
				}
			}
		}

		zoomLayout.setTag(zoomLayout.realPosition);
		zoomLayout.addView(layout);

		container.addView(zoomLayout); // aggiungiamo questo ZoomLayout al viewPager

		return zoomLayout;
	}

	public boolean isLandScape() {
		return isLandScape;
	}

	@Override
	public float getPageWidth(int position) {
		return 1;
	}

	// Destroy the page at the specified position
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		ZoomLayout zoom = (ZoomLayout) object;
		if (zoom != null) {
			// The view is dropped from the static zoomViste list before it is detached and its
			// content cleared.
			zoomViste.remove(zoom);
			if (zoom.getParent() != null) {
				((ViewGroup) zoom.getParent()).removeView(zoom);
			}
			zoom.clear();
			zoom.invalidate();

			System.gc();

		}
	}

	@Override
	public void startUpdate(ViewGroup container) {

	}

	@Override
	public void finishUpdate(ViewGroup container) {

	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	private boolean isFirstPage(int nPagina) {
		return nPagina == 0;
	}

	private boolean isLastPage(int nPagina) {
		return nPagina == getCount();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

}
