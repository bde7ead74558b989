/*
 * Loads, samples, scales, crops, rotates and frames Android bitmaps from files, resources, streams
 * and byte arrays. Bounds-only decodes and EXIF orientation drive the sizing: a power-of-two
 * sample size shrinks the decode, then an aspect-fit Matrix scale gives the final size, and file
 * thumbnails also get an EXIF rotation. The thumbnail helpers chain these steps and recycle the
 * bitmap they decoded or were given once resize produces a different one, so a caller must not
 * reuse a bitmap it passes in. scaleAndFrame draws a grey border with a shared static paint, and
 * the framed-bitmap helpers return a placeholder from ImageMgr when framing yields null.
 * resizeAndWritePrint combines the orientation lookup, getImageCrop and FileUtils to write a
 * resized print file.
 */
package com.quameno.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import com.quameno.application.ImageMgr;
import com.quameno.bussinesslayer.Product;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class ImageUtils {
	/**
	 * Stroke width in pixels for the border drawn by scaleAndFrame, which also insets the border
	 * rectangle by (width - 1) / 2 so the stroke stays inside the bitmap.
	 */
	private static final float PHOTO_BORDER_WIDTH = 3.0f;
	private static final float SUB_PHOTO_BORDER_WIDTH = 5.0f;
	private static final int PHOTO_BORDER_COLOR = 0xFF444444;
	
	private static final Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Shared by every scaleAndFrame call. The static block makes it a 3-pixel grey outline, and
     * scaleAndFrame switches its anti-aliasing off and back on around each draw.
     */
    private static final Paint sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    static {
        sStrokePaint.setStrokeWidth(PHOTO_BORDER_WIDTH);
        sStrokePaint.setStyle(Paint.Style.STROKE);
        sStrokePaint.setColor(PHOTO_BORDER_COLOR);
    }
	
	/**
	 * Counts pixels from a bounds-only decode, without loading pixel data. If BitmapFactory can't
	 * decode the file it leaves both sizes at -1, so the result is 1, not 0.
	 */
	public static int getImageMP(String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		return options.outWidth * options.outHeight;
	}
	
	/**
	 * Reports the bounds of the image as it looks upright. For EXIF 90 or 270 the width and height
	 * are swapped, so a 4000x3000 file tagged 90 reports 3000x4000. Only the out fields are filled
	 * in, because no pixels are decoded.
	 */
	public static BitmapFactory.Options getImageOptionsFromFile(String imagePath){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTempStorage = new byte[16 * 1024];
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		int orientation = getImageOrientation(imagePath);
		if (orientation == 90 || orientation == 270){
			int tmp = options.outHeight;
			options.outHeight = options.outWidth;
			options.outWidth = tmp;
		}
		return options;
	} 
	/*
	 * Copies the pixels through a memory-mapped temp file into a new mutable bitmap; the source bitmap is recycled
	 */
	public static Bitmap convertToMutable(Bitmap imgIn) {
	    FileChannel channel = null;
	    File file = null;
		try {
		    // The temp file sits in a fixed subfolder of external storage. If that folder is
		    // missing, RandomAccessFile throws FileNotFoundException and the input bitmap comes
		    // back unchanged.
		    file = new File(android.os.Environment.getExternalStorageDirectory(), "Acme Photo Orders/temp.tmp");
		    RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

		    int width = imgIn.getWidth();
		    int height = imgIn.getHeight();
		    Bitmap.Config type = imgIn.getConfig();
		    // The mapping is rowBytes times height in size. For example, a 1000x800 ARGB_8888
		    // bitmap has 4000 row bytes, so it maps 3,200,000 bytes.
		    channel = randomAccessFile.getChannel();

		    // Copy the bytes from the bitmap to the file
		    MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
		    imgIn.copyPixelsToBuffer(map);
		    // recycle the source bitmap
		    imgIn.recycle();
		    // The source is recycled before the replacement is allocated, so only one full bitmap
		    // and the mapped file are held at a time.
		    System.gc();

		    // Create a bitmap using the file and use that as the source (this will let us have an editable bitmap)
		    imgIn = Bitmap.createBitmap(width, height, type);
		    // copyPixelsToBuffer leaves the buffer position at its end, so it is rewound to make
		    // the copy back start at the first pixel.
		    map.position(0);
		    imgIn.copyPixelsFromBuffer(map);
		    
		    // close the file, cleanup
		    channel.close();
		    randomAccessFile.close();
		    file.delete();
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		} catch (Exception e){
		}
		return imgIn;
	}

	public static void resizeAndWritePrint(String sourceImg, int width, int height, String outputPath) throws IOException{
		// resize image and write it to local file, output width/height is over width/height or less than width/height depend on original image ratio
		Bitmap out = null;
		// The switch below swaps outWidth and outHeight for 90 and 270, and keeps them for 0, 180
		// and any other value.
		BitmapFactory.Options options = getImageOptionsFromFile(sourceImg);
		int orientation = getImageOrientation(sourceImg);
		int imgWidth;
		int imgHeight;
		switch (orientation) {
		case 0:
			imgWidth = options.outWidth;
			imgHeight = options.outHeight;
			break;
		case 90:
			imgHeight = options.outWidth;
			imgWidth = options.outHeight;
			break;
		case 180:
			imgWidth = options.outWidth;
			imgHeight = options.outHeight;
			break;
		case 270:
			imgHeight = options.outWidth;
			imgWidth = options.outHeight;
			break;
		default:
			imgWidth = options.outWidth;
			imgHeight = options.outHeight;
			break;
		}
			

		// Integer.compare returns -1, 0 or 1, which classes each shape as portrait, square or
		// landscape. For example, a 3000x2000 image (1) with a 1200x1800 request (-1) turns the
		// request into 1800x1200.
		int ratioImage = Integer.compare(imgWidth, imgHeight);
		int ratioReqResize = Integer.compare(width, height);
		if (ratioImage != ratioReqResize){
			// swap the requested size so it follows the image's orientation
			int tmp = width;
			width = height;
			height = tmp;
		}

		// Runs only when the image is larger than the box on both sides, and keeps the aspect
		// ratio while covering the box. For a 3000x2500 image with an 1800x1200 request,
		// scaledHeight = 1800*2500/3000 = 1500, which is not below 1200, so the output is
		// 1800x1500.
		if (imgWidth > width && imgHeight > height){
			// scale to fit the requested width, or the requested height if that would fall short of it
			int scaledHeight = width * imgHeight / imgWidth;
			if (scaledHeight < height) {
				width = imgWidth * height / imgHeight;
			} else {
				height = scaledHeight;
			}
		} else {
			// An image that is not larger than the box on both sides is written at its full
			// decoded size, with no scaling.
			out = getImageFromFile(sourceImg);
			FileUtils.writeBitmapToFile(outputPath, out);
			if (out != null && !out.isRecycled())
				out.recycle();
			out = null;
			System.gc();
			return;
		}
		
		// The view and crop sizes are equal and the offsets are zero, so getImageCrop maps the
		// whole decoded bitmap onto a width x height canvas; in effect this is a plain scale to
		// the computed size.
		out = getImageCrop(sourceImg, width, height, width, height, 0, 0, 0);
		
		FileUtils.writeBitmapToFile(outputPath, out);
		if (out != null && !out.isRecycled())
			out.recycle();
		out = null;
		System.gc();
	}
	
	/**
	 * Decodes the whole file in ARGB_8888 and optionally turns it by rotate quarter turns. It then
	 * maps a crop window, given in the coordinates of a width x height view of the image, onto
	 * bitmap pixels and stretches that region into a new widthCrop x heightCrop bitmap. Returns
	 * null when the file is missing or isn't an image, and on any Exception or OutOfMemoryError,
	 * including a failed decode.
	 */
	public static Bitmap getImageCrop(String absoluteImgFilePath, int width, int height, int widthCrop, int heightCrop,
			int distanceFromLeft, int distanceFromTop, int rotate) {
		Bitmap croppedBitmap = null;
		Log.d("crop", absoluteImgFilePath);
		if (FileUtils.isExisted(absoluteImgFilePath) && isImage(absoluteImgFilePath)) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	
				Bitmap bitmap = BitmapFactory.decodeFile(absoluteImgFilePath, options);
				
				if (rotate != 0){						
					Matrix matrix = new Matrix();
					// rotate counts quarter turns, so 1 means 90 degrees and 2 means 180. Odd
					// counts swap the size of the rotated copy.
					matrix.postRotate(rotate * 90);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
				}

				float trueWidthBitmap = bitmap.getWidth();
				float trueHeightBitmap = bitmap.getHeight();

				// These factors convert view units into bitmap pixels; for example, a bitmap 2000
				// pixels wide shown 500 wide gives 4.
				float widthMachineToTrueBitmap = trueWidthBitmap / width;
				float heightMachineToTrueBitmap = trueHeightBitmap / height;
				
				int x = (int) (distanceFromLeft * widthMachineToTrueBitmap);
				int y = (int) (distanceFromTop * heightMachineToTrueBitmap);
				// w and h are the right and bottom edges of the window, not its size.
				int w = (int) (x + widthCrop * widthMachineToTrueBitmap);
				int h = (int) (y + heightCrop * heightMachineToTrueBitmap);
				
				// shift the crop window back inside the bitmap when it overflows
				if (h > trueHeightBitmap){
					int extra = h - (int) trueHeightBitmap;
					h = (int) trueHeightBitmap;
					y = extra >= y ? 0 : y - extra;
				}
				if (w > trueWidthBitmap){
					// Worked example with a 2000-pixel-wide bitmap and a factor of 4:
					// distanceFromLeft 100 and widthCrop 450 give x=400 and w=2200. The extra 200
					// moves the window to x=200 and w=2000, so it keeps its width. When extra is
					// at least x, the window starts at 0 and is cut short instead.
					int extra = w - (int) trueWidthBitmap;
					w = (int) trueWidthBitmap;
					x = extra >= x ? 0 : x - extra;
				}

				// The output is sized in the caller's crop units, not in bitmap pixels.
				croppedBitmap = Bitmap.createBitmap(widthCrop, heightCrop, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(croppedBitmap);
				Rect destRect = new Rect(x, y, w, h);
				Rect sourceRect = new Rect(0, 0, widthCrop, heightCrop);
				// drawBitmap takes the source region first, so the (x, y, w, h) window of the
				// decoded bitmap is stretched to fill the whole output.
				canvas.drawBitmap(bitmap, destRect, sourceRect, null);


			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				Log.v("Exception cropping - ", "OUT OF MEMORY - ImagEUtils 298");
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				Log.v("Exception cropping - ", String.valueOf(e.getMessage()));
				return null;
			}
			System.gc();
		}
		
		return croppedBitmap;
	}
	/**
	 * Returns null when the bytes can't be decoded into an image.
	 */
	public static Bitmap getImageFromBytes(byte[] imgBytes){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTempStorage = new byte[16 * 1024];
		options.inPreferQualityOverSpeed = true;
		options.inDither = false;
		return BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
	}
	
	/**
	 * The extension match ignores case. A matching name still needs a successful bounds decode, so
	 * a renamed non-image file fails.
	 */
	public static boolean isImage(String path) {
		for (String item : getImageSupportExt()) {
			if (path.toLowerCase().endsWith(item)) {
				return isValidImage(path);
			}
		}
		return false;
	}

	public static boolean isValidImage(String absoluteImgFilePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(absoluteImgFilePath, options);

		// BitmapFactory sets both out sizes to -1 when it can't decode the file, which is what
		// marks the file as invalid.
		return options.outWidth != -1 && options.outHeight != -1;
	}

	/**
	 * Builds a new list on each call. isImage compares the lowercased path against these suffixes.
	 */
	public static ArrayList<String> getImageSupportExt() {
		ArrayList<String> lExt = new ArrayList<String>();
		lExt.add(".jpg");
		lExt.add(".png");
		lExt.add(".bmp");
		lExt.add(".jpeg");
		lExt.add(".gif");
		return lExt;
	}

	/**
	 * Decodes the resource at full size, then fits it within width x height. If resize returns a
	 * new bitmap, the decoded one is recycled; if resize returns null, the decoded bitmap itself
	 * is returned. Returns null when the resource can't be decoded.
	 */
	public static Bitmap getThumbnailFromResourceId(Resources res, int resId, int width, int height) {
		System.gc();
		Bitmap bitmap = null;
		Bitmap decoded = BitmapFactory.decodeResource(res, resId);
		if (decoded != null) {

			try {
				bitmap = resize(decoded, width, height);
				if (bitmap != null && bitmap != decoded) {
					decoded.recycle();
				} else {
					bitmap = decoded;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.gc();

		return bitmap;
	}

	public static Bitmap getThumbnail(String absoluteOriginalFilePath) {
		// Uses a fixed 150x150 box.
		return getThumbnailImage(absoluteOriginalFilePath, 150, 150);
	}

	/**
	 * Decodes in two passes: a bounds decode picks a power-of-two sample size, then the real
	 * decode runs. For 4000x3000 with a 500x500 target, the halves start at 2000x1500; the size
	 * doubles to 2 (1000x750) and then to 4 (500x375, where it stops), giving a 1000x750 decode.
	 * Returns null on OutOfMemoryError.
	 */
	public static Bitmap getScaledImageFromFile(String filePath, int desiredWidth, int desiredHeight){
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTempStorage = new byte[16 * 1024];
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(filePath, options);
			
			int outWidth = options.outWidth >> 1;
            int outHeight = options.outHeight >> 1;
    		int inSampleSize = 1;
			
            // The loop stops as soon as either halved side fits, so whenever inSampleSize is above
            // 1 the decoded image stays larger than the target on both sides. An unreadable file
            // leaves sizes of -1, and the sample size stays 1.
            while(outWidth > desiredWidth && outHeight > desiredHeight){
            	inSampleSize <<= 1;
            	outWidth >>= 1;
                outHeight >>= 1;
            }
			
			options.inSampleSize = inSampleSize;
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDither = false;
			options.inScaled = false;
			options.inPreferQualityOverSpeed = true;
			
			return BitmapFactory.decodeFile(filePath, options);
		}catch (OutOfMemoryError e){
			return null;
		}
	}
	
	/**
	 * Reads the EXIF orientation and returns a rotated copy. Mirrored orientations, a missing tag
	 * and an unreadable file all rotate by 0. The input bitmap is not recycled.
	 */
	public static Bitmap fixOrientation(Bitmap mBitmap, String filePath) {
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		int orientation = exif != null
				? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
				: ExifInterface.ORIENTATION_NORMAL;

		int rotation = 0;
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotation = 90;
			Log.d("orientation", "90");
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotation = 180;
			Log.d("orientation", "180");
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotation = 270;
			Log.d("orientation", "270");
			break;
		default:
			Log.d("orientation", "default");
		}
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();

		Matrix mtx = new Matrix();
		Log.d("IMG", "rotation = " + rotation);
		mtx.postRotate(rotation);
		
	
		return Bitmap.createBitmap(mBitmap, 0, 0, w, h, mtx, true);

	}

	/**
	 * Samples like getScaledImageFromFile but reads from a stream, then fits the result with
	 * resize and recycles the intermediate bitmap. Returns null on a failed decode, on an
	 * IOException from reset, or on OutOfMemoryError.
	 */
	public static Bitmap decodeFile(InputStream fis, int desiredWidth, int desiredHeight) {
		Bitmap bitmap = null;
		Bitmap decoded = null;
		// Decode image size
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inTempStorage = new byte[16 * 1024];
			o.inJustDecodeBounds = true;
			// The bounds decode reads the stream, so it is marked first and reset for the second
			// decode.
			if (!fis.markSupported()) {
				fis = new BufferedInputStream(fis);
			}
			// A mark limit of Integer.MAX_VALUE lets the buffered stream keep every byte read
			// during the bounds pass, so reset can always rewind to the start.
			fis.mark(Integer.MAX_VALUE);
			BitmapFactory.decodeStream(fis, null, o);
			fis.reset();
			
			int outWidth = o.outWidth >> 1;
            int outHeight = o.outHeight >> 1;
    		int inSampleSize = 1;
			
            while(outWidth > desiredWidth && outHeight > desiredHeight){
            	inSampleSize <<= 1;
            	outWidth >>= 1;
                outHeight >>= 1;
            }

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = inSampleSize;
			o2.inPreferQualityOverSpeed = true;
			o2.inScaled = false;

			decoded = BitmapFactory.decodeStream(fis, null, o2);
			if (decoded != null) {
				Log.v("width", "" + desiredWidth);
				Log.v("height", "" + desiredHeight);
				bitmap = resize(decoded, desiredWidth, desiredHeight);
				if (bitmap != null && bitmap != decoded) {
					try {
						decoded.recycle();
					} catch (OutOfMemoryError e) {

					}
				} else {
					bitmap = decoded;
				}

			} else {
				bitmap = null;
			}
		} catch (OutOfMemoryError e) {
			bitmap = null;
		} catch (IOException e) {
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Scales to height h and keeps the aspect ratio. For example, 800x600 with h=300 gives a ratio
	 * of 0.5 and a 400x300 result. Sizes are truncated, and the result is null if
	 * createScaledBitmap throws.
	 */
	public static Bitmap resizeToFitHeight(Bitmap source, int h) {
		Bitmap bm = null;
		float ratio = (float) h / source.getHeight();
		try {
			bm = Bitmap.createScaledBitmap(source, (int) (source.getWidth() * ratio), (int) (source.getHeight() * ratio), true);
		} catch (Exception e) {

		}

		return bm;
	}
	/**
	 * resize bitmap, giữ nguyên kích thước w/h của bitmap
	 */
	public static Bitmap resize(Bitmap source, int width, int height) {
		// LOAD THUMBNAIL IN RATIO
		int wSrc = source.getWidth();
		int hSrc = source.getHeight();

		// Uses the smaller factor so both sides fit. For example, 400x300 into 200x200 gives 0.5
		// and 0.667; 0.5 is used, so the result is 200x150.
		float wMachineToWSrc = (float) width / wSrc;
		float hMachineToHSrc = (float) height / hSrc;

		Matrix matrix = new Matrix();
		if (hMachineToHSrc > wMachineToWSrc){
			matrix.postScale(wMachineToWSrc, wMachineToWSrc);
		}
		else {
			matrix.postScale(hMachineToHSrc, hMachineToHSrc);
		}
		Bitmap resizedBitmap = null;
		try {
			Bitmap tmp = Bitmap.createBitmap(source, 0, 0, wSrc, hSrc, matrix, true);

			// createBitmap can return the source itself when nothing changes. In that case null is
			// returned, and callers treat null as "keep the original".
			if (tmp != source) {
				resizedBitmap = tmp;
			}

			return resizedBitmap;
		} catch (IllegalArgumentException e) {
		}
		return resizedBitmap;
	}

	/**
	 * Decodes at full resolution with no density scaling. If an Exception is thrown, it falls back
	 * to a sampled decode bounded by 800x480 or 480x800, chosen by whether the upright image is
	 * wider than it is tall.
	 */
	public static Bitmap getImageFromFile(String pathName) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTempStorage = new byte[16 * 1024];
			options.inPreferQualityOverSpeed = true;
			options.inScaled = false;
			bitmap = BitmapFactory.decodeFile(pathName, options);
		} catch (Exception e) {
			BitmapFactory.Options options = ImageUtils.getImageOptionsFromFile(pathName);
			if (options.outWidth > options.outHeight){
	    		bitmap = ImageUtils.getScaledImageFromFile(pathName, 800, 480);
	    	} else {
	    		bitmap = ImageUtils.getScaledImageFromFile(pathName, 480, 800);
	    	}
		}
		return bitmap;
	}

	/**
	 * The angle is in degrees, and createBitmap grows the output to the rotated bounds, so 90
	 * applied to 400x300 gives 300x400.
	 */
	public static Bitmap rotate(Bitmap source, float angle) {
		int wSrc = source.getWidth();
		int hSrc = source.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);

		return Bitmap.createBitmap(source, 0, 0, wSrc, hSrc, matrix, true);
	}
	
	/**
	 * Fits the bitmap into width x height. When a new bitmap comes back, the input is recycled;
	 * otherwise the input itself is returned. A null input gives null.
	 */
	public static Bitmap getThumbnailImage(Bitmap bitmap, int width, int height) {
		System.gc();
		Bitmap thumbnail = null;

		if (bitmap != null) {
			try {
				thumbnail = resize(bitmap, width, height);
				if (thumbnail != null && thumbnail != bitmap) {
					bitmap.recycle();
				} else {
					thumbnail = bitmap;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		System.gc();

		return thumbnail;
	}
	
	/**
	 * Requires an existing, decodable image file. It samples the file with getScaledImageFromFile,
	 * then calls the private resize, which also applies the EXIF rotation. Returns null on any
	 * failure.
	 */
	public static Bitmap getThumbnailImage(String absoluteOriginalFilePath, int width, int height) {
		Bitmap bitmap = null;
		if (FileUtils.isExisted(absoluteOriginalFilePath) && ImageUtils.isImage(absoluteOriginalFilePath)) {
			try {
				Bitmap scaled = getScaledImageFromFile(absoluteOriginalFilePath, width, height);
				if (scaled != null) {
					bitmap = resize(absoluteOriginalFilePath, scaled, width, height);
					if (bitmap != null && bitmap != scaled) {
						scaled.recycle();
					} else {
						bitmap = scaled;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			System.gc();
		}
		return bitmap;
	}
	
	/**
	 * Works like getThumbnailImage, then fits the result again with scaleAndWhiteFrame. The
	 * sampled bitmap is recycled when the final bitmap differs from it.
	 */
	public static Bitmap getThumbnailImageAndFrame(String absoluteOriginalFilePath, int width, int height) {
		Bitmap bitmap = null;
		if (FileUtils.isExisted(absoluteOriginalFilePath) && ImageUtils.isImage(absoluteOriginalFilePath)) {
			try {
				Bitmap scaled = getScaledImageFromFile(absoluteOriginalFilePath, width, height);
				if (scaled != null) {
					bitmap = resize(absoluteOriginalFilePath, scaled, width, height);
					bitmap = scaleAndWhiteFrame(bitmap , width, height);
					if (bitmap != null && bitmap != scaled) {
						scaled.recycle();
					} else {
						bitmap = scaled;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.gc();
		}
		return bitmap;
	}
	
	/**
	 * Fits the bitmap, then draws the grey border onto the scaled copy. The inset is (3-1)/2 = 1,
	 * so on a 150x100 image the rectangle runs from (1,1) to (148,98), and the centred 3-pixel
	 * stroke covers the outer edge pixels. Any Exception gives null.
	 */
	public static Bitmap scaleAndFrame(Bitmap bitmap, int width, int height) {
		// LOAD THUMBNAIL IN RATIO
		Bitmap scaleImg = null;
		if (bitmap != null) {
			try {
				int wSrc = bitmap.getWidth();
				int hSrc = bitmap.getHeight();
				
				float ratio = Math.min((float) width / wSrc, (float) height / hSrc);
				int destinationWidth = (int) (wSrc * ratio);
				int destinationHeight = (int) (hSrc * ratio);

				scaleImg = Bitmap.createScaledBitmap(bitmap, destinationWidth, destinationHeight, true);
				Canvas canvas = new Canvas(scaleImg);
				// Anti-aliasing is off while the border is drawn and is switched back on
				// afterwards, because the paint is shared static state.
				sStrokePaint.setAntiAlias(false);
	            float hw = (PHOTO_BORDER_WIDTH - 1f) / 2;   
	            canvas.drawRect(hw , hw, destinationWidth - 1 - hw, destinationHeight - 1 - hw, sStrokePaint);                
	            sStrokePaint.setAntiAlias(true);
			} catch (Exception exception) {
				scaleImg = null;
			}
		}

		return scaleImg;
	}
	/**
	 * Only scales the bitmap to fit with createScaledBitmap; no border is drawn. For example,
	 * 300x200 into 150x150 gives a ratio of 0.5 and a 150x100 result. A null input or an Exception
	 * gives null.
	 */
	private static Bitmap scaleAndWhiteFrame(Bitmap bitmap, int width, int height) {
		// LOAD THUMBNAIL IN RATIO
		Bitmap scaleImg = null;
		if (bitmap != null) {
			try {
				int wSrc = bitmap.getWidth();
				int hSrc = bitmap.getHeight();
				
				float ratio = Math.min((float) width / wSrc, (float) height / hSrc);
				int destinationWidth = (int) (wSrc * ratio);
				int destinationHeight = (int) (hSrc * ratio);

				scaleImg = Bitmap.createScaledBitmap(bitmap, destinationWidth, destinationHeight, true);

			} catch (Exception exception) {
				scaleImg = null;
			}
		}

		return scaleImg;
	}
	/**
	 * Loads a file thumbnail and fits it again with scaleAndWhiteFrame. Exceptions are swallowed,
	 * leaving null.
	 */
	public static Bitmap getThumbnailImageAnFrame(String absoluteOriginalFilePath, int width, int height) {
		Bitmap bitmap = null;
		try {
			Bitmap thumbnail = getThumbnailImage(absoluteOriginalFilePath, width, height);
			bitmap = scaleAndWhiteFrame(thumbnail, width, height);
		} catch (Exception exception) {

		}
		return bitmap;
	}
	/**
	 * The input may be recycled by getThumbnailImage. If framing yields null, ImageMgr's
	 * fail-decode placeholder bitmap is returned instead.
	 */
	public static Bitmap getThumbnailImageAnFrame(Bitmap bitmap, int width, int height) {
		Bitmap framed = null;
		try {
			Bitmap thumbnail = getThumbnailImage(bitmap, width, height);
			framed = scaleAndFrame(thumbnail, width, height);
			if (framed == null){
				return ImageMgr.getInstance().getFailDecodePhoto().getBitmap();
			}
		} catch (Exception exception) {

		}
		return framed;
	}
	
	/**
	 * Decodes the resource thumbnail, then frames it. A null result is replaced with the
	 * fail-decode placeholder.
	 */
	public static Bitmap getThumbnailFromResourceIdAndFrame(Resources res, int resId, int width, int height) {
		Bitmap bitmap = null;
		try {
			Bitmap thumbnail = getThumbnailFromResourceId(res, resId, width, height);
			bitmap = getThumbnailImageAnFrame(thumbnail, width, height);
			if (bitmap == null){
				return ImageMgr.getInstance().getFailDecodePhoto().getBitmap();
			}
		} catch (Exception exception) {

		}
		return bitmap;
	}
	/**
	 * Uses the same fit as the public resize, but appends the EXIF rotation after scaling. For
	 * example, 1000x500 into 200x200 scales by 0.2 to 200x100, and a 90-degree tag makes it
	 * 100x200.
	 */
	private static Bitmap resize(String sourceFilePath, Bitmap source, int width, int height) {
		// LOAD THUMBNAIL IN RATIO
		int wSrc = source.getWidth();
		int hSrc = source.getHeight();

		float wMachineToWSrc = (float) width / wSrc;
		float hMachineToHSrc = (float) height / hSrc;

		Matrix matrix = new Matrix();
		if (hMachineToHSrc > wMachineToWSrc){
			matrix.postScale(wMachineToWSrc, wMachineToWSrc);
		}
		else {
			matrix.postScale(hMachineToHSrc, hMachineToHSrc);
		}
		matrix.postRotate(getImageOrientation(sourceFilePath));
		
		Bitmap resizedBitmap = null;
		try {
			Bitmap tmp = Bitmap.createBitmap(source, 0, 0, wSrc, hSrc, matrix, true);

			if (tmp != source) {
				resizedBitmap = tmp;
			}

			return resizedBitmap;
		} catch (IllegalArgumentException e) {
		}

		return resizedBitmap;
	}
	
	/**
	 * Returns 0, 90, 180 or 270. A file whose EXIF can't be read gives 0.
	 */
	public static int getImageOrientation(String filePath){
		int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(filePath);
			orientation = (int)exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
		} catch (IOException e) {
			orientation = 0;
			e.printStackTrace();
		}
		return orientation;
	}
	
	/**
	 * Returns the largest power of two that keeps the halved size above the request on both sides.
	 * For 4000x3000 with 500x500, the halves are 2000x1500, which gives 2, then 1000x750, which
	 * gives 4, then 500x375, which stops, so the result is 4. An image not larger on both sides
	 * returns 1.
	 */
	public static int calculateInSampleSizeBasedOnRequiredSize(int reqWidth, int reqHeight, String imgPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, options);
		int height = options.outHeight;
	    int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight && width > reqWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	             inSampleSize *= 2;
	        }
	    }
		return inSampleSize;
	}
	
	/**
	 * Applies the same sample-size rule against the product's optimal size. When isRotate is true,
	 * the required width and height are swapped first.
	 */
	public static int calculateInSampleSizeBasedOnProductOptimalSize(Product info, String imgPath, boolean isRotate) {
		// trường hợp hứng một hình landscape nhưng in ngang thì height max chính là width opt, width max chính là height opt
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, options);
		int reqWidth = info.getOptimalWidth();
		int reqHeight = info.getOptimalHeight();
		Log.w("memory", "w: " + reqWidth);
		Log.w("memory", "h: " + reqHeight);
		if (isRotate){
			// Swaps the two values without a temporary variable: 1200 and 1800 give h=3000, then
			// w=1800, then h=1200. Java int wrap-around keeps the swap correct even if the sum
			// overflows.
			reqHeight = reqHeight + reqWidth;
			reqWidth = reqHeight - reqWidth;
			reqHeight = reqHeight - reqWidth;
		}
		Log.w("memory", "w: " + reqWidth);
		Log.w("memory", "h: " + reqHeight);
		int height = options.outHeight;
	    int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight && width > reqWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	             inSampleSize *= 2;
	        }
	    }
		return inSampleSize;
	}
	
	/**
	 * Mirrored and unknown EXIF values map to 0.
	 */
	private static float exifOrientationToDegrees(int exifOrientation) {
		// convert exifInterface orientation to degrees.
		if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}
}
