/*
 * Scales each ViewPager page by 0.5 plus half the distance of |position| from 1: position 0 gives
 * 1.0, ±1 gives 0.5, ±2 gives 1.0.
 */
package com.quameno.view.makebasket.categories;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	public void transformPage(View view, float position) {
		float scale = Math.abs(Math.abs(position) - 1) / 2;
		scale = MIN_ALPHA + scale;

		view.setScaleX(scale);
		view.setScaleY(scale);
	}
}
