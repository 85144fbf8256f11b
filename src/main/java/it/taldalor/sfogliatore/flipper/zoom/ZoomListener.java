/*
 * Turns pinch, double-tap, single-tap and scroll gestures on a ZoomLayout into changes of its zoom
 * factor and of the shared centre ZoomLayout.gx/gy, and opens articles for tapped page areas.
 * Screen points become page points through getRealX/getRealY, using the static clip bounds and the
 * layout's zoom. Pinch and scroll change the view only while ZoomLayout.selezionata is null;
 * vaiAGeometria and deselezionaGeometria set and clear that selection and animate toward or away
 * from it. Animations run on Timer or plain threads that write the layout's fields directly, and
 * CustViewPager paging is switched on when the zoom drops back and off when zooming in.
 */
package it.taldalor.sfogliatore.flipper.zoom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import it.taldalor.Config;
import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.articolo.ArticoloDigitale;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.flipper.sfogliatore.CustViewPager;
import it.taldalor.sfogliatore.flipper.sfogliatore.GalleryChangePage;
import it.taldalor.sfogliatore.timone.arricchimenti.Arrichimento;
import it.taldalor.sfogliatore.timone.pagine.Geometria;
import it.solsaren.android.track.AsyTrack;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ZoomListener
        implements ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    private static final String TAG = "ZoomListener";
    private ZoomLayout zoomlayout;
    /**
     * Set when a pinch begins with nothing selected; while true, onScale pans the centre toward
     * endPoint.
     */
    private boolean moveC = false;
    /**
     * Pinch focus in page coordinates, clamped into the shown page images.
     */
    Point endPoint;
    Point dPoint;
    /**
     * True from the first onScale whose detector factor differs from the stored zoom until
     * onScaleEnd.
     */
    private boolean scaling = false;
    /**
     * When non-null, it is removed from its parent during deselezionaGeometria.
     */
    private View containerWebview;
    public static Thread animazioneGeometria;
    int offSetY;

    public ZoomListener(ZoomLayout zoomLayout) {
        this.zoomlayout = zoomLayout;
    }




    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {

        // Only an unselected page prepares a pan: the focus is mapped to page coordinates and a
        // clamped copy becomes the target.
        if (ZoomLayout.selezionata == null) {
            Point p = new Point();
            p.x = getRealX(detector.getFocusX());
            p.y = getRealY(detector.getFocusY());

            endPoint = new Point(p);
            // x is held between the left of the first image and the right of the second image in
            // two-page layouts, or of the first otherwise; y stays within the first image.
            endPoint.x = Math.max(Math.min(endPoint.x, this.zoomlayout.img2 == null ? this.zoomlayout.img1.right :
                    this.zoomlayout.img2.right), this.zoomlayout.img1.left);
            endPoint.y = Math.max(Math.min(endPoint.y, this.zoomlayout.img1.bottom), this.zoomlayout.img1.top);
            // The raw focus, the current centre and the clamped target are appended to punti,
            // which onScaleEnd replaces with an empty Vector.
            zoomlayout.punti.add(p);
            Point centro = new Point();
            centro.x = (int) ZoomLayout.gx;
            centro.y = (int) ZoomLayout.gy;
            zoomlayout.punti.add(centro);
            zoomlayout.punti.add(endPoint);
            dPoint = new Point();
            moveC = true;
        }


        return true;
    }

    @Override
    public boolean onScale(final ScaleGestureDetector detector) {
        if (detector.getScaleFactor() != zoomlayout.mScaleFactor) {
            scaling = true;
        }
        if (ZoomLayout.selezionata == null) {
            // The detector factor is relative to the previous event, so it is multiplied in and
            // then clamped to MIN_ZOOM..getMAX_ZOOM(): zoom 2 with factor 1.1 gives 2.2.
            zoomlayout.mScaleFactor *= detector.getScaleFactor();
            zoomlayout.mScaleFactor = Math.max(Math.min(zoomlayout.mScaleFactor, ZoomLayout.getMAX_ZOOM()), zoomlayout.MIN_ZOOM);


            if (zoomlayout.mScaleFactor < ZoomLayout.getMAX_ZOOM() && moveC) {
                // Each event moves the centre a fifth of the way to endPoint, divided by the zoom,
                // using integer division: endPoint.x 600, gx 100 and zoom 2 give a dPoint.x of
                // 100, so gx becomes 150. At maximum zoom the pan stops.
                dPoint.x = (int) (endPoint.x - ZoomLayout.gx) / 5;
                dPoint.y = (int) (endPoint.y - ZoomLayout.gy) / 5;

                ZoomLayout.gx += dPoint.x / zoomlayout.mScaleFactor;
                ZoomLayout.gy += dPoint.y / zoomlayout.mScaleFactor;
            }
            // Swiping to another page is allowed only below zoom 1.1.
            if (zoomlayout.mScaleFactor < 1.1) {
                CustViewPager.impostaAbilitato(true);
            } else {
                CustViewPager.impostaAbilitato(false);
            }


        }


        return true;

    }

    @Override
    public void onScaleEnd(final ScaleGestureDetector detector) {
        scaling = false;
        // Drops the points gathered during the gesture and marks the layout as dragged.
        zoomlayout.punti = new Vector<Point>();
        zoomlayout.mdrag = true;

    }


    @Override
    public boolean onDoubleTapEvent(final MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {

        // Raw screen coordinates are used, so the tap maps to the same page point wherever the
        // view sits.
        int x = getRealX(e.getRawX());
        int y = getRealY(e.getRawY());
        zoomlayout.punti.add(new Point(x,y));



        // A hit reported by Arrichimento.checkClick wins. Otherwise the tapped page is searched
        // first, then, in two-page layouts, the facing page at position2; false is returned when
        // no article is opened.
        if (!Arrichimento.checkClick(x, y, zoomlayout)) {
            Geometria g = Sfogliatore.timone.pagine.get(zoomlayout.position).CercaGeometria(getRealX(e.getRawX()), getRealY(e.getRawY()), zoomlayout);
            if (g != null) {
                return apriArticolo(zoomlayout.activity, g,zoomlayout.position);
            } else {
                if (!zoomlayout.isSinglePage) { // controllo anche la facciata successiva
                    Geometria g1 = Sfogliatore.timone.pagine.get(zoomlayout.position2).CercaGeometria(getRealX(e.getRawX()), getRealY(e.getRawY()), zoomlayout);
                    if (g1 != null) {
                        return apriArticolo(zoomlayout.activity, g1,zoomlayout.position2);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Screen-to-page mapping: clip left plus x divided by zoom; clip left 200, zoom 2 and x 300
     * give 350. getRealY does the same with the clip top.
     */
    public int getRealX(float x) {
        return (int) (ZoomLayout.mClipBound.left + x / zoomlayout.mScaleFactor);
    }

    public int getRealY(float y) {
        return (int) (ZoomLayout.mClipBound.top + y / zoomlayout.mScaleFactor);
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        //Metodo non utilizzato.
        return false;
    }

    @Override
    public void onShowPress(final MotionEvent e) {
        //Metodo non utilizzato.
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        // The centre jumps to the tapped point, clamped into the page images, before the animation
        // direction is chosen.
        Point endPoint = new Point();
        endPoint.x = getRealX(e.getRawX());
        endPoint.y = getRealY(e.getRawY());
        ZoomLayout.gx = Math.max(Math.min(endPoint.x, this.zoomlayout.img2 == null ? this.zoomlayout.img1.right
                : this.zoomlayout.img2.right), this.zoomlayout.img1.left);
        ZoomLayout.gy = Math.max(Math.min(endPoint.y, this.zoomlayout.img1.bottom), this.zoomlayout.img1.top);

        Log.d(TAG, "ZOOM MINIMO: " + zoomlayout.MIN_ZOOM);


        // Exact float comparison: only a layout sitting exactly at MIN_ZOOM zooms in, and any
        // other factor zooms out.
        if (zoomlayout.mScaleFactor == zoomlayout.MIN_ZOOM) {
            Timer t = new Timer();
            t.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Adds a tenth of the maximum every 20 ms until reaching half of it, and can
                    // pass it: with maximum 4 and a start of 1, the steps are 1.4, 1.8, 2.2.
                    while (zoomlayout.mScaleFactor < ZoomLayout.getMAX_ZOOM() / 2f) {
                        zoomlayout.mScaleFactor = zoomlayout.mScaleFactor + ZoomLayout.getMAX_ZOOM() / 10f;
                        zoomlayout.refresh();
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    zoomlayout.refresh();
                    zoomlayout.RefreshImmagine();
                    CustViewPager.impostaAbilitato(false);

                }

            }, 0);
        } else {
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Steps down by a tenth of MIN_ZOOM every 10 ms. The last step can fall below
                    // the minimum, so the factor is then set to it exactly.
                    while (zoomlayout.mScaleFactor > zoomlayout.MIN_ZOOM) {
                        zoomlayout.mScaleFactor = zoomlayout.mScaleFactor - zoomlayout.MIN_ZOOM / 10f;
                        zoomlayout.refresh();
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    zoomlayout.mScaleFactor = zoomlayout.MIN_ZOOM;
                    ZoomLayout.gx = zoomlayout.centro.x;
                    // Vertical centre is the layout centre moved down by half the first image's
                    // height, less its top and bottom offsets.
                    ZoomLayout.gy = (zoomlayout.centro.y) + (zoomlayout.img1.height() - zoomlayout.offset_bottom_Y - zoomlayout.offset_y) / 2;
                    zoomlayout.refresh();
                    zoomlayout.RefreshImmagine();
                    CustViewPager.impostaAbilitato(true);

                }
            }, 0);
        }
        return false;
    }




//	-----------------------

    private void svuotaGeometria() {
        // Clears both static selection fields together, so no stale selection is left behind.
        if (ZoomLayout.selezionata != null) {
            ZoomLayout.bSelezionata = null;
            ZoomLayout.selezionata = null;
        }
    }

    private void setSelected(final Geometria g) {
        ZoomLayout.selezionata = g;
    }

    /**
     * Clears the selection and re-enables the layout and paging. It then detaches containerWebview
     * and asks the neighbouring layouts to redraw through postInvalidate, which works from any
     * thread. Last it animates the zoom to 1 and returns false only if that wait was interrupted.
     */
    public boolean deselezionaGeometria() {
        svuotaGeometria();
        ZoomLayout.enable(zoomlayout.activity, true);
        CustViewPager.impostaAbilitato(true);
        // At the first or last page a neighbour lookup can return null, hence the checks below.
        ZoomLayout nextzoom = GalleryChangePage.findZoomlayout(zoomlayout.realPosition + 1);
        ZoomLayout prevzoom = GalleryChangePage.findZoomlayout(zoomlayout.realPosition - 1);
        if (containerWebview != null) {
            ((ViewGroup) containerWebview.getParent()).removeView(containerWebview);
            containerWebview = null;
        }
        if(nextzoom !=null)
            nextzoom.postInvalidate();
        if(prevzoom !=null)
            prevzoom.postInvalidate();
        return zooma((float) 1);
    }

    /**
     * Moves mScaleFactor toward 1 in 100 equal steps 2 ms apart on a new thread; from 3 each step
     * is -0.02. The calling thread polls every 100 ms until that thread ends. An interrupt stops
     * only the waiting, not the animation, and yields false.
     */
    private boolean zooma(final float zoom) {
        boolean ret = true;
        Thread threadZoom = new Thread() {
            public void run() {
                double passo = (1 - zoomlayout.mScaleFactor) / 100;
                for (int i = 0; i < 100; i++) {
                    zoomlayout.mScaleFactor += passo;
                    zoomlayout.refresh();
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        threadZoom.start();

        while (threadZoom.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                ret = false;
                break;
            }
        }

        return ret;
    }

    /**
     * Full-page areas are skipped. For any other area the selection is replaced, the layout is
     * disabled, and rX, rY and zoom are animated over 20 steps 35 ms apart toward a view framing
     * the area.
     */
    private void vaiAGeometria(final Geometria g, final boolean animazione) {
        if (!g.isFullpage()) {
            svuotaGeometria();
            int xIniziale = (int) zoomlayout.rX;
            int yIniziale = (int) zoomlayout.rY;
            float zoomIniziale = zoomlayout.mScaleFactor;
            setSelected(g);
            ZoomLayout.enable(zoomlayout.activity, false);
            ZoomLayout.gx = 0;
            ZoomLayout.gy = 0;
            float xFinale;
            float yFinale;
            float zoomFinale;
            // Called before scaleY and scaleFactor are read from the same Geometria.
            g.getScaleFactor();
            boolean larghscale = g.scaleY;
            zoomFinale = g.scaleFactor;

            // Half of the free screen space around the scaled area, with 50 px of height held
            // back. Screen width 1080 and an area 400 wide at zoom 2 give an offsetX of 140, so
            // xFinale is the area x minus 70.
            float offsetX = (Sfogliatore.screenWidth - (g.getRealW() * zoomFinale)) / 2;
            float offsetY = (Sfogliatore.screenHeight - 50 - (g.getRealH() * zoomFinale)) / 2;
            xFinale = g.getRealX() - offsetX / 2;
            yFinale = g.getRealY() - offsetY / 2;
            // Below zoom 1.5, and when scaleY is false, the y target is multiplied by the area's x
            // value.
            if (zoomFinale < 1.5 && !larghscale) {
                yFinale = (float) (yFinale * g.getX());

            }
            float xPassoCalc = ((Math.abs(xFinale) - Math.abs(xIniziale)) / 20);
            float yPassoCalc = ((Math.abs(yFinale) - Math.abs(yIniziale)) / 20);
            // Zoom step is a twentieth of the gap and is made negative when zooming out: from 1 to
            // 3 it is 0.1, and from 3 to 1 it is -0.1.
            float zoomPassoCalc = ((Math.abs(Math.abs(zoomFinale) - Math.abs(zoomIniziale))) / 20);
            if (!(zoomIniziale < zoomFinale)) {
                zoomPassoCalc = -zoomPassoCalc;
            }
            if (!(xFinale < xIniziale)) {
                xPassoCalc = -xPassoCalc;
            }
            if (!(yFinale < yIniziale)) {
                yPassoCalc = -yPassoCalc;
            }
            final float tX = xPassoCalc;
            final float tY = yPassoCalc;
            final float tS = zoomPassoCalc;

            new Thread() {

                public void run() {
                    // postInvalidate is needed because this loop runs off the UI thread; after a
                    // further 500 ms the page image is refreshed.
                    for (int i = 0; i < 20; i++) {
                        zoomlayout.rX += tX;
                        zoomlayout.rY += tY;
                        zoomlayout.mScaleFactor += tS;
                        zoomlayout.postInvalidate();
                        try {
                            Thread.sleep(35);
                        } catch (InterruptedException e) {
                        }


                    }

                    try {

                        Thread.sleep(500);

                    } catch (InterruptedException e) {

                    }

                    zoomlayout.RefreshImmagine();

                }
            }.start();
            // Paging is turned off at once, while the animation thread is still running.
            CustViewPager.impostaAbilitato(false);


        }
    }

    /**
     * With a selection, this takes the area on page nPagina whose article id is the selected id
     * plus one ("7" after "6"). Without one, it takes the first area on that page with an empty
     * article id. Returns whether an area was found; parseInt throws NumberFormatException for a
     * non-numeric selected id.
     */
    public boolean vaiAProssimaGeometria(ZoomLayout selectedZoom, int nPagina) {
        boolean trovata = false;
        zoomlayout.refresh();
        for (Geometria g : selectedZoom.geometrie) {
            if (ZoomLayout.selezionata != null) {
                if (g.getArt_id().equals(String.valueOf(Integer.parseInt(ZoomLayout.selezionata.getArt_id()) + 1)) && g.getnPagina() == nPagina) {
                    vaiAGeometria(g, true);
                    trovata = true;
                    break;
                }
            } else {
                if (g.getArt_id().equals("") && g.getnPagina() == nPagina) {
                    vaiAGeometria(g, false);
                    trovata = true;
                    break;
                }
            }
        }
        return trovata;
    }

    /**
     * Static, so callers without a listener can use it. It opens ArticoloDigitale only for an area
     * with an article, and only while articles are enabled for the current testata. The extras
     * carry the article, the 1-based page (index 4 becomes "5"), and section and edition details
     * from Timone. An AsyTrack article event is sent before the activity starts.
     */
    public static boolean apriArticolo(Activity activity, Geometria g, int nPagina) {
        if (g != null && g.getArticolo() != null && !Config.disabilitaArticoli(Timone.testata)) {
            Intent intent = new Intent(activity, ArticoloDigitale.class);
            intent.putExtra("articolo", g.getArticolo());
            intent.putExtra("pagina", String.valueOf(nPagina + 1));
            intent.putExtra("sezione", Sfogliatore.timone.pagine.get(nPagina).getSezione());
            intent.putExtra("edizione", Timone.edizione);
            intent.putExtra("testata", Timone.testata);
            intent.putExtra("issue", Timone.issue);
            intent.putExtra("desc_edizione", Timone.descrEdizione);
            intent.putExtra("desc_issue", Timone.descrIssue);
            intent.putExtra("desc_testata", Timone.descTestata);
            AsyTrack.getInstance(activity).executeTrack(
                    AsyTrack.ARTICOLO_EV,
                    Sfogliatore.timone.pagine.get(nPagina).getSezione(),
                    Timone.issue + "_" + Timone.edizione,
                    String.valueOf(nPagina + 1),
                    g.getArt_id(),
                    Timone.userID);
            activity.startActivity(intent);
            return true;
        }
        return false;
    }


    /**
     * With no article found the zoom is reset and the image refreshed after 500 ms.
     */
    public void clearGeometrie(boolean trovata) {

        // Setting the zoom to 1 first gives zooma a zero step, so deselection changes nothing
        // visible and blocks only for its 100 short sleeps.
        if (!trovata) {
            zoomlayout.mScaleFactor = 1f;
            deselezionaGeometria();
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(500);

                    } catch (InterruptedException e) {
                    }
                    zoomlayout.RefreshImmagine();
                }
            }.start();
        }
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(final MotionEvent e) {
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {
        // Panning needs a zoom other than MIN_ZOOM and no selection; returning true then consumes
        // the scroll.
        if (zoomlayout.MIN_ZOOM != zoomlayout.mScaleFactor && ZoomLayout.selezionata == null) {
            if (ZoomLayout.selezionata == null) {
                if (!zoomlayout.isScrolling) {
                    zoomlayout.isScrolling = true;
                }
                double xPassoCalc = 0;
                double yPassoCalc = 0;
                // Finger distance is divided by two thirds of the zoom: at zoom 3 a 30 px drag
                // moves the centre 15 page units.
                xPassoCalc = distanceX / (zoomlayout.mScaleFactor / 1.5);
                yPassoCalc = distanceY / (zoomlayout.mScaleFactor / 1.5);

                // Page edges shifted by this step; top and bottom are pulled inward by the
                // layout's offsets.
                double bottomBound = zoomlayout.img1.bottom - yPassoCalc - zoomlayout.offset_bottom_Y;
                double topBound = zoomlayout.img1.top - yPassoCalc + zoomlayout.offset_y;
                double leftBound = zoomlayout.img1.left - xPassoCalc;
                double rightBound = (zoomlayout.img2 != null ? zoomlayout.img2.right : zoomlayout.img1.right) - xPassoCalc;


                // Each axis moves only while the clip edge facing the direction of travel has not
                // yet reached the page edge; a blocked axis stays put while the other may still
                // move.
                if ((ZoomLayout.mClipBound.bottom >= bottomBound && yPassoCalc >= 0) || (ZoomLayout.mClipBound.top <= topBound && yPassoCalc <= 0)) {

                } else {
                    ZoomLayout.gy += yPassoCalc;
                }
                if ((ZoomLayout.mClipBound.left <= leftBound && xPassoCalc <= 0) || (ZoomLayout.mClipBound.right >= rightBound && xPassoCalc >= 0)) {

                } else {
                    ZoomLayout.gx += xPassoCalc;
                }


            }
            return true;
        }

        return false;
    }
}
