package it.taldalor.sfogliatore.flipper.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.timone.pagine.Pagina;

import java.util.ArrayList;

/*
 * Gestisce la lista delle immagini (thumbnail)	
 */
public class ThumbnailAdapter extends BaseAdapter {

	private ArrayList<Pagina> pagine;
	/**
	 * Zero-based position of the highlighted page.
	 */
	private int selected_page = 0;
	/**
	 * -1 matches no position, so no bookmark icon is shown.
	 */
	private int bookmark_page = -1;
	
	public ThumbnailAdapter(ArrayList<Pagina> pagine) {
		this.pagine = pagine;
	}
	
	/*
	 * Setta il numero della pagina corrente
	 */
	public void setSelected_page(int selected_page){
		this.selected_page = selected_page;
	}
	public void setBookmark_page(int bookmark_page){
		this.bookmark_page = bookmark_page;
	}
	
	
	/*
	 * Restituisce la dimensione della lista
	 */
	@Override
	public int getCount() {
		return pagine.size();
	}
	
	
	/*
	 * Restituisce l'elemento di una determinare posizione
	 */

	@Override
	public Object getItem(int position) {
		// The modulo keeps any position inside the list, so an index past the end wraps to the
		// start; an empty list throws here.
		return pagine.get(position % pagine.size());
	}

	/*
	 * Restituisce la posizione di un elemento
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	
	/*
	 * Crea la view per ogni pagina
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TagHolder tagholder = null;

		// Even and odd positions use different layouts, so a recycled row is only reused when its
		// stored parity matches this position.
		if (convertView == null || ((TagHolder)convertView.getTag()).orientation != (position%2)) {

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			/*
			 * Le pagine si prendono in ordine pari e dispari e si costruisce in base a quella 
			 */
			if ((position%2) == 0) {
				// Even positions take the right-hand layout and odd positions the left-hand one.
				convertView = inflater.inflate(R.layout.activity_sfogliatore_thumbnail_right, null);

			} else {
				convertView = inflater.inflate(R.layout.activity_sfogliatore_thumbnail_left, null);
			}

			tagholder = new TagHolder();
			tagholder.imageView = (ImageView) convertView.findViewById(R.id.thumbnail_image);
			tagholder.textView = (TextView) convertView.findViewById(R.id.thumbnail_text);
			tagholder.imagebookmark = (ImageView) convertView.findViewById(R.id.image_bookmark);
			tagholder.orientation = position % 2;
			
			
			convertView.setTag(tagholder);
		}
		
		Pagina pagina = (Pagina) getItem(position);

		tagholder = (TagHolder) convertView.getTag();
		tagholder.textView.setText(String.valueOf(pagina.getnPagina()));

		// The preview is decoded from disk on every bind, with no caching; the result is null when
		// the file can't be read.
		Bitmap bmp = BitmapFactory.decodeFile(pagina.pathPreview);
		tagholder.imageView.setImageBitmap(bmp);
		
		/*
		 * Se è la pagina corrente, la si evidenzia
		 */
		if(selected_page == position) {
			tagholder.textView.setBackgroundColor(parent.getResources().getColor(R.color.app_color));
		}
		else {
			tagholder.textView.setBackgroundColor(Color.parseColor("#99000000"));
		}
		
		/*
		 * Se la pagina è bookmarked, mostro l'icona
		 */
		if (position == bookmark_page) {
			tagholder.imagebookmark.setVisibility(View.VISIBLE);
		}else {
			tagholder.imagebookmark.setVisibility(View.GONE);
		}

		return convertView;
	}

	class TagHolder {
		public TextView textView;
		public ImageView imageView;
		public ImageView imagebookmark;
		public int orientation = 0;
	}

}
