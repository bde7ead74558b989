/*
 * Robolectric tests for the page overview of calendar product 3002 on a phone. overview() writes
 * one solid-colour JPEG per page into DCIM, opens the product detail screen and starts
 * ImageWorkspace with those paths. It then presses Next once per photo, declining the low-quality
 * warning and waiting each time until the product holds one more image, and returns the overview.
 * The tests drag one grid cell onto another and read the current product's image list to see which
 * files changed places, then check the ordered calendar's roles.
 */
package com.quameno.view.makebasket.pageoverview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.ephoto.photonew.R;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.view.makebasket.imageCrop.ImageWorkspace;
import com.quameno.view.makebasket.productdetail.ProductDetailScreen;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarOverviewScreenPhoneTest {

	/** A calendar with a front cover: 13 photos cropped, the cover dragged onto February, previewed, put in the basket. */
	@Test
	public void aCalendarCroppedMonthByMonthAndReorderedGoesToTheBasketWithOneImagePerPage() throws Exception {
		// 13 photos: the front cover and twelve months.
		Activity overview = overview(13);
		AppHost.idle(500);
		// Read again after the drop to see the swap.
		List<EcceImage> pages = ApplicationMgr.getInstance().getCurrentProduct().getImages();
		// Index 0 is the cover and index 2 is February.
		String cover = pages.get(0).getFilepath();
		String february = pages.get(2).getFilepath();

		GridView grid = (GridView) overview.findViewById(R.id.pageoverview_grid);
		// The long click starts the drag from cell 1.
		grid.getChildAt(1).findViewById(R.id.page_overview_item_image).performLongClick();
		// Grid cells are one ahead of image indices: cell 1 holds image 0 and cell 3 holds image
		// 2, so the clip's page "1" is the dragged cell.
		AppHost.drop(grid.getChildAt(3).findViewById(R.id.page_overview_item_image), ClipData.newPlainText("page", "1"));
		assertEquals(february, pages.get(0).getFilepath());
		// The two files swapped places rather than one overwriting the other.
		assertEquals(cover, pages.get(2).getFilepath());
		overview.findViewById(R.id.calendar_preview).performClick();
		// The preview button opens the calendar preview.
		assertTrue(AppHost.next(overview) instanceof CalendarPreviewActivity);

		overview.findViewById(R.id.calendar_next).performClick();
		AppHost.show(AppHost.next(overview), "calendar-basket-phone");
		// The calendar is the only product in the order, at index 0.
		Product calendar = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts().get(0);
		assertEquals(3002, calendar.getProductId());
		// One image per page: 13.
		assertEquals(13, calendar.getImages().size());
		assertEquals("cover_front", calendar.getImages().get(0).getRole());
		assertEquals(february, calendar.getImages().get(0).getFilepath());
		// Roles keep their page positions while the files moved; index 2 is insertpage_2 holding
		// the former cover.
		assertEquals("insertpage_2", calendar.getImages().get(2).getRole());
		assertEquals(cover, calendar.getImages().get(2).getFilepath());
		assertEquals("insertpage_12", calendar.getImages().get(12).getRole());
	}

	/** A calendar with a front cover given a photo less than it has pages: the cover dragged onto the empty last page. */
	@Test
	public void aPhotoDraggedOntoTheEmptyLastPageMovesThere() throws Exception {
		// 12 photos for 13 pages leave the last page empty.
		Activity overview = overview(12);
		AppHost.idle(500);
		List<EcceImage> pages = ApplicationMgr.getInstance().getCurrentProduct().getImages();
		String cover = pages.get(0).getFilepath();

		GridView grid = (GridView) overview.findViewById(R.id.pageoverview_grid);
		// Scrolls so that cell 13, the empty last page, is laid out.
		grid.setSelection(13);
		AppHost.idle(500);
		// The child index is the position minus the first visible position, because the grid
		// reuses its child views.
		AppHost.drop(grid.getChildAt(13 - grid.getFirstVisiblePosition()).findViewById(R.id.page_overview_item_image),
				ClipData.newPlainText("page", "1"));
		// Cell 13 holds image 12, which now has the cover's file.
		assertEquals(cover, pages.get(12).getFilepath());
	}

	/** The page overview of the calendar with a front cover, reached by cropping the given number of photos one by one. */
	private static Activity overview(int count) throws Exception {
		Activity categories = AppHost.firstRun(false);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ArrayList<String> photos = new ArrayList<String>();
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// Creates DCIM if storage has no such folder yet.
		dir.mkdirs();
		for (int i = 0; i < count; i++) {
			Bitmap bitmap = Bitmap.createBitmap(420, 297, Bitmap.Config.ARGB_8888);
			// Red rises by 19 and blue falls by 10 per photo; at i = 12 this gives 228, 100, 80,
			// still within 0 to 255.
			bitmap.eraseColor(Color.rgb(i * 19, 100, 200 - i * 10));
			// Names run photoa.jpg, photob.jpg and so on.
			File photo = new File(dir, "photo" + (char) ('a' + i) + ".jpg");
			try (FileOutputStream out = new FileOutputStream(photo)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			photos.add(photo.getPath());
		}
		categories.startActivity(new Intent(categories, ProductDetailScreen.productDetailForContext(categories))
				.putExtra("productId", 3002).putExtra("categoriesNum", 111).putExtra("categoryType", "kalender"));
		Activity detail = AppHost.next(categories);
		detail.findViewById(R.id.makebasket_productdetail_NextButton).performClick();
		// the photos as the image selection passes them on
		detail.startActivity(new Intent(detail, ImageWorkspace.class).putExtras(detail.getIntent())
				.putExtra("selectMode", "fromsd").putExtra("images", photos));
		Activity workspace = AppHost.next(detail);
		final ViewGroup frame = (ViewGroup) workspace.findViewById(R.id.frame_layout);
		for (int i = 0; i < count; i++) {
			// Waits until the workspace shows the current photo in its frame.
			AppHost.until(() -> frame.getChildCount() > 0);
			workspace.findViewById(R.id.workspace_button_next).performClick();
			// the small photos are below the print quality: order anyway
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// The lambda needs an effectively final copy of the count.
			final int cropped = i + 1;
			// Each Next must add one cropped image before the next photo is handled.
			AppHost.until(() -> ApplicationMgr.getInstance().getCurrentProduct().getImages().size() == cropped);
			AppHost.idle(500);
		}
		// The screen the workspace starts after the last crop, the page overview.
		return AppHost.nextWhenStarted(workspace);
	}
}
