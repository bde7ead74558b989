// Stand-in for the 3D renderer (not rebuilt): a named triangle mesh with its transform and textures.
package com.quameno.util.lib3d.core;

import com.quameno.util.lib3d.vos.Number3d;

import java.util.ArrayList;

/**
 * A mesh: vertices (x, y, z), texture coordinates (u, v) and triangles given as three vertex and
 * three texture coordinate indices each (-1: none). It is scaled, then rotated about x, y and z
 * (degrees), then moved to its position.
 */
public class Object3d {

	/** Ids of the textures in TextureManager; the first is drawn. */
	public static class TextureList {
		private final ArrayList<String> mIds = new ArrayList<String>();

		public void addById(String id) {
			mIds.add(id);
		}

		String first() {
			return mIds.isEmpty() ? null : mIds.get(0);
		}
	}

	private final String mName;
	private final Number3d mPosition = new Number3d();
	private final Number3d mRotation = new Number3d();
	private final Number3d mScale = new Number3d(1, 1, 1);
	private final TextureList mTextures = new TextureList();
	final float[] mVertices;
	final float[] mUvs;
	final int[] mFaceVertices;
	final int[] mFaceUvs;

	public Object3d(String name, float[] vertices, float[] uvs, int[] faceVertices, int[] faceUvs) {
		mName = name;
		mVertices = vertices;
		mUvs = uvs;
		mFaceVertices = faceVertices;
		mFaceUvs = faceUvs;
	}

	String name() {
		return mName;
	}

	public Number3d position() {
		return mPosition;
	}

	public Number3d rotation() {
		return mRotation;
	}

	public Number3d scale() {
		return mScale;
	}

	public TextureList textures() {
		return mTextures;
	}

	/** Applies this object's scale, rotation and position to the point p (x, y, z). */
	void transform(float[] p) {
		float x = p[0] * mScale.x, y = p[1] * mScale.y, z = p[2] * mScale.z;
		double a = Math.toRadians(mRotation.x);
		float t = (float) (y * Math.cos(a) - z * Math.sin(a));
		z = (float) (y * Math.sin(a) + z * Math.cos(a));
		y = t;
		a = Math.toRadians(mRotation.y);
		t = (float) (x * Math.cos(a) + z * Math.sin(a));
		z = (float) (-x * Math.sin(a) + z * Math.cos(a));
		x = t;
		a = Math.toRadians(mRotation.z);
		t = (float) (x * Math.cos(a) - y * Math.sin(a));
		y = (float) (x * Math.sin(a) + y * Math.cos(a));
		x = t;
		p[0] = x + mPosition.x;
		p[1] = y + mPosition.y;
		p[2] = z + mPosition.z;
	}
}
