// Stand-in for the sephiroth tooltip library: a text bubble under an anchor view.
package it.sephiroth.android.library.tooltip;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows a bubble with a text under its anchor, in a layer over the activity's content. A touch
 * closes it as its close policy says, and is passed on to the screen unless the policy consumes it.
 */
public final class Tooltip {

	private Tooltip() {
	}

	/**
	 * This stub's Gravity has only BOTTOM, while the library's Gravity also offers other sides
	 * such as TOP, LEFT and RIGHT.
	 */
	public enum Gravity {
		BOTTOM
	}

	/** Whether a touch inside or outside the bubble closes it, and whether it is consumed. */
	public static class ClosePolicy {
		private boolean mInsideClose, mInsideConsume, mOutsideClose, mOutsideConsume;

		public ClosePolicy insidePolicy(boolean close, boolean consume) {
			mInsideClose = close;
			mInsideConsume = consume;
			return this;
		}

		public ClosePolicy outsidePolicy(boolean close, boolean consume) {
			mOutsideClose = close;
			mOutsideConsume = consume;
			return this;
		}
	}

	/** The bubble's up-and-down float. */
	public static class AnimationBuilder {
		private int mRepeatCount = ValueAnimator.INFINITE;

		public AnimationBuilder setRepeatCount(int repeatCount) {
			mRepeatCount = repeatCount;
			return this;
		}

		public AnimationBuilder build() {
			return this;
		}
	}

	public static class Builder {
		private final int mId;
		private View mAnchor;
		private ClosePolicy mClosePolicy = new ClosePolicy();
		private long mDuration, mActivateDelay, mShowDelay;
		private CharSequence mText;
		private int mMaxWidth, mStyleId;
		private boolean mArrow, mOverlay;
		private AnimationBuilder mAnimation;

		public Builder(int id) {
			mId = id;
		}

		/**
		 * The gravity argument is ignored in this stub, which always puts the bubble under the
		 * anchor; the library places the bubble on the side of the anchor that the gravity names.
		 */
		public Builder anchor(View view, Gravity gravity) {
			mAnchor = view;
			return this;
		}

		/** A duration of 0 keeps the bubble until it is closed. */
		public Builder closePolicy(ClosePolicy policy, long duration) {
			mClosePolicy = policy;
			mDuration = duration;
			return this;
		}

		/** Touches within this time after showing do not close the bubble. */
		public Builder activateDelay(long delay) {
			mActivateDelay = delay;
			return this;
		}

		public Builder showDelay(long delay) {
			mShowDelay = delay;
			return this;
		}

		public Builder text(Resources resources, int stringId) {
			mText = resources.getString(stringId);
			return this;
		}

		public Builder maxWidth(int maxWidth) {
			mMaxWidth = maxWidth;
			return this;
		}

		public Builder withArrow(boolean arrow) {
			mArrow = arrow;
			return this;
		}

		/** Marks the anchor point with a dot. */
		public Builder withOverlay(boolean overlay) {
			mOverlay = overlay;
			return this;
		}

		public Builder floatingAnimation(AnimationBuilder animation) {
			mAnimation = animation;
			return this;
		}

		/** A style whose text appearance and android:background colour the bubble takes. */
		public Builder withStyleId(int styleId) {
			mStyleId = styleId;
			return this;
		}

		public Builder build() {
			return this;
		}
	}

	public static TooltipView make(Context context, Builder builder) {
		return new TooltipView(context, builder);
	}

