/*
 * Turns touches on the page forward and back buttons into page changes. A fade animation runs on
 * every touch event, but the page moves only on ACTION_UP, and only while ZoomLayout.abilitato()
 * allows it. Forward moves by +1, back by -1.
 */
package it.taldalor.sfogliatore.flipper.bottoni;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.flipper.ZoomLayout;

public class ListenerUI implements View.OnTouchListener {

	
	public static final int BOTTONE_AVANTI		= 1;
	public static final int BOTTONE_INDIETRO	= 2;
	
	private int action 		= -1;
	
	public ListenerUI(int action) {
		this.action=action;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event ) {
		
		Animation anim_click= AnimationUtils.loadAnimation(v.getContext(), R.anim.abc_fade_out);
		v.startAnimation(anim_click);
		
		if(event.getAction() == MotionEvent.ACTION_UP){
			
			if (this.action == BOTTONE_AVANTI){
				if (ZoomLayout.abilitato()){
					Sfogliatore.CambioBottoni(1);
				}
			}else if (this.action == BOTTONE_INDIETRO){
				if (ZoomLayout.abilitato()){
					Sfogliatore.CambioBottoni(-1);
				}
			}
		} 
		// Returning true consumes every event, so the view keeps receiving the rest of the gesture
		// up to ACTION_UP.
		return true;
	}
		
}
