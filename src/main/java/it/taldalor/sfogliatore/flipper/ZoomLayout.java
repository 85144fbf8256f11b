/*
 * Shows one page, or two pages side by side, as bitmaps and lets the user zoom and pan them.
 * Touches feed a scale detector and a gesture detector that both report to one ZoomListener.
 * dispatchDraw scales the canvas by mScaleFactor about gx/gy, shifts it by rX/rY, and records the
 * visible area in mClipBound. When a drag ends, RefreshImmagine crops that area against the page
 * rectangles and, above 1.5x zoom, starts a GetPatch thread; drawOnTop lays the static patch
 * bitmaps over intImg1/intImg2. calcolaDimensioni must run once the view and first bitmap have
 * sizes, since it builds the rectangles, crop offsets, geometries and ad containers the rest
 * relies on.
 */
package it.taldalor.sfogliatore.flipper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.taldalor.Config;
import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.arricchimenti.ArricchimentoADV;
import it.taldalor.sfogliatore.flipper.adapters.TaskImg;
import it.taldalor.sfogliatore.flipper.bookmark.Bookmark;
import it.taldalor.sfogliatore.flipper.sfogliatore.CustViewPager;
import it.taldalor.sfogliatore.flipper.zoom.ADVWebViewContainer;
import it.taldalor.sfogliatore.flipper.zoom.GetPatch;
import it.taldalor.sfogliatore.flipper.zoom.ZoomHandler;
import it.taldalor.sfogliatore.flipper.zoom.ZoomListener;
import it.taldalor.sfogliatore.timone.arricchimenti.Arrichimento;
import it.taldalor.sfogliatore.timone.pagine.Geometria;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

