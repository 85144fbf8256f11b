/*
 * Turns a map of integer keys to section titles into a list of text rows, one per entry. Row n is
 * the nth key in the map's iteration order, so rows appear in whatever order the supplied map
 * iterates.
 */
package it.taldalor.sfogliatore.flipper.thumbnail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.taldalor.flipper.R;

import java.util.HashMap;

public class SezioniAdapter extends BaseAdapter {
	private HashMap<Integer, String> lista_sezioni;

	public SezioniAdapter(HashMap<Integer, String> lista_sezioni) {
		this.lista_sezioni = lista_sezioni;
	}

	@Override
	public int getCount() {
		return lista_sezioni.size();
	};

	/**
	 * Walks the keys in iteration order and returns the title at index position. For example, keys
	 * iterated as 1, 5, 12 give position 1 the title of key 5. An index past the end returns null.
	 */
	@Override
	public Object getItem(int position) {
		int p = 0;
		for (Object obj : lista_sezioni.keySet()) {
			if (position == p)
				return lista_sezioni.get(obj);
			p++;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.activity_sfogliatore_thumbnails_sezioni, null);
		}
		String sezione = (String) getItem(position);
		TextView textView = (TextView) convertView.findViewById(R.id.text_sezione);
		textView.setText(sezione);

		return convertView;
	}
}
