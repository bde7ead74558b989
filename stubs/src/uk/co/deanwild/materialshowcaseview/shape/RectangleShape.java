// Stand-in for MaterialShowcaseView: a rectangular highlight of a given size.
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Rect;
import android.graphics.RectF;

/** A highlight of the given size centred on the target; a size of 0 takes the target's own. */
public class RectangleShape {

	private final int mWidth;
	private final int mHeight;

	public RectangleShape(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/** The highlighted area for a target occupying the given bounds. */
	public RectF around(Rect target) {
		float halfWidth = (mWidth > 0 ? mWidth : target.width()) / 2f;
		float halfHeight = (mHeight > 0 ? mHeight : target.height()) / 2f;
		return new RectF(target.exactCenterX() - halfWidth, target.exactCenterY() - halfHeight,
				target.exactCenterX() + halfWidth, target.exactCenterY() + halfHeight);
	}
}
