/*
 * Tests the Save your memories flow on a device with two photos in different folders, both named
 * IMG_1.jpg. Each test taps from the category screen into the memories screen, picks an option and
 * goes on to the basket. It then waits until the prints appear in the order request and compares
 * their image paths with the ones the @Before method saved. The third test first backdates one
 * photo and stores a last order date, so the flow counts only newer photos.
 */
package com.quameno.view.makebasket.saveyourmemories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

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

import com.ephoto.photonew.R;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.host.MediaStoreHost;
import com.quameno.view.makebasket.basket.BasketScreen;

/** "Save your memories": all photos on the first run, the photos since the last order later. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveYourMemoriesTest {

	/**
	 * Paths that AppHost.photo returned for the two photos, compared against each print's image
	 * path.
	 */
	private String holiday;
	private String party;

	@Before
	public void device() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MediaStoreHost.install();
		holiday = AppHost.photo("DCIM/Holiday/IMG_1.jpg", 300, 200);
		party = AppHost.photo("DCIM/Party/IMG_1.jpg", 200, 300);
	}

	/**
	 * Takes the first image of each product in the order request, in order; a product without
	 * images would throw.
	 */
	private static List<String> printedImages() {
		List<String> images = new ArrayList<String>();
		for (Product print : ApplicationMgr.getInstance().getOrderRequest().getOrderProducts()) {
			images.add(print.getImages().get(0).getFilepath());
		}
		return images;
	}

	@Test
	public void theFirstRunOrdersAllPhotos() throws Exception {
		Activity memories = AppHost.tap(AppHost.firstRun(false), "Erinnerungen sichern", "13x18");
		assertTrue(AppHost.show(memories, "memories").contains("Order prints of the photos on your device."));
		Activity select = AppHost.tap(memories, "Select an option", "13x18", "All photos");
		Activity basket = AppHost.tap(select, "Next");

		assertTrue(basket instanceof BasketScreen);
		// The prints are added in the background, so the test waits for both.
		AppHost.idleUntil(() -> printedImages().size() == 2);
		assertEquals(Arrays.asList(holiday, party), printedImages());
	}

	@Test
	public void photosSinceADateIncludeThoseTakenEarlierThatDay() throws Exception {
		Activity memories = AppHost.tap(AppHost.firstRun(false), "Erinnerungen sichern", "13x18");
		// OK confirms the date as offered. The test expects both photos, so photos taken earlier
		// on the chosen day are included.
		Activity select = AppHost.tap(memories, "Select an option", "13x18", "Photos since a date", "OK");
		Activity basket = AppHost.tap(select, "Next");

		assertTrue(basket instanceof BasketScreen);
		AppHost.idleUntil(() -> printedImages().size() == 2);
		assertEquals(Arrays.asList(holiday, party), printedImages());
	}

	@Test
	public void aLaterRunOffersThePhotosTakenSinceTheLastOrder() throws Exception {
		// The last order is one minute ago and the holiday photo is dated 86400000 ms, one day,
		// before it. That leaves only the party photo newer than the last order.
		long lastOrder = System.currentTimeMillis() - 60000;
		ContentValues before = new ContentValues();
		before.put(MediaStore.Images.Media.DATE_TAKEN, lastOrder - 86400000L);
		RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				before, MediaStore.Images.Media.DATA + " = ?", new String[] { holiday });
		// The preferences mark memories as not yet used and hold the last order date, which puts
		// the screen into its later-run form.
		RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE).edit()
				.putBoolean("settings_has_used_saveyourmemories", false).putLong("setting_last_order_date", lastOrder).commit();

		Activity memories = AppHost.tap(AppHost.firstRun(true), "Erinnerungen sichern", "13x18");
		assertTrue(AppHost.show(memories, "memories-later").toString().contains("you have taken 1 new photos."));
		Activity select = AppHost.tap(memories, "Select an option", "All photos");
		// The single grid entry reads IMG_1.jpg, which here is the party photo, as the final
		// assert confirms.
		assertEquals(Arrays.asList("IMG_1.jpg"), AppHost.texts(select.findViewById(R.id.makebasket_image_select_gridView)));
		Activity basket = AppHost.tap(select, "Next");

		assertTrue(basket instanceof BasketScreen);
		AppHost.idleUntil(() -> !printedImages().isEmpty());
		assertEquals(Arrays.asList(party), printedImages());
	}
}
