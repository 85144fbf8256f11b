/*
 * Pager adapter for the large gallery images. Each page inflates its own view and starts loading
 * the photo through the Volley image loader, with no view reuse. The returned view itself is the
 * page key, which isViewFromObject compares by identity.
 */
package it.taldalor.sfogliatore.arricchimenti;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.timone.arricchimenti.ArricchimentoFoto;
import it.taldalor.sfogliatore.utility.VolleyHandler;

import java.util.LinkedList;

public class GalleryAdapterTop extends PagerAdapter {
	private LinkedList<ArricchimentoFoto.Foto> immagini;
	
	public GalleryAdapterTop(LinkedList<ArricchimentoFoto.Foto> immagini){
		this.immagini = immagini;
	}
	
	@Override
	public int getCount() {
		return immagini.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	/**
	 * Inflates with no parent, then adds the view to the container itself; the returned view is
	 * the object later passed to destroyItem.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view_gallery = LayoutInflater.from(container.getContext()).inflate(R.layout.activity_arricchimento_gallery_item_top, null);
		ArricchimentoFoto.Foto foto = immagini.get(position);
		NetworkImageView networkImageView = (NetworkImageView) view_gallery.findViewById(R.id.gallery_item);
		networkImageView.setImageUrl(foto.getUrl(), VolleyHandler.getImageLoader(container.getContext()));
		container.addView(view_gallery);
		return view_gallery;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the page view that instantiateItem created for this position.
		container.removeView((View)object);
	}

}
