/*
 * Supplies the rows of the issue menu: an icon loaded through Volley and an HTML label. Disabled
 * issues show an overlay and a ribbon and cannot be clicked. Enabled rows forward clicks, with the
 * issue and its position, to an Issue.OnClickListener. The click field is read at click time, so
 * it may be set after rows are bound.
 */
package it.solsaren.main;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import it.taldalor.taldalor.utility.VolleyHandler;
import it.solsaren.R;
import it.solsaren.models.Issue;

import java.util.ArrayList;

public class ListIssuesAdapter extends BaseAdapter {

	private ArrayList<Issue> issues;

	private Issue.OnClickListener onClickListener;

	public ListIssuesAdapter(ArrayList<Issue> issues) {
		this.issues = issues;
	}

	@Override
	public int getCount() {
		return issues.size();
	}

	@Override
	public Object getItem(int position) {
		return issues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Passing null makes clicks on enabled rows do nothing.
	 */
	public void setOnClickListener(Issue.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.activity_edicola_menu_item, null);
			TagHolder holder = new TagHolder();
			holder.networkImageView=(NetworkImageView) convertView.findViewById(R.id.item_list_image);
			holder.textView=(TextView) convertView.findViewById(R.id.item_list_text);
			holder.ggd_overlay =  (ImageView) convertView.findViewById(R.id.gdd_cover);
			holder.gdd_ribbon =  (ImageView) convertView.findViewById(R.id.gdd_ribbon);
			convertView.setTag(holder);
		}

		TagHolder holder = (TagHolder) convertView.getTag();

		final Issue issue = (Issue) getItem(position);

		// isAbilitato decides both whether the row is clickable and whether the overlay and ribbon
		// are visible.
		if (issue.isAbilitato()) {

			// The listener is set only for enabled issues and cleared for disabled ones, so a
			// recycled row never keeps a listener for its old issue and position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is looked up on each click, so replacing it takes effect on
					// rows that are already bound.
					if (onClickListener != null)
						onClickListener.onClick(issue, v, position);
				}
			});
			holder.ggd_overlay.setVisibility(View.INVISIBLE);
			holder.gdd_ribbon.setVisibility(View.INVISIBLE);
		} else {
			convertView.setOnClickListener(null);
			holder.gdd_ribbon.setVisibility(View.VISIBLE);
			holder.ggd_overlay.setVisibility(View.VISIBLE);
		}
		
		// The image URL is set on every bind, so a recycled row switches to the icon of its new
		// issue.
		holder.networkImageView.setImageUrl(issue.getIcona(),
				VolleyHandler.getImageLoader(parent.getContext()));

		// For testata "ILS" the label is the issue description; for any other testata it is the
		// testata description.
		if (issue.getTestata().equals("ILS"))
			holder.textView.setText(Html.fromHtml(issue.getIssue_descr()));
		else
			holder.textView.setText(Html.fromHtml(issue.getTestata_descr()));
		return convertView;
	}

	/**
	 * Holds the row's four child views in its tag, so they are looked up once per inflated row.
	 */
	private class TagHolder {
		public NetworkImageView networkImageView;

		public TextView textView;
		
		public ImageView ggd_overlay;
		public ImageView gdd_ribbon;
	}

}
