// Stand-in for the 3D renderer (not rebuilt): the objects, lights and camera shown.
package com.quameno.util.lib3d.core;

import com.quameno.util.lib3d.vos.Light;
import com.quameno.util.lib3d.vos.Number3d;

import java.util.ArrayList;
import java.util.List;

/** What the scene view draws. */
public class Scene {

	/** Looks from in front (+z) at its target. */
	public static class Camera {
		public Number3d target = new Number3d();
	}

	final ArrayList<Object3d> mChildren = new ArrayList<Object3d>();
	private final ArrayList<Light> mLights = new ArrayList<Light>();
	private final Camera mCamera = new Camera();

	public void addChild(Object3d child) {
		mChildren.add(child);
	}

	public List<Light> lights() {
		return mLights;
	}

	public Camera camera() {
		return mCamera;
	}
}
