/*
 * Supplies the rows of the edition list for one issue. Each row shows one edition's HTML
 * description and, under it, the same issue description passed to the constructor. Row views are
 * recycled through a ViewHolder kept in the view's tag.
 */
package it.solsaren.main;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.solsaren.R;
import it.solsaren.models.Edizione;

import java.util.ArrayList;

public class EdizioniAdapter extends BaseAdapter {

	private ArrayList<Edizione> edizioni;
	private String issue_desc;

	public EdizioniAdapter(ArrayList<Edizione> edizioni, String issue_desc) {
		this.edizioni = edizioni;
		this.issue_desc=issue_desc;
	}

	/**
	 * Caches the two text views on the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	private class ViewHolder {
		public TextView text_nome_edizione;

		public TextView text_descrizione_edizione;
	}

	@Override
	public int getCount() {
		return edizioni.size();
	}

	@Override
	public Object getItem(int position) {
		return edizioni.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position, since editions carry no id here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.activity_edicola_edizione_item, null);
			ViewHolder holder = new ViewHolder();
			holder.text_descrizione_edizione = (TextView) convertView
					.findViewById(R.id.text_descrizione_edizione);
			holder.text_nome_edizione = (TextView) convertView
					.findViewById(R.id.text_nome_edizione);
			convertView.setTag(holder);
		}
		Edizione edizione = (Edizione) getItem(position);
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		holder.text_nome_edizione.setText(Html.fromHtml(edizione.getDescrizione()));
		// Every row gets the same issue description, because only one string is passed in.
		holder.text_descrizione_edizione.setText(Html.fromHtml(issue_desc));

		// Selection lets a marquee-ellipsized TextView scroll; whether it does depends on the
		// layout.
		holder.text_descrizione_edizione.setSelected(true);
		return convertView;
	}

}
