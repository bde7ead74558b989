// Stand-in for the 3D renderer (not rebuilt): the process-wide texture manager.
package com.quameno.util.lib3d;

import com.quameno.util.lib3d.core.TextureManager;

/** Holds the one texture manager. */
public class Shared {

	private static final TextureManager TEXTURE_MANAGER = new TextureManager();

	public static TextureManager textureManager() {
		return TEXTURE_MANAGER;
	}
}