@SuppressLint("ViewConstructor") @TargetApi(11)
public class ZoomLayout extends RelativeLayout {
	/**
	 * When true, drawBottom also paints the points, the geometry rectangles and the focus point
	 * over the page.
	 */
	public static boolean 
	GDEBUG=false;
	/**
	 * Zoom ceilings per orientation; getMAX_ZOOM picks one from the adapter's orientation.
	 */
	static float 
	MAX_ZOOM_LANDSCAPE=8,
	MAX_ZOOM_PORTRAIT=7;
	public float MIN_ZOOM=1;
	/**
	 * Zoom focus in view coordinates, used as the pivot of canvas.scale. It is static, so every
	 * ZoomLayout shares one focus, and calcolaDimensioni resets it only for the layout showing the
	 * current page.
	 */
	public static float gx=0;
	public static float gy=0;
	public ZoomListener listener; 
	public float last_gx,last_gy,last_scalefactor,last_rx,last_ry; //IL GESTURE POINT 1
	/**
	 * Current zoom state: scale factor plus the translation applied after scaling.
	 */
	public float mScaleFactor = 1,rX=0,rY=0;
	/**
	 * Top-left of page one, the top-middle where page two starts, and the top-right of the shown
	 * pages, all at the same y.
	 */
	public Point origine,centro,fine;
	/**
	 * img1/img2 are the page rectangles in unscaled view coordinates; intImg1/intImg2 are where
	 * patches are drawn; realBounds is the union of the visible page parts from the last
	 * RefreshImmagine.
	 */
	public Rect img1,img2,rectView,intImg1,intImg2,realBounds;
	/**
	 * Static switch shared by all instances; while false, onTouchEvent ignores gestures and waits
	 * for a finger lift to call enable.
	 */
	public static boolean handleGesture =true;
	/**
	 * Pager enabled state saved by disable and restored by enable(…, false).
	 */
	private static boolean ultimoStato = true;
	private ScaleGestureDetector mDetector;
	private GestureDetector mDoubleTapDetector;
	public static Bitmap bSelezionata;
	private ZoomHandler zoomHandler = new ZoomHandler(this);
	public Bitmap bPagina1,bPagina2;
	public Sfogliatore activity;
	public boolean mdrag=false,isScrolling=false;
	boolean mZoom=false;
	private static Paint paint=new Paint(); static {paint.setColor(Color.argb(0xff, 0xff, 0x00, 0x00));}
	private Paint black_paint=  new Paint(); 
	private static Paint pColor;static {pColor=new Paint();	pColor.setColor(Color.argb(0xff, 0xff, 0x00, 0x00)); pColor.setTextSize(10);}
	public Vector<Point> punti;
	public Vector<Geometria> geometrie;
	public int larghezzaPagina,altezzaPagina,position=0,position2=0,realPosition=0,offset_y,offset_bottom_Y;  
	/**
	 * While non-null, onTouchEvent still feeds the detectors but skips the patch refresh and
	 * invalidate.
	 */
	public static Geometria selezionata;
	public boolean isSinglePage=true;
	public static boolean abilitaAnimazioni=false;
	private GetPatch getPatch1;
	private GetPatch getPatch2;
	/**
	 * High-resolution crops drawn over the pages; static, so recycling them in one instance
	 * removes them from every instance.
	 */
	public static Bitmap patch,patch2;
	public TaskImg task1,task2;
	private ZoomLayout zoomlayout=this;
	public ImageView imgView1, imgView2; 
	public Bookmark bookmark;
	/**
	 * Picks the zoom ceiling for the current orientation: 8 in landscape, 7 in portrait.
	 */
	public static float getMAX_ZOOM(){
		return Sfogliatore.adapter.isLandScape()?MAX_ZOOM_LANDSCAPE:MAX_ZOOM_PORTRAIT;
	}
	/**
	 * Ad containers keyed by 1-based page number, so each page gets at most one.
	 */
	private HashMap<Integer, ADVWebViewContainer> advs = new HashMap<Integer, ADVWebViewContainer>();
	@SuppressLint("NewApi")
	public ZoomLayout(Context context,Sfogliatore activity){
		super(context);
		black_paint.setColor(getResources().getColor(R.color.background_sfoglio));
		this.activity=activity;
		// Without this, the view group skips drawing, and the children and page bitmaps would not
		// appear.
		this.setWillNotDraw(false);	//DEVE ESSERE FALSE PER FAR DISEGNARE IL VIEWGROUP E I SUOI CHILDREN (ALTRIM. NON DISEGNA I CHILDREN)
		mClipBound = new Rect();  
		listener=new ZoomListener(this);
		mDetector = new ScaleGestureDetector(context,listener);		
		// Quick scale is switched off on API 19 and later, so a double tap followed by a drag does
		// not also start a scale gesture.
		if (Build.VERSION.SDK_INT >= 19) 	mDetector.setQuickScaleEnabled(false);
		mDoubleTapDetector = new GestureDetector(context,listener);
		realBounds=new Rect();
		rectView= new Rect();
		punti = new Vector<Point>();
		geometrie=new Vector<Geometria>();
		bookmark=new Bookmark(activity);
	}
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	/**
	 * Consumes every event. A pointer lift or the end of a scroll sets mdrag, so the patch is
	 * recomputed for the new visible area once the detectors have processed the event.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		if(handleGesture){
			// Before calcolaDimensioni has built img1, events are swallowed and none reach the
			// detectors.
			if (img1 == null ) return true;
			switch (ev.getActionMasked()) {
			// Falls through into ACTION_UP on purpose, so lifting any finger of a pinch marks the
			// gesture as finished.
			case MotionEvent.ACTION_POINTER_UP:
				mdrag = true;
			case MotionEvent.ACTION_UP:
				if(isScrolling){
					isScrolling = false;
					mdrag = true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture skips the detectors, so no zoom change or refresh happens.
				return true;
			}
			mDetector.onTouchEvent(ev);
			mDoubleTapDetector.onTouchEvent(ev);
			if(selezionata==null){ //NON SONO IN MODALITA POPUP
				if(mdrag){ 
					RefreshImmagine();  mdrag=false;		
				}
				invalidate();
			}
		}else {
			// Once gestures are off, the next finger lift turns them back on and restores the
			// pager state saved by disable.
			if(ev.getAction()==MotionEvent.ACTION_UP) enable(activity,false);
		}
		return true;
	}  
	public static boolean abilitato(){return handleGesture;} 
	/**
	 * Must be paired with a later enable: it saves the pager's current state in ultimoStato before
	 * locking the pager, and enable(…, false) restores exactly that state.
	 */
	public static void disable(){
		handleGesture=false;
		ultimoStato=CustViewPager.getAbilitato();
		CustViewPager.impostaAbilitato(false);		
	}
	/**
	 * With over true the pager is forced on and the buttons are refreshed. Otherwise both arrow
	 * buttons are hidden and the pager gets back the state saved by the last disable, or true if
	 * disable never ran.
	 */
	public static void enable(Sfogliatore sfogliatore,boolean over){
		handleGesture=true;
		if(over){
			CustViewPager.impostaAbilitato(over);
			sfogliatore.refreshBottoni();
		}else{
			sfogliatore.toggleVis(R.id.imgAvanti,false,false);
			sfogliatore.toggleVis(R.id.imgIndietro, false,true);
			CustViewPager.impostaAbilitato(ultimoStato);
		}
	}
	public boolean onInterceptTouchEvent(MotionEvent ev){
		return super.onInterceptTouchEvent(ev);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for(int i=0; i<count; i++){
			View v = getChildAt(i);
	        if (v.getVisibility() != View.GONE) {
	            int childLeft; int childTop;
	            LayoutParams params = (LayoutParams) v.getLayoutParams();
	            childLeft = params.leftMargin;
	            childTop = params.topMargin; 
	            v.layout(childLeft, childTop, childLeft + v.getMeasuredWidth(), childTop + v.getMeasuredHeight());
	        }
		}
		
	}          public ViewParent invalidateChildInParent(final int[] location, final Rect dirty ) { return super.invalidateChildInParent( location, dirty ); }
	public static Rect mClipBound;
	
