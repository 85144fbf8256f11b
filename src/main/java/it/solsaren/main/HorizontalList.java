package it.solsaren.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Horizontal strip of the issues: a scroll view holding one row with a view for every item of
 * the adapter. The items handle their own clicks (see ListIssuesAdapter).
 */
public class HorizontalList extends HorizontalScrollView {

	private LinearLayout container;

	public HorizontalList(Context context) {
		super(context);
		init(context);
	}

	public HorizontalList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HorizontalList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		container.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			container.addView(adapter.getView(i, null, container));
		}
	}
}
