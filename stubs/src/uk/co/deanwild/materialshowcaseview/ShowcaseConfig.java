// Stand-in for MaterialShowcaseView: the settings a tutorial step is added with.
package uk.co.deanwild.materialshowcaseview;

import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;

/** Delay before a step is shown, and its highlight shape (null: a circle around the target). */
public class ShowcaseConfig {

	private long mDelay = 0;
	private RectangleShape mShape = null;

	public void setDelay(long delay) {
		mDelay = delay;
	}

	public void setShape(RectangleShape shape) {
		mShape = shape;
	}

	long getDelay() {
		return mDelay;
	}

	RectangleShape getShape() {
		return mShape;
	}
}
