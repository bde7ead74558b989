// Stand-in for MaterialShowcaseView: a one-time tutorial shown over a dimmed screen.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

/**
 * Shows each added target in turn, highlighted in a dimmed screen, with its text and a dismiss
 * button. A sequence id that has been played to the end is not shown again. Targets that are null,
 * or not laid out in the window when their turn comes, are skipped.
 */
public class MaterialShowcaseSequence {

	private static final String PREFS_NAME = "showcase_sequences";

	private final Activity mActivity;
	private final String mSequenceId;
	private final ArrayList<Item> mItems = new ArrayList<Item>();
	private ShowcaseConfig mConfig = new ShowcaseConfig();
	private int mNext = 0;

	private static class Item {
		View target;
		String content;
		String dismissText;
		long delay;
		RectangleShape shape;
	}

	public MaterialShowcaseSequence(Activity activity, String sequenceId) {
		mActivity = activity;
		mSequenceId = sequenceId;
	}

	/** Applies to the items added after this call. */
	public void setConfig(ShowcaseConfig config) {
		mConfig = config;
	}

	public void addSequenceItem(View target, String content, String dismissText) {
		Item item = new Item();
		item.target = target;
		item.content = content;
		item.dismissText = dismissText;
		item.delay = mConfig.getDelay();
		item.shape = mConfig.getShape();
		mItems.add(item);
	}

	public void start() {
		if (mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(mSequenceId, false)) {
			return;
		}
		showNext();
	}

	private void showNext() {
		if (mNext >= mItems.size()) {
			mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(mSequenceId, true).apply();
			return;
		}
		final Item item = mItems.get(mNext++);
		final ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
		decor.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mActivity.isFinishing()) {
					return;
				}
				if (decor.getWidth() == 0) {
					// Not laid out yet: wait for the first layout.
					decor.postDelayed(this, 100);
					return;
				}
				if (item.target == null || item.target.getWindowToken() == null || item.target.getWidth() == 0
						|| item.target.getHeight() == 0) {
					showNext();
					return;
				}
				decor.addView(new StepView(item, decor), new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}, item.delay);
	}

	/** One step: the dimmed screen with a hole over the target, the text and the button. */
	private class StepView extends FrameLayout {

		private final Path mDim = new Path();
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		StepView(Item item, final ViewGroup decor) {
			super(mActivity);
			setWillNotDraw(false);
			setClickable(true);
			mPaint.setColor(0xB4000000);
			mDim.setFillType(Path.FillType.EVEN_ODD);

			int[] target = new int[2];
			int[] origin = new int[2];
			item.target.getLocationOnScreen(target);
			decor.getLocationOnScreen(origin);
			Rect bounds = new Rect(target[0] - origin[0], target[1] - origin[1],
					target[0] - origin[0] + item.target.getWidth(), target[1] - origin[1] + item.target.getHeight());
			mDim.addRect(0, 0, decor.getWidth(), decor.getHeight(), Path.Direction.CW);
			RectF hole;
			if (item.shape != null) {
				hole = item.shape.around(bounds);
				mDim.addRect(hole, Path.Direction.CW);
			} else {
				float radius = Math.max(bounds.width(), bounds.height()) / 2f + dp(8);
				hole = new RectF(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
						bounds.exactCenterX() + radius, bounds.exactCenterY() + radius);
				mDim.addCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, Path.Direction.CW);
			}

			LinearLayout box = new LinearLayout(mActivity);
			box.setOrientation(LinearLayout.VERTICAL);
			int padding = dp(16);
			box.setPadding(padding, padding, padding, padding);
			TextView text = new TextView(mActivity);
			text.setTextColor(Color.WHITE);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			text.setText(item.content);
			box.addView(text);
			Button dismiss = new Button(mActivity);
			dismiss.setText(item.dismissText);
			dismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					decor.removeView(StepView.this);
					showNext();
				}
			});
			box.addView(dismiss, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// The text goes below a target in the upper half of the screen, otherwise above it.
			LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (bounds.centerY() < decor.getHeight() / 2) {
				params.gravity = Gravity.TOP;
				params.topMargin = (int) Math.max(0, hole.bottom);
			} else {
				params.gravity = Gravity.BOTTOM;
				params.bottomMargin = (int) Math.max(0, decor.getHeight() - hole.top);
			}
			addView(box, params);
		}

		private int dp(int value) {
			return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(mDim, mPaint);
		}
	}
}
