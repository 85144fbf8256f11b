/*
 * Renders zoomed patch bitmaps off the UI thread for one page, or for two facing pages at position
 * and position + 1. The bitmaps go into the static ZoomLayout.patch and patch2 fields, and then
 * MESSAGE_INVALIDATE is sent through the ZoomHandler. interrupt marks the task cancelled, so a run
 * in progress skips its retries, does not restore intImg1 and intImg2, and sends no message.
 */
package it.taldalor.sfogliatore.flipper.zoom;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Message;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.flipper.ZoomLayout;

public class GetPatch extends Thread implements Runnable {
	private boolean interrupted = false;
	public boolean running;

	private Rect rect, img, img2, tempImg1, tempImg2, rect2;
	private float mScaleFactor;
	private ZoomLayout zoomlayout;
	private int position;
	private ZoomHandler zoomhandler;

	/**
	 * This is the single-page form: rect2 stays null, so only patch is rendered and intImg2 ends
	 * up null.
	 */
	public GetPatch(Rect rect, Rect img, float mScaleFactor, ZoomLayout zm, int position, ZoomHandler handler,int imageOF) {
		this.rect = rect;
		this.img = img;
		this.mScaleFactor = mScaleFactor;
		this.position = position;
		this.zoomlayout = zm;
		this.zoomhandler = handler;
	}
	
	public GetPatch(Rect rect, Rect img, Rect rect2, Rect img2, float mScaleFactor, ZoomLayout zm, int position, ZoomHandler handler,int imageOF,Rect tempintImg1, Rect tempintImg2) {
		this.rect = rect;
		this.img = img;
		this.rect2 = rect2;
		this.img2 = img2;
		this.mScaleFactor = mScaleFactor;
		this.position = position;
		this.zoomlayout = zm;
		this.zoomhandler = handler;
		this.tempImg1 = tempintImg1;
		this.tempImg2 = tempintImg2;

	}

	@Override
	public void run() {
		try {
			Bitmap b = null;
			running = true;
			if (rect != null) {
				
				System.currentTimeMillis();
				b = Sfogliatore.timone.pagine.get(position).getBitmap(rect,mScaleFactor, img);
				// A null bitmap recycles the previous patch and, unless the task is cancelled,
				// asks the page once more with the same arguments.
				if (b != null) {
					
					ZoomLayout.patch = b;
				} else {
					if (ZoomLayout.patch != null) {

						ZoomLayout.patch.recycle();
					}
					if (!interrupted)
					{
						ZoomLayout.patch = Sfogliatore.timone.pagine.get(position).getBitmap(rect,mScaleFactor, img);
						
					}
						
				}
				
				// intImg1 is cleared once its patch is updated and is set again from tempImg1 only
				// when the run completes without being cancelled.
				zoomlayout.intImg1 = null;
			}
			if (rect2 != null) {
				
				b = Sfogliatore.timone.pagine.get(position + 1).getBitmap(rect2,mScaleFactor, img2);
				if (b != null) {
					ZoomLayout.patch2 = b;
				} else {
					if (ZoomLayout.patch2 != null) 
					{
						ZoomLayout.patch2.recycle();
					}
					if (!interrupted) {
						ZoomLayout.patch2 = Sfogliatore.timone.pagine.get(position + 1).getBitmap(rect2,mScaleFactor, img2);

					}
				}

				zoomlayout.intImg2 = null;
			}

			if (!interrupted) {
				zoomlayout.intImg1 = tempImg1;
				zoomlayout.intImg2 = tempImg2;				
				Message msg = Message.obtain();
				msg.what = ZoomHandler.MESSAGE_INVALIDATE;
				zoomhandler.sendMessage(msg);

			}
			this.running = false;

		} catch (Exception e) {
		}

	}

	@Override
	public void interrupt() {
		super.interrupt();
		// run checks this flag between rendering steps, not inside getBitmap.
		this.interrupted = true;

	}
}
