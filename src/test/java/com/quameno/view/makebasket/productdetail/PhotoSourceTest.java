/*
 * Checks how the product screens react to the camera and storage permissions they ask for.
 * Robolectric only records a permission request, so each test reads the last request, grants or
 * denies in the shadow application, then calls onRequestPermissionsResult itself. It then checks
 * which screen, dialog or toast follows. The test also plays the camera, writing a JPEG to the URI
 * that the camera intent carries.
 */
package com.quameno.view.makebasket.productdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.ephoto.photonew.R;
import com.quameno.host.AppHost;
import com.quameno.host.MediaStoreHost;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;

/** The photo sources of a product: the camera and the permissions they need. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSourceTest {

	/**
	 * Granted in the shadow application before each simulated grant, so the permission checks the
	 * screens make afterwards succeed.
	 */
	private static final String[] CAMERA_AND_STORAGE = { Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	@Before
	public void device() throws Exception {
		// Every test starts with mounted external storage, the media store host and one photo in
		// DCIM/Holiday, so the album source has content.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaStoreHost.install();
		AppHost.photo("DCIM/Holiday/IMG_1.jpg", 300, 200);
	}

	/** Granting the camera and storage permissions it asks for shows the sources again. */
	@Test
	public void theShotOfAQuickPhotobookGoesToTheWorkspaceOnceThePermissionsAreGranted() throws Exception {
		Activity categories = AppHost.firstRun(false);
		// Sets a phone-sized configuration of 411dp by 820dp for the screens that follow; the next
		// assert relies on it to get the phone editor type screen.
		RuntimeEnvironment.setQualifiers("sw411dp-w411dp-h820dp");
		Activity editorType = AppHost.tap(categories, "Fotobücher", "Fotobuch Hardcover", "Next");
		assertTrue(editorType instanceof EditorTypeSelectionScreenPhone);
		AppHost.tap(editorType, "Quick", "Take a photo");
		// The first tap on "Take a photo" only asks for permissions. The grant is applied to the
		// shadow application and delivered by hand, and the second tap starts the camera.
		PermissionsRequest request = Shadows.shadowOf(editorType).getLastRequestedPermission();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_AND_STORAGE);
		editorType.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		AppHost.tap(editorType, "Take a photo");

		// The capture intent must carry EXTRA_OUTPUT. A 400x300 JPEG is written there and the
		// result comes back with null data, so the screen has to find the photo through that URI
		// alone.
		Intent camera = Shadows.shadowOf(editorType).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream photo = editorType.getContentResolver().openOutputStream(output)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		}
		Shadows.shadowOf(editorType).receiveResult(camera, Activity.RESULT_OK, null);

		Activity workspace = AppHost.next(editorType);
		assertTrue(workspace instanceof ImageWorkspace);
		// The workspace must get exactly one image path, under the Pictures folder of external
		// storage, and categoriesNum 113.
		assertEquals(1, workspace.getIntent().getStringArrayListExtra("images").size());
		assertTrue(workspace.getIntent().getStringArrayListExtra("images").get(0).startsWith(
				Environment.getExternalStorageDirectory() + "/Pictures/"));
		assertEquals(113, workspace.getIntent().getIntExtra("categoriesNum", 0));
	}

	@Test
	public void aRefusedPermissionKeepsTheScreenAndSaysWhy() throws Exception {
		// The photo album source on a 13x18 prints detail screen asks for permissions that include
		// CAMERA.
		Activity detail = AppHost.tap(AppHost.firstRun(false), "Fotoabzüge", "13x18", "glänzend", "Next", "Photo album");
		PermissionsRequest request = Shadows.shadowOf(detail).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));

		// Denial must keep the screen open and show the refused-permission toast. A later grant
		// then lets "Photo album" open an image selection screen, matched by class name prefix.
		detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertFalse(detail.isFinishing());
		assertEquals(detail.getString(com.ephoto.photonew.R.string.common_permission_refused), ShadowToast.getTextOfLatestToast());

		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_AND_STORAGE);
		detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertTrue(AppHost.tap(detail, "Photo album").getClass().getSimpleName().startsWith("SelectImageScreen"));
	}

	/** The storage permission that a collage's Next asks for, once granted, opens no camera or album chooser. */
	@Test
	public void theStorageGrantForACollageOpensNoPhotoSourceChooser() throws Exception {
		Activity categories = AppHost.firstRun(false);
		// The collage detail screen is built directly with its extras instead of being reached
		// through the category screens.
		Activity detail = Robolectric.buildActivity(ProductDetailScreenPhone.class, new Intent(categories, ProductDetailScreenPhone.class)
				.putExtra("productId", 7001).putExtra("categoriesNum", 10).putExtra("categoryType", "autocollage")
				.putExtra("intentAutoCollageBackgroundColor", 18)).setup().get();
		// The latest dialog before Next is kept, so assertSame can prove the grant opened no new
		// dialog; a second Next then goes on to image selection.
		Dialog before = ShadowDialog.getLatestDialog();
		detail.findViewById(R.id.makebasket_productdetail_NextButton).performClick();
		PermissionsRequest request = Shadows.shadowOf(detail).getLastRequestedPermission();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_AND_STORAGE);
		detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });

		assertSame(before, ShadowDialog.getLatestDialog());
		detail.findViewById(R.id.makebasket_productdetail_NextButton).performClick();
		assertTrue(AppHost.next(detail).getClass().getSimpleName().startsWith("SelectImageScreen"));
	}
}
