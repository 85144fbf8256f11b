/*
 * Backs a list of editions (Edizione) with one text row per item, giving header entries a dark
 * background and drawing the row at the selected index in bold and underlined. The index is set
 * from outside with setSelected and read back through getItemSelected.
 */
package it.solsaren.arretrati;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.solsaren.R;
import it.solsaren.models.Edizione;

import java.util.LinkedList;

public class ListaEdizioniAdapter extends BaseAdapter {
	private LinkedList<Edizione> edizioni;
	/**
	 * Starts at index 1, not 0; any value is accepted, and getItemSelected caps it to the last
	 * index.
	 */
	private int selected = 1;

	public ListaEdizioniAdapter(LinkedList<Edizione> edizioni) {
		this.edizioni = edizioni;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public Edizione getItemSelected() {
		Edizione item = null;
		try {
			// Capping keeps an out-of-range selection on the last item, e.g. selected 5 with 3
			// items reads index 2; with an empty list the index becomes -1, the list throws, and
			// null is returned.
			item = (Edizione) getItem(Math.min(selected, getCount() - 1));
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
		return item;
	}

	@Override
	public int getCount() {
		return edizioni.size();
	}

	@Override
	public Object getItem(int i) {
		return edizioni.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call rather than reusing convertView, so each row's style
		// is set from scratch below.
		TextView text_view = (TextView) LayoutInflater.from(parent.getContext()).inflate(
				R.layout.activity_arretrati_edizione_item, null);
		Edizione edizione = (Edizione) getItem(position);
		text_view.setText(edizione.getDescrizione());

		if (edizione.isHeader()) {
			text_view.setBackgroundColor(Color.parseColor("#373737"));
		} else {
			text_view.setBackgroundColor(Color.TRANSPARENT);
		}

		if (selected == position) {
			text_view.setTypeface(null, Typeface.BOLD);
			text_view.setPaintFlags(text_view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} else {
			text_view.setTypeface(null, Typeface.NORMAL);
			text_view.setPaintFlags(text_view.getPaintFlags());
		}

		return text_view;
	}
}
