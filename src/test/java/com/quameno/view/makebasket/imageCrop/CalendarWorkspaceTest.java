/*
 * Covers the tablet calendar workspace from the product details to the basket. Thirteen photos are
 * written through the content resolver into the media store, the workspace refuses Next while it
 * is empty, and autofill places the photos. A drag on the thumbnail strip then swaps two months.
 * The album list read through CalendarTopThumbsFragment is checked before and after the swap and
 * against the exported images of the calendar in the order.
 */
package com.quameno.view.makebasket.imageCrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import java.io.OutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ephoto.photonew.R;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.view.makebasket.basket.BasketScreenTablet;
import com.quameno.view.makebasket.pageoverview.CalendarPreviewActivity;
import com.quameno.view.makebasket.productdetail.ProductDetailScreen;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarWorkspaceTest {

	/** The tablet calendar: Next refused while empty, autofill from the album, January and March swapped, into the basket. */
	@Test
	public void twoMonthsSwappedOnTheStripKeepTheirPhotosIntoTheBasket() throws Exception {
		Activity categories = AppHost.firstRun(true);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Thirteen photos, one for the cover and one for each month, matching the 13 images the
		// calendar product is checked for at the end.
		for (int i = 0; i < 13; i++) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DISPLAY_NAME, "photo" + i + ".jpg");
			row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
			row.put(MediaStore.Images.Media.BUCKET_ID, "camera");
			// The returned uri names the new row, and openOutputStream on it writes the JPEG to
			// the file that row points to.
			Uri uri = categories.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
			Bitmap bitmap = Bitmap.createBitmap(420, 297, Bitmap.Config.ARGB_8888);
			// Each photo gets its own colour: over i = 0 to 12, red runs 0, 19, ... 228 and blue
			// runs 200, 190, ... 80, so no two photos are alike.
			bitmap.eraseColor(Color.rgb(i * 19, 100, 200 - i * 10));
			try (OutputStream out = categories.getContentResolver().openOutputStream(uri)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		categories.startActivity(new Intent(categories, ProductDetailScreen.productDetailForContext(categories))
				.putExtra("productId", 3002).putExtra("categoriesNum", 111).putExtra("categoryType", "kalender"));
		Activity detail = AppHost.next(categories);
		detail.findViewById(R.id.makebasket_productdetail_NextButton).performClick();
		Activity workspace = AppHost.next(detail);
		assertTrue(workspace instanceof CalendarWorkspace);
		AppHost.idle(1000);

		workspace.findViewById(R.id.workspace_button_next).performClick();
		// Next on the empty workspace shows a message containing 13 and starts nothing.
		assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("13"));
		assertNull(Shadows.shadowOf(workspace).getNextStartedActivity());

		workspace.findViewById(R.id.workspace_button_autofill).performClick();
		AppHost.idle(2000);
		// Index 0 is the cover, so indexes 1 and 3 are January and March; their paths are kept for
		// comparison after the drop.
		ArrayList<PhotoAlbumPage> album = new CalendarTopThumbsFragment().getmPhotoAlbum();
		String january = album.get(1).getOriginalImagePath();
		String march = album.get(3).getOriginalImagePath();
		ViewGroup strip = (ViewGroup) workspace.findViewById(R.id.top_thumbnails_container);
		// The long click starts the drag from January's thumbnail, and the drop on March's
		// thumbnail carries the clip labelled photo_position.
		strip.getChildAt(1).findViewById(R.id.thumbnail).performLongClick();
		AppHost.drop(strip.getChildAt(3), ClipData.newPlainText("photo_position", "0"));
		// The two pages have traded photos.
		assertEquals(march, album.get(1).getOriginalImagePath());
		assertEquals(january, album.get(3).getOriginalImagePath());
		AppHost.show(workspace, "calendar-workspace-tablet");

		workspace.findViewById(R.id.calendar_preview).performClick();
		assertTrue(AppHost.next(workspace) instanceof CalendarPreviewActivity);
		workspace.findViewById(R.id.workspace_button_next).performClick();
		assertTrue(AppHost.nextWhenStarted(workspace) instanceof BasketScreenTablet);
		Product calendar = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().get(0);
		// The product keeps all 13 images, with the cover first and the twelfth inner page last,
		// and January's slot points to the exported file of the page that now holds March's photo.
		assertEquals(13, calendar.getImages().size());
		assertEquals("cover_front", calendar.getImages().get(0).getRole());
		assertEquals("insertpage_12", calendar.getImages().get(12).getRole());
		assertEquals(album.get(1).getmExportedFilepath(), calendar.getImages().get(1).getFilepath());
	}
}
