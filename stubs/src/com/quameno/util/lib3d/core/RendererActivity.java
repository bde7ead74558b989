// Stand-in for the 3D renderer (not rebuilt): an activity showing its scene on a plain canvas view.
package com.quameno.util.lib3d.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * Creates the scene view and the scene, lets the subclass lay out its screen and build the scene,
 * then calls updateScene() before every frame.
 */
public class RendererActivity extends Activity {

	protected SceneView _glSurfaceView;
	protected Scene scene;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scene = new Scene();
		_glSurfaceView = new SceneView(this);
		onCreateSetContentView();
		initScene();
	}

	/** Puts the scene view on screen. */
	protected void onCreateSetContentView() {
		setContentView(_glSurfaceView);
	}

	/** Builds the scene. */
	public void initScene() {
	}

	/** Changes the scene before a frame. */
	public void updateScene() {
	}
}
