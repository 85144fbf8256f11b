/*
 * Fills the issue grid of Edicola from maps with the keys issue_desc, testata, issue and edizione.
 * Edicola passes urlCover only for the back issues and elimina only for the archive. So each
 * adapter shows either covers or delete buttons.
 */
package it.solsaren.arretrati;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import it.taldalor.taldalor.utility.VolleyHandler;
import it.solsaren.R;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Numeri di un'edizione, come li danno DBArchivio.getIssue e DBArretrati.getIssue: la copertina
 * (solo con urlCover, i segnaposto @testata @issue @edizione) e la descrizione; con elimina, il
 * bottone che lo toglie (il numero e' il tag del bottone).
 */
public class NumeriAdapter extends BaseAdapter {

	private LinkedList<HashMap<String, String>> numeri;

	private String urlCover;

	private View.OnClickListener elimina;

	public NumeriAdapter(LinkedList<HashMap<String, String>> numeri, String urlCover, View.OnClickListener elimina) {
		this.numeri = numeri;
		this.urlCover = urlCover;
		this.elimina = elimina;
	}

	@Override
	public int getCount() {
		return numeri.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return numeri.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position; the clicked issue is read with getItem.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep their views. Cover and button visibility is only ever set to VISIBLE,
		// which works because urlCover and elimina are fixed for the whole adapter, so every row
		// takes the same branches.
		if (convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_edicola_numero_item, null);
		HashMap<String, String> numero = getItem(position);

		((TextView) convertView.findViewById(R.id.text_numero)).setText(Html.fromHtml(numero.get("issue_desc")));

		if (urlCover != null) {
			NetworkImageView cover = (NetworkImageView) convertView.findViewById(R.id.img_numero_cover);
			cover.setVisibility(View.VISIBLE);
			// Example: with "base/@testata/@issue/@edizione.jpg" and testata NAZ, issue 20,
			// edizione ROMA, the image URL becomes "base/NAZ/20/ROMA.jpg".
			cover.setImageUrl(urlCover.replace("@testata", numero.get("testata")).replace("@issue", numero.get("issue"))
					.replace("@edizione", numero.get("edizione")), VolleyHandler.getImageLoader(parent.getContext()));
		}

		if (elimina != null) {
			View btn_elimina = convertView.findViewById(R.id.btn_elimina_numero);
			btn_elimina.setVisibility(View.VISIBLE);
			// One listener serves every row, so the map in the tag tells it which issue to delete.
			btn_elimina.setTag(numero);
			btn_elimina.setOnClickListener(elimina);
		}
		return convertView;
	}
}
