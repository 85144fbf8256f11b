/*
 * ViewPager whose swipe handling can be switched off for every instance through one static flag,
 * and which feeds its page number to a GalleryChangePage listener. setActivity must run before
 * setPage, setTime or setCurrentItem, because those calls use the listener that setActivity
 * creates.
 */
package it.taldalor.sfogliatore.flipper.sfogliatore;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustViewPager extends ViewPager {

	/**
	 * Static, so it is shared by all pagers. The one-argument constructor resets it to true, while
	 * the XML constructor leaves it unchanged.
	 */
	private static boolean enabled = true;
	private GalleryChangePage changePageL;

	public CustViewPager(Context context) {
		super(context);
		enabled = true;
	}
	
	@Override
	public void setAdapter(final PagerAdapter adapter) {
		if (adapter != null)
			adapter.notifyDataSetChanged();
		super.setAdapter(adapter);
	}

	public static void impostaAbilitato(boolean nAbilita) {
		enabled = nAbilita;
	}

	public static boolean getAbilitato() {
		return enabled;
	}

	public void setActivity(Activity activity) {
		changePageL = new GalleryChangePage(activity);
		setOnPageChangeListener(changePageL);

		// Keeps one page on each side of the current one alive.
		setOffscreenPageLimit(1);
	}
	
	public void setPage(int nPagina) {
		changePageL.setnPagina(nPagina);
	}
	
	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
		// Keeps the listener's page number in step with programmatic moves, so the idle-state
		// callback acts on this item.
		changePageL.setnPagina(item);
	}

	public CustViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			// When disabled, touches reach neither ViewPager's interception nor its touch
			// handling, so swipes are ignored. Exceptions from the superclass are printed and
			// count as not intercepted.
			if (enabled)
				return super.onInterceptTouchEvent(event);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (enabled) {
			return super.onTouchEvent(event);
		} 
		return false;
	}
	
	@Override
	protected void onDetachedFromWindow() {
	
	        super.onDetachedFromWindow();
	
	}

	public void setTime(long currentTimeMillis) {
		// Passes the time on to the listener, which compares it with the clock on each page
		// selection.
		changePageL.setcurrentTime(currentTimeMillis);
		
	}

}
