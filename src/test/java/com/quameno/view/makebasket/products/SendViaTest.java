/*
 * Exercises sharing photos into the app. The @Before method mounts storage, grants permissions,
 * installs the media store host and adds three photos of known sizes. The share helper then builds
 * an ACTION_SEND or ACTION_SEND_MULTIPLE intent of media store uris, hands it to CountryScreen and
 * returns the screen that follows. The tests check that screen's message, the prints that land in
 * the order request, the cropping prompt, and the settings and cancel paths.
 */
package com.quameno.view.makebasket.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
import com.quameno.view.makebasket.countries.CountryScreen;

/** Photos shared from another app become prints; the default product for them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendViaTest {

	@Before
	public void device() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MediaStoreHost.install();
		// The sizes are what the tests assert later. Sharing ids 1 and 2 goes straight to the
		// basket, while adding the 400x100 strip brings the cropping prompt.
		AppHost.photo("DCIM/Holiday/IMG_1.jpg", 300, 200);
		AppHost.photo("DCIM/Holiday/IMG_2.jpg", 200, 300);
		AppHost.photo("DCIM/Holiday/IMG_3.jpg", 400, 100);
	}

	/** Another app shares the media store's photos with the given ids to the app. */
	private static Activity share(boolean tablet, String... ids) throws Exception {
		AppHost.firstRun(tablet);
		ArrayList<Uri> photos = new ArrayList<Uri>();
		for (String id : ids) {
			photos.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
		}
		// One id goes as a single uri extra and several go as a parcelable list; both are typed
		// image/jpeg below. Each id is appended to the external images uri exactly as given.
		Intent share = ids.length == 1
				? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, photos.get(0))
				: new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);
		Activity country = Robolectric.buildActivity(CountryScreen.class, share.setType("image/jpeg")).setup().get();
		// The country screen forwards the share on its own schedule, so the looper runs until it
		// has started something before AppHost.next reads it.
		AppHost.idleUntil(() -> Shadows.shadowOf(country).peekNextStartedActivity() != null);
		return AppHost.next(country);
	}

	@Test
	public void twoSharedPhotosEndAsTwoPrintsInTheBasket() throws Exception {
		Activity sendVia = share(false, "1", "2");
		assertTrue(AppHost.show(sendVia, "sendvia").contains("Your 2 photos will be added as Fotoabzug 13x18, glänzend."));
		Activity basket = AppHost.tap(sendVia, "OK");

		assertTrue(basket instanceof BasketScreen);
		// The prints are added in the background, so the test waits for both before reading the
		// list.
		AppHost.idleUntil(() -> ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().size() == 2);
		ArrayList<Product> prints = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts();
		assertEquals(2, prints.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(1002, prints.get(i).getProductId());
			// the copy in the temp folder is the shared photo: its size and its colour
			Bitmap copy = BitmapFactory.decodeFile(prints.get(i).getImages().get(0).getFilepath());
			// The prints keep the share order. Id 1 is the 300x200 photo and id 2 the 200x300 one,
			// so width and height swap between i = 0 and i = 1.
			assertEquals(i == 0 ? 300 : 200, copy.getWidth());
			assertEquals(i == 0 ? 200 : 300, copy.getHeight());
			// The blue channel is compared with a delta of 8 because the JPEG copy shifts pixel
			// values slightly.
			assertEquals(200, Color.blue(copy.getPixel(50, 50)), 8);
		}
	}

	@Test
	public void aSharedStripThatDoesNotFitThePrintAsksForCropping() throws Exception {
		Activity sendVia = share(false, "1", "3");
		// Only the 400x100 strip is counted, since ids 1 and 2 together reach the basket without
		// this prompt.
		AppHost.tap(sendVia, "OK");
		assertTrue(AppHost.dialogTexts().toString(),
				AppHost.dialogTexts().contains("1 images do not fit the print format and need cropping."));
	}

	@Test
	public void settingsChooseTheProductAndCancelDropsTheCopies() throws Exception {
		Activity sendVia = share(true, "1");
		Activity settings = AppHost.tap(sendVia, "Settings");
		assertTrue(settings instanceof SendViaSettings);
		((Spinner) settings.findViewById(R.id.choose_product_spinner)).setSelection(0);
		AppHost.tap(settings, "Save");
		assertTrue(settings.isFinishing());
		AppHost.resume(sendVia);
		assertTrue(AppHost.show(sendVia, "sendvia-settings").contains("Your photo will be added as Fotoabzug 10x15, glänzend."));

		// The launching intent lists the paths of the temporary copies under sendViaIntent. Cancel
		// must delete them and leave the order empty.
		String copy = ((ArrayList<String>) sendVia.getIntent().getSerializableExtra("sendViaIntent")).get(0);
		assertTrue(new File(copy).exists());
		AppHost.tap(sendVia, "Cancel");
		assertTrue(sendVia.isFinishing());
		assertFalse(new File(copy).exists());
		assertTrue(ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().isEmpty());
	}
}
