// Stand-in for the 3D renderer (not rebuilt): an RGBA colour.
package com.quameno.util.lib3d.vos;

/** Red, green, blue and alpha, 0-255 each. */
public class Color4 {

	public short r = 255;
	public short g = 255;
	public short b = 255;
	public short a = 255;

	public void setAll(short r, short g, short b, short a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
}
