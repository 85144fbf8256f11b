/*
 * List adapter that shows one text row per section title, in the iteration order of the map it is
 * given. ListaSezioni passes a LinkedHashMap sorted by page key, so row i matches the key that
 * getPaginaSezione returns for i.
 */
package it.taldalor.sfogliatore.flipper.sezioni;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.taldalor.flipper.R;

import java.util.HashMap;

public class SezioniAdapter extends BaseAdapter {
	
	private HashMap<Integer, String> lista_sezioni;

	@Override
	public int getCount() {
		return lista_sezioni.size();
	}

	@Override
	public Object getItem(int i) {
		// Finds the i-th title by walking the keys in iteration order; an index past the end
		// returns null.
		int p = 0;
		for (Integer key : lista_sezioni.keySet()) {
			if (i == p) {
				return lista_sezioni.get(key);
			}
			p++;
		}
		return null;
	}

	@Override
	public long getItemId(int i) {
		// The id is the row index, not the page key.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		
		// A recycled row is reused as is; only a new row is inflated, with no parent.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
			view = inflater.inflate(R.layout.activity_sfogliatore_thumbnails_sezioni, null);
		}
		final String sezione = (String) getItem(i);
		final TextView textView = (TextView) view.findViewById(R.id.text_sezione);
		textView.setText(sezione);
		return view;
	}
	
	public SezioniAdapter(HashMap<Integer, String> lista_sezioni) {
		this.lista_sezioni = lista_sezioni;
	}
	
}
