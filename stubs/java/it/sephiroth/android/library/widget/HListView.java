// Stand-in for the HListView library (it.sephiroth.android.library.widget) HListView: a horizontal list
// showing every view of its adapter in one row (rebuilt when the adapter's data change) and reporting
// item clicks with (parent, view, position, id).
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HListView extends AdapterView<ListAdapter> {

	private final LinearLayout riga;
	private ListAdapter adapter;
	private Drawable selector;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			riempi();
		}

		@Override
		public void onInvalidated() {
			riempi();
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		riga = new LinearLayout(context);
		riga.setOrientation(LinearLayout.HORIZONTAL);
		addView(riga, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		riempi();
	}

	/** The selector is drawn over each item (seen when an item is pressed). */
	public void setSelector(int resID) {
		selector = getContext().getResources().getDrawable(resID, getContext().getTheme());
		riempi();
	}

	/** Scrolls at once so that the item at position starts at the left edge. */
	public void setSelectionInt(int position) {
		View item = riga.getChildAt(position);
		if (item != null)
			scrollTo(item.getLeft(), 0);
	}

	public void smoothScrollToPosition(int position) {
		View item = riga.getChildAt(position);
		if (item != null)
			smoothScrollTo(item.getLeft(), 0);
	}

	private void riempi() {
		riga.removeAllViews();
		if (adapter == null)
			return;
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View item = adapter.getView(position, null, riga);
			if (selector != null && selector.getConstantState() != null)
				item.setForeground(selector.getConstantState().newDrawable());
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null)
						onItemClickListener.onItemClick(HListView.this, v, position, adapter.getItemId(position));
				}
			});
			riga.addView(item);
		}
	}
}
