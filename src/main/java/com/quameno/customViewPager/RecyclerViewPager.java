package com.quameno.customViewPager;

import android.content.Context;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.OverScroller;

/**
 * A horizontal RecyclerView that always settles with one page centred. A drag moves on to the
 * neighbouring page once it passes triggerOffset times the page width; a fling moves one page, or
 * with single page fling off as many pages as its speed carries.
 */
public class RecyclerViewPager extends RecyclerView {

	private float mTriggerOffset = 0.25f;
	private boolean mSinglePageFling = true;
	private int mDragStartPosition = NO_POSITION;
	private boolean mCentreAfterLayout;
	private boolean mSnapping;

	public RecyclerViewPager(Context context) {
		super(context);
	}

	public RecyclerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTriggerOffset(float triggerOffset) {
		mTriggerOffset = triggerOffset;
	}

	public void setSinglePageFling(boolean singlePageFling) {
		mSinglePageFling = singlePageFling;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		super.setAdapter(adapter);
		mCentreAfterLayout = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mCentreAfterLayout && getChildCount() > 0) {
			mCentreAfterLayout = false;
			// the first page starts at the padding edge; move it to the centre once laid out
			post(new Runnable() {
				@Override
				public void run() {
					View child = getCentreChild();
					if (child != null && getScrollState() == SCROLL_STATE_IDLE) {
						scrollBy(getCentreOffset(child), 0);
					}
				}
			});
		}
	}

	@Override
	public boolean fling(int velocityX, int velocityY) {
		View child = getCentreChild();
		if (child == null || Math.abs(velocityX) < getMinFlingVelocity()) {
			return super.fling(velocityX, velocityY);
		}
		int pages = 1;
		if (!mSinglePageFling) {
			OverScroller scroller = new OverScroller(getContext());
			scroller.fling(0, 0, velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
			pages = Math.max(1, Math.round(Math.abs(scroller.getFinalX()) / (float) child.getWidth()));
		}
		int position = getChildAdapterPosition(child) + (velocityX > 0 ? pages : -pages);
		mDragStartPosition = NO_POSITION;
		smoothScrollToCentre(position);
		return true;
	}

	@Override
	public void onScrollStateChanged(int state) {
		super.onScrollStateChanged(state);
		View child = getCentreChild();
		if (child == null) {
			return;
		}
		if (state == SCROLL_STATE_DRAGGING) {
			mSnapping = false;
			if (mDragStartPosition == NO_POSITION) {
				mDragStartPosition = getChildAdapterPosition(child);
			}
		} else if (state == SCROLL_STATE_IDLE && !mSnapping) {
			int offset = getCentreOffset(child);
			int position = getChildAdapterPosition(child);
			if (mDragStartPosition != NO_POSITION && position == mDragStartPosition && offset != 0
					&& Math.abs(offset) > mTriggerOffset * child.getWidth()) {
				// dragged past the trigger: move on in the direction of the drag
				position += offset < 0 ? 1 : -1;
			}
			mDragStartPosition = NO_POSITION;
			if (offset != 0) {
				smoothScrollToCentre(position);
			}
		} else if (state == SCROLL_STATE_IDLE) {
			// the page settled by the last snap stays where it is, even where it cannot reach the centre
			mSnapping = false;
		}
	}

	private void smoothScrollToCentre(int position) {
		if (getAdapter() == null || getLayoutManager() == null || getAdapter().getItemCount() == 0) {
			return;
		}
		position = Math.max(0, Math.min(position, getAdapter().getItemCount() - 1));
		LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
			@Override
			public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
				return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
			}
		};
		scroller.setTargetPosition(position);
		mSnapping = true;
		getLayoutManager().startSmoothScroll(scroller);
	}

	/**
	 * How far the child's centre lies from the pager's centre, positive when it lies to the right.
	 */
	private int getCentreOffset(View child) {
		return (child.getLeft() + child.getRight()) / 2 - getWidth() / 2;
	}

	private View getCentreChild() {
		View nearest = null;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (nearest == null || Math.abs(getCentreOffset(child)) < Math.abs(getCentreOffset(nearest))) {
				nearest = child;
			}
		}
		return nearest;
	}
}
