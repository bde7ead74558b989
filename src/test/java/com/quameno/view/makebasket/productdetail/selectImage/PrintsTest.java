/*
 * Tests the prints flow after photos are chosen. A photo whose shape does not suit 13x18 raises a
 * dialog offering Crop or Skip, and Crop opens the phone or tablet workspace. Next in that
 * workspace adds cropped copies to the basket, which also refuses a choice that would pass 500
 * items. Each test starts from a 300x200 photo that goes through unchanged and a 600x200 panorama
 * that needs cropping, and reads the basket through printedImages.
 */
package com.quameno.view.makebasket.productdetail.selectImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.ephoto.photonew.R;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.host.MediaStoreHost;
import com.quameno.view.makebasket.basket.BasketScreen;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;
import com.quameno.view.makebasket.imageCrop.PrintsWorkspace;

/** Ordering prints: the fit check, crop / skip, the crop workspaces and the basket limit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintsTest {

	/**
	 * Paths of the two photos placed before each test.
	 */
	private String fits;
	private String panorama;

	@Before
	public void device() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MediaStoreHost.install();
		fits = AppHost.photo("DCIM/Holiday/IMG_1.jpg", 300, 200);
		panorama = AppHost.photo("DCIM/Holiday/PANO_1.jpg", 600, 200);
	}

	/**
	 * Picks all of Holiday for 13x18 glossy prints; the tablet layout labels this step "Pick
	 * images" where the phone has "Next".
	 */
	private static Activity holidayPhotos(boolean tablet) throws Exception {
		return AppHost.tap(AppHost.firstRun(tablet), "Fotoabzüge", "13x18", "glänzend", tablet ? "Pick images" : "Next",
				"Photo album", "Holiday", "Select all", "Next");
	}

	/**
	 * Returns the first image path of each product in the order request, in basket order.
	 */
	private static List<String> printedImages() {
		List<String> images = new ArrayList<String>();
		for (Product print : ApplicationMgr.getInstance().getOrderRequest().getOrderProducts()) {
			images.add(print.getImages().get(0).getFilepath());
		}
		return images;
	}

	@Test
	public void aPhotoThatDoesNotFitAsksForCroppingAndSkipLeavesItOut() throws Exception {
		Activity select = holidayPhotos(false);
		// Only the panorama fails the check, so the dialog counts 1.
		assertTrue(AppHost.dialogTexts().toString(),
				AppHost.dialogTexts().contains("1 images do not fit the print format and need cropping."));
		Activity basket = AppHost.tap(select, "Skip");

		assertTrue(basket instanceof BasketScreen);
		// The basket is filled after the screen opens, so the test idles until a print appears
		// before comparing.
		AppHost.idleUntil(() -> !printedImages().isEmpty());
		assertEquals(Arrays.asList(fits), printedImages());
		assertEquals("1 images added to the basket.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cropOpensThePhonesWorkspaceWhoseNextAddsTheCroppedPrint() throws Exception {
		Activity workspace = AppHost.tap(holidayPhotos(false), "Crop");
		assertTrue(workspace instanceof ImageWorkspace);
		assertEquals(Arrays.asList(panorama), workspace.getIntent().getStringArrayListExtra("images"));
		AppHost.idle(1000);
		AppHost.show(workspace, "crop-phone");

		// Next in the crop workspace warns about low resolution, and its negative button must
		// still go on to the basket, which the test waits for.
		workspace.findViewById(R.id.workspace_button_next).performClick();
		AppHost.idle(300);
		assertTrue(AppHost.dialogTexts().contains("The resolution of this image is low. The print may look blurry."));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idleUntil(() -> Shadows.shadowOf(workspace).peekNextStartedActivity() != null);

		assertTrue(AppHost.next(workspace) instanceof BasketScreen);
		// The fitting photo comes first, then one cropped copy whose name starts with 1002_ in the
		// orders folder.
		assertEquals(fits, printedImages().get(0));
		assertEquals(2, printedImages().size());
		assertTrue(printedImages().get(1).contains("/Acme Photo Orders/1002_"));
	}

	@Test
	public void cropOpensTheTabletsPrintsWorkspaceWhoseNextCropsAll() throws Exception {
		AppHost.photo("DCIM/Holiday/IMG_2.jpg", 300, 200);
		// Two more photos, a fitting 300x200 one and a 3300x1000 panorama, so Select all picks
		// four and Crop covers both panoramas.
		AppHost.photo("DCIM/Holiday/PANO_2.jpg", 3300, 1000);
		Activity workspace = AppHost.tap(holidayPhotos(true), "Crop");
		assertTrue(workspace instanceof PrintsWorkspace);
		AppHost.idle(1000);
		AppHost.show(workspace, "crop-tablet");

		workspace.findViewById(R.id.workspace_button_next).performClick();
		AppHost.idleUntil(() -> Shadows.shadowOf(workspace).peekNextStartedActivity() != null);

		assertTrue(AppHost.next(workspace) instanceof BasketScreen);
		// The two fitting photos come first, so entries 2 and 3 are the cropped ones. Their sizes
		// are read without decoding pixels, and each must be 7:5, which is 1.4 within 0.01.
		assertEquals(4, printedImages().size());
		for (String print : printedImages().subList(2, 4)) {
			assertTrue(print.contains("/Acme Photo Orders/1002_"));
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(print, bounds);
			assertEquals(print, 7 / 5f, bounds.outWidth / (float) bounds.outHeight, 0.01);
		}
	}

	@Test
	public void theBasketTakesNoMoreThan500Items() throws Exception {
		Activity detail = AppHost.tap(AppHost.firstRun(false), "Fotoabzüge", "13x18", "glänzend");
		// Adds 499 copies of the current product, one below the limit. Choosing two photos then
		// leaves room for 500 - 499 = 1, so the dialog must say so, no screen may start and the
		// basket stays at 499.
		for (int i = 0; i < 499; i++) {
			ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().add(new Product(ApplicationMgr.getInstance().getCurrentProduct()));
		}
		Activity select = AppHost.tap(detail, "Next", "Photo album", "Holiday", "Select all", "Next");

		assertTrue(AppHost.dialogTexts().toString(), AppHost.dialogTexts().contains(
				"You chose 2 photos, but the basket has room for only 1 more (at most 500 items)."));
		assertNull(Shadows.shadowOf(select).peekNextStartedActivity());
		assertEquals(499, ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().size());
	}
}
