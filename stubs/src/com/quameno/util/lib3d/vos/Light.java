// Stand-in for the 3D renderer (not rebuilt): a light; the stand-in shades by its position only.
package com.quameno.util.lib3d.vos;

/** A light at a position, with its colours. */
public class Light {

	public final Color4 ambient = new Color4();
	public final Color4 diffuse = new Color4();
	public final Color4 emissive = new Color4();
	public final Color4 specular = new Color4();
	public final Number3d position = new Number3d(0, 0, 1);
}
