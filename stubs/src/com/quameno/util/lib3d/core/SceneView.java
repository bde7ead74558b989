// Stand-in for the 3D renderer (not rebuilt): draws the scene's triangles on a canvas.
package com.quameno.util.lib3d.core;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import com.quameno.util.lib3d.Shared;
import com.quameno.util.lib3d.vos.Number3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Every frame: asks the activity to update the scene, then projects all triangles in perspective
 * around the camera target, fitted to the view, and paints them back to front. Textured triangles
 * show their texture; the others are grey, shaded by the first light's direction.
 */
public class SceneView extends View {

	private static class Triangle {
		final float[] world = new float[9];
		final float[] screen = new float[6];
		final float[] texture = new float[6];
		Bitmap bitmap;
	}

	private final RendererActivity mActivity;
	private final HashMap<Bitmap, Paint> mTexturePaints = new HashMap<Bitmap, Paint>();
	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<Triangle> mTriangles = new ArrayList<Triangle>();
	private float mRadius;

	SceneView(RendererActivity activity) {
		super(activity);
		mActivity = activity;
		// Canvas.drawVertices needs the software pipeline on older Android versions.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mActivity.updateScene();
		canvas.drawColor(0xFFEEEEEE);
		Scene scene = mActivity.scene;
		Number3d target = scene.camera().target;
		mTriangles.clear();
		mRadius = 0;
		for (Object3d object : scene.mChildren) {
			collect(object, new ArrayList<Object3d>(), target);
		}
		if (mRadius > 0) {
			// The model fills 90% of the shorter side; the eye is three radii in front of the target.
			float fit = 0.45f * Math.min(getWidth(), getHeight()) / mRadius;
			float eye = 3 * mRadius;
			for (Triangle triangle : mTriangles) {
				for (int k = 0; k < 3; k++) {
					float perspective = eye / (eye - (triangle.world[3 * k + 2] - target.z));
					triangle.screen[2 * k] = getWidth() / 2f + (triangle.world[3 * k] - target.x) * fit * perspective;
					triangle.screen[2 * k + 1] = getHeight() / 2f - (triangle.world[3 * k + 1] - target.y) * fit * perspective;
				}
			}
			Collections.sort(mTriangles, new Comparator<Triangle>() {
				@Override
				public int compare(Triangle a, Triangle b) {
					return Float.compare(a.world[2] + a.world[5] + a.world[8], b.world[2] + b.world[5] + b.world[8]);
				}
			});
			for (Triangle triangle : mTriangles) {
				paint(canvas, triangle, scene);
			}
		}
		postInvalidateOnAnimation();
	}

	/** Takes the object's triangles, and its children's, into world space. */
	private void collect(Object3d object, ArrayList<Object3d> outer, Number3d target) {
		ArrayList<Object3d> chain = new ArrayList<Object3d>(outer);
		chain.add(0, object);
		if (object instanceof Object3dContainer) {
			for (Object3d child : ((Object3dContainer) object).mChildren) {
				collect(child, chain, target);
			}
		}
		Bitmap bitmap = Shared.textureManager().get(object.textures().first());
		float[] p = new float[3];
		for (int f = 0; f + 2 < object.mFaceVertices.length; f += 3) {
			Triangle triangle = new Triangle();
			triangle.bitmap = bitmap;
			for (int k = 0; k < 3; k++) {
				int v = object.mFaceVertices[f + k];
				System.arraycopy(object.mVertices, 3 * v, p, 0, 3);
				for (Object3d o : chain) {
					o.transform(p);
				}
				System.arraycopy(p, 0, triangle.world, 3 * k, 3);
				float dx = p[0] - target.x, dy = p[1] - target.y, dz = p[2] - target.z;
				mRadius = Math.max(mRadius, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
				int uv = object.mFaceUvs[f + k];
				if (bitmap != null && uv >= 0) {
					triangle.texture[2 * k] = object.mUvs[2 * uv] * bitmap.getWidth();
					triangle.texture[2 * k + 1] = (1 - object.mUvs[2 * uv + 1]) * bitmap.getHeight();
				}
			}
			mTriangles.add(triangle);
		}
	}

	private void paint(Canvas canvas, Triangle triangle, Scene scene) {
		if (triangle.bitmap != null) {
			Paint paint = mTexturePaints.get(triangle.bitmap);
			if (paint == null) {
				paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				paint.setShader(new BitmapShader(triangle.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
				mTexturePaints.put(triangle.bitmap, paint);
			}
			canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, triangle.screen, 0, triangle.texture, 0,
					null, 0, null, 0, 0, paint);
			return;
		}
		// Lambert shading on both faces, from the direction of the first light.
		float[] w = triangle.world;
		float ax = w[3] - w[0], ay = w[4] - w[1], az = w[5] - w[2];
		float bx = w[6] - w[0], by = w[7] - w[1], bz = w[8] - w[2];
		float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
		Number3d light = scene.lights().isEmpty() ? new Number3d(0, 0, 1) : scene.lights().get(0).position;
		double lengths = Math.sqrt(nx * nx + ny * ny + nz * nz)
				* Math.sqrt(light.x * light.x + light.y * light.y + light.z * light.z);
		double lambert = lengths > 0 ? Math.abs(nx * light.x + ny * light.y + nz * light.z) / lengths : 1;
		int grey = (int) (200 * (0.4 + 0.6 * lambert));
		mFillPaint.setColor(Color.rgb(grey, grey, grey));
		Path path = new Path();
		path.moveTo(triangle.screen[0], triangle.screen[1]);
		path.lineTo(triangle.screen[2], triangle.screen[3]);
		path.lineTo(triangle.screen[4], triangle.screen[5]);
		path.close();
		canvas.drawPath(path, mFillPaint);
	}
}
