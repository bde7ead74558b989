/*
 * Drives the automatic collage through the app's own screens under Robolectric with native
 * graphics. holiday prepares a first run with four coloured photos of different sizes in the album
 * Holiday, and collage walks from the product details through photo selection to the collage
 * screen. The tests press the collage's buttons, wait for the next screen, and check the product
 * in the order request by decoding its exported image at a quarter of its size. The static
 * selection keeps the photo selection screen so a test can return to it after the collage closes.
 */
package com.quameno.view.makebasket.autocollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.ephoto.photonew.R;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.view.BaseScreen;
import com.quameno.view.makebasket.basket.BasketScreen;
import com.quameno.view.makebasket.productdetail.ProductDetailScreen;
import com.quameno.view.makebasket.products.CollageTypeSelectorScreen;
import com.quameno.view.roomPreview.RoomPreview;

/** The automatic collage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoCollageTest {

	/**
	 * Set by collage and read once the collage screen has finished, so a test must call collage
	 * before using it.
	 */
	private static Activity selection;

	/**
	 * The collage as a user reaches it: the collage product's details with black (18) or white (17)
	 * chosen, Next, the album, four photos of different shapes, Next.
	 */
	private static Activity collage(boolean tablet, int color) throws Exception {
		Activity categories = holiday(tablet, 0);
		// The details class depends on the context, phone or tablet, so it is asked for rather
		// than named.
		Class<? extends Activity> details = ProductDetailScreen.productDetailForContext(categories).asSubclass(Activity.class);
		Activity detail = Robolectric.buildActivity(details, new Intent(categories, details).putExtra("productId", 7001)
				.putExtra("categoriesNum", 10).putExtra("categoryType", "autocollage")
				.putExtra("intentAutoCollageBackgroundColor", color)).setup().get();
		detail.findViewById(R.id.makebasket_productdetail_NextButton).performClick();
		selection = AppHost.next(detail);
		AppHost.pick(selection, "Holiday", "wide.jpg", "tall.jpg", "square.jpg", "panorama.jpg");
		selection.findViewById(R.id.makebasket_image_select_nextButton).performClick();
		final Activity collage = AppHost.next(selection);
		// Waits until all four chosen photos have been placed in the container before the screen
		// is used.
		AppHost.until(() -> ((android.view.ViewGroup) collage.findViewById(R.id.collage_images_container)).getChildCount() == 4);
		AppHost.tour(collage);
		return collage;
	}

	/** The first run in the country at that place of the list, with four photos of different shapes in the album Holiday. */
	private static Activity holiday(boolean tablet, int country) throws Exception {
		Activity categories = AppHost.firstRun(tablet, country);
		// Granted before the photos are written and picked, since the flow reads and writes
		// external storage.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppHost.photo("Holiday", "wide.jpg", 1200, 800, Color.RED);
		AppHost.photo("Holiday", "tall.jpg", 600, 900, Color.GREEN);
		AppHost.photo("Holiday", "square.jpg", 700, 700, Color.BLUE);
		AppHost.photo("Holiday", "panorama.jpg", 1600, 500, Color.YELLOW);
		return categories;
	}

	/** Where the collage's photos stand, view by view. */
	private static String places(Activity collage) {
		// Each entry is one child's x,y followed by a space, e.g. "0.0,0.0 412.0,0.0 ", so two
		// layouts compare equal only when every photo stands at the same place.
		ViewGroup photos = collage.findViewById(R.id.collage_images_container);
		StringBuilder places = new StringBuilder();
		for (int i = 0; i < photos.getChildCount(); i++) {
			places.append(photos.getChildAt(i).getX()).append(',').append(photos.getChildAt(i).getY()).append(' ');
		}
		return places.toString();
	}

	private static int cornerBrightness(Bitmap image) {
		// The top-left pixel shows the background colour; the mean of its red, green and blue is 0
		// for black and 255 for white.
		int pixel = image.getPixel(0, 0);
		return (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
	}

	private static Bitmap exported(Product product) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes every fourth pixel in each direction, so a 2700×1800 export comes back as
		// 675×450, which is what the size assertions divide by.
		options.inSampleSize = 4;
		return BitmapFactory.decodeFile(product.getImages().get(0).getFilepath(), options);
	}

	@Test
	public void fourPhotosOfDifferentShapesMakeOneCollageInTheBasketAtTheOptimalSize() throws Exception {
		Activity collage = collage(false, 18);
		AppHost.show(collage, "collage-phone");

		collage.findViewById(R.id.autocollage_nextbutton).performClick();

		assertTrue(AppHost.await(collage) instanceof BasketScreen);
		List<Product> products = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts();
		assertEquals(1, products.size());
		assertEquals(7001, products.get(0).getProductId());
		Bitmap image = exported(products.get(0));
		// On the phone the export is landscape: 2700 by 1800 before the quarter sampling.
		assertEquals(2700 / 4, image.getWidth());
		assertEquals(1800 / 4, image.getHeight());
		// The black background chosen with 18 makes the corner average close to 0.
		assertTrue(cornerBrightness(image) < 16);

		// Going back to choose photos closes the collage; the header of the selection screen then
		// warns that the work would be lost.
		collage.findViewById(R.id.autocollage_choose_photos_button).performClick();
		assertTrue(collage.isFinishing());
		((BaseScreen) selection).headerView.performClick();
		assertEquals(selection.getString(R.string.pageoverview_lose_work),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void onTheTabletTheCollageTurnsIsPreviewedShownInARoomAndGoesUprightIntoTheBasket() throws Exception {
		Activity collage = collage(true, 17);

		collage.findViewById(R.id.autocollage_rotate_workspace).performClick();
		// Taps are ignored while the wait dialog shows, so the rotation has to finish first.
		AppHost.until(() -> !ShadowDialog.getLatestDialog().isShowing()); // the wait dialog blocks taps
		String upright = places(collage);
		// At most ten tries, with a pause after each; the loop stops as soon as the places differ
		// from the upright layout, and the assertion below fails only if all ten repeat it.
		for (int i = 0; i < 10 && places(collage).equals(upright); i++) { // a new layout may repeat the last one
			collage.findViewById(R.id.autocollage_redice).performClick();
			Thread.sleep(2000); // the screen is busy while the new layout is made
			AppHost.idle(1000);
		}
		assertNotEquals(upright, places(collage));
		AppHost.show(collage, "collage-tablet-upright");
		collage.findViewById(R.id.autocollage_preview).performClick();
		assertTrue(AppHost.await(collage) instanceof AutoCollageZoom);
		collage.findViewById(R.id.autocollage_room_preview).performClick();
		assertTrue(AppHost.await(collage) instanceof RoomPreview);

		collage.findViewById(R.id.autocollage_nextbutton).performClick();
		assertTrue(AppHost.await(collage) instanceof BasketScreen);
		Bitmap image = exported(ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().get(0));
		// The turned collage is exported portrait, 1800 by 2700 before sampling, the reverse of
		// the phone test.
		assertEquals(1800 / 4, image.getWidth());
		assertEquals(2700 / 4, image.getHeight());
		// The white background chosen with 17 makes the corner average above 240.
		assertTrue(cornerBrightness(image) > 240);
	}

	/** Switzerland (phone and tablet screens) has a collage choose its layout before its details. */
	@Test
	public void inSwitzerlandThePhoneCollageStartsWithItsLayoutAndGoesFromThePhotosIntoTheBasket() throws Exception {
		Activity categories = holiday(false, 2);
		ViewGroup cards = categories.findViewById(R.id.main);
		int card = 1; // child 0 is the list panel off screen to the left
		// The collage card has no fixed position, so the cards are searched until one shows the
		// text "Collagen".
		while (!AppHost.texts(cards.getChildAt(card)).contains("Collagen")) {
			card++;
		}
		AppHost.tap(cards.getChildAt(card));
		Activity layouts = AppHost.next(categories);
		assertTrue(layouts instanceof CollageTypeSelectorScreen);

		// Taps in order the black layout, the product, Next, the album and its four photos; the
		// test treats the activity returned as the photo screen.
		Activity photos = AppHost.tap(layouts, "Collage on black", "Fotocollage", "Next", "Holiday", "wide.jpg", "tall.jpg",
				"square.jpg", "panorama.jpg");
		final Activity collage = AppHost.tap(photos, "Next");
		AppHost.until(() -> ((ViewGroup) collage.findViewById(R.id.collage_images_container)).getChildCount() == 4);
		AppHost.tour(collage);
		collage.findViewById(R.id.autocollage_nextbutton).performClick();

		assertTrue(AppHost.await(collage) instanceof BasketScreen);
		Product product = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().get(0);
		assertEquals(7001, product.getProductId());
		// The layout chosen was the black one, so the exported corner is dark here too.
		assertTrue(cornerBrightness(exported(product)) < 16);
	}
}
