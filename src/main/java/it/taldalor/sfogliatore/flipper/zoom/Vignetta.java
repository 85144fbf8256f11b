/*
 * A WebView that never handles touches itself. The first time it is invalidated with both content
 * sizes known, it turns on the built-in zoom controls and picks an initial scale from the page
 * area held by its Geometria. Set the content sizes, Geometria and ZoomLayout before that
 * invalidate; until then invalidate only redraws.
 */
package it.taldalor.sfogliatore.flipper.zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.sfogliatore.timone.pagine.Geometria;

public class Vignetta extends WebView {

    private ZoomLayout zoomLayout;

    private Geometria geometria;

    private boolean scalato = false;
    private int contentHeight = 0;
    private int contentWidth = 0;

    public boolean resize = false;

    public Vignetta(Context context, AttributeSet attrs) {
        super(context, attrs);
        // WebView.clearCache(true) also deletes the cache files on disk, not only the in-memory
        // cache.
        this.clearCache(true);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves every touch unconsumed, so the event goes back to the parent
        // views and this view never scrolls by touch.
        return false;
    }

    public void setGeometria(Geometria geometria) {
        this.geometria = geometria;
    }

    public void setContentWidth(final int contentWidth) {
        this.contentWidth = contentWidth;
    }

    public void setContentHeight(final int contentHeight) {
        this.contentHeight = contentHeight;
    }

    public void setZoomLayout(ZoomLayout zoomLayout) {
        this.zoomLayout = zoomLayout;
    }

    @Override
    public void invalidate() {
        // Runs once, only when both sizes are positive; geometria must be non-null here, and
        // zoomLayout must be non-null too when resize is true.
        if (contentHeight > 0 && !scalato && contentWidth > 0) {
            this.getSettings().setBuiltInZoomControls(true);
            if (resize) {
                float scale = 0f;
                // The longer content side is compared with the matching box side times the layout
                // zoom: content 1000x600, box height 500 and zoom 2 give 500*2/1000 = 1.0.
                if (contentHeight > contentWidth) {
                    scale = (float) (geometria.getRealH() * zoomLayout.mScaleFactor) / (float) contentHeight;
                } else {
                    scale = (float) (geometria.getRealW() * zoomLayout.mScaleFactor) / (float) contentWidth;
                }
            } else {
                float scale;
                // The content is fitted to the box height: content 800 high in a box 400 high gives
                // 0.5, and content 200 high gives 2.0.
                if (geometria.getRealH() < contentHeight) {
                    scale = (float) (geometria.getRealH()) / (float) (contentHeight);
                } else {
                    scale = (float) (geometria.getRealH()) / (float) (contentHeight);
                }
                // setInitialScale takes a percentage, and the cast truncates, so 0.456 becomes 45.
                this.setInitialScale((int) (scale * 100));
            }
            // the initial scale is applied only once
            scalato = true;
        }
        super.invalidate();
    }

}
