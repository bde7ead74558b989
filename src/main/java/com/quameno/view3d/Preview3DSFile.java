/*
 * Renders a rotatable 3D product mockup carrying the user's preview image. initScene picks a 3DS
 * model from raw resources using the "3dPreview" extra, textures its child named Material1 with
 * the bitmap from ImageMgr, and scales, rotates and positions the model per product type. Touch
 * moves add rotation deltas under the activity lock, and updateScene applies and clears them. A
 * missing or unrecognized type leaves the scene with no model.
 */
package com.quameno.view3d;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quameno.application.ImageMgr;
import com.quameno.util.ImageUtils;
import com.quameno.util.Utils;
import com.quameno.util.lib3d.Shared;
import com.quameno.util.lib3d.core.Object3d;
import com.quameno.util.lib3d.core.Object3dContainer;
import com.quameno.util.lib3d.core.RendererActivity;
import com.quameno.util.lib3d.parser.IParser;
import com.quameno.util.lib3d.parser.Parser;
import com.quameno.util.lib3d.vos.Light;
import com.quameno.util.lib3d.vos.Number3d;
import com.ephoto.photonew.R;

public class Preview3DSFile extends RendererActivity implements View.OnClickListener {

	/** The light. */
	private Light mLight;
	/** The displayed model. */
	private Object3dContainer mModel;

	/** The angle y. */
	private float mAngleY = 0;
	/** The angle x. */
	private float mAngleX = 0;
	/** The interacting. */
	private boolean mInteracting = false;
	/** The last touch position. */
	private float mX = 0, mY = 0;
	/** The Constant ROTATION_SPEED. */
	private static final float ROTATION_SPEED = 2.0f;
	
	/**
	 * Name of the child object that receives the photo texture; if the model has no such child, it
	 * is shown untextured.
	 */
	private static final String IMAGE_DISPLAY_MATERIAL = "Material1";
	
	private String mDisplayType = null;
	

	@Override
	protected void onCreateSetContentView() {
		setContentView(R.layout.preview3ds);

		// The GL surface view provided by RendererActivity is placed inside the layout's linear
		// layout.
		LinearLayout linLayout = (LinearLayout) this
				.findViewById(R.id.linearLayout1);
		linLayout.addView(_glSurfaceView);

		Button btn = (Button) this.findViewById(R.id.albumSelectBtn);
		btn.setOnClickListener(this);
		btn.setText(getString(R.string.common_button_back));
	}

	/** On click. */
	@Override
	public void onClick(View v) {
		finish();
	}

