/*
 * Turns touches on one view into drag, rotation and tap handling inside a RelativeLayout parent.
 * onTouch sends each event to a ScaleGestureDetector (pivot and rotation through move), to a
 * GestureDetector (taps and flings) and then to its own switch. That switch clamps a drag box to
 * the parent and jumps the view there, then nudges its translation within bounds. State that spans
 * calls is kept in fields: the grab offset, the active pointer, the bounds set on the first
 * ACTION_DOWN, and static flags (isMoved, isTranslatableX/Y) that all instances share.
 */
package com.quameno.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class MultiTouchListener implements View.OnTouchListener {
	public boolean isRotateEnabled = true;
	public boolean isTranslateEnabled = true;
	public boolean isScaleEnabled = true;
	/**
	 * Copied into each TransformInfo built by the scale listener.
	 */
	public float minimumScale = 1.0f;
	public float maximumScale = 2.2f;
	private float mPrevX;
	private float mPrevY;
	private float transisnX = 0;
	/**
	 * Static, so setIsMoved or any instance's ACTION_MOVE changes it for every listener.
	 */
	private static Boolean isMoved =true;
	public static boolean isTranslatableX=true;
	public static boolean isTranslatableY=true;

	private View mainView =null;
	private boolean isDragging;
	private float xWhenAttached;
	private float yWhenAttached;
	private float dX, dY;
	private int width, height;
	private boolean isInitialized=false;
	/**
	 * Drag limits in parent coordinates, 0 to the parent's width and height, filled by
	 * updateParentBounds.
	 */
	private float maxTop, maxBottom, maxLeft, maxRight;
	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetector.OnDoubleTapListener mDoubleTapListener;
	private Context mContext;
	private GestureDetector mGestureDetector;
	private View mView;
	private static float mScreenWidth;
	private static float mScreenHeight;
	private int mActivePointerId = INVALID_POINTER_ID;
	private static final int INVALID_POINTER_ID = -1;

	public MultiTouchListener(final Context context, View mView,
			RelativeLayout parentLayout) {

		mContext = context;
		this.mView = mView;
		mScaleGestureDetector = new ScaleGestureDetector(
				new ScaleGestureListener());
		mGestureDetector = new GestureDetector(mContext, new GestureListener(
				context, mView, parentLayout));

		// hold screen dimensions
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// The cast requires an Activity context; any other Context throws ClassCastException here.
		Display display = ((Activity) mContext).getWindowManager()
				.getDefaultDisplay();
		display.getMetrics(displayMetrics);

		// Static fields, so each new listener overwrites the screen size for all instances.
		mScreenWidth = displayMetrics.widthPixels;
		mScreenHeight = displayMetrics.heightPixels;
	}

	/**
	 * Returns false only when the moved position lies strictly inside the parent's vertical
	 * limits; any exception, including a null parent, leaves it true, which blocks the move.
	 */
	private static boolean hasReachedMinY(View view, float moveY) {
		Boolean state = true;
		try{
		int marginY = view.getHeight()/2;
		// Adding half the height to top and taking it off bottom makes both values the view's
		// vertical centre, so the test checks that the centre stays inside.
		int top = view.getTop() + marginY;
		int bottom = view.getBottom() - marginY;

		View parentView = (View) view.getParent();
		int topM = parentView.getTop();
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) parentView
				.getLayoutParams();
		topM = topM - lParams.topMargin;
		int parentbottom = parentView.getBottom() - lParams.topMargin
				- lParams.bottomMargin;


		if (bottom + moveY < parentbottom && top + moveY > topM) {
			state = false;
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return state;
	}

	private static boolean hasReachedMinX(View view, float moveX) {
		Boolean state = true;
		try{
		int val1 = view.getWidth();
		// Insets by 70% of the width on each side; with width 100 and left 0, left becomes 70 and
		// right 30, so the test uses a narrow band around the centre.
		int val2 = val1*70/100;

		int left = view.getLeft() + val2;
		int right = view.getRight() - val2;

		View parentView = (View) view.getParent();
		if(parentView!=null){

		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) parentView
				.getLayoutParams();
		int parentLeft = parentView.getLeft() - lParams.leftMargin;
		int parentRight = parentView.getRight()- lParams.leftMargin- lParams.rightMargin;

		if (left + moveX > parentLeft && right + moveX < parentRight) {
			state = false;
		}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return state;
	}

	/**
	 * Changing the pivot changes where the matrix puts the view's origin; it maps (0,0) before and
	 * after and takes the difference off the translation, so the view doesn't jump on screen.
	 */
	private static void computeRenderOffset(View view, float pivotX, float pivotY) {
		if (view.getPivotX() == pivotX && view.getPivotY() == pivotY)
			return;
		float[] prevPoint = { 0.0f, 0.0f };
			view.getMatrix().mapPoints(prevPoint);
		view.setPivotX(pivotX);
		view.setPivotY(pivotY);
		float[] currPoint = { 0.0f, 0.0f };
			view.getMatrix().mapPoints(currPoint);
		float offsetX = currPoint[0] - prevPoint[0];
		float offsetY = currPoint[1] - prevPoint[1];
		view.setTranslationX(view.getTranslationX() - offsetX);
		view.setTranslationY(view.getTranslationY() - offsetY);
	}

	public static void setIsMoved() {
		isMoved = true;

	}

	/**
	 * Wraps by a single step of 360: 190 becomes -170 and -200 becomes 160.
	 */
	private static float adjustAngle(float degrees) {
		if (degrees > 180.0f) {
			degrees -= 360.0f;
		} else if (degrees < -180.0f) {
			degrees += 360.0f;
		}

		return degrees;
	}

	private void move(View view, TransformInfo info) {
		computeRenderOffset(view, info.pivotX, info.pivotY);

		view.setRotation(adjustAngle(view.getRotation() + info.deltaAngle));
	}

	/**
	 * Rotates the view by deltaA around a random pivot: x from -2 to 4 and y from -2 to 2 pixels.
	 */
	public void setRandomPosition(View view, float deltaA, float deltaS,
			float translateX, float translateY, float maximumScalea,
			float miniimiscae) {
		TransformInfo infoo = new TransformInfo();
		infoo.deltaAngle = deltaA;
		infoo.deltaScale = deltaS;

		infoo.deltaX = translateX;
		infoo.deltaY = translateY;

		infoo.maximumScale = maximumScalea;
		infoo.minimumScale = miniimiscae;

		int val = generateValue(4, 2);
		infoo.pivotX = (float)val;
		int val2 = generateValue(2, 2);
		infoo.pivotY = (float)val2;

		move(view, infoo);
	}

	// returns a random value between -min and max, both inclusive
	protected int generateValue(int max, int min) {
		int lower = -min;
		// With min 2 and max 4 the range is 4-(-2)+1 = 7; a random 0.5 gives (int)3.5 = 3, so the
		// result is -2+3 = 1.
		return lower + (int) (Math.random() * (max - lower + 1));
	}

	private class TransformInfo {
		public float deltaX;
		public float deltaY;
		public float deltaScale;
		public float deltaAngle;
		public float pivotX;
		public float pivotY;
		public float minimumScale;
		public float maximumScale;
	}

	private void adjustTranslation(View view, float deltaX, float deltaY) {
		float[] deltaVector = { deltaX, deltaY };
		// mapVectors applies the view's rotation and scale but not its translation, so the touch
		// delta is turned into the view's frame.
		view.getMatrix().mapVectors(deltaVector);
	
		// When setIsMoved has set the flag and no ACTION_MOVE has cleared it since, the delta is
		// applied with no bounds check.
		if (isMoved) { //isMoved-->true
			view.setTranslationY(view.getTranslationY() + deltaVector[1]);
			view.setTranslationX(view.getTranslationX() + deltaVector[0]);
		} else {
			float moveX = view.getTranslationX() + deltaVector[0];
			float moveY = view.getTranslationY() + deltaVector[1];

			if (isTranslatableX && !hasReachedMinX(view, moveX)) {
				view.setTranslationX(moveX);
			}
			if (isTranslatableY && !hasReachedMinY(view, moveY)) {
				view.setTranslationY(moveY);
			}
			// Stores the candidate X even when it was refused; onFling passes this value to
			// checkDrag.
			transisnX = moveX;
		}
	}

	private void calculateX(View view, float deltaX, float deltaY) {
		float[] deltaVector = { deltaX, deltaY };
		view.getMatrix().mapVectors(deltaVector);
		float moveX = view.getTranslationX() + deltaVector[0];
		float moveY = view.getTranslationY() + deltaVector[1];
		// Runs on ACTION_UP; when the view is out of the 60%-inset band it is snapped so that 0 <=
		// x <= parentWidth - width. The parent must be a RelativeLayout.
		if (checkIfReachedMinX(view, moveX)) {
			if (view.getX() < 0) {
				view.setX(0);
			} else if (view.getX() + view.getWidth() > ((RelativeLayout)view.getParent()).getWidth()){
				view.setX(((RelativeLayout)view.getParent()).getWidth()-view.getWidth());
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Both detectors see every event before the drag logic, so a tap or fling is found even
		// while dragging.
		mScaleGestureDetector.onTouchEvent(view, event);
		boolean handled = mGestureDetector.onTouchEvent(event);

		// Returns true with translation off, so the view still takes the event stream while the
		// rest of the handling is skipped.
		if (!this.isTranslateEnabled) {
			return true;
		}
		float[] border = new float[4]; // at each index position... \n 0:left
										// \n 1:top \n 2:right \n 3:bottom
		if (isDragging) {
			// Left edge clamped to [maxLeft, maxRight - width]; with maxRight 1080, width 200 and
			// raw 950, right becomes 1150 > 1080, so right is 1080 and left 880. Top and bottom
			// are clamped the same way.
			border[0] = event.getRawX() + dX;
			if (border[0] < maxLeft)
				border[0] = maxLeft;
			border[2] = border[0] + width;
			if (border[2] > maxRight) {
				border[2] = maxRight;
				border[0] = border[2] - width;
			}
			border[1] = event.getRawY() + dY;
			if (border[1] < maxTop)
				border[1] = maxTop;

			border[3] = border[1] + height;
			if (border[3] > maxBottom) {
				border[3] = maxBottom;
				border[1] = border[3] - height;
			}
		}

		int action = event.getAction();
		int pointerIndex = -1;
		
		switch(action& MotionEvent.ACTION_MASK){
		
		case MotionEvent.ACTION_DOWN:
			
			view.bringToFront();
			mainView=view;
			// bringToFront changes the child order, and the layout request lets the parent apply
			// it.
			mainView.getParent().requestLayout();
			
			mPrevX=event.getX();
			mPrevY=event.getY();
			mActivePointerId = event.getPointerId(0);
			isDragging = true;
			// Bounds are read only once, on the first press, because the parent needs to have been
			// laid out.
			if (!isInitialized) {
				updateBounds();
			}
	
			// Computed after updateBounds, which sets dX and dY to zero; storing view minus raw
			// touch keeps the grab offset, so later rawX + dX is the view's new left.
			dX = view.getX() - event.getRawX();
			dY = view.getY() - event.getRawY();
			break;
			 
		case MotionEvent.ACTION_UP:

			 pointerIndex = event.findPointerIndex(mActivePointerId);
			float currX = event.getX(pointerIndex);
			float currY = event.getY(pointerIndex);
		 	
			calculateX(view, currX - mPrevX, currY - mPrevY);
			break;
		case MotionEvent.ACTION_MOVE:

			 pointerIndex = event.findPointerIndex(mActivePointerId);
			float calX = border[0];
			float calY = border[1];
		
			
			// Moves mView, the view given to the constructor, which may differ from the view that
			// got the event.
			mView.animate().x(calX).y(calY).setDuration(0).start();
			// Cleared before adjustTranslation, so this path always takes its bounded branch.
			isMoved = false;
			// findPointerIndex returns -1 when the active pointer is not in this event, so the
			// translation step is skipped.
			if (pointerIndex != -1) {
				float currXx = event.getX(pointerIndex);
				float currYy = event.getY(pointerIndex);
				/*
				 * Only if the ScaleGestureDetector isn't processing a gesture
				 * do we process the touch movement.
				 */
				if (!mScaleGestureDetector.isInProgress()) {
					adjustTranslation(view, currXx - mPrevX, currYy - mPrevY);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:

			/*
			 * Extract the index of the pointer that left the touch sensor and
			 * check if it is the primary pointer, if it is we're going to
			 * switch primary pointers and reset all the previous touch
			 * locations. All subsequent handling of the MOVE event will involve
			 * the new pointer.
			 */
			int pointerIndexMask = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			int pointerId = event.getPointerId(pointerIndexMask);

			if (pointerId == mActivePointerId) {
				// The other of the first two pointers becomes primary: index 0 when pointer 1
				// leaves, otherwise 1.
				int newPointerIndex = pointerIndexMask == 0 ? 1 : 0;
				mPrevX = event.getX(newPointerIndex);
				mPrevY = event.getY(newPointerIndex);
				mActivePointerId = event.getPointerId(newPointerIndex);
			}
			break;
		
		}
		// Gives back the GestureDetector's result; its listener's onDown returns true, so the down
		// event is reported handled.
		return handled;
	}

	/**
	 * Public so callers can read the sizes again after a layout change; it also resets dX and dY.
	 */
	public void updateBounds() {
		updateViewBounds();
		updateParentBounds();
		isInitialized = true;
	}

	public void updateViewBounds() {
		width = mView.getWidth();
		xWhenAttached = mView.getX();
		dX = 0f;
		height = mView.getHeight();
		yWhenAttached = mView.getY();
		dY = 0f;
	}

	public void updateParentBounds() {
		maxLeft = 0;
		// Both bounds cast the parent of mView to RelativeLayout.
		maxRight = maxLeft
				+ ((RelativeLayout) mView.getParent()).getWidth();
		maxTop = 0;
		maxBottom = maxTop
				+ ((RelativeLayout) mView.getParent()).getHeight();
	}

	private class ScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		private float mPivotX;
		private float mPivotY;
		private Vector2D mPrevSpanVector = new Vector2D();

		@Override
		public boolean onScaleBegin(View view, ScaleGestureDetector detector) {
			// The focus at gesture start becomes the pivot for this whole gesture.
			mPivotX = detector.getFocusX();
			mPivotY = detector.getFocusY();
			mPrevSpanVector.set(detector.getCurrentSpanVector());
			return true;
		}

		@Override
		public boolean onScale(View view, ScaleGestureDetector detector) {
			TransformInfo info = new TransformInfo();
			info.deltaScale = isScaleEnabled ? detector.getScaleFactor() : 1.0f;
			// The angle is measured from the span vector saved at gesture start; mPrevSpanVector
			// is only set in onScaleBegin.
			info.deltaAngle = isRotateEnabled ? Vector2D.getAngle(
					mPrevSpanVector, detector.getCurrentSpanVector()) : 0.0f;
			info.deltaX = isTranslateEnabled ? detector.getFocusX() - mPivotX
					: 0.0f;
			info.deltaY = isTranslateEnabled ? detector.getFocusY() - mPivotY
					: 0.0f;
			info.pivotX = mPivotX;
			info.pivotY = mPivotY;

			info.minimumScale = minimumScale;
			info.maximumScale = maximumScale;
			move(view, info);
			return false;
		}
	}

	private boolean checkIfReachedMinX(View view, float moveX) {
		Boolean state = true;
		try{
		// Insets by 60% of the width on each side; only the horizontal test below sets the result,
		// and any exception leaves it true.
		int marginX = view.getWidth() * 60 / 100;
		// all values from the view get are relative to its parent;
			int left = view.getLeft() + marginX;
		int right = view.getRight() - marginX;

		View parentView = (View) view.getParent();

		if(parentView!=null){
			
		int parentLeft = parentView.getLeft();

		int parentTop = parentView.getTop();

		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) parentView
				.getLayoutParams();
		parentLeft = parentLeft - lParams.leftMargin;
		parentTop = parentView.getTop() - lParams.topMargin;

		int parentRight = parentView.getRight();
		int parentBottom = parentView.getBottom();
		parentRight = parentRight - lParams.leftMargin - lParams.rightMargin;
		parentBottom = parentBottom - lParams.topMargin - lParams.bottomMargin;
		if (left + moveX > parentLeft && right + moveX < parentRight) {
			state = false;
		}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return state;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		Context context;
		View view;
		RelativeLayout relativeLayout;

		public GestureListener(Context context, View view,
				RelativeLayout relativeLayout) {
			this.context = context;
			this.view = view;
			this.relativeLayout = relativeLayout;
		}

		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onFling(final MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			// Only horizontal flings faster than 700 pixels per second reach checkDrag, with the
			// view from the last ACTION_DOWN.
			if (Math.abs(velocityX) > 700) {
				checkDrag(MultiTouchListener.this.mainView, MultiTouchListener.this.transisnX);
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mDoubleTapListener != null) {
				return mDoubleTapListener.onSingleTapConfirmed(e);
			}
			// With no tap listener set, a confirmed single tap runs mView's click handling.
			return mView.performClick();
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mDoubleTapListener != null) {
				return mDoubleTapListener.onDoubleTap(e);
			}
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			if (mDoubleTapListener != null) {
				return mDoubleTapListener.onDoubleTapEvent(e);
			}
			return false;
		}

	}

	private void checkDrag(View view, float moveX) {
		try {
			// Integer arithmetic: a width of 150 gives a margin of 1.
			int marginX = view.getWidth() * 1/100;
			// all values from the view get are relative to its parent;
			int left = view.getLeft() + marginX;
			View parentView = (View) view.getParent();
			if (parentView != null) {
				int parentLeft = parentView.getLeft();
				ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) parentView
						.getLayoutParams();
				parentLeft = parentLeft - lParams.leftMargin;

				// only a fling past the left edge is flagged
				if (moveX > 0) {
				} else if (left + moveX <= parentLeft) {

					Constants.isFlinged = true;
					// The Handler is bound to the calling thread's Looper, so the flag is cleared
					// on that thread 800 ms later.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Constants.isFlinged = false;
						}
					}, 800);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
