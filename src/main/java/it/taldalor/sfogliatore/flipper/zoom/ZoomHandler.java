/*
 * A Handler that redraws its ZoomLayout on the handler's own thread when a message's what equals
 * MESSAGE_INVALIDATE; other messages only reach the default handling.
 */
package it.taldalor.sfogliatore.flipper.zoom;

import android.os.Handler;
import android.os.Message;

import it.taldalor.sfogliatore.flipper.ZoomLayout;

public class ZoomHandler extends Handler{

    public static final int MESSAGE_INVALIDATE = -1;
    private ZoomLayout zoomLayout;

    public ZoomHandler(ZoomLayout zoomLayout){
        this.zoomLayout = zoomLayout;
    }

    @Override
    public void handleMessage(final Message msg) {
        super.handleMessage(msg);
        if(msg.what == MESSAGE_INVALIDATE){
            zoomLayout.invalidate();
        }
    }

}
