// Stand-in for the sephiroth HListView library: a horizontal list of an adapter's rows.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Shows the rows of a ListAdapter side by side, scrolled horizontally. Rows are recycled: each
 * cell passes its previous row back to the adapter as convertView.
 */
public class HListView extends RecyclerView {

	public HListView(Context context) {
		this(context, null);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
	}

	public void setAdapter(final ListAdapter adapter) {
		setAdapter(new Adapter<ViewHolder>() {
			@Override
			public int getItemCount() {
				return adapter.getCount();
			}

			@Override
			public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				FrameLayout cell = new FrameLayout(parent.getContext());
				cell.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				return new ViewHolder(cell) {
				};
			}

			@Override
			public void onBindViewHolder(ViewHolder holder, int position) {
				FrameLayout cell = (FrameLayout) holder.itemView;
				View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
				View row = adapter.getView(position, old, cell);
				if (row != old) {
					cell.removeAllViews();
					cell.addView(row);
				}
			}
		});
	}
}
