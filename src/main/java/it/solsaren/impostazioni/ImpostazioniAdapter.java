package it.solsaren.impostazioni;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Menu of the settings screen: one title per row, the selected row is highlighted.
 * The row layout must have a TextView as its root.
 */
public class ImpostazioniAdapter extends ArrayAdapter<String> {

	private int selected = 0;

	public ImpostazioniAdapter(Context context, int resource) {
		super(context, resource);
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// le righe sono riciclate, quindi il colore va impostato sempre
		if (position == selected) {
			view.setBackgroundColor(Color.parseColor("#cecece"));
		} else {
			view.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		return view;
	}
}
