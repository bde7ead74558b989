/*
 * Checks that ETLayouter places every image of a list exactly once inside the page, with a
 * positive size and with no two rectangles overlapping, and that an empty list gives an empty
 * layout.
 */
package com.solsadex.autolayoutlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ETLayouterTest {

	/**
	 * Floating-point edges may miss the page or a neighbour by rounding, and a shared edge must
	 * not count as overlap.
	 */
	private static final double EPS = 1e-6;

	@Test
	public void laysOutImagesOfDifferentShapesOnceEachInsideThePageWithoutOverlap() {
		// The four images cover landscape, portrait, square and a wide panorama shape.
		List<ETImageData> images = Arrays.asList(new ETImageData("a.jpg", 4000, 3000),
				new ETImageData("b.jpg", 3000, 4000), new ETImageData("c.jpg", 2000, 2000),
				new ETImageData("d.jpg", 6000, 2000));
		ETRect page = new ETRect(0, 0, 1200, 800);

		ETLayoutData layout = new ETLayouter().createLayout(images, page);

		assertEquals(images.size(), layout.size());
		List<ETRect> rects = new ArrayList<ETRect>();
		for (ETImageData image : images) {
			ETRect r = layout.get(image);
			assertTrue(image + " placed", r != null && r.width() > 0 && r.height() > 0);
			assertTrue(image + " inside " + r, r.left >= -EPS && r.top >= -EPS && r.right <= 1200 + EPS && r.bottom <= 800 + EPS);
			rects.add(r);
		}
		for (int i = 0; i < rects.size(); i++) {
			for (int j = i + 1; j < rects.size(); j++) {
				ETRect a = rects.get(i), b = rects.get(j);
				// The rectangles must cross on both axes by more than EPS; for example, a right of
				// 600 and b left of 600 gives 600 < 600 - EPS, which is false, so no overlap.
				boolean overlap = a.left < b.right - EPS && b.left < a.right - EPS && a.top < b.bottom - EPS && b.top < a.bottom - EPS;
				assertFalse(a + " overlaps " + b, overlap);
			}
		}
	}

	@Test
	public void noImagesGiveAnEmptyLayout() {
		// An empty list must give no rectangles at all.
		assertTrue(new ETLayouter().createLayout(new ArrayList<ETImageData>(), new ETRect(0, 0, 100, 100)).isEmpty());
	}
}
