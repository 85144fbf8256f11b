/*
 * Adapter that feeds a list of related articles (Correlato) to a list view. Each row shows the
 * article's image, loaded through Volley's NetworkImageView, and its HTML-formatted title. Rows
 * are recycled through a TagHolder stored as the view tag, so views are looked up only when a row
 * is first inflated. The one position set by setSelected gets a translucent dark background.
 */
package it.taldalor.sfogliatore.articolo;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.timone.articoli.Correlato;
import it.taldalor.sfogliatore.utility.VolleyHandler;

import java.util.LinkedList;

public class CorrelatiAdapter extends BaseAdapter {
    /**
     * The list is kept by reference. Changes the caller makes to it show up in getCount and
     * getView once the list view refreshes.
     */
    private LinkedList<Correlato> correlati;
    /**
     * Defaults to 0, so the first row is highlighted until setSelected is called.
     */
    private int selected = 0;

    public CorrelatiAdapter(LinkedList<Correlato> correlati) {
        this.correlati = correlati;
    }

    @Override
    public int getCount() {
        return correlati.size();
    }

    @Override
    public Object getItem(int position) {
        return correlati.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a given item only while the list
        // order doesn't change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater layout_inflater = LayoutInflater.from(parent.getContext());
            convertView = layout_inflater.inflate(R.layout.activity_articolo_digitale_correlato, null);

            TagHolder holder = new TagHolder();
            holder.networkImageView = (NetworkImageView) convertView.findViewById(R.id.thumb_correlato);
            holder.text_descrizione = (TextView) convertView.findViewById(R.id.text_correlato);
            convertView.setTag(holder);
        }

        Correlato correlato = (Correlato) getItem(position);

        // A recycled view carries the holder that was attached when it was inflated in the branch
        // above.
        final TagHolder holder = (TagHolder) convertView.getTag();

        holder.networkImageView.setImageUrl(correlato.getImage(), VolleyHandler.getImageLoader(parent.getContext()));
        holder.text_descrizione.setText(Html.fromHtml(correlato.getTitolo()));

        /* Colorazione differente sull'elemento selezionato */

        if(selected == position){
            // #22000000 is black with alpha 0x22, a light shade over the row. The else branch
            // resets recycled rows to transparent; without it, a reused highlighted view would
            // keep its colour.
            convertView.setBackgroundColor(Color.parseColor("#22000000"));
        }
        else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

    /* Impostazione posizione selezionata */

    public void setSelected(int selected) {
        // Only stores the index. Callers need notifyDataSetChanged, or another refresh, for the
        // new highlight to be drawn.
        this.selected = selected;
    }

    /* Contenitore elementi View */

    private class TagHolder {
        private NetworkImageView networkImageView;
        private TextView text_descrizione;
    }
}
