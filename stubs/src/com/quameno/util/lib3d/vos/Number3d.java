// Stand-in for the 3D renderer (not rebuilt): a point or a set of per-axis values.
package com.quameno.util.lib3d.vos;

/** Three floats: x, y and z. */
public class Number3d {

	public float x;
	public float y;
	public float z;

	public Number3d() {
	}

	public Number3d(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setZ(float z) {
		this.z = z;
	}
}
