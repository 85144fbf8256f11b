package it.taldalor.sfogliatore.flipper.adapters;

import android.graphics.Bitmap;

import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.timone.pagine.Pagina;

/**
 * Background loader that waits for a page's image and hands the bitmap to the ZoomLayout on the UI
 * thread.
 */
public class TaskImg extends Thread {

	private int nPagina=0;
	
	private boolean fermato=false;
	
	private ZoomLayout zoomlayout;
	private int position=0;
	public boolean running=false; 
	private boolean init;
	
	public TaskImg(ZoomLayout v,int nPagina,boolean init,int position ){
		this.zoomlayout=v;
		this.nPagina=nPagina;
		this.init=init;
		this.position=position;
	}
	
	
	@Override
	public void run() {
		running=true;
		// Does nothing when the page list is missing or position is out of range.
		if (Sfogliatore.timone!=null && Sfogliatore.timone.pagine!=null && Sfogliatore.timone.pagine.size()>position){
			
			/*
			 * se il file immagine della pagina non esiste aspetto a caricore la pagina
			 * potrebbe darsi che il file non non sia ancora pronto e mi troverei con immagini vuote
			 */
			final Pagina p= Sfogliatore.timone.pagine.get(position);
			// Polls every 500 ms until the low-resolution file exists, so no empty image is shown;
			// an interrupt or fermato ends the wait.
			while (!p.esisteLOW() && !fermato){
				try {
					sleep(500);
				} catch (InterruptedException e) {
					break;
				}
			}
			
			/*
			 * recupero immagini
			 */
			
			Bitmap b =null;
			// An OutOfMemoryError is swallowed and the decode is retried every 2 s until it
			// succeeds or the task is stopped.
			while (b ==null && !fermato){
				try{
					b=p.getBitmap();
				}catch (OutOfMemoryError e){
				}
				if (b!=null){ break;}
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					break;
				}
			}
			
			
			/*
			 * se il processo è stato terminato (magari per uscita dalla activity) e la bitmap è settata dovrei ricliclare la bitmnap che non servirà a nessuno
			 */
			if (fermato && b!=null){
				b.recycle();
				b=null;
			}
			final Bitmap img=b;
			if (!fermato && b!=null){
				zoomlayout.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A task stopped meanwhile sets no bitmap.
						if (fermato) return;
						// nPagina picks the slot: 1 or 2, and any other value sets no bitmap.
						if (nPagina == 1){
							zoomlayout.setbPagina1(img);
						}
						if (nPagina == 2){
							zoomlayout.setbPagina2(img);
						}
						if (init){
							zoomlayout.InstanziaGeometrie();
						}
						zoomlayout.refresh();
						// Marks the task done, so a later interrupt does not count it as pending
						// work.
						fermato=true;
					}
				});
			}
		}
		running=false;
	}
	
	@Override
	public void interrupt() {
		zoomlayout.refresh();
		zoomlayout.setbPagina1(null);
		zoomlayout.setbPagina2(null);
		fermato=true;
		super.interrupt();
	}
}
