// Stand-in for the 3D renderer (not rebuilt): an object made of child objects.
package com.quameno.util.lib3d.core;

import java.util.ArrayList;

/** Children are drawn with their own transform, then the container's. */
public class Object3dContainer extends Object3d {

	final ArrayList<Object3d> mChildren = new ArrayList<Object3d>();

	public Object3dContainer() {
		super(null, new float[0], new float[0], new int[0], new int[0]);
	}

	public void addChild(Object3d child) {
		mChildren.add(child);
	}

	/** The first child with this name, or null. */
	public Object3d getChildByName(String name) {
		for (Object3d child : mChildren) {
			if (name.equals(child.name())) {
				return child;
			}
		}
		return null;
	}
}