	@Override //TRASLAZIONE ZOOM
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();	
		// Keeps a copy of the last drawn zoom state.
		if(last_rx!=rX || last_ry!=rY || last_gx!=gx || last_gy!=gy ||last_scalefactor!=mScaleFactor){
		last_rx =  rX; last_ry = rY; last_gx =  gx; last_gy = gy; last_scalefactor =  mScaleFactor;} 
		
		// After the scale and the translate, a page point p lands at gx + s·(p + r − gx). Example:
		// s=2, gx=100, rX=0, p=150 gives 200.
		canvas.scale(mScaleFactor, mScaleFactor,gx,gy);    /* SCALO PER TUTTO IL CANVAS IN MODO DA MANTENERE IL FOCUS CENTRALE*/
		canvas.translate(rX, rY);								  /* TRASLO LE COORDINATE DI DISEGNO */ 
		// Taken after the transform, so the clip bounds are the visible area in unscaled page
		// coordinates; RefreshImmagine crops this area to choose what to sharpen.
		mClipBound=canvas.getClipBounds();
		
		boolean risultato = true;
		
		// Pages, patches, enrichments and crop bands are painted before the children, so ad views
		// sit above them; bookmarks and debug marks are painted after, on top of everything.
		if(risultato) drawOnTop(canvas);
		super.dispatchDraw(canvas);
		if(risultato) drawBottom(canvas);
		canvas.restore();
	}
	public void drawBottom(Canvas canvas){
		if(bPagina1!=null && img1!=null){
			// The second page uses index position+1 and slot 2, and each page is flagged when it
			// matches Sfogliatore.BOOKMARK_PAGE.
			bookmark.disegnaBookmark(canvas, origine, fine, isSinglePage, position, 1, position==Sfogliatore.BOOKMARK_PAGE, offset_y);
			if(!isSinglePage) bookmark.disegnaBookmark(canvas, origine, fine, isSinglePage, position+1, 2, (position+1)==Sfogliatore.BOOKMARK_PAGE, offset_y);
		}
		if(GDEBUG){ //DISEGNO PUNTI, GEOMETRIE E GESTURE POINT PER IL DEBUG
			int n=0;
			for(Point punto : punti){
				n++;
				canvas.drawText(n+"\tx"+punto.x+" y"+punto.y, punto.x+10, punto.y, pColor);
				canvas.drawCircle(punto.x, punto.y, 5, paint);
			}
			if(geometrie!=null){
				for(Geometria g : geometrie){
					paint.setColor(Color.BLUE);
					canvas.drawCircle(g.getRealX(), g.getRealY(), 2, paint);
					paint.setColor(Color.argb(100, 0, 255, 0));
					canvas.drawRect(g.getRect(), paint);
					paint.setColor(Color.RED);
					paint.setStrokeWidth(2);
					canvas.drawText("POSIZIONE: "+g.getArt_id(), g.getRect().left, g.getRect().top-10, paint);
					paint.setColor(Color.BLUE);
					canvas.drawText("X: "+g.getRealX()+" Y: "+g.getRealY()+" W: "+(int)(g.getRealW()*mScaleFactor)+" H: "+g.getRealH()*mScaleFactor,
							g.getRect().right-150, g.getRect().top-10, paint);
				}
			}
			paint.setColor(Color.RED);
			canvas.drawText("X: "+(int)gx+" Y: "+(int)gy, gx-50, gy-5, paint);
			paint.setColor(Color.GREEN);
			canvas.drawCircle(gx, gy, 5, paint);
		}
	}
	public void drawOnTop(Canvas canvas){
		// Each bitmap is stretched into its rectangle with filtering, so zooming in past the
		// bitmap's resolution looks blurred until a patch arrives.
		if(bPagina1!=null && img1!=null) canvas.drawBitmap(bPagina1, null, img1, new Paint(Paint.FILTER_BITMAP_FLAG));
		if(bPagina2!=null && img2!=null) canvas.drawBitmap(bPagina2, null, img2, new Paint(Paint.FILTER_BITMAP_FLAG));
		// Any exception while drawing a patch is ignored, so a failed patch leaves the scaled base
		// page visible.
		try {
			if(patch!=null && intImg1!=null && !patch.isRecycled()) canvas.drawBitmap(patch, null, intImg1, new Paint(Paint.FILTER_BITMAP_FLAG));
			if(patch2!=null && intImg2!=null && !patch2.isRecycled()) canvas.drawBitmap(patch2, null, intImg2, new Paint(Paint.FILTER_BITMAP_FLAG));
		} catch (Exception e) {}
		// Enrichments are drawn with 1-based page numbers, anchored at origine for page one and
		// centro for page two, and given the height taken away by the crop.
		if(bPagina1!=null && img1!=null) Arrichimento.disegnaArrichimenti(activity, origine, position+1, canvas, getResources(), offset_bottom_Y-offset_y);
		if(bPagina2!=null && img2!=null) Arrichimento.disegnaArrichimenti(activity, centro, position+2, canvas, getResources(), offset_bottom_Y-offset_y);
		// Only the most recently added ad container is painted, using the visible area and the
		// current scale.
		if(advContainer!=null) advContainer.paint(canvas, mClipBound, mScaleFactor);
		// When the publication crops pages, two bands in the background colour hide the top
		// offset_y and bottom offset_bottom_Y strips, each widened by the vertical margin
		// origine.y.
		if(img1!=null && Config.cropPagine(Timone.testata)){ //COPRO LE FASCE SOPRA E SOTTO LA PAGINA
			canvas.drawRect(0, 0, fine.x, offset_y+origine.y, black_paint);
			canvas.drawRect(0, canvas.getHeight()-offset_bottom_Y-origine.y, fine.x, getHeight(), black_paint);
		}
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Releases bitmaps and helpers when the view leaves the window.
		clear();
	}
	public void clear(){
		mScaleFactor=1;
		// Assumes both image views hold BitmapDrawables; their bitmaps are recycled, so they must
		// not be shown again.
		if(imgView1!=null && imgView1.getDrawable()!=null) ((BitmapDrawable) imgView1.getDrawable()).getBitmap().recycle();
		if(imgView2!=null && imgView2.getDrawable()!=null) ((BitmapDrawable) imgView2.getDrawable()).getBitmap().recycle();
		azzeraImmagini();
		getPatch1=null;
		getPatch2=null;
		// With geometrie null, a later calcolaDimensioni skips all tap-geometry mapping.
		geometrie=null;
		zoomHandler=null;
	}
	/**
	 * Stops any page loader still running before recycling, then posts an invalidate so the
	 * emptied pages are redrawn.
	 */
	public void azzeraImmagini(){
		if (task1!=null && task1.running) {task1.interrupt();}
		if (task2!=null && task2.running) {task2.interrupt();}
		if(bPagina1!=null) {bPagina1.recycle();  bPagina1=null;}
		if(bPagina2!=null) {bPagina2.recycle();  bPagina2=null;}
		if(patch!=null) {patch.recycle();  patch=null;}
		if(patch2!=null) {patch2.recycle();  patch2=null;}
		refresh();
	}
	/**
	 * Page one is always reloaded from position; page two is loaded from position2 only in
	 * double-page mode.
	 */
	public void ricaricaImmagini(){
		if (task1!=null && task1.running) {task1.interrupt();task1=null;}
		if (task2!=null && task2.running) {task2.interrupt();task2=null;}
		azzeraImmagini();
		int differenza =1;
		if(Sfogliatore.CURRENT_PAGE>realPosition){
			differenza=Math.abs(Sfogliatore.CURRENT_PAGE-realPosition);
		}
		boolean run=true;
		task1 = new TaskImg(this, 1,true,position);
		if(run) task1.start();
		if(!isSinglePage){
			task2 = new TaskImg(this, 2,false,position2);
			if(run) task2.start();
		}
	}
	/**
	 * Recomputes the high-resolution overlay for the area left visible by the last draw. Example:
	 * clip (200,300,600,900), img1 (100,0,540,960), origine (100,0) gives tempintImg1
	 * (200,300,540,900) and a page-relative crop (100,300,440,900).
	 */
	public void RefreshImmagine(){
		// Any patch thread still running is interrupted first, so an older crop does not compete
		// with the new one.
		if(getPatch1!=null && getPatch1.isAlive()) getPatch1.interrupt();
		if(getPatch2!=null && getPatch2.isAlive()) getPatch2.interrupt();
		// Copied so later draws that replace mClipBound do not change the area used here.
		rectView=new Rect(mClipBound);		
		Rect tempintImg1 = null,tempintImg2 = null;
		if(img1!=null){tempintImg1=new Rect(); if(!tempintImg1.setIntersect(rectView,img1)) tempintImg1=null;}
		if(img2!=null){tempintImg2=new Rect(); if(!tempintImg2.setIntersect(rectView,img2)) tempintImg2=null;}	
		//setto i rettangoli relativi alle immagini da zoomare
		Rect	tempRectView1=null,tempRectView2=null;
		// Crops are made relative to each page's own top-left (origine for page one, centro for
		// page two), matching coordinates inside that page's bitmap.
		if(tempintImg1!=null) {tempRectView1=new Rect(tempintImg1); tempRectView1.offset(-origine.x, -origine.y);}
		if(!isSinglePage &&tempintImg2!=null){tempRectView2=new Rect(tempintImg2); tempRectView2.offset(-centro.x, -centro.y);}		
		//CALCOLO IL RETTANGOLO INTERO DA PASSARE AL REALBOUND (MAPPA)
		if(tempintImg1!=null&& tempintImg2!=null ){
			realBounds=new Rect(tempintImg1);
			realBounds.union(tempintImg2);
		}else if(tempintImg1!=null){
			realBounds=new Rect(tempintImg1);
		}else if(tempintImg2!=null){
			realBounds=new Rect(tempintImg2);
		}
		// Patches are built only above 1.5x zoom; at 1.4x, for example, any patches are recycled
		// and the filtered base bitmaps are shown alone.
		if(mScaleFactor>1.5){ //CALCOLO LA PARTE DI IMMAGINE DA ZOOMARE QUANDO SONO ALMENO OLTRE IL 50%
			getPatch1 = new GetPatch(tempRectView1,img1,tempRectView2,img2,mScaleFactor,this,position,zoomHandler,1,tempintImg1,tempintImg2);
			getPatch1.start();
		}else{
			if(patch!=null)  {patch.recycle();  patch=null;}
			if(patch2!=null) {patch2.recycle(); patch2=null;}
			refresh();
		}
	}
	public void refresh(){
		// Goes through runOnUiThread so it can be called from loader threads; invalidate itself
		// must run on the UI thread.
		activity.runOnUiThread(new Runnable() {public void run() { zoomlayout.invalidate(); }});
	}
	/**
	 * Stops loaders and patch threads, drops patches and ads, but keeps the page bitmaps; it calls
	 * invalidate directly, so it must run on the UI thread.
	 */
	public void clearImmagine(){
		if (task1!=null) {if(task1.running) task1.interrupt();task1=null;}
		if (task2!=null) {if(task2.running) task2.interrupt();task2=null;}
		if(getPatch1!=null){ if(getPatch1.running) getPatch1.interrupt(); getPatch1=null;}
		if(getPatch2!=null){ if(getPatch2.running) getPatch2.interrupt(); getPatch2= null;}
		if(patch!=null) {patch.recycle(); patch=null;}
		if(patch2!=null) {patch2.recycle(); patch2=null;}
		removeADV();
		invalidate();
	}
	/**
	 * Like clearImmagine, but it leaves the page loaders and ads alone.
	 */
	public void clearPatch(){
		if(getPatch1!=null){ if(getPatch1.running) getPatch1.interrupt(); getPatch1=null;}
		if(getPatch2!=null){ if(getPatch2.running) getPatch2.interrupt(); getPatch2= null;}
		if(patch!=null) {patch.recycle(); patch=null;}
		if(patch2!=null) {patch2.recycle(); patch2=null;}
		invalidate();
	}
	/**
	 * Measures at once only when the view fits on the display and calcolaDimensioni succeeds;
	 * otherwise it waits for the next layout pass.
	 */
	public void InstanziaGeometrie(){
		try { 
			int larghezza=getWidth();
			int altezza=getHeight();
			if((larghezza>Sfogliatore.display.getWidth() || altezza>Sfogliatore.display.getHeight()) ){
				calcolaTreeview();
			}else{
			if(!calcolaDimensioni())calcolaTreeview();
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	/**
	 * The listener removes itself after its first callback, so calcolaDimensioni runs only once
	 * per call here.
	 */
	public void calcolaTreeview() {
		ViewTreeObserver vto = getViewTreeObserver();
		if(vto.isAlive())vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				calcolaDimensioni();
				@SuppressWarnings("deprecation")
				ViewTreeObserver obs = zoomlayout.getViewTreeObserver(); 
				obs.removeGlobalOnLayoutListener(this);
			}
		});
	}
	/**
	 * Returns false only when no page size is known or the computed top is negative; an exception
	 * part way through is printed and still yields true.
	 */
	public boolean calcolaDimensioni() {
		boolean risultato =false; findViewById(R.id.txtNumeroPagina).setVisibility(View.GONE); 
		try {			
			// Without bPagina1, the page size from the previous run is reused.
			if(bPagina1!=null) {larghezzaPagina=bPagina1.getWidth(); altezzaPagina=bPagina1.getHeight();}
			if(larghezzaPagina==0 || altezzaPagina ==0) return risultato;
			int imgY=0;
			// Fits the page aspect into the view. Example: view 1080x1920, page 1000x1400: fitting
			// the width gives height 1512 and imgY 204. In a 1920x1080 view the height is fitted
			// instead, giving width 771 and imgY 0.
			if (getHeight()> (getWidth()*altezzaPagina/larghezzaPagina)){
				altezzaPagina=getWidth()*altezzaPagina/larghezzaPagina; imgY=(getHeight()-altezzaPagina)/2; larghezzaPagina=getWidth();
			} else { larghezzaPagina=getHeight()*larghezzaPagina/altezzaPagina; altezzaPagina=getHeight(); }
			centro = new Point(getWidth()/2,imgY);
			// In double mode each page gets the full fitted width on either side of centro.
			// Example: centro.x 960, width 771 gives origine.x 189 and fine.x 1731.
			origine = new Point(centro.x-(isSinglePage?larghezzaPagina/2:larghezzaPagina),imgY);
			fine = new Point(centro.x+(isSinglePage?larghezzaPagina/2:larghezzaPagina),imgY);
			if(origine.y<0) return risultato;
			// Added on every run; used only by the debug drawing.
			punti.add(centro); punti.add(fine); punti.add(origine); //INIZIALIZZO IL VETTORE DI PUNTI
			//Se è doppia
			if(!isSinglePage){
				img1 = new Rect(origine.x, origine.y, centro.x, fine.y+altezzaPagina);
				img2 = new Rect(centro.x, centro.y, fine.x, fine.y+altezzaPagina);
			}else img1 = new Rect(origine.x, origine.y, fine.x, fine.y+altezzaPagina);			
			if(img1!=null && Config.cropPagine(Timone.testata)){
				// Crop strips are 2.5% at the top and 5.5% at the bottom. Example: height 1080
				// gives 27 and 59.
				offset_y=(int) (img1.height()*0.025);
				offset_bottom_Y=(int) (img1.height()*0.055);
				if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
					if(getHeight() <= (getWidth()*altezzaPagina/larghezzaPagina)){
						// When the height fills the landscape view, shifting down by half the
						// difference re-centres the uncropped part. Example: (59−27)/2 = 16.
						rY=(offset_bottom_Y-offset_y)/2;	//OFFSET PER LA PARTE SOVRA (OFFSET_Y) e PER LA PARTE SOTTA (OFFSET_Y_BOTTOM)
						float rapporto= (getHeight()/(((float)img1.height())-offset_bottom_Y-offset_y));
					}
				}else{
					MIN_ZOOM=1f;
				}
			}
			// Only the layout showing the current page moves the shared zoom focus, to the centre
			// of the uncropped page area. Example: 0+(1080−59−27)/2 = 497.
			if(realPosition==(Sfogliatore.CURRENT_PAGE)){
				gx=centro.x;
				gy=centro.y+((img1.height()-offset_bottom_Y-offset_y)/2);
			}
			Arrichimento.ridimensionaArricchimenti(activity, position+1, larghezzaPagina, altezzaPagina);
			if(!isSinglePage){
				Arrichimento.ridimensionaArricchimenti(activity, (position+2), larghezzaPagina, altezzaPagina);
			}
			// Geometry x/y/w/h are fractions of the page size, scaled to pixels and offset from
			// the page's top-left to give view-space rectangles for hit testing and debug drawing.
			Sfogliatore.timone.pagine.get(position).LeggiGeometrie();
			if(geometrie!=null){
				for (Geometria g : Sfogliatore.timone.pagine.get(position).geometrie) {
					if(g!=null){
						int x = (int) (g.getX()*larghezzaPagina);
						int y =(int) (g.getY()*altezzaPagina);
						g.setRealX(origine.x+x); 
						g.setRealY(origine.y+y);
						int h = (int) (altezzaPagina*g.getH());
						int w = (int) (larghezzaPagina*g.getW());
						g.setRealW(w);
						g.setRealH(h);
						Rect r = new Rect(g.getRealX(),g.getRealY(),g.getRealX()+g.getRealW(),g.getRealY()+g.getRealH());
						g.setRect(r);
						g.setnPagina(position);
						geometrie.add(g);
					}
				}
				if(!isSinglePage){
					Sfogliatore.timone.pagine.get(position+1).LeggiGeometrie();
					for (Geometria g : Sfogliatore.timone.pagine.get(position+1).geometrie) {
						if(g!=null){
							int x = (int) (g.getX()*larghezzaPagina);
							int y =(int) (g.getY()*altezzaPagina);
							g.setRealX(centro.x+x); 
							g.setRealY(centro.y+y);
							g.setRealW((int) (larghezzaPagina*g.getW()));
							g.setRealH((int) (altezzaPagina*g.getH()));
							Rect r = new Rect(g.getRealX(),g.getRealY(),g.getRealX()+g.getRealW(),g.getRealY()+g.getRealH());
							g.setRect(r);
							g.setnPagina(position+1);
							geometrie.add(g);
						}
					}
				}
			}
			// Ads are attached only on the layout showing the current page.
			if(Sfogliatore.CURRENT_PAGE==realPosition) addADV();
		} catch (Exception e) {e.printStackTrace();}  
		return true;
	}
	/**
	 * Empties each ad container, detaches it from this layout, then forgets them all, so addADV
	 * can create them again.
	 */
	public void removeADV() {
		try {
			Iterator<Integer> keyIterator = advs.keySet().iterator();
	
		    while (keyIterator.hasNext()){
		        Integer real_page = keyIterator.next();
		        advs.get(real_page).removeAllViews();
		        removeView(advs.get(real_page));
		    }
		    advs.clear();
		    advContainer = null;
		}catch (Exception e) {e.printStackTrace();}
	}
	public void addADV() {
		try {
			if(Sfogliatore.timone!=null && Sfogliatore.timone.arricchimentiADV!=null){
				// Page numbers are 1-based. In double mode the second page's ad is shifted by one
				// page width, which puts it at centro.x.
				int real_page=(position+1);
				if(Sfogliatore.timone.arricchimentiADV.get(real_page) != null) addADV(real_page,0);
				if(!isSinglePage && Sfogliatore.timone.arricchimentiADV.get(real_page+1) != null) addADV(real_page+1,larghezzaPagina);
			}
		}catch (Exception e) {e.printStackTrace();}
	}
	private ADVWebViewContainer advContainer;
	@SuppressLint("UseValueOf") private void addADV(int real_page, int offset){
		// Skips pages without ads and pages that already have a container, so repeated calls add
		// no duplicates.
		if(Sfogliatore.timone.arricchimentiADV.get(real_page) == null || advs.get(real_page) != null) return; //PAGINA SENZA ADV O ADV GIÀ PRESENTE
			
		// Only the first ad listed for the page is shown.
		ArricchimentoADV adv = Sfogliatore.timone.arricchimentiADV.get(real_page).get(0);
		if(adv != null){
			advContainer = new ADVWebViewContainer(activity,adv,this);
			// Copied so adding the offset does not move the shared origine point.
			final Point inizio = new Point(origine);
			advContainer.setOnCompletedListener(new ADVWebViewContainer.OnCompleted()
			{
			    @Override public void completed(){ postDelayed(new Runnable() { @Override public void run() {}}, 1000);}
			    
			});
			inizio.x=origine.x+offset;
			advContainer.init(larghezzaPagina, altezzaPagina, offset_y, offset_bottom_Y, inizio);
			addView(advContainer);
		    advs.put(new Integer(real_page), advContainer);
		}
	}
	/**
	 * Drops the static patch references without recycling them and resets the zoom before asking
	 * the activity to turn the page.
	 */
	public void cambiaPagina(int direzione){
		mScaleFactor=1;
		patch=null;
		patch2=null;
		activity.CambiaPagina(direzione);
	}
	public Bitmap getbPagina1() {
		return bPagina1;
	}
	public void setbPagina1(Bitmap bPagina1) {
		// The old bitmap is recycled only when clearing with null; when a new bitmap replaces it,
		// the old one is not recycled here.
		if(bPagina1==null && this.bPagina1!=null) this.bPagina1.recycle();
		this.bPagina1 = bPagina1;
		refresh();
	}
	public Bitmap getbPagina2() {
		return bPagina2;
	}
	public void setbPagina2(Bitmap bPagina2) {
		if(bPagina2==null && this.bPagina2!=null) this.bPagina2.recycle();
		this.bPagina2 = bPagina2;
		refresh();
	}
}
