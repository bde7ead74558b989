package com.quameno.util;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ephoto.photonew.R;

import java.util.ArrayList;

/**
 * Horizontal selector that snaps to whole items. Every item is taken to be as wide as the first
 * one, whose measured width drives all snapping and tap mapping.
 */
public class NLHorizontalScrollView extends HorizontalScrollView {

	private GestureDetector mGestureDetector;
	private View mHelperChild;
	private ViewTreeObserver mVto;
	private View.OnClickListener mItemClickAction;

	private ArrayList<NLSelectorItem> mItems = null;
	private ViewGroup mParent;

	private int mActiveFeature = 0;

	private int mChildWidth = 0;

	private static final int SWIPE_MIN_DISTANCE = 5; 
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	private Context mContext;

	public NLHorizontalScrollView(Context context) {
		super(context);
		mContext = context;
	}

	public NLHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public NLHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public void setItems(ArrayList<NLSelectorItem> items, int childLayout,
			ViewGroup parent, View.OnClickListener l) {

		mParent = parent;
		mItemClickAction = l;
		mItems = items;

		for (int i = 0; i < items.size(); i++) {

			// The context given to the constructor must be an Activity, since the inflater is
			// taken from it.
			LayoutInflater mInflater = ((Activity) mContext).getLayoutInflater();

			if (Utils.isCarouselEnabled(getContext())) {
				View view = mInflater.inflate(R.layout.carousel_collage_type_listview_item, parent, false);

				TextView collageLbl_name = (TextView) view.findViewById(R.id.collage_type_name_carousel);
				TextView collageLbl_desc = (TextView) view.findViewById(R.id.collage_type_desc_carousel);
				ImageView collageThumbImg = (ImageView) view.findViewById(R.id.collage_type_thumb_carousel);

				collageLbl_name.setText(items.get(i).name);
				collageLbl_desc.setText(items.get(i).desc);
				collageThumbImg.setImageResource(items.get(i).thumb);

				parent.addView(view);

				// Get the helper child to measure the size
				if (mHelperChild == null) {
					// Only the first inflated item is measured; the later items share its width.
					mHelperChild = view;
					mVto = mHelperChild.getViewTreeObserver();
					mVto.addOnGlobalLayoutListener(globalLayoutListener);
				}

				// Set the item view tag
				view.setTag(i + "");
				view.setOnTouchListener(onTouchListener);
			} else {
				View view = mInflater.inflate(R.layout.collage_type_listview_item, parent, false);

				TextView collageLbl_name = (TextView) view.findViewById(R.id.collage_type_name);
				TextView collageLbl_desc = (TextView) view.findViewById(R.id.collage_type_desc);
				ImageView collageThumbImg = (ImageView) view.findViewById(R.id.collage_type_thumb);

				collageLbl_name.setText(items.get(i).name);
				collageLbl_desc.setText(items.get(i).desc);
				collageThumbImg.setImageResource(items.get(i).thumb);

				parent.addView(view);

				// Get the helper child to measure the size
				if (mHelperChild == null) {
					mHelperChild = view;
					mVto = mHelperChild.getViewTreeObserver();
					mVto.addOnGlobalLayoutListener(globalLayoutListener);
				}

				// Set the item view tag
				view.setTag(i + "");
				view.setOnTouchListener(onTouchListener);
			}
		}
	}

	ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		public void onGlobalLayout() {
			int width = mHelperChild.getMeasuredWidth();

			// Measured width is 0 until the first layout pass, so keep listening until it is
			// known.
			if (width != 0) {
				mChildWidth = width;

				// Once the width is known, the listener is dropped so it never runs again.
				if (mVto.isAlive())
					mVto.removeGlobalOnLayoutListener(globalLayoutListener);

				// Gesture handling on the scroll view is set up only after the width exists,
				// because snapping divides by it.
				setOnTouchListener(onTouchListener);
				mGestureDetector = new GestureDetector(new MyGestureDetector());
			}
		}
	};

	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// A consumed fling or tap has already scrolled or clicked, so the snap below is
			// skipped.
			if (mGestureDetector.onTouchEvent(event)) {
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				// If the user lift its finger, then moves the list to
				// the selected item
				int x = getScrollX();
				int width = mChildWidth;

				// This rounds to the nearest item. With width 200 and scrollX 350, the center is
				// 450, so item 2 is chosen and the view scrolls to 400.
				int centerSelectorBox = x + width / 2;

				// Manual stop scrolling
				mActiveFeature = centerSelectorBox / width;
				int scrollPos = mActiveFeature * width;
				smoothScrollTo(scrollPos, 0);
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Extended {@link GestureDetector.SimpleOnGestureListener}, it will receive information
	 * about gestures as they are happening before the action
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * A user has performed an action slide (this implementation supports
		 * only horizontal slide)
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// An exception is logged and the fling counts as unhandled, so the snap on ACTION_UP
			// still settles the view.
			try {
				// Right to left slide
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					int width = mChildWidth;

					// Scroll the scroll view to the next item
					mActiveFeature = (mActiveFeature < (mItems.size() - 1)) ? mActiveFeature + 1
							: mItems.size() - 1;
					int scrollPos = mActiveFeature * width;
					smoothScrollTo(scrollPos, 0);

					return true;
				}

				// Left to right slide
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					int width = mChildWidth;

					// Scroll the scroll view to the previous item
					mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1
							: 0;
					int scrollPos = mActiveFeature * width;
					smoothScrollTo(scrollPos, 0);

					return true;
				}
			} catch (Exception e) {
				Log.e("Fling", "There was an error processing the Fling event:"
						+ e.getMessage());
			}
			return false;
		}

		/**
		 * Notified of a tap event
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int x = (int) (e.getX() + getScrollX()); // gets the actual x position
			// inside the scrollview
			int width = mChildWidth;

			// Tap x plus scroll offset, divided by the item width, gives the index. A tap at 50
			// with scrollX 400 and width 200 selects item 2.
			int selectedItem = x / width; // determine the selected list item

			View v = mParent.getChildAt(selectedItem);

			// Call the click listener action
			mItemClickAction.onClick(v);

			return true;
		}
	}

}
