package it.taldalor.sfogliatore.timone.pagine;

import android.graphics.Rect;

import java.io.Serializable;

/**
 * Rettangolo che puo' viaggiare negli intent: android.graphics.Rect non e' Serializable, quindi
 * si tengono solo le coordinate. getRect() restituisce null finche' non e' stato impostato.
 */
public class SerializableRect implements Serializable {

	private boolean impostato = false;
	private int left, top, right, bottom;

	public SerializableRect() {
	}

	public void setmRect(Rect rect) {
		left = rect.left;
		top = rect.top;
		right = rect.right;
		bottom = rect.bottom;
		impostato = true;
	}

	public Rect getRect() {
		if (!impostato)
			return null;
		return new Rect(left, top, right, bottom);
	}
}
