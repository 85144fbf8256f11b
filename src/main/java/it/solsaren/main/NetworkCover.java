/*
 * A Volley NetworkImageView that hides a separate placeholder view once a real bitmap is set. Main
 * shows the placeholder before each cover load.
 */
package it.solsaren.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;

public class NetworkCover extends NetworkImageView {

	private View placeholder;

	public NetworkCover(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPlaceholder(View placeholder) {
		this.placeholder = placeholder;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// A null bitmap leaves the placeholder visible, as does a missing placeholder reference.
		if (bm != null && placeholder != null)
			placeholder.setVisibility(View.GONE);
		super.setImageBitmap(bm);
	}

}
