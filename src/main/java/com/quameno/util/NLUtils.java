/*
 * Builds export bitmaps for photo products and writes most of them to files, returning the file
 * path or a failure marker ("-1", null or ""). For a main image placed in a DrawingPanel,
 * getPositioningAndScaleForExport turns the visible workspace window into a pixel rectangle of the
 * full-size source and a factor of source pixels per workspace unit. exportImage and
 * exportImageForFlipBook pass that rectangle to a BitmapRegionDecoder, then pass the decoded
 * region and the same factor to addSubImagesToBitmap, fit the result to the product's optimal size
 * and draw a cover title through getStaticLayoutForCoverTitle. The collage exporters and
 * ExportAutoCollageThumbTask instead crop each image in an ETLayoutData around its centre to its
 * layout rectangle and draw it into one canvas. Many methods read the current product from the
 * ApplicationMgr singleton, so that product must be set before they run.
 */
package com.quameno.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Product;
import com.quameno.view.makebasket.imageCrop.DicePanel;
import com.quameno.view.makebasket.imageCrop.DrawingPanel;
import com.quameno.view.makebasket.imageCrop.NLImageView;
import com.quameno.view.makebasket.imageCrop.PhotoAlbumPage;
import com.quameno.view.makebasket.imageCrop.SubImageView;
import com.quameno.view.makebasket.imageCrop.WorkspaceTopThumbsFragment;
import com.solsadex.autolayoutlibrary.ETImageData;
import com.solsadex.autolayoutlibrary.ETLayoutData;
import com.solsadex.autolayoutlibrary.ETRect;
import com.ephoto.photonew.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

// a set of functions that are frequently used in the context of exporting photos.
public class NLUtils {

	public static void vibrate(Context context, int millis) {
		// The returned service is used without a check, so the device must expose a vibrator
		// service; millis is the vibration length in milliseconds.
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(millis);
	}

	public static boolean isPreJelly() {
		// True only on platform levels below Jelly Bean (API 16).
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
	}

	// calculates a Rect that describes the position of the composite-image in
	// the recycle view that should be exported
	// rect is needed as input for BitmapRegionDecoder.decodeRegion
	public static PositionAndScale getPositioningAndScaleForExport(DrawingPanel drawingPanel) {
		// The factor is source pixels per workspace unit, taken from the axis on which the image
		// exactly fills the workspace. The rectangle has the workspace's shape in source pixels.
		// When the rotation swaps the sides, the rectangle is expressed in the rotated image's
		// pixel grid, which is why the exporters decode from a rotated temporary file in that
		// case.
		final PositionAndScale pas = new PositionAndScale();
		final int originalImageWidth = drawingPanel.getOriginalImageWidth();
		final int originalImageHeight = drawingPanel.getOriginalImageHeight();
		// Offsets become negative when the image is pushed left or up; the negation below turns
		// them into positive start coordinates inside the source.
		final double horizontalOffset = drawingPanel.getHorizontalOffset() - drawingPanel.getViewOffset();
		final double verticalOffset = drawingPanel.getVerticalOffset() - drawingPanel.getViewOffset();
		final double workspaceWidth = drawingPanel.getWorkspaceWidth();
		final double workspaceHeight = drawingPanel.getWorkspaceHeight();
		// Rotations of 0 and 180 give 0 here and keep the source's width and height in place. Any
		// value that is not a multiple of 180, such as 90, 270 or -90, takes the second branch,
		// where the two sides are swapped.
		final int bitmapRotation = drawingPanel.getImageRotation() % 180;
		double scalingFactor;
		// calculate how much the imageOffset has changed and moved
		// using scalingFactor you can determine how much
		// to start/end x and y of rect
		// rect always has the size of imageScaleOption recycleView
		int left = 0, right = 0, top = 0, bottom = 0;
		if (bitmapRotation == 0) {
			if (drawingPanel.getHowImageWillBeMoved() == DrawingPanel.IMAGE_WILL_BE_MOVED_HORIZONTALLY) {
				// The image fills the workspace height, so the height fixes the factor. Example: a
				// 4000x3000 source in a 400x400 workspace gives 3000/400 = 7.5; with
				// horizontalOffset -60, left = 450 and right = 3000 + 450 = 3450, a 3000x3000
				// square cut over the full height.
				scalingFactor = originalImageHeight / workspaceHeight;
				left = (int) Math.round(horizontalOffset * (-1) * scalingFactor);
				right = (int) Math.round(workspaceWidth * scalingFactor) + left;
				top = 0;
				bottom = originalImageHeight;
			} else if (drawingPanel.getHowImageWillBeMoved() == DrawingPanel.IMAGE_WILL_BE_MOVED_VERTICALLY) {
				// The image fills the workspace width. Example: a 3000x4000 source in a 400x400
				// workspace gives a factor of 7.5; with verticalOffset -80, top = 600 and bottom =
				// 3000 + 600 = 3600.
				scalingFactor = originalImageWidth / workspaceWidth;
				top = (int) Math.round(verticalOffset * (-1) * scalingFactor);
				bottom = (int) Math.round(workspaceHeight * scalingFactor) + top;
				left = 0;
				right = originalImageWidth;
			} else {
				// With no movement axis, the whole source is exported and the factor is taken from
				// the width.
				scalingFactor = originalImageWidth / workspaceWidth;
				left = 0;
				right = originalImageWidth;
				top = 0;
				bottom = originalImageHeight;
			}
		} else {
			if (drawingPanel.getHowImageWillBeMoved() == DrawingPanel.IMAGE_WILL_BE_MOVED_HORIZONTALLY) {
				Log.v("getHowImageWillBeMoved", "IMAGE_WILL_BE_MOVED_HORIZONTALLY");
				// After a quarter turn, the displayed height is the source's original width, so
				// that width divided by the workspace height gives the factor. The bottom of the
				// full-height cut is also originalImageWidth.
				scalingFactor = originalImageWidth / workspaceHeight;
				
				left = (int) Math.round(horizontalOffset * (-1) * scalingFactor);
				right = (int) Math.round(workspaceWidth * scalingFactor) + left;
				top = 0;
				bottom = originalImageWidth;
			} else if (drawingPanel.getHowImageWillBeMoved() == DrawingPanel.IMAGE_WILL_BE_MOVED_VERTICALLY) {
				Log.v("getHowImageWillBeMoved", "IMAGE_WILL_BE_MOVED_VERTICALLY");
				// In the rotated view the displayed width is the source's original height, which
				// therefore sets both the factor and the right edge.
				scalingFactor = originalImageHeight / workspaceWidth;
				
				top = (int) Math.round(verticalOffset * (-1) * scalingFactor);
				bottom = (int) Math.round(workspaceHeight * scalingFactor) + top;
				left = 0;
				right = originalImageHeight;
			} else {
				// whole image was rotated by 90 or 270 degrees,
				// so the width now is the height
				scalingFactor = originalImageHeight / workspaceWidth;
				// The whole rotated image is taken; width and height trade places in the
				// rectangle.
				left = 0;
				top = 0;
				bottom = originalImageWidth;
				right = originalImageHeight;
			}
		}
		// The edges follow Rect conventions (right and bottom exclusive), because the exporters
		// build a Rect from them for decodeRegion.
		pas.left = left;
		pas.top = top;
		pas.right = right;
		pas.bottom = bottom;
		pas.scalingFactor = scalingFactor;
		return pas;
	}

	/**
	 * A plain result holder with public mutable fields. The edges are source pixels of the image
	 * as it will be decoded (rotated if needed), and scalingFactor converts workspace units to
	 * those pixels.
	 */
	public static class PositionAndScale {
		public int left;
		public int top;
		public int right;
		public int bottom;
		public double scalingFactor;

