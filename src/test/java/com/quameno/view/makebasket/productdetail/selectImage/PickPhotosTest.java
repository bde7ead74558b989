/*
 * Tests picking photos for prints, photobooks, collages and posters through the album and SD card
 * screens. Before each test the device gets mounted storage, granted permissions and a media store
 * host. Photos are placed with AppHost.photo, and screens are driven by tapping visible texts.
 * Results are read from the order request in ApplicationMgr or from the "images" extra of the
 * workspace intent.
 */
package com.quameno.view.makebasket.productdetail.selectImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.view.View;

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
import org.robolectric.shadows.ShadowEnvironment;

import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.host.MediaStoreHost;
import com.quameno.view.makebasket.basket.BasketScreenPhone;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;
import com.ephoto.photonew.R;

/** Picking photos from the albums and the SD card for prints and photobooks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickPhotosTest {

	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MediaStoreHost.install();
	}

	@Test
	public void photosPickedFromAnAlbumReachTheBasketAsPrints() throws Exception {
		// Four photos in two folders; the paths of IMG_2 and IMG_10 are kept to compare with the
		// basket.
		String two = AppHost.photo("DCIM/Holiday/IMG_2.jpg", 300, 200);
		AppHost.photo("DCIM/Holiday/IMG_9.jpg", 300, 200);
		String ten = AppHost.photo("DCIM/Holiday/IMG_10.jpg", 200, 300);
		AppHost.photo("DCIM/Party/IMG_1.jpg", 300, 200);

		Activity albums = AppHost.tap(AppHost.firstRun(false), "Fotoabzüge", "13x18", "glänzend", "Next", "Photo album");
		// Albums are expected as Party then Holiday, although Holiday's photos were placed first.
		assertEquals(Arrays.asList("Party", "Holiday"), AppHost.texts(albums.findViewById(R.id.makebasket_image_select_gridView)));
		Activity select = AppHost.tap(albums, "Holiday");
		AppHost.idle(1000);
		// Entries 5 to 7 of the shown texts are the photos, expected as IMG_10, IMG_9, IMG_2: the
		// reverse of the order they were placed, not name order.
		assertEquals(Arrays.asList("IMG_10.jpg", "IMG_9.jpg", "IMG_2.jpg"), AppHost.show(select, "album").subList(5, 8));
		Activity basket = AppHost.tap(select, "IMG_10.jpg", "IMG_2.jpg", "Next");

		assertTrue(basket instanceof BasketScreenPhone);
		// Each basket product must be a print with id 1002, and the first image paths must follow
		// the tap order, IMG_10 then IMG_2.
		List<String> images = new ArrayList<String>();
		for (Product print : ApplicationMgr.getInstance().getOrderRequest().getOrderProducts()) {
			assertEquals(1002, print.getProductId());
			images.add(print.getImages().get(0).getFilepath());
		}
		assertEquals(Arrays.asList(ten, two), images);
	}

	@Test
	public void aPhotobookTakesNoMorePhotosThanItHasPages() throws Exception {
		// Places 21 photos for a photobook; the loop below taps IMG_21 down to IMG_1, one more
		// than the 20 the counter allows.
		for (int i = 1; i <= 21; i++) {
			AppHost.photo("DCIM/Book/IMG_" + i + ".jpg", 60, 40);
		}
		Activity select = AppHost.tap(AppHost.firstRun(false), "Fotobücher", "Fotobuch Hardcover", "Next", "Photo album", "Book");
		for (int i = 21; i >= 1; i--) {
			AppHost.click(select, "IMG_" + i + ".jpg");
		}
		assertTrue(AppHost.show(select, "photobook").contains("20/20"));
		Activity workspace = AppHost.tap(select, "Next");

		assertTrue(workspace instanceof ImageWorkspace);
		ArrayList<String> images = workspace.getIntent().getStringArrayListExtra("images");
		// Only the first 20 taps count, IMG_21 through IMG_2, so index 19 is IMG_2 and IMG_1 is
		// left out.
		assertEquals(20, images.size());
		assertTrue(images.get(19).endsWith("IMG_2.jpg"));
	}

	@Test
	public void anAutoCollageTakesThreePhotosOrMoreAndAPosterOneTap() throws Exception {
		for (int i = 1; i <= 3; i++) {
			AppHost.photo("DCIM/Holiday/IMG_" + i + ".jpg", 300, 200);
		}
		Activity categories = AppHost.firstRun(false);
		Activity products = AppHost.tap(categories, "Collagen");
		Activity layouts = AppHost.next(products);
		// The layout screen's result is handed back to the product list by hand, since Robolectric
		// does not deliver it.
		AppHost.tap(layouts, "Collage on black");
		Shadows.shadowOf(products).receiveResult(layouts.getIntent(), Shadows.shadowOf(layouts).getResultCode(),
				Shadows.shadowOf(layouts).getResultIntent());
		Activity select = AppHost.tap(AppHost.next(products), "Next", "Holiday", "IMG_1.jpg", "IMG_2.jpg");
		// With two photos the counter reads "2/20" and Next is disabled; the third photo enables
		// it, and the workspace must receive all 3.
		View next = select.findViewById(R.id.makebasket_image_select_nextButton);
		assertTrue(AppHost.texts(select.getWindow().getDecorView()).contains("2/20"));
		assertFalse(next.isEnabled());
		AppHost.tap(select, "IMG_3.jpg");
		assertTrue(next.isEnabled());
		assertEquals(3, AppHost.tap(select, "Next").getIntent().getStringArrayListExtra("images").size());

		// A poster needs just one photo: tapping IMG_2 opens the workspace with that single image.
		Activity workspace = AppHost.tap(categories, "Poster", "30x45", "Next", "Photo album", "Holiday", "IMG_2.jpg");
		assertTrue(workspace instanceof ImageWorkspace);
		assertEquals(1, workspace.getIntent().getStringArrayListExtra("images").size());
	}

	@Test
	public void theSdCardBrowserGoesIntoFoldersAndBackUp() throws Exception {
		AppHost.photo("DCIM/Holiday/IMG_2.jpg", 300, 200);
		AppHost.photo("DCIM/Party/IMG_1.jpg", 300, 200);
		AppHost.photo("Pictures/Screenshot.jpg", 300, 200);

		// firstRun(true) reaches the SD card browser through "Pick images"; the top level lists
		// Pictures before DCIM.
		Activity browser = AppHost.tap(AppHost.firstRun(true), "Fotoabzüge", "13x18", "glänzend", "Pick images", "SD card");
		assertEquals(Arrays.asList("Pictures", "DCIM"), AppHost.texts(browser.findViewById(R.id.makebasket_image_select_gridView)));
		AppHost.tap(browser, "DCIM", "Holiday");
		assertEquals(Arrays.asList("IMG_2.jpg"), AppHost.texts(browser.findViewById(R.id.makebasket_image_select_gridView)));
		// Each Back goes up one folder, from Holiday to DCIM's Party and Holiday, then to the top,
		// which is checked at entries 3 and 4 of the shown texts.
		AppHost.tap(browser, "Back");
		assertEquals(Arrays.asList("Party", "Holiday"), AppHost.texts(browser.findViewById(R.id.makebasket_image_select_gridView)));
		AppHost.tap(browser, "Back");
		assertEquals(Arrays.asList("Pictures", "DCIM"), AppHost.show(browser, "sdcard").subList(3, 5));
	}
}
