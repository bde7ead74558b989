package com.quameno.view.makebasket.imageCrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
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
import org.robolectric.shadows.ShadowEnvironment;

import com.ephoto.photonew.R;
import com.elsano.flipbook.FlipBookActivity;
import com.quameno.application.ApplicationMgr;
import com.quameno.bussinesslayer.EcceImage;
import com.quameno.bussinesslayer.Product;
import com.quameno.host.AppHost;
import com.quameno.util.Constants;
import com.quameno.view.makebasket.productdetail.ProductDetailScreenPhone;
import com.quameno.view.makebasket.productdetail.ProductDetailScreenTablet;

/** The two-page photobook editor: on the tablet, and as the Pro order on a large phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotobookEditorTest {

	/** The A4 hardcover: 20 pages with a back cover; the next larger one has 24. */
	private static final int A4_BOOK = 2001;

	@Test
	public void moreThenAutofillFillsTheEmptyPagesAndNextPutsTheBookInTheBasket() throws Exception {
		Activity categories = AppHost.firstRun(true);
		album(26);
		Activity detail = Robolectric.buildActivity(ProductDetailScreenTablet.class, book(categories,
				ProductDetailScreenTablet.class)).setup().get();
		detail.findViewById(R.id.makebasket_productdetail_NextButton).performClick();
		ImageDoubleWorkspace editor = (ImageDoubleWorkspace) AppHost.next(detail);
		AppHost.idle(500);

		// "+": the book with 24 pages, one more thumbnail per page, each numbered once
		ViewGroup strip = editor.findViewById(R.id.top_thumbnails_container);
		strip.getChildAt(strip.getChildCount() - 1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		assertEquals(24, ApplicationMgr.getInstance().getCurrentProduct().getRealPages());
		List<String> numbers = AppHost.texts(strip);
		assertEquals(new HashSet<String>(numbers).size(), numbers.size());
		assertTrue(numbers.toString(), numbers.contains("22"));

		editor.findViewById(R.id.workspace_button_autofill).performClick();
		Dialog filling = ShadowDialog.getLatestDialog();
		AppHost.until(() -> !filling.isShowing(), 120000);
		ArrayList<PhotoAlbumPage> pages = WorkspaceTopThumbsFragment.getPhotoAlbum();
		assertEquals(24, pages.size());
		for (PhotoAlbumPage page : pages.subList(2, 24)) {
			assertTrue(page.getOriginalImagePath() != null
					|| (page.getDicePanel() != null && !page.getDicePanel().getmDiceImages().isEmpty()));
		}

		// the covers: the first spread, a gallery photo dragged onto each side
		strip.getChildAt(1).findViewById(R.id.thumbnail).performClick();
		List<String> gallery = editor.getBottomWorkspaceRef().getThumbsList();
		AppHost.drop(editor.findViewById(R.id.frame_layout), ClipData.newPlainText(Constants.DRAGGED_IMAGE_URL, gallery.get(0)));
		AppHost.drop(editor.findViewById(R.id.frame_layout_right), ClipData.newPlainText(Constants.DRAGGED_IMAGE_URL, gallery.get(1)));
		AppHost.idle(500);
		editor.findViewById(R.id.workspace_button_next).performClick();
		Dialog exporting = ShadowDialog.getLatestDialog();
		AppHost.until(() -> !exporting.isShowing(), 180000);
		Activity basket = AppHost.next(editor);

		assertTrue(AppHost.texts(basket.getWindow().getDecorView()).contains("Fotobuch Hardcover A4, 24 Seiten"));
		List<Product> order = ApplicationMgr.getInstance().getOrderRequest().getOrderProducts();
		Product book = order.get(order.size() - 1);
		assertEquals(24, book.getImages().size());
		assertEquals("cover_front", book.getImages().get(0).getRole());
		for (int i = 1; i < 23; i++) {
			assertEquals("insertpage_" + i, book.getImages().get(i).getRole());
		}
		assertEquals("cover_back", book.getImages().get(23).getRole());
		for (EcceImage image : book.getImages()) {
			assertTrue(new File(image.getFilepath()).isFile());
		}
	}

	@Test
	public void proOrderOnALargePhoneEditsPagesInTheTwoPageEditorAndPreviewsEveryPage() throws Exception {
		Activity categories = AppHost.firstRun(false);
		RuntimeEnvironment.setQualifiers("sw411dp-w411dp-h891dp");
		album(2);
		Activity detail = Robolectric.buildActivity(ProductDetailScreenPhone.class, book(categories,
				ProductDetailScreenPhone.class)).setup().get();
		detail.findViewById(R.id.makebasket_productdetail_NextButton).performClick();
		Activity editorType = AppHost.next(detail);
		ListView types = editorType.findViewById(R.id.order_type_list);
		types.performItemClick(types.getChildAt(1), 1, 1);
		ImageDoubleWorkspace editor = (ImageDoubleWorkspace) AppHost.next(editorType);
		AppHost.idle(500);

		// a photo on the cover's dice page, then a touch beside it on the page
		View cover = editor.findViewById(R.id.frame_layout_right);
		AppHost.drop(cover, ClipData.newPlainText(Constants.DRAGGED_IMAGE_URL, editor.getBottomWorkspaceRef().getThumbsList().get(0)));
		AppHost.idle(500);
		long now = SystemClock.uptimeMillis();
		assertTrue(cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0)));
		cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));

		// the back cover in free layout with a photo as its background
		editor.findViewById(R.id.change_page_mode_left).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		AppHost.drop(editor.findViewById(R.id.frame_layout), ClipData.newPlainText(Constants.DRAGGED_IMAGE_URL, editor.getBottomWorkspaceRef().getThumbsList().get(1)));
		assertFalse(WorkspaceTopThumbsFragment.getPhotoAlbum().get(0).isDiceMode());

		editor.findViewById(R.id.workspace_button_3d).performClick();
		AppHost.until(() -> Shadows.shadowOf(editor).peekNextStartedActivity() != null, 60000);
		Activity flip = AppHost.next(editor);

		assertTrue(flip instanceof FlipBookActivity);
		WebView web = flip.findViewById(R.id.flipbook_webview);
		assertTrue(AppHost.until(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null, 60000));
		// the folder of the page the flip book shows
		File book = new File(Shadows.shadowOf(web).getLastLoadedUrl().substring("file://".length())).getParentFile();
		String pages = new String(Files.readAllBytes(new File(book, "demobook1/demobook1.html").toPath()));
		assertEquals(18, pages.split("class=\"page\"").length - 1);
		assertTrue(pages.contains("data-page-name=\"Page 1\"") && pages.contains("data-page-name=\"Page 18\""));
		assertTrue(pages.contains("src=\"" + WorkspaceTopThumbsFragment.getPhotoAlbum().get(1).getmExportedFilepath() + "\""));
		assertFalse(pages.contains("Page 19"));
		File backCover = new File(Environment.getExternalStorageDirectory(), "Acme Photo Orders/photohd_pageflip/demobook1/page_0.jpg");
		assertTrue(pages.contains(backCover.getName()));
		assertTrue(AppHost.until(() -> backCover.isFile(), 60000));
	}

	private static Intent book(Activity from, Class<? extends Activity> detail) {
		return new Intent(from, detail).putExtra("productId", A4_BOOK).putExtra("categoriesNum", 113)
				.putExtra("categoryType", "pbhardcover");
	}

	/** Photos in one album of the media store, as a camera leaves them, with the permissions the app asks for. */
	private static void album(int photos) throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < photos; i++) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "p" + i + ".jpg");
			values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Holidays");
			values.put(MediaStore.Images.Media.BUCKET_ID, "1");
			Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Bitmap bitmap = Bitmap.createBitmap(600, 420, Bitmap.Config.ARGB_8888);
			new Canvas(bitmap).drawColor(0xff000000 | (i * 0x0a0b0c));
			try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
	}
}