		public void dumpLog() {
			// All values are logged at warning level under one tag.
			Log.w("PositionAndScale", "left: " + left);
			Log.w("PositionAndScale", "right: " + right);
			Log.w("PositionAndScale", "top: " + top);
			Log.w("PositionAndScale", "bottom: " + bottom);
			Log.w("PositionAndScale", "scalingFactor: " + scalingFactor);
		}
	}

	
	/**
	 * Renders what a page frame shows into a bitmap inset by a 4dp margin on each side. Child 0 is
	 * drawn as the NLImageView main image, and every later child that is not an arrow overlay is
	 * drawn as a SubImageView. On the right-hand frame of the front spread the cover title is
	 * added. If pap is given, the bitmap also replaces pap's thumbnail file. Returns null if the
	 * frame is unmeasured, the canvas cannot be allocated, or any child fails to draw.
	 */
	public static Bitmap exportThumbnail(Context c, DrawingPanel dp, FrameLayout frame, int leftLayout, PhotoAlbumPage pap){
		// Enabling the caches also measures and lays out every child, so the measured size checked
		// next reflects that pass.
		NLUtils.setDrawingCacheState(frame, true);
		if(frame.getMeasuredHeight() <= 0 || frame.getMeasuredWidth() <= 0){
			Log.e("autobus","frame has size 0");
			return null;
		}
		float marginThickness = 4;
		float scale = c.getResources().getDisplayMetrics().density;
    	// Converts 4dp to pixels and adds 0.5 without truncating. At density 2.0 this gives 8.5,
    	// so a 600-pixel-wide frame yields a (int)(600 - 17) = 583-pixel-wide bitmap.
    	marginThickness =(float) ((marginThickness*scale)+0.5f);
		Bitmap bitmap;
		Canvas canvas;
		try{
			// The try catches OutOfMemoryError separately because large ARGB_8888 bitmaps are 4
			// bytes per pixel; either failure ends the export with null.
			bitmap = Bitmap.createBitmap((int)(frame.getMeasuredWidth()-2*marginThickness), (int)(frame.getMeasuredHeight()-2*marginThickness), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		}catch (Exception e){
			e.printStackTrace();
			return null;
		} catch(OutOfMemoryError e){
			e.printStackTrace();
			System.gc();
			return null;
		}
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		
		for(int i=0; i < frame.getChildCount(); i++){ //go through all children in turn and draw them to the canvas		
			try{
			//important - first child is a NLImageView (with the main image inside), all other children are SubImageViews (when they exist)
			//draw the child's bitmap to the canvas
				if(i==0){//main image
					NLImageView niv = (NLImageView) frame.getChildAt(i);						
					frame.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					Bitmap nivbitmap = niv.getDrawingBitmap();
					// The main image is cut starting margin pixels in from its top-left corner and
					// drawn at the canvas origin with an identity matrix. Both the cut and the
					// source bitmap are recycled right after drawing, so the bitmap from
					// getDrawingBitmap is owned and freed here.
					Bitmap scaledBitmap = Bitmap.createBitmap(nivbitmap, (int)marginThickness, (int)marginThickness, (int)(nivbitmap.getWidth()-marginThickness), (int)(nivbitmap.getHeight()-marginThickness)); 
					canvas.drawBitmap(scaledBitmap, matrix, paint);
					if(scaledBitmap != null)
						scaledBitmap.recycle();
					if(nivbitmap != null)
						nivbitmap.recycle();
					System.gc();
				}
				else{
					// Children tagged as arrow overlays are skipped; isOverlayArrow matches the
					// tag by reference.
					if(!NLUtils.isOverlayArrow(frame.getChildAt(i))){

						SubImageView siv = (SubImageView) frame.getChildAt(i);
						
						// The copy is used only to read the drawing bitmap's size, which is
						// multiplied by the view's bitmap scale. For example, 200x100 at scale 1.5
						// is drawn at 300x150.
						Bitmap bmp = Bitmap.createBitmap(siv.getDrawingBitmap());
						int realBitmapWidth = (int)(bmp.getWidth() * siv.getBitmapScale());
						int realBitmapHeight = (int)(bmp.getHeight() * siv.getBitmapScale());
	
						Bitmap imgBitmap = Bitmap.createScaledBitmap(siv.getDrawingBitmap(), realBitmapWidth, realBitmapHeight, false);
						float x1 = (int)siv.getmLeft();
						float y1 = (int)siv.getmTop();
						
						Matrix m = siv.getImageMatrix();	
						// setRotate replaces whatever the matrix held, so only the view's rotation
						// about its pivot and the translation to its left/top position end up in
						// m.
						m.setRotate(siv.getRotationAngle(), siv.getPivotX(), siv.getPivotY());
						m.postTranslate(x1, y1);
						canvas.drawBitmap(imgBitmap, m, paint);							
					}
				} 
			}catch(Exception e){
				e.printStackTrace();
				return null;
			} catch(OutOfMemoryError e){
				e.printStackTrace();
				System.gc();
				return null;
			}
		}
		//check whether to add a "title" to the thumbnail!
		Product product = null;
		if(Utils.isTablet(c)){
			product = ApplicationMgr.getInstance().getCurrentProduct();
			boolean hasBackCover = NLUtils.hasBackCover(product);
		}
		boolean rightFrame = false;
		if(frame.getId() == R.id.frame_layout_right)
			rightFrame = true;
		// Left spread 0 together with the right frame is the front cover. The cast means c must be
		// an Activity. getStaticLayoutForCoverTitle translates the canvas to the title position
		// before draw, and factor 1 keeps screen sizes.
		if(leftLayout == 0 && rightFrame){ //we are at the front of the book
			//paint the title onto the canvas
			TextView textView = (TextView) ((Activity) c).findViewById(R.id.photobook_title_textview);
			if(textView != null){
				StaticLayout layout = NLUtils.getStaticLayoutForCoverTitle(c, canvas, textView, 1);
				layout.draw(canvas);
			}
		}
		// The old thumbnail file is deleted before a new unique path under the current product's
		// id is written. A write IOException is only logged, and pap still receives the new path.
		if(pap != null){
			if(pap.getThumbPath() != null){
				if(!pap.getThumbPath().isEmpty()){
					File f = new File(pap.getThumbPath());
					f.delete();
				}
			}
			String thumbPath = FileUtils.getUniqueFilePath(ApplicationMgr.getInstance().getCurrentProduct().getProductId());
			try {
				FileUtils.writeBitmapToFile(thumbPath, bitmap);
			} catch (IOException e) {				
				e.printStackTrace();
			}
			pap.setThumbPath(thumbPath);
		}
		// Caches are switched off only on this success path; the early null returns leave them
		// enabled.
		NLUtils.setDrawingCacheState(frame, false);
		return bitmap;
	}
	
	
	public static void setDrawingCacheState(View v, boolean val){
		// v must be a ViewGroup, because of the cast. When enabling, each child is measured
		// unconstrained using its layout-param size as the hint, laid out at the parent's origin,
		// and has its cache built at low quality. When disabling, only the flag is cleared.
		ViewGroup parent = (ViewGroup) v;
		for(int i=0; i < parent.getChildCount(); i++){
			View child = parent.getChildAt(i);
			child.setDrawingCacheEnabled(val);
			if(val){
				child.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		        int width = child.getLayoutParams().width;
		        int height = child.getLayoutParams().height;
		        child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED));
		        child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight()); 
				child.buildDrawingCache(true);
			}
		}
	}
	
	// use this function to calculate an inSampleSize for decoding bitmaps,
	// the aim is to downscale the bitmap to fit the screen resolution
	public static int calculateInSampleSizeToFitDisplay(Context context, int originalImageWidth, int originalImageHeight) {
		final int width, height;
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		width = size.x;
		height = size.y;
		int inSampleSize = 1;
		// Example: on a 1080x1920 display, an 8000x6000 image halves to 4000x3000. 3000 > 1920 and
		// 4000 > 1080 doubles the size to 2; 1500 > 1920 fails, so 2 is returned and the decode is
		// 4000x3000. A 4000x3000 image stops at 1.
		if (originalImageHeight > height || originalImageWidth > width) {
			final int halfHeight = originalImageHeight / 2;
			final int halfWidth = originalImageWidth / 2;
			// Calculate the largest inSampleSize value that is a power of 2
			// and keeps both halved dimensions larger than the display
			while ((halfHeight / inSampleSize) > height && (halfWidth / inSampleSize) > width) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * 
	 * @param context
	 * @param drawingPanel
	 *            the DrawingPanel it is needed to get info about size and
	 *            offset in workspace
	 * @param subImgViews
	 * @param product
	 * @param title
	 * @param useScreenSize
	 *            true is if simply a "to screen size" export is required
	 * @return the path of the exported image
	 */
	public static String exportImage(Context context, DrawingPanel drawingPanel, ArrayList<SubImageView> subImgViews, Product product, TextView title, boolean useScreenSize) {
		// The steps are: compute the source rectangle; if the image is rotated, write a rotated
		// full-size copy to a temporary file; region-decode with a sample size; add sub-images;
		// fit to the product's optimal size; write to a new unique file; then, with a title,
		// redraw it and overwrite the same file. Returns "" for a null panel, null when there is
		// no image source or the rotated copy cannot be written, "-1" for decode, sub-image or
		// write failures, otherwise the export path.
		System.gc();

		if (drawingPanel == null)
			return "";

		String imagePath;
		// The rectangle is in full-resolution pixels of the image actually decoded, so the
		// rotation step below must happen before the decoder is opened.
		final PositionAndScale pas = getPositioningAndScaleForExport(drawingPanel);
		final int left = pas.left;
		final int right = pas.right;
		final int top = pas.top;
		final int bottom = pas.bottom;
		final double scalingFactor = pas.scalingFactor;
		final Rect rect = new Rect(left, top, right, bottom);

		String imageSource = drawingPanel.getImageSource();

		if (imageSource == null) {
			Log.e("ERROR", "ImagePath is null");
			System.gc();
			return null;
		} else {
			imagePath = FileUtils.removeImageLoaderPrefix(imageSource);
		}

		BitmapRegionDecoder decoder;
		String rotatedImagePath = null;

		boolean imageWasRotated = drawingPanel.getImageRotation() != 0; // passed on to ImageUtils.calculateInSampleSizeBasedOnProductOptimalSize

		// check if rotated should be handled in decoder...
		if (drawingPanel.getImageRotation() != 0) {
			// first, create temporary bitmap with the given rotation
			Matrix matrix = new Matrix();
			// Rotating about the origin is enough, because createBitmap with a matrix sizes the
			// result to the rotated bounds. A 4000x3000 source turned 90 degrees becomes
			// 3000x4000, matching the swapped rectangle.
			matrix.postRotate(drawingPanel.getImageRotation());

			// the computed sample size is not used, the image is decoded at full size
			BitmapFactory.Options tempOptions = new BitmapFactory.Options();
			if (useScreenSize) {
				tempOptions.inSampleSize = calculateInSampleSizeToFitDisplay(context, drawingPanel.getOriginalImageWidth(), drawingPanel.getOriginalImageHeight());
			} else {
				tempOptions.inSampleSize = ImageUtils.calculateInSampleSizeBasedOnProductOptimalSize(product, imageSource, imageWasRotated);
			}
			// Full-size decoding keeps the temporary file on the same pixel grid that the
			// rectangle's coordinates assume.
			tempOptions.inSampleSize = 1;
			tempOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

			final Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath, tempOptions);
			Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);

			// turn rotated bitmap into new source image...
			rotatedImagePath = FileUtils.getUniqueFilePath(product.getProductId());

			try {
				FileUtils.writeBitmapToFile(rotatedImagePath, rotatedBitmap);
				rotatedBitmap.recycle();
				rotatedBitmap = null;
				System.gc();
			} catch (IOException e1) {
				e1.printStackTrace();
				return null;
			}

			// ...so we can replace the unmodified filePath with the new rotated one
			imagePath = rotatedImagePath;
		}
		try {
			// If opening fails, decoder stays null; the decodeRegion call below then throws, and
			// that is caught and returned as "-1".
			decoder = BitmapRegionDecoder.newInstance(imagePath, true);
		} catch (IOException e) {
			e.printStackTrace();
			decoder = null;
		}

		// getting images into BitmapFactory-Options and set InSample
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		if (useScreenSize) {
			options.inSampleSize = calculateInSampleSizeToFitDisplay(context, drawingPanel.getOriginalImageWidth(), drawingPanel.getOriginalImageHeight());
		} else {
			// For product export, the sample size is computed against the file actually decoded,
			// which is the rotated copy when one was written.
			options.inSampleSize = ImageUtils.calculateInSampleSizeBasedOnProductOptimalSize(product, imagePath, imageWasRotated);
		}

		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap bitmap = null;
		try {
			Log.d("TEST", "rect: " + (rect == null) + " options: " + (options == null));
			// bitmap is downscaled, but for photo-books doesn't fit the predefined aspect ratio, that is adjusted below
			bitmap = decoder.decodeRegion(rect, options);
		} catch (Exception e) {
			e.printStackTrace();
			releaseRegionExport(decoder, rotatedImagePath);
			return "-1";
		} catch (OutOfMemoryError e){
			releaseRegionExport(decoder, rotatedImagePath);
			return "-1";
		}

		if (subImgViews != null && subImgViews.size() > 0) {
			// addSubImagesToBitmap recycles the bitmap it is given, so the local reference must be
			// replaced by its result. It also overwrites options.inSampleSize for each sub-image.
			bitmap = addSubImagesToBitmap(context, bitmap, subImgViews, scalingFactor, options, useScreenSize);
			if (bitmap == null) {
				releaseRegionExport(decoder, rotatedImagePath);
				System.gc();
				return "-1";
			}
		}

		// finished using decoder, recycle it
		decoder.recycle();

		// A fresh unique path under the product id is used, so repeated exports do not overwrite
		// each other.
		String exportPath = FileUtils.getUniqueFilePath(product.getProductId());

		// scale down bitmap as preparation for smaller file size for photo-products
		if(Utils.hasPredefinedAspectRatio(product)){
			// width and height of target image
			int neededWidth = product.getOptimalWidth();
			int neededHeight = product.getOptimalHeight();
			// aspect ratio of target image
			float optimalRatio = product.getOptimalWidth() / product.getOptimalHeight();
			// Where the two ratios differ, the longer optimal side becomes the height and the
			// width follows the required ratio.
			float neededRatio = product.getAspectRatioWidth() / product.getAspectRatioHeight();
			// only a fixed aspect ratio is allowed for the target image - no free aspect ratio
			if(optimalRatio != neededRatio){
				// Example: with optimal size 3000x2000 and a required ratio of 1.25 that differs
				// from optimalRatio, the target becomes 3000 x 1.25 = 3750 wide and 3000 high.
				neededWidth = (int) ((float)Math.max(product.getOptimalWidth(), product.getOptimalHeight()) * (float)neededRatio);
				neededHeight = Math.max(product.getOptimalWidth(), product.getOptimalHeight());
			}
			// rescale to the target size, swapping width and height for portrait images
			if(bitmap.getWidth() > neededWidth || bitmap.getHeight() > neededHeight){
				// The bitmap is only scaled down, never up. It is forced to the exact target size,
				// so its own aspect ratio is stretched to the product's. Example: a 2000x3000
				// portrait bitmap against a 3000x2000 target exceeds it in height; it is neither
				// wider than high nor is the target portrait, so it becomes 2000x3000.
				if(bitmap.getWidth() > bitmap.getHeight() || neededWidth < neededHeight){
					bitmap = Bitmap.createScaledBitmap(bitmap, neededWidth, neededHeight, true);
				}
				else{
					bitmap = Bitmap.createScaledBitmap(bitmap, neededHeight, neededWidth, true);
				}
			}
		}

		try {
			Log.w("imgsize", "w: " + bitmap.getWidth() + " h: " + bitmap.getHeight());
			FileUtils.writeBitmapToFile(exportPath, bitmap);
			// The rotated temporary file is removed only after the untitled export has been
			// written.
			if(rotatedImagePath != null){
				File f = new File(rotatedImagePath);
				f.delete();
			}

		} catch (IOException e) {
			e.printStackTrace();
			return "-1";
		} catch (OutOfMemoryError e){
			e.printStackTrace();
			return "-1";
		}

		if (title != null) {
			Log.e("title", "adding title");
			// A mutable copy is needed to draw on. The title is scaled by the bitmap's longer side
			// over the matching workspace side: a 1500x1500 bitmap in a 400-wide workspace gives
			// 1500/400 = 3.75.
			Bitmap b = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas c = new Canvas(b);
			double neededScaleFactor = 0;
			if(bitmap.getHeight() > bitmap.getWidth()){
				neededScaleFactor = bitmap.getHeight()/drawingPanel.getWorkspaceHeight();
			}
			else{
				neededScaleFactor = bitmap.getWidth()/drawingPanel.getWorkspaceWidth();
			}
			StaticLayout layout = null;
			if(useScreenSize){
				layout = getStaticLayoutForCoverTitle(context, c, title, neededScaleFactor);
			}
			else{
				layout = getStaticLayoutForCoverTitle(context, c, title, neededScaleFactor);
			}
			// The layout function has already moved the canvas origin to the horizontal centre and
			// the title's top. With a centre-aligned paint, each line is centred on the page.
			layout.draw(c);
			try {
				// The titled version overwrites the untitled file at the same path.
				FileUtils.writeBitmapToFile(exportPath, b);
			} catch (IOException e) {
				e.printStackTrace();
				return "-1";
			} catch(OutOfMemoryError e){
				e.printStackTrace();
				return "-1";
			}
			Log.e("DBG7", "added title!");
		}

		System.gc();
		return exportPath;
	}

	/*
	 * Checks if the value lies within 2% of the needed aspect ratio
	 */
	public static boolean aspectRatioWithinTolerance(float neededAspectRatio, float valueToCheck) {
		// The tolerance is relative and inclusive. For a needed ratio of 1.5, delta is 0.03, and
		// anything from 1.47 to 1.53 passes.
		final double delta = neededAspectRatio * 0.02;
		final double low = neededAspectRatio - delta;
		final double high = neededAspectRatio + delta;
		return (low <= valueToCheck && high >= valueToCheck);
	}

	private static void releaseRegionExport(BitmapRegionDecoder decoder, String rotatedImagePath) {
		// Cleanup for the failure paths of the region exporters. Each part is skipped when null,
		// so it can run whether or not the decoder opened or a rotated file exists.
		if (decoder != null)
			decoder.recycle();
		if (rotatedImagePath != null)
			new File(rotatedImagePath).delete();
	}

	/**
	 * Draws each sub-image onto a mutable copy of bitmap. Its size, pivot and top-left position
	 * are converted from workspace units to output pixels by multiplying by scalingFactor and
	 * dividing by the main image's sample size. Each sub-image file is decoded with its own sample
	 * size, given its border if requested, stretched to the target size, rotated about the scaled
	 * pivot and translated into place.
	 */
	public static Bitmap addSubImagesToBitmap(Context context, Bitmap bitmap, ArrayList<SubImageView> subImgViews, double scalingFactor, BitmapFactory.Options options, boolean useScreenSize) {
		Bitmap b = null;				
		try{
			// The source bitmap is recycled right after the mutable copy is made, so callers must
			// not use their reference afterwards. The result is null if the copy fails or memory
			// runs out while drawing.
			b = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			bitmap.recycle();
			// The main image's sample size is read before the loop, because the loop writes each
			// sub-image's sample size into the same options object.
			int inSampleSize = options.inSampleSize;
			Canvas c = new Canvas(b);
			int svSize = subImgViews.size();
			for (int currentPosition = 0; currentPosition < svSize; currentPosition++) {
				SubImageView svCurrent = subImgViews.get(currentPosition);
				// store your subimagePath
				String subImgPath = FileUtils.removeImageLoaderPrefix(svCurrent.getImagePath());
				// size of the subimage as shown in the workspace
				final int realWidthVisible = svCurrent.getScaledWidth();
				final int realHeightVisible = svCurrent.getScaledHeight();
				// size of the subimage in the exported bitmap

				int real_subimageWidth = (int) (realWidthVisible * scalingFactor / inSampleSize);
				// Example: a sub-image shown at 100x80 with factor 7.5 and main sample size 2
				// becomes 375x300 in the output.
				int real_subimageHeight = (int) (realHeightVisible * scalingFactor / inSampleSize);
				// read the dimensions of the subimage file
				BitmapFactory.Options optionsTemp = new BitmapFactory.Options();
				optionsTemp.inJustDecodeBounds = true;
				// A bounds-only decode fills outWidth and outHeight without allocating pixels.
				BitmapFactory.decodeFile(subImgPath, optionsTemp);
				final int imageWidth = optionsTemp.outWidth;
				final int imageHeight = optionsTemp.outHeight;				
				// Screen exports use a fixed sample size of at least 4. Product exports compute
				// one from the file's size and the target size. The value stays in the caller's
				// options after this method returns.
				options.inSampleSize = useScreenSize ? 4 : calculateInSampleSize(imageWidth, imageHeight, real_subimageWidth, real_subimageHeight);
				if (useScreenSize) {
					options.inSampleSize = Math.max(options.inSampleSize, 4);
				}
				Bitmap subImgBitmap = BitmapFactory.decodeFile(subImgPath, options);

				// draw border onto bitmaps
				Bitmap borderedSubImageBitmap = subImgBitmap;
				// With a border, the plain decode is recycled, and both names then refer to the
				// bordered bitmap. Either way the unscaled bitmap is recycled once the scaled one
				// exists.
				if (svCurrent.shouldDrawBorder()) {
					borderedSubImageBitmap = svCurrent.createBorderedBitmap(subImgBitmap);
					subImgBitmap.recycle();
					subImgBitmap = borderedSubImageBitmap;
				}
				subImgBitmap = Bitmap.createScaledBitmap(subImgBitmap, real_subimageWidth, real_subimageHeight, true);
				borderedSubImageBitmap.recycle();
				borderedSubImageBitmap = null;

				// draw subImages into b
				// draw the subImage in the bitmap using rotation
				float pivot_X = (int) (svCurrent.getPivotX() * scalingFactor / inSampleSize);
				float pivot_Y = (int) (svCurrent.getPivotY() * scalingFactor / inSampleSize);
				Matrix m = new Matrix();
				m.setRotate(svCurrent.getRotationAngle(), pivot_X, pivot_Y);
				double topScaled = svCurrent.getmTop() * scalingFactor / inSampleSize;
				double leftScaled = svCurrent.getmLeft() * scalingFactor / inSampleSize;
				m.postTranslate((float) leftScaled, (float) topScaled);
				c.drawBitmap(subImgBitmap, m, new Paint());

			} // for each subImages
		} catch(OutOfMemoryError e){
			e.printStackTrace();
			if (b != null)
				b.recycle();
			return null;
		}

		return b;
	}

	/**
	 * The original height is tested against reqWidth and the width against reqHeight. Example: a
	 * 4000x3000 image with 375x300 requested halves to 1500 and 2000; the size doubles to 2, then
	 * 4, and stops when 375 > 375 fails, giving 4.
	 */
	private static int calculateInSampleSize(int originalWidth, int originalHeight, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int width = originalWidth, height = originalHeight;
		int inSampleSize = 1;
		if (height > reqWidth || width > reqHeight) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Calculate the largest inSampleSize value that is a power of 2
			// and keeps both halved dimensions larger than the requested ones.
			while ((halfHeight / inSampleSize) > reqWidth && (halfWidth / inSampleSize) > reqHeight) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Builds the cover-title layout and moves c so that a following layout.draw places it. The
	 * text size and layout width are the TextView's scaled by scalingFactor, and the line sits
	 * above the bottom edge by the title parent's scaled top plus a margin. The translation is not
	 * undone, so the caller draws right after. The title's parent must be a View, and the current
	 * product's optimal height must be nonzero.
	 */
	public static StaticLayout getStaticLayoutForCoverTitle(Context context, Canvas c, TextView title, double scalingFactor) {

		String text = title.getText().toString();

		Paint nTextPaint = new Paint(title.getPaint());
		nTextPaint.setStyle(Paint.Style.FILL);
		nTextPaint.setColor(title.getTextColors().getDefaultColor());
		nTextPaint.setAntiAlias(true);
		nTextPaint.setTextAlign(Paint.Align.CENTER);

		float nScale = context.getResources().getDisplayMetrics().density;
		nTextPaint.setTextSize(title.getTextSize() * (float) scalingFactor);
		int yMargin = ApplicationMgr.getInstance().getCurrentProduct().getOptimalHeight();
		int xMargin = ApplicationMgr.getInstance().getCurrentProduct().getOptimalWidth();
		// Example: on a 1500-pixel-high canvas with optimal height 3000, margin = 100 x 1500 /
		// 3000 = 50. With a parent top of 20 and factor 3.75, titleMargin = 75 + 50 = 125, so y =
		// 1500 - layoutHeight - 125.
		int margin = (100 * c.getHeight()) / yMargin;		
		int titleMargin = (int) (((View) title.getParent()).getTop() * scalingFactor) + margin;

		StaticLayout layout = null;

		TextPaint tp = new TextPaint();
		tp.set(nTextPaint);

		layout = new StaticLayout(text, tp, (int) (title.getWidth() * scalingFactor), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		int y = c.getHeight() - layout.getHeight() - titleMargin;
		int x = c.getWidth() / 2;
		c.translate(x, y);
		return layout;
	}
	
	/**
	 * A phone variant: the text size comes from the textSize argument rather than the view, and
	 * the bottom gap is a fixed 20 pixels.
	 */
	public static StaticLayout getStaticLayoutForCoverTitleForPhone(Context context, Canvas c, TextView title, double scalingFactor, int textSize) {

		String text = title.getText().toString();

		Paint nTextPaint = new Paint(title.getPaint());
		nTextPaint.setStyle(Paint.Style.FILL);
		nTextPaint.setColor(title.getTextColors().getDefaultColor());
		nTextPaint.setAntiAlias(true);
		nTextPaint.setTextAlign(Paint.Align.CENTER);

		float nScale = context.getResources().getDisplayMetrics().density;
		// Example: textSize 20, factor 2 and density 2 give (int)(20 x 2 x 2.4) = 96.
		nTextPaint.setTextSize((int)(textSize * scalingFactor * (nScale + 0.4)));
		int xMargin = c.getWidth();
		int yMargin = c.getHeight();
		// This is 100 for any nonzero canvas height and is only logged; a zero-height canvas
		// raises an ArithmeticException.
		int margin = (100 * c.getHeight()) / yMargin;		
		
		StaticLayout layout = null;

		TextPaint tp = new TextPaint();
		tp.set(nTextPaint);

		layout = new StaticLayout(text, tp, (int) (title.getWidth() * scalingFactor), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		int y = c.getHeight() - layout.getHeight() - 20;
		int x = c.getWidth() / 2;
		c.translate(x, y);
		
		Log.w("title", "export-textSize: "+title.getTextSize());
		Log.w("title", "export-w: "+title.getWidth()*scalingFactor);
		Log.w("title", "export-mScale: "+nScale);
		Log.w("title", "export-scalingFactor: "+scalingFactor);
		Log.w("title", "export-margin: "+margin); 
		Log.w("title", "export-x: "+x); 
		Log.w("title", "export-y: "+y);
		 
		return layout;
	}

	public static String exportImageForFlipBook(Context context, DrawingPanel drawingPanel, ArrayList<SubImageView> subImgViews, Product product, TextView title, boolean useScreenSize, int position) {
		// Passes 0 for width and height; in the long overload these only feed a temporary sample
		// size that is then set to 1.
		return NLUtils.exportImageForFlipBook(context, drawingPanel, subImgViews, product, title, useScreenSize, position, 0, 0);
	}
	
	public static String exportAutocollageFlipbookThumb(int position, int color, ETRect workspacePageRect, ETLayoutData layoutData) {
		// Builds a collage thumbnail at the workspace's own pixel size and writes it to a fixed
		// per-position file under external storage, replacing any earlier one. A write failure is
		// only logged, and the path is still returned.
		int width = (int) workspacePageRect.width();
		int height = (int) workspacePageRect.height();
	
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);		
		Canvas myCanvas = new Canvas(bitmap);
		myCanvas.drawColor(color);
	
		ETRect targetRect = new ETRect(0, 0, width, height);
		// The canvas matches the workspace width up to truncation to int, so this factor is 1 or
		// just below it.
		double scaleFactor = (double) targetRect.width() / (double) workspacePageRect.width();
		for (ETImageData imageData : layoutData.keySet()) {
			ETRect rect = layoutData.get(imageData);
			int targetWidth = (int) (rect.width() * scaleFactor);
			int targetHeight = (int) (rect.height() * scaleFactor);
			int inSampleSize = ImageUtils.calculateInSampleSizeBasedOnRequiredSize(targetWidth, targetHeight, imageData.getMyPath());
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			Bitmap autoCollagePart = BitmapFactory.decodeFile(imageData.getMyPath(), options);
	
			if (autoCollagePart != null) {
				int sourceRectLeft = 0, sourceRectTop = 0, sourceRectRight = autoCollagePart.getWidth(), sourceRectBottom = autoCollagePart.getHeight();
				
				// The crop decision uses the image's stated size from imageData, while the crop
				// amounts come from the decoded bitmap.
				double sourceRatio = (double) imageData.width() / imageData.height();
				double rectRatio = rect.width() / rect.height();
				// Example of the centre crop: a 2000x1000 part in a square rectangle is cut to
				// width 1000 starting at 500. A 1000x2000 part in a 1.5:1 rectangle keeps height
				// 666.7, and the int compound assignments truncate the source rectangle to rows
				// 666 to 1333.
				boolean crop = sourceRatio > rectRatio;
				
				if (crop == true) {
					double newWidth = autoCollagePart.getHeight() * rectRatio;
					double left = 0.5 * (autoCollagePart.getWidth() - newWidth);
					sourceRectLeft += left;
					sourceRectRight -= left;
				}
				else {
					double newHeight = autoCollagePart.getWidth() / rectRatio;
					double top = 0.5 * (autoCollagePart.getHeight() - newHeight);
					sourceRectTop += top;
					sourceRectBottom -= top;
				}
				Rect sourceRect = new Rect(sourceRectLeft, sourceRectTop, sourceRectRight, sourceRectBottom);
	
				int destRectLeft, destRectTop, destRectRight, destRectBottom;
				// Layout coordinates are relative to the target origin (0,0) and scaled into
				// canvas pixels.
				destRectLeft = (int) ((rect.left - targetRect.left) * scaleFactor);
				destRectTop =  (int) ((rect.top - targetRect.top) * scaleFactor);
				destRectRight = (int) ((rect.right - targetRect.left) * scaleFactor);
				destRectBottom = (int) ((rect.bottom - targetRect.top) * scaleFactor);
	
				Rect destRect = new Rect(destRectLeft, destRectTop, destRectRight, destRectBottom);
	
				myCanvas.drawBitmap(autoCollagePart, sourceRect, destRect, new Paint());
			}
			else
				Log.e("ERROR", "bitmap is null :(");
		}
		String savePath = Environment.getExternalStorageDirectory() + "/Acme Photo Orders/photohd_pageflip/demobook1/th_" + position + ".jpg";
		try {
			FileUtils.writeBitmapToFile(savePath, bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return savePath;
	}

	/**
	 * 
	 * @param context
	 * @param drawingPanel
	 *            the DrawingPanel it is needed to get info about size and
	 *            offset in workspace
	 * @param subImgViews
	 * @param product
	 * @param title
	 * @param useScreenSize
	 *            true is if simply a "to screen size" export is required
	 * @param position
	 * @param width
	 * @param height
	 * @return the path of the exported image
	 */
	public static String exportImageForFlipBook(Context context, DrawingPanel drawingPanel, ArrayList<SubImageView> subImgViews, Product product, TextView title, boolean useScreenSize, int position, int width, int height) {
		// Follows exportImage, with these differences: it writes to a fixed per-position file,
		// page_ for screen size and th_ otherwise, so each export replaces the previous one.
		// Sub-images always use screen sampling. An OutOfMemoryError while fitting keeps the
		// unscaled bitmap. A failed titled write is only logged. It returns "-1" when the rotated
		// copy cannot be written, and null on an OutOfMemoryError while writing.
		if (drawingPanel == null)
			return "";

		String imagePath;
		final PositionAndScale pas = getPositioningAndScaleForExport(drawingPanel);
		final int left = pas.left;
		final int right = pas.right;
		final int top = pas.top;
		final int bottom = pas.bottom;
		final double scalingFactor = pas.scalingFactor;
		final Rect rect = new Rect(left, top, right, bottom);

		imagePath = drawingPanel.getImageSource();

		if (imagePath == null) {
			Log.e("ERROR", "ImagePath is null");
			return null;
		} else {
			imagePath = FileUtils.removeImageLoaderPrefix(imagePath);
		}

		BitmapRegionDecoder decoder;
		String rotatedImagePath = null;

		boolean imageWasRotated = drawingPanel.getImageRotation() != 0; // passed on to ImageUtils.calculateInSampleSizeBasedOnProductOptimalSize

		// check if rotated should be handled in decoder...
		if (drawingPanel.getImageRotation() != 0) {
			// first, create temporary bitmap with the given rotation
			Matrix matrix = new Matrix();
			matrix.postRotate(drawingPanel.getImageRotation());

			// the computed sample size is not used, the image is decoded at full size
			BitmapFactory.Options tempOptions = new BitmapFactory.Options();
			if (useScreenSize) {
				tempOptions.inSampleSize = calculateInSampleSizeToFitDisplay(context, drawingPanel.getOriginalImageWidth(), drawingPanel.getOriginalImageHeight());
			} else {
				tempOptions.inSampleSize = calculateInSampleSize(drawingPanel.getOriginalImageWidth(), drawingPanel.getOriginalImageHeight(), width, height);
			}
			// Decoding the rotated source at full size keeps its pixel grid the same as the
			// original's, so the region decoder applies the sample size only once.
			tempOptions.inSampleSize = 1;
			tempOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

			final Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath, tempOptions);
			Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);

			// turn rotated bitmap into new source image...
			rotatedImagePath = FileUtils.getUniqueFilePath(product.getProductId());

			try {
				FileUtils.writeBitmapToFile(rotatedImagePath, rotatedBitmap);
				rotatedBitmap.recycle();
				rotatedBitmap = null;
				System.gc();
			} catch (IOException e1) {
				e1.printStackTrace();
				return "-1";
			}

			// ...so we can replace the unmodified filePath with the new rotated one
			imagePath = rotatedImagePath;
		}
		BitmapFactory.Options options;
		try {
			// A failed open leaves decoder null, and the decodeRegion below then ends in the "-1"
			// catch.
			decoder = BitmapRegionDecoder.newInstance(imagePath, true);
		} catch (IOException e) {
			e.printStackTrace();
			decoder = null;
		}

		// getting images into BitmapFactory-Options and set InSample
		options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		if (useScreenSize) {
			options.inSampleSize = calculateInSampleSizeToFitDisplay(context, drawingPanel.getOriginalImageWidth(), drawingPanel.getOriginalImageHeight());
		} else {
			// For non-screen exports, the product-based sample size is computed against the
			// rotated copy when one exists.
			options.inSampleSize = ImageUtils.calculateInSampleSizeBasedOnProductOptimalSize(product, imagePath, imageWasRotated);
		}
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;


		Bitmap bitmap = null;
		try {
			// The rotated temp file is saved at full size, so rect, in full-resolution pixels, fits
			// it as it fits the original.
			// bitmap is downscaled, but for photo-books doesn't fit the predefined aspect ratio, that is adjusted below
			bitmap = decoder.decodeRegion(rect, options);
		} catch (Exception e) {
			e.printStackTrace();
			releaseRegionExport(decoder, rotatedImagePath);
			return "-1";
		}catch(OutOfMemoryError e){
			e.printStackTrace();
			releaseRegionExport(decoder, rotatedImagePath);
			return "-1";
		}

		// Captured before addSubImagesToBitmap, which overwrites options.inSampleSize with each
		// sub-image's own value (at least 4 here).
		final int mainSampleSize = options.inSampleSize;
		if (subImgViews != null && subImgViews.size() > 0) {
			bitmap = addSubImagesToBitmap(context, bitmap, subImgViews, scalingFactor, options, true);
			if (bitmap == null) {
				releaseRegionExport(decoder, rotatedImagePath);
				return "-1";
			}
		}

		// finished using decoder, recycle it
		decoder.recycle();

		// The position number selects the file, so exporting a page again overwrites its earlier
		// image.
		String exportPath = Environment.getExternalStorageDirectory() + "/Acme Photo Orders/photohd_pageflip/demobook1/page_" + position + ".jpg";
		if(!useScreenSize){
			exportPath = Environment.getExternalStorageDirectory() + "/Acme Photo Orders/photohd_pageflip/demobook1/th_" + position + ".jpg";
		}

		// scale down bitmap as preparation for smaller file size for photo-products
		if(Utils.hasPredefinedAspectRatio(product)){
			// width and height of target image
			int neededWidth = product.getOptimalWidth();
			int neededHeight = product.getOptimalHeight();
			// aspect ratio of target image
			float optimalRatio = product.getOptimalWidth() / product.getOptimalHeight();
			float neededRatio = product.getAspectRatioWidth() / product.getAspectRatioHeight();
			// only a fixed aspect ratio is allowed for the target image - no free aspect ratio
			if(optimalRatio != neededRatio){
				neededWidth = (int) ((float)Math.max(product.getOptimalWidth(), product.getOptimalHeight()) * (float)neededRatio);
				neededHeight = Math.max(product.getOptimalWidth(), product.getOptimalHeight());
			}
			// rescale to the target size, swapping width and height for portrait images
			if(bitmap.getWidth() > neededWidth || bitmap.getHeight() > neededHeight){
				// If scaling runs out of memory, bitmap keeps its previous size and is written as
				// is.
				try {
					if(bitmap.getWidth() > bitmap.getHeight() || neededWidth < neededHeight){
						bitmap = Bitmap.createScaledBitmap(bitmap, neededWidth, neededHeight, true);
					}
					else{
						bitmap = Bitmap.createScaledBitmap(bitmap, neededHeight, neededWidth, true);
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}

		}

		try {
			// The untitled page is written first; the titled copy below overwrites it.
			FileUtils.writeBitmapToFile(exportPath, bitmap);
			if(rotatedImagePath != null){
				File f = new File(rotatedImagePath);
				f.delete();
			}

		} catch (IOException e) {
			e.printStackTrace();
			return "-1";
		} catch(OutOfMemoryError e){
			e.printStackTrace();
			return null;
		}

		if (title != null) {
			Bitmap b = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas c = new Canvas(b);
			StaticLayout layout = null;
			if(useScreenSize){
				// The factor is divided by the main image's sample size because the decoded page
				// is that much smaller than the source.
				layout = getStaticLayoutForCoverTitle(context, c, title, scalingFactor/mainSampleSize);
			} else{
				layout = getStaticLayoutForCoverTitle(context, c, title, scalingFactor/mainSampleSize);
			}
			layout.draw(c);
			try {
				// On an IOException here, the untitled image stays in the file and exportPath is
				// still returned.
				FileUtils.writeBitmapToFile(exportPath, b);
			} catch (IOException e) {
				e.printStackTrace();
			} catch(OutOfMemoryError e){
				e.printStackTrace();
				return null;
			}
			Log.e("DBG7", "added title!");
		}

		return exportPath;
	}

	
	  /**
	   * Renders a collage at the product's optimal size into a new unique file and returns its
	   * path, or "-1" if the write fails. maxExport halves both sides and caps each at 8192;
	   * swapDimensions exchanges them. The bitmap is recycled whether or not the write succeeds.
	   */
	  public static String exportAutoCollage(Context context, boolean maxExport,
	      Product product, ETRect workspacePageRect, ETLayoutData layoutData, boolean swapDimensions, int color) {
		
		int width = product.getOptimalWidth();
		int height = product.getOptimalHeight();
	
		float scale = context.getResources().getDisplayMetrics().density; //get the display density
		
		if(maxExport){
			width /=2;
			height /=2;
		}
	
		Log.e("autocollage OW", width + "");
		Log.e("autocollage OH", height + "");
	
		// Example: width 3000 and height 2000 give sum 5000, then height = 5000 - 2000 = 3000 and
		// width = 5000 - 3000 = 2000.
		if (swapDimensions) {
			// swap width and height
			int sum = width + height;
			height = sum - height;
			width = sum - height;
		}
		// The width is capped first while keeping the ratio. For 10000x6000, the factor is 0.8192
		// and height *= truncates 4915.2 to 4915; the height check below then catches any side
		// still too tall.
		if (maxExport && width > 8192){
			float mScaleFactor = 8192f/(float)width;
			width = 8192;
	    	height *= mScaleFactor;
		}
	
		Log.e("autocollage calculated W", width + "");
		Log.e("autocollage calculated H", height + "");
	
	    if(maxExport && height > 8192){
	    	float mScaleFactor = 8192f/(float)height;
	    	width *= mScaleFactor;
	    	height = 8192;
	    }
	
		    
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
		
		System.gc();
		
	    Bitmap bitmap = Bitmap.createBitmap(width, height, conf);
	    Canvas myCanvas = new Canvas(bitmap);
	    myCanvas.drawColor(color);	    
	
	    ETRect targetRect = new ETRect(0, 0, width, height);
	    // Workspace units to output pixels: an 800-wide workspace rendered 4000 wide gives 5, so a
	    // rectangle at left 100 lands at 500.
	    double scaleFactor = (double) targetRect.width() / (double) workspacePageRect.width();
	    for (ETImageData imageData : layoutData.keySet()) {
	      ETRect rect = layoutData.get(imageData);
	      int targetWidth = (int) (rect.width() * scaleFactor);
	      int targetHeight = (int) (rect.height() * scaleFactor);
	      int inSampleSize = ImageUtils.calculateInSampleSizeBasedOnRequiredSize(targetWidth, targetHeight,
	          imageData.getMyPath());
	      BitmapFactory.Options options = new BitmapFactory.Options();
	      options.inSampleSize = inSampleSize;
		  options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	      
	      Bitmap autoCollagePart = BitmapFactory.decodeFile(imageData.getMyPath(), options);
	
	      if (autoCollagePart != null) {
	    	int sourceRectLeft = 0, sourceRectTop = 0, sourceRectRight = autoCollagePart.getWidth(), sourceRectBottom = autoCollagePart.getHeight();
	    	
	        // This variant crops by the decoded bitmap's own ratio rather than the size stated in
	        // imageData.
	        double sourceRatio = (double) autoCollagePart.getWidth() / autoCollagePart.getHeight();
	        double rectRatio = rect.width() / rect.height();
	        boolean crop = sourceRatio > rectRatio;

	        if (crop == true) {
	          double newWidth = autoCollagePart.getHeight() * rectRatio;
	          double left = 0.5 * (autoCollagePart.getWidth() - newWidth);
	          sourceRectLeft += left;
	          sourceRectRight -= left;
	        }
	        else {
	          double newHeight = autoCollagePart.getWidth() / rectRatio;
	          double top = 0.5 * (autoCollagePart.getHeight() - newHeight);
	          sourceRectTop += top;
	          sourceRectBottom -= top;
	        }
	        Rect sourceRect = new Rect(sourceRectLeft, sourceRectTop, sourceRectRight, sourceRectBottom);
	
	        int destRectLeft, destRectTop, destRectRight, destRectBottom;
	        destRectLeft = (int) ((rect.left - targetRect.left) * scaleFactor);
	        destRectTop =  (int) ((rect.top - targetRect.top) * scaleFactor);
	        destRectRight = (int) ((rect.right - targetRect.left) * scaleFactor);
	        destRectBottom = (int) ((rect.bottom - targetRect.top) * scaleFactor);
	
	        Rect destRect = new Rect(destRectLeft, destRectTop, destRectRight, destRectBottom);
	
	        myCanvas.drawBitmap(autoCollagePart, sourceRect, destRect, new Paint());
	      }
	      else
	        Log.e("ERROR", "bitmap is null :(");
	    }
	
	    final String imagePath = FileUtils.getUniqueFilePath(product.getProductId());
	
	    try {
	      FileUtils.writeBitmapToFile(imagePath, bitmap);
	    } catch (IOException e) {
	      e.printStackTrace();
	      return "-1";
	    } finally {
	      // The bitmap is recycled in the finally block, and "-1" is returned if the write
	      // failed.
	      bitmap.recycle();
	      System.gc();
	    }
	
	    return imagePath;
	  }
	  
	public static String exportAutoCollageForPhotoBook(boolean maxExport, Product product,
			ETRect workspacePageRect, ETLayoutData layoutData, int color){
		// Same as the full overload with no cover title.
		return exportAutoCollageForPhotoBook(maxExport, product, workspacePageRect, layoutData, color, null);
	}

	  /**
	   * Like exportAutoCollage without the width/height swap, plus an optional cover title. The
	   * title uses the title view's own context, and its margin depends on the current product.
	   */
	  public static String exportAutoCollageForPhotoBook(boolean maxExport, Product product,
			  ETRect workspacePageRect, ETLayoutData layoutData, int color, TextView title) {

		int width = product.getOptimalWidth();
		int height = product.getOptimalHeight();
	
		if(maxExport){
			width /=2;
			height /=2;
		}
	
		Log.e("autocollage OW", width + "");
		Log.e("autocollage OH", height + "");
	
		if (maxExport && width > 8192){
			float mScaleFactor = 8192f/(float)width;
			width = 8192;
	    	height *= mScaleFactor;
		}
	
		Log.e("autocollage calculated W", width + "");
		Log.e("autocollage calculated H", height + "");
	
	    if(maxExport && height > 8192){
	    	float mScaleFactor = 8192f/(float)height;
	    	width *= mScaleFactor;
	    	height = 8192;
	    }
	
		    
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
		
		System.gc();
		
	    Bitmap bitmap = Bitmap.createBitmap(width, height, conf);
	    Canvas myCanvas = new Canvas(bitmap);
	    myCanvas.drawColor(color);	    
	
	    ETRect targetRect = new ETRect(0, 0, width, height);
	    double scaleFactor = (double) targetRect.width() / (double) workspacePageRect.width();
	    for (ETImageData imageData : layoutData.keySet()) {
	      ETRect rect = layoutData.get(imageData);
	      int targetWidth = (int) (rect.width() * scaleFactor);
	      int targetHeight = (int) (rect.height() * scaleFactor);
	      int inSampleSize = ImageUtils.calculateInSampleSizeBasedOnRequiredSize(targetWidth, targetHeight,
	          imageData.getMyPath());
	      BitmapFactory.Options options = new BitmapFactory.Options();
	      options.inSampleSize = inSampleSize;
		  options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	      
	      Bitmap autoCollagePart = BitmapFactory.decodeFile(imageData.getMyPath(), options);
	
	      if (autoCollagePart != null) {
	    	int sourceRectLeft = 0, sourceRectTop = 0, sourceRectRight = autoCollagePart.getWidth(), sourceRectBottom = autoCollagePart.getHeight();
	    	
	        double sourceRatio = (double) imageData.width() / imageData.height();
	        double rectRatio = rect.width() / rect.height();
	        boolean crop = sourceRatio > rectRatio;

	        if (crop == true) {
	          double newWidth = autoCollagePart.getHeight() * rectRatio;
	          double left = 0.5 * (autoCollagePart.getWidth() - newWidth);
	          sourceRectLeft += left;
	          sourceRectRight -= left;
	        }
	        else {
	          double newHeight = autoCollagePart.getWidth() / rectRatio;
	          double top = 0.5 * (autoCollagePart.getHeight() - newHeight);
	          sourceRectTop += top;
	          sourceRectBottom -= top;
	        }
	        Rect sourceRect = new Rect(sourceRectLeft, sourceRectTop, sourceRectRight, sourceRectBottom);
	
	        int destRectLeft, destRectTop, destRectRight, destRectBottom;
	        destRectLeft = (int) ((rect.left - targetRect.left) * scaleFactor);
	        destRectTop =  (int) ((rect.top - targetRect.top) * scaleFactor);
	        destRectRight = (int) ((rect.right - targetRect.left) * scaleFactor);
	        destRectBottom = (int) ((rect.bottom - targetRect.top) * scaleFactor);
	
	        Rect destRect = new Rect(destRectLeft, destRectTop, destRectRight, destRectBottom);
	
	        myCanvas.drawBitmap(autoCollagePart, sourceRect, destRect, new Paint());
	      }
	      else
	        Log.e("ERROR", "bitmap is null :(");
	    }
	    
	  	// The title scale is the bitmap's longer side over the matching workspace side: 4000x3000
	  	// over an 800x600 workspace gives 5.
	  	double scalingFactor = 1;
	    if(bitmap.getHeight() > bitmap.getWidth()){
	    	scalingFactor = bitmap.getHeight()/(double)workspacePageRect.height();
	    }
	    else{
	    	scalingFactor = bitmap.getWidth()/(double)workspacePageRect.width();
	    }
	    
		if(title != null){
			// The canvas stays translated afterwards; nothing else is drawn on it before the
			// write, so the offset has no further effect.
			StaticLayout layout = NLUtils.getStaticLayoutForCoverTitle(title.getContext(), myCanvas, title, scalingFactor);
			layout.draw(myCanvas);
		}
	
	    final String imagePath = FileUtils.getUniqueFilePath(product.getProductId());
	
	    try {
	      FileUtils.writeBitmapToFile(imagePath, bitmap);
	    } catch (IOException e) {
	      e.printStackTrace();
	      return "-1";
	    } finally {
	      bitmap.recycle();
	      System.gc();
	    }
	    
	    Log.d("path", imagePath);
	    return imagePath;
	  }
	
	public static int getActualPageNumber(int leftPageNumber, boolean left){
	    // Maps a spread index and side to a page number, which needs the current product. Spread 0
	    // is the cover: 0 without a back cover, otherwise 1 on the right and 0 on the left. Later
	    // spreads give 2n - 1 on the left and 2n on the right, so spread 3 yields pages 5 and 6.
	    boolean hasBack = hasBackCover(ApplicationMgr.getInstance().getCurrentProduct());
	    if(leftPageNumber == 0){
	        if(!hasBack){
	          return 0;
	        }
	        if(!left){
	          return 1;
	        }else{
	          return 0;
	        }
	      }
	
	      if(left){
	        leftPageNumber = leftPageNumber * 2 - 1;
	      }else{
	        leftPageNumber = leftPageNumber * 2;
	      }
		return leftPageNumber;
	}
	  
	  /**
	   * Renders the same collage thumbnail as exportAutocollageFlipbookThumb on a background
	   * thread, without writing a file. It retries a failed decode in RGB_565 and recycles each
	   * part once drawn. onPostExecute hands the finished bitmap to the thumbnail fragment and the
	   * dice panel on the main thread.
	   */
	  public static class ExportAutoCollageThumbTask extends AsyncTask<Void, Void, Bitmap> {
		  /**
		   * These are set once in the constructor and read from the background thread; layoutData
		   * is iterated there while the task runs.
		   */
		  private int pageNr;
		  private WorkspaceTopThumbsFragment topThumbsFragment;
		  private ETRect workspacePageRect;
		  private ETLayoutData layoutData;
		  private int color;
		  private DicePanel dicePanel;
		  
		  public ExportAutoCollageThumbTask(int pageNr, WorkspaceTopThumbsFragment topThumbsFragment, ETRect workspacePageRect, ETLayoutData layoutData, int color, DicePanel dicePanel){
			  this.topThumbsFragment = topThumbsFragment;
			  this.workspacePageRect = workspacePageRect;
			  this.layoutData = layoutData;
			  this.color = color;
			  this.pageNr = pageNr;
			  this.dicePanel = dicePanel;
		  }
		  
		@Override
		protected Bitmap doInBackground(Void... params) {
			int width = (int) workspacePageRect.width();
			int height = (int) workspacePageRect.height();
		
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);		
			Canvas myCanvas = new Canvas(bitmap);
			myCanvas.drawColor(color);
		
			ETRect targetRect = new ETRect(0, 0, width, height);
			// The canvas is the workspace size, so this factor is 1 or just below it after
			// truncation.
			double scaleFactor = (double) targetRect.width() / (double) workspacePageRect.width();
			for (ETImageData imageData : layoutData.keySet()) {
				ETRect rect = layoutData.get(imageData);
				int targetWidth = (int) (rect.width() * scaleFactor);
				int targetHeight = (int) (rect.height() * scaleFactor);				
				
				int inSampleSize = ImageUtils.calculateInSampleSizeBasedOnRequiredSize(targetWidth, targetHeight,
						imageData.getMyPath());
				Bitmap autoCollagePart = null;
				try{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = inSampleSize;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					autoCollagePart = BitmapFactory.decodeFile(imageData.getMyPath(), options);
				} catch(OutOfMemoryError e){
					e.printStackTrace();
					System.gc();
					// RGB_565 stores 2 bytes per pixel instead of 4, halving the memory of the
					// retry; if that also fails, the part is skipped.
					try{
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = inSampleSize;
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						autoCollagePart = BitmapFactory.decodeFile(imageData.getMyPath(), options);
					} catch(OutOfMemoryError e2){
						e2.printStackTrace();
						autoCollagePart = null;
					}
				}
			
				if (autoCollagePart != null) {
					int sourceRectLeft = 0, sourceRectTop = 0, sourceRectRight = autoCollagePart.getWidth(), sourceRectBottom = autoCollagePart.getHeight();
					
					double sourceRatio = (double) imageData.width() / imageData.height();
					double rectRatio = rect.width() / rect.height();
					boolean crop = sourceRatio > rectRatio;

					if (crop == true) {
						double newWidth = autoCollagePart.getHeight() * rectRatio;
						double left = 0.5 * (autoCollagePart.getWidth() - newWidth);
						sourceRectLeft += left;
						sourceRectRight -= left;
					}
					else {
						double newHeight = autoCollagePart.getWidth() / rectRatio;
						double top = 0.5 * (autoCollagePart.getHeight() - newHeight);
						sourceRectTop += top;
						sourceRectBottom -= top;
					}
					Rect sourceRect = new Rect(sourceRectLeft, sourceRectTop, sourceRectRight, sourceRectBottom);
					
					int destRectLeft, destRectTop, destRectRight, destRectBottom;
					destRectLeft = (int) ((rect.left - targetRect.left) * scaleFactor);
					destRectTop =  (int) ((rect.top - targetRect.top) * scaleFactor);
					destRectRight = (int) ((rect.right - targetRect.left) * scaleFactor);
					destRectBottom = (int) ((rect.bottom - targetRect.top) * scaleFactor);
					
					Rect destRect = new Rect(destRectLeft, destRectTop, destRectRight, destRectBottom);
					
					myCanvas.drawBitmap(autoCollagePart, sourceRect, destRect, new Paint());
					// Recycling each part right after drawing keeps at most one decoded part in
					// memory alongside the canvas.
					autoCollagePart.recycle();
				}
				else
					Log.e("ERROR", "bitmap is null :(");
			}
			
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread; the bitmap is delivered even if every part failed and only
			// the background colour was drawn.
			super.onPostExecute(result);
			topThumbsFragment.setPhotobookThumbnailImageBitmap(pageNr, result);
			dicePanel.setThumbBitmap(result);
		}
	  }
	  
	  // cover type 1 has no back cover
	  public static boolean hasBackCover(Product currentProduct){
		    // Any cover type other than 1 counts as having a back cover.
		    if(currentProduct.getCoverType() != 1)
		      return true;
		    return false;
		 }
	  	
	  public static boolean hasFrontCover(Product currentProduct){
		  // Only products in a photobook display category with cover type 1, 2 or 3 have a front
		  // cover; the int is boxed, so contains compares by value.
		  if(Constants.CATEGORIES_PHOTOBOOKS.contains(currentProduct.getDisplayCategory())){
			  int cover_type = currentProduct.getCoverType();
			  if(Arrays.asList(new Integer[]{1, 2, 3}).contains(cover_type))
				  return true;
			  return false;
		  }
		  else
			  return false;
	  }
	  
	  
	  	/*
	  	 * returns the number of inlet pages in the photobook
	  	 */
	  	public static int getPhotoBookInletPages(Product currentProduct){
	  		// Counts the inner pages by subtracting the cover pages: 1 for cover type 1, 2 for
	  		// types 2 and 3. The result is clamped at 0, so 24 real pages with type 2 give 22.
	  		// Products that are not photobooks, other cover types, or fewer than 1 real page give
	  		// 0.
	  		if(Constants.CATEGORIES_PHOTOBOOKS.contains(currentProduct.getDisplayCategory())){
	  			int cover_type = currentProduct.getCoverType();
	  			if(Arrays.asList(new Integer[]{1, 2, 3}).contains(cover_type) && currentProduct.getRealPages() >= 1){
	  				int numberPages = 0;
	  				switch(currentProduct.getCoverType()){
	  				case 1:
	  					numberPages = 1;
	  					break;
	  					case 2:
	  					case 3:
	  						numberPages = 2;
	  						break;
	  				}
	  				int pages = currentProduct.getRealPages() - numberPages;
	  				if(pages < 0){
	  					return 0;
	  				}
	  				return pages;
	  				
	  			}
	  			else return 0;
	  		}
	  		else return 0;
	  	}
	  	
	  	public static boolean isOverlayArrow(View c){
	  		// The tag is compared with == rather than equals, so it matches only the same String
	  		// instance as this literal; an equal string built at run time does not match.
	  		if(c.getTag() != null && c.getTag() == "arrows"){
	  			return true;
	  		}
	  		else{
	  			return false;
	  		}
	  	}
	  	
	  	public static boolean isQualityIndicator(View c){
	  		// The same reference comparison as isOverlayArrow, here for the tag that marks a
	  		// sub-image quality indicator.
	  		if(c.getTag() != null && c.getTag() == "sub-quality"){
	  			return true;
	  		}
	  		else{
	  			return false;
	  		}
	  	}
	  	
	  	public static boolean isPrintToMax(Context context){
	  		// The asset is read again on each call; an empty crop style (read failure) makes this
	  		// false.
	  		String cropStyle = readCropstyle(context);
	  			return cropStyle.equals("print_to_max");
	  	}
	  	
	  	public static boolean isPrintToFix(Context context){
	  		// Same as isPrintToMax, but for the other crop style value.
	  		String cropStyle = readCropstyle(context);
	  			return cropStyle.equals("print_to_fix");
	  	}
	  	
	  	public static String readCropstyle(Context context){
	  		// Opens the app-config.xml asset and lets XmlUtils extract the default crop style. Any
	  		// exception is logged and leaves the empty default. The stream is closed in finally,
	  		// and errors on close are ignored.
	  		InputStream istr = null;
	  		String cropStyle = "";
	  		try{
	  			istr = context.getAssets().open("app-config.xml");
	  			cropStyle = XmlUtils.getDefaultCropStyle(istr);	  			
	  		} catch(Exception e){
	  			e.printStackTrace();
	  		} finally{
	  			if(istr != null){
	  				try{
	  					istr.close();
	  				} catch(Exception e){}
	  			}
	  		}
	  		return cropStyle;
	  	}
}
