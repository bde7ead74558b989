// Stand-in for the 3D renderer (not rebuilt): texture bitmaps by id.
package com.quameno.util.lib3d.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.HashMap;

/**
 * Keeps a texture per id. The image covers the left half of the texture ("3dPreviewLeft"), the
 * right half ("3dPreviewRight") or all of it, inset on each side by the given fractions of the
 * texture's width and height; the rest is white.
 */
public class TextureManager {

	private static final int MAX_SIZE = 2048;

	private final HashMap<String, Bitmap> mTextures = new HashMap<String, Bitmap>();

	public String addTextureId(Object3d object, Bitmap image, String id, boolean generateMipMap,
			String mode, float insetU, float insetV) {
		if (image == null) {
			return id;
		}
		float from = "3dPreviewRight".equals(mode) ? 0.5f : 0f;
		float span = "3dPreviewLeft".equals(mode) || "3dPreviewRight".equals(mode) ? 0.5f : 1f;
		// Sized so the image keeps its proportions in its part of the texture.
		float width = image.getWidth() / (span - 2 * insetU);
		float height = image.getHeight() / (1 - 2 * insetV);
		float fit = Math.min(1f, MAX_SIZE / Math.max(width, height));
		width *= fit;
		height *= fit;
		Bitmap texture = Bitmap.createBitmap(Math.max(1, (int) width), Math.max(1, (int) height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(texture);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(image, null, new RectF((from + insetU) * width, insetV * height,
				(from + span - insetU) * width, (1 - insetV) * height), null);
		mTextures.put(id, texture);
		return id;
	}

	Bitmap get(String id) {
		return id == null ? null : mTextures.get(id);
	}
}