	/** Removes every tooltip shown, or waiting to show, in the activity. */
	public static void removeAll(Context context) {
		ViewGroup content = content(context);
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			if (content.getChildAt(i) instanceof TooltipView) {
				((TooltipView) content.getChildAt(i)).hide();
			}
		}
	}

	private static ViewGroup content(Context context) {
		return (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
	}

	/** A layer over the whole content holding the bubble. */
	public static class TooltipView extends FrameLayout {

		private final Builder mBuilder;
		private final TextView mBubble;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int mArrowSize;
		private long mActiveFrom = Long.MAX_VALUE;
		private float mAnchorX, mAnchorY;

		TooltipView(Context context, Builder builder) {
			super(context);
			mBuilder = builder;
			mArrowSize = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
			int padding = 2 * mArrowSize;
			mPaint.setColor(0xE0333333);
			mBubble = new TextView(context) {
				@Override
				protected void onDraw(Canvas canvas) {
					// The arrow points up from the bubble's top edge at the anchor's centre.
					int top = mBuilder.mArrow ? mArrowSize : 0;
					canvas.drawRoundRect(new RectF(0, top, getWidth(), getHeight()), mArrowSize, mArrowSize, mPaint);
					if (mBuilder.mArrow) {
						float x = Math.max(2 * mArrowSize, Math.min(getWidth() - 2 * mArrowSize, mAnchorX - getLeft()));
						Path arrow = new Path();
						arrow.moveTo(x - mArrowSize, top);
						arrow.lineTo(x, 0);
						arrow.lineTo(x + mArrowSize, top);
						arrow.close();
						canvas.drawPath(arrow, mPaint);
					}
					super.onDraw(canvas);
				}
			};
			mBubble.setTextColor(Color.WHITE);
			mBubble.setPadding(padding, padding + (builder.mArrow ? mArrowSize : 0), padding, padding);
			if (builder.mStyleId != 0) {
				mBubble.setTextAppearance(context, builder.mStyleId);
				TypedArray style = context.obtainStyledAttributes(builder.mStyleId, new int[] { android.R.attr.background });
				mPaint.setColor(style.getColor(0, mPaint.getColor()));
				style.recycle();
			}
			if (builder.mMaxWidth > 0) {
				mBubble.setMaxWidth(builder.mMaxWidth);
			}
			mBubble.setText(builder.mText);
			mBubble.setVisibility(INVISIBLE);
			setWillNotDraw(false);
		}

		/** Adds the layer now and shows the bubble after the show delay. */
		public void show() {
			final ViewGroup content = content(getContext());
			for (int i = content.getChildCount() - 1; i >= 0; i--) {
				View child = content.getChildAt(i);
				if (child instanceof TooltipView && ((TooltipView) child).mBuilder.mId == mBuilder.mId) {
					((TooltipView) child).hide();
				}
			}
			content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getParent() != null && getVisibility() == VISIBLE) {
						place(content);
					}
				}
			}, mBuilder.mShowDelay);
		}

		private void place(ViewGroup content) {
			View anchor = mBuilder.mAnchor;
			int[] anchorPos = new int[2];
			int[] origin = new int[2];
			anchor.getLocationInWindow(anchorPos);
			content.getLocationInWindow(origin);
			mAnchorX = anchorPos[0] - origin[0] + anchor.getWidth() / 2f;
			mAnchorY = anchorPos[1] - origin[1] + anchor.getHeight();

			int margin = mArrowSize;
			mBubble.measure(MeasureSpec.makeMeasureSpec(content.getWidth() - 2 * margin, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = (int) Math.max(margin, Math.min(content.getWidth() - margin - mBubble.getMeasuredWidth(),
					mAnchorX - mBubble.getMeasuredWidth() / 2f));
			params.topMargin = (int) mAnchorY;
			addView(mBubble, params);
			mBubble.setVisibility(VISIBLE);
			invalidate();
			mActiveFrom = SystemClock.uptimeMillis() + mBuilder.mActivateDelay;

			if (mBuilder.mAnimation != null) {
				ObjectAnimator floating = ObjectAnimator.ofFloat(mBubble, "translationY", 0, mArrowSize / 2f);
				floating.setDuration(400);
				floating.setRepeatMode(ValueAnimator.REVERSE);
				floating.setRepeatCount(mBuilder.mAnimation.mRepeatCount);
				floating.start();
			}
			if (mBuilder.mDuration > 0) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						hide();
					}
				}, mBuilder.mDuration);
			}
		}

		/** Hides the layer at once and takes it out after the current event. */
		void hide() {
			setVisibility(GONE);
			final ViewGroup parent = (ViewGroup) getParent();
			if (parent != null) {
				parent.post(new Runnable() {
					@Override
					public void run() {
						parent.removeView(TooltipView.this);
					}
				});
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mBuilder.mOverlay && mBubble.getVisibility() == VISIBLE) {
				canvas.drawCircle(mAnchorX, mAnchorY, mArrowSize / 2f, mPaint);
			}
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			if (event.getActionMasked() != MotionEvent.ACTION_DOWN || SystemClock.uptimeMillis() < mActiveFrom) {
				return false;
			}
			boolean inside = event.getX() >= mBubble.getLeft() && event.getX() < mBubble.getRight()
					&& event.getY() >= mBubble.getTop() && event.getY() < mBubble.getBottom();
			ClosePolicy policy = mBuilder.mClosePolicy;
			if (inside ? policy.mInsideClose : policy.mOutsideClose) {
				hide();
			}
			return inside ? policy.mInsideConsume : policy.mOutsideConsume;
		}
	}
}
