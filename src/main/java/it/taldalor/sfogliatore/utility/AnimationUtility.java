/*
 * Static factories for view animations: alpha fades for highlighting, enabling and disabling, and
 * translate and scale animations with decelerating motion. All but highlight set fill-after, so
 * the view stays drawn in its end state once the animation finishes; none of them change the
 * view's real properties, only how it is drawn.
 */
package it.taldalor.sfogliatore.utility;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtility 
{
	// highlight di una view
	public static void highlight(View view)
	{
		AlphaAnimation highlight = new AlphaAnimation(0.5f,1.0f);
		highlight.setDuration(100);
		highlight.setFillEnabled(true);
		
		// Without fill-after the view goes back to normal drawing after the 100 ms flash from half
		// to full opacity.
		view.startAnimation(highlight);
	}
	
	public static void enable(View view)
	{
		AlphaAnimation highlight = new AlphaAnimation(0.5f,1.0f);
		highlight.setDuration(100);
		highlight.setFillEnabled(true);
		highlight.setFillAfter(true);
		
		view.startAnimation(highlight);
	}	
	
	public static void disable(View view)
	{
		// Fill-after keeps the view drawn at half opacity until another animation replaces it;
		// enable reverses this.
		AlphaAnimation highlight = new AlphaAnimation(1.0f,0.5f);
		highlight.setDuration(100);
		highlight.setFillEnabled(true);
		highlight.setFillAfter(true);
		
		view.startAnimation(highlight);
	}	

	public static Animation getFadeOutAnimation()
	{
		Animation fadeOut = new AlphaAnimation(1f, 0f);
	
	    fadeOut.setInterpolator(new AccelerateInterpolator());
	    fadeOut.setStartOffset(0);
	    fadeOut.setFillBefore(true);
	    fadeOut.setFillAfter(true);
	    fadeOut.setDuration(200);
	    
	    return fadeOut;
	}
		
	public static Animation getFadeInAnimation()
	{
		Animation fadeIn = new AlphaAnimation(0f, 1f);
	
		fadeIn.setFillBefore(true);
		fadeIn.setFillAfter(true);
		
		fadeIn.setInterpolator(new DecelerateInterpolator());  
		fadeIn.setDuration(200);  
	
	    return fadeIn;
	}
	
    public static Animation moveOutBottom()
	{
		// Values are fractions of the view's own size: here Y goes from 0 to 1, sliding the view
		// down by its full height.
		return getTranslate(0,0,0,1f);
	}
	
	public static Animation moveInBottom()
	{
		return getTranslate(0,0,1f,0);
	}	
    
	public static Animation moveoutTop()
	{
		return getTranslate(0,0,0,-1f);
	}
	
	public static Animation moveInTop()
	{
		return getTranslate(0,0,-1f,0);
	}	

	public static Animation moveOutRight()
	{
		return getTranslate(0,1f,0,0);
	}
	
	public static Animation moveInRight()
	{
		return getTranslate(1f,0,0,0);
	}	
	
	public static Animation moveOutLeft()
	{
		return getTranslate(0,-1f,0,0);
	}
	
	public static Animation moveInLeft()
	{
		return getTranslate(-1f,0,0,0);
	}	

    public static Animation getTranslate(float fromX, float toX, float fromY, float toY)
	{
		// All four coordinates use RELATIVE_TO_SELF, so 1f is one full width or height of the
		// animated view and 0 is its laid-out position.
		TranslateAnimation moveInTop = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF,fromY, Animation.RELATIVE_TO_SELF,toY  );
		
	    moveInTop.setInterpolator(new DecelerateInterpolator());
	    moveInTop.setDuration(500);
	    moveInTop.setFillAfter(true);

	    return moveInTop;
	}	
	
	public static Animation getScaleAnimation(float scaleX, float scaleY, float pivotX,float pivotY)
	{
		// The six-argument ScaleAnimation constructor treats the pivot as absolute pixel
		// coordinates within the view; scaling always starts from normal size.
		Animation ScaleAnimation = new ScaleAnimation(1f,scaleX,1f,scaleY,pivotX,pivotY);
		
		ScaleAnimation.setInterpolator(new DecelerateInterpolator());
		ScaleAnimation.setDuration(500);
		ScaleAnimation.setFillAfter(true);

		return ScaleAnimation;
	
	}
	
	
	public static Animation getTranslateAnimation (float toX, float toY)
	{
		
		// Start offsets are absolute 1 and 2 pixels, and toX, toY are pixel offsets from the
		// laid-out position.
		Animation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 1f ,Animation.ABSOLUTE, toX, Animation.ABSOLUTE, 2f, Animation.ABSOLUTE, toY);
		
		translateAnimation.setDuration(500);
		translateAnimation.setFillAfter(true);
		
		return translateAnimation;
			
	}
	
	public static Animation moveToX (float toX)
	{
		// X starts one view width to the right and ends at toX pixels; Y stays fixed at one view
		// height below the laid-out position for the whole animation.
		TranslateAnimation moveInTop = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.ABSOLUTE, toX, Animation.RELATIVE_TO_SELF,1f, Animation.RELATIVE_TO_SELF,1f  );
		
	    moveInTop.setInterpolator(new DecelerateInterpolator());
	    moveInTop.setDuration(500);
	    moveInTop.setFillAfter(true);
		
	    return moveInTop;
		
	}
		
}
