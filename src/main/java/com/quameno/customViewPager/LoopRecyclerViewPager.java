/*
 * Wraps any adapter in a LoopAdapter that reports Integer.MAX_VALUE items and folds each position
 * by the real count, so the real adapter creates and binds every view. setAdapter then jumps to a
 * multiple of the real count near the middle, and the base pager centres that page once it is laid
 * out.
 */
package com.quameno.customViewPager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.List;

/**
 * A RecyclerViewPager that wraps around: the adapter is repeated endlessly and the pager starts
 * in the middle, with the first item centred, so it scrolls both ways. Adapter positions are
 * handed to the real adapter folded into its range; a view holder's own adapter position is not.
 */
public class LoopRecyclerViewPager extends RecyclerViewPager {

	public LoopRecyclerViewPager(Context context) {
		super(context);
	}

	public LoopRecyclerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoopRecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(Adapter adapter) {
		LoopAdapter loopAdapter = adapter == null ? null : new LoopAdapter(adapter);
		super.setAdapter(loopAdapter);
		// An empty real adapter is skipped, since the modulo below would divide by zero.
		if (loopAdapter != null && loopAdapter.getRealCount() > 0) {
			int middle = Integer.MAX_VALUE / 2;
			// With 5 real items, middle is 1073741823 and 1073741823 % 5 is 3, so the pager jumps
			// to 1073741820, which folds to item 0.
			scrollToPosition(middle - middle % loopAdapter.getRealCount());
		}
	}

	private static class LoopAdapter extends Adapter<ViewHolder> {
		private final Adapter<ViewHolder> mReal;

		@SuppressWarnings("unchecked")
		LoopAdapter(Adapter adapter) {
			mReal = adapter;
			// getItemId folds the position, so every repeat of one real item reports that item's
			// id.
			setHasStableIds(adapter.hasStableIds());
			// A change in the real adapter is passed on as a full change, since one real position
			// stands for countless loop positions that no ranged notify could name.
			mReal.registerAdapterDataObserver(new AdapterDataObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onItemRangeChanged(int positionStart, int itemCount) {
					notifyDataSetChanged();
				}

				@Override
				public void onItemRangeInserted(int positionStart, int itemCount) {
					notifyDataSetChanged();
				}

				@Override
				public void onItemRangeRemoved(int positionStart, int itemCount) {
					notifyDataSetChanged();
				}

				@Override
				public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
					notifyDataSetChanged();
				}
			});
		}

		int getRealCount() {
			return mReal.getItemCount();
		}

		@Override
		public int getItemCount() {
			// Zero for an empty real adapter, so no position is ever folded by a count of zero.
			return getRealCount() == 0 ? 0 : Integer.MAX_VALUE;
		}

		@Override
		public int getItemViewType(int position) {
			return mReal.getItemViewType(position % getRealCount());
		}

		@Override
		public long getItemId(int position) {
			return mReal.getItemId(position % getRealCount());
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return mReal.onCreateViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			mReal.onBindViewHolder(holder, position % getRealCount());
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
			mReal.onBindViewHolder(holder, position % getRealCount(), payloads);
		}
	}
}
