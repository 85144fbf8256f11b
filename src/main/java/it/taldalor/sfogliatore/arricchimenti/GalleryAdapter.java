/*
 * Adapter for the thumbnail strip. Each row is a network image loaded through the shared Volley
 * image loader, and the row whose position equals the selected index gets a colored background.
 * Gallery changes the index with setSelected and must call notifyDataSetChanged for the change to
 * appear.
 */
package it.taldalor.sfogliatore.arricchimenti;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.NetworkImageView;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.timone.arricchimenti.ArricchimentoFoto;
import it.taldalor.sfogliatore.utility.VolleyHandler;

import java.util.LinkedList;

public class GalleryAdapter extends BaseAdapter {
	private LinkedList<ArricchimentoFoto.Foto> immagini;
	/**
	 * Starts at 0, so the first thumbnail is highlighted before any selection is made.
	 */
	private int selected = 0;
	
	public GalleryAdapter(LinkedList<ArricchimentoFoto.Foto> immagini){
		this.immagini = immagini;
	}
	
	@Override
	public int getCount() {
		return immagini.size();
	}

	@Override
	public Object getItem(int position) {
		return immagini.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setSelected(int position){
		selected = position;
	}

	@Override
	public View getView(int position, View covertView, ViewGroup parent) {
		View view = covertView;
		// Recycled rows already carry a TagHolder, so only new rows are inflated and tagged.
		if(view == null){
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_arricchimento_gallery_item, null);
			TagHolder holder = new TagHolder();
			holder.networkImageView = (NetworkImageView) view.findViewById(R.id.gallery_item);
			view.setTag(holder);
		}
		
		ArricchimentoFoto.Foto foto = (ArricchimentoFoto.Foto) getItem(position);
		TagHolder holder = (TagHolder) view.getTag();
		// The url is set on every bind, so a recycled view switches to this position's photo.
		holder.networkImageView.setImageUrl(foto.getUrl(), VolleyHandler.getImageLoader(parent.getContext()));
		// The background is set in both branches so that a recycled view that was highlighted
		// before gets cleared.
		if(position == selected)
			holder.networkImageView.setBackgroundColor(Color.parseColor("#b8fa04"));
		else
			holder.networkImageView.setBackgroundColor(0x00000000);
		return view;
	}
	
	private class TagHolder{
		private NetworkImageView networkImageView;
	}

}
