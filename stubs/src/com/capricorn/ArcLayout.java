// Stand-in for the ArcMenu library: the arc of menu items around the menu button.
package com.capricorn;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its visible children out on an upward arc around its centre. It is hidden while collapsed,
 * and keeps its size either way so the menu does not move when it opens.
 */
public class ArcLayout extends ViewGroup {

	private static final float FROM_DEGREES = 190f;
	private static final float TO_DEGREES = 350f;

	private final int mChildSize;
	private boolean mExpanded = false;
	private int mRadius;

	public ArcLayout(Context context) {
		super(context);
		mChildSize = (int) (48 * context.getResources().getDisplayMetrics().density + 0.5f);
		setVisibility(INVISIBLE);
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	/** Opens a closed arc or closes an open one, with a short scale animation if asked. */
	public void switchState(boolean animate) {
		mExpanded = !mExpanded;
		animate().cancel();
		if (mExpanded) {
			setVisibility(VISIBLE);
			setScaleX(animate ? 0f : 1f);
			setScaleY(animate ? 0f : 1f);
			animate().scaleX(1f).scaleY(1f).setDuration(animate ? 200 : 0);
		} else if (animate) {
			animate().scaleX(0f).scaleY(0f).setDuration(200).withEndAction(new Runnable() {
				@Override
				public void run() {
					if (!mExpanded) {
						setVisibility(INVISIBLE);
					}
				}
			});
		} else {
			setVisibility(INVISIBLE);
		}
	}

	private int countVisibleChildren() {
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getVisibility() != GONE) {
				count++;
			}
		}
		return count;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = countVisibleChildren();
		// Neighbours on the arc stand a little more than one item apart.
		double step = count > 1 ? Math.toRadians(TO_DEGREES - FROM_DEGREES) / (count - 1) : Math.PI;
		mRadius = Math.max(mChildSize * 3 / 2, (int) (mChildSize * 1.2 / (2 * Math.sin(step / 2))));
		int spec = MeasureSpec.makeMeasureSpec(mChildSize, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(spec, spec);
		}
		int size = 2 * (mRadius + mChildSize);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = countVisibleChildren();
		int centerX = (r - l) / 2;
		int centerY = (b - t) / 2;
		int slot = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			double degrees = count > 1 ? FROM_DEGREES + (TO_DEGREES - FROM_DEGREES) * slot / (count - 1)
					: (FROM_DEGREES + TO_DEGREES) / 2;
			int x = centerX + (int) (mRadius * Math.cos(Math.toRadians(degrees)));
			int y = centerY + (int) (mRadius * Math.sin(Math.toRadians(degrees)));
			child.layout(x - mChildSize / 2, y - mChildSize / 2, x + mChildSize / 2, y + mChildSize / 2);
			slot++;
		}
	}
}
