// Stand-in for the 3D renderer (not rebuilt): a model reader.
package com.quameno.util.lib3d.parser;

import com.quameno.util.lib3d.core.Object3dContainer;

/** Reads a model; after parse() the model is the returned container. */
public interface IParser {

	void parse();

	Object3dContainer getParsedMaterialObject();
}
