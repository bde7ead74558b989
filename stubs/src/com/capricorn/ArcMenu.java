// Stand-in for the ArcMenu library: a menu button that opens and closes an arc of item views.
package com.capricorn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ephoto.photonew.R;

/**
 * Holds the item arc (R.id.item_layout) with the menu button (R.id.control_layout, holding the
 * image R.id.control_hint) at its centre. A tap on the button toggles the arc before the button's
 * own click listener runs, and leaves the touch to that listener.
 */
public class ArcMenu extends FrameLayout {

	private final ArcLayout mArcLayout;

	public ArcMenu(Context context) {
		this(context, null);
	}

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mArcLayout = new ArcLayout(context);
		mArcLayout.setId(R.id.item_layout);
		addView(mArcLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		FrameLayout control = new FrameLayout(context);
		control.setId(R.id.control_layout);
		control.setClickable(true);
		ImageView hint = new ImageView(context);
		hint.setId(R.id.control_hint);
		control.addView(hint, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		addView(control, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		control.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Toggled on the lifting of a tap inside the button; the click that follows sees
				// the new state.
				if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getX() >= 0 && event.getY() >= 0
						&& event.getX() < v.getWidth() && event.getY() < v.getHeight()) {
					mArcLayout.switchState(true);
				}
				return false;
			}
		});
	}

	/**
	 * Adds the item to the arc. A tap on it runs the listener, then closes the menu if the
	 * listener left it open.
	 */
	public void addItem(View item, final OnClickListener listener) {
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				if (mArcLayout.isExpanded()) {
					mArcLayout.switchState(true);
				}
			}
		});
		mArcLayout.addView(item);
	}
}
