/*
 * Screen that adjusts brightness with a seek bar, applying each change live to its own window and
 * returning the last value to the caller when back is pressed.
 */
package it.taldalor.sfogliatore.flipper.luminosita;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import it.taldalor.flipper.R;

public class Luminosita extends Activity {

	public static final int REQUEST_CODE = 101;
	
	private SeekBar seekBar;
	
	/**
	 * Stays -1 until the user moves the bar, which tells onBackPressed whether there is a value to
	 * return.
	 */
	private float brightness = -1.0f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_luminosita);
		
		seekBar = (SeekBar) findViewById(R.id.seek_luminosita);
		
		float luminosita = getIntent().getFloatExtra("luminosita", -1);
		if (luminosita != -1){
			// Progress is the fraction times 100, so 0.4 shows as 40; it agrees with
			// onProgressChanged only when the bar's max is 100.
			seekBar.setProgress((int)(100 * luminosita));
		}
		
		// Tapping outside the bar closes the screen without setting a result.
		findViewById(R.id.container_brightness).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The listener is attached after the initial setProgress, so restoring the saved value
		// does not trigger a brightness change.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The value is progress divided by the bar's max, for example 40 of 100 gives 0.4.
				brightness = ((float)seekBar.getProgress())/seekBar.getMax();
				setBrightness(Luminosita.this,brightness);
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (brightness != -1){
			Intent result_intent = new Intent();
			result_intent.putExtra("luminosita",brightness);
			setResult(RESULT_OK,result_intent);
		}
		finish();
	}
	
	
	/**
	 * Sets screenBrightness on the given activity's window only, so it does not change the system
	 * setting.
	 */
	public static void setBrightness(Activity act,float val)	{
		   WindowManager.LayoutParams lp = act.getWindow().getAttributes();
		   lp.screenBrightness = val;
		   act.getWindow().setAttributes(lp);
	}
}
