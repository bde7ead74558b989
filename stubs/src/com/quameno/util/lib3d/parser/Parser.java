// Stand-in for the 3D renderer (not rebuilt): reads the raw model placeholders.
package com.quameno.util.lib3d.parser;

import android.content.res.Resources;
import android.util.Log;

import com.quameno.util.lib3d.core.Object3d;
import com.quameno.util.lib3d.core.Object3dContainer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads a raw resource of text lines "v x y z", "vt u v" and "f a/ta b/tb c/tc ..." (1-based
 * indices; the texture index may be left out; polygons are split into triangles). The mesh
 * becomes the child "Material1" of the parsed container. A model that cannot be read gives an
 * empty container.
 */
public class Parser implements IParser {

	public enum Type {
		MAX_3DS
	}

	private static final String TAG = "Parser";
	private static final String CHILD_NAME = "Material1";

	private final Resources mResources;
	private final int mResourceId;
	private Object3dContainer mParsed;

	private Parser(Resources resources, int resourceId) {
		mResources = resources;
		mResourceId = resourceId;
	}

	/** The resource id is given as a number in a string. */
	public static IParser createParser(Type type, Resources resources, String resourceId, String packageName,
			boolean generateMipMap) {
		return new Parser(resources, Integer.parseInt(resourceId));
	}

	@Override
	public void parse() {
		mParsed = new Object3dContainer();
		ArrayList<Float> vertices = new ArrayList<Float>();
		ArrayList<Float> uvs = new ArrayList<Float>();
		ArrayList<Integer> faceVertices = new ArrayList<Integer>();
		ArrayList<Integer> faceUvs = new ArrayList<Integer>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(mResources.openRawResource(mResourceId), "UTF-8"));
			try {
				for (String line; (line = reader.readLine()) != null;) {
					String[] parts = line.trim().split("\\s+");
					if (parts[0].equals("v") && parts.length >= 4) {
						for (int i = 1; i <= 3; i++) {
							vertices.add(Float.parseFloat(parts[i]));
						}
					} else if (parts[0].equals("vt") && parts.length >= 3) {
						uvs.add(Float.parseFloat(parts[1]));
						uvs.add(Float.parseFloat(parts[2]));
					} else if (parts[0].equals("f")) {
						for (int i = 3; i < parts.length; i++) {
							addCorner(parts[1], faceVertices, faceUvs);
							addCorner(parts[i - 1], faceVertices, faceUvs);
							addCorner(parts[i], faceVertices, faceUvs);
						}
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot read model " + mResourceId, e);
			return;
		}
		int vertexCount = vertices.size() / 3;
		int uvCount = uvs.size() / 2;
		for (int i = 0; i < faceVertices.size(); i++) {
			if (faceVertices.get(i) < 0 || faceVertices.get(i) >= vertexCount || faceUvs.get(i) >= uvCount) {
				Log.e(TAG, "model " + mResourceId + " has a face index out of range");
				return;
			}
		}
		mParsed.addChild(new Object3d(CHILD_NAME, toFloats(vertices), toFloats(uvs), toInts(faceVertices), toInts(faceUvs)));
	}

	private static void addCorner(String corner, ArrayList<Integer> faceVertices, ArrayList<Integer> faceUvs) {
		String[] indices = corner.split("/");
		faceVertices.add(Integer.parseInt(indices[0]) - 1);
		faceUvs.add(indices.length > 1 && indices[1].length() > 0 ? Integer.parseInt(indices[1]) - 1 : -1);
	}

	@Override
	public Object3dContainer getParsedMaterialObject() {
		return mParsed;
	}

	private static float[] toFloats(ArrayList<Float> list) {
		float[] array = new float[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}
		return array;
	}

	private static int[] toInts(ArrayList<Integer> list) {
		int[] array = new int[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}
		return array;
	}
}
