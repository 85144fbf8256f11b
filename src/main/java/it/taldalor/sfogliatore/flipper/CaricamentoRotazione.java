/*
 * Shows and removes a full-window loading overlay by adding the inflated layout to the activity's
 * decor view and later detaching it from its parent. The static field holds only the latest
 * overlay. Each mostra should therefore be followed by nascondi before the next mostra, or the
 * earlier overlay can no longer be removed.
 */
package it.taldalor.sfogliatore.flipper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.taldalor.flipper.R;

public class CaricamentoRotazione {
	private static View mascheraCaricamento;
	
	@SuppressLint("InflateParams")
	public static void mostra(Activity activity) {
		LayoutInflater inflater = activity.getLayoutInflater(); 
		ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView();
		mascheraCaricamento = inflater.inflate(R.layout.activity_sfogliatore_caricamento_rotazione, viewGroup, false);
		viewGroup.addView(mascheraCaricamento);
	}

	public static void nascondi() {
		try {
			if(CaricamentoRotazione.mascheraCaricamento != null && CaricamentoRotazione.mascheraCaricamento.getParent() != null) {
				((ViewGroup) CaricamentoRotazione.mascheraCaricamento.getParent()).removeView(mascheraCaricamento);	
			}
		} catch (Exception ex) { }
	}

}
