/*
 * Binds the flat favourites list to the drawer ListView, drawing each item with one shared layout
 * whose header part or row part is shown according to isHeader. The position set through
 * setPreferitoSelected gets a grey background. The setter does not redraw, so callers must notify
 * the adapter or replace it.
 */
package it.solsaren.preferiti;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.solsaren.R;
import it.solsaren.models.Preferito;

import java.util.LinkedList;

public class PreferitiAdapter extends BaseAdapter {

	/**
	 * The caller's list reference itself is kept, so positions here match indexes in Preferiti's
	 * list.
	 */
	private LinkedList<Preferito> preferiti;

	/**
	 * Caches the looked-up child views on each recycled item view, so reuse needs no findViewById.
	 */
	private class TagHolder {
		private View container_header;
		private View container_row;
		private TextView text_header;
		private TextView text_row_titolo;
		private TextView text_row_sottitolo;
	}

	public PreferitiAdapter(LinkedList<Preferito> preferiti) {
		this.preferiti = preferiti;
	}

	@Override
	public int getCount() {
		return preferiti.size();
	}

	@Override
	public Preferito getItem(int position) {
		return preferiti.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Adapter position of the highlighted row; the ListView's own header view is not counted here,
	 * so this equals the list index.
	 */
	private int preferito_selected = 1;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_preferiti_item, null);
			TagHolder holder = new TagHolder();
			holder.container_header = convertView.findViewById(R.id.container_header);
			holder.container_row = convertView.findViewById(R.id.container_row);
			holder.text_header = (TextView) convertView.findViewById(R.id.text_header);
			holder.text_row_sottitolo = (TextView) convertView.findViewById(R.id.text_row_sottotitolo);
			holder.text_row_titolo = (TextView) convertView.findViewById(R.id.text_row_titolo);
			convertView.setTag(holder);
		}

		TagHolder holder = (TagHolder) convertView.getTag();
		Preferito preferito = getItem(position);

		// Both branches set the visibility of both containers, because a recycled view may last
		// have shown the other kind.
		if (preferito.isHeader()) {

			holder.container_row.setVisibility(View.GONE);
			holder.container_header.setVisibility(View.VISIBLE);
			holder.text_header.setText(Html.fromHtml(preferito.getTestata_descrizione() + " " + preferito.getIssue_descrizione() + " "
					+ preferito.getEdizione_descrizione()));
		} else {
			holder.container_row.setVisibility(View.VISIBLE);
			holder.container_header.setVisibility(View.GONE);
			holder.text_row_titolo.setText("Pagina " + preferito.getPagina());
			holder.text_row_sottitolo.setText(Html.fromHtml(preferito.getTitolo()));

			// li coloro in base al fatto che sono selezionati o meno
			if (preferito_selected == position) {
				holder.container_row.setBackgroundColor(Color.parseColor("#cecece"));
			} else {
				holder.container_row.setBackgroundColor(Color.parseColor("#ffffff"));
			}
		}

		return convertView;
	}

	public void setPreferitoSelected(int preferito_selected) {
		this.preferito_selected = preferito_selected;
	}
}