	/** Inits the scene. */
	@Override
	public void initScene() {

		mLight = new Light();
		// Colors are RGBA components in the range 0–255.
		mLight.ambient.setAll((short) 255, (short) 255, (short) 35,
				(short) 255);
		mLight.diffuse.setAll((short) 15, (short) 20, (short) 240, (short) 255);
		mLight.emissive.setAll((short) 139, (short) 115, (short) 140,
				(short) 255);
		mLight.specular.setAll((short) 255, (short) 0, (short) 0, (short) 255);

		mLight.position.setX(49);
		mLight.position.setY(31);
		mLight.position.setZ(39);

		if(getIntent().getExtras() != null) {
			mDisplayType = getIntent().getExtras().getString("3dPreview");
		}

		IParser parser = null;
		// Both cup types share one model and differ only in texture name and rotation. "bag" loads
		// the t_clock resource, and any other value leaves parser null.
		if(mDisplayType != null) {
	
				if (mDisplayType.equals("cup_left")) {
					parser = Parser.createParser(Parser.Type.MAX_3DS,
							getResources(), "" + R.raw.t_cup,
							getApplicationContext().getPackageName(), true);
				} else if (mDisplayType.equals("cup_right")) {
					parser = Parser.createParser(Parser.Type.MAX_3DS,
							getResources(), "" + R.raw.t_cup,
							getApplicationContext().getPackageName(), true);
				} else if (mDisplayType.equals("puzzle")) {
					parser = Parser.createParser(Parser.Type.MAX_3DS,
							getResources(), "" + R.raw.t_puzzle,
							getApplicationContext().getPackageName(), true);
				} else if (mDisplayType.equals("mousepad")) {
					parser = Parser.createParser(Parser.Type.MAX_3DS,
							getResources(), "" + R.raw.t_mousepad,
							getApplicationContext().getPackageName(), true);
				} else if (mDisplayType.equals("pillow")) {
					parser = Parser.createParser(Parser.Type.MAX_3DS,
							getResources(), "" + R.raw.t_pillow,
							getApplicationContext().getPackageName(), true);
				} else if (mDisplayType.equals("tshirt")) {
					parser = Parser.createParser(Parser.Type.MAX_3DS,
							getResources(), "" + R.raw.t_shirt,
							getApplicationContext().getPackageName(), true);
				} else if (mDisplayType.equals("bag")) {
					parser = Parser.createParser(Parser.Type.MAX_3DS,
							getResources(), "" + R.raw.t_clock,
							getApplicationContext().getPackageName(), true);
				}
					
			if (parser != null) {
				parser.parse();
				mModel = parser.getParsedMaterialObject();
				scene.lights().add(mLight);


				Object3d printSurface = mModel.getChildByName(IMAGE_DISPLAY_MATERIAL);
				Number3d scale = mModel.scale();
				// The model is scaled to 0.04 on every axis.
				mModel.scale().z = 0.04f;
				scale.y = 0.04f;
				scale.x = 0.04f;

				if(printSurface != null) {

					if(mDisplayType.equals("cup_right")) {
						Shared.textureManager().addTextureId(printSurface, ImageMgr.getInstance().getPreview3d(), "image",true,"3dPreviewRight",0.05f,0.05f);
					} else if(mDisplayType.equals("cup_left")) {
						Shared.textureManager().addTextureId(printSurface, ImageMgr.getInstance().getPreview3d(), "image",true,"3dPreviewLeft",0.05f,0.05f);
					} else if (mDisplayType.equals("puzzle")) {

						// Portrait bitmaps are rotated 90° so puzzle and mousepad surfaces always
						// receive a landscape image.
						Bitmap image = ImageMgr.getInstance().getPreview3d();  
						if(image.getWidth() < image.getHeight()) {
							image = ImageUtils.rotate(image, 90f);
						}
						Shared.textureManager().addTextureId(printSurface,image, "image",true,"3dPreviewFull",0.0f,0.0f);
					} else if (mDisplayType.equals("mousepad")) {
						Bitmap image = ImageMgr.getInstance().getPreview3d();  
						if(image.getWidth() < image.getHeight()) {
							image = ImageUtils.rotate(image, 90f);
						}
						Shared.textureManager().addTextureId(printSurface, image, "image",true,"3dPreviewFull",0.0f,0.0f);
					} else if (mDisplayType.equals("pillow")) {
						Shared.textureManager().addTextureId(printSurface, ImageMgr.getInstance().getPreview3d(), "image",true,"3dPreviewFull",0.09f,0.09f);
					} else {
						Shared.textureManager().addTextureId(printSurface, ImageMgr.getInstance().getPreview3d(), "image",true,"3dPreviewFull",0.06f,0.06f);
					}
					
					// Binds the texture just registered under "image" to the print surface.
					printSurface.textures().addById("image");		
					
				}




				if(mDisplayType.equals("tshirt")) {
					// The t-shirt is tipped −90° about X, which is why updateScene routes
					// horizontal drags to Z for it.
					mModel.rotation().x -= 90f;
					mModel.rotation().z += 45.f;
				} else if (mDisplayType.equals("cup_left")) {
					mModel.rotation().y += 70;
				} else if (mDisplayType.equals("cup_right")) {
					mModel.rotation().y -= 105;	
				} else if (mDisplayType.equals("puzzle")) {
					mModel.rotation().y += 90;	
				} 
				if(mDisplayType.equals("bag")) {
					mModel.position().x = -20;	
				} else {
					mModel.position().x = -15;
				}
				scene.addChild(mModel);
				// The camera aims at the model's position, which includes the X shift above.
				scene.camera().target = mModel.position();
			}
		}
	}

	/** Update scene. */
	@Override
	public void updateScene() {
		// Applies the move deltas gathered since the last update, then resets them, so each touch
		// move turns the model once.
		synchronized (this) {
		// mDisplayType is non-null whenever mModel is, since the model is only assigned inside
		// initScene's null check.
		if (mInteracting && mModel != null) {


			mModel.rotation().x += mAngleX;
			if(!mDisplayType.equals("tshirt")) {
				mModel.rotation().y += mAngleY;
			} else {
				mModel.rotation().z += mAngleY;
			}
			
			mInteracting = false;
			mAngleY = mAngleX = 0;
		}
		}
	}

	/** On touch event. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			synchronized (this) {
			mInteracting = true;
			// A drag across the full screen width turns the model 180 × 2 = 360°. Example: 540 px
			// on a 1080 px screen gives 180°.
			mAngleY += (ev.getX() - mX) * 180 * ROTATION_SPEED / Utils.getScreenWidth(this);
			mAngleX += (ev.getY() - mY) * 180 * ROTATION_SPEED / Utils.getScreenHeight(this);
			}

			break;
		}

		// Updated for every action, so a down event resets the reference point and the first move
		// is measured from where the finger landed.
		mX = ev.getX();
		mY = ev.getY();

		return true;
	}

	

}
